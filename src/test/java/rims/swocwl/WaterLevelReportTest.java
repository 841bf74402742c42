/*
 * Exercises the water-level report screen against the test server. A value comes from the number
 * pad, the measure screen or the level list, and a photo from the gallery or the camera. After
 * sending, each test reads back what the server and the local history table hold. The before-hook
 * loads the masters and chooses all three gauges, so a test picks one by spinner position. The
 * after-hook resets the measuring unit and starts the server again if a test stopped it. A custom
 * MediaStore shadow decodes the registered PNG streams, so the size and rotation of the uploaded
 * image can be checked.
 */
package rims.swocwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import gaugeserver.GaugeServer;
import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.model.dg.RLoadDGRequest;
import jp.solnono.rimsdao.model.dg.RLoadDGResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rims.swocwl.arlib.ARStageRenderer;
import rims.swocwl.fragments.dialog.LevelCommentDialog;
import rims.swocwl.models.BS;
import rims.swocwl.models.HistoryDao;

/** The water-level report screen (MainFragmentActivity type 0) and sending later. */
@Config(shadows = WaterLevelReportTest.DeviceMediaStore.class)
public class WaterLevelReportTest extends AppTestBase {
    /**
     * Key characters in the same order as PAD_IDS: a character's index here picks its button, e.g.
     * 'K' at index 12 is numpad_ok and 'C' at 13 is numpad_cancel.
     */
    private static final String PAD_KEYS = "0123456789.<KC";
    /**
     * Must stay aligned with PAD_KEYS; a character missing there gives index -1 and an
     * out-of-bounds exception in pad.
     */
    private static final int[] PAD_IDS = {R.id.numpad_0, R.id.numpad_1, R.id.numpad_2,
            R.id.numpad_3, R.id.numpad_4, R.id.numpad_5, R.id.numpad_6, R.id.numpad_7,
            R.id.numpad_8, R.id.numpad_9, R.id.numpad_dot, R.id.numpad_back, R.id.numpad_ok,
            R.id.numpad_cancel};
    /**
     * The report screen under test; set by openReport or start, and read by view.
     */
    private MainFragmentActivity activity;

    /** MediaStore.Images.Media.getBitmap as on a device: it decodes the item (Robolectric's is blank). */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Reads the stream registered for the uri on the shadow resolver; decodeStream gives
            // null for bytes it cannot decode.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void loadMastersAndChooseGauges() throws Exception {
        // Registers TERMINAL and loads the gauge masters the report screen lists.
        GaugeData.registerAndLoadMasters(app, TERMINAL);
        BS bs = BS.getIns(app);
        // as MeasurePointSettingDialog saves the chosen gauges: G001, G002, G003
        bs.saveCache(bs.mWaterGauges.toArray(new Gauge[0]), "water");
        NavigationActivity.sAct = null; // no home menu behind: no GPS check on send
    }

    @After
    public void restoreUnitAndServer() {
        // Puts back the unit that the feet test changes, so the next test starts from 0.
        ARStageRenderer.sMeasureUnit = 0;
        // A test that stops the server leaves sServer null; starting it again here lets later
        // tests send.
        if (sServer == null) {
            sServer = GaugeServer.start(8180, null, null);
        }
    }

    @Test
    public void typedReportWithCommentAndRotatedGalleryPhotoReachesServer() throws Exception {
        openReport(1); // G002, bands 80,120,160,200,240
        pad("17.0K"); // cm: the dot key does nothing
        // Digits 1, 7 and 0 were typed; the ignored dot leaves 170.
        assertEquals("170", value());
        // 170 reaches 160 but not 200, the third band, so Caution, and level 3 on the server.
        assertLevel("Caution", "#ff9800");
        // The outer spaces are dropped on send; '&', '%' and '+' must arrive unchanged.
        this.<EditText>view(R.id.message_editor).setText(" bank eroding & 50% + debris ");
        // A 40x30 picture; turned right it becomes 30x40 on the server.
        pickFromGallery(40, 30);
        // Tapping the thumbnail opens the photo dialog with rotate, delete and done.
        view(R.id.added_images).performClick();
        idle();
        View photo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        photo.findViewById(R.id.btnRotateRight).performClick();
        photo.findViewById(R.id.btnDone).performClick();

        view(R.id.button_send).performClick();
        // The screen finishes once the send went through.
        waitFor(activity::isFinishing);

        DataGauge sent = onServer("G002");
        assertEquals(170.0, sent.getRepval(), 0);
        assertEquals(3, sent.getLevel());
        assertEquals("bank eroding & 50% + debris", sent.getComment());
        assertEquals(TERMINAL, sent.getTermid());
        try (InputStream in = new URL(sent.getImage_url()).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertEquals(30, image.getWidth()); // turned a quarter
            assertEquals(40, image.getHeight());
        }
        // History rows are keyed by measure time, the same value the server's report carries.
        HistoryDao row = DatabaseHelper.getInst(app).getDao().queryForId(sent.getMeasureTime());
        assertEquals(170.0, row.depth, 0);
        assertTrue(row.sendDate > 0); // sent at once
    }

    @Test
    public void levelListSetsLevelAndDeletedCameraPhotoIsNotSent() throws Exception {
        openReport(0); // G001 has five level notes, bands 100,150,200,250,300
        // For G001 the typed-value panel is hidden; the level comes from the list instead.
        assertEquals(View.GONE, view(R.id.table_row_input_panel).getVisibility());
        view(R.id.tvLevel).performClick();
        idle();
        // The dialog keeps its list in a static field, which is how the test reaches it.
        ListView list = LevelCommentDialog.lvLevelComment;
        assertEquals(6, list.getAdapter().getCount()); // "None" and the notes
        // Position 4 is the fourth note after "None", shown in the warning color.
        View row = list.getAdapter().getView(4, null, list);
        assertEquals(Color.parseColor("#f44336"),
                ((ColorDrawable) row.findViewById(R.id.viewColor).getBackground()).getColor());
        list.performItemClick(row, 4, 4); // "Red mark"
        assertLevel("Warning", "#f44336");

        view(R.id.from_camera).performClick();
        // The camera is only started, not run: the test answers for it below.
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its picture to EXTRA_OUTPUT
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Serves a 40x30 picture at the output uri, as if the camera had written it there.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> png(40, 30));
        // Returns RESULT_OK with no data; the screen then reads the output uri it chose itself.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(photoShown());
        view(R.id.added_images).performClick();
        idle();
        // Delete in the photo dialog removes the attachment.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertFalse(photoShown());

        view(R.id.button_send).performClick();
        waitFor(activity::isFinishing);
        DataGauge sent = onServer("G001");
        assertEquals(251.0, sent.getRepval(), 0); // one above the warning band
        // 251 reaches 250, the fourth band of 100,150,200,250,300, so level 4.
        assertEquals(4, sent.getLevel());
        assertNull(sent.getImage_url());
    }

    @Test
    public void levelListIsShownAgainAfterRotation() {
        // Built through a controller so the activity can be recreated later.
        ActivityController<MainFragmentActivity> report = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(app, MainFragmentActivity.class).putExtra(app.getString(R.string.extra_start_type), 0));
        activity = report.setup().get(); // G001, with level notes
        view(R.id.tvLevel).performClick();
        idle();
        report.recreate(); // the screen turns with the list open
        idle();
        // The recreated screen shows the list again with all six rows.
        assertEquals(6, LevelCommentDialog.lvLevelComment.getAdapter().getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchingGaugeDropsThePhotoAndNoChosenGaugesLeaveTheListEmpty() throws Exception {
        // G003, at spinner position 2.
        openReport(2);
        pickFromGallery(40, 30);
        // Switching the gauge drops the photo, so the send carries none.
        this.<Spinner>view(R.id.spinner_gauge).setSelection(1); // G002
        idle();
        view(R.id.button_send).performClick();
        waitFor(activity::isFinishing);
        RLoadDGRequest request = new RLoadDGRequest();
        request.gaugeid = "G002";
        assertNull(request.post(RLoadDGResponse.class).dataGauges[0].getImage_url()); // the newest

        BS.getIns(app).clearCache(Gauge[].class, "water"); // as unticking every gauge does
        activity = start(MainFragmentActivity.class, new Intent(app, MainFragmentActivity.class)
                .putExtra(app.getString(R.string.extra_start_type), 0));
        // With no gauges chosen, the spinner has nothing to list.
        assertEquals(0, this.<Spinner>view(R.id.spinner_gauge).getCount());
    }

    @Test
    public void feetTakeDecimalsFromMeasureScreenAndPad() {
        // Unit 2, the one this test's name calls feet; values then take decimals.
        ARStageRenderer.sMeasureUnit = 2;
        openReport(1);
        view(R.id.button_measure).performClick();
        Intent measure = nextStarted();
        assertEquals(MeasureActivity.class.getName(), measure.getComponent().getClassName());
        // Band limits and colors go to the measure screen as extras; the first color belongs to
        // the lowest band.
        assertEquals("80,120,160,200,240", measure.getStringExtra("BANVAL_LEVEL"));
        assertEquals("#4caf50", measure.getStringArrayExtra("BANVAL_COLOR")[0]);
        // The result code carries the value in tenths: 1205 becomes 120.5, in the second band,
        // Attention.
        shadowOf(activity).receiveResult(measure, 1205, null); // tenths of a foot
        assertEquals("120.5", value());
        assertLevel("Attention", "#ffeb3b");

        pad("999999"); // at most 9 digits
        assertEquals("120.599999", value());
        // Cancel drops the pad's edits and brings back 120.5.
        pad("C");
        assertEquals("120.5", value());
        assertLevel("Attention", "#ffeb3b");
        pad("<<<<<119..9K"); // back to 0, then one dot only
        // Five backs clear the five characters of 120.5; then 1, 1, 9, a dot, a second dot that is
        // ignored, and 9 give 119.9, below 120: Notice.
        assertEquals("119.9", value());
        assertLevel("Notice", "#4caf50");
    }

    @Test
    public void failedSendIsKeptThenSentInBackgroundAndAnnounced() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background steps in order
        openReport(2); // G003
        this.<EditText>view(R.id.message_editor).setText("kept");
        pickFromGallery(40, 30);
        // Stopping the server makes the send fail; null tells the after-hook to start it again.
        sServer.stop();
        sServer = null;

        view(R.id.button_send).performClick();
        idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.send_observation_failed),
                shadowOf(failed).getTitle().toString());
        // The negative button retries; with the server still down, a new failure dialog appears.
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // resend fails again
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(failed, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // send later
        idle();
        // A kept report goes under the package's folder on external storage: the photo and a text
        // file of observations.
        File dir = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
        assertTrue(new File(dir, "obsrv_image.png").exists());
        assertTrue(new File(dir, "observations.txt").exists());
        assertTrue(activity.isFinishing()); // the first background try failed too

        // Starts the server again on the same port and registers TERMINAL on it.
        sServer = GaugeServer.start(8180, null, null);
        registerOnServer(TERMINAL);
        // Nothing has been sent yet; the resend waits for the looper.
        assertNull(nextStarted());
        // Thirty seconds on the main looper let the background resend run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        // A successful resend opens AlertActivity to announce it.
        Intent alert = nextStarted();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // The kept photo file is removed once it has been sent.
        assertFalse(new File(dir, "obsrv_image.png").exists());
        DataGauge sent = onServer("G003");
        try (InputStream in = new URL(sent.getImage_url()).openStream()) {
            // 40 wide: this photo was never rotated.
            assertEquals(40, BitmapFactory.decodeStream(in).getWidth());
        }
        HistoryDao row = DatabaseHelper.getInst(app).getDao().queryForId(sent.getMeasureTime());
        assertTrue(row.sendDate > 0);
        String time = new SimpleDateFormat(app.getString(R.string.time_format), Locale.getDefault())
                .format(sent.getCreatedate());
        Activity shown = start(AlertActivity.class, alert);
        // The announcement shows the send time, formatted like the history, and the kept comment.
        assertEquals(app.getString(R.string.send_observation_messages, time, "kept"),
                ((TextView) shown.findViewById(R.id.tvAlertContent)).getText().toString());
    }

    /**
     * Opens the report screen as type 0 and picks the gauge by spinner position: 0 is G001, 1 is
     * G002, 2 is G003.
     */
    private void openReport(int gauge) {
        activity = start(MainFragmentActivity.class, new Intent(app, MainFragmentActivity.class)
                .putExtra(app.getString(R.string.extra_start_type), 0));
        this.<Spinner>view(R.id.spinner_gauge).setSelection(gauge);
        idle();
    }

    /** Opens the number pad and presses keys: digits, '.', '<' back, 'K' OK, 'C' cancel. */
    private void pad(String keys) {
        view(R.id.inputPanel).performClick();
        // The pad opens as a popup window, found as the app's latest one.
        View pad = shadowOf(app).getLatestPopupWindow().getContentView();
        for (char key : keys.toCharArray()) {
            pad.findViewById(PAD_IDS[PAD_KEYS.indexOf(key)]).performClick();
        }
    }

    private void pickFromGallery(int width, int height) {
        // Any content uri works; the shadow resolver serves the stream registered for it.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> png(width, height));
        view(R.id.from_galerry).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the picked uri back as the picker's result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(photoShown());
    }

    /**
     * A solid red PNG of the given size, encoded afresh on each call so each reader gets a full
     * stream.
     */
    private static InputStream png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private boolean photoShown() {
        Drawable photo = this.<ImageView>view(R.id.added_images).getDrawable();
        // A BitmapDrawable with a bitmap means a photo is attached; anything else gives false.
        return photo instanceof BitmapDrawable && ((BitmapDrawable) photo).getBitmap() != null;
    }

    private void assertLevel(String name, String color) {
        TextView level = view(R.id.tvLevel);
        assertEquals(name, level.getText().toString());
        // The level's background must be a ColorDrawable, or the cast fails the test.
        assertEquals(Color.parseColor(color), ((ColorDrawable) level.getBackground()).getColor());
    }

    private String value() {
        return this.<TextView>view(R.id.input_panel_value).getText().toString();
    }

    /** The only observation the server holds for the gauge. */
    private static DataGauge onServer(String gaugeId) throws Exception {
        RLoadDGRequest request = new RLoadDGRequest();
        request.gaugeid = gaugeId;
        DataGauge[] held = request.post(RLoadDGResponse.class).dataGauges;
        // Fails when the gauge holds more than one observation, so each test expects only its own
        // report there.
        assertEquals(1, held.length);
        return held[0];
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(int id) {
        return (V) activity.findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
