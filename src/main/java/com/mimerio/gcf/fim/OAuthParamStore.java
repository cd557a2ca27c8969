package com.mimerio.gcf.fim;

/**
 * Parameter store for the OAuth2 exchanges with the authorization server.
 * 
 * FedIdentityMgmt keeps one of it for all its objects: it holds the parameters that fill
 * the next request to the authorization server and the access token that was received.
 *
 */
public class OAuthParamStore {
	private String authorization_code_url = null;
	private String authorization_code = null;
	private String state = null;
	private String actianid_host = null;
	private String actianid_dirpath = null;
	private String verification_uri = null;
	private String user_code = null;
	private String device_code = null;
	private String access_token = null;
	private String preferred_username = null;
	private String userinfo_endpoint = null;
	private String error = null;
	private String error_description = null;
	private String session_name = null;
	private String auth_server = null;

	/**
	 * @return the URL that the browser opens for the user to sign in
	 */
	public String getAuthorization_code_url() {
		return authorization_code_url;
	}

	/**
	 * @param authorization_code_url the URL that the browser opens for the user to sign in
	 */
	public void setAuthorization_code_url(String authorization_code_url) {
		this.authorization_code_url = authorization_code_url;
	}

	/**
	 * @return the authorization code that the browser brought back to the local web server
	 */
	public String getAuthorization_code() {
		return authorization_code;
	}

	/**
	 * @param authorization_code the authorization code that the browser brought back to the local web server
	 */
	public void setAuthorization_code(String authorization_code) {
		this.authorization_code = authorization_code;
	}

	/**
	 * @return the state that the authorization server returned with the authorization code
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state the state that the authorization server returned with the authorization code
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the host name of the authorization server
	 */
	public String getActianid_host() {
		return actianid_host;
	}

	/**
	 * @param actianid_host the host name of the authorization server
	 */
	public void setActianid_host(String actianid_host) {
		this.actianid_host = actianid_host;
	}

	/**
	 * @return the directory path on the authorization server, e.g. /acct/auth/v1
	 */
	public String getActianid_dirpath() {
		return actianid_dirpath;
	}

	/**
	 * @param actianid_dirpath the directory path on the authorization server, e.g. /acct/auth/v1
	 */
	public void setActianid_dirpath(String actianid_dirpath) {
		this.actianid_dirpath = actianid_dirpath;
	}

	/**
	 * @return the URL where the user enters the user code (CLI)
	 */
	public String getVerification_uri() {
		return verification_uri;
	}

	/**
	 * @param verification_uri the URL where the user enters the user code (CLI)
	 */
	public void setVerification_uri(String verification_uri) {
		this.verification_uri = verification_uri;
	}

	/**
	 * @return the code that the user enters in the browser (CLI)
	 */
	public String getUser_code() {
		return user_code;
	}

	/**
	 * @param user_code the code that the user enters in the browser (CLI)
	 */
	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	/**
	 * @return the device code that the authorization server is polled with (CLI)
	 */
	public String getDevice_code() {
		return device_code;
	}

	/**
	 * @param device_code the device code that the authorization server is polled with (CLI)
	 */
	public void setDevice_code(String device_code) {
		this.device_code = device_code;
	}

	/**
	 * @return the access token
	 */
	public String getAccess_token() {
		return access_token;
	}

	/**
	 * @param access_token the access token
	 */
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	/**
	 * @return the user of the access token, as the userinfo endpoint names it
	 */
	public String getPreferred_username() {
		return preferred_username;
	}

	/**
	 * @param preferred_username the user of the access token, as the userinfo endpoint names it
	 */
	public void setPreferred_username(String preferred_username) {
		this.preferred_username = preferred_username;
	}

	/**
	 * @return the URL where the access token is checked
	 */
	public String getUserinfo_endpoint() {
		return userinfo_endpoint;
	}

	/**
	 * @param userinfo_endpoint the URL where the access token is checked
	 */
	public void setUserinfo_endpoint(String userinfo_endpoint) {
		this.userinfo_endpoint = userinfo_endpoint;
	}

	/**
	 * @return the error that the authorization server answered
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error the error that the authorization server answered
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * @return the description of the error that the authorization server answered
	 */
	public String getError_description() {
		return error_description;
	}

	/**
	 * @param error_description the description of the error that the authorization server answered
	 */
	public void setError_description(String error_description) {
		this.error_description = error_description;
	}

	/**
	 * @return the session that the access token was fetched for
	 */
	public String getSession_name() {
		return session_name;
	}

	/**
	 * @param session_name the session that the access token was fetched for
	 */
	public void setSession_name(String session_name) {
		this.session_name = session_name;
	}

	/**
	 * @return the authenticating server that the access token was fetched from
	 */
	public String getAuth_server() {
		return auth_server;
	}

	/**
	 * @param auth_server the authenticating server that the access token was fetched from
	 */
	public void setAuth_server(String auth_server) {
		this.auth_server = auth_server;
	}

	/**
	 * Forgets all parameters, the access token among them
	 */
	public void clear() {
		authorization_code_url = null;
		authorization_code = null;
		state = null;
		actianid_host = null;
		actianid_dirpath = null;
		verification_uri = null;
		user_code = null;
		device_code = null;
		access_token = null;
		preferred_username = null;
		userinfo_endpoint = null;
		error = null;
		error_description = null;
		session_name = null;
		auth_server = null;
	}
}
