package com.mimerio.gcf.fim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Local web server that receives the browser's redirect from the authorization server.
 * 
 * It listens on the port of the redirect URL, takes one HTTP request and keeps its request
 * target (path and query, e.g. /users/login/callback?code=...&state=...) as the message, 
 * answers the browser with a short plain page and stops.  Its message and error are polled
 * from another thread while it runs.
 *
 */
public class FIMHTTPServer implements Runnable {

	// logs to the log file that FedIdentityMgmt configures
	private static final Logger LOGGER 		= Logger.getLogger(FedIdentityMgmt.class.getName());
	private final int port;
	private volatile ServerSocket serverSocket 	= null;
	private volatile String message 			= null;
	private volatile String error 				= null;

	/**
	 * @param port port to listen on for the browser's redirect
	 */
	public FIMHTTPServer(int port) {
		this.port = port;
	}

	/**
	 * Listens on the port, takes one HTTP request, answers it and closes.
	 * 
	 * A request with error=... in its query, or a failure to listen or read, sets the error instead of the message.
	 */
	@Override
	public void run() {
		try (ServerSocket server = new ServerSocket(port)) {
			serverSocket = server;
			LOGGER.info("Local web server listening on port " + port);
			try (Socket client = server.accept()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				String requestLine = reader.readLine();
				String[] parts = ( requestLine != null ) ? requestLine.split(" ") : new String[0];
				if ( parts.length < 2 ) {
					throw new IOException("Malformed HTTP request: " + requestLine);
				}
				String target = parts[1];
				LOGGER.info("Local web server received request: " + target);
				String requestError = null;
				int query = target.indexOf('?');
				for ( String param : ( query >= 0 ? target.substring(query+1) : "" ).split("&") ) {
					if ( param.startsWith("error=") ) {
						requestError = URLDecoder.decode(param.substring("error=".length()), StandardCharsets.UTF_8.name());
					}
				}
				String page = ( requestError == null ) ? "Sign-in complete, you may close this window." : "Sign-in failed: " + requestError;
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(body);
				out.flush();
				if ( requestError == null ) {
					message = target;
				} else {
					error = requestError;
				}
			}
		} catch (IOException e) {
			LOGGER.severe("Local web server on port " + port + " failed: " + e);
			error = e.toString();
		}
	}

	/**
	 * Closes the server if it still waits for a request, so that run() returns
	 */
	public void shutdown() {
		ServerSocket server = serverSocket;
		if ( server != null ) {
			try {
				server.close();
			} catch (IOException e) {
				LOGGER.severe("Error closing local web server: " + e);
			}
		}
	}

	/**
	 * @return the request target received, or null
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the error received or met, or null
	 */
	public String getError() {
		return error;
	}
}
