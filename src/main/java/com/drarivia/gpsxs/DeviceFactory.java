package com.drarivia.gpsxs;

public final class DeviceFactory {

	/**
	 * Returns null on CLDC 1.0 or when the tracker cannot be loaded or instantiated, so callers
	 * must handle null.
	 */
	public static LocationSource create() {
		String configuration = null;
		try {
			// no location source on CLDC 1.0 devices
			configuration = System.getProperty("microedition.configuration");
			GPSXS.log(configuration);
			if (configuration != null && configuration.indexOf("1.0") != -1) {
				return null;
			}
			// load the location provider by name
			return (LocationSource) Class.forName(
					"com.drarivia.gpsxs.location.LocationTracker").newInstance();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
}
