/*
 * String constants for handling errors in replies: severity values, error codes, and the element
 * and attribute names of the message-header ErrorList and of OTA Errors/Error. The package-private
 * constants are read by XMLUtils.addErrors.
 */
package com.brivirex.linkit.util;

public class ErrorList {
	/**
	 * addErrors compares the severity attribute with this value exactly. Every other value,
	 * including an empty one, is counted as an error.
	 */
	public static final String SEVERITY_WARNING = "Warning";
	public static final String SEVERITY_ERROR = "Error";
	
	
	public static final String CODE_VALUE_NOT_RECOGNIZED = "ValueNotRecognized";
	public static final String CODE_NOT_SUPPORTED = "NotSupported";
	public static final String CODE_INCONSISTENT = "Inconsistent";
	public static final String CODE_OTHER_XML = "OtherXml";
	
	public static final String CODE_DELIVERY_FAILURE = "DeliveryFailure";
	public static final String CODE_TIME_TO_LIVE_EXPIRED = "TimeToLiveExpired";
	public static final String CODE_SECURITY_FAILURE = "SecurityFailure";
	public static final String CODE_MIME_PROBLEM = "MimeProblem";
	public static final String CODE_UNKNOWN = "Unknown";

	public static final String OTA_STDERROR_ELEMENT = "StandardError";
	public static final String OTA_STDERROR_TYPE = "Type";

	/**
	 * addErrors joins these to the root name, as in "<root>/Errors/Error", and reads Type and Code
	 * from each element that matches.
	 */
	static final String OTA_ERRORS_ELEMENT = "Errors";
	static final String OTA_ERROR_ELEMENT = "Error";
	static final String OTA_ERROR_ELEMENT_TYPE = "Type";
	static final String OTA_ERROR_ELEMENT_CODE = "Code";
	
	public static final String CODE_PROTOCOLE_VIOLATION = "ProtocolViolation";
	public static final String CODE_UNRECOGNIZED_ROOT = "UnrecognizedRoot";
	public static final String CODE_NO_IMPLEMENTATION = "NoImplementation";
	public static final String CODE_VALIDATION = "Validation";
	public static final String CODE_MALFORMED = "Malformed";
	public static final String CODE_BIZRULE = "BizRule";
	
	/**
	 * Both names are matched in the MessageHeader namespace: ErrorList as a direct child of the
	 * header, and Error by local name inside it.
	 */
	static final String ERROR_LIST = "ErrorList";
	static final String ELEMENT_ERROR = "Error";
	
	static final String ATTRIBUTE_HIGHEST_SEVERITY = "highestSeverity";
	static final String ATTRIBUTE_CODE_CONTEXT = "codeContext";
	
	/**
	 * These three attributes are read with getAttributeNS in that same namespace.
	 */
	static final String ATTRIBUTE_ERROR_CODE = "errorCode";
	static final String ATTRIBUTE_SEVERITY = "severity";
	static final String ATTRIBUTE_LOCATION = "location";
	
}
