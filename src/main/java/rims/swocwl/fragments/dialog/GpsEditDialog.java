/*
 * Edits the device location held in the BS singleton's gpsSetting: latitude, longitude and whether
 * the live GPS fix is used. The constructor fills the two fields from the saved setting, else from
 * the bundled location.json, then from GPSTracker when the checkbox is on and a fix is available.
 * Toggling the checkbox swaps the fields between a live fix and the bundled location. OK parses
 * and range-checks both fields and only then writes and saves the setting; Cancel closes without
 * saving.
 */
package rims.swocwl.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONObject;

import rims.swocwl.R;
import rims.swocwl.models.BS;
import rims.swocwl.models.GPSTracker;
import rims.swocwl.utils.BSUtils;

public class GpsEditDialog extends Dialog {
    GPSTracker gpsTracker;
    CheckBox cbGps;
    EditText edLat, edLon;
    private Button btnOK, btnCancel;
    private Double lat, lon;

    public GpsEditDialog(@NonNull final Context context) {
        super(context);
        this.setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_gps_info);
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every failure ends in the catch below: an empty or non-numeric field makes
                // parseDouble throw NumberFormatException, and an out-of-range pair throws the
                // IOException. Either way the toast shows and the dialog stays open. Example: 35.6
                // and 139.7 pass; 91 or 180 fail.
                try {
                    lat = Double.parseDouble(edLat.getText().toString());
                    lon = Double.parseDouble(edLon.getText().toString());
                    if (isValidLocation(lat, lon) == true) {
                        BS.getIns(context).gpsSetting.gpsChecked = cbGps.isChecked();
                        BS.getIns(context).gpsSetting.latitude = lat;
                        BS.getIns(context).gpsSetting.longitude = lon;
                        // The setting is persisted only here; the checkbox paths below change it
                        // only in memory.
                        BS.getIns(context).saveGPSSetting();
                        dismiss();
                    } else {
                        throw new IOException();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Ivalid Location!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        gpsTracker = new GPSTracker(context);
        // These views are looked up after the button listeners are attached; those listeners read
        // them only on click, by which time they are set.
        cbGps = (CheckBox) findViewById(R.id.cbGps);
        edLat = (EditText) findViewById(R.id.edLatitude);
        edLon = (EditText) findViewById(R.id.edLongtitude);
        BS.getIns(context).loadGPSSetting();
        lat = BS.getIns(context).gpsSetting.latitude;
        lon = BS.getIns(context).gpsSetting.longitude;


        // The bounds are strict, so a stored latitude of exactly 90 or a longitude of exactly 180
        // counts as invalid and takes the fallback.
        if (isValidLocation(lat, lon) == true) {
            edLat.setText("" + lat);
            edLon.setText("" + lon);
        } else {
            // Fall back to the default location bundled in the assets
            String locationJson = BSUtils.assetToString(context, "location.json");

            try {
                final JSONObject jsonObject = new JSONObject(locationJson);
                // The fallback also clears the GPS flag in memory, so the checkbox below starts
                // unchecked.
                BS.getIns(context).gpsSetting.gpsChecked = false;
                lat = jsonObject.getDouble("latitude");
                lon = jsonObject.getDouble("longitude");
                if (isValidLocation(lat, lon) == true) {
                    edLat.setText("" + lat);
                    edLon.setText("" + lon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs before the listener at the bottom is attached, so it does not trigger the
        // checkbox logic.
        cbGps.setChecked(BS.getIns(context).gpsSetting.gpsChecked);

        // A live fix overrides the values just shown; it is kept only if OK is pressed.
        if (gpsTracker.canGetLocation() && cbGps.isChecked()) {

            lat = gpsTracker.getLatitude();
            lon = gpsTracker.getLongitude();
            edLat.setText("" + lat);
            edLon.setText("" + lon);

        }
        cbGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    gpsTracker = new GPSTracker(context);
                    if (gpsTracker.canGetLocation()) {
                        lat = gpsTracker.getLatitude();
                        lon = gpsTracker.getLongitude();
                        edLat.setText("" + String.valueOf(lat));
                        edLon.setText("" + String.valueOf(lon));
                    } else {
                        gpsTracker.showSettingsAlert();
                        // setChecked(false) re-enters this listener with isChecked false, which
                        // loads the bundled location into lat and lon first. The lines below then
                        // show those values, or the earlier ones if the asset could not be parsed.
                        cbGps.setChecked(false);
                        if (isValidLocation(lat, lon) == true) {
                            edLat.setText("" + String.valueOf(lat));
                            edLon.setText("" + String.valueOf(lon));
                        }
                    }
                } else {
                    String locationJson = BSUtils.assetToString(context, "location.json");
                    try {
                        JSONObject jsonObject = new JSONObject(locationJson);
                        BS.getIns(context).gpsSetting.gpsChecked = false;
                        lat = jsonObject.getDouble("latitude");
                        lon = jsonObject.getDouble("longitude");

                        if (isValidLocation(lat, lon) == true) {
                            edLat.setText("" + String.valueOf(lat));
                            edLon.setText("" + String.valueOf(lon));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    private boolean isValidLocation(Double lat, Double lon) {
        // Both ends are excluded: lat 90.0 or lon -180.0 returns false. Both arguments must be
        // non-null, because they are unboxed for the comparisons.
        if ((lat > -90.0 && lat < 90.0) && (lon > -180.0 && lon < 180.0)) {
            return true;
        }
        return false;
    }
}
