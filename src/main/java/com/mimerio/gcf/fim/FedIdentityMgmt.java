package com.mimerio.gcf.fim;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Federated Identity Management class implements GCF APIs for retrieving Access Tokens.
 * 
 * It expects access to the IP, Port where a server implementing OAuth2 standard may be 
 * running ( e.g. AOP, AIS).  It also expects the users of this object to run in a multi-thread
 * mode, as APIs are presently synchronized on the parameter store object.
 *
 */
public class FedIdentityMgmt {

	/* the following are URLs defined by Actian Access Manager.  They may need to be
	 * changed if a different authorization server is used.
	 */
	private final String devicecode 		= "/devicecode";
	private final String devicetoken 		= "/devicetoken?code=";
	private final String authcode 			= "/code?redirectUrl=%s&state=%s:actianIdBaseUrlState";
	private final String redirectURL		= "http://localhost:4200/users/login/callback";
	private final String authtoken 			= "/token?code=";
	private final String refererHdr			= "Referer: ";
	private final String msg_template		= "GET %s HTTP/1.1\r\nHost: %s \r\n%s\r\n";
	private final String userinfo 			= "/userinfo";	
	private final String https 				= "https://";
	private final String atokenstr 			= "access_token=";
	private final String landingPage 		= "/sso-login?redirectUrl=%s&state=%s:actianIdBaseUrlState";
	private final String actianIdDefaultBasePath = "/id/%s/auth/v1";
	private final String actianIdDirectoryPath2  = "auth/v1";
	private static final Logger LOGGER 			= Logger.getLogger(FedIdentityMgmt.class.getName());
	private static ReentrantLock mutex 			= new ReentrantLock();
	private static OAuthParamStore paramStore 	= new OAuthParamStore();
	
	private BufferedReader br 				= null;
	private BufferedWriter wr 				= null;
	private BufferedReader http_reader 		= null;
	
	public static enum AuthType { NATIVE, BROWSER, CLI;

		 public static AuthType getAuthType(String auth_type) throws IllegalArgumentException {
			 return valueOf(auth_type.toUpperCase());
		 }
		 public static AuthType getAuthType(int auth_type_id) throws IllegalArgumentException {
			 return AuthType.values()[auth_type_id];
		 }
	}
	
	/**
	 * Default Constructor, initializes the loggers using default settings   
	 */
	public FedIdentityMgmt () {
		configureLogging();
	}
	/**
	 * Configure the java.util.logging handler.
	 * 
	 * Supply file handler with "com.mimerio.fim.log.file" and level with "com.mimerio.fim.log.level"
	 * 
	 */
	private void configureLogging() {
		
		try {
			// set up logging
			String log_level = System.getProperty("com.mimerio.fim.log.level");
			Level level = Level.INFO;
			
			if (log_level != null) {
				level = Level.parse(log_level);
			}
			
			LOGGER.setLevel(level);
			
			String log_file = System.getProperty("com.mimerio.fim.log.file");

			if (level != Level.OFF ) {

				if (log_file == null) {
					log_file = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator")
					+ "fim%u" + ".log";
				}
				
				FileHandler fh = new FileHandler(log_file);
				LOGGER.setUseParentHandlers(false);
				LOGGER.addHandler(fh);
				fh.setFormatter(new FIMMsgFormatter());
			} else {
				// you can also load a configuration file for logging, or revert to default behavior
				try {
					InputStream stream = FedIdentityMgmt.class.getResourceAsStream("fim.properties");

					if (stream != null) {
						LogManager.getLogManager().readConfiguration(stream);
					}
				} catch (Exception e) {
					LOGGER.info("Failed to load fim.properties");
				}
			}
			LOGGER.severe("Log Level = " + LOGGER.getLevel());
		} catch (IOException exception) {
			LOGGER.severe("Failed to setup logger parameters, error " + exception);
		}
	}
	
	/**
	 * A function for locking a mutex, that is typically required when storing/checking/fetching access_tokens into the parameter store
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean mutexLock() throws Exception {
		
		try {
			if ( mutex.tryLock() == false ) {
				// if it fails, then wait for some period of time and quit
				if (!mutex.tryLock(900, TimeUnit.SECONDS)) {
					String errMsg = "Failed to acquire lock on port to start a web server for communication with authenticating server and to synchronize parameter store access.";
					LOGGER.severe(errMsg);
					throw new Exception(errMsg);
				}
			}
			
			LOGGER.info("Acquired mutex lock" + mutex.toString());
			return true;
		} catch ( InterruptedException e ) {
			LOGGER.severe("Failed to acquire lock due to interrupted exception: " + e);
			throw e;
		}
	}
	
	/**
	 * Unlocks the mutex used to arbitrate access to parameter store 
	 */
	public void mutexUnlock() {
		mutex.unlock();
		LOGGER.info("Released mutex lock" + mutex.toString());
	}
	
	/**  
	* Connect to Authenticating Server on port 443 
	* @return SSL socket on success
	*/ 
	private Socket connect(String destination) throws IOException {

		Socket socket=null;
		SSLSocketFactory socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		
		try {
			socket = socketFactory.createSocket(destination, 443);
			
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			socket.setReceiveBufferSize(20000);
			wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			return socket;
			
		} catch (IOException exception) {
			LOGGER.severe("Error connecting SSL socket: " + exception);
			throw exception;
		}
	}

	/** 
	 * Composes several messages according to given template
	 * @return composed string message
	 */
	private String composeMessage(String msg_template, String msg_body, String host, String refererHeader ){
		return String.format(msg_template, msg_body, host, ( (refererHeader != null ) ? refererHeader : "") );
	}

	/**
	 * Sends the provided message to the authenctiating server
	 * @throws IOException
	 */
	private void sendMessage(BufferedWriter wr, String msg) throws IOException {
		try {
			wr.write(msg);
			LOGGER.info("Sending message to the authorization server, message contents: " + msg);
			wr.flush();
		} catch( Exception e ) {
			LOGGER.severe("Error sending the message to the authorization server: " + e);
			throw e;
		}
	}

	/**
	 * Receives the response from the authenctiation server, and parses it looking for Content-Length
	 * @throws IOException
	 */
	private String receiveResponse(BufferedReader br) throws IOException {
		String msg = "";
		String line = "";
		int content_length = 0;
		char[] jsonCharBuf = null;
		
		try {
			while ((line = br.readLine()) != null && !(line.isEmpty())) {
				msg += line;
				if (line.toLowerCase().contains("content-length:")) {
					LOGGER.info("Received a response from authorization server, response contents: " + line);
					content_length = Integer.parseInt(line.substring("Content-Length:".length()+1));
					LOGGER.info("Response message Content-Length: " + content_length);
				} 
			}
			if ( content_length > 0 ) {
				jsonCharBuf = new char[content_length];
				int count = 0;
				int read;
				// Content-Length counts bytes, which may come in several packets: read until as many have been decoded
				while ( new String(jsonCharBuf, 0, count).getBytes(Charset.defaultCharset()).length < content_length
						&& (read = br.read(jsonCharBuf, count, jsonCharBuf.length - count)) > 0 ) {
					count += read;
				}
				msg = new String(jsonCharBuf, 0, count);
			}
		} catch (Exception e ) {
			LOGGER.severe("Error while receiving the response from the authorization server: " + e);
			throw e;
		}
		
		if ( msg.isEmpty() ) { 
			msg = null; 
		}
		return msg;
	}

	/**
	 * Parses HTML response received from the authentication server for one of the parameters
	 * @param paramStore contains the parameters, required to fill next section of the GET request
	 * @param msgstr
	 * @return
	 */
	private OAuthParamStore parseHTTPResponse(OAuthParamStore paramStore, String msgstr) {
		int cut_point;
		int end_point;
		
		if ( (cut_point = msgstr.indexOf("href=\"")) > 0) {
			cut_point += "href=\"".length();
			String authcodeurl = msgstr.substring(cut_point, msgstr.indexOf("\">", cut_point));
			if ( !authcodeurl.isEmpty() ) {
				LOGGER.info("Response Parameter: authorization code url = " + authcodeurl);
				paramStore.setAuthorization_code_url(authcodeurl);
			} else {
				LOGGER.info("Authorization code url=" + authcodeurl);
			}
		} else if ( (cut_point=msgstr.indexOf("?code=")) > 0 || (cut_point=msgstr.indexOf("&code=")) > 0 ) {
			cut_point += "?code=".length();
			String authcode = msgstr.substring(cut_point, msgstr.indexOf("&", cut_point));
			if ( !authcode.isEmpty() ) {
				LOGGER.info("Response Parameter: authorization code = " + authcode);
				paramStore.setAuthorization_code(authcode);
			} else {
				LOGGER.info("Authorization code=" + authcode);
			}
			// look for state=xxxxxxxxx, contains useful information for POST data to authentication server
			if( (cut_point = msgstr.indexOf("state=")) > 0 ) {
				String state = null;
				// if there is more to the string, then cut until next &, otherwise use rest of the string
				if ( (end_point = msgstr.indexOf("&", cut_point)) > 0 ) {
					state = msgstr.substring(cut_point+"state=".length(), end_point);
				} else {
					state = msgstr.substring(cut_point+"state=".length());
				}
				parseStateAndServer(paramStore, state);
			}
		} else {
			String errMsg = "Unexpected HTTP message returned: " + msgstr;
			LOGGER.severe( errMsg );
			throw new RuntimeException(errMsg);
		}
		return paramStore;
	}

	/**
	 * Parses a JSON response received from the authenctiation server.
	 * 
	 * @param paramStore contains the parameters, required to fill next section of the GET request
	 * @param message
	 * @return
	 * @throws JSONException
	 */
	@SuppressWarnings("unused")
	private OAuthParamStore parseResponse(OAuthParamStore paramStore, String message) throws JSONException {
		String verification_uri = null;
		String user_code = null;
		String device_code = null;
		String access_token = null;
		String error = null;
		String error_description = null;
		String preferred_username = null;
		String userinfo_endpoint = null;
		
		if ( paramStore == null ) {
			String errMsg = "Patameter Store is not initialized.";
			LOGGER.severe( errMsg );
			throw new RuntimeException(errMsg);
		}
		
		try {
			LOGGER.info("jsonStr=" + message);
			JSONObject jsonObj = new JSONObject(message);
			
			if ( message.contains("verification_uri") ) {
				verification_uri = jsonObj.optString("verification_uri");
				if ( !verification_uri.isEmpty() ) {
					LOGGER.info("Response Parameter: verification_uri=" + verification_uri);
				}
			}
			if ( message.contains("user_code") ) {
				user_code = jsonObj.optString("user_code");
				if ( !user_code.isEmpty() ) {
					LOGGER.info("Response Parameter: user_code=" + user_code);
				}
			}
			if ( message.contains("device_code") ) {
				device_code = jsonObj.optString("device_code");
				if ( !device_code.isEmpty() ) {
					LOGGER.info("Response Parameter: device_code=" + device_code);
				}
			}
			if ( message.contains("access_token") ) {
				access_token = jsonObj.optString("access_token");
				if ( !access_token.isEmpty() ) {
					LOGGER.info("Response Parameter: access_token received");
				}
			}
			if ( message.contains("preferred_username\":") ) {
				preferred_username = jsonObj.optString("preferred_username");
				if ( preferred_username != null ) {
					LOGGER.info("Response Parameter: preferred_username=" + preferred_username);
				}
			}
			// used to verify the access token
			if ( message.contains("userinfo_endpoint") ) {
				userinfo_endpoint = jsonObj.optString("userinfo_endpoint");
				if ( userinfo_endpoint != null ) {
					LOGGER.info("Response Parameter: userinfo=" + userinfo_endpoint);
				}
			}
			if ( message.contains("error") ) {
				error = jsonObj.optString("error");
				if ( !error.isEmpty() ) {
					LOGGER.info("Response Parameter: error=" + error);
				}
			}
			if ( message.contains("error_description") ) {
				error_description = jsonObj.optString("error_description");
				if ( !error_description.isEmpty() ) {
					LOGGER.info("Response Parameter: err_description=" + error_description);
				}
			}
			
			// place values found into the parameter store, if any
			if ( verification_uri != null && !verification_uri.isEmpty() ) {
				paramStore.setVerification_uri(verification_uri);
			}
			if ( user_code != null && !user_code.isEmpty() ) {
				paramStore.setUser_code(user_code);
			}
			if ( device_code != null && !device_code.isEmpty() ) {
				paramStore.setDevice_code(device_code);
			}
			if ( access_token != null && !access_token.isEmpty() ) {
				paramStore.setAccess_token(access_token);
			}
			if ( preferred_username != null && !preferred_username.isEmpty() ) {
				paramStore.setPreferred_username(preferred_username);
			}
			if ( userinfo_endpoint != null && !userinfo_endpoint.isEmpty() ) {
				paramStore.setUserinfo_endpoint(userinfo_endpoint);
			}
			if ( error != null && !error.isEmpty() ) {
				paramStore.setError(error);
			}
			if ( error_description != null && !error_description.isEmpty() ) {
				paramStore.setError_description(error_description);
			}
		} catch (JSONException e) {
			LOGGER.severe("Error parsing a JSON response from the authenctiation server: " + e);
			throw e;
		}
		return paramStore;
	}

	/**
	 * Parses access state and extracts useful information to construct URLs
	 * 
	 * @param paramStore contains the parameters, required to fill next section of the GET request
	 * @param state
	 * @return
	 */
	@SuppressWarnings("unused")
	private OAuthParamStore parseStateAndServer(OAuthParamStore paramStore, String state ) {
		int cut_point;
		int cut_point2;
		String remainder = null;
		String host=null;
		String dirPath=null;

		try {
			state = URLDecoder.decode(state, StandardCharsets.UTF_8.name());
		} catch (Exception ex) {
			LOGGER.severe("Unexpected exception: " + ex);
		}
		LOGGER.info("Parsing the following state: " + state);
		if ( (cut_point = state.startsWith(https) ? -1 : state.indexOf(':')) > 0) {
			paramStore.setState(state.substring(0,cut_point));
		}
		LOGGER.info("State=" + paramStore.getState());
		remainder = state.substring(cut_point+1);
		// if there is https prefix, strip it off in any case
		if ( remainder.startsWith(https) ) {
			remainder = remainder.substring(https.length());
		}
		if ( ( cut_point2 = remainder.indexOf('/')) > 0 ) {
			host = remainder.substring(0, cut_point2);
		} 
		else if ( ( cut_point2 = remainder.indexOf(',') ) > 0 ) {
			// directories may be separated by commas, omit everything after the first comma
			host = remainder.substring(0, cut_point2);
		} 
		else {
			host = remainder;
		}
		// strip a port, if any, from the host
		if (  ( cut_point = host.indexOf(':') ) > 0 ) {
			paramStore.setActianid_host(host.substring(0, cut_point));
		} else {
			paramStore.setActianid_host(host);
		}
		LOGGER.info("Actianid Host=" + paramStore.getActianid_host());
		// Derive the dirpath only if none is stored yet
		if ( cut_point2 >= 0 ) {
			if ( (dirPath=paramStore.getActianid_dirpath()) == null || dirPath.isEmpty() ) {
				// we have a valid directory
				String dirpath1 = remainder.substring(cut_point2);
				if ( dirpath1.indexOf('/') >= 0 ) {
					if ( dirpath1.lastIndexOf('/') != dirpath1.length()-1 )
						dirpath1 += '/';

					LOGGER.info("dirpath1 = " + dirpath1 );
					paramStore.setActianid_dirpath( dirpath1 + this.actianIdDirectoryPath2 );
					// We may have an alternative format, where directories are separated by commas, e.g. ,id,myacct
				} 
				else if ( dirpath1.indexOf(',') >= 0 ){
					/* create a URL using actianIdDefaultPath, which will read:
					 * 
					 * AIP.server\,id\,registered.user...
					 */
					String directory = dirpath1.substring(1);					
					paramStore.setActianid_dirpath( String.format(actianIdDefaultBasePath, directory) );
				}
				LOGGER.info("Actianid dirpath=" + paramStore.getActianid_dirpath());
			}
		}
		
		return paramStore;
	}

	/**
	 * Checks user authentication status
	 * 
	 * @param paramStore contains the parameters, required to fill next section of the GET request
	 * @param wr BufferWriter
	 * @param br BufferReader
	 * @param msg_template template for GET message for authentication server
	 * @param msg_body message contents for GET
	 * @param host hostname of the authentication server
	 * @return parsed response from the user authentication web service
	 * @throws IOException
	 */
	private OAuthParamStore checkUserAuthStatus(OAuthParamStore paramStore, BufferedWriter wr, BufferedReader br,
	String msg_template, String msg_body, String host) throws IOException {

		String OAuth2Response = null;
		String devicecodeMsg = null;

		try {					
			// Step 3 - check device token status
			msg_body += paramStore.getDevice_code();
			devicecodeMsg = composeMessage(msg_template, msg_body, host, null);
			LOGGER.info("Checking User Authentication Status with message: " + devicecodeMsg);
			sendMessage(wr, devicecodeMsg);
			/**
			 * AOP response format is as follows:
			 * {"access_token":null,"expires_in":null,"error":"authorization_pending","error_description":"User has not yet performed the actions needed to grant the request."}
			 * 
			 */
			OAuth2Response = receiveResponse(br);
			LOGGER.info("Received a response from checking user authentication status: " + OAuth2Response);
			paramStore = parseResponse(paramStore, OAuth2Response);
			
		} catch ( IOException e ) {
			LOGGER.severe("Received an exception while checking on authentication status: " + e);
			throw e;
		}
		return paramStore;
	}

	/** 
	 * Closes the connection to authenctiation server
	 * @throws IOException
	 */
	private void disconnect(Socket sslSocket) throws IOException {
		try {
			wr.close();
			br.close();    
			sslSocket.close();
		} catch( Exception e ) {
			LOGGER.severe("Error disconnecting the sockets: " + e);
			throw e;
		}
	}

	/**
	 * Tries to extract the port number from the provided string
	 * @param uri
	 * @return
	 */
	private int extractPortFromURL(String uri) {
		
	    int port = 0;
	    
	    String port_str = null;

	    // find the index of last colon, if any
	    int last_cln = uri.lastIndexOf(':');

	    /* now search for the first / at or follow index of last colon, as that
	     * must be resource portion of the uri
	     */
	    port_str = uri.substring(last_cln+1, uri.substring(last_cln).indexOf('/')+last_cln);
	    LOGGER.info("Convert string port=" + port_str + " to integer");
	    try {
	    	port = Integer.parseInt(port_str);
	    	LOGGER.info("Integer port: " + port);
	    } catch( NumberFormatException e ) {
	    	LOGGER.severe("Unable to extract port from url: " + uri + ", error: " + e);
	    }
	    
	    return port;
	}

	/**
	 * Opens up the target system's default browser
	 * @param url
	 */
	private void openDefaultBrowser(String url) {
		// try using java.awt.Dekstop
		if ( Desktop.isDesktopSupported() && url != null ) {
			try {
			    Desktop.getDesktop().browse(new URI(url));
			} catch (IOException | URISyntaxException e) {
				LOGGER.severe("Error openning a browser: " + e);
			}
		} else {
			// alternative way for certain platforms
		    Runtime runtime = Runtime.getRuntime();
		    
		    String osName = System.getProperty("os.name");
		    osName = osName.toLowerCase();
		    try {
			    if ( osName.indexOf("mac") >= 0 ) {
			        runtime.exec("open " + url);
			    } 
			    else if ( osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 ) {
			        //Unix or linux
			    	 runtime.exec("xdg-open " + url);
			    }
		    } catch (IOException e) {
		    	LOGGER.severe("Error openning a browser: " + e);
		    }
		}
	}

	/**
	 * Generates a random state key that can be used for correlating to a particular state
	 *
	 * You should record the state that was sent with your request and compare it against the state that the authorization server returns, 
	 * to determine that the response is coming from the authorization server, rather than an illegitimate or malicious third party. 
	 * You can just compare strings to verify the state.
	 * 
	 * @return
	 */
	private String generateRandomState() {
		final int MAX_CHARS = 7;
		final int MAX_LETTERS = 3;
		final int lower1 = 48;
		final int upper1 = 57;
		final int lower2 = 65;
		final int upper2 = 90;

		SecureRandom rand = new SecureRandom();
		StringBuilder sb = new StringBuilder(MAX_CHARS + MAX_LETTERS);

		for (int i = 0; i < MAX_LETTERS; i++) {
			float fchar = rand.nextFloat();
			int intchar = (int) (lower2 + fchar * (upper2 - lower2 + 1));
			sb.append((char) intchar);
		}

		for (int i = 0; i < MAX_CHARS; i++) {
			float fchar = rand.nextFloat();
			int intchar = (int) (lower1 + fchar * (upper1 - lower1 + 1));
			sb.append((char) intchar);
		}
		LOGGER.info("StateKey generated: " + sb.toString());
		return sb.toString();
	}
	/**
	 * Extracts the session name from the current thread's name
	 * 
	 * @return
	 */
	private String extractSessionName() {
		// if the thread name contains single quotes, use the text between the first and the last one
		int last = -1;
		int first = -1;
		String session_name = Thread.currentThread().getName();
		if ( ( first = session_name.indexOf('\'') ) >= 0 ) {
			if ( ( last = session_name.lastIndexOf('\'') ) >= 0 ) {
				if ( first != last)
					session_name =  session_name.substring(first+1, last);
			}
		}
		return session_name;
	}

	/**
	 * Connects to the authenticating server using HttpURLConnection
	 * 
	 * @param url
	 * @return
	 */
	private HttpURLConnection httpConnect(String url) {
		HttpURLConnection urlConnection = null;
		
		try {
			URL ur = new URL(url);
			urlConnection =  (HttpURLConnection) ur.openConnection();
			if ( urlConnection == null ) {
				throw new RuntimeException("Failed to establish a connection to " + url);
			}
		} catch (IOException e) {
			LOGGER.severe("Error occurred setting up HttpURLConnection: " + e);
		}
		return urlConnection;
	}

	/**
	 * Closes the http connection
	 * 
	 * @param httpConnection
	 */
	private void httpDisconnect(HttpURLConnection httpConnection) {
		try {
            http_reader.close();
            httpConnection.disconnect();
        } catch (IOException e) {
        	LOGGER.severe("Error occurred disconnecting HttpURLConnection: " + e);
        }
	}

	/**
	 * Obtains a reader for the http connection that waits for response
	 * 
	 * @param httpConnection
	 * @return
	 */
	private BufferedReader getHttpURLReader(HttpURLConnection httpConnection) {
		BufferedReader reader=null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
		} catch (MalformedURLException e) {
			LOGGER.severe("Error occurred setting up HttpURLConnection: " + e);
		} catch (IOException e) {
			LOGGER.severe("Error occurred setting up HttpURLConnection: " + e);
		}
		return reader;
	}

	/**
	 * Verifies cachced access token against authenctiating server
	 * 
	 * @param paramStore
	 * @param authenctiatingServer
	 * @param br
	 * @param wr
	 * @param userId
	 * @return
	 */
	private boolean isValidCachedAccessToken(OAuthParamStore paramStore, String authenctiatingServer, BufferedReader br, BufferedWriter wr, String userId) {
	
		boolean found = false;
		String access_token = paramStore.getAccess_token();
		if(access_token == null) {
			LOGGER.info("Could not find a valid access token in paramStore=" + paramStore.toString());
			paramStore.clear();	
		}
		if ( access_token != null ) {
			synchronized(paramStore) {
				LOGGER.info("Found access token, preferred_username=" + paramStore.getPreferred_username() + " userId=" + userId + " , verifying...");				
				found = isValidToken(access_token, authenctiatingServer, true );
				String uid = paramStore.getPreferred_username();
				if ( uid != null && userId != null && !uid.equals(userId)) {
					LOGGER.warning("Cached access token is for the wrong user, cannot use it.  Token will be cleared.");
					found = false;
					paramStore.clear();
				}
			}
		}
		return found;
	}

	/**
	 * Checks if the token can be used to obtain userinfo from the authenticating server
	 * 
	 * @param access_token
	 * @param authenticatingServer
	 * @param cachedToken
	 * @return
	 */
	private boolean isValidToken(String access_token, String authenticatingServer, boolean cachedToken ) {
		HttpURLConnection httpConnection=null;
		boolean rc = false;

		try {
			if ( paramStore.getActianid_host() == null && paramStore.getActianid_dirpath() == null ) {
				parseStateAndServer(paramStore, authenticatingServer);
			}

			String uri = null;
			if ( paramStore.getActianid_host() == null || paramStore.getActianid_dirpath() == null) {
				LOGGER.severe("Could not determine userinfo endpoint to check access token, invalid format of authenticating server " + authenticatingServer );
			} else if ( !cachedToken ) {
				uri=https + paramStore.getActianid_host() + paramStore.getActianid_dirpath() + userinfo;
				paramStore.setUserinfo_endpoint(uri);
				
			} else {
				String threadName = extractSessionName();
				LOGGER.info("*** Compare session information ***");
				LOGGER.info("Thread name=" + threadName);
				LOGGER.info("paramStore.getSession_name()=" + paramStore.getSession_name());
				LOGGER.info("auth_server=" + authenticatingServer);
				LOGGER.info("paramStore.getAuth_server()=" + paramStore.getAuth_server());
				if ( threadName.contains(paramStore.getSession_name()) 
					&& paramStore.getAuth_server() != null && authenticatingServer.equals(paramStore.getAuth_server()) )
				{
					uri=https + paramStore.getActianid_host() + paramStore.getActianid_dirpath() + userinfo;
					paramStore.setUserinfo_endpoint(uri);
					LOGGER.info("Session and connection parameters appear to match to stored parameters, proceed with stored access token validation.");
				} else {
					LOGGER.info("Failed to match session and connection parameters to stored parameters, validation of access token will not be permitted.");
					paramStore.clear();
				}
			}
			if ( paramStore.getUserinfo_endpoint() != null) {
				httpConnection = httpConnect(paramStore.getUserinfo_endpoint());
				
				// set HTTP request parameters and method, then do it
				httpConnection.setRequestProperty("Authorization", "Bearer " + access_token);
				httpConnection.setRequestMethod("GET");
				http_reader = getHttpURLReader(httpConnection);
	
				String userinfoResponse = receiveResponse( http_reader );
				paramStore = parseResponse(paramStore, userinfoResponse);
				
				if ( paramStore.getError() != null || paramStore.getPreferred_username() == null ) {
					LOGGER.warning("access_token was found to be invalid! Error=" + paramStore.getError() + " preferred_username=" + paramStore.getPreferred_username() );
					paramStore.clear();
					rc=false;
				} else {
					LOGGER.info("access_token was found to be valid!");
					rc = true;					
				}
				httpDisconnect(httpConnection);
			}
		} catch (Exception e1) {
			// We dont really care if there is an error getting to userinfo endpoint, we just log it and fetch the token.
			LOGGER.warning("Cached access token could not be used. Requesting a new one.");
			paramStore.clear();
		}
		return rc;
	
	}


	/**
	 * Retrieves Access Token from the authenctiation server using standard CLI authentication type:
	 * 	A user is presented with a browser to enter an alphabetic code (device code) to allow entry of the credentials. 
	 * The CLI program polls, waiting for the completion of the credential entry.  User information is acquired through the web service.
	 * 
	 * @param sslSocket connection to the authenticating server
	 * @param paramStore contains the parameters, required to fill next section of the GET request
	 * @param authenticatingServer
	 * @return
	 * @throws Exception
	 */
	private String getAccessTokenUsingCLI(Socket sslSocket, OAuthParamStore paramStore, String authenticatingServer) throws Exception {

		String accessToken = null;
		String userPrompt = null;
		String msg_str = null;
		//
		// STEP 1 get the device user code and url used to redirect a user for login
		if ( paramStore.getActianid_dirpath() == null || !paramStore.getActianid_host().contains("aop") ) {
			String errStr = "Invalid authenticating server format for cli authentication type.\nThe authenticating server must be an AOP server and must point to a directory within the AOP."; 
			LOGGER.severe(errStr);
			throw new Exception(errStr);
		}
		
		parseStateAndServer(paramStore, authenticatingServer);
		
		String msg_body = paramStore.getActianid_dirpath() + devicecode;
		msg_str = composeMessage(msg_template, msg_body, paramStore.getActianid_host(), null);
		OAuthParamStore deviceCodeParams;
		try {
			sendMessage(wr, msg_str);
			deviceCodeParams = parseResponse(paramStore, receiveResponse(br));
		} catch( IOException e) {
			LOGGER.severe("Error while attempting to retrieve user code for login: " + e);
			throw e;
		}
	 
	 	/**
		 * STEP 2 launch a browser with the access mgmt provided verification uri and allow the user to enter device code
		 * then the OAuth2 token is returned
		 * 
		 * Launch a browser to authenticate user
		 * The JSON response received is as follows:
		 * {"device_code":"abcde","user_code":"fghij","verification_uri":"http://localhost:457/auth","expires_in":1800,"interval":5}
		 */	
		openDefaultBrowser(deviceCodeParams.getVerification_uri());
		userPrompt =  "Use the browser to navigate to " + deviceCodeParams.getVerification_uri() + " and enter code " + deviceCodeParams.getUser_code();
		/** 
		 * STEP 2a poll the Authenticating Server with the device code every 5 seconds
		 * until an access token, or an error other than a pending authorization, is returned.
		 */				
		try {
			while ( deviceCodeParams.getAccess_token() == null ) {
				if ( deviceCodeParams.getError() != null && deviceCodeParams.getError().equals("authorization_pending")) {
					System.out.println(deviceCodeParams.getError_description());
				} else if ( deviceCodeParams.getError() != null && !deviceCodeParams.getError().equals("slow_down") ) {
					String errStr = "User authentication failed: " + deviceCodeParams.getError() + ", " + deviceCodeParams.getError_description();
					LOGGER.severe(errStr);
					throw new Exception(errStr);
				}
				System.out.println(userPrompt);
		
				// Sleep for 5 sec. Static method in Thread type.
				Thread.sleep(5000);
				
				msg_body = deviceCodeParams.getActianid_dirpath() + devicetoken;
				deviceCodeParams = checkUserAuthStatus(deviceCodeParams, wr, br, msg_template, msg_body, deviceCodeParams.getActianid_host());
				accessToken = deviceCodeParams.getAccess_token();
			}
		} catch( InterruptedException e) {
			LOGGER.severe("Error waiting for user authentication: " + e);
			throw e;
		}
		/**
		 * STEP 3 once the access token was received, clear the pending authorization error
		 */
		if ( accessToken != null) {
			if ( "authorization_pending".equals(deviceCodeParams.getError())) {
				deviceCodeParams.setError(null);
				deviceCodeParams.setError_description(null);
			}
		}
		return accessToken;
	}

	/**
	 * Retrieves Access Token from the authenctiation server using authentication type BROWSER:
	 * 	This would launch a browser to authenticate a user for a given OAuth2 server identity.  It would send
	 * an authentication token to the local server. 
	 * 
	 * @param sslSocket
	 * @param paramStore contains the parameters, required to fill next section of the GET request
	 * @param authenticatingServer
	 * @return
	 * @throws Exception
	 */
	private String getAccessTokenUsingBrowser(Socket sslSocket, OAuthParamStore paramStore, String authenticatingServer) throws Exception {

		int uri_port = 0;
		boolean loop_again = false;
		String state=null;
		String redir_url = null;
	
		// if redirectURL is localhost# or http://localhost# , then extract the port from it
		uri_port = extractPortFromURL(redirectURL);
		try {
			state = generateRandomState();
			redir_url = String.format(authcode, redirectURL, state );
			if ( paramStore.getActianid_host().contains("aop") ) {
				if ( paramStore.getActianid_dirpath() == null)  {
					String errStr = "Invalid authenticating server format.  Directory path on AOP server is required when landing page is not used.";
					LOGGER.severe("error");
					throw new Exception(errStr);
				} 
				String msg_body = paramStore.getActianid_dirpath();
				msg_body += redir_url;
				String msg_str = composeMessage(msg_template, msg_body, paramStore.getActianid_host(), null);
				sendMessage(wr, msg_str);
				// parse an HTML response received, looking for the authroization code
				paramStore = parseHTTPResponse(paramStore, receiveResponse(br));
			} else {
				// if we have a landing page, use that as our authorization code url that we will launch in the browser
				redir_url = String.format(landingPage, redirectURL, state);
				String authUrl = https + paramStore.getActianid_host() + redir_url;
				paramStore.setAuthorization_code_url(authUrl);
				LOGGER.info("Set authorization URL to " + authUrl);
			}
			// Step N2 - set up a web server at a port specified at registration, in this example, 4200
			/**
			 * STEP 3 launch a browser to handle a user interaction to enter the password for the requested token
			 * then the OAuth2 token is returned
			 * 
			 * Launch a browser to authenticate user, start a local web server to receive the authorization code
			 */	
			LOGGER.info("Starting web server on port: " + uri_port);
			FIMHTTPServer fimserver=null;
			Thread t = null;
			int loop_counter = 0;
			int wait_loop;
			loop_again = true;
			try {
				while ( loop_again ) {
					loop_counter++;
					LOGGER.info("Local web server loop: " + loop_counter);
					fimserver = new FIMHTTPServer( uri_port );
					t = new Thread(fimserver);
					t.start();

					// Give the user time to log in, the web server is polled for a message
					if ( paramStore.getAuthorization_code_url() == null ) {
						String err = "Failed to retrieve or store authorization URL";
						LOGGER.severe(err);
						throw new RuntimeException(err);
					}
					LOGGER.info("Launching a browser to authenticate user, url=" + paramStore.getAuthorization_code_url() );
					openDefaultBrowser(paramStore.getAuthorization_code_url());
					wait_loop=0;
					LOGGER.info("Waiting for web server to receive message with Authorization code");
					if ( loop_counter > 2 ) {
						loop_again = false;
					}
					while ( t.isAlive() ) {
						Thread.sleep(10);
						if ( wait_loop++ > 10000 ) {
							LOGGER.severe("Give up waiting on web server");
							fimserver.shutdown();
							loop_again = loop_counter <= 2;
							break;
						}
						if ( fimserver.getMessage() != null || fimserver.getError() != null ) {
							break;
						}
					}
					LOGGER.info("During this run, message=" + fimserver.getMessage() + ", error=" + fimserver.getError() + ", retry=" + loop_again + ", retry_count=" + loop_counter);

					/* Sometimes receiving error message does not mean we should stop retrying, but if it does not return a token, and we 
					 * can't retry, then consider this a failure.  If we have a message, and it does not contain access token, also
					 * consider this a failure as well.
					 */
					String message = fimserver.getMessage();
					String error = fimserver.getError();
					if (loop_again == false && ( message == null || error != null ) ) {
						LOGGER.severe("Web server reported an error or received no message: error=" + error + ", message=" + message + ". Will not retry.");
						if ( error == null ) {
							error = "Failed to retrieve access token!";
						}
						throw new RuntimeException(new Exception(error));
					}
					if ( message != null ) {
						LOGGER.info("We got our message, turn off retry");
						loop_again = false;
					} else if ( error != null) {
						LOGGER.severe("Web server reported an error: " + error + ".Attempting to retry.");
					}
					while ( loop_again && t.isAlive() ) {
						Thread.sleep(10);
					}
				} // end while loop 1
			} catch( Exception e) {
				LOGGER.severe("Encountered an exception setting up or tearing down: " + e);
				// we should shutdown the serer, just in case
				if ( t.isAlive() == true ) {
					fimserver.shutdown();
				}
				throw new Exception(e);
			}
			// we got our response
			String msg = fimserver.getMessage();
			// parse msgstr for the authorization code and url for next POST request
			paramStore.setState(null);
			paramStore = parseHTTPResponse(paramStore, msg);
			
	        if ( state == null || paramStore.getState() == null || !state.equals(paramStore.getState()) ) {
	            String error = "Security check using state parameter failed, this may indicate foul play!\n"+
			    		"Application generated state = " + state + ", AOP returned state = " + paramStore.getState();
	            throw new Exception(error);
	        }
	        // if we are landing page, then the hostname we received will not match the authenticating server
			LOGGER.info("auth_server = " + authenticatingServer + ", paramStore.actianid_host = " + paramStore.getActianid_host());
			if ( !authenticatingServer.equals(paramStore.getActianid_host()) ) {
				LOGGER.info("Reconnect is needed to " + paramStore.getActianid_host());
				if ( sslSocket != null ) {
					disconnect(sslSocket);
				}
				connect(paramStore.getActianid_host());
			}
	   
			/**
			 * STEP 4 send the authorization code with a GET request and obtain the access token
			 * 
			 * The JSON response received is as follows:
			 * {"access_token":"abcde","expires_in":3600,"refresh_token":null}
			 */
			// fill out the message template, where
			// body includes the authorization code
			String auth_code = paramStore.getAuthorization_code();
			String decoded_auth_code = URLDecoder.decode(auth_code, StandardCharsets.UTF_8.name());
			LOGGER.info("decoded authorization code = " + decoded_auth_code);
			String msg_body = paramStore.getActianid_dirpath() + authtoken;
			msg_body += decoded_auth_code;
			// create an Referer Header for token request
			String refHdr = refererHdr + redirectURL + "\r\n";
			String msg_str = composeMessage(msg_template, msg_body, paramStore.getActianid_host(), refHdr);
			sendMessage(wr, msg_str);
			String response = receiveResponse(br);
			if ( response != null && !response.isEmpty() ) {
				paramStore = parseResponse(paramStore, response);
			}
			if ( paramStore.getError_description() != null ) {
				String errStr = "Error retrieving access token: " + paramStore.getError_description();
				LOGGER.severe(errStr);
				throw new RuntimeException(errStr);
			}
		} catch( Exception e ) {
			LOGGER.severe("Unexpected exception: " + e);
			throw new Exception(e);
		}
		return paramStore.getAccess_token();
	}

	/**
	 * Utility method for getting Access Token using integer code representing the AuthType.
	 * @param authenticatingServer
	 * @param authTypeIndex valid range is 0, ... no greater than the size of authTypes enums
	 * @param userId
	 * @return access_token
	 */
	public String getAccessToken(String authenticatingServer, int authTypeIndex, String userId ) {
		String access_token = null;
		AuthType authType  = null;
		try {
			authType  = AuthType.getAuthType(authTypeIndex);
			access_token = getAccessToken(authenticatingServer, authType, userId);
		} catch ( IllegalArgumentException e1) {
			LOGGER.severe("Invalid access token type requested: " + authTypeIndex + ", error: " + e1);
		} catch ( Exception e2) {
			LOGGER.severe("Failed to retrieve Access Token from: " + authenticatingServer + ", via authorization type: " + authType + " with error:" + e2);
		}
		return access_token;
	}

	/**
	 * Utility method for getting Access Token using string representing the AuthType.
	 * 
	 * @param authenticatingServer server that provides authentication credentials
	 * @param authTypeName can be "BROWSER" or "CLI"
	 * @param userId
	 * @return access_token
	 */
	public String getAccessToken(String authenticatingServer, String authTypeName, String userId ) {
		String access_token = null;
		AuthType authType  = null;
		try {
			authType  = AuthType.getAuthType(authTypeName);
			access_token = getAccessToken(authenticatingServer, authType, userId);
		} catch ( IllegalArgumentException e1) {
			LOGGER.severe("Invalid access token type requested: " + authTypeName + ", error: " + e1);
		} catch ( Exception e2) {
			LOGGER.severe("Failed to retrieve Access Token from: " + authenticatingServer + ", via authorization type: " + authType + " with error:" + e2);
		}
		return access_token;
	}
	
	/**
	 * Sends a GET message over authenticating server via authorization type to obtain 
	 * an access token from Actian iD
	 * 
	 * @param authenticatingServer server that provides authentication credentials
	 * @param authType type of authentication
	 * @param userId user id, if provided may be used to check if the cached token is valid for that user id
	 * @return access_token
	 */
	public String getAccessToken(String authenticatingServer, AuthType authType, String userId ) throws Exception {

		Socket sslSocket = null;
		String accessToken = null;

		try
		{
			LOGGER.info("auth_server=" + authenticatingServer + ", auth_type=" + authType + ", userId=" + userId);
			if ( isValidCachedAccessToken(paramStore, authenticatingServer, br, wr, userId)) {
				accessToken = paramStore.getAccess_token();
			} else {
				LOGGER.info("Parse auth_server: " + authenticatingServer);
				/* Start by parsing the authenticating server string to pick up essential pieces, such as 
				 * hostname or a dirpath inside hostname.  If authenticating server is not a valid location,
				 * formatted in the valid URI://hostname form, then don't bother parsing it.
				 */
				if ( authenticatingServer.indexOf('/') >= 0 || authenticatingServer.indexOf(',') >= 0 ) {
					parseStateAndServer(paramStore, authenticatingServer);
				} else {
					paramStore.setActianid_host(authenticatingServer);
				}
				LOGGER.info("Updated auth_server=" + paramStore.getActianid_host() + ", dirpath=" + paramStore.getActianid_dirpath());
				// Based on the type of authentication desired, use a right utility to get it
					switch (authType) {
					case CLI:
						sslSocket = connect(paramStore.getActianid_host());
						accessToken = getAccessTokenUsingCLI(sslSocket, paramStore, authenticatingServer );
						if ( sslSocket != null ) {
							disconnect(sslSocket);
						}
						break;
					case NATIVE:
						break;
					case BROWSER:
						sslSocket = connect(paramStore.getActianid_host());
						accessToken = getAccessTokenUsingBrowser(sslSocket, paramStore, authenticatingServer);
						if ( sslSocket != null ) {
							disconnect(sslSocket);
						}
						break;
					default:
						LOGGER.warning("Invalid authorization type provided: " + authType );
						throw new Exception("Unsupported authorization type was provided.");
					}
			}
		} catch (Exception e) {
			LOGGER.severe("Error retrieving access token: " + e);
			if ( sslSocket != null ) {
				disconnect(sslSocket);
			}
		}

		if ( accessToken == null)  {
			String error = "Failed to retrieve access token for auth_server=" + authenticatingServer + " and auth_type=" + authType;
			LOGGER.severe(error);
			throw new RuntimeException(error);
		}
		paramStore.setSession_name(extractSessionName());
		paramStore.setAuth_server(authenticatingServer);
		return atokenstr + accessToken;
	}

	/**
	 * Checks if the provided access token can be found in the param store and
	 * connects to the authenticating server with it.  If so, it returns 
	 * preferred_username associated token.  Otherwise returns null.
	 * 
	 * @param accessToken
	 * @param authenticatingServer
	 * @return preferred_username or null
	 */
	public String getAccessTokenUserID(String accessToken, String authenticatingServer) {

		String userId = null;
		String token = null;

		LOGGER.info("Looking up the user of the provided access token");
		
		if ( accessToken.startsWith(atokenstr) ) {
			token = accessToken.substring(atokenstr.length());
		} 
		else {
			token = accessToken;
		}
		
		synchronized(paramStore) {

			String storedAT = paramStore.getAccess_token();
			LOGGER.info("Stored token " + (storedAT != null ? "found" : "not found"));
			if ( storedAT != null && storedAT.equals(token) && isValidToken(token, authenticatingServer, false) ) {
				userId = paramStore.getPreferred_username();
			}
			LOGGER.info("Preferred username=" + userId);
		}
		return userId;
	}


}
