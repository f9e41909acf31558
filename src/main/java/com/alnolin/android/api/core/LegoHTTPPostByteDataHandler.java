/*
 * Sends a POST whose body is the constructor's byteData on an AsyncTask worker thread and hands
 * the response bytes or a classified failure to an IAsyncCaller. It follows the same flow as the
 * GET handler: cache setup in the constructor, timeouts from CoreSettings, WebView cookie exchange
 * and chunked reading with progress. It also records the response's set-cookie header in the
 * TransportResult. onPostExecute then saves that header to the "COOKIES" SharedPreferences on the
 * UI thread before notifying the caller.
 */
package com.alnolin.android.api.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Http Post handler
 */
public class LegoHTTPPostByteDataHandler extends AsyncTask<byte[], TransportProgress, TransportResult> {
	
	/**
	 * When null, onPostExecute neither saves cookies nor notifies anyone.
	 */
	private IAsyncCaller req = null;
	private String requestUrl = null;
	/**
	 * Must be non-null; it is written unchanged as the request body.
	 */
	private byte[] byteData = null;
	private HttpURLConnection httpURLConnection;
	private BufferedOutputStream out = null;
	private InputStream inStream;
	private StringBuilder builder;
	private BufferedReader reader;
	private String contentType;
	/**
	 * Used only in onPostExecute to open SharedPreferences, so it must be non-null whenever req
	 * is.
	 */
	private Context ctx;
	
	public LegoHTTPPostByteDataHandler(IAsyncCaller req, Context ctx, String requestUrl, byte[] byteData) {
		this.ctx = ctx;
		
		this.req = req;
		this.requestUrl = requestUrl;
		this.byteData = byteData;
		
		this.contentType = "";
		
		if(HttpResponseCache.getInstalled() == null)
		{
			new CacheUtil().setupCache(ctx);
		}
	}
	
	/**
	 * Must be called before execute; the value is sent unchanged as the Content-Type header.
	 */
	public void SetContentType(String contentType)
	{
		this.contentType = contentType;
	}
	@Override
	protected TransportResult doInBackground(byte[]... params) {
		TransportResult transportResult = new TransportResult();
		TransportProgress transportProgress = new TransportProgress();
		try {
			URL connURL = new URL(requestUrl);
			httpURLConnection = (HttpURLConnection) connURL.openConnection();
			
			httpURLConnection.setReadTimeout(CoreSettings.TIME_OUT_SOCKET);
			httpURLConnection.setConnectTimeout(CoreSettings.TIME_OUT_CONNECTION);
			
			httpURLConnection.setRequestMethod("POST");

			httpURLConnection.setDoInput(true);
			// Required before getOutputStream below, which otherwise throws ProtocolException.
			httpURLConnection.setDoOutput(true);
			
			// Set Cookie header before adding the body.
			String cookie = CookieManager.getInstance().getCookie(requestUrl);
			if (cookie != null) {
			    httpURLConnection.setRequestProperty("Cookie", cookie);
			}

			if(contentType != ""){
				httpURLConnection.setRequestProperty("Content-Type", this.contentType);
			}
			
			// Opening the output stream connects, so all request headers must already be set. The
			// 4096-byte buffer is flushed so that all of byteData is sent before getResponseCode
			// reads the reply.
			out = new BufferedOutputStream(new DataOutputStream(httpURLConnection.getOutputStream()), 4096);
			out.write(byteData); 
			out.flush();
			
			
			// Reading the status completes the exchange; any code but 200 yields e.g.
			// "ResponseCode: 500 - Response Message: Internal Server Error".
			if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{				
				if (httpURLConnection.getInputStream() != null) {
					
					// -1 when the response has no Content-Length header, so the progress fields
					// stay unset.
					long contentLength = httpURLConnection.getContentLength();
					
					/* Determine if Content-Length header was set, this will enable you to calculate progress here*/
					if(contentLength != -1){
						transportProgress.isAbleToShowProgress = true;
						transportProgress.totalContentLength = contentLength;
						transportProgress.recievedContentLength = 0;					
					}
										
					//Get Cookies
					List<String> cookies = httpURLConnection.getHeaderFields().get("Set-Cookie");
					
					if (cookies != null)
					{
						for (String setCookie : cookies)
						{
							CookieManager.getInstance().setCookie(requestUrl, setCookie);
						}
						
						//sync to request
						CookieSyncManager.getInstance().sync();
					}
					
					/* Data buffer stream*/
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					
					if(contentLength != -1){
						buffer = new ByteArrayOutputStream((int)contentLength);
					}
					
					int receivedContentLength;
					/* The max buffer size read each loop if no data was recieved in last we exit the loop */
					int maxBufferSize = 8*1024;
					byte[] readBuffer = new byte[maxBufferSize];
					
				    // Only the count each read returns is copied, so a 10000-byte body might
				    // arrive as 8192 and 1808 bytes. The loop stops at end of stream or once
				    // cancel() has been called.
				    while((isCancelled() == false) && ((receivedContentLength = httpURLConnection.getInputStream().read(readBuffer, 0, maxBufferSize)) != -1))
				    {
				    	buffer.write(readBuffer, 0, receivedContentLength);	
				    	transportProgress.recievedContentLength += receivedContentLength;
				    	// The same object is published each time and read later on the UI thread,
				    	// so a callback can see a newer count.
				    	publishProgress(transportProgress);
				    }
				    /* Flush buffer stream*/
				    buffer.flush();

				    /* Copy all data from buffer to byte-array */
				    transportResult.byteResult = buffer.toByteArray();
				}
				// getHeaderField returns only the last value when several set-cookie headers
				// arrive, and null when there are none; non-200 answers never reach this line.
				transportResult.cookies = httpURLConnection.getHeaderField("set-cookie");
				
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
		}catch(SocketTimeoutException ex){
			// Java requires these subclass clauses to stay above the IOException clause, which
			// maps every other I/O failure to ResponseError.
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
	            if (inStream != null) {
	                inStream.close();
	                inStream = null;
	            }
	            if (builder != null) {
	                builder = null;
	            }
	            // Runs on every path, so the connection is released even after an exception.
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
	protected void onPostExecute(TransportResult result) {
		if(req!=null)
		{
			//Write new cookies; a failed answer or one without a cookie keeps the saved one
			SharedPreferences sp = ctx.getSharedPreferences("COOKIES", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// For example, "id=7; Path=/" replaces the stored LEGOIDCookies value; commit writes
			// synchronously on the UI thread.
			if(result.cookies != null)
				editor.putString("LEGOIDCookies", result.cookies);
			editor.commit();
						
			// A set error decides the outcome, so byteResult is ignored on failure.
			if(result.error!=null)
				req.notifyCallerOnConnectionFailure(result.error, result.errorMessage);
			else
				req.notifyCallerOnPostExecute(result.byteResult);
		}
	}
	
	@Override
	protected void onProgressUpdate(TransportProgress... progress) {
		super.onProgressUpdate(progress);
		
		double totalProgressPercent = 0.0;
				
		if(req instanceof IAsyncCallerWithProgressUpdate){
			IAsyncCallerWithProgressUpdate reqProgress = (IAsyncCallerWithProgressUpdate)req;	
			
			// For example, 4096 of 10000 bytes gives 40.96, which is truncated to 40 percent.
			if(progress[0].recievedContentLength > 0 && progress[0].totalContentLength > 0)
			{
				totalProgressPercent = ((double)progress[0].recievedContentLength/progress[0].totalContentLength) * 100;
				reqProgress.notifyCallerOnProgressUpdate(progress[0].isAbleToShowProgress, (int)totalProgressPercent);
			}
		}
	}
	
	@Override
	protected void onCancelled(){
		// onPostExecute is skipped after cancel(), so cookies from a cancelled request are never
		// saved to SharedPreferences.
		super.onCancelled();
		
		if(req != null){	
			req.notifyCallerOnRequestCancelled();
		}
	}
	
}
