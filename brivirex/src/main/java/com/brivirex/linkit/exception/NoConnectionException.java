package com.brivirex.linkit.exception;

import com.brivirex.linkit.service.AnalysingBean;

/**
 * No connection available.
 */
public class NoConnectionException extends Exception {

	/**
	 * Null unless set by the bean constructor or the setter; getMessage appends it only when
	 * present.
	 */
	private AnalysingBean analysingBean;

	/**
	 * Constructor
	 * @param message - <code>String</code> message
	 */
	public NoConnectionException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * @param message - <code>String</code> message
	 * @param t - <code>Throwable</code> cause of this exception
	 */
	public NoConnectionException(String message, Throwable t) {
		super(message, t);
	}

	/**
	 * Constructor
	 * @param message - <code>String</code> message
	 * @param analysingBean - <code>AnalysingBean</code> bean
	 */
	public NoConnectionException(String message, AnalysingBean analysingBean) {
		super(message);
		this.analysingBean = analysingBean;
	}

	/**
	 * Return excetion's message
	 * @return excetion's message
	 */
	public String getMessage() {
		// The result is the base message, then the bean's text on a new line; setting a bean after
		// construction changes later messages.
		StringBuffer sb = new StringBuffer();
		sb.append(super.getMessage());

		if (analysingBean != null) {
			sb.append("\n").append("Analysing Beans content: ").append(analysingBean);
		}
		return sb.toString();
	}

	/**
	 * Return analysing bean
	 * @return - The analysing bean
	 */
	public AnalysingBean getAnalysingBean() {
		return analysingBean;
	}

	/**
	 * Set analysing bean
	 */
	public void setAnalysingBean(AnalysingBean analysingBean) {
		this.analysingBean = analysingBean;
	}
}
