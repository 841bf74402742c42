/*
 * Drives the condition map, which is MainFragmentActivity started with type 2, against the server
 * at the app's default address. Each test registers the terminal, loads the masters and posts
 * observations, then opens the map. It idles the main looper until markers, the info window or
 * dialogs appear. Markers are found among the map fragment's child views by their Marker tag,
 * whose snippet holds the gauge as JSON. The info window is found by the map's info window tag,
 * and dialogs by their fragment tag.
 */
package rims.swocwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import gaugeserver.GaugeServer;
import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.model.RUploadFileRequest;
import jp.solnono.rimsdao.model.RUploadFileResponse;
import jp.solnono.rimsdao.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rims.swocwl.fragments.CircumstanceFragment;
import rims.swocwl.models.BS;
import rims.swocwl.views.BSObsDetailView;

/** The condition map (MainFragmentActivity type 2). */
public class CircumstanceMapTest extends AppTestBase {
    /**
     * Set by openMap and torn down in closeMap; offlineMapShowsCachedObservations replaces it
     * after destroying the first map.
     */
    private ActivityController<MainFragmentActivity> mMap;

    @Before
    public void registerAndLoadMasters() throws Exception {
        // CircumstanceFragment keeps its root view in a static, so it is cleared before each test
        // so that no view carries over from the previous test.
        CircumstanceFragment.sRootView = null;
        GaugeData.registerAndLoadMasters(app, TERMINAL);
    }

    @After
    public void closeMap() {
        if (mMap != null) {
            mMap.pause().stop().destroy();
        }
    }

    @Test
    public void markersShowLatestLevelAndOpenGaugeDetailWithPhoto() throws Exception {
        // Two posts on G001 give a latest depth of 210 and a change of 90 from 120; only the
        // latest carries the photo.
        GaugeData.post(TERMINAL, "G001", 120, null);
        DataGauge latest = GaugeData.post(TERMINAL, "G001", 210, uploadPhoto());
        GaugeData.post(TERMINAL, "G003", 10, null);
        GaugeData.post(TERMINAL, "G002", 250, null);
        List<Gauge> gauges = BS.getIns(app).mWaterGauges;
        // The second gauge in the model is round-tripped through JSON so that G002's five band
        // values become two, and 250 then matches no level; the edited copy replaces the one in
        // the shared model before the map opens.
        gauges.set(1, JsonUtil.fromJson(JsonUtil.toJson(gauges.get(1)).replace("80,120,160,200,240", "80,120"), Gauge.class));
        openMap(null);
        waitFor(() -> markerView("G001") != null && markerView("G002") != null && markerView("G003") != null);
        // the level masters' colours: 210 of "100,150,...": caution; 10 of "50,...": normal; 250
        // of a band cut short: no level, so normal
        assertEquals("#ff9800", colourOf(markerView("G001")));
        assertEquals("#2196f3", colourOf(markerView("G003")));
        assertEquals("#2196f3", colourOf(markerView("G002")));

        // Clicking a marker view opens its info window, and the test waits until its depth text
        // reads 210.
        markerView("G001").performClick();
        waitFor(() -> "210".equals(text(infoWindow(), R.id.water_level)));
        // The change is 210 minus 120, and the arrow points up because the depth rose.
        assertEquals("90", text(infoWindow(), R.id.water_change));
        ImageView arrow = infoWindow().findViewById(R.id.change_flag);
        assertEquals(R.drawable.ic_arrow_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        // Clicking the info window opens the gauge detail dialog, whose list shows the
        // observations newest first with the unit appended.
        infoWindow().performClick();
        waitFor(() -> dialog("GAUGE_DETAIL_DIALOG") != null);
        ListView rows = dialog("GAUGE_DETAIL_DIALOG").findViewById(R.id.latest_informs_list);
        waitFor(() -> rows.getAdapter().getCount() >= 2);
        assertEquals("210 cm", text(rows.getAdapter().getView(0, null, rows), R.id.obs_depth));
        assertEquals("120 cm", text(rows.getAdapter().getView(1, null, rows), R.id.obs_depth));
        BSObsDetailView header = dialog("GAUGE_DETAIL_DIALOG").findViewById(R.id.observation_detail);
        assertEquals("210", header.mWaterDepth.getText().toString());
        assertEquals("Caution", header.mObsLevel.getText().toString());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                .format(latest.getCreatedate()), header.mLastObsTime.getText().toString());

        // The header thumbnail opens the photo dialog; the width of 12 shows that the 12 by 8
        // bitmap sent by uploadPhoto is the one displayed.
        header.mImageView.performClick();
        waitFor(() -> dialog("PHOTO_FRAGMENT") != null);
        ImageView photo = dialog("PHOTO_FRAGMENT").findViewById(R.id.preview_img);
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(12, photo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void resumedMapKeepsOneMarkerPerGauge() throws Exception {
        // Running each AsyncTask inline makes every gauge fetch finish at once, so any duplicate
        // marker added on resume is already present when the markers are counted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each gauge's fetch at once
        GaugeData.post(TERMINAL, "G001", 120, null);
        openMap(null);
        waitFor(() -> markerView("G001") != null);
        mMap.pause().resume(); // the user leaves the app and comes back
        shadowOf(Looper.getMainLooper()).idle();
        // markerViews counts every view tagged with a G001 marker, so a second marker added on
        // resume would make this 2.
        assertEquals(1, markerViews("G001").size());
    }

    @Test
    public void controlsZoomSwitchTypeAndMoveToCurrentLocation() {
        openMap(null);
        GoogleMap map = googleMap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // no GPS setting yet: assets/location.json
        assertCamera(new LatLng(-6.2, 106.8), 12f, map.getCameraPosition());

        View controls = mMap.get().findViewById(R.id.zoom_control);
        // Each zoom click moves the camera one level from 12, so one zoom in and then two zoom
        // outs give 13 and then 11.
        controls.findViewById(R.id.map_btn_zoom_in).performClick();
        assertEquals(13f, map.getCameraPosition().zoom, 0f);
        controls.findViewById(R.id.map_btn_zoom_out).performClick();
        controls.findViewById(R.id.map_btn_zoom_out).performClick();
        assertEquals(11f, map.getCameraPosition().zoom, 0f);
        // The control's cycle starts from normal, so three clicks give satellite, terrain and then
        // normal again on the GoogleMap.
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        for (int type : types) {
            controls.findViewById(R.id.map_btn_map_type).performClick();
            assertEquals(type, map.getMapType());
        }

        // The current location button reads the saved GPS setting, so the setting is changed and
        // saved before the click; the camera returns to zoom 12 rather than staying at 11.
        BS.getIns(app).gpsSetting.latitude = -6.3;
        BS.getIns(app).gpsSetting.longitude = 106.9;
        BS.getIns(app).saveGPSSetting();
        controls.findViewById(R.id.map_btn_current_location).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertCamera(new LatLng(-6.3, 106.9), 12f, map.getCameraPosition());
    }

    /** The map opened from a report focuses that report's gauge. */
    @Test
    public void openedWithObservationFocusesItsGauge() throws Exception {
        GaugeData.post(TERMINAL, "G001", 120, null);
        DataGauge report = GaugeData.post(TERMINAL, "G002", 90, null);
        // The report goes in as JSON in the observation_data extra; the map then shows that
        // gauge's info window with its value and centres on its marker at zoom 12.
        openMap(JsonUtil.toJson(report));
        waitFor(() -> markerView("G001") != null && markerView("G002") != null);
        Marker marker = (Marker) markerView("G002").getTag();
        waitFor(() -> marker.isInfoWindowShown() && "90".equals(text(infoWindow(), R.id.water_level)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertCamera(marker.getPosition(), 12f, googleMap().getCameraPosition());
    }

    @Test
    public void offlineMapShowsCachedObservations() throws Exception {
        GaugeData.post(TERMINAL, "G002", 130, null);
        openMap(null);
        waitFor(() -> markerView("G002") != null);
        // The first map fetched and cached G002's observation, so with the server stopped the
        // second map can show only that cached one.
        mMap.pause().stop().destroy();
        sServer.stop();
        try {
            openMap(null);
            // markers come only with an observation: here the cached one
            waitFor(() -> markerView("G002") != null);
            markerView("G002").performClick();
            waitFor(() -> "130".equals(text(infoWindow(), R.id.water_level)));
        } finally {
            // Restarted at the same address in finally, because the shared server is stopped in
            // AfterClass and the later tests in the class need it.
            sServer = GaugeServer.start(8180, null, null);
        }
    }

    private void openMap(String observation) {
        Intent intent = new Intent(app, MainFragmentActivity.class)
                .putExtra(app.getString(R.string.extra_start_type), 2)
                .putExtra("observation_data", observation);
        mMap = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
    }

    private SupportMapFragment mapFragment() {
        return (SupportMapFragment) mMap.get().getCircumstanceFg().getChildFragmentManager()
                .findFragmentById(R.id.status_map);
    }

    private GoogleMap googleMap() {
        return mapFragment().getMap();
    }

    /** The map's view of the gauge's marker, or null. */
    private View markerView(String gaugeId) {
        List<View> views = markerViews(gaugeId);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The map's views of the gauge's markers. */
    private List<View> markerViews(String gaugeId) {
        List<View> views = new ArrayList<>();
        // Marker views are direct children of the map fragment's view; each marker's snippet is
        // parsed as a Gauge to compare ids.
        ViewGroup view = (ViewGroup) mapFragment().getView();
        for (int i = 0; i < view.getChildCount(); i++) {
            Object tag = view.getChildAt(i).getTag();
            if (tag instanceof Marker && gaugeId.equals(
                    JsonUtil.fromJson(((Marker) tag).getSnippet(), Gauge.class).getId())) {
                views.add(view.getChildAt(i));
            }
        }
        return views;
    }

    private View infoWindow() {
        return mapFragment().getView().findViewWithTag(GoogleMap.INFO_WINDOW_TAG);
    }

    private Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) mMap.get().getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private static String text(View root, int id) {
        // A null root or a missing view gives null, so waitFor conditions can poll before the info
        // window exists.
        TextView view = root == null ? null : (TextView) root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The colour of the marker icon's fill, as "#rrggbb". */
    private static String colourOf(View markerView) {
        Bitmap icon = ((Marker) markerView.getTag()).getIcon().getBitmap();
        // Samples the pixel at mid-width and a quarter of the way down, the point this helper
        // treats as the pin's fill, and masks off alpha to format six hex digits.
        return String.format("#%06x", icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 4) & 0xffffff);
    }

    private static void assertCamera(LatLng target, float zoom, CameraPosition camera) {
        assertEquals(target, camera.target);
        assertEquals(zoom, camera.zoom, 0f);
    }

    private static String uploadPhoto() throws Exception {
        RUploadFileRequest request = new RUploadFileRequest();
        request.termid = TERMINAL;
        // uploadTarget here is a 12 by 8 bitmap rather than a file path; the photo dialog check
        // relies on that width.
        request.uploadTarget = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        return request.postFile(RUploadFileResponse.class).filename;
    }
}
