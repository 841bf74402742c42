/*
 * Holds the device location in static fields. setUpGPSManager must run first. On its first call it
 * picks the best enabled coarse provider, falling back to GPS, seeds the position from last-known
 * fixes, and registers a listener for updates every 30 s or 1 m. The default listener writes each
 * fix into sCurLocation and sCurLatLng, which getCurrentLocation and callers read. stopGPS
 * unregisters the set-up listener and drops the manager.
 */
package rims.swocwl.asynctask;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public abstract class LocationTask extends AsyncTask<Double, Void, String> {

	public static String curGPSAddress = "";

	//GPS 거리 갱신 임계값
	static public float GPS_DISTANCE_UPDATE = 1;

	static public long GPS_INTERVAL_UPDATE = 1000 * 30;  //30초 간격으로 위치 갱신
		
	static Context sContext = null;
	
	static private Location sCurLocation = null;


	public static Location getCurrentLocation() {
		return sCurLocation;
	}

	static LocationListener sDefaultLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Log.e("DAT-LOCATION", "location=" + location);
			// Location and LatLng are replaced together under the listener's own lock.
			synchronized (this) {
				sCurLocation = location;

				if (sCurLocation != null) {
					sCurLatLng=new LatLng(sCurLocation.getLatitude(), sCurLocation.getLongitude());
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
	
		}

		@Override
		public void onProviderEnabled(String provider) {
	
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
	
		}
	};


	public static LatLng sCurLatLng=null;

	/** The listener given to setUpGPSManager, or the default one; stopGPS removes it. */
	static LocationListener sSetUpListener = sDefaultLocationListener;

	public static LocationManager sLocationManager = null;
	public static String sLocationProvider = null;

	public static void setUpdateLocation(boolean bEnable, LocationListener locationListener)
	{
		// A null listener means the default one, which keeps the static position current.
		if (locationListener==null) locationListener=sDefaultLocationListener;

		// Does nothing before setUpGPSManager has created the manager.
		if (sLocationManager != null) {
			// Registering or removing only happens while the chosen provider is enabled; otherwise
			// the call is silently skipped.
			if (sLocationManager.isProviderEnabled(sLocationProvider) == true) {
				if (bEnable)
					sLocationManager.requestLocationUpdates(sLocationProvider, GPS_INTERVAL_UPDATE, GPS_DISTANCE_UPDATE, locationListener);
				else
					sLocationManager.removeUpdates(locationListener);
			}
		}
	}
	
	public static void setUpGPSManager(Context context, LocationListener locationListener)
	{
		sContext = context;

		if (locationListener==null)
			locationListener=sDefaultLocationListener;
		// Remembered so stopGPS removes this same listener.
		sSetUpListener = locationListener;

		// A second call reuses the existing manager and provider without reseeding the position.
		if (sLocationManager != null)
		{
			//이전에 만들어졌던것 다시 사용
			setUpdateLocation(true, locationListener);
		}
		else
		{
			sLocationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			// true restricts the choice to enabled providers; null means none matched.
			sLocationProvider = sLocationManager.getBestProvider(criteria, true);
			if (sLocationProvider == null)
			{
				sLocationProvider = LocationManager.GPS_PROVIDER;
			}


			Location loc = sLocationManager.getLastKnownLocation(sLocationProvider);

			// Fallback order for the seed: chosen provider, then GPS, then network; all null
			// leaves the position unset until an update arrives.
			if (loc == null)
			{
				loc = sLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (loc == null)
			{
				loc = sLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			sCurLocation = loc;

			if (sCurLocation != null)
			{
				sCurLatLng=new LatLng(sCurLocation.getLatitude(), sCurLocation.getLongitude());
			}

			setUpdateLocation(true, locationListener);
		}
	}
	

	/**
	 * Private, so nothing outside this class can create an instance; it only stores the shared
	 * context.
	 */
	private LocationTask(Context context) {
		sContext = context;
	}

	public static void stopGPS() {

		if (sLocationManager != null)
		{
			// The listener set up last is removed. Clearing the manager makes the next
			// setUpGPSManager choose the provider and seed the position again.
			sLocationManager.removeUpdates(sSetUpListener);
			sLocationManager = null;
		}
	}

}
