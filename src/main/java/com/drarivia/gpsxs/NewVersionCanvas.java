/*
 * Draws the update prompt screen: a header image, then the installed version, the available
 * version and a question asking whether to update. Each of the three texts is wrapped to the
 * screen width on its own, so any one of them can take several lines. A running textY moves each
 * line below the one before by the font height plus lineSpacing.
 */
package com.drarivia.gpsxs;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NewVersionCanvas extends Canvas {

	String yourVersion = "0.5";
	String availableVersion = "0.5";
	private int lineSpacing = GPSXS.lineSpacing;
	private int margin = GPSXS.margin;
	/**
	 * Cached by loadImage so the header is loaded from the JAR only once, not on every paint.
	 */
	private Image image = null;
	private Font font = GPSXS.font;
	private String[] labels = {
			"Your version = ",
			"Available version = ",
			"Update now (application will close)?"
	};


	protected final void paint(Graphics graphics) {
		int textY = 0;
		graphics.setFont(font);
		graphics.setColor(0xFF, 0xFF, 0xFF);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// header
		Image header = loadImage("/header_newversion.png");
		graphics.setColor(0, 0, 0);
		graphics.drawImage(header, 0, textY, Graphics.LEFT | Graphics.TOP);
		textY += header.getHeight() + lineSpacing;
		// labels
		String[] ss = GPSXS.wrapText(getWidth() - (margin << 1), labels[0]
				+ yourVersion, font);
		for (int i = 0; i < ss.length; i++) {
			graphics.drawString(ss[i], margin, textY, Graphics.LEFT
					| Graphics.TOP);
			textY += lineSpacing + font.getHeight();
		}
		ss = GPSXS.wrapText(getWidth() - (margin << 1), labels[1]
				+ availableVersion, font);
		for (int i = 0; i < ss.length; i++) {
			graphics.drawString(ss[i], margin, textY, Graphics.LEFT
					| Graphics.TOP);
			textY += lineSpacing + font.getHeight();
		}
		ss = GPSXS.wrapText(getWidth() - (margin << 1), labels[2], font);
		for (int i = 0; i < ss.length; i++) {
			graphics.drawString(ss[i], margin, textY, Graphics.LEFT
					| Graphics.TOP);
			textY += lineSpacing + font.getHeight();
		}
	}

	/**
	 * Once image is set, the url argument has no effect; after a failed load the field stays null
	 * and the next call retries.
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
