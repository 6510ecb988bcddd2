/* Stand-in for JSR-179's Criteria: the GPS stand-in (LocationProvider) takes any, null too. */
package javax.microedition.location;

/**
 * JSR-179's setters are absent here.
 */
public class Criteria {
}
