/*
 * Tests for BS as the app uses it. One test checks that a master load against an unreachable
 * server keeps the gauges, masters and terminal, also after a restart. One checks that the cache
 * keeps objects by class and optional key across clear and restart. One checks that localized
 * gauge names fall back to English. Each restart clears the static sIns by reflection so that
 * getIns builds a fresh instance.
 */
package rims.swocwl.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import jp.solnono.rimsdao.DTO.Gauge;
import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.util.ICallback;
import jp.solnono.rimsdao.util.JsonUtil;

import org.junit.Test;

import rims.swocwl.AppTestBase;
import rims.swocwl.utils.BSUtils;

public class BSTest extends AppTestBase {

    @Test
    public void loadMasterKeepsTerminalAndMastersWhenTheServerIsDown() throws Exception {
        BS bs = BS.getIns(app);
        registerOnServer(TERMINAL);
        loadMaster(bs);
        assertTrue(bs.isUserExisted);
        // Records the gauge count from the good load so the failed load can be compared against
        // it.
        int gauges = bs.mWaterGauges.size();
        assertTrue(gauges > 0);

        BSServer down = new BSServer();
        // Port 0 binds a free port, and the socket closes when the try ends, so nothing listens at
        // the address the server is given.
        try (ServerSocket socket = new ServerSocket(0)) {
            down.address = "http://localhost:" + socket.getLocalPort();
        }
        bs.updateServer(down);
        loadMaster(bs);
        assertEquals(gauges, bs.mWaterGauges.size());
        assertFalse(bs.mMasterWaters.isEmpty());
        BS next = restarted(); // the next start reads them from the cache
        assertEquals(gauges, next.mWaterGauges.size());
        assertEquals(TERMINAL, next.sTerm.getTermid());
    }

    @Test
    public void cacheKeepsObjectsByClassAndKeyAcrossClearAndRestart() throws Exception {
        BS bs = BS.getIns(app);
        assertNull(bs.loadCache(Term.class));
        Term term = new Term();
        term.setTermid("t-9");
        bs.saveCache(term);
        bs.saveCache(JsonUtil.fromJson("[{\"id\":\"G9\",\"type\":1}]", Gauge[].class), "water");
        // Saved under the key "water", the gauges are not found without that key: keyed and
        // unkeyed entries are kept apart.
        assertNull(bs.loadCache(Gauge[].class));
        bs.clear();
        // After clear, the test expects sTerm to hold the term saved to the cache above.
        assertEquals("t-9", bs.sTerm.getTermid());

        BS next = restarted();
        assertEquals("G9", next.loadCache(Gauge[].class, "water")[0].getId());
        next.clearCache(Term.class);
        next.clearCache(Gauge[].class, "water");
        assertNull(next.loadCache(Term.class));
        assertNull(next.loadCache(Gauge[].class, "water"));
    }

    @Test
    public void namesFollowTheAppLanguageWithEnglishAsFallback() {
        BS bs = BS.getIns(app);
        Gauge gauge = JsonUtil.fromJson("{\"name_en\":\"River\",\"name_jp\":\"\",\"name_na\":\"Kali\"}", Gauge.class);
        // Locale th is expected to take name_na, while an empty name_jp and locale in both fall
        // back to name_en.
        bs.sLocale = "th";
        assertEquals("Kali", BSUtils.callFunc(app, gauge, "getName"));
        bs.sLocale = "ja"; // empty Japanese name
        assertEquals("River", BSUtils.callFunc(app, gauge, "getName"));
        bs.sLocale = "in";
        assertEquals("River", BSUtils.callFunc(app, gauge, "getName"));
    }

    /** Runs LoadMaster; its callback must run once, on the main thread. */
    private void loadMaster(BS bs) {
        // One-element arrays let the anonymous callback update these counters, since it can only
        // capture effectively final locals.
        int[] calls = {0};
        boolean[] onMain = {false};
        bs.new LoadMaster(app, new ICallback() {
            @Override
            public Object run(Object... params) {
                calls[0]++;
                // Records the thread of the last call, so a call from a worker thread would fail
                // the check below.
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                return null;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> calls[0] > 0);
        // Running whatever is still posted to the main looper lets a second callback show up in
        // the count before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
        assertTrue(onMain[0]);
    }

    /** A new instance, as a new process makes it. */
    private BS restarted() throws Exception {
        Field instance = BS.class.getDeclaredField("sIns");
        instance.setAccessible(true);
        // The first null is the receiver, which a static field ignores; the second resets sIns so
        // the next getIns creates a new instance.
        instance.set(null, null);
        return BS.getIns(app);
    }
}
