/*
 * A started service that, when created, readies persistence if the config allows it. It then sets
 * a repeating wakeup alarm that broadcasts CMD_START to MTBackgroundTimer, and it cancels that
 * alarm when destroyed.
 */
package com.brilario.mt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.brilario.mt.controller.NotificationHelper;
import com.brilario.mt.controller.NotificationHelper.MessageType;

public class MTServiceStarter extends Service {
    
    /**
     * Both values are in milliseconds: the first alarm fires 20 s after start, then every 20 s.
     */
    public static final int INTERVAL = 20 * 1000;
    public final static int FIRST_RUN = 20 * 1000;
    /**
     * Must match between startService and onDestroy, or the cancel would not find the alarm's
     * PendingIntent.
     */
    int REQUEST_CODE = 11223344;
    AlarmManager alarmManager;
    
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        startService();
    }
    
    /**
     * PendingIntent matching ignores extras, so this intent without "cmd" still matches the
     * scheduled one and cancels it.
     */
    @Override
    public void onDestroy() {
        if (alarmManager != null) {
            final Intent intent = new Intent(this, MTBackgroundTimer.class);
            final PendingIntent pintent = PendingIntent.getBroadcast(this, REQUEST_CODE, intent, 0);
            alarmManager.cancel(pintent);
        }
    }
    
    private void startService() {
        try {
            // initialize persistence if not yet ready and init on boot is allowed
            if (!MT.isReady() && "true".equals(MT.config().getValue("can_init_on_boot"))) {
                MT.initPersistenceManager();
            }
            if (MT.isReady()) {
                NotificationHelper.getInst().notify(MessageType.NORMAL_NO_ACTION);
            }
            
            // Sends to the same receiver as start() and stop(). Because setRepeating replaces an
            // alarm with an equal PendingIntent, recreating the service does not stack alarms.
            final Intent intent = new Intent(this, MTBackgroundTimer.class);
            intent.putExtra("cmd", MTBackgroundTimer.CMD_START);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, intent, 0);
            // Sets a default image folder, "mobtrade" under the public Pictures directory, only
            // when none is configured.
            if (MT.config().getImgDirPath() == null) {
                MT.config().setImgDirPath(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)
                        + "/mobtrade");
            }
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the timer also
            // runs while the device sleeps.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + FIRST_RUN, INTERVAL, pendingIntent);
            
            NotificationHelper.getInst().notify(MessageType.START_SERVICE);
        } catch (final Throwable t) {
            // Any failure is only logged. If it happens before setRepeating, no alarm is scheduled
            // for this service instance.
            Log.e("MOBTRADE", t.getMessage(), t);
        }
    }
}
