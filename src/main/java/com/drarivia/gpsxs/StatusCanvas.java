/*
 * Draws the home status screen: a header image, then either a wrapped unsupported-phone message or
 * an icon-and-text row for the network state and one for the GPS state. The owner sets the states,
 * mode and timeout through the setters and triggers repaints. paint only reads those values, but
 * it also updates the blink phase and the shared deadline. Icons are loaded once per resource name
 * and then cached.
 */
package com.drarivia.gpsxs;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusCanvas extends Canvas {
	private String unsupportedMessage = "Your phone does not support TrackerApp.";
	/**
	 * Indexed by gpsState, so the valid values are 0 to 5, the same range paint's GPS icon switch
	 * covers.
	 */
	private String[] deviceStatusTexts = { "No Device", "Searching satellites",
			"Satellite fix", "Device Error", "Disconnecting ...",
			"Connecting ..." };
	/**
	 * Indexed by networkState. Entries 0 to 5 match the state values LocationUploader sets, so 3
	 * after a failed login shows "Login failed". Entries 6 and 7 are used only by paint's special
	 * cases.
	 */
	private String[] networkStatusTexts = { "Press send ...", "Connected",
			"Logging in", "Login failed", "Network Error", "Network Error",
			"Sending ...", "Shutting down ..." };
	private String[] labelTexts = { "Network status: ", "GPS status: ",
			"Last location: ", "Tracker App", "Live!",
			"Select Web to launch", "tracker.example" };

	/**
	 * Maps a resource name to its loaded Image; a failed load is not stored, so it is tried again
	 * on the next paint.
	 */
	private Hashtable imageCache = new Hashtable();

	/**
	 * Flipped on every paint while both states are good, so the checkmark alternates between two
	 * icons at the repaint rate.
	 */
	private boolean blinkPhase = true;

	/** Index of the network status text. */
	private int networkState = 0;

	/** Index of the GPS status text. */
	private int gpsState = 0;

	/** Screen mode; 0 shows the unsupported message. */
	private int mode = -1;

	/** Space between lines. */
	private int lineSpacing = GPSXS.lineSpacing;

	/** Horisontal border. */
	private int marginX = GPSXS.margin;

	private Font font = GPSXS.font;

	/**
	 * When setTimeoutMillis sets this to 0, the network row no longer shows the state text and
	 * shows either "Sending ..." or "Press send ...".
	 */
	private long timeoutMillis = 15000;
	/**
	 * Static, so all instances share it. It is set on the first paint that shows the Live! row,
	 * and nothing here sets it back to -1, so the web hints appear for that one 10 second window
	 * only.
	 */
	private static long deadlineMillis = -1;

	protected final void paint(Graphics g) {
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());

		int i = 0;
		
		// Draw the header.
		Image img = loadImage("/header_home.png");
		g.setColor(0, 0, 0);
		g.drawImage(img, i, i, Graphics.LEFT | Graphics.TOP);
		
		i += img.getHeight() + lineSpacing;

		if (mode == 0) {
			String s[] = GPSXS.wrapText(getWidth() - 2 * marginX,
					unsupportedMessage, font);
			for (int j = 0; j < s.length; j++) {
				g.drawString(s[j], marginX, i, Graphics.LEFT | Graphics.TOP);
				i = i + lineSpacing + font.getHeight();
			}
		} else {
			// Show the different network states.
			switch (networkState) {
			case 0:
				img = loadImage("/splash_icon_Pending_01.png");
				break;
			case 1:
				img = loadImage("/splash_icon_OK.png");
				break;
			case 2:
			case 6:
				img = loadImage("/splash_icon_Pending_02.png");
				break;
			case 3:
			case 4:
			case 5:
				img = loadImage("/splash_icon_NotOK.png");
				break;
			default:
				img = null;
				break;
			}
			// The icon is centred half an icon height below the header gap. Its text uses a BOTTOM
			// anchor at i plus half a font height, so the text sits level with the icon's centre.
			i = i + img.getHeight() / 2;
			g.drawImage(img, marginX, i, Graphics.LEFT | Graphics.VCENTER);
			
			// State 6 draws "Shutting down ..." and returns before the GPS row and the blinking
			// checkmark are drawn.
			if(networkState == 6) {
				GPSXS.log("--3");
				g.drawString(networkStatusTexts[7], marginX + img.getWidth(),
					i + (font.getHeight() / 2), Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			
			
			// Example: with timeout 0, networkState 2 draws "Sending ..." instead of "Logging in",
			// and any other state, including 1, draws "Press send ...".
			if (timeoutMillis == 0) {
				if (networkState == 2)
					g.drawString(networkStatusTexts[6], marginX
							+ img.getWidth(), i + (font.getHeight() / 2),
							Graphics.LEFT | Graphics.BOTTOM);
				else
					g.drawString(networkStatusTexts[0], marginX
							+ img.getWidth(), i + (font.getHeight() / 2),
							Graphics.LEFT | Graphics.BOTTOM);
			} else {
				g.drawString(networkStatusTexts[networkState], marginX
						+ img.getWidth(), i + (font.getHeight() / 2),
						Graphics.LEFT | Graphics.BOTTOM);
			}

			// Show the different GPS states.
			switch (gpsState) {
			case 0:
			case 3:
				img = loadImage("/splash_icon_NotOK.png");
				break;
			case 1:
				img = loadImage("/splash_icon_Pending_02.png");
				break;
			case 2:
				img = loadImage("/splash_icon_OK.png");
				break;
			case 4:
			case 5:
				img = loadImage("/splash_icon_Pending_01.png");
				break;
			default:
				img = null;
				break;
			}
			// Moves down a full icon height, so the GPS row's centre is one icon below the network
			// row's centre.
			i = i + img.getHeight();
			g.drawImage(img, marginX, i, Graphics.LEFT | Graphics.VCENTER);
			g.drawString(deviceStatusTexts[gpsState], marginX + img.getWidth(),
					i + (font.getHeight() / 2), Graphics.LEFT | Graphics.BOTTOM);

			// Special case: gps and network just went well - flash
			// checkmark.
			if (gpsState == 2 && networkState == 1) {
				if (blinkPhase) {
					img = loadImage("/splash_icon_OK.png");
					blinkPhase = false;
				} else {
					img = loadImage("/splash_icon_Pending_03.png");
					blinkPhase = true;
				}
				i = i + img.getHeight();
				g.drawImage(img, marginX, i,
						Graphics.LEFT | Graphics.VCENTER);
				g.setColor(0xf7, 0x94, 0x1c);
				g.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font
						.getSize()));
				g.drawString(labelTexts[4], marginX + img.getWidth(), i
						+ font.getHeight() / 2, Graphics.LEFT
						| Graphics.BOTTOM);

				// The countdown starts at the first blink frame. After 10000 ms the "Select Web to
				// launch" and site lines are no longer drawn, while Live! keeps flashing.
				if (deadlineMillis == -1) {
					deadlineMillis = System.currentTimeMillis() + 10000;
				}
				if (deadlineMillis > System.currentTimeMillis()) {
					g.setColor(0, 0, 0);
					g.setFont(font);
					i = i + lineSpacing + font.getHeight();
					g.drawString(labelTexts[5], marginX + img.getWidth(), i
							+ font.getHeight() / 2, Graphics.LEFT
							| Graphics.BOTTOM);
					i = i + lineSpacing + font.getHeight();
					g.drawString(labelTexts[6], marginX + img.getWidth(), i
							+ font.getHeight() / 2, Graphics.LEFT
							| Graphics.BOTTOM);
				}
			}
		}
	}

	private Image loadImage(String name) {
		Image img = (Image) imageCache.get(name);
		if (img == null) {
			try {
				img = Image.createImage(name);
				imageCache.put(name, img);
			} catch (IOException e) {
				GPSXS.log("Error loading image " + name + ": " + e.getMessage());
			}
		}
		return img;
	}

	/**
	 * Sets the status text to display.
	 * 
	 * @param status
	 *            the status text to set
	 */
	public final void setGpsState(int status) {
		gpsState = status;
	}

	public final int getNetworkState() {
		return networkState;
	}

	/**
	 * Sets the status text to display.
	 * 
	 * @param newState
	 *            the status text to set
	 */
	public final void setNetworkState(int newState) {
		networkState = newState;
	}

	/**
	 * Sets mode.
	 * 
	 * @param i
	 *            mode; 0 shows the unsupported message
	 */
	public final void setMode(int i) {
		mode = i;
	}

	public final void setTimeoutMillis(long l) {
		timeoutMillis = l;
	}
}
