package com.alnolin.android.api.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import java.util.Arrays;

import okhttp3.mockwebserver.MockWebServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs one GET through LegoHTTPGetHandler against the EchoBackend stand-in, as the game does, and
 * prints what the caller receives: mvn -q test -Dtest=GetExample
 */
@RunWith(RobolectricTestRunner.class)
public class GetExample implements IAsyncCaller {

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The host app's part at its start: the handlers use CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(ctx);
		MockWebServer backend = EchoBackend.start();

		new LegoHTTPGetHandler(this, ctx, backend.url("/api/players").toString(),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "Anna"), new BasicNameValuePair("level", "3")))
				.execute().get();
		// get() only waits for the background work. The caller's callbacks are posted to the main
		// looper and reach this class only once that looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		backend.shutdown();
	}

	public void executeRequest() {}
	public void cancelRequest() {}

	public void notifyCallerOnPostExecute(byte[] result) {
		// The body is decoded with the platform default charset. EchoBackend answers with the
		// method, path, query, cookie and content type it received.
		System.out.println("notifyCallerOnPostExecute:\n" + new String(result));
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorMessage) {
		System.out.println("notifyCallerOnConnectionFailure: " + error + " " + errorMessage);
	}

	public void notifyCallerOnRequestCancelled() {
		System.out.println("notifyCallerOnRequestCancelled");
	}
}
