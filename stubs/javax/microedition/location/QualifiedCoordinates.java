/* Stand-in for JSR-179's QualifiedCoordinates: a position of the GPS stand-in, in decimal degrees. */
package javax.microedition.location;

/**
 * Unlike JSR-179's, this extends no Coordinates and has no altitude.
 */
public class QualifiedCoordinates {
	private final double latitude;
	private final double longitude;

	QualifiedCoordinates(double latitude, double longitude) {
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
