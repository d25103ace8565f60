/*
 * Draws the setup summary screen: a header image, then one line each for the user, GPS device and
 * send interval, and finally the last fix wrapped to the screen width. The fields that hold these
 * values are package-visible, and paint only reads them. A running textY moves each line below the
 * one before by the font height plus lineSpacing.
 */
package com.drarivia.gpsxs;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SetupCanvas extends Canvas {

	/**
	 * Start as empty strings, so only the labels show until values are assigned.
	 */
	String sendInterval = "";
	String gpsDevice = "";
	String user = "";
	private int lineSpacing = GPSXS.lineSpacing;
	/**
	 * Filled by the first successful loadImage and reused on later repaints.
	 */
	private Image image = null;
	private Font font = GPSXS.font;
	private int margin = GPSXS.margin;
	private String[] labels = {
			"User: ",
			"GPS device: ",
			"Send interval: ",
			"Last fix: "
	};
	String lastFix = null;


	protected final void paint(Graphics graphics) {
		int textY = 0;
		graphics.setFont(font);
		graphics.setColor(0xFF, 0xFF, 0xFF);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// header
		Image header = loadImage("/header_setup.png");
		graphics.setColor(0, 0, 0);
		graphics.drawImage(header, 0, textY, Graphics.LEFT | Graphics.TOP);
		textY += header.getHeight() + lineSpacing;
		// labels
		graphics.drawString(labels[0] + user, margin, textY, Graphics.LEFT
				| Graphics.TOP);
		textY += lineSpacing + font.getHeight();
		graphics.drawString(labels[1] + gpsDevice, margin, textY, Graphics.LEFT
				| Graphics.TOP);
		textY += lineSpacing + font.getHeight();
		graphics.drawString(labels[2] + sendInterval, margin, textY,
				Graphics.LEFT | Graphics.TOP);
		textY += lineSpacing + font.getHeight();
		// Only the last-fix line is wrapped, because a fix text can be wider than the screen; the
		// width leaves margin on both sides.
		String[] ss = GPSXS.wrapText(getWidth() - (margin << 1), labels[3]
				+ lastFix, font);
		for (int i = 0; i < ss.length; i++) {
			graphics.drawString(ss[i], margin, textY, Graphics.LEFT
					| Graphics.TOP);
			textY += lineSpacing + font.getHeight();
		}
	}

	/**
	 * Returns the cached image whatever url is passed; a failed load leaves it null so the next
	 * call retries.
	 */
	private Image loadImage(String url) {
		if (image == null) {
			try {
				image = Image.createImage(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}

}
