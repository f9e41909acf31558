/*
 * Failure categories a handler stores in TransportResult.error and passes to
 * notifyCallerOnConnectionFailure.
 */
package com.alnolin.android.api.core;

public enum ConnectionErrors {
	HttpConnectionTimeout,
	SocketTimeout,
	ResponseError
}
