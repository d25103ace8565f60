/*
 * Tests tracking with the internal GPS, which the location.route property feeds from a route file,
 * against a tracker server. Each test logs in with the memory record store and reads the reports
 * file.
 */
package com.drarivia.gpsxs;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tracking with the internal GPS, send interval, manual send, setup. */
public class TrackingTest {

	private static File reports;
	private static String jar;

	@BeforeClass
	public static void tracker() throws Exception {
		System.setProperty("location.route", "stubs/data/route.txt");
		int port = Phone.freePort();
		reports = Phone.tracker(port, "1.2");
		jar = Phone.jar(port);
	}

	@Test
	public void internalGpsFixesAreReportedAndShownInSetup() throws Exception {
		Phone.login(jar, "memory", "secret");
		Phone.waitFor("Connected\nSatellite fix");
		Phone.waitForReport(reports, "report: user=demo lat=52.50");
		Phone.press("Setup");
		String setup = Phone.waitFor("Last fix: (52.50");
		// Setup shows the user, the Internal device and the 15-second interval.
		assertTrue(setup, setup.contains("User: demo\nGPS device: Internal\nSend interval: Every 15 sec"));
		Phone.press("Back");
		Phone.press("Exit");
	}

	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception {
		Phone.login(jar, "memory", "wrong");
		Phone.waitFor("Login failed");
		// The server records the refused login as well.
		Phone.waitForReport(reports, "login refused: demo");
		Phone.press("Exit");
	}

	@Test
	public void manualIntervalSendsOnlyWhenSendIsPressed() throws Exception {
		Phone.login(jar, "memory", "secret");
		Phone.press("Setup");
		Phone.press("Send Interval");
		// Every 15 sec is preselected.
		Phone.waitFor("Every 3 sec|Every 15 sec*|Every 15 min|Manual|");
		Phone.choose("Manual");
		Phone.press("Save");
		Phone.waitFor("Send interval: Manual");
		Phone.press("Back");
		Phone.waitFor("Press send ...");
		// Reports are counted after a wait, so a rise after Send comes from the press and not from
		// the interval.
		Thread.sleep(3000);
		int sent = Phone.reports(reports).split("report:").length;
		Phone.press("Send");
		Phone.waitForReport(reports, "report: user=demo lat=52.50");
		assertTrue(Phone.reports(reports).split("report:").length > sent);
		Phone.press("Exit");
	}
}
