/*
 * Fallback source: fix type 5, with null coordinates and time; loaded providers override it.
 */
package com.drarivia.gpsxs;

public class LocationSource {

	public int getFixType() {
		return 5;
	}

	public String getLatitude() {
		return null;
	}

	public String getLongitude() {
		return null;
	}

	public String getTime() {
		return null;
	}

}
