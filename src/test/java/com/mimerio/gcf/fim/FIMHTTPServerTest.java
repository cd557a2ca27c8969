package com.mimerio.gcf.fim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The local web server's error path; its success path runs in the BROWSER jobs (AuthorizationJobsTest)
 */
class FIMHTTPServerTest {

	/**
	 * GETs the URL as a browser would, retrying while nothing listens there yet
	 * 
	 * @return the HTTP status
	 */
	static int getWhenListening(String url) throws Exception {
		for ( int i = 0; i < 300; i++ ) {
			try {
				return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("Nothing listens at " + url);
	}

	@Test
	void redirectWithAnErrorGivesTheErrorAndNoMessage() throws Exception {
		FIMHTTPServer server = new FIMHTTPServer(4200);
		Thread thread = new Thread(server);
		thread.start();
		assertEquals(200, getWhenListening("http://localhost:4200/users/login/callback?error=access_denied&error_description=Denied"));
		thread.join(10000);
		assertEquals("access_denied", server.getError());
		assertNull(server.getMessage());
	}
}
