package rims.swocwl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import gaugeserver.GaugeServer;
import jp.solnono.rimsdao.DTO.Term;
import jp.solnono.rimsdao.model.RBaseRequest;
import jp.solnono.rimsdao.model.RUploadBaseRequest;
import jp.solnono.rimsdao.model.user.RUserRegisterRequest;
import jp.solnono.rimsdao.model.user.RUserRegisterResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rims.swocwl.models.BS;

/**
 * Runs the app under Robolectric against the gauge server stand-in on the app's default server
 * address; each test starts from a fresh model and database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String TERMINAL = "terminal-1";
    protected static GaugeServer sServer;
    protected Application app;

    @BeforeClass
    public static void startServer() {
        sServer = GaugeServer.start(8180, null, null);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUpApp() throws Exception {
        resetStatic(BS.class, "sIns");
        resetStatic(DatabaseHelper.class, "sInst");
        RBaseRequest.sBaseUrl = RUploadBaseRequest.sBaseUrl = sServer.getBaseUrl();
        RBaseRequest.bsUsernamePassword = RUploadBaseRequest.bsUsernamePassword = "";
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, TERMINAL);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /**
     * Waits for background tasks still running (a map's gauge fetches), so that their results are
     * posted within this test and dropped with its main looper, not run in the next test.
     */
    @After
    public void tearDownApp() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        BS bs = BS.getIns(null);
        if (bs != null) {
            bs.stopPollingMessage();
            bs.stopSendMessage();
        }
    }

    private static void resetStatic(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Idles the main looper until the condition holds, while background tasks and the server run.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Registers a terminal on the server through the app's own request.
     */
    protected static Term registerOnServer(String termid) throws Exception {
        Term term = new Term();
        term.setTermid(termid);
        term.setUsername("user");
        RUserRegisterRequest request = new RUserRegisterRequest();
        request.user = term;
        return request.post(RUserRegisterResponse.class).term;
    }

    protected static <T extends Activity> T start(Class<T> clazz, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(clazz, intent);
        return controller.setup().get();
    }

    /**
     * The activity the app started last, or null.
     */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
