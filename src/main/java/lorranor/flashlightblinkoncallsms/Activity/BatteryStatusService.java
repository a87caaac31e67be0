/*
 * Watches battery-change broadcasts for as long as the service exists and switches the flash
 * alerts off by writing false to "ON_OFF_STATUS" in the "OPTIONS" preferences once the charge
 * falls below "MIN_BATTERY_LEVEL" percent. The receiver is registered in onCreate and unregistered
 * in onDestroy, so checks happen only between those two calls. Nothing here ever sets the flag
 * back to true.
 */
package lorranor.flashlightblinkoncallsms.Activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

/*
Runs while "battery saver mode" is on: turns the flash alerts off when the battery falls below the set level
 */
public class BatteryStatusService extends Service {
    private final BroadcastReceiver batteryReceiver = new BatteryLevelReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state at registration as well as every later change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class BatteryLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            final SharedPreferences prefs = getSharedPreferences("OPTIONS", Context.MODE_PRIVATE);

            // Integer percentage against the stored minimum (default 15): level 7 of scale 50
            // gives 700 / 50 = 14, below 15, so the alerts go off. Level 10 of 50 gives 20 and
            // changes nothing.
            if (level * 100 / scale < prefs.getInt("MIN_BATTERY_LEVEL", 15)) {
                prefs.edit().putBoolean("ON_OFF_STATUS", false).commit();
            }
        }
    }
}
