/*
 * Runs one HTTP GET on an AsyncTask worker thread and hands either the body bytes or a classified
 * failure to an IAsyncCaller. The constructor installs the shared HttpResponseCache through
 * CacheUtil when none exists. doInBackground appends the encoded query, exchanges WebView cookies
 * and reads the body in 8 KB chunks while publishing progress. onProgressUpdate turns byte counts
 * into a percentage, and onPostExecute or onCancelled reports the outcome on the UI thread.
 * Because requestUrl and the connection are changed during the run, an instance serves a single
 * execution, as AsyncTask itself requires.
 */
package com.alnolin.android.api.core;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Http Get handler
 */
public class LegoHTTPGetHandler extends AsyncTask<String, TransportProgress, TransportResult> {

	/**
	 * Receiver of every callback; when null, completion and cancellation are dropped and progress
	 * is never sent.
	 */
	private IAsyncCaller req = null;
	private String requestUrl = null;
	/**
	 * Must be non-null, because doInBackground calls size() on it; an empty list leaves the URL
	 * unchanged.
	 */
	private List<NameValuePair> urlGetVars = null;
	private HttpURLConnection httpURLConnection;
	private StringBuilder builder;
	private BufferedReader reader;
	private String contentType;
	private Context ctx;

	public LegoHTTPGetHandler(IAsyncCaller req, Context ctx, String requestUrl,
			List<NameValuePair> urlGetVars) {
		this.req = req;
		this.requestUrl = requestUrl;
		this.urlGetVars = urlGetVars;
		
		this.contentType = "";
		this.ctx = ctx;
		
		// An installed cache is process-wide, so this usually runs once; CacheUtil skips
		// installing when free internal storage is below its limit, and then each new handler
		// tries again.
		if(HttpResponseCache.getInstalled() == null)
		{
			new CacheUtil().setupCache(ctx);
		}
	}

	/**
	 * Takes effect only if called before execute, because doInBackground reads the field on the
	 * worker thread.
	 */
	public void SetContentType(String type)
	{
		contentType = type;
	}
	
	@Override
	protected TransportResult doInBackground(String... params) {
		TransportResult transportResult = new TransportResult();
		TransportProgress transportProgress = new TransportProgress();
		
		if(urlGetVars.size()>0){
			
			if(!requestUrl.contains("?")){
				requestUrl += "?";
			}else{
				requestUrl += "&";
			}
			
			requestUrl += URLEncodedUtils.format(urlGetVars, "UTF-8");
		}
		
		try {
			URL connURL = new URL(requestUrl);
			httpURLConnection = (HttpURLConnection) connURL.openConnection();

			// The timeouts are read per request, so a change to CoreSettings affects only requests
			// started afterwards.
			httpURLConnection.setReadTimeout(CoreSettings.TIME_OUT_SOCKET);
			httpURLConnection.setConnectTimeout(CoreSettings.TIME_OUT_CONNECTION);
			
			//Cookie
			String cookie = CookieManager.getInstance().getCookie(requestUrl);
			if (cookie != null) {
			    httpURLConnection.setRequestProperty("Cookie", cookie);
			}
						
			httpURLConnection.setRequestMethod("GET");
		
			//If a content type was set :: Set Request property for JSON content type
			if(contentType != "")
			{
				httpURLConnection.setRequestProperty("Content-Type", "application/json");
			}			
			
			httpURLConnection.connect();
			
			// Only status 200 counts as success; any other code, such as 204 or 404, becomes
			// ResponseError with a message like "ResponseCode: 404 - Response Message: Not Found".
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			
				long contentLength = httpURLConnection.getContentLength();
				
				/* Determine if Content-Length header was set, this will enable you to calculate progress here*/
				if(contentLength != -1){
					transportProgress.isAbleToShowProgress = true;
					transportProgress.totalContentLength = contentLength;
					transportProgress.recievedContentLength = 0;					
				}
				
				if (httpURLConnection.getInputStream() != null) {
					
					//Get Cookies
					List<String> cookies = httpURLConnection.getHeaderFields().get("Set-Cookie");
								
					// Each Set-Cookie header is stored under the request URL in the WebView cookie
					// store, and sync then persists it.
					if (cookies != null)
					{
						for (String setCookie : cookies)
						{
							CookieManager.getInstance().setCookie(requestUrl, setCookie);
						}
						
						CookieSyncManager.getInstance().sync();
					}
		
					/* Data buffer */
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					
					if(contentLength != -1){
						buffer = new ByteArrayOutputStream((int)contentLength);
					}
					
					int receivedContentLength;
					/* The max buffer size read each loop if no data was recieved in last we exit the loop */
					int maxBufferSize = 8*1024;
					byte[] readBuffer = new byte[maxBufferSize ];

				    // read may return fewer than 8192 bytes, so only the count it returns is
				    // copied. A 20000-byte body might arrive as 8192, 8192 and 3616 bytes, giving
				    // running totals of 8192, 16384 and 20000. The loop also stops once cancel()
				    // has been called, which leaves a partial buffer.
				    while((isCancelled() == false) && ((receivedContentLength = httpURLConnection.getInputStream().read(readBuffer, 0, maxBufferSize)) != -1))
				    {
				    	buffer.write(readBuffer, 0, receivedContentLength);		
				    	transportProgress.recievedContentLength += receivedContentLength;
				    	// The same TransportProgress object is published each time and read later
				    	// on the UI thread, so a callback may see a larger count than the one it
				    	// was published with.
				    	publishProgress(transportProgress);
				    }
				    /* Flush buffer stream*/
				    buffer.flush();

				    /* Copy all data from buffer to byte-array */
				    transportResult.byteResult = buffer.toByteArray();

				}
				/* Close the HTTP Connection */
				httpURLConnection.getInputStream().close();
				httpURLConnection.disconnect();
			}
			else
			{
				transportResult.error = ConnectionErrors.ResponseError;
				transportResult.errorMessage="ResponseCode: " + httpURLConnection.getResponseCode() + " - Response Message: " + httpURLConnection.getResponseMessage();
			}

		}
		catch (MalformedURLException ex){
			transportResult.error = ConnectionErrors.HttpConnectionTimeout;
			transportResult.errorMessage = "requested url malformed!";
			ex.printStackTrace();
		} catch (ClientProtocolException ex) {
			transportResult.error = ConnectionErrors.ResponseError;
			transportResult.errorMessage = ex.getMessage();
		}catch(SocketTimeoutException ex){
			transportResult.error = ConnectionErrors.SocketTimeout;
			transportResult.errorMessage = ex.getMessage();
		} catch (ConnectTimeoutException ex) {
			transportResult.error = ConnectionErrors.HttpConnectionTimeout;
			transportResult.errorMessage = ex.getMessage();
		} catch (IOException ex) {
			transportResult.error = ConnectionErrors.ResponseError;
			transportResult.errorMessage = ex.getMessage();
		} finally {
			try {
	            if (reader != null) {
	                reader.close();
	                reader = null;
	            }
	            if (builder != null) {
	                builder = null;
	            }
	            // Runs on every path, including after an exception, so the connection is always
	            // released and the field cleared.
	            if (httpURLConnection != null) {
	            	httpURLConnection.disconnect();
	            	httpURLConnection = null;
	            }
	        } 
	        catch (IOException ex) {ex.printStackTrace();}
		}

		return transportResult;

	}
	@Override
	protected void onProgressUpdate(TransportProgress... progress) {
		super.onProgressUpdate(progress);
		
		double totalProgressPercent = 0.0;
				
		if(req instanceof IAsyncCallerWithProgressUpdate){
			IAsyncCallerWithProgressUpdate reqProgress = (IAsyncCallerWithProgressUpdate)req;	
			// A percentage is sent only when both counts are positive; 16384 of 20000 bytes gives
			// 81.92, which is truncated to 81.
			if(progress[0].recievedContentLength > 0 && progress[0].totalContentLength > 0)
			{
				totalProgressPercent = ((double)progress[0].recievedContentLength/progress[0].totalContentLength) * 100;
				reqProgress.notifyCallerOnProgressUpdate(progress[0].isAbleToShowProgress, (int)totalProgressPercent);
			}
		}
	}
	
	@Override
	protected void onCancelled(){
		// After cancel(), AsyncTask calls this on the UI thread instead of onPostExecute, so a
		// cancelled request never reports success or failure.
		super.onCancelled();
		
		if(req != null){	
			req.notifyCallerOnRequestCancelled();
		}
	}
	
	@Override
	protected void onPostExecute(TransportResult result) {
		if(req!=null)
		{
			if(result.error!=null)
				req.notifyCallerOnConnectionFailure(result.error, result.errorMessage);
			else
				req.notifyCallerOnPostExecute(result.byteResult);
		}
	}
}
