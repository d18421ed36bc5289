/*
 * Integration tests that launch the local servers in a separate Java process and wait until port
 * 3128 accepts connections. They then call AWSFederationAccess end to end and check the
 * credentials it returns. One process is shared by every test and destroyed after the last.
 */
package com.zalririx.access.sts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.BasicSessionCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

import javax.security.auth.login.FailedLoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs AWSFederationAccess against the stand-ins of stubs/, which it starts and stops itself.
 */
public class AWSFederationAccessTest {

	private static Process standIns;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Runs the current JVM's own launcher on the single source file, so nothing has to be
		// compiled first; inheritIO sends the servers' output to the test console.
		standIns = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/StandIns.java").inheritIO().start();
		// The proxy starts last, so once it answers all the stand-ins do.
		for (int tries = 0; tries < 300; tries++) {
			// Up to 300 tries 100 ms apart, about 30 seconds in all; the first connection that
			// opens is closed at once by try-with-resources and ends the wait.
			try (Socket proxy = new Socket("localhost", 3128)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-ins did not start");
	}

	@AfterClass
	public static void stopStandIns() {
		// The servers' accept loop never returns by itself, so without this their ports 443, 8443
		// and 3128 would stay bound after the run.
		standIns.destroy();
	}

	private static void assertMadeBySts(BasicSessionCredentials credentials) {
		assertTrue(credentials.getAWSAccessKeyId().matches("ASIA[0-9A-F]{16}"));
		assertNotNull(credentials.getAWSSecretKey());
		assertNotNull(credentials.getSessionToken());
	}

	@Test
	public void roleListedRoleFirstWithClasspathSettings() throws Exception {
		assertMadeBySts(new AWSFederationAccess().getBasicSessionCredentials("alice", "s3cret", "Developer"));
	}

	@Test
	public void roleListedProviderFirstWithFileSettings() throws Exception {
		assertMadeBySts(new AWSFederationAccess("src/main/resources/saml.properties").getBasicSessionCredentials("alice", "s3cret", "ReadOnly"));
	}

	/** "Dev" is no role of alice's: only a whole name after the "/" matches, not the start of "Developer". */
	@Test(expected = NullPointerException.class)
	public void roleTheUserLacks() throws Exception {
		new AWSFederationAccess().getBasicSessionCredentials("alice", "s3cret", "Dev");
	}

	/** A wrong password gets the sign-in form again, with no SAMLResponse: the sign-in has failed. */
	@Test(expected = FailedLoginException.class)
	public void wrongPassword() throws Exception {
		new AWSFederationAccess().getBasicSessionCredentials("alice", "wrong", "Developer");
	}

	@Test
	public void mainPrintsTheThreeValues() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AWSFederationAccess.main(new String[] { "alice", "s3cret", "ReadOnly", "src/main/resources/saml.properties" });
		} finally {
			System.setOut(out);
		}
		// \R matches any line break, so the check holds with either \n or \r\n; the secret is 40
		// characters because 30 random bytes encode to 30 / 3 * 4 = 40 Base64 characters.
		assertTrue(printed.toString().matches("AWS_ACCESS_KEY_ID=ASIA[0-9A-F]{16}\\RAWS_SECRET_ACCESS_KEY=\\S{40}\\RAWS_SESSION_TOKEN=\\S+\\R"));
	}
}
