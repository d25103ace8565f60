/*
 * Runs LocationUploader on its own thread against a tracker server that reports version 1.3. It
 * checks the uploader's state number as logins, reports and account changes succeed or fail.
 * extractValue is tested on its own.
 */
package com.drarivia.gpsxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LocationUploader: reading replies, the version section, a refused login, a refused report, a short
 * IMSI and a changed account whose logout failed.
 */
public class UploaderTest {

	private static int port;
	private static File reports;

	@BeforeClass
	public static void tracker() throws Exception {
		Phone.device();
		port = Phone.freePort();
		reports = Phone.tracker(port, "1.3");
	}

	@Test
	public void extractValue() {
		// extractValue gives the quoted text after name=, and null for a missing name or a null
		// reply.
		assertEquals("OK", LocationUploader.extractValue("result=\"OK\" key=\"k1\"", "result"));
		assertEquals("k1", LocationUploader.extractValue("result=\"OK\" key=\"k1\"", "key"));
		// the first occurrence counts, also inside a longer word
		assertEquals("FAILED", LocationUploader.extractValue("loginresult=\"FAILED\" result=\"OK\"", "result"));
		assertNull(LocationUploader.extractValue("result=\"OK\"", "tempkey"));
		assertNull(LocationUploader.extractValue(null, "result"));
	}

	private static LocationUploader uploader(String password) {
		LocationUploader uploader = new LocationUploader();
		uploader.serverUrl = "http://127.0.0.1:" + port + "/srv/";
		// A one-second refresh keeps the uploader's cycle short for the waits below.
		uploader.refreshIntervalMillis = 1000;
		uploader.setLoginName("demo");
		uploader.setPassword(password);
		new Thread(uploader).start();
		return uploader;
	}

	private static void waitForState(LocationUploader uploader, int state) throws InterruptedException {
		// Polls for up to 10 seconds and then asserts, so a timeout shows the state that was
		// reached.
		for (int i = 0; i < 100 && uploader.state != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, uploader.state);
	}

	@Test
	public void wrongPasswordIsRefusedAfterTheVersionIsRead() throws Exception {
		LocationUploader uploader = uploader("wrong");
		// The login is refused (state 3), but the version 1.3 was read first.
		waitForState(uploader, 3);
		assertEquals("1.3", uploader.remoteVersion);
		uploader.stop();
	}

	@Test
	public void reportWithAnUnknownSessionKeyIsRefused() throws Exception {
		LocationUploader uploader = uploader("secret");
		waitForState(uploader, 1);
		Field sessionKey = LocationUploader.class.getDeclaredField("sessionKey");
		sessionKey.setAccessible(true);
		// A session key the server does not know gets the next report refused, which is state 4.
		sessionKey.set(uploader, "expired");
		uploader.latitude = "52.5";
		uploader.longitude = "13.4";
		waitForState(uploader, 4);
		uploader.stop();
	}

	@Test
	public void reportIsSentWhenTheImsiIsTooShortForMccAndMnc() throws Exception {
		// A five-digit IMSI; the report must still reach the server.
		System.setProperty("IMSI", "24491");
		try {
			LocationUploader uploader = uploader("secret");
			waitForState(uploader, 1);
			uploader.latitude = "52.6";
			uploader.longitude = "13.5";
			Phone.waitForReport(reports, "report: user=demo lat=52.6 lon=13.5");
			uploader.stop();
		} finally {
			System.clearProperty("IMSI");
		}
	}

	@Test
	public void changedPasswordLogsInAgainAfterTheLogoutFailed() throws Exception {
		LocationUploader uploader = uploader("secret");
		waitForState(uploader, 1);
		// no connection can be opened while the account changes
		uploader.serverUrl = "nosuch://127.0.0.1/srv/";
		uploader.setPassword("wrong");
		waitForState(uploader, 5);
		// With the server back, the uploader logs in with the new wrong password and is refused,
		// giving state 3.
		uploader.serverUrl = "http://127.0.0.1:" + port + "/srv/";
		waitForState(uploader, 3);
		uploader.stop();
	}
}
