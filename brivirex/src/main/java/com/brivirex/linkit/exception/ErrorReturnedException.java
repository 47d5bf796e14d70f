/*
 * Exception that carries the analysing bean which reported an error, together with a raw list of
 * the correct beans; both are stored as given and returned unchanged by the getters.
 */
package com.brivirex.linkit.exception;

import com.brivirex.linkit.service.AnalysingBean;

import java.util.List;

public class ErrorReturnedException extends Exception {

	private AnalysingBean errorAnalysingBean;
	private List correctAnalysingBean;

	public ErrorReturnedException(AnalysingBean errorAnalysingBean, List correctAnalysingBean) {
		this.errorAnalysingBean = errorAnalysingBean;
		this.correctAnalysingBean = correctAnalysingBean;
	}

	public AnalysingBean getErrorAnalysingBean() {
		return errorAnalysingBean;
	}

	public List getCorrectAnalysingBean() {
		return correctAnalysingBean;
	}

}
