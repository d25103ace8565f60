/*
 * Checks the GPS device choice on the running MIDlet. Before the tests, BlueCove's emulated radio
 * server and the Bluetooth GPS receiver stub run as child JVMs that share one RMI registry port.
 * COM0 is bound to the route NMEA file, and a tracker server and a patched jar are started. Each
 * test logs in, picks a device through chooseGpsDevice, and waits for a fix on screen and a
 * position in the reports. stop destroys both child processes after all tests.
 */
package com.drarivia.gpsxs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The GPS device choice, a Bluetooth GPS receiver and a GPS on the com port. */
public class GpsDeviceTest {

	private static File reports;
	private static String jar;
	private static Process radio;
	private static Process receiver;

	@BeforeClass
	public static void devices() throws Exception {
		// A fresh home directory gives the file record store of the com port test a new place.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		System.setProperty("microedition.commports", "COM0");
		System.setProperty("comm.COM0", "stubs/data/route.nmea");
		// One port serves the radio server's registry, this JVM's BlueCove and the receiver's
		// BlueCove.
		String radioPort = "" + Phone.freePort();
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", radioPort);
		String java = System.getProperty("java.home") + "/bin/java";
		String bluecove = "target/lib/bluecove-2.1.0.jar" + File.pathSeparator + "target/lib/bluecove-emu-2.1.0.jar";
		ProcessBuilder.Redirect log = ProcessBuilder.Redirect.appendTo(new File("target/radio.log"));
		radio = new ProcessBuilder(java, "-cp", bluecove, "com.intel.bluetooth.emu.EmuServer", "--port", radioPort)
				.redirectErrorStream(true).redirectOutput(log).start();
		// Gives the radio server time to come up before the receiver joins it.
		Thread.sleep(2000);
		receiver = new ProcessBuilder(java, "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.emu.rmiRegistryPort=" + radioPort, "-cp",
				bluecove + File.pathSeparator + "target/gpsxs-1.2-stubs.jar", "gps.BluetoothGpsReceiver",
				"stubs/data/route.nmea").redirectErrorStream(true).redirectOutput(log).start();
		int port = Phone.freePort();
		reports = Phone.tracker(port, "1.2");
		jar = Phone.jar(port);
		Thread.sleep(2000);
	}

	@AfterClass
	public static void stop() {
		receiver.destroy();
		radio.destroy();
	}

	private static void chooseGpsDevice(String device) throws Exception {
		Phone.press("Setup");
		Phone.press("GPS device");
		String devices = Phone.waitFor("Internal");
		// Both external devices must be offered alongside Internal.
		assertTrue(devices, devices.contains("Bluetooth ") && devices.contains("Com Port "));
		Phone.choose(device);
		Phone.press("Save");
	}

	@Test
	public void bluetoothReceiverIsFoundChosenAndRead() throws Exception {
		Phone.login(jar, "memory", "secret");
		Phone.waitFor("Connected");
		chooseGpsDevice("Bluetooth ");
		// Choosing Bluetooth starts a search without Search being pressed.
		Phone.waitFor("Devices found: ");
		Phone.waitFor(">Setup >Bluetooth\nSelect a device: EmuDevice");
		Phone.press("Save");
		Phone.waitFor("Satellite fix");
		Phone.waitForReport(reports, "lat=52.50");

		// With a device already chosen, the Bluetooth screen comes up, and Search finds the one
		// emulated receiver again.
		chooseGpsDevice("Bluetooth ");
		Phone.waitFor(">Setup >Bluetooth");
		Phone.press("Search");
		Phone.waitFor("Devices found: 1");
		Phone.waitFor(">Setup >Bluetooth\nSelect a device: EmuDevice");
		Phone.press("Back");
		Phone.press("Back");
		Phone.press("Exit");
	}

	@Test
	public void comPortGpsIsChosenReadAndKept() throws Exception {
		Phone.login(jar, "file", "secret");
		Phone.waitFor("Connected");
		chooseGpsDevice("Com Port ");
		Phone.waitFor(">Setup >Com Ports\nSelect a port: COM0*|\nBaud rate: 1200");
		Phone.press("Save");
		Phone.waitFor("Satellite fix");
		Phone.waitForReport(reports, "lat=52.5050000 lon=13.3758332");
		Phone.press("Exit");

		// Restarting with the file store gets a fix with no setup, so the com port choice was
		// kept.
		Phone.start(jar, "file");
		Phone.waitFor("Satellite fix");
		chooseGpsDevice("Internal");
		Phone.waitFor("GPS device: Internal");
		Phone.press("Back");
		Phone.press("Exit");
	}
}
