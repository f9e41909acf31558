package com.alnolin.android.api.core;

/**
 * Class for carrying details of error information of a connection failure and the result of the execution
 * 
 * 
 */
public class TransportResult {

	/**ConnectionError object */
	public ConnectionErrors error;
	/**String:Error message */
	public String errorMessage;
	/** The result as a byte array */
	public byte[] byteResult;
	/**
	 * Not filled in by LegoHTTPPostMultipartHandler.
	 */
	public String cookies;
}
