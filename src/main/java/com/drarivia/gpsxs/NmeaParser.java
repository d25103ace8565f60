package com.drarivia.gpsxs;

import java.util.Vector;

/**
 * Parser for NMEA messages from serial port and satellite receiver
 */
public final class NmeaParser {

	public NmeaParser() {

	}

	/**
	 * Split the sentence into fields and return the fields in an array, or
	 * null when the sentence has no checksum separator.
	 */
	public static String[] splitFields(final String sentence) {
		// split the sentence across field separator
		String[] fields = null;
		String fieldValue = null;
		try {
			// For example, "$GPGLL,a,,b*1F" gives {"$GPGLL","a","","b","*1F"}, and the last field
			// keeps its '*'. A null sentence ends in the catch and returns null.
			int startPos = 0;
			int endPos = 0;
			final Vector fieldVector = new Vector();
			final String fieldSeparator = ",";
			final String checksumSeparator = "*";

			// fill the vector with as much received fields as possible
			while ((endPos = sentence.indexOf(fieldSeparator, startPos)) > -1) {
				// store field in vector
				fieldValue = sentence.substring(startPos, endPos);
				fieldVector.addElement(fieldValue);
				startPos = endPos + 1;
			}
			// add last field and checksum field
			if ((endPos = sentence.indexOf(checksumSeparator)) != -1) {
				if (startPos == endPos) {
					fieldVector.addElement("");
				} else {
					fieldVector.addElement(sentence.substring(startPos,
							endPos));
				}
				fieldVector.addElement(sentence.substring(endPos, sentence
						.length()));
			} else {
				return null;
			}
			// copy the vector into a string array
			fields = new String[fieldVector.size()];
			fieldVector.copyInto(fields);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return fields;
	}

	/**
	 * Removes the decimal point and returns the remaining text
	 */
	public static String removeDecimalPoint(final String sSrc) {
		// For example, "1.25" gives "125". Without a '.', substring throws, so callers catch it.
		final String firstPart = sSrc.substring(0, sSrc.indexOf("."));
		final String secondPart = sSrc.substring(sSrc.indexOf(".") + 1);
		return firstPart + secondPart;
	}

	/**
	 * Format a latitude string and return it as a text
	 */
	public final String formatLatitude(final String Latitude, final String Nsindicator) {
		
		long dblatitude = 0;

		// ddmm.mmmm is converted to degrees scaled by 10^7
		final String degreesString = Latitude.substring(0, 2);		// extract latitude degrees
		final String minutesString = Latitude.substring(2, 4);		// extract latitude minutes
		final String fractionalMinutesString = Latitude.substring(5, Latitude.length());		// extract fractions of a minute
		final long degrees = Long.parseLong(degreesString) * 10000000;							
		long minutes = (Long.parseLong(minutesString) * 10000000);							
		long fractionalMinutes = Long.parseLong(fractionalMinutesString) * 10000000;							
		minutes = minutes / 60;
		fractionalMinutes = fractionalMinutes / 60;
		// Divides once per fractional digit, because the fractional minutes were parsed as a whole
		// number.
		for(int i=5; i < Latitude.length(); i++)
			fractionalMinutes = fractionalMinutes / 10;
			
		dblatitude = degrees + minutes + fractionalMinutes; // total degrees, in fractions of a degree 

		String sDegrees = "";
		if ("S".equals(Nsindicator)) {
			sDegrees = "-";
		}
		// pad so that the last 7 digits are always the decimals
		final String paddedString = "0000000" + Long.toString(dblatitude);
		final String wholeString = Long.toString(Long.parseLong(paddedString
				.substring(0, paddedString.length() - 7)));
		final String decimalsString = paddedString.substring(paddedString
				.length() - 7);
		sDegrees += wholeString + "." + decimalsString;
		return sDegrees;
	}

	/**
	 * Format a longitude string and return it as text
	 */
	public final String formatLongitude(final String Longitude, final String Ewindicator) {

		long dblongitude = 0;

		// dddmm.mmmm is converted to degrees scaled by 10^7
		final String degreesString = Longitude.substring(0, 3);		// extract longitude degrees
		final String minutesString = Longitude.substring(3, 5);		// extract longitude minutes
		final String fractionalMinutesString = Longitude.substring(6, Longitude.length());		// extract fractions of a minute
		final long degrees = Long.parseLong(degreesString) * 10000000;							
		long minutes = (Long.parseLong(minutesString) * 10000000);							
		long fractionalMinutes = Long.parseLong(fractionalMinutesString) * 10000000;							
		minutes = minutes / 60;
		fractionalMinutes = fractionalMinutes / 60;
		for(int i=6; i < Longitude.length(); i++)
			fractionalMinutes = fractionalMinutes / 10;
			
		dblongitude = degrees + minutes + fractionalMinutes; // total degrees, in fractions of a degree 

		String sDegrees = "";
		if ("W".equals(Ewindicator)) {
			sDegrees = "-";
		}
		// pad so that the last 7 digits are always the decimals
		final String paddedString = "0000000" + Long.toString(dblongitude);
		final String wholeString = Long.toString(Long.parseLong(paddedString
				.substring(0, paddedString.length() - 7)));
		final String decimalsString = paddedString.substring(paddedString
				.length() - 7);
		sDegrees += wholeString + "." + decimalsString;
		return sDegrees;
	}

	/**
	 * Checks NMEA sentence checksum and returns true when the checksum is
	 * correct, otherwise false.
	 */
	public final boolean isChecksumValid(final String sentence) {

		char current;
		long checksum = 0;
		long nmeaChecksum = -1;
		// XORs every character after '$' up to '*'. The zero test gives the same result as a plain
		// XOR.
		for (int i = 0; i < sentence.length(); i++) {
			current = sentence.charAt(i);
			if (current != '$') {
				if (current == '*') {
					break;
				}
				if (checksum == 0) {
					checksum = (byte) current;
				} else {
					checksum = checksum ^ (byte) current;
				}
			}
		}
		// Reads the hex after '*'. If that is unparsable or absent, the value stays -1, which the
		// checksum of an ASCII sentence never equals.
		try {
			nmeaChecksum = Long.parseLong(sentence.substring(sentence
					.indexOf("*") + 1), 16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (checksum == nmeaChecksum) {
			return true;
		}
		return false;
	}

}
