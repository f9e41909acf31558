package com.alnolin.android.api.core;

/**
 * Class for carrying details of progres update
 * 
 * 
 */
public class TransportProgress {

	/**
	 * @param totalContentLength
	 *            the total length of response neccesary for progress update
	 * @param recievedContentLength
	 *            the length thats been recived from server to show progress
	 *            update
	 * @param isAbleToShowProgress
	 *            whether to show progress
	 */
	public long totalContentLength;
	/**
	 * Only meaningful while totalContentLength is above zero.
	 */
	public long recievedContentLength;
	/**
	 * A Boolean object, so code that unboxes it needs it non-null; it starts false.
	 */
	public Boolean isAbleToShowProgress = false;
}
