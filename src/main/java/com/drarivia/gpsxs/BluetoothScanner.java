/*
 * Runs a general Bluetooth device inquiry and shows its progress on a canvas. start resets the
 * lists and counter, asks the local discovery agent for a GIAC inquiry with this object as
 * listener, and beeps. deviceDiscovered then counts devices and repaints. inquiryCompleted, a
 * failed start or setDone sets the flag that isReady reports. getRows then reads the devices the
 * agent knows and turns them into address and name rows.
 */
package com.drarivia.gpsxs;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class BluetoothScanner extends BaseCanvas implements
			DiscoveryListener {
	private String[] titles = { "Bluetooth setup", "Searching for devices...",
			"Devices found: ", "Setup > GPS > Bluetooth" };
	private int lineSpacing = GPSXS.lineSpacing;
	private int marginX = GPSXS.margin;

	private long startTimeMillis = System.currentTimeMillis();
	private DiscoveryAgent discoveryAgent = null;
	private Vector deviceNames = null;
	private Vector deviceAddresses = null;
	private Vector remoteDevices = null;
	private int deviceCount = 0;
	private boolean inquiryDone = false;
	private Image icon = null;
	private Font font = GPSXS.font;

	public final void start() {
		try {
			deviceCount = 0;
			remoteDevices = new Vector();
			deviceNames = new Vector();
			deviceAddresses = new Vector();
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			startTimeMillis = System.currentTimeMillis();

			// When startInquiry returns false no search is running, so the flag is set at once;
			// otherwise it stays false until inquiryCompleted.
			if (!discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this)) {
				titles[1] = "Inquiry not started";
				inquiryDone = true;
			}
			// Beep to notify...
			try {
				// Plays MIDI note 60 for 60 ms at volume 80; a failure is only logged and does not
				// affect the inquiry.
				Manager.playTone(60, 60, 80);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (BluetoothStateException bse) {
			// Marking done here lets isReady report true, since no inquiry callback will follow a
			// failed start.
			inquiryDone = true;
			bse.printStackTrace();
		}
	}

	/**
	 * Returns a list of names and addresses of the found devices in a String
	 * matrix.
	 * 
	 * @return String[][] where [0][n] is addresses and [1][n] is names.
	 */
	public final String[][] getRows() {
		RemoteDevice[] devices = null;
		if (discoveryAgent != null) {
			// Devices from past inquiries come from the agent's cache; if it has none, the devices
			// the phone already knows are used instead.
			devices = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);
			if (devices == null)
				devices = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
		}
		// remoteDevices is filled only while empty, so getRows needs start to have created it
		// first.
		if (remoteDevices.size() == 0 && devices != null) {
			for (int i = 0; i < devices.length; i++) {
				remoteDevices.addElement(devices[i]);
			}
		}
		// Retrieve all the names of the devices
		if (remoteDevices != null) {
			for (int i = 0; i < remoteDevices.size(); i++) {
				RemoteDevice d = (RemoteDevice) remoteDevices.elementAt(i);
				String name = null;
				String address = null;
				try {
					address = d.getBluetoothAddress();
					// With false the stack may answer from its stored name rather than asking the
					// device again; a null or empty name becomes "Unnamed".
					name = d.getFriendlyName(false);
					if (name == null || name.length() < 1) {
						name = "Unnamed";
					}
					if (name != null) {
						// The friendly name is added in Vector
						deviceNames.addElement(name);
						// The address is added in Vector.
						deviceAddresses.addElement(address);
					}
				} catch (Throwable t) {
					// If the name lookup fails after the address was read, the device is still
					// listed as "Anonymous"; if reading the address failed, it is left out, so
					// both vectors stay the same length.
					if (address != null) {
						deviceNames.addElement("Anonymous");
						deviceAddresses.addElement(address);
					}
					t.printStackTrace();
				}
			}
		}
		// Example: two devices, one named "GPS" and one whose name lookup threw, give [0] =
		// {addr1, addr2} and [1] = {"GPS", "Anonymous"}.
		String[][] devNamesAndId = new String[2][deviceNames.size()];
		for (int j = 0; j < deviceNames.size(); j++) {
			devNamesAndId[0][j] = (String) deviceAddresses.elementAt(j);
			devNamesAndId[1][j] = (String) deviceNames.elementAt(j);
		}
		return devNamesAndId;
	}

	protected final void paint(Graphics g) {
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());

		int i = 0;
		g.setColor(0, 0, 0);
		
		// Draw the header.
		Image img = loadImage("/header_searchingBT.png");
		g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);

		i = i + img.getHeight() + lineSpacing;

		g.drawString(titles[0], marginX, i, Graphics.LEFT | Graphics.TOP);
		i = i + lineSpacing + font.getHeight();
		g.drawString(titles[1], marginX, i, Graphics.LEFT | Graphics.TOP);
		i = i + lineSpacing + font.getHeight();
		g.drawString(titles[2] + deviceCount, marginX, i, Graphics.LEFT
				| Graphics.TOP);

		i = i + font.getHeight();
	}

	/**
	 * Holds a single image in icon: after the first successful load, every call returns it
	 * whatever name is passed.
	 */
	private Image loadImage(String name) {
		if (icon == null) {
			try {
				icon = Image.createImage(name);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return icon;
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		// The device itself is not stored here; getRows reads devices from the agent later.
		// Callbacks after the search is marked done leave the count unchanged.
		if (!inquiryDone) {
			deviceCount++;
			repaint();
		}
	}

	public final void inquiryCompleted(int discType) {
		inquiryDone = true;
	}

	public final void serviceSearchCompleted(int transId, int respCode) {
	}

	public final void servicesDiscovered(int transId, ServiceRecord[] records) {
	}

	/**
	 * Indicates if scanning is finished.
	 * 
	 * @return true once the inquiry is completed or stopped.
	 */
	public final boolean isReady() {
		return inquiryDone;
	}

	public final int getCount() {
		return deviceCount;
	}

	/**
	 * Marks scanning as done.
	 * 
	 * @param done
	 *            ignored; scanning is always marked as done
	 */
	public final void setDone(boolean done) {
		inquiryDone = true;
	}

	public final long getTimestamp() {
		return startTimeMillis;
	}

}
