/*
 * Stand-in for the phone's JSR-179 location API (javax.microedition.location), which no
 * registry serves: only what GPSXS's LocationTracker calls. See LocationProvider.
 */
package javax.microedition.location;

public class Criteria {

	public static final int NO_REQUIREMENT = 0;

	private boolean altitudeRequired;
	private int verticalAccuracy = NO_REQUIREMENT;

	public void setAltitudeRequired(boolean altitudeRequired) {
		this.altitudeRequired = altitudeRequired;
	}

	public void setVerticalAccuracy(int accuracy) {
		this.verticalAccuracy = accuracy;
	}
}
