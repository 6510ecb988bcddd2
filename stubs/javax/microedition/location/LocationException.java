/* Stand-in for JSR-179's LocationException: the GPS stand-in has no position to give. */
package javax.microedition.location;

/**
 * JSR-179 also has a no-argument constructor; this stub does not.
 */
public class LocationException extends Exception {
	public LocationException(String message) {
		super(message);
	}
}
