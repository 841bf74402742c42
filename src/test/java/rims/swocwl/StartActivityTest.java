/*
 * Runs StartActivity under Robolectric for each start-up path. The default terminal gets
 * registered and the guide opens. A terminal the server already knows keeps its name. A server
 * that refuses connections, or a missing network, ends in a message dialog that closes the app. A
 * store version newer than the installed one offers the update. awaitNext advances the main looper
 * in 100 ms steps until an activity starts, failedStartMessage reads and dismisses the failure
 * dialog, and serverTerm asks the server directly, so the tests check what start-up stored there
 * and not only the app's BS state.
 */
package rims.swocwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;

import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.user.RUserGetInfoRequest;
import jp.solnono.rimsdao.model.user.RUserGetInfoResponse;
import jp.solnono.rimsdao.model.user.RUserRegisterRequest;
import jp.solnono.rimsdao.model.user.RUserRegisterResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import rims.swocwl.fragments.dialog.UpdateAppDialog;
import rims.swocwl.models.BS;
import rims.swocwl.models.BSServer;

public class StartActivityTest extends AppTestBase {

    @Test
    public void newTerminalIsRegisteredThenGuideOpens() throws Exception {
        StartActivity activity = start(StartActivity.class, null);

        // The guide is the next screen for both new and known terminals.
        assertEquals(GuideActivity.class.getName(), awaitNext().getComponent().getClassName());
        // The init-settings button is visible for this freshly registered terminal; the next test
        // expects it GONE for a known one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.init_setting_button).getVisibility());
        // Registration stored the name "user" on the server.
        assertEquals("user", serverTerm(TERMINAL).getUsername());
        // getIns(null) reaches the instance start-up has already filled.
        assertEquals(TERMINAL, BS.getIns(null).sTerm.getTermid());
        assertTrue(BS.getIns(null).mWaterGauges.size() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void knownTerminalIsNotRegisteredAgain() throws Exception {
        // Uses a device id that is registered below under another name before start-up runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "known-1");
        Term term = new Term();
        term.setTermid("known-1");
        term.setUsername("field-1");
        RUserRegisterRequest request = new RUserRegisterRequest();
        request.user = term;
        // Registers known-1 directly on the server, so start-up finds it there.
        request.post(RUserRegisterResponse.class);

        StartActivity activity = start(StartActivity.class, null);

        assertEquals(GuideActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.init_setting_button).getVisibility());
        // a registration would have replaced the name with "user"
        assertEquals("field-1", serverTerm("known-1").getUsername());
        assertEquals("field-1", BS.getIns(null).sTerm.getUsername());
    }

    @Test
    public void failedStartShowsDataOrNetworkMessageAndClosesOnDismiss() throws Exception {
        BSServer down = new BSServer();
        // Binds a free port and closes it at once, so the address points at a port nothing listens
        // on and each request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            down.address = "http://localhost:" + socket.getLocalPort() + "/";
        }
        // Points BS at the dead server before start-up.
        BS.getIns(app).updateServer(down);
        // With the network up, the failed request gives the data message.
        assertEquals(app.getString(R.string.failed_data_message), failedStartMessage());

        // Reporting the active network as disconnected Wi-Fi turns the same failure into the
        // network message.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertEquals(app.getString(R.string.failed_network_message), failedStartMessage());
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() {
        StartActivity activity = start(StartActivity.class, null);
        // Feeds the version string straight in instead of reading the store page; 99.0 is above
        // the installed 1.0.
        activity.new GetVersionCode().onPostExecute("99.0"); // as read from the store page
        // Yes on the update dialog opens this package's store entry and finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("market://details?id=rims.swocwl", nextStarted().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeVersionsCompareNumberByNumber() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "version-1");
        StartActivity activity = start(StartActivity.class, null); // installed: 1.0
        awaitNext(); // the start-up runs through first: the store page can't be read here
        // A non-numeric store version offers no update, and the guide is started once more.
        activity.new GetVersionCode().onPostExecute("Varies with device");
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Compared number by number, 1 and 0 match and the extra 1 makes 1.0.1 newer than 1.0, so
        // the update dialog shows.
        activity.new GetVersionCode().onPostExecute("1.0.1");
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateAppDialog);
    }

    /** Starts the app, reads its failure dialog and dismisses it. */
    private String failedStartMessage() {
        StartActivity activity = start(StartActivity.class, null);
        // The dialog only appears after the background request fails, so it is polled for.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
        // OK closes the app without starting anything else.
        dialog.findViewById(R.id.btnMessagetOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
        return message;
    }

    /** Waits for the next activity, letting the start-up's delayed posts run. */
    private Intent awaitNext() {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each check advances the looper 100 ms so the delays start-up posts can elapse.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (next[0] = nextStarted()) != null;
        });
        return next[0];
    }

    private static Term serverTerm(String termid) throws Exception {
        RUserGetInfoRequest request = new RUserGetInfoRequest();
        request.termid = termid;
        RUserGetInfoResponse info = request.post(RUserGetInfoResponse.class);
        // Fails unless the server holds exactly one term for the id.
        assertEquals(1, info.terms.length);
        return info.terms[0];
    }
}
