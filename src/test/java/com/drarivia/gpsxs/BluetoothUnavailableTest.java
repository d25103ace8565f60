package com.drarivia.gpsxs;

import java.nio.file.Files;

import org.junit.Test;

/** The Bluetooth GPS on a phone whose Bluetooth is unavailable: the search ends, also when the start begins it. */
public class BluetoothUnavailableTest {

	@Test
	public void searchEndsWithNoDevicesAlsoWhenTheStartBeginsIt() throws Exception {
		// A fresh user.home, so file records from earlier runs are not read.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		int port = Phone.freePort();
		Phone.tracker(port, "1.2");
		String jar = Phone.jar(port);
		Phone.login(jar, "file", "secret");
		Phone.waitFor("Connected");
		Phone.press("Setup");
		Phone.press("GPS device");
		Phone.choose("Bluetooth ");
		Phone.press("Save");
		Phone.waitFor(">Setup >Bluetooth\nSelect a device: No devices found");
		// what a phone without JSR-179 keeps: the Bluetooth method and no receiver
		PrefsStore.getInstance().putString("LocationMethod", "2");
		// Written before Exit, so the restart below reads method 2.
		PrefsStore.getInstance().saveRecords(true);
		Phone.press("Back");
		Phone.press("Back");
		Phone.press("Exit");

		// This time the start itself begins the search.
		Phone.start(jar, "file");
		Phone.waitFor(">Setup >Bluetooth\nSelect a device: No devices found");
		Phone.press("Back");
		Phone.press("Back");
		Phone.press("Exit");
	}
}
