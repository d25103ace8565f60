package com.drarivia.gpsxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** LocationUploader: reading replies, the version section, a refused login and a refused report. */
public class UploaderTest {

	private static int port;

	@BeforeClass
	public static void tracker() throws Exception {
		Phone.device();
		port = Phone.freePort();
		Phone.tracker(port, "1.3");
	}

	@Test
	public void extractValue() {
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
		uploader.refreshIntervalMillis = 1000;
		uploader.setLoginName("demo");
		uploader.setPassword(password);
		new Thread(uploader).start();
		return uploader;
	}

	private static void waitForState(LocationUploader uploader, int state) throws InterruptedException {
		for (int i = 0; i < 100 && uploader.state != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, uploader.state);
	}

	@Test
	public void wrongPasswordIsRefusedAfterTheVersionIsRead() throws Exception {
		LocationUploader uploader = uploader("wrong");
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
		sessionKey.set(uploader, "expired");
		uploader.latitude = "52.5";
		uploader.longitude = "13.4";
		waitForState(uploader, 4);
		uploader.stop();
	}
}
