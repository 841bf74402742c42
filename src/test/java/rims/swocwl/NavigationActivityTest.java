/*
 * Drives the home menu under Robolectric against the test server. The first test loads the masters
 * and checks the user line and the logo. It then follows each menu button to the screen or dialog
 * it opens, including the GPS prompt that replaces the report while the provider is off. The
 * second test registers two terminals and lets the menu's polling run. It checks that only the
 * other terminal's report becomes a popup intent, then opens that popup twice: with the menu alive
 * its button leads to the map, and after the menu is destroyed it leads to StartActivity. mNav
 * holds each test's controller so the after-hook can tear the menu down.
 */
package rims.swocwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import jp.solnono.rimsdao.DTO.DataGauge;
import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.util.JsonUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rims.swocwl.models.BS;

/** The home menu, and the new-report popup that the menu's polling opens. */
public class NavigationActivityTest extends AppTestBase {
    /**
     * Set by each test that builds the menu, so closeMenu can destroy it even when an assertion
     * fails midway; stays null in a test that never builds one.
     */
    private ActivityController<NavigationActivity> mNav;

    @After
    public void closeMenu() {
        // Skips a menu the test already destroyed itself, as the second test does before reopening
        // the popup.
        if (mNav != null && !mNav.get().isDestroyed()) {
            mNav.pause().stop().destroy();
        }
    }

    @Test
    public void menuShowsUserAndLogoAndOpensScreens() throws Exception {
        // Registers TERMINAL and loads the masters the menu reads for the user name and the
        // gauges.
        GaugeData.registerAndLoadMasters(app, TERMINAL);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off from the start, so the report button later shows the turn-on-GPS prompt
        // instead of opening the report.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        mNav = Robolectric.buildActivity(NavigationActivity.class).setup();
        NavigationActivity nav = mNav.get();
        Button report = nav.findViewById(R.id.button_water_level);
        assertEquals("User: user", text(nav, R.id.user_detail));
        assertFalse(report.isEnabled()); // no measuring points chosen
        waitFor(() -> report.getCompoundDrawables()[0] != null); // the server's logo

        nav.findViewById(R.id.button_surround_condition).performClick();
        // The surroundings button opens MainFragmentActivity with start type 2, the same type the
        // popup's map intent carries in the second test; the report button uses 0.
        assertEquals(2, startType(nextOf(MainFragmentActivity.class)));
        nav.findViewById(R.id.btnSendHistory).performClick();
        // The history dialog is a fragment, so the main looper must run before it can be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment history = (DialogFragment) nav.getSupportFragmentManager().findFragmentByTag("SendHistoryDialog");
        assertTrue(history.getDialog().isShowing());

        // Saves every loaded water gauge as the chosen list; the restart cycle below lets the menu
        // read that choice, which enables the report button.
        BS.getIns(app).saveCache(BS.getIns(app).mWaterGauges.toArray(new Gauge[0]), "water");
        mNav.pause().stop().restart().start().resume();
        assertTrue(report.isEnabled());
        report.performClick(); // GPS off: a prompt instead of the report
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.turn_on_gps_title), shadowOf(prompt).getTitle().toString());
        // Nothing is started while the prompt is up.
        assertNull(nextStarted());
        // The positive button opens the location settings; its intent only appears after the
        // looper runs the click.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextStarted().getAction());
        // With GPS on, the same button opens the report screen with start type 0.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        report.performClick();
        assertEquals(0, startType(nextOf(MainFragmentActivity.class)));

        // The settings button opens master login and finishes the menu.
        nav.findViewById(R.id.button_navi_setting).performClick();
        nextOf(MasterLoginActivity.class);
        assertTrue(nav.isFinishing());
    }

    @Test
    public void reportOfAnotherTerminalPopsUpAndOpensTheMap() throws Exception {
        // A second terminal is registered so that a report can come from a terminal other than
        // TERMINAL.
        GaugeData.registerAndLoadMasters(app, TERMINAL, "terminal-2");
        BS.getIns(app).saveCache(new Gauge[] {BS.getIns(app).mWaterGauges.get(0)}, "water"); // G001
        mNav = Robolectric.buildActivity(NavigationActivity.class).setup(); // starts polling
        long pollStart = System.currentTimeMillis();
        // reports carry whole seconds: send them in a later second than the polling's start
        waitFor(() -> System.currentTimeMillis() / 1000 > pollStart / 1000);
        GaugeData.post("terminal-2", "G001", 130, null);
        GaugeData.post(TERMINAL, "G001", 140, null); // the own report is newer but never pops up
        // Advances the main looper 31 seconds so the polling runs; the popup intent may still come
        // later, which is why waitFor polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // A one-element array lets the lambda keep the intent it found.
        Intent[] popup = new Intent[1];
        waitFor(() -> (popup[0] = nextStarted()) != null);
        assertEquals(GCMMessageActivty.class.getName(), popup[0].getComponent().getClassName());
        // The report travels as JSON in the "report" extra; only terminal-2's report made the
        // popup.
        assertEquals("terminal-2", JsonUtil.fromJson(popup[0].getStringExtra("report"), DataGauge.class).getTermid());

        // showPopup returns once the info line is filled, so the other fields can be read.
        GCMMessageActivty message = showPopup(popup[0]);
        assertEquals("Ciliwung River - Manggarai", text(message, R.id.popup_place_text));
        assertEquals("Notice", text(message, R.id.popup_level_text)); // 130 of "100,150,..."
        assertEquals("130 cm", text(message, R.id.popup_value_text));
        assertEquals("Show", text(message, R.id.popup_btn_ok));
        message.findViewById(R.id.popup_btn_ok).performClick(); // the menu is alive: the map
        assertTrue(message.isFinishing());
        Intent map = nextOf(MainFragmentActivity.class);
        assertEquals(2, startType(map));
        // The map intent carries the reported observation as JSON under "observation_data".
        assertEquals("G001", JsonUtil.fromJson(map.getStringExtra("observation_data"), DataGauge.class).getGaugeid());

        // With the menu destroyed, the same popup's button starts StartActivity with GOTO set to
        // TSUHO instead of the map.
        mNav.pause().stop().destroy();
        showPopup(popup[0]).findViewById(R.id.popup_btn_ok).performClick();
        assertEquals("TSUHO", nextOf(StartActivity.class).getStringExtra("GOTO"));
    }

    /**
     * Builds the popup from the given intent and waits until its info line shows
     * new_report_positive; the test takes that text as the sign the popup is filled.
     */
    private GCMMessageActivty showPopup(Intent intent) {
        GCMMessageActivty message = Robolectric.buildActivity(GCMMessageActivty.class, intent).setup().get();
        String info = app.getString(R.string.new_report_positive);
        waitFor(() -> info.equals(text(message, R.id.popup_info_text)));
        return message;
    }

    /**
     * Takes the next started intent and fails unless it targets clazz; when nothing was started,
     * the null intent throws instead of failing an assertion.
     */
    private Intent nextOf(Class<?> clazz) {
        Intent intent = nextStarted();
        assertEquals(clazz.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Yields -1 when the start-type extra is missing, which none of the asserted values match.
     */
    private int startType(Intent intent) {
        return intent.getIntExtra(app.getString(R.string.extra_start_type), -1);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
