/*
 * Fills the history table with twelve reports and opens the send history from the home menu. It
 * checks that the first page holds the ten newest, then fakes a scroll to the end and checks that
 * the two oldest load below them. The AsyncTask executor is swapped twice. At first it runs each
 * page at once. Later it captures the next page's task, so the test decides when that page is read
 * relative to the list's layout.
 */
package rims.swocwl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rims.swocwl.models.HistoryDao;

/** The send history from the home menu: newest first, ten rows a page. */
public class SendHistoryDialogTest extends AppTestBase {

    @Test
    public void historyShowsNewestFirstAndLoadsNextPageAtTheEnd() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each page loads in order
        // A fixed base time so the rows lie exactly one minute apart; only their order matters.
        long start = 1_700_000_000_000L;
        for (int i = 0; i < 12; i++) { // one report a minute; the odd ones were not sent
            HistoryDao row = new HistoryDao();
            row.measureDate = start + i * 60_000L;
            row.depth = i + 0.5;
            // Even rows get a send date five seconds after measuring; odd rows get 0, which the
            // list shows as not sent.
            row.sendDate = i % 2 == 0 ? row.measureDate + 5_000L : 0;
            DatabaseHelper.getInst(app).getDao().create(row);
        }
        NavigationActivity home = start(NavigationActivity.class, new Intent(app, NavigationActivity.class));
        home.findViewById(R.id.btnSendHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.sentHistories);
        assertEquals(10, list.getCount());
        // Row 0 is i=11, the newest: odd, so it shows as not sent, with depth 11.5.
        assertRow(list, 0, start + 11 * 60_000L, "11.5", app.getString(R.string.history_not_sent));
        // Row 9 is i=2, the tenth newest, sent 5 s after measuring; i=1 and i=0 wait for the next
        // page.
        assertRow(list, 9, start + 2 * 60_000L, "2.5", time(start + 2 * 60_000L + 5_000L));

        Runnable[] nextPage = new Runnable[1];
        // From here on, the next page's task is held instead of run.
        ShadowPausedAsyncTask.overrideExecutor(task -> nextPage[0] = task);
        list.smoothScrollToPosition(9); // the user scrolls to the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        nextPage[0].run(); // the page is read while the list still shows ten rows
        // The changed bottom edge makes the layout actually run; the rows read are then shown once
        // the looper idles.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1); // and lays out
        shadowOf(Looper.getMainLooper()).idle();
        // 10 from the first page plus the two oldest.
        assertEquals(12, list.getCount());
        // Row 11 is i=0, the oldest: even, so it was sent 5 s after measuring.
        assertRow(list, 11, start, "0.5", time(start + 5_000L));
    }

    /**
     * Builds the row straight from the adapter, so rows off screen can be checked too.
     */
    private void assertRow(ListView list, int position, long measured, String depth, String sent) {
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(time(measured), text(row, R.id.history_measure_date));
        assertEquals(depth, text(row, R.id.history_depth));
        assertEquals(sent, text(row, R.id.history_send_date));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String time(long millis) {
        // Uses the app's time_format with the default locale, the format the list rows are
        // expected to use.
        return new SimpleDateFormat(app.getString(R.string.time_format), Locale.getDefault()).format(new Date(millis));
    }
}
