package com.drarivia.gpsxs;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutCanvas extends Canvas {

	/**
	 * Stays null until the first loadImage call succeeds; after that every repaint reuses the same
	 * image.
	 */
	private Image image = null;
	private int margin = GPSXS.margin;
	private Font font = GPSXS.font;
	String appName = "ExampleGPSXS";
	String version = "0.5";
	String latestVersion = "0.5";
	private int lineSpacing = GPSXS.lineSpacing;
	/**
	 * Used out of order: 0 and 2 prefix the two version lines, and 1 is the wrapped text drawn
	 * last.
	 */
	private String[] labels = {
			"version ",
			"Copyright 2007 Example Corp",
			"latest "
	};


	protected final void paint(Graphics graphics) {
		int textY = 0;
		graphics.setFont(font);
		graphics.setColor(0xFF, 0xFF, 0xFF);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// header
		Image header = loadImage("/header_about.png");
		graphics.setColor(0, 0, 0);
		graphics.drawImage(header, 0, textY, Graphics.LEFT | Graphics.TOP);
		// Example: a 40 px header and lineSpacing 2 put the application name at y = 42.
		textY += header.getHeight() + lineSpacing;
		// labels and texts
		graphics.drawString(appName, margin, textY, Graphics.LEFT | Graphics.TOP);
		textY += lineSpacing + font.getHeight();
		graphics.drawString(labels[0] + version, margin, textY, Graphics.LEFT
				| Graphics.TOP);
		textY += lineSpacing + font.getHeight();
		graphics.drawString(labels[2] + latestVersion, margin, textY,
				Graphics.LEFT | Graphics.TOP);
		textY += lineSpacing + font.getHeight();
		// The width leaves a margin on both sides (margin << 1 is twice margin); a 176 px screen
		// with margin 4 wraps at 168 px.
		String[] lines = GPSXS.wrapText(getWidth() - (margin << 1), labels[1],
				font);
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], margin, textY, Graphics.LEFT
					| Graphics.TOP);
			textY += lineSpacing + font.getHeight();
		}
	}

	/**
	 * Loads the image only once, and later calls return the cached image whatever url they pass;
	 * after an IOException the field stays null, so the next call tries again.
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
