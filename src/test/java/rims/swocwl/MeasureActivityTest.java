/*
 * Robolectric tests of the AR water-level measurement, from launching it to sending the result to
 * the gauge server. The TestCamera shadow keeps the last camera that got a preview callback and
 * the JPEG callback of takePicture; feedFrames pushes synthetic NV21 frames through that camera,
 * and once the activity asks for a picture, takeStill hands back a generated JPEG. tilt drives the
 * accelerometer, and touchImage, pinch and clickAndDraw act on the picture and then render a
 * frame, since the activity reacts only once something is drawn. The static camera state is
 * cleared before each test, and tests that send or need gauge names call loadMasters first.
 */
package rims.swocwl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.model.dg.RLoadDGRequest;
import jp.solnono.rimsdao.model.dg.RLoadDGResponse;
import jp.solnono.rimsdao.model.user.RUserDeleteRequest;
import jp.solnono.rimsdao.model.user.RUserResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import rims.swocwl.models.BS;
import rims.swocwl.numpad.InputPanelView;

/**
 * The AR measurement: Robolectric's camera gets preview frames and a still JPEG made here. G003's
 * marker (id 3, 600 mm, centre at 100 cm) is used: luma 3 in a preview frame, grey 3 in the still.
 */
@Config(shadows = MeasureActivityTest.TestCamera.class)
public class MeasureActivityTest extends AppTestBase {
    /**
     * The same value is used as the luma byte of the marker in preview frames and as the RGB grey
     * of the marker in the still.
     */
    private static final int MARKER = 3;

    /** Robolectric's camera, which reports view angles and keeps the picture request. */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        /**
         * Set when the activity installs its preview callback; feedFrames needs it, so the preview
         * must have started first.
         */
        static TestCamera sLast;
        /**
         * The JPEG callback from takePicture; it stays null until the activity asks for a picture,
         * and feedFrames stops feeding once it is set.
         */
        static Camera.PictureCallback sPicture;
        /**
         * The real Camera, passed to onPictureTaken as the camera that took the picture.
         */
        @RealObject Camera real;

        @Implementation
        protected Camera.Parameters getParameters() {
            // The view angles are added as strings: 60 degrees horizontal and 45 degrees vertical.
            Camera.Parameters p = super.getParameters();
            p.set("horizontal-view-angle", "60");
            p.set("vertical-view-angle", "45");
            return p;
        }

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback cb) {
            // The call to super keeps the callback registered, so invokePreviewCallback still
            // reaches the activity.
            super.setPreviewCallback(cb);
            sLast = this;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // Only the JPEG callback is kept, and nothing fires; takeStill later delivers the
            // picture itself.
            sPicture = jpeg;
        }
    }

    @Before
    public void setUpDevice() {
        // Cleared so that a picture request left by an earlier test cannot make feedFrames stop or
        // takeStill pass.
        TestCamera.sLast = null;
        TestCamera.sPicture = null;
        // Registers camera 0 and an accelerometer, so the activity has a camera to open and a tilt
        // sensor to listen to.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void guideAndMainScreensOpenTheMeasurement() {
        for (Intent next : new Intent[] {measureIntent(GuideActivity.class, R.id.btnMeasure),
                measureIntent(MainActivity.class, R.id.btnStartAR)}) {
            assertEquals(MeasureActivity.class.getName(), next.getComponent().getClassName());
            // Both launch buttons pass an empty level and an empty colour array.
            assertEquals("", next.getStringExtra("BANVAL_LEVEL"));
            assertArrayEquals(new String[0], next.getStringArrayExtra("BANVAL_COLOR"));
        }
    }

    @Test
    public void steadyMarkerGivesLevelThatIsSentWithScreenshot() throws Exception {
        loadMasters();
        MeasureActivity a = startMeasure();

        // tilted by 31 %, or a marker that does not hold still: no picture
        tilt(3f);
        feedFrames(4, 0);
        tilt(0);
        // Upright again, but every other frame is 24 px wider (128, 152, 128, 152), so the marker
        // is not steady.
        feedFrames(4, 24);
        assertNull(TestCamera.sPicture);
        takeStill();
        // The gauge name comes from the loaded masters.
        assertEquals("Sunter River - Kelapa Gading", text(a, R.id.textView_gauge));

        // about 34 cm under the marker's bottom edge (100 - 60 / 2 = 70 cm)
        touchImage(a, 160, 240);
        assertEquals("36cm", text(a, R.id.textView_waterlevel));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_ok).getVisibility());
        // Each press moves the level by 1 cm: 36 + 1 = 37, then 37 − 2 = 35, which is the value
        // sent below.
        clickAndDraw(a, R.id.button_waterUp);
        assertEquals("37cm", text(a, R.id.textView_waterlevel));
        clickAndDraw(a, R.id.button_waterDown, R.id.button_waterDown);
        assertEquals("35cm", text(a, R.id.textView_waterlevel));
        clickAndDraw(a, R.id.button_zoomUp);
        assertEquals("150%", text(a, R.id.textView_zoomRate));
        clickAndDraw(a, R.id.button_zoomDown);
        assertEquals("100%", text(a, R.id.textView_zoomRate));
        // 750 / 500 = 1.5, which takes the zoom from 100 % to about 150 %, within 1.
        pinch(a, 400, 500, 750); // the fingers move from 500 to 750 px apart
        assertEquals(150, Integer.parseInt(text(a, R.id.textView_zoomRate).replace("%", "")), 1);

        // a terminal the server no longer knows is refused
        RUserDeleteRequest delete = new RUserDeleteRequest();
        delete.deviceId = TERMINAL;
        delete.post(RUserResponse.class);
        // The failure dialog must be dismissed before the next attempt, which tapOk detects as a
        // newer dialog.
        Dialog failed = tapOk(a);
        assertEquals(a.getString(R.string.send_failed), text(failed, R.id.tvTitle));
        failed.findViewById(R.id.btnMessagetOk).performClick();

        registerOnServer(TERMINAL);
        Dialog success = tapOk(a);
        RLoadDGRequest request = new RLoadDGRequest();
        request.gaugeid = "G003";
        DataGauge[] stored = request.post(RLoadDGResponse.class).dataGauges;
        // Exactly one record: the refused send stored nothing.
        assertEquals(1, stored.length);
        assertEquals(35.0, stored[0].getRepval(), 0);
        assertEquals(TERMINAL, stored[0].getTermid());
        assertEquals(stored[0].getTitle_en(), text(success, R.id.tvResultTitle));
        assertEquals(stored[0].getContent_en(), text(success, R.id.tvResultMessage));
        // the photo is the image view's screenshot, cropped to the picture
        BufferedImage photo = ImageIO.read(new URL(stored[0].getImage_url()));
        // Child 1 of the layout root is the image view; child 0 is the camera surface.
        View image = frame(a).getChildAt(1);
        assertEquals(image.getWidth(), photo.getWidth());
        assertTrue(photo.getHeight() < image.getHeight());
    }

    @Test
    public void stopsAfterAMinuteWithoutMarker() {
        MeasureActivity a = startMeasure();
        // No marker is ever fed, so the automatic stop fires at 60 seconds: still running at 59,
        // finished one second later with MEASURE_ERRORCODE and a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        assertEquals(MeasureActivity.MEASURE_ERRORCODE, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.auto_stop_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPreviewStopsItsTimersAndPauseReleasesTheTiltSensor() {
        ActivityController<MeasureActivity> measure = Robolectric.buildActivity(MeasureActivity.class,
                measureIntent(GuideActivity.class, R.id.btnMeasure)).setup();
        MeasureActivity a = measure.get();
        createSurface(a);
        // Finishing the preview cancels its minute, so 61 seconds pass without the activity
        // stopping.
        a.findViewById(R.id.button_finish).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(a.isFinishing());

        measure.pause();
        // The activity itself is the sensor listener; pause removes it and resume adds it again.
        assertFalse(shadowOf(sensors()).hasListener(a));
        measure.resume();
        assertTrue(shadowOf(sensors()).hasListener(a));

        // After the restart click, 30 seconds pass; then the surface is made again, and only from
        // there are 59 seconds not enough and 60 enough, so the minute counts from the surface and
        // not from the click.
        a.findViewById(R.id.button_restart).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        createSurface(a); // a surface made again restarts the preview and its minute
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsEditTheMarkerInViewAndTheTiltCheck() throws Exception {
        loadMasters();
        MeasureActivity a = startMeasure();
        // 0.7 / 9.8 ≈ 0.071.
        tilt(0.7f); // 7 % off vertical: within the default 10 %
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.AccView_AccZ)).getCurrentTextColor());
        takeStill();
        touchImage(a, 160, 240);
        assertEquals("36cm", text(a, R.id.textView_waterlevel));

        a.findViewById(R.id.button_ar_setting).performClick();
        assertEquals("ID:3", ((Spinner) a.findViewById(R.id.spinner_markerID)).getSelectedItem());
        InputPanelView size = a.findViewById(R.id.ipView_MarkerSize);
        assertEquals("600", size.getValue());
        size.performClick();
        View pad = shadowOf(app).getLatestPopupWindow().getContentView();
        // Three back presses clear "600", then 4, 0, 0 and OK enter a 400 mm marker.
        for (int key : new int[] {R.id.numpad_back, R.id.numpad_back, R.id.numpad_back,
                R.id.numpad_4, R.id.numpad_0, R.id.numpad_0, R.id.numpad_ok}) {
            pad.findViewById(key).performClick();
        }
        a.findViewById(R.id.radioAccZCheck_Harder).performClick();
        a.findViewById(R.id.button_close).performClick();
        touchImage(a, 160, 240);
        assertEquals("57cm", text(a, R.id.textView_waterlevel)); // bottom edge at 80 cm, smaller scale
        tilt(0.7f);
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.AccView_AccZ)).getCurrentTextColor());

        // marker 1's laying, set in the same dialog, stays marker 1's
        a.findViewById(R.id.button_ar_setting).performClick();
        ((Spinner) a.findViewById(R.id.spinner_markerID)).setSelection(0);
        // The spinner reports its new selection through the main looper, so the looper is idled
        // before the radio button is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.findViewById(R.id.radioLevelCalcTypeNonLinear).performClick();
        a.findViewById(R.id.button_close).performClick();
        a.findViewById(R.id.button_ar_setting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The reopened dialog shows marker 3 again, whose setting is still linear.
        assertEquals(R.id.radioLevelCalcTypeLinear,
                ((RadioGroup) a.findViewById(R.id.radioLevelCalcType)).getCheckedRadioButtonId());

        // the next measurement reads the tilt check back
        MeasureActivity next = startMeasure();
        tilt(0.7f);
        assertEquals(Color.RED, ((TextView) next.findViewById(R.id.AccView_AccZ)).getCurrentTextColor());
    }

    private void loadMasters() throws Exception {
        BS.getIns(app); // sets the server address for the requests
        registerOnServer(TERMINAL);
        // Registration comes before loading; the task has no callback, so completion is seen by
        // polling mWaterGauges.
        BS.getIns(app).new LoadMaster(app, null).execute();
        waitFor(() -> !BS.getIns(null).mWaterGauges.isEmpty());
    }

    /** G003's marker holds still in the preview until the picture is taken, then in the still. */
    private static void takeStill() throws Exception {
        // feedFrames stops as soon as the picture is requested, so fewer than 8 frames may be
        // sent.
        feedFrames(8, 0);
        assertNotNull(TestCamera.sPicture);
        // Delivers the JPEG as if the camera had taken it, then idles so the activity shows the
        // still.
        TestCamera.sPicture.onPictureTaken(stillJpeg(), TestCamera.sLast.real);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent measureIntent(Class<? extends Activity> from, int button) {
        // The launch button must finish its screen; the intent it started is returned.
        Activity screen = start(from, null);
        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens the measurement from the guide screen; the surface appears and the camera starts. */
    private MeasureActivity startMeasure() {
        MeasureActivity a = start(MeasureActivity.class, measureIntent(GuideActivity.class, R.id.btnMeasure));
        // The activity starts the camera when its surface is created.
        createSurface(a);
        return a;
    }

    private static void createSurface(MeasureActivity a) {
        SurfaceView surface = (SurfaceView) frame(a).getChildAt(0);
        // Calls surfaceCreated on every registered callback, as the system would when the surface
        // appears.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
    }

    private static ViewGroup frame(Activity a) {
        // The first child of the content view is the root of the activity's layout.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Accelerometer with the phone upright; z is the tilt toward or away from the gauge. */
    private void tilt(float z) {
        // With gravity along y, z / 9.8 is the tilt share, e.g. 0.7 gives about 7 %.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0, 9.8f, z}).build());
    }

    /**
     * One 640x480 NV21 preview frame a second, with the marker; its length along the staff grows
     * by jitter pixels in every other frame.
     */
    private static void feedFrames(int count, int jitter) {
        for (int i = 0; i < count && TestCamera.sPicture == null; i++) {
            int w = 640;
            // NV21 holds w × h luma bytes followed by w × h / 2 interleaved chroma bytes: 640 ×
            // 480 × 3 / 2 = 460800. Chroma 128 adds no colour, and luma 235 gives a bright
            // background.
            byte[] f = new byte[w * 480 * 3 / 2];
            Arrays.fill(f, (byte) 128);
            Arrays.fill(f, 0, w * 480, (byte) 235);
            // Rows 176 to 303 and columns 128 to 255 form a 128 px square, widened by the jitter
            // in frames with odd i.
            for (int y = 176; y < 304; y++) {
                Arrays.fill(f, y * w + 128, y * w + 256 + jitter * (i % 2), (byte) MARKER);
            }
            TestCamera.sLast.invokePreviewCallback(f);
            // Idling one second per frame gives one frame a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The camera's 800x600 picture: white with the marker in its grey. */
    private static byte[] stillJpeg() throws Exception {
        // An 800 × 600 white image with a 160 px square at (160, 224); the JPEG is lossy, so the
        // square's grey is only close to MARKER.
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 800, 600);
        g.setColor(new java.awt.Color(MARKER, MARKER, MARKER));
        g.fillRect(160, 224, 160, 160);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The user drags a finger onto the water surface in the still picture. */
    private static void touchImage(MeasureActivity a, float x, float y) {
        View image = frame(a).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // A down followed by a move at the same point, with no up, then a drawn frame.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        drawScreen(a);
    }

    /** Two fingers on the still picture, one above the other, at each of the spans (px) in turn. */
    private static void pinch(MeasureActivity a, float... spans) {
        View image = frame(a).getChildAt(1);
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone, half the first span above the centre.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - spans[0] / 2, 0));
        // Pointer index 1 goes into the action's index bits, so the second finger's down and up
        // name it.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int action = MotionEvent.ACTION_POINTER_DOWN | second;
        for (float span : spans) {
            // The first event puts the second finger down, and each later span is a move.
            image.dispatchTouchEvent(twoFingers(t, action, x, y, span));
            action = MotionEvent.ACTION_MOVE;
        }
        float last = spans[spans.length - 1];
        image.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | second, x, y, last));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - last / 2, 0));
        drawScreen(a);
    }

    private static MotionEvent twoFingers(long t, int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x;
            // The fingers sit symmetrically around (x, y), one span apart vertically.
            at[i].y = y + (i == 0 ? -span : span) / 2;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        return MotionEvent.obtain(t, t, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void clickAndDraw(Activity a, int... buttons) {
        for (int id : buttons) {
            a.findViewById(id).performClick();
        }
        drawScreen(a);
    }

    /** Renders one frame, as the display would after invalidate (Robolectric does not draw). */
    private static void drawScreen(Activity a) {
        View decor = a.getWindow().getDecorView();
        // Draws the whole decor into a bitmap of its size, then idles so anything posted during
        // drawing runs.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog tapOk(Activity a) {
        // Sending is asynchronous, so the method waits until a dialog other than the one shown
        // before appears.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.button_ok).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
