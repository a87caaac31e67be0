/*
 * Runs the service under Robolectric, feeds it battery broadcasts and reads the shared "OPTIONS"
 * preferences. It checks that the alert flag is cleared only below the stored minimum and that the
 * service stops reacting once destroyed.
 */
package lorranor.flashlightblinkoncallsms.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE);

    /**
     * Sends the battery broadcast, then idles the main looper so the receiver has run before the
     * caller asserts.
     */
    private void batteryAt(int level, int scale) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void turnsTheAlertsOffBelowTheSetLevelWhileItRuns() {
        prefs.edit().putBoolean("ON_OFF_STATUS", true).putInt("MIN_BATTERY_LEVEL", 15).commit();
        final ServiceController<BatteryStatusService> service =
                Robolectric.buildService(BatteryStatusService.class).create().startCommand(0, 1);

        // 10 of 50 is 20 percent, above the minimum of 15, so the flag must stay true.
        batteryAt(10, 50);
        assertTrue(prefs.getBoolean("ON_OFF_STATUS", false));
        // 7 of 50 is 14 percent, below 15, so the flag must now be false.
        batteryAt(7, 50);
        assertFalse(prefs.getBoolean("ON_OFF_STATUS", true));

        // The flag is reset before destroy so the last assertion can show the receiver is gone:
        // even 1 percent leaves it true.
        prefs.edit().putBoolean("ON_OFF_STATUS", true).commit();
        service.destroy();
        batteryAt(1, 100);
        assertTrue(prefs.getBoolean("ON_OFF_STATUS", false));
    }
}
