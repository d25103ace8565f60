package com.drarivia.gpsxs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test helper: starts the packaged MIDlet jar in MicroEmulator without a window, against the
 * tracker stand-in on a loopback port, and works it through its screens as a user would.
 */
final class Phone {

	/** URLs that the MIDlet handed to the phone's browser. */
	static final Vector<String> browser = new Vector<String>();

	static {
		// MicroEmulator reports a browser request as a message starting "MIDlet requests"; the URL
		// is the text after the first ": ".
		Message.addListener((level, title, text, error) -> {
			if (text.startsWith("MIDlet requests")) {
				browser.add(text.substring(text.indexOf(": ") + 2));
			}
		});
	}

	/**
	 * Headless starts only once per JVM, though several classes call device().
	 */
	private static boolean device;

	/** Starts the phone with no MIDlet, for the parts of GPSXS that need its display and stores. */
	static synchronized void device() {
		if (!device) {
			Headless.main(new String[] { "--rms", "memory" });
			device = true;
		}
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick; the socket closes again so the tracker can bind the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts a tracker stand-in with the account demo:secret; returns its reports file. */
	static File tracker(int port, String version) throws IOException {
		File reports = File.createTempFile("reports", ".txt");
		// The tracker runs in this JVM; main returns, and the reports file grows as it serves.
		tracker.TrackerServer.main(new String[] { "--port", "" + port, "--version", version,
				"--reports", reports.getPath(), "demo:secret" });
		return reports;
	}

	static String reports(File reports) throws IOException {
		return new String(Files.readAllBytes(reports.toPath()), StandardCharsets.UTF_8);
	}

	/** Copies the MIDlet jar with its drariviaUrl pointed at the tracker on this port. */
	static String jar(int port) throws IOException {
		File copy = File.createTempFile("gpsxs", ".jar");
		// midlet.jar must name the packaged MIDlet jar.
		try (ZipFile in = new ZipFile(System.getProperty("midlet.jar"));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				byte[] data = in.getInputStream(entry).readAllBytes();
				// Only this entry changes. ISO-8859-1 maps each byte to one char, so every other
				// byte passes through unchanged.
				if (entry.getName().equals("drariviaGPSXS.properties")) {
					data = new String(data, StandardCharsets.ISO_8859_1).replaceAll(
							"drariviaUrl=\"[^\"]*\"", "drariviaUrl=\"http://127.0.0.1:" + port + "/srv/\"")
							.getBytes(StandardCharsets.ISO_8859_1);
				}
				// A new entry, so the original's sizes and CRC, wrong for rewritten data, are not
				// carried over.
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
		return copy.getPath();
	}

	/** Starts the MIDlet jar; rms is memory or file (file persists under user.home). */
	static void start(String jar, String rms) throws Exception {
		Headless.main(new String[] { "--rms", rms, jar });
	}

	/** Starts the MIDlet jar and saves the account demo with this password in the Account form. */
	static void login(String jar, String rms, String password) throws Exception {
		start(jar, rms);
		waitFor("mapnet >Setup >Account");
		// Item 0 is the username and item 1 the password.
		type(0, "demo");
		type(1, password);
		press("Save");
	}

	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof javax.microedition.midlet.MIDlet
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals(GPSXS.class.getName());
	}

	/** The text that the current screen shows. */
	static String screen() throws Exception {
		return screen(current());
	}

	static String screen(Displayable d) throws Exception {
		final StringBuffer text = new StringBuffer();
		// No screen yet gives "".
		if (d == null) {
			return "";
		}
		if (d instanceof Form) {
			Form form = (Form) d;
			// A form reads as its title, then one "label: value" line per item. Choices are joined
			// with '|', with '*' after the selected one.
			text.append(form.getTitle()).append('\n');
			for (int i = 0; i < form.size(); i++) {
				Item item = form.get(i);
				text.append(item.getLabel()).append(": ");
				if (item instanceof TextField) {
					text.append(((TextField) item).getString());
				} else if (item instanceof StringItem) {
					text.append(((StringItem) item).getText());
				} else if (item instanceof ChoiceGroup) {
					ChoiceGroup choice = (ChoiceGroup) item;
					for (int j = 0; j < choice.size(); j++) {
						text.append(choice.getString(j)).append(choice.isSelected(j) ? "*" : "").append('|');
					}
				}
				text.append('\n');
			}
		} else if (d instanceof javax.microedition.lcdui.Canvas) {
			// Records each drawn string as a line and ignores fills, colours and fonts.
			Graphics g = new Graphics() {
				public void drawString(String s, int x, int y, int anchor) {
					text.append(s).append('\n');
				}
				public void drawImage(Image img, int x, int y, int anchor) {
					img.getWidth();
				}
				public void fillRect(int x, int y, int w, int h) {
				}
				public void setColor(int r, int g, int b) {
				}
				public void setFont(javax.microedition.lcdui.Font font) {
				}
			};
			// Looks only on the concrete class. A canvas that inherits paint throws here, and
			// waitFor then shows that exception as the screen.
			Method paint = d.getClass().getDeclaredMethod("paint", Graphics.class);
			paint.setAccessible(true);
			paint.invoke(d, g);
		}
		return text.toString();
	}

	/** Waits until the current screen shows the text; returns the screen. */
	static String waitFor(String expected) throws Exception {
		String shown = "";
		// Up to 300 × 100 ms = 30 s. A failing read becomes the shown text, so the wait goes on
		// and the error message includes it.
		for (int i = 0; i < 300; i++) {
			try {
				shown = screen();
			} catch (Exception e) {
				shown = e.toString();
			}
			if (shown.contains(expected)) {
				return shown;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("screen never showed \"" + expected + "\" but:\n" + shown);
	}

	/** Presses the command with that label on the current screen. */
	static void press(String label) throws Exception {
		Displayable d = current();
		// getCommands is not public and is read by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
				// let the display show what the command brings up
				Thread.sleep(500);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on:\n" + screen());
	}

	static void type(int item, String text) {
		((TextField) ((Form) current()).get(item)).setString(text);
	}

	static void choose(String label) {
		// Works only when the first item of the current form is a ChoiceGroup.
		ChoiceGroup choice = (ChoiceGroup) ((Form) current()).get(0);
		for (int i = 0; i < choice.size(); i++) {
			if (choice.getString(i).equals(label)) {
				choice.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError("no choice " + label);
	}

	/** Waits until the phone's browser was handed the URL. */
	static boolean browsed(String url) throws InterruptedException {
		// Waits up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && !browser.contains(url); i++) {
			Thread.sleep(100);
		}
		return browser.contains(url);
	}

	/** Waits until the reports hold the text. */
	static String waitForReport(File reports, String expected) throws Exception {
		// Up to 400 × 100 ms = 40 s.
		for (int i = 0; i < 400; i++) {
			if (reports(reports).contains(expected)) {
				return reports(reports);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("tracker never got \"" + expected + "\" but:\n" + reports(reports));
	}
}
