package com.alnolin.android.api.core;

import java.io.IOException;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the backend server (CoreSettings.LEGODOMAIN), which can't be had here: a local
 * MockWebServer that answers every request with 200, a body echoing the method, the path with its
 * query, the Cookie and Content-Type headers and the request body, and a Set-Cookie header that
 * numbers the request.
 */
public class EchoBackend extends Dispatcher {

	public static MockWebServer start() throws IOException {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new EchoBackend());
		server.start();
		return server;
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		Buffer echo = new Buffer()
				.writeUtf8(request.getMethod() + " " + request.getPath() + "\n")
				.writeUtf8("Cookie: " + request.getHeader("Cookie") + "\n")
				.writeUtf8("Content-Type: " + request.getHeader("Content-Type") + "\n\n")
				.write(request.getBody().snapshot());
		return new MockResponse()
				.setResponseCode(200)
				.addHeader("Set-Cookie", "LEGOID=request" + request.getSequenceNumber())
				.setBody(echo);
	}
}
