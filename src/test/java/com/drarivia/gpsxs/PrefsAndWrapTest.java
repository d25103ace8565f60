/*
 * Checks that PrefsStore values come back from the record store, and that GPSXS.wrapText splits
 * text to a width without losing characters.
 */
package com.drarivia.gpsxs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** PrefsStore written and read back; GPSXS.wrapText. */
public class PrefsAndWrapTest {

	@BeforeClass
	public static void phone() {
		Phone.device();
	}

	@Test
	public void prefsAreReadBackFromTheRecordStore() throws Exception {
		PrefsStore store = PrefsStore.getInstance();
		store.putString("Username", "demo");
		store.putString("HttpInterval", "0");
		store.putStringArray("BtNameList", new String[] { "GPS one", "GPS two" });
		store.saveRecords(true);
		// Clearing the singleton makes getInstance build a new store, so the values must be read
		// back from records.
		Field instance = PrefsStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		store = PrefsStore.getInstance();
		assertEquals("demo", store.getValue("Username"));
		assertEquals("0", store.getValue("HttpInterval"));
		// A string array reads back as its items joined by commas.
		assertEquals("GPS one,GPS two", store.getValue("BtNameList"));
	}

	@Test
	public void wrapText() {
		Font font = GPSXS.font;
		assertArrayEquals(new String[] { "short" }, GPSXS.wrapText(200, "short", font));
		assertArrayEquals(new String[] { "one", "two" }, GPSXS.wrapText(200, "one\ntwo", font));
		String text = "Select how often you want your location to be sent to mapnet and press save";
		// This width fits the first four words. Every line must be narrower than it, and rejoining
		// the lines with single spaces must give the text back.
		int width = font.stringWidth("Select how often you");
		String[] lines = GPSXS.wrapText(width, text, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) < width);
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}
		assertEquals(text, joined.toString());
		// A four-letter width forces the ten-letter word to be cut.
		String[] cut = GPSXS.wrapText(font.stringWidth("abcd"), "abcdefghij", font);
		// a word wider than the line is cut, and no character is lost
		assertTrue(cut.length > 1);
		assertEquals("abcdefghij", String.join("", cut));
	}
}
