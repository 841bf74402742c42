/*
 * Drives the app under Robolectric: starts the gauge server on port 8180, gives the device an id,
 * grants the permissions the manifest requests, then launches the launcher activity. Each pass
 * sets up one activity and idles the main looper until it starts another or 10 seconds pass. It
 * then prints the activity's title and shown texts and saves PNGs of its window and any showing
 * dialog. The loop ends when no next activity starts, and the server is stopped either way.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import gaugeserver.GaugeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host for the start command: Robolectric plays the device. It starts the gauge server stand-in
 * on the app's default server address, then the app from its manifest's launcher with the
 * permissions it asks granted, and follows it from screen to screen while the app runs through
 * start-up; for each screen it prints the activity and its visible texts and writes a PNG under
 * target/screens/. It does the host's part only: the app's own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final long SETTLE_MILLIS = 10000;

    @Test
    public void run() throws Exception {
        GaugeServer server = GaugeServer.start(8180, null, null);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device");
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int screen = 1; intent != null; screen++) {
                Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
                intent = settle(app);
                show(activity, screen);
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Lets the app run until it starts another activity, or for a while when it doesn't.
     */
    private static Intent settle(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(Activity activity, int screen) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen " + screen + ": " + activity.getClass().getName()
                + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        for (String text : texts(root, new ArrayList<String>())) {
            System.out.println("    " + text);
        }
        write(root, screen + "-" + name + ".png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            System.out.println("  dialog:");
            for (String text : texts(dialogRoot, new ArrayList<String>())) {
                System.out.println("    " + text);
            }
            write(dialogRoot, screen + "-" + name + "-dialog.png");
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }

    private static void write(View root, String fileName) throws Exception {
        // A window not laid out yet is skipped, since Bitmap.createBitmap rejects a zero width or
        // height.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, fileName);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  picture: " + file.getPath());
    }
}
