package com.drarivia.gpsxs;

public final class DeviceFactory {

	public static LocationSource create() {
		Class locationSource = null;
		String s = null;
		try {
			// no location source on CLDC 1.0 devices
			s = System.getProperty("microedition.configuration");
			GPSXS.log(s);
			if (s != null && s.indexOf("1.0") != -1) {
				return null;
			}
			// load the location provider by name
			locationSource = Class.forName("com.drarivia.gpsxs.location.LocationTracker");
			return (LocationSource) locationSource.newInstance();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
}
