/*
 * Tests the parts of FedIdentityMgmt that need no authorization server: the log file chosen
 * through system properties, and mutexLock blocking across threads.
 */
package com.mimerio.gcf.fim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The jobs that need no authorization server: logging and the lock for callers
 */
class FedIdentityMgmtTest {

	@Test
	void logGoesToTheConfiguredFileOneLineARecord() throws Exception {
		File log = new File("target", "fim-test.log");
		// Set before the constructor runs, and cleared in finally so later instances in the same
		// JVM do not inherit them.
		System.setProperty("com.mimerio.fim.log.level", "FINE");
		System.setProperty("com.mimerio.fim.log.file", log.getPath());
		try {
			FedIdentityMgmt fim = new FedIdentityMgmt();
			fim.mutexLock();
			fim.mutexUnlock();
		} finally {
			System.clearProperty("com.mimerio.fim.log.level");
			System.clearProperty("com.mimerio.fim.log.file");
		}
		List<String> lines = Files.readAllLines(log.toPath());
		// The first record reports the configured level at SEVERE. Each line starts with date,
		// time and milliseconds, as FIMMsgFormatter writes them.
		assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} SEVERE Log Level = FINE"), lines.toString());
		assertTrue(lines.get(1).matches("\\S+ \\S+ INFO Acquired mutex lock.*"), lines.toString());
		assertTrue(lines.get(2).matches("\\S+ \\S+ INFO Released mutex lock.*"), lines.toString());
	}

	@Test
	void mutexLockWaitsWhileAnotherThreadHoldsIt() throws Exception {
		FedIdentityMgmt fim = new FedIdentityMgmt();
		CountDownLatch acquired = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			try {
				fim.mutexLock();
				acquired.countDown();
				fim.mutexUnlock();
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions, so they are rethrown unchecked.
				throw new IllegalStateException(e);
			}
		});
		fim.mutexLock();
		other.start();
		// While this thread holds the lock, the other thread must stay blocked for the full 500
		// ms. After the unlock it should get the lock within 10 seconds.
		assertFalse(acquired.await(500, TimeUnit.MILLISECONDS), "acquired while held by another thread");
		fim.mutexUnlock();
		assertTrue(acquired.await(10, TimeUnit.SECONDS), "not acquired after release");
	}
}
