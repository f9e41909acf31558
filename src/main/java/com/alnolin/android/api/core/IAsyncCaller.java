/*
 * Callbacks a request owner implements; the HTTP handlers call the notify methods on the UI thread
 * when a request ends.
 */
package com.alnolin.android.api.core;

public interface IAsyncCaller {
    void executeRequest();
    void cancelRequest();
    void notifyCallerOnPostExecute(byte[] result);
    void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorMessage);
    void notifyCallerOnRequestCancelled();

}
