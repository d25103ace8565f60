/*
 * Stand-in for the phone's JSR-179 location provider (its internal GPS), which no registry
 * serves. It reads a route from the file named by the system property location.route, one
 * "latitude,longitude" line a position in degrees, and hands the positions to the listener one
 * at a time, every interval seconds, over and over. With no readable route it is out of service.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {

	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private final List<double[]> route;
	private Thread feeder;

	private LocationProvider(List<double[]> route) {
		this.route = route;
	}

	public static LocationProvider getInstance(Criteria criteria) {
		List<double[]> route = new ArrayList<double[]>();
		String file = System.getProperty("location.route");
		if (file != null) {
			try (BufferedReader in = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = in.readLine()) != null) {
					String[] parts = line.trim().split(",");
					if (parts.length == 2) {
						route.add(new double[] { Double.parseDouble(parts[0].trim()),
								Double.parseDouble(parts[1].trim()) });
					}
				}
			} catch (IOException | NumberFormatException e) {
				route.clear();
			}
		}
		return new LocationProvider(route);
	}

	public int getState() {
		return route.isEmpty() ? OUT_OF_SERVICE : AVAILABLE;
	}

	public synchronized void setLocationListener(final LocationListener listener, int interval,
			int timeout, int maxAge) {
		if (feeder != null) {
			feeder.interrupt();
			feeder = null;
		}
		if (listener == null || route.isEmpty()) {
			return;
		}
		// Unlike JSR-179, where 0 asks for state changes only and -1 for the default, any interval
		// under 1 gives one-second updates here.
		final long period = (interval > 0 ? interval : 1) * 1000L;
		feeder = new Thread("location.route") {
			public void run() {
				for (int i = 0; !isInterrupted(); i = (i + 1) % route.size()) {
					double[] position = route.get(i);
					listener.locationUpdated(LocationProvider.this, new Location(
							new QualifiedCoordinates(position[0], position[1]),
							System.currentTimeMillis()));
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		feeder.setDaemon(true);
		feeder.start();
	}
}
