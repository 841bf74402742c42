/*
 * Restarts the app by clearing the BS model, scheduling StartActivity through an alarm and ending
 * the process; when a process starts, it cancels a pending StartActivity launch built with the
 * same request code.
 */
package rims.swocwl;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import rims.swocwl.models.BS;

public class BSVNApp extends Application {

    /**
     * Restart app
     * @param context
     */
    public static void restartApp(Context context){
        BS.getIns(context).clear();
        
        Intent mStartActivity = new Intent(context, StartActivity.class);
        // The process id serves as the request code; onCreate builds the same kind of
        // PendingIntent with its own process's id and cancels it.
        int mPendingIntentId = android.os.Process.myPid();
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm outlives the process ended by System.exit below and starts StartActivity about
        // 100 ms later in a new process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent mStartActivity = new Intent(this, StartActivity.class);
        int mPendingIntentId = android.os.Process.myPid();
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.cancel(mPendingIntent);
    }
}
