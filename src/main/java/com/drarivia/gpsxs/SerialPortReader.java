/*
 * Owns a read-only stream connection opened from a URL and judges NMEA sentences. GSA and GGA
 * sentences set fixValid from the fix mode and, while requireFix is set, from nonzero dilution
 * values. GGA, and RMC with status A, are stored as lastSentence only while fixValid is true.
 * LocationTask reads and writes input, open, errorFlag and lastReadTime directly.
 */
package com.drarivia.gpsxs;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SerialPortReader {

	private StreamConnection connection = null;
	InputStream input;
	String lastSentence = null;
	boolean fixValid = false;
	private NmeaParser parser = new NmeaParser();
	boolean open = false;
	boolean errorFlag = false;
	/**
	 * Starts at construction, so a new reader gets a full timeout window before its first data.
	 */
	long lastReadTime = System.currentTimeMillis();
	private boolean requireFix;

	/**
	 * Does nothing while a connection exists. A failure sets errorFlag and calls close, and the
	 * method reports the open flag.
	 */
	public final boolean open(final String url) {
		if (connection == null) {
			try {
				System.out.println("Connecting to: " + url);
				connection = (StreamConnection) Connector
						.open(url, Connector.READ, true);
				input = connection.openInputStream();
				if (input != null) {
					System.out.println("Reading from serial port");
				}
				open = true;
				errorFlag = false;
			} catch (Throwable t) {
				System.out.println("Unable to connect to com port: "
						+ t.getMessage());
				errorFlag = true;
				close();
			}
		}
		return open;
	}

	public SerialPortReader() {
		requireFix = true;
	}

	/**
	 * Only checksum-valid sentences count. Dilution values lose their decimal point before parsing
	 * ("1.8" becomes 18), and one that cannot be parsed stays 0, which marks the fix invalid while
	 * requireFix holds. An RMC sentence is kept only when an earlier GSA or GGA left fixValid
	 * true.
	 */
	public final void processSentence(final String sentence) {
		if (parser.isChecksumValid(sentence)) {
			String[] fields = NmeaParser.splitFields(sentence);
			if ("$GPGSA".equals(fields[0])) {
				fixValid = false;
				int vdop = 0;
				int hdop = 0;
				int pdop = 0;
				try {
					pdop = Integer.parseInt(NmeaParser.removeDecimalPoint(fields[15]));
					hdop = Integer.parseInt(NmeaParser.removeDecimalPoint(fields[16]));
					vdop = Integer.parseInt(NmeaParser.removeDecimalPoint(fields[17]));
				} catch (Exception e) {
					System.out.println("SerialPortReader.processSentence(): "
							+ e.getMessage() + " while processing " + sentence);
				}
				// Not inside the try, so a non-numeric mode field throws out of this method.
				int mode = Integer.parseInt(fields[2]);
				// fix type: 1 = no fix, 2 = 2D fix, 3 = 3D fix
				if (mode != 1) {
					fixValid = true;
				}
				if(requireFix == true)
					if(pdop == 0 || hdop == 0  || vdop == 0) {
						fixValid = false;
					}
			}
			if ("$GPGGA".equals(fields[0])) {
				fixValid = false;
				int hdop = 0;
				try {
					hdop = Integer.parseInt(NmeaParser.removeDecimalPoint(fields[8]));
				} catch (Exception e) {
					System.out.println("SerialPortReader.processSentence(): "
							+ e.getMessage() + " while processing " + sentence);
				}
				int mode = Integer.parseInt(fields[6]);
				// GGA field 6 is the fix quality; 0 means no fix.
				if (mode > 0) {
					fixValid = true;
				}
				if(requireFix == true)
					if(hdop == 0) {
						fixValid = false;
					}
				if (fixValid) {
					lastSentence = sentence;
				}
			}
			if ("$GPRMC".equals(fields[0])) {
				if (fixValid) {
					if ("A".equals(fields[2])) { // A = data valid
						lastSentence = sentence;
					}
				}
			}
		}
	}

	/**
	 * open and connection are reset only when both closes succeed; the log line prints even when
	 * nothing was open.
	 */
	public final synchronized void close() {
		if (connection != null) {
			try {
				if (input != null) {
					input.close();
				}
				connection.close();
				open = false;
				connection = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Closed serial port connection");
	}

}
