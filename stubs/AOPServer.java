/*
 * Stand-in for the OAuth2 authorization server (AOP) that FedIdentityMgmt talks to: a plain
 * HTTPS server on port 443, on the JDK alone, for trying and testing the library on a machine
 * that has no such server.  It is not the real server: it signs in the one user named on its 
 * command line for any browser that opens its sign-in pages.
 *
 * Start it as root from the project's folder:   java stubs/AOPServer.java alice
 * A second argument sets how many seconds a device code lasts (expires_in), 1800 by default.
 *
 * On its first start it makes a self-signed key for aop.test and localhost with keytool, into
 * stubs/aop.p12 (the trust store of the example and the tests) and stubs/aop.pem (for the 
 * stand-in browser, stubs/xdg-open).  It issues random codes and tokens and remembers them
 * while it runs.  Its paths, under any directory D, e.g. /acct/auth/v1:
 *   D/devicecode, D/verify?user_code=U, D/devicetoken?code=C         device code sign-in (CLI)
 *   D/code?redirectUrl=R&state=S:X, /sso-login?redirectUrl=R&state=S:X, D/signin?id=I, D/token?code=C
 *                                                                     browser sign-in (BROWSER)
 *   D/userinfo, with "Authorization: Bearer TOKEN"                    the user of a token
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AOPServer {

	private static final char[] PASSWORD 	= "changeit".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String user;
	private final int expiresIn;
	/* device code -> user code and the time it expires, and user codes that the browser approved */
	private final Map<String, String> deviceCodes 		= new ConcurrentHashMap<>();
	private final Map<String, Long> deviceCodeExpiry 	= new ConcurrentHashMap<>();
	private final Set<String> approvedUserCodes 		= ConcurrentHashMap.newKeySet();
	/* sign-in id -> {redirect URL, state, base URL}, authorization codes and tokens issued */
	private final Map<String, String[]> signIns 		= new ConcurrentHashMap<>();
	private final Set<String> authCodes 				= ConcurrentHashMap.newKeySet();
	private final Set<String> tokens 					= ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		if ( args.length < 1 || args.length > 2 ) {
			System.err.println("usage: java stubs/AOPServer.java USER [EXPIRES_IN]");
			System.exit(2);
		}
		File keystore = new File("stubs", "aop.p12");
		if ( !keystore.exists() ) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			keytool(keytool, "-genkeypair", "-alias", "aop", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=aop.test", "-ext", "SAN=dns:aop.test,dns:localhost", "-keystore", keystore.getPath(), "-storepass", "changeit");
			keytool(keytool, "-exportcert", "-rfc", "-alias", "aop", "-keystore", keystore.getPath(), "-storepass", "changeit",
					"-file", new File("stubs", "aop.pem").getPath());
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		AOPServer aop = new AOPServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1800);
		server.createContext("/", exchange -> {
			try {
				aop.handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
				aop.send(exchange, 500, "text/plain", "Internal error: " + e);
			}
		});
		server.start();
		System.out.println("Stand-in authorization server on port 443, signs in " + args[0]);
	}

	private static void keytool(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		if ( p.waitFor() != 0 ) {
			throw new IllegalStateException("keytool failed: " + String.join(" ", command));
		}
	}

	private AOPServer(String user, int expiresIn) {
		this.user = user;
		this.expiresIn = expiresIn;
	}

	private static String random() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for ( byte b : bytes ) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<>();
		if ( rawQuery != null ) {
			for ( String param : rawQuery.split("&") ) {
				int eq = param.indexOf('=');
				if ( eq > 0 ) {
					params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq+1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		String host = exchange.getRequestHeaders().getFirst("Host").trim();
		String dir = path.substring(0, path.lastIndexOf('/'));
		String base = "https://" + host + ( dir.endsWith("/auth/v1") ? dir.substring(0, dir.length() - "/auth/v1".length()) : dir );
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

		switch ( path.substring(path.lastIndexOf('/')) ) {
		case "/devicecode": {
			String deviceCode = random();
			String userCode = random().substring(0, 8).toUpperCase();
			deviceCodes.put(deviceCode, userCode);
			deviceCodeExpiry.put(deviceCode, System.currentTimeMillis() + expiresIn * 1000L);
			json(exchange, 200, "{\"device_code\":\"" + deviceCode + "\",\"user_code\":\"" + userCode
					+ "\",\"verification_uri\":\"https://" + host + dir + "/verify?user_code=" + userCode + "\",\"expires_in\":" + expiresIn + ",\"interval\":5}");
			break;
		}
		case "/verify": {
			String userCode = params.get("user_code");
			if ( userCode != null && deviceCodes.containsValue(userCode) ) {
				approvedUserCodes.add(userCode);
				send(exchange, 200, "text/html", "<html><body>Signed in as " + user + ", code " + userCode + " approved.</body></html>");
			} else {
				send(exchange, 404, "text/html", "<html><body>Unknown code.</body></html>");
			}
			break;
		}
		case "/devicetoken": {
			String userCode = deviceCodes.get(String.valueOf(params.get("code")));
			if ( userCode == null ) {
				json(exchange, 400, "{\"access_token\":null,\"expires_in\":null,\"error\":\"invalid_grant\",\"error_description\":\"Unknown device code.\"}");
			} else if ( System.currentTimeMillis() > deviceCodeExpiry.get(params.get("code")) ) {
				deviceCodes.remove(params.get("code"));
				json(exchange, 400, "{\"access_token\":null,\"expires_in\":null,\"error\":\"expired_token\",\"error_description\":\"The device code has expired.\"}");
			} else if ( !approvedUserCodes.remove(userCode) ) {
				json(exchange, 400, "{\"access_token\":null,\"expires_in\":null,\"error\":\"authorization_pending\","
						+ "\"error_description\":\"User has not yet performed the actions needed to grant the request.\"}");
			} else {
				deviceCodes.remove(params.get("code"));
				issueToken(exchange);
			}
			break;
		}
		case "/code": {
			String id = random();
			signIns.put(id, new String[] { params.get("redirectUrl"), params.get("state"), base });
			send(exchange, 200, "text/html", "<html><body><a href=\"https://" + host + dir + "/signin?id=" + id + "\">Sign in</a></body></html>");
			break;
		}
		case "/sso-login":
			// the landing page has no directory of its own: it names /sso
			signIn(exchange, new String[] { params.get("redirectUrl"), params.get("state"), "https://" + host + "/sso" });
			break;
		case "/signin":
			signIn(exchange, signIns.remove(String.valueOf(params.get("id"))));
			break;
		case "/token":
			if ( authCodes.remove(String.valueOf(params.get("code"))) ) {
				issueToken(exchange);
			} else {
				json(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Unknown authorization code.\"}");
			}
			break;
		case "/userinfo": {
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			if ( authorization.startsWith("Bearer ") && tokens.contains(authorization.substring("Bearer ".length())) ) {
				json(exchange, 200, "{\"sub\":\"" + user + "\",\"preferred_username\":\"" + user + "\"}");
			} else {
				json(exchange, 401, "{\"error\":\"invalid_token\",\"error_description\":\"Unknown access token.\"}");
			}
			break;
		}
		default:
			send(exchange, 404, "text/plain", "Not found: " + path);
		}
	}

	/**
	 * Signs the user in and redirects the browser to R?code=CODE&state=S:BASE
	 */
	private void signIn(HttpExchange exchange, String[] signIn) throws IOException {
		if ( signIn == null || signIn[0] == null || signIn[1] == null ) {
			send(exchange, 400, "text/plain", "Unknown sign-in, or no redirectUrl and state");
			return;
		}
		String code = random();
		authCodes.add(code);
		String state = signIn[1].substring(0, signIn[1].indexOf(':') + 1) + signIn[2];
		exchange.getResponseHeaders().set("Location", signIn[0] + "?code=" + code + "&state=" + URLEncoder.encode(state, "UTF-8"));
		send(exchange, 302, "text/plain", "Signed in as " + user);
	}

	private void issueToken(HttpExchange exchange) throws IOException {
		String token = random();
		tokens.add(token);
		json(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"refresh_token\":null}");
	}

	private void json(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "application/json", body);
	}

	private void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
