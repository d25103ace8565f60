/*
 * Starts with a file record store and fills the Account form in two saves. It then restarts to
 * check that the account was kept.
 */
package com.drarivia.gpsxs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The start, and the account kept in "Prefs" across a restart. */
public class StartAccountTest {

	@Test
	public void firstStartAsksForTheAccountThenKeepsIt() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		int port = Phone.freePort();
		File reports = Phone.tracker(port, "1.2");
		String jar = Phone.jar(port);
		Phone.start(jar, "file");
		Phone.waitFor("mapnet >Setup >Account");
		Phone.type(0, "demo");
		Phone.press("Save");
		// Saving without a password leaves the Account form up with the username kept.
		Phone.waitFor("Username: demo\nPassword: \n");
		Phone.type(1, "secret");
		Phone.press("Save");
		Phone.waitFor("Connected");
		Phone.waitForReport(reports, "login: demo");
		Phone.press("Exit");

		Phone.start(jar, "file");
		Phone.waitFor("Connected");
		// Two logins in the reports show that the restart logged in by itself.
		assertTrue(Phone.reports(reports).indexOf("login: demo") < Phone.reports(reports).lastIndexOf("login: demo"));
	}
}
