/*
 * Sends one multipart/form-data POST in doInBackground, writing the text fields and then the file
 * bytes, and reads a 200 response body into a byte array while publishing progress for each chunk
 * read. Cookies flow both ways through the WebView CookieManager: cookies stored for the URL go
 * out with the request, and Set-Cookie headers of a 200 reply are written back and synced.
 * Failures become a ConnectionErrors code and message in the TransportResult rather than thrown
 * exceptions. On the UI thread, onPostExecute saves the set-cookie header into the COOKIES
 * preferences and hands either the bytes or the error to the caller, while onCancelled reports
 * cancellation instead.
 */
package com.alnolin.android.api.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Runs one multipart/form-data POST off the UI thread: each urlPostVars pair becomes a text part
 * and each ProjectFile a file part named "images" plus its list index, and the caller is notified
 * with the response bytes or an error.
 */
public class LegoHTTPPostMultipartHandler extends AsyncTask<String, TransportProgress, TransportResult> {


	/**
	 * Receives every callback; when it is null, results, failures and cancellation are dropped,
	 * and progress is sent only if it also implements IAsyncCallerWithProgressUpdate.
	 */
	private IAsyncCaller req = null;
	private BufferedOutputStream out = null;
	private BufferedReader input;
	private List<NameValuePair> urlPostVars = null;
	private List<ProjectFile> projectFiles = null;
	private Context ctx = null;
	private String requestUrl = null;
	private StringBuilder builder = null;
	/**
	 * Kept as a field rather than a local so onPostExecute can still read its set-cookie header
	 * and disconnect it after doInBackground returns.
	 */
	private HttpURLConnection myconnection = null;
	private FileInputStream uploadFileReader = null;
	private BufferedReader errorReader;

	/**
	 * urlPostVars and projectFiles are iterated without a null check, so both must be non-null
	 * lists; an empty list simply writes no parts of that kind.
	 */
	public LegoHTTPPostMultipartHandler(IAsyncCaller req, Context ctx, String requestUrl, List<NameValuePair> urlPostVars, List<ProjectFile> projectFiles) {
		this.ctx = ctx;
		this.req = req;
		this.urlPostVars = urlPostVars;
		this.projectFiles = projectFiles;
		this.requestUrl = requestUrl;

		// Set HTTP Cache for Post
		if (HttpResponseCache.getInstalled() == null) {
			setupCache(this.ctx);
		}
	}

	/**
	 * Installs a 10 MB (10485760-byte) cache only when at least 10 MB are free, as CacheUtil does.
	 */
	private void setupCache(final Context ctx) {
		try {
			final File httpCacheDir = new File(ctx.getCacheDir(), "http");
			final long diskAvailable = getInternalFreeSpace();
			// diskAvailable is in megabytes, so 10L is compared with the MB figure from
			// getInternalFreeSpace, not with bytes.
			if (diskAvailable >= 10L) {
				HttpResponseCache.install(httpCacheDir, 10485760L);
			} else {
				Log.d("LegoHTTPPostHandler", "Not enough internal memory to honor Time-To-Live (max age)");
			}
		} catch (final IOException e) {
			Log.d("LegoHTTPGetHandler", "HTTP response cache installation failed:" + e);
		}
	}

	/** Free space on the internal data partition, in MB. */
	private static long getInternalFreeSpace() {
		final String internalDirectory = Environment.getDataDirectory().getAbsolutePath();
		final StatFs stat = new StatFs(internalDirectory);
		final long availableBlocks = stat.getAvailableBlocks();
		final long blockSizeInBytes = stat.getBlockSize();
		// Multiplying before dividing truncates only once; for example, 100000 free blocks of 4096
		// bytes give 409600000 bytes, which integer division turns into 390 MB.
		return availableBlocks * blockSizeInBytes / (1024 * 1024);
	}

	@Override
	protected TransportResult doInBackground(final String... params) {
		final TransportResult result = new TransportResult();
		final TransportProgress progressObject = new TransportProgress();

		try {
			final URL url = new URL(requestUrl);
			myconnection = (HttpURLConnection) url.openConnection();
			myconnection.setDoOutput(true);
			myconnection.setDoInput(true);
			myconnection.setConnectTimeout(CoreSettings.TIME_OUT_CONNECTION);
			myconnection.setReadTimeout(CoreSettings.TIME_OUT_SOCKET);
			myconnection.setRequestMethod("POST");
			// Each part begins with "--" plus this boundary and CRLF, and the body ends with "--"
			// + boundary + "--", so the string must not appear inside any field value or file's
			// bytes.
			final String boundary = "---------------------------14737809831466499882746641449";
			myconnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			final CookieManager cm = CookieManager.getInstance();
			// Sends any cookies the WebView cookie store holds for this URL, such as those set by
			// earlier responses to it.
			final String cookieString = cm.getCookie(requestUrl);
			if (cookieString != null) {
				myconnection.setRequestProperty("Cookie", cookieString);
			}

			out = new BufferedOutputStream(new DataOutputStream(myconnection.getOutputStream()), 4096);

			for (final NameValuePair nameValuePair : urlPostVars) {
				// A pair with name user and value bob becomes the boundary line, a
				// Content-Disposition line naming user, a blank line, then bob and CRLF; the value
				// is joined as text, so a null value is sent as the word null.
				final String header = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\""
						+ nameValuePair.getName() + "\"\r\n\r\n" + nameValuePair.getValue() + "\r\n";
				out.write(header.getBytes());
			}

			for (int i = 0; i < projectFiles.size(); i++) {
				final ProjectFile file = projectFiles.get(i);
				// File parts are named by list position, so the first file is images0 and the
				// second images1; each file's whole getFiledata() array is written in one call, so
				// it must already be fully in memory.
				final String fileHeader = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + "images" + i
						+ "\"; filename=\"" + file.getFilename() + "\"" + "\r\n" + "Content-Type:" + file.getContenttype() + "\r\n\r\n";
				out.write(fileHeader.getBytes());
				out.write(file.getFiledata());
				out.flush();
				out.write("\r\n".getBytes());
			}

			// The closing delimiter is written even when both lists are empty, which gives a body
			// holding only this line.
			final String bodyEnd = "--" + boundary + "--" + "\r\n";
			out.write(bodyEnd.getBytes());
			out.flush();
			if (out != null) {
				out.close();
			}

			// getResponseCode() completes the request and waits for the reply; a read timeout here
			// lands in the SocketTimeoutException branch.
			final int httpResult = myconnection.getResponseCode();

			if (httpResult == HttpURLConnection.HTTP_OK) {

				if (myconnection.getInputStream() != null) {

					// getContentLength() returns -1 when the server sends no length; then
					// isAbleToShowProgress stays false and totalContentLength stays 0, so
					// onProgressUpdate forwards nothing.
					final long contentLength = myconnection.getContentLength();
					if (contentLength != -1) {
						progressObject.isAbleToShowProgress = true;
						progressObject.totalContentLength = contentLength;
						progressObject.recievedContentLength = 0;
					}
					final Map<String, List<String>> headers = myconnection.getHeaderFields();
					// Only a 200 response has its Set-Cookie values copied into the WebView store,
					// and sync() asks CookieSyncManager to persist them.
					final List<String> cookies = headers.get("Set-Cookie");

					if (cookies != null) {
						for (final String cookie : cookies) {
							CookieManager.getInstance().setCookie(requestUrl, cookie);
						}
						CookieSyncManager.getInstance().sync();
					}

					// Read response
					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					if (contentLength != -1) {
						// Presizing with the announced length avoids growing the buffer as chunks
						// arrive; the length is cast to int for the constructor.
						stream = new ByteArrayOutputStream((int) contentLength);
					}

					final byte[] buffer = new byte[8192];

					int bytesRead = 0;

					// Cancellation is checked before each read, so a cancel stops after the
					// current 8192-byte chunk and byteResult holds only what was read so far.
					while (!isCancelled() && (bytesRead = myconnection.getInputStream().read(buffer, 0, buffer.length)) != -1) {
						stream.write(buffer, 0, bytesRead);
						progressObject.recievedContentLength += bytesRead;
						// The same progressObject is published for every chunk, so the UI thread
						// sees whatever count it holds when the update runs, not a snapshot.
						publishProgress(progressObject);
					}
					stream.flush();
					result.byteResult = stream.toByteArray();
				}
				myconnection.getInputStream().close();
				myconnection.disconnect();

			} else {
				result.error = ConnectionErrors.ResponseError;

				// Any status other than 200, including other 2xx codes such as 201 or 204, is
				// reported as ResponseError with the code and message.
				result.errorMessage = "ResponseCode: " + myconnection.getResponseCode() + " - Response Message: " + myconnection.getResponseMessage();
			}
		} catch (final MalformedURLException e) {
			result.error = ConnectionErrors.HttpConnectionTimeout;
			result.errorMessage = e.getLocalizedMessage();
		} catch (final SocketTimeoutException e) {
			result.error = ConnectionErrors.SocketTimeout;
			result.errorMessage = e.getMessage();
		} catch (final ConnectTimeoutException e) {
			result.error = ConnectionErrors.HttpConnectionTimeout;
			result.errorMessage = e.getMessage();
		} catch (final IOException e) {
			// A non-null error stream holds the server's error body; its lines are read here, and
			// a cancel part-way through disconnects and discards the text gathered so far.
			if (myconnection.getErrorStream() != null) {
				errorReader = new BufferedReader(new InputStreamReader(myconnection.getErrorStream()), 8192);
				builder = new StringBuilder();
				try {
					String line;

					while ((line = errorReader.readLine()) != null) {
						if (isCancelled()) {
							if (myconnection != null) {
								myconnection.disconnect();
							}
							builder = new StringBuilder();
							break;
						}
						builder.append(line);
					}
				} catch (final IOException ex) {

					result.error = ConnectionErrors.ResponseError;
					result.errorMessage = ex.getMessage();

				} finally {
					try {
						if (errorReader != null) {
							errorReader.close();
						}
					} catch (final IOException ex) {

					}

				}
			}

			// These assignments follow the error-stream read, so the result ends with
			// ResponseError and the original exception's message.
			result.error = ConnectionErrors.ResponseError;
			result.errorMessage = e.getMessage();
			e.printStackTrace();
		} finally {

			// Runs on success, error and cancellation alike; streams are closed and nulled, and
			// the connection is disconnected before onPostExecute runs.
			try {
				if (uploadFileReader != null) {
					uploadFileReader.close();
					uploadFileReader = null;
				}

				if (out != null) {
					out.close();
					out = null;
				}
				if (builder != null) {
					builder = null;
				}

				if (input != null) {
					input.close();
					input = null;
				}

				if (myconnection != null) {
					myconnection.disconnect();
				}

			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(final TransportResult result) {

		if (req != null) {

			// This reads the header of a connection already disconnected in doInBackground, and
			// runs only while req is non-null; the saved cookie is kept when the response set no
			// cookie or no connection was opened, as for a malformed URL.
			String cookies = null;
			if (myconnection != null) {
				cookies = myconnection.getHeaderField("set-cookie");
				myconnection.disconnect();
			}
			myconnection = null;
			final SharedPreferences prefs = ctx.getSharedPreferences("COOKIES", Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = prefs.edit();
			if (cookies != null) {
				edit.putString("LEGOIDCookies", cookies);
			}
			// commit() writes synchronously on the UI thread, and it runs even when no cookie was
			// put.
			edit.commit();

			// A non-null error takes precedence; otherwise the bytes go to
			// notifyCallerOnPostExecute.
			if (result.error != null) {
				req.notifyCallerOnConnectionFailure(result.error, result.errorMessage);

			} else {

				req.notifyCallerOnPostExecute(result.byteResult);

			}
		}
	}

	@Override
	protected void onProgressUpdate(final TransportProgress... values) {
		super.onProgressUpdate(values);
		if (req instanceof IAsyncCallerWithProgressUpdate) {
			final IAsyncCallerWithProgressUpdate callerForProgress = (IAsyncCallerWithProgressUpdate) req;

			// For example, 4096 of 16384 bytes gives 0.25, which becomes 25; when no total is
			// known, the update is skipped.
			if (values[0].recievedContentLength > 0 && values[0].totalContentLength > 0) {
				final double percentComplete = ((double) values[0].recievedContentLength / values[0].totalContentLength);
				final int percentInteger = (int) (percentComplete * 100);
				callerForProgress.notifyCallerOnProgressUpdate(values[0].isAbleToShowProgress, percentInteger);
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (req != null) {
			req.notifyCallerOnRequestCancelled();
		}
	}

}
