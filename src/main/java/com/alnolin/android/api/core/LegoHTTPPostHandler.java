/*
 * Sends a form-encoded POST request off the UI thread with AsyncTask and hands the outcome to an
 * IAsyncCaller. The constructor installs an HTTP response cache if none is installed yet.
 * doInBackground adds the WebView cookies for the URL, writes the encoded pairs, and reads a 200
 * response body into a byte array while publishing progress. Cookies are stored both in the
 * WebView CookieManager and, from onPostExecute, in the "COOKIES" preferences. The caller then
 * gets either the bytes or an error kind with its message.
 */
package com.alnolin.android.api.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;

public class LegoHTTPPostHandler extends AsyncTask<String, TransportProgress, TransportResult> {
    /**
     * Listener for results; when null, cancellation, cookie saving and result delivery all do
     * nothing, and the instanceof check in onProgressUpdate is false.
     */
    private IAsyncCaller req = null;
    private String requestUrl = null;
    private List<NameValuePair> urlPostVars = null;
    /**
     * Held as a field so the finally block can disconnect it on every exit path; it is set to null
     * once disconnected.
     */
    private HttpURLConnection httpURLConnection;
    private InputStream inStream;
    private BufferedReader reader;
    private StringBuilder builder;
    private String contentType = "";
    private Context ctx;

    public LegoHTTPPostHandler(IAsyncCaller req, Context ctx, String requestUrl, List<NameValuePair> urlPostVars) {
        this.ctx = ctx;
        this.req = req;
        this.requestUrl = requestUrl;
        this.urlPostVars = urlPostVars;
        contentType = "";

        // The cache is set up only by the first handler built while none is installed, and later
        // handlers reuse it.
        if (HttpResponseCache.getInstalled() == null) {
            new CacheUtil().setupCache(this.ctx);
        }
    }

    /**
     * Builds name=value pairs joined by '&' with each part URL-encoded as UTF-8; for example, (a,
     * "x y") and (b, "1&2") give "a=x+y&b=1%262", and an empty list gives "".
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Must be called before execute, because doInBackground reads contentType when it builds the
     * request; the empty default adds no Content-Type header.
     */
    public void SetContentType(String cntType) {
        this.contentType = cntType;
    }

    @Override
    protected TransportResult doInBackground(String... param) {
        TransportResult result = new TransportResult();
        TransportProgress progress = new TransportProgress();

        try {
            URL url = new URL(requestUrl);

            httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setReadTimeout(CoreSettings.TIME_OUT_SOCKET);
            httpURLConnection.setConnectTimeout(CoreSettings.TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

		    // Set cookies in the server post method request
            CookieManager cookieManager = CookieManager.getInstance();
            String sCookie = cookieManager.getCookie(requestUrl);

            if (sCookie != null) {
                httpURLConnection.setRequestProperty("Cookie", sCookie);
            }

            if (contentType != "") {
                httpURLConnection.setRequestProperty("Content-Type",contentType);
            }

            // Getting the output stream and writing the body sends the request, and
            // getResponseCode below then waits for the server's answer.
            OutputStreamWriter wr = new OutputStreamWriter(httpURLConnection.getOutputStream());
            wr.write(getQuery(urlPostVars));
            wr.flush();

            // Any status other than 200 is reported as a ResponseError with its code and message.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (httpURLConnection.getInputStream() != null) {
                    long contentLength = httpURLConnection.getContentLength();

                    // A length of -1 means the server did not declare one, so the progress fields
                    // are filled only when the size is known.
                    if (contentLength != -1) {
                        progress.isAbleToShowProgress = true;
                        progress.totalContentLength = contentLength;
                        progress.recievedContentLength = 0;
                    }

					// Store cookies returned by the server
                    List<String> cookies = httpURLConnection.getHeaderFields().get("Set-Cookie");

                    if (cookies != null) {
                        for (String cookie : cookies) {
                            CookieManager.getInstance().setCookie(requestUrl, cookie);
                        }

                        CookieSyncManager.getInstance().sync();
                    }

                    ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
                    // Sizing the buffer to the declared length avoids regrowing it during the
                    // copy; the cast assumes the body fits in an int.
                    if (contentLength != -1) {
                        baOutStream = new ByteArrayOutputStream((int) contentLength);
                    }

                    byte[] byteBuff = new byte[8192];
                    int bytesRead = 0;

                    // Cancellation is checked before each 8192-byte read, so a cancel stops the
                    // copy after the current chunk.
                    while (!isCancelled() && (bytesRead = httpURLConnection.getInputStream().read(byteBuff, 0, byteBuff.length)) != -1) {
                        baOutStream.write(byteBuff, 0, bytesRead);
                        progress.recievedContentLength += bytesRead;
                        // The same progress object is published after every chunk and carries the
                        // running byte count.
                        publishProgress(progress);
                    }

                    baOutStream.flush();
                    result.byteResult = baOutStream.toByteArray();
                }

                // getHeaderField returns only the last Set-Cookie value, and it becomes the cookie
                // saved to preferences in onPostExecute.
                result.cookies = httpURLConnection.getHeaderField("set-cookie");

                httpURLConnection.getInputStream().close();
                httpURLConnection.disconnect();
            } else {
                result.error = ConnectionErrors.ResponseError;
                result.errorMessage = "ResponseCode: " + httpURLConnection.getResponseCode() + " - Response Message: " + httpURLConnection.getResponseMessage();
            }
        } catch (MalformedURLException e) {
            result.error = ConnectionErrors.HttpConnectionTimeout;
            result.errorMessage = "requested url malformed!";
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            result.error = ConnectionErrors.SocketTimeout;
            result.errorMessage = e.getMessage();
        } catch (ConnectTimeoutException e) {
            result.error = ConnectionErrors.HttpConnectionTimeout;
            result.errorMessage = e.getMessage();
        } catch (IOException e) {
            result.error = ConnectionErrors.ResponseError;
            result.errorMessage = e.getMessage();
        } finally {
            // The connection is disconnected on every path; reader, inStream and builder are never
            // assigned in this class, so those branches do nothing.
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }

                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }

                if (builder != null) {
                    builder = null;
                }

                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                    httpURLConnection = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the UI thread in place of onPostExecute, so a cancelled request
        // never delivers a result.
        super.onCancelled();

        if(this.req != null) {
            this.req.notifyCallerOnRequestCancelled();
        }
    }

    @Override
    protected void onProgressUpdate(TransportProgress... values) {
        super.onProgressUpdate(values);

        if (this.req instanceof IAsyncCallerWithProgressUpdate) {
            IAsyncCallerWithProgressUpdate progressListener = (IAsyncCallerWithProgressUpdate)this.req;

            int progress = 0;
            // For example, 4096 of 16384 bytes gives (4096 / 16384) * 100 = 25; when either count
            // is zero the listener is not notified.
            if (values[0].recievedContentLength > 0 && values[0].totalContentLength > 0) {
                progress = (int)(((double)values[0].recievedContentLength / values[0].totalContentLength) * 100d);
                progressListener.notifyCallerOnProgressUpdate(values[0].isAbleToShowProgress, progress);
            }
        }
    }

    @Override
    protected void onPostExecute(TransportResult result) {
        // Runs on the UI thread after doInBackground finishes normally.
        if (this.req != null) {
            // Manage cookies
            SharedPreferences settings = ctx.getSharedPreferences("COOKIES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // A failed request, or an answer without a cookie, keeps the saved cookie.
            if (result.cookies != null) {
                editor.putString("LEGOIDCookies", result.cookies);
            }
            // commit writes synchronously and runs even when no new cookie was put.
            editor.commit();

            // A non-null error selects the failure callback; otherwise the caller gets byteResult,
            // which stays unset if the 200 response offered no input stream.
            if (result.error != null) {
                this.req.notifyCallerOnConnectionFailure(result.error,result.errorMessage);
            } else {
                this.req.notifyCallerOnPostExecute(result.byteResult);
            }
        }
    }
}
