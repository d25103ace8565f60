/*
 * Runs the MIDlet against a tracker server reporting version 9.9, so each login brings up the
 * upgrade prompt. It then walks through About, the log, the browser links, Minimize and Exit.
 */
package com.drarivia.gpsxs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The log, About, the new-version prompt, Web and Help, Minimize and Exit. */
public class VersionAboutExitTest {

	private static File reports;
	private static String jar;

	@BeforeClass
	public static void tracker() throws Exception {
		int port = Phone.freePort();
		reports = Phone.tracker(port, "9.9");
		jar = Phone.jar(port);
	}

	private static void login() throws Exception {
		Phone.login(jar, "memory", "secret");
		Phone.waitFor("Your version = 1.2\nAvailable version = 9.9\n");
	}

	@Test
	public void promptAboutLogWebAndExit() throws Exception {
		login();
		Phone.press("No");
		Phone.waitFor("Connected");
		Phone.press("About");
		Phone.waitFor("GPSXS\nversion 1.2\nlatest 9.9\n");
		Phone.press("Back");
		Phone.press("Setup");
		Phone.press("Show Log");
		String log = Phone.waitFor("Log\n");
		// The info entry must be listed before the setup entry.
		assertTrue(log, log.indexOf(": info") > 0 && log.indexOf(": info") < log.indexOf(": setup"));
		Phone.press("Back");
		Phone.press("Back");
		Phone.press("Web");
		assertTrue(Phone.browsed("http://m.mapnet.example/"));
		// MicroEmulator keeps showing a MIDlet that asks for the background
		Phone.press("Minimize");
		// Minimize leaves the MIDlet running.
		assertTrue(Phone.running());
		// Kept so the shutdown text can be read after Exit.
		javax.microedition.lcdui.Displayable status = Phone.current();
		Phone.press("Exit");
		assertTrue(Phone.screen(status).contains("Shutting down ..."));
		// Exit logs out on the server and stops the MIDlet.
		Phone.waitForReport(reports, "logout: demo");
		assertFalse(Phone.running());
	}

	@Test
	public void yesOpensTheUpgradePageAndHelpClosesTheApp() throws Exception {
		login();
		Phone.press("Yes");
		// Yes opens the download page and ends the MIDlet; Help, further on, does the same with
		// the help page.
		assertTrue(Phone.browsed("http://m.mapnet.example/download.php"));
		assertFalse(Phone.running());

		login();
		Phone.press("No");
		Phone.press("Help");
		assertTrue(Phone.browsed("http://m.mapnet.example/download/help/"));
		assertFalse(Phone.running());
	}
}
