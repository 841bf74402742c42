/*
 * Reverse-geocodes the coordinates given to the constructor, off the UI thread, into one
 * space-joined string of admin area, sub-admin area, locality and sub-locality. The string is also
 * stored in BS's address cache. The execute arguments are ignored. The result is null when the
 * geocoder throws and "" when it finds no address.
 */
package rims.swocwl.asynctask;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;

import rims.swocwl.models.BS;

public class GetAddressTask extends AsyncTask<Double, Void, String> {
	Context mContext;
	private double mLat;
	  private double mLng;

	  public GetAddressTask(Context context, double lat, double lng) {
	    super();
	    mContext = context;
	    mLat = lat;
	    mLng = lng;
	  }

	  // Finding address using reverse geocoding
	  @Override
	  protected String doInBackground(Double... params) {
	    Geocoder geocoder = new Geocoder(mContext, mContext.getResources().getConfiguration().locale);
	    String addString = null;
	    List<Address> addresses = null;
	    try {
	      addresses = geocoder.getFromLocation(mLat, mLng, 1);
	    } catch (Exception e) {
	      e.printStackTrace();
	      return addString;
	    }

	    if (addresses != null && addresses.size() > 0) {
	      Address address = addresses.get(0);
	      if (address != null) {
	        // Starts empty rather than null so the parts below can be appended; a missing admin
	        // area leaves a leading space.
	        addString = "";
	        
	        if ( address.getAdminArea()!= null)
	        {
	        	addString += address.getAdminArea();
	        }
	        
	        if (address.getSubAdminArea() != null)
			{
				addString += " " + address.getSubAdminArea();
			}
			if (address.getLocality() != null)
			{
				addString += " " + address.getLocality();
			}
			
			if (address.getSubLocality() != null)
			{
				addString += " " + address.getSubLocality();
			}
			
			// Under 3 characters means the named areas gave almost nothing, so every full address
			// line is appended instead.
			if (addString.length()<3) { 
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					addString += " " + address.getAddressLine(i);
				}
			}
			// Cache key joins both coordinates, e.g. "37.5|127.0".
			BS.getIns(mContext).addressCacheds.put(mLat+"|" + mLng, addString);
	      }
	    } else
	      addString = "";

	    return addString;
	  }
}
