/*
 * Records the outcome of analysing one request: errors and warnings, an action string, a success
 * flag, the request document and the result documents. Errors and warnings go into lists that are
 * created only on the first add, so the has- checks and toString treat a null list and an empty
 * list alike. toString builds a one-line count summary and then lists each entry.
 * extractBookingNumbersFromRequest hands the stored request to MailService for booking-number
 * extraction.
 */
package com.brivirex.linkit.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class AnalysingBean {
	/**
	 * Stays null until the first addError or setListErrors, so callers of the getter must allow
	 * for null.
	 */
	private List listErrors = null; // of OTAError objects
	private List listWarnings = null; // of String warnings
	private String action;
	private boolean success;
	private Document request;
	private Document[] documents;
	
	/**
	 * True only when the list exists and holds at least one entry.
	 */
	public boolean hasError() {
		return listErrors != null && listErrors.size()>0;
	}
	public boolean hasWarning() {
		return listWarnings != null && listWarnings.size()>0;
	}
	/**
	 * Creates the list on the first warning, so a bean with no warnings keeps a null list.
	 */
	public void addWarning(String warning) {
		if (listWarnings==null)
			listWarnings = new ArrayList();
		listWarnings.add(warning);
	}
	public void addError(OTAError error) {
		if (listErrors==null)
			listErrors = new ArrayList();
		listErrors.add(error);
	}
	/**
	 * Returns the live list, or null if no error was ever added or set.
	 */
	public List getListErrors() {
		return listErrors;
	}
	public void setListErrors(List listErrors) {
		this.listErrors = listErrors;
	}
	public List getListWarnings() {
		return listWarnings;
	}
	public void setListWarnings(List listWarnings) {
		this.listWarnings = listWarnings;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public Document[] getDocuments() {
		return documents;
	}
	public void setDocuments(Document[] documents) {
		this.documents = documents;
	}
	
	public void setRequest(Document request) {
		this.request = request;
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (!hasError()) {
			sb.append("Success");
			if (hasWarning()) {
				if (getListWarnings().size()>1) {
					sb.append(" with ").append(getListWarnings().size()).append(" warnings");
				} else {
					sb.append(" with 1 warning");
				}
			}
		} else {
			if (getListErrors().size()>1) {
				sb.append(getListErrors().size()).append(" errors");
			} else {
				sb.append("1 error");
			}
			if (hasWarning()) {
				if (getListWarnings().size()>1) {
					sb.append(" with ").append(getListWarnings().size()).append(" warnings");
				} else {
					sb.append(" with 1 warning");
				}
			}
		}
		if (hasError()) {
			List l = getListErrors();
			for (int i=0;i<l.size();i++) {
				sb.append("\n[Error]").append(l.get(i));
			}
		}
		if (hasWarning()) {
			List l = getListWarnings();
			for (int i=0;i<l.size();i++) {
				sb.append("\n[Warn]").append(l.get(i));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Wraps the request set by setRequest in a one-element list, because
	 * MailService.extractBookingNumbers takes a list; any TransformerException from that call
	 * propagates.
	 */
	public List extractBookingNumbersFromRequest() throws TransformerException {
		ArrayList l = new ArrayList();
		l.add(this.request);
		return MailService.extractBookingNumbers(l);
	}
}
