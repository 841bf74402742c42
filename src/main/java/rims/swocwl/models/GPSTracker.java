/*
 * Takes a single position fix when the tracker is constructed and offers a dialog that sends the
 * user to the system location settings. Callers check canGetLocation before trusting the
 * coordinates, since both getters return 0 when there is no fix.
 */
package rims.swocwl.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import rims.swocwl.R;

/**
 * The device's last known position from GPS or the network, read once when it is made.
 */
public class GPSTracker {
    private final Context mContext;
    private Location mLocation = null;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        try {
            for (String provider : providers) {
                // GPS is tried first; the network provider is asked only when GPS is disabled or
                // had no last fix, because the null check keeps a later provider from overwriting
                // an earlier result.
                if (mLocation == null && manager.isProviderEnabled(provider)) {
                    mLocation = manager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            // Without location permission the fix stays null, so canGetLocation reports false.
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return mLocation != null;
    }

    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    /**
     * Offers the location settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.turn_on_gps_title)
                .setMessage(R.string.turn_on_gps_msg)
                .setPositiveButton(R.string.turn_on_gps_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button only opens the settings screen; the fix is not read again
                        // afterwards, so a new tracker is needed to pick up a new position.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
