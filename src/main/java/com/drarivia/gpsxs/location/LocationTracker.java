/*
 * Adapts a Location API (javax.microedition.location) provider to LocationSource, keeping the
 * latest latitude and longitude as strings. The constructor registers this object as the
 * provider's listener, and the platform then calls locationUpdated and providerStateChanged to
 * write the fields that getFixType and the getters read. getFixType also clears coordinates older
 * than maxAgeMillis, so the getters may return null after it runs.
 */
package com.drarivia.gpsxs.location;

import com.drarivia.gpsxs.GPSXS;
import com.drarivia.gpsxs.LocationSource;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public class LocationTracker extends LocationSource implements LocationListener
{
	/**
	 * Age in milliseconds after which getFixType drops the coordinates; 30000 is 30 seconds.
	 */
	private long maxAgeMillis = 30000;
	private long lastFixTime = System.currentTimeMillis();
	private String latitude = null;
	private String longitude = null;
	private int providerState = LocationProvider.OUT_OF_SERVICE;
	private Criteria criteria = null;
	private LocationProvider provider = null;
	/**
	 * A timeout and maxAge of -1 ask the provider for its defaults; interval is in seconds.
	 */
	private int timeout = -1;
	private int maxAge = -1;
	private int interval = 2; 
	private boolean initFailed;
	private String timestamp = null;

	public final String getTime()
	{
		return timestamp;
	}
	
	public LocationTracker()
	{
		try
		{
			criteria = new Criteria();
			// Dropping the altitude and vertical accuracy requirements lets providers without
			// altitude match.
			criteria.setAltitudeRequired(false);
			criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
			provider = LocationProvider.getInstance(criteria);
			provider.setLocationListener(this, interval, timeout, maxAge);
			providerState = provider.getState();
			initFailed = false;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// If getInstance finds no match it returns null and the next call throws, so this flag
			// is set and getFixType reports 3 whatever the state.
			initFailed = true;
		}
	}

	public final int getFixType()
	{
		// Forget a fix that is older than maxAgeMillis
		if (lastFixTime < System.currentTimeMillis() - maxAgeMillis)
		{
			latitude = null;
			longitude = null;
		}
		
		// Later checks override earlier ones: AVAILABLE with both coordinates gives 2, AVAILABLE
		// without them gives 1, TEMPORARILY_UNAVAILABLE gives 1, any other state keeps 5, and
		// initFailed forces 3.
		int fixType = 5;
		if (providerState == LocationProvider.TEMPORARILY_UNAVAILABLE) fixType = 1;
		if (providerState == LocationProvider.AVAILABLE) 
		{
			if (latitude != null && longitude != null)
			{
				fixType = 2;
			}
			else
			{
				fixType = 1;
			}
		}
		
		if (initFailed)
		{
			fixType = 3;
		}

		return fixType;
	}

	public final String getLatitude()
	{
		return latitude;
	}

	public final String getLongitude()
	{
		return longitude;
	}

	public void locationUpdated(LocationProvider provider, Location location)
	{
		Coordinates coordinates = location.getQualifiedCoordinates(); 
		
		try
		{
			// If coordinates is null the exception is caught here, leaving the previous values and
			// lastFixTime unchanged.
			latitude = Double.toString(coordinates.getLatitude());
			longitude = Double.toString(coordinates.getLongitude());
			lastFixTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{}
		
		if (location != null)
		{
			timestamp = Long.toString(location.getTimestamp());
		}
		
		GPSXS.log("Location updated");
	}

	public void providerStateChanged(LocationProvider provider, int newState)
	{
		// getFixType reads this on its next call.
		providerState = newState;
		GPSXS.log("Status changed");
	}
}
