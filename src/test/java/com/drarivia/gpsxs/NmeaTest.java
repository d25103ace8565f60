/*
 * Tests NMEA checksum checking, field splitting and coordinate formatting. It then feeds sentences
 * to a SerialPortReader to check which ones set fixValid and which are kept as lastSentence.
 */
package com.drarivia.gpsxs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NmeaParser and the fix rules of SerialPortReader. */
public class NmeaTest {

	/**
	 * These sentences carry correct checksums and are shared by the tests.
	 */
	private static final String GSA = "$GPGSA,A,3,04,05,09,12,24,,,,,,,,2.5,1.3,2.1*39";
	private static final String GGA = "$GPGGA,120000.00,5230.1200,N,01322.3400,E,1,05,1.3,34.0,M,44.0,M,,*5D";
	private static final String RMC = "$GPRMC,120000.00,A,5230.1200,N,01322.3400,E,4.2,54.0,101226,,E*46";

	/** The sentence with its checksum. */
	private static String nmea(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		// The checksum is the XOR of all characters between $ and *, written as two uppercase hex
		// digits. The 0x100 keeps a leading zero: 0x0A gives 10a, then 0A.
		return "$" + body + "*" + Integer.toHexString(0x100 | sum).substring(1).toUpperCase();
	}

	@Test
	public void checksum() {
		NmeaParser parser = new NmeaParser();
		assertTrue(parser.isChecksumValid(GGA));
		assertFalse(parser.isChecksumValid(GGA.replace("5230.12", "5230.13")));
		assertFalse(parser.isChecksumValid("$GPGGA,120000.00,5230.1200,N"));
	}

	@Test
	public void splitFields() {
		// Empty fields are kept and the checksum becomes its own last field; with no * the result
		// is null.
		assertArrayEquals(new String[] { "$GPRMC", "1", "A", "", "", "*00" }, NmeaParser.splitFields("$GPRMC,1,A,,*00"));
		assertArrayEquals(new String[] { "$GPRMC", "1", "A", "E", "*00" }, NmeaParser.splitFields("$GPRMC,1,A,E*00"));
		assertNull(NmeaParser.splitFields("$GPRMC,1,A"));
	}

	@Test
	public void latitudeAndLongitudeInDegrees() {
		NmeaParser parser = new NmeaParser();
		// Degrees plus minutes over 60: 5230.1200 is 52 + 30.12/60 = 52.502. S and W make the
		// value negative.
		assertEquals("52.5020000", parser.formatLatitude("5230.1200", "N"));
		assertEquals("-0.5020000", parser.formatLatitude("0030.1200", "S"));
		assertEquals("13.3723332", parser.formatLongitude("01322.3400", "E"));
		assertEquals("-122.5000000", parser.formatLongitude("12230.0000", "W"));
	}

	@Test
	public void fixNeedsAThreeOrTwoDimensionalGsaWithDops() {
		SerialPortReader reader = new SerialPortReader();
		reader.processSentence(GSA);
		assertTrue(reader.fixValid);
		// A GSA with mode 1, or with a zero HDOP, clears the fix.
		reader.processSentence(nmea("GPGSA,A,1,,,,,,,,,,,,,2.5,1.3,2.1"));
		assertFalse(reader.fixValid);
		reader.processSentence(nmea("GPGSA,A,3,04,05,09,12,24,,,,,,,,2.5,0.0,2.1"));
		assertFalse(reader.fixValid);
	}

	@Test
	public void ggaIsKeptWithQualityAndHdop() {
		SerialPortReader reader = new SerialPortReader();
		// Quality 0 or a zero HDOP gives no fix, and nothing is kept; a good GGA is kept whole.
		reader.processSentence(nmea("GPGGA,120000.00,5230.1200,N,01322.3400,E,0,05,1.3,34.0,M,44.0,M,,"));
		assertFalse(reader.fixValid);
		reader.processSentence(nmea("GPGGA,120000.00,5230.1200,N,01322.3400,E,1,05,0.0,34.0,M,44.0,M,,"));
		assertFalse(reader.fixValid);
		assertNull(reader.lastSentence);
		reader.processSentence(GGA);
		assertTrue(reader.fixValid);
		assertEquals(GGA, reader.lastSentence);
	}

	@Test
	public void rmcIsKeptOnlyWhenValidAfterAFix() {
		SerialPortReader reader = new SerialPortReader();
		// An RMC before any fix, with status V, or with a wrong checksum is not kept. A valid one
		// after the GGA replaces it.
		reader.processSentence(RMC);
		assertNull(reader.lastSentence);
		reader.processSentence(GGA);
		reader.processSentence(nmea("GPRMC,120000.00,V,5230.1200,N,01322.3400,E,4.2,54.0,101226,,E"));
		assertEquals(GGA, reader.lastSentence);
		reader.processSentence(RMC.replace("*46", "*47"));
		assertEquals(GGA, reader.lastSentence);
		reader.processSentence(RMC);
		assertEquals(RMC, reader.lastSentence);
	}
}
