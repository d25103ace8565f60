/*
 * Stand-in for the phone's JSR-179 location API (javax.microedition.location), which no
 * registry serves: only what GPSXS's LocationTracker calls. See LocationProvider.
 * The stand-in has one provider, so the criteria choose nothing and are not kept.
 */
package javax.microedition.location;

public class Criteria {

	public static final int NO_REQUIREMENT = 0;

	public void setAltitudeRequired(boolean altitudeRequired) {
	}

	public void setVerticalAccuracy(int accuracy) {
	}
}
