/*
 * Stand-in for the phone's JSR-179 location API: a latitude and longitude in degrees.
 */
package javax.microedition.location;

public class Coordinates {

	private final double latitude;
	private final double longitude;

	/**
	 * No range check, unlike JSR-179, which throws IllegalArgumentException.
	 */
	public Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
