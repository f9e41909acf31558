/*
 * Adds progress reporting; handlers send percentages only to callers that implement this
 * interface.
 */
package com.alnolin.android.api.core;

public interface IAsyncCallerWithProgressUpdate extends IAsyncCaller{
	 void notifyCallerOnProgressUpdate(Boolean isAbleToShowProgress, int totalProgressPercent);
}
