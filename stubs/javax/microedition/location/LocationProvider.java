/*
 * Stand-in for the phone's GPS behind JSR-179 (MicroEmulator has no javax.microedition.location).
 * Fix after fix it gives the positions listed in the file named by the system property gps.positions,
 * one "latitude,longitude" (decimal degrees) a line, the last one repeating.
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {
	private static final LocationProvider INSTANCE = new LocationProvider();
	private final List<QualifiedCoordinates> fixes = new ArrayList<QualifiedCoordinates>();
	private int next;

	private LocationProvider() {
		String file = System.getProperty("gps.positions");
		if (file == null) return;
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				String[] v = line.trim().split(",");
				if (v.length == 2 && !line.startsWith("#"))
					fixes.add(new QualifiedCoordinates(Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim())));
			}
		} catch (IOException e) {
			System.err.println("gps stand-in: cannot read " + file + ": " + e);
		}
	}

	public static LocationProvider getInstance(Criteria criteria) {
		return INSTANCE;
	}

	public synchronized Location getLocation(int timeout) throws LocationException {
		if (fixes.isEmpty()) throw new LocationException("no position: set -Dgps.positions=<file>");
		Location l = new Location(fixes.get(next));
		if (next < fixes.size() - 1) next++;
		return l;
	}
}
