/*
 * Runs FedIdentityMgmt's getAccessToken and getAccessTokenUserID against an authorization server
 * process started from stubs/AOPServer.java on port 443. One FedIdentityMgmt serves every test.
 * Tests that need the server to forget its tokens, or to expire device codes quickly, restart the
 * process. The static aopServer field always refers to the running process, and stopServer in
 * @AfterAll ends it.
 */
package com.mimerio.gcf.fim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mimerio.gcf.fim.FedIdentityMgmt.AuthType;

/**
 * The jobs that get and check tokens, against the stand-in authorization server (stubs/AOPServer.java, 
 * signing in alice) and the stand-in browser (stubs/xdg-open), as the pom's Surefire settings set them up.
 * Each test uses its own server directory, so that no other test's stored token answers it.
 */
class AuthorizationJobsTest {

	private static Process aopServer;
	private static final FedIdentityMgmt fim = new FedIdentityMgmt();

	@BeforeAll
	static void startServer() throws Exception {
		// 1800 seconds of device-code lifetime keeps CLI sign-ins from expiring in the ordinary
		// tests.
		startServer("1800");
	}

	/** starts the stand-in with device codes that last expiresIn seconds */
	private static void startServer(String expiresIn) throws Exception {
		// Output is appended, so target/aop-server.log keeps the log of every restart, not just
		// the last.
		aopServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AOPServer.java", "alice", expiresIn)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target", "aop-server.log"))).start();
		// Polls port 443 up to 600 times, 100 ms apart (about 60 seconds). The first connection
		// that opens proves the server accepts, and the method returns.
		for ( int i = 0; i < 600; i++ ) {
			try (Socket socket = new Socket("localhost", 443)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The stand-in server did not start, see target/aop-server.log");
	}

	@AfterAll
	static void stopServer() throws Exception {
		aopServer.destroy();
		// Waiting for the process to end frees port 443 before a restart binds it again.
		aopServer.waitFor();
	}

	/** a restarted stand-in has forgotten the tokens that it issued */
	private static void restartServer(String expiresIn) throws Exception {
		stopServer();
		startServer(expiresIn);
	}

	@Test
	void cliShowsTheCodeAndThePendingStateThenGivesAToken() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The CLI sign-in prints its instructions to System.out. The finally block puts the real
		// stream back even if getAccessToken throws.
		System.setOut(new PrintStream(out, true));
		String token;
		try {
			token = fim.getAccessToken("aop.test/acct", "CLI", "alice");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(token.matches("access_token=\\w+"), token);
		String printed = out.toString();
		// (?s) lets the trailing .* span the remaining lines, \R matches any line break, and \1
		// requires the user code in the URL to equal the code the user is told to enter.
		assertTrue(printed.matches("(?s)Use the browser to navigate to https://aop\\.test/acct/auth/v1/verify\\?user_code=(\\w+) and enter code \\1\\R"
				+ "User has not yet performed the actions needed to grant the request\\.\\R.*"), printed);
	}

	@Test
	void cliEndsOnceTheCodeExpires() throws Exception {
		// A 2-second expiry makes the device code lapse while polling. The test expects null
		// within 30 seconds rather than an endless wait.
		restartServer("2");
		try {
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> fim.getAccessToken("aop.test/expired", "CLI", "alice")));
		} finally {
			restartServer("1800");
		}
	}

	@Test
	void serverMayBeGivenWithItsScheme() {
		String token = fim.getAccessToken("https://aop.test/scheme", "CLI", "alice");
		assertEquals("alice", fim.getAccessTokenUserID(token, "https://aop.test/scheme"));
	}

	@Test
	void cliWithNoAopDirectoryGivesNoToken() {
		assertNull(fim.getAccessToken("aop.test", "CLI", "alice"));
		// The same request, with the type given as a number instead of a name.
		assertNull(fim.getAccessToken("aop.test", 2, "alice"));
	}

	@Test
	void storedTokenIsReusedAndReplacedForAnotherUserOrOnceRejected() throws Exception {
		String server = "aop.test/cache";
		String token = fim.getAccessToken(server, AuthType.CLI, "alice");
		// A second request for the same user is expected to return the identical token.
		assertEquals(token, fim.getAccessToken(server, AuthType.CLI, "alice"));
		String other = fim.getAccessToken(server, AuthType.CLI, "bob");
		assertNotEquals(token, other);
		// The restarted server has forgotten every issued token, so alice's next token must come
		// from a fresh sign-in.
		restartServer("1800");
		String renewed = fim.getAccessToken(server, AuthType.CLI, "alice");
		assertNotEquals(other, renewed);
		assertEquals("alice", fim.getAccessTokenUserID(renewed, server));
	}

	@Test
	void userOfTheStoredTokenOnly() throws Exception {
		String server = "aop.test/user";
		String token = fim.getAccessToken(server, 2, "alice");
		assertEquals("alice", fim.getAccessTokenUserID(token, server));
		// The user lookup is expected to accept the token with or without its access_token=
		// prefix.
		assertEquals("alice", fim.getAccessTokenUserID(token.substring("access_token=".length()), server));
		assertNull(fim.getAccessTokenUserID("access_token=0123456789abcdef", server));
		restartServer("1800");
		// After the restart the server rejects the token, so no user comes back.
		assertNull(fim.getAccessTokenUserID(token, server));
	}

	@Test
	void browserSignsInThroughTheCodePage() {
		String token = fim.getAccessToken("aop.test/web", "BROWSER", "alice");
		assertEquals("alice", fim.getAccessTokenUserID(token, "aop.test/web"));
	}

	@Test
	void browserSignsInThroughTheLandingPage() {
		// A server with no directory and type 1 takes the /sso-login landing-page path.
		String token = fim.getAccessToken("localhost", 1, "alice");
		assertEquals("alice", fim.getAccessTokenUserID(token, "localhost"));
	}

	@Test
	void redirectWithAnotherStateIsRefused() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Sends a redirect with a state that getAccessToken did not issue, retrying until port
		// 4200 listens. getAccessToken must refuse it and return null, while the local server
		// still answers 200.
		Future<Integer> forged = executor.submit(() -> FIMHTTPServerTest.getWhenListening(
				"http://localhost:4200/users/login/callback?code=forged&state=ABC1234567%3Ahttps%3A%2F%2Faop.test%2Fstate"));
		assertNull(fim.getAccessToken("aop.test/state", "BROWSER", "alice"));
		assertEquals(200, (int) forged.get());
		executor.shutdown();
		// the browser that getAccessToken opened still signs in: take its redirect, so that it reaches no other test
		FIMHTTPServer browserRedirect = new FIMHTTPServer(4200);
		Thread thread = new Thread(browserRedirect);
		thread.start();
		// Waits at most 30 seconds. shutdown then closes the socket if no redirect came, so port
		// 4200 is free for later tests.
		thread.join(30000);
		browserRedirect.shutdown();
	}
}
