/*
 * Stand-in for the phone's JSR-179 location API: coordinates as a fix gives them.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

	/**
	 * Keeps no altitude or accuracies, unlike the JSR-179 class.
	 */
	public QualifiedCoordinates(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
