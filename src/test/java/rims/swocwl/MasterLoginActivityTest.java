/*
 * Robolectric tests that drive the master login screen through its buttons and dialogs and then
 * check the resulting state in the BS singleton, its cache, the local database and the gauge
 * server that AppTestBase provides as sServer. open and ok click a control and then idle the main
 * looper so the dialog or its result exists before the test looks at it. submitServerForm fills
 * whichever alert dialog opened last. untilExit runs an action until the app calls System.exit,
 * which is trapped. assertRestartScheduled checks the restart alarm that the exit leaves behind.
 * chooseServer must run first for any test whose screen needs a current server.
 */
package rims.swocwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import gaugeserver.GaugeServer;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.model.RUploadFileRequest;
import jp.solnono.rimsdao.model.RUploadFileResponse;
import jp.solnono.rimsdao.model.master.RGaugeListRequest;
import jp.solnono.rimsdao.model.master.RGaugeListResponse;
import jp.solnono.rimsdao.model.user.RUserGetInfoRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoResponse;
import jp.solnono.rimsdao.util.JsonUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import rims.swocwl.fragments.dialog.GpsEditDialog;
import rims.swocwl.models.BS;
import rims.swocwl.models.BSServer;
import rims.swocwl.models.HistoryDao;

public class MasterLoginActivityTest extends AppTestBase {

    @Test
    public void serverListIsEditedAndTheChosenServerTakesOverAfterRestart() throws Exception {
        // A second server with its own user and password; the form below enters the same
        // credentials, so later requests only succeed if they carry them.
        GaugeServer other = GaugeServer.start(0, "ops", "secret");
        try {
            // Registers the terminal on the default server and makes it current, so the switch can
            // be seen clearing it here and on the server (the two checks on terms and termid
            // further down).
            BS.getIns(app).sTerm = registerOnServer(TERMINAL);
            // A history row that lets the test check that switching servers empties the history
            // table.
            HistoryDao row = new HistoryDao();
            row.measureDate = 1;
            DatabaseHelper.getInst(app).getDao().create(row);
            MasterLoginActivity activity = start(MasterLoginActivity.class, null);
            assertFalse(activity.findViewById(R.id.register_identity).isEnabled()); // no server chosen yet

            AlertDialog dialog = open(activity, R.id.register_server);
            ListView list = dialog.findViewById(R.id.server_list);
            dialog.findViewById(R.id.btnAdd).performClick();
            submitServerForm("Other", other.getBaseUrl(), "ops", "secret");
            // Index 1 is the server just added and index 0 is the one already there; the edit
            // sends only a name, so the address and credentials stay as entered.
            list.performItemClick(null, 1, 0);
            dialog.findViewById(R.id.btnEdit).performClick();
            submitServerForm("Other server", null, null, null);
            list.performItemClick(null, 0, 0);
            dialog.findViewById(R.id.btnDelete).performClick();
            // The delete asks for confirmation in its own alert dialog, which is the latest one.
            ok(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(1, list.getAdapter().getCount());
            // OK on the server dialog starts the switch, which ends in System.exit; the condition
            // of waitFor never holds, so it keeps waiting until the trapped exit ends it.
            untilExit(() -> {
                ok(dialog); // the one left is selected
                waitFor(() -> false);
            });

            assertRestartScheduled();
            // After the trapped exit, BS.getIns(null) gives the singleton as the switch left it.
            BS bs = BS.getIns(null);
            assertEquals(1, bs.mServerListHolder.size());
            assertEquals("Other server", bs.mServerListHolder.get(0).nameEn);
            assertEquals(other.getBaseUrl(), bs.loadCache(BSServer.class).address);
            assertNull(bs.sTerm.getTermid());
            assertEquals(0, DatabaseHelper.getInst(app).countOf(HistoryDao.class));
            RUserGetInfoRequest info = new RUserGetInfoRequest();
            info.termid = TERMINAL;
            // Asks the first server directly by its URL and without credentials, to show the
            // terminal was removed there.
            assertEquals(0, info.post(RUserGetInfoResponse.class, sServer.getBaseUrl(), null, null).terms.length);
            // both request kinds now reach the other server with its password
            assertTrue(new RGaugeListRequest().post(RGaugeListResponse.class).gauges.length > 0);
            // A small temporary .jpg file for the upload, deleted when the JVM exits.
            File photo = File.createTempFile("photo", ".jpg");
            photo.deleteOnExit();
            Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2});
            RUploadFileRequest upload = new RUploadFileRequest();
            upload.uploadTarget = photo.getPath();
            assertTrue(upload.postFile(RUploadFileResponse.class).filename.endsWith(".jpg"));
            // A freshly started screen now has a server chosen, so the identity button is enabled.
            assertTrue(start(MasterLoginActivity.class, null).findViewById(R.id.register_identity).isEnabled());
        } finally {
            // Stops the second server even when an assertion above fails.
            other.stop();
        }
    }

    @Test
    public void deletingTheLastServerLeavesNoneToSwitchTo() {
        AlertDialog dialog = open(start(MasterLoginActivity.class, null), R.id.register_server);
        ListView list = dialog.findViewById(R.id.server_list);
        dialog.findViewById(R.id.btnAdd).performClick();
        // The added server's address is not contacted in this test; only its list entry is used.
        submitServerForm("Other", "http://localhost:9/", null, null);
        list.performItemClick(null, 1, 0);
        dialog.findViewById(R.id.btnDelete).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // One server is left in the list, and the delete button is now disabled.
        assertFalse(dialog.findViewById(R.id.btnDelete).isEnabled());

        boolean[] switching = {false};
        // Every AsyncTask submitted from here on only sets the flag, so switching stays false only
        // if OK starts no background task.
        ShadowPausedAsyncTask.overrideExecutor(task -> switching[0] = true);
        ok(dialog);
        assertFalse(dialog.isShowing());
        assertFalse(switching[0]);
    }

    @Test
    public void terminalIsRegisteredThenSaveLoadsMastersAndOpensHome() throws Exception {
        chooseServer();
        MasterLoginActivity unregistered = start(MasterLoginActivity.class, null);
        // Saving before the terminal is registered finishes the screen after the 500 ms idle
        // without starting another activity.
        unregistered.findViewById(R.id.save_n_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(unregistered.isFinishing());
        assertNull(nextStarted());

        MasterLoginActivity activity = start(MasterLoginActivity.class, null);
        AlertDialog dialog = open(activity, R.id.register_identity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(app.getString(R.string.device_registered_true),
                ((TextView) activity.findViewById(R.id.user_detail)).getText().toString());
        RUserGetInfoRequest info = new RUserGetInfoRequest();
        info.termid = TERMINAL;
        // The server now lists exactly one term for TERMINAL.
        assertEquals(1, info.post(RUserGetInfoResponse.class).terms.length);

        assertTrue(BS.getIns(null).mWaterGauges.isEmpty());
        activity.findViewById(R.id.save_n_start).performClick();
        Intent[] next = new Intent[1];
        // The lambda cannot assign a local variable, so the started intent is kept in a
        // one-element array.
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(NavigationActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(BS.getIns(null).mWaterGauges.isEmpty());
    }

    @Test
    public void tickedWaterGaugeIsSavedAndUntickingClearsIt() {
        chooseServer();
        MasterLoginActivity activity = start(MasterLoginActivity.class, null);
        LinearLayout gauges = openMeasurePoints(activity);
        // Child 1 is the second gauge; its tag is the Gauge it stands for, and its label is the
        // English name.
        CheckBox second = (CheckBox) gauges.getChildAt(1);
        Gauge gauge = (Gauge) second.getTag();
        assertEquals(gauge.getName_en(), second.getText().toString());
        second.performClick();
        // Ticking asks for confirmation; after OK, the choice is cached under the key "water" as a
        // one-element array.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        Gauge[] saved = BS.getIns(null).loadCache(Gauge[].class, "water");
        assertEquals(1, saved.length);
        assertEquals(gauge.getId(), saved[0].getId());

        gauges = openMeasurePoints(activity);
        // The reopened dialog restores the ticks from the cache, and unticking then removes the
        // cache entry entirely.
        assertFalse(((CheckBox) gauges.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) gauges.getChildAt(1)).isChecked());
        gauges.getChildAt(1).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(BS.getIns(null).loadCache(Gauge[].class, "water"));
    }

    @Test
    public void okWhileTheGaugesLoadKeepsTheSavedChoice() {
        chooseServer();
        BS.getIns(app).saveCache(new Gauge[] {JsonUtil.fromJson("{\"id\":\"G002\"}", Gauge.class)}, "water");
        // The executor swallows tasks, so the masters never load; OK must leave the cached G002
        // choice as it was and not overwrite it with an empty selection.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the masters are still loading
        ok(open(start(MasterLoginActivity.class, null), R.id.register_sokutei_setting));
        assertEquals("G002", BS.getIns(null).loadCache(Gauge[].class, "water")[0].getId());
    }

    @Test
    public void japaneseIsSavedAndTheRestartedAppNamesGaugesInIt() {
        chooseServer();
        AlertDialog dialog = open(start(MasterLoginActivity.class, null), R.id.language_setting);
        dialog.findViewById(R.id.lang_select_ja).performClick();
        // The positive button saves the language and exits the app, so it runs under untilExit.
        untilExit(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertRestartScheduled();
        assertEquals(2, BS.getIns(null).sLocaleIndex); // read back from the settings by the restart

        StartActivity startActivity = start(StartActivity.class, null);
        assertEquals("ja", startActivity.getResources().getConfiguration().locale.getLanguage());
        // Each poll idles the main looper for 100 ms until StartActivity opens its next screen.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return nextStarted() != null;
        });
        CheckBox first = (CheckBox) openMeasurePoints(start(MasterLoginActivity.class, null)).getChildAt(0);
        assertEquals(((Gauge) first.getTag()).getName_jp(), first.getText().toString());
    }

    @Test
    public void longPressOnTitleOpensGpsPointWhichSavesOnlyValidCoordinates() {
        View title = start(MasterLoginActivity.class, null).getActionBar().getCustomView();
        // A press released at once, followed by a one-second idle, must open nothing; only the
        // press held for that second opens the dialog.
        touchRightHalf(title, MotionEvent.ACTION_DOWN);
        touchRightHalf(title, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog()); // a short tap opens nothing
        touchRightHalf(title, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog gps = ShadowDialog.getLatestDialog();
        assertTrue(gps instanceof GpsEditDialog);
        EditText lat = gps.findViewById(R.id.edLatitude);
        EditText lon = gps.findViewById(R.id.edLongtitude);
        assertEquals("-6.2", lat.getText().toString()); // from assets/location.json
        // A latitude of 95 is outside ±90, so OK shows a toast and the dialog stays open.
        lat.setText("95");
        gps.findViewById(R.id.btnOK).performClick();
        assertTrue(gps.isShowing());
        assertEquals("Ivalid Location!", ShadowToast.getTextOfLatestToast());
        lat.setText("-6.5");
        lon.setText("106.9");
        gps.findViewById(R.id.btnOK).performClick();
        assertFalse(gps.isShowing());
        // The valid pair is cached as a GPSSetting and read back here.
        BS.GPSSetting saved = BS.getIns(null).loadCache(BS.GPSSetting.class);
        assertEquals(-6.5, saved.latitude, 0);
        assertEquals(106.9, saved.longitude, 0);
    }

    private void chooseServer() {
        BS bs = BS.getIns(app);
        // Makes the first listed server current, which the screens that need a server require.
        bs.updateServer(bs.mServerListHolder.get(0));
    }

    private static AlertDialog open(MasterLoginActivity activity, int button) {
        activity.findViewById(button).performClick();
        // The click's dialog appears only after the main looper has run; the cast fails if the
        // latest dialog is not an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the measuring points and waits for their check boxes. */
    private static LinearLayout openMeasurePoints(MasterLoginActivity activity) {
        LinearLayout gauges = open(activity, R.id.register_sokutei_setting).findViewById(R.id.group_water_gauge);
        // The check boxes are added once the masters have loaded, so the method waits for at least
        // one.
        waitFor(() -> gauges.getChildCount() > 0);
        return gauges;
    }

    /** Fills the server form's non-null fields and saves it. */
    private static void submitServerForm(String name, String address, String user, String password) {
        // This must run right after the add or edit click, since it fills whichever alert dialog
        // opened last.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.editNameEn, R.id.editAddress, R.id.editUsername, R.id.editPassword};
        String[] values = {name, address, user, password};
        for (int i = 0; i < ids.length; i++) {
            // A null value leaves that field as it is, e.g. an edit with only a name keeps the
            // address and credentials.
            if (values[i] != null) {
                ((EditText) form.findViewById(ids[i])).setText(values[i]);
            }
        }
        ok(form);
    }

    /** Clicks OK; the dialog hands the click on through the main looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touchRightHalf(View view, int action) {
        // x is three quarters of the width plus one pixel, which stays inside the right half; y is
        // 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() * 0.75f + 1, 1, 0));
    }

    private void assertRestartScheduled() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Fails with a NullPointerException if no alarm is scheduled; otherwise the alarm's
        // PendingIntent must target StartActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * A distinct type, so untilExit can tell the trapped exit from any other SecurityException.
     */
    private static final class ExitTrapped extends SecurityException {
    }

    /** Runs the action until the app calls System.exit, which is trapped. */
    private static void untilExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // Every permission check passes except exit, which throws instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which the RuntimeException catch does not swallow.
            fail("the app did not exit");
        } catch (RuntimeException e) {
            // The exit may arrive wrapped in other exceptions, so the cause chain is searched; a
            // chain without ExitTrapped is rethrown as it came.
            Throwable cause = e;
            while (cause != null && !(cause instanceof ExitTrapped)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                throw e;
            }
        } finally {
            // Restores the previous manager so later tests can exit normally.
            System.setSecurityManager(previous);
        }
    }
}
