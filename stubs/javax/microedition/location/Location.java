/* Stand-in for JSR-179's Location: one fix of the GPS stand-in (LocationProvider). */
package javax.microedition.location;

public class Location {
	private final QualifiedCoordinates coordinates;

	Location(QualifiedCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public boolean isValid() {
		return true;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}
}
