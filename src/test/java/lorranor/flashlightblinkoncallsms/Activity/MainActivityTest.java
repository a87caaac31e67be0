/*
 * Drives MainActivity under Robolectric and checks what it stores in the "OPTIONS" preferences and
 * shows in its views. The tests cover the defaults, the checkboxes, the seek bars, the permission
 * requests, the footer's on/off switch, the test blinks, the battery saver service and leaving the
 * screen. Permission requests are answered by hand through the shadow activity, in the order
 * CAMERA, READ_PHONE_STATE, RECEIVE_SMS. Torch switches are counted by a camera shadow that
 * records every flash mode set.
 */
package lorranor.flashlightblinkoncallsms.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lorranor.flashlightblinkoncallsms.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Opened on the same application as the activity, so it sees every value the activity commits.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("OPTIONS", 0);

    /**
     * setup() takes the activity through create, start and resume. Each call gives a new activity
     * over the same preferences, which lets a test check that values survive reopening.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so checkbox state can be
     * compared with R.drawable ids.
     */
    private static int image(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTheDefaults() {
        final MainActivity activity = open();

        // With empty preferences the labels show these defaults, and every checkbox is checked.
        assertEquals("5", text(activity, R.id.tv_flashes_per_interval_indicator));
        assertEquals("50", text(activity, R.id.tv_flashing_speed_indicator));
        assertEquals("3", text(activity, R.id.tv_flashes_per_message_indicator));
        assertEquals("15%", text(activity, R.id.tv_battery_min_level_indicator));
        assertEquals("OFF", text(activity, R.id.tv_on_off_status_indicator));
        assertEquals("Tap to turn on", text(activity, R.id.tv_on_off_status_text));
        for (int id : new int[]{R.id.checkbox_normal_mode, R.id.checkbox_vibrate_mode, R.id.checkbox_silent_mode,
                R.id.checkbox_messages, R.id.checkbox_battery_saver_mode}) {
            assertEquals(R.drawable.checkbox_checked, image(activity, id));
        }
    }

    @Test
    public void checkboxesFlipTheirSetting() {
        final MainActivity activity = open();
        final int[] ids = {R.id.checkbox_normal_mode, R.id.checkbox_vibrate_mode, R.id.checkbox_silent_mode,
                R.id.checkbox_messages};
        final String[] keys = {"NORMAL_MODE", "VIBRATE_MODE", "SILENT_MODE", "MESSAGES_MODE"};

        // For each checkbox, one click must store false and show the unchecked image, and a second
        // click must restore both.
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            assertFalse(keys[i], prefs.getBoolean(keys[i], true));
            assertEquals(R.drawable.checkbox_unchecked, image(activity, ids[i]));
            activity.findViewById(ids[i]).performClick();
            assertTrue(keys[i], prefs.getBoolean(keys[i], false));
            assertEquals(R.drawable.checkbox_checked, image(activity, ids[i]));
        }
    }

    @Test
    public void seekBarsStoreAndShowTheirValues() {
        MainActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.sb_flashes_per_interval)).setProgress(8);
        ((SeekBar) activity.findViewById(R.id.sb_flashing_speed)).setProgress(127);
        ((SeekBar) activity.findViewById(R.id.sb_flashes_per_message)).setProgress(7);
        ((SeekBar) activity.findViewById(R.id.sb_tv_battery_min_level)).setProgress(30);

        assertEquals(8, prefs.getInt("FLASHES_PER_INTERVAL", 0));
        // Progress 127 on the speed bar is expected back as 120 in both the preference and the
        // label, while the other bars keep their exact values.
        assertEquals(120, prefs.getInt("FLASHING_SPEED", 0));
        assertEquals(7, prefs.getInt("FLASHES_PER_MESSAGE", 0));
        assertEquals(30, prefs.getInt("MIN_BATTERY_LEVEL", 0));
        // The freshly opened activity must read the same values back from the preferences on
        // start.
        for (MainActivity shown : new MainActivity[]{activity, open()}) {
            assertEquals("8", text(shown, R.id.tv_flashes_per_interval_indicator));
            assertEquals("120", text(shown, R.id.tv_flashing_speed_indicator));
            assertEquals("7", text(shown, R.id.tv_flashes_per_message_indicator));
            assertEquals("30%", text(shown, R.id.tv_battery_min_level_indicator));
        }
    }

    /**
     * The permissions are expected in exactly this order, one request at a time.
     */
    private static final String[] PERMISSIONS_IN_TURN =
            {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS};

    /* Answers each pending permission request in turn as the system's dialog does */
    private static void answerAll(MainActivity activity, int result) {
        // Each pending request is the system's permission activity started for a result. The loop
        // checks which permission it names, grants it in the shadow application when asked to, and
        // then returns a result carrying that permission and its grant code, as the dialog would.
        for (String permission : PERMISSIONS_IN_TURN) {
            final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            final String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertEquals(permission, names[0]);
            if (result == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        }
        // After the three answers, no further request may be waiting.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void permissionsAreAskedInTurnAndTheFooterTurnsOnAndOffOnceTheyAreGranted() {
        final MainActivity activity = open();
        answerAll(activity, PackageManager.PERMISSION_DENIED);
        // Opening asks for all three permissions, and each of the three denials must show one
        // toast.
        assertEquals("no request was turned away", 3, ShadowToast.shownToastCount());

        // A footer tap while permissions are missing asks again in the same order. After the
        // second round of denials, no flags are stored and the status stays OFF.
        activity.findViewById(R.id.layout_footer).performClick();
        answerAll(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(prefs.contains("CAMERA_PERMISSION"));
        assertFalse(prefs.contains("ON_OFF_STATUS"));
        assertEquals("OFF", text(activity, R.id.tv_on_off_status_indicator));

        activity.findViewById(R.id.layout_footer).performClick();
        // Granting stores one true flag per permission. Only the next tap turns the alerts on and
        // changes both labels.
        answerAll(activity, PackageManager.PERMISSION_GRANTED);
        for (String key : new String[]{"CAMERA_PERMISSION", "READ_PHONE_STATE_PERMISSION", "SMS_RECEIVE_PERMISSION"}) {
            assertTrue(key, prefs.getBoolean(key, false));
        }
        activity.findViewById(R.id.layout_footer).performClick();
        assertTrue(prefs.getBoolean("ON_OFF_STATUS", false));
        assertEquals("ON", text(activity, R.id.tv_on_off_status_indicator));
        assertEquals("Tap to turn off", text(activity, R.id.tv_on_off_status_text));

        // A further tap turns the alerts back off.
        activity.findViewById(R.id.layout_footer).performClick();
        assertFalse(prefs.getBoolean("ON_OFF_STATUS", true));
        assertEquals("OFF", text(activity, R.id.tv_on_off_status_indicator));

        // Granted in the system settings: no flag is stored, yet one tap turns it on
        prefs.edit().clear().commit();
        // The three permissions granted above stay granted in the shadow application, even though
        // the preferences were cleared.
        final MainActivity grantedInSettings = open();
        grantedInSettings.findViewById(R.id.layout_footer).performClick();
        assertTrue(prefs.getBoolean("ON_OFF_STATUS", false));
    }

    @Test
    public void permissionMessageShowsTheRationaleAndAsksAgainOnClick() {
        // With a rationale due for the camera, opening shows the message box. Tapping it hides the
        // box and requests the camera permission again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        final MainActivity activity = open();
        final View messageBox = activity.findViewById(R.id.layout_message_box);
        assertEquals(View.VISIBLE, messageBox.getVisibility());
        assertEquals("Camera permission is required.", text(activity, R.id.tv_permission_message));

        messageBox.performClick();
        assertEquals(View.GONE, messageBox.getVisibility());
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /* Robolectric keeps no count of the torch switches: this shadow does */
    @Implements(Camera.class)
    public static class TorchShadow extends ShadowCamera {
        /**
         * Static, so it collects switches from every camera the activity opens. assertBlinks
         * clears it, and the test clears it before clicking. last keeps the most recent camera's
         * shadow so its release can be checked.
         */
        static final List<String> switches = new ArrayList<>();
        static TorchShadow last;

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters params) {
            super.setParameters(params);
            switches.add(params.getFlashMode());
            last = this;
        }
    }

    /* Waits for the blinks queued so far */
    private static void assertBlinks(int times) throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so when the latch task runs,
        // every blink queued before it has finished. The await gives up after 10 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Each blink is two switches, one to torch mode and one away from it. Four blinks give
        // four torch entries and eight in all.
        assertEquals(times, Collections.frequency(TorchShadow.switches, Camera.Parameters.FLASH_MODE_TORCH));
        assertEquals(2 * times, TorchShadow.switches.size());
        assertTrue(TorchShadow.last.isReleased());
        TorchShadow.switches.clear();
    }

    @Test
    @Config(shadows = TorchShadow.class)
    public void testCallAndTestMessagesBlinkTheSetNumberOfTimesOnceTheCameraIsGranted() throws InterruptedException {
        // 4 flashes for a call, 2 for a message, and a speed of 100.
        prefs.edit().putInt("FLASHES_PER_INTERVAL", 4).putInt("FLASHING_SPEED", 100)
                .putInt("FLASHES_PER_MESSAGE", 2).commit();
        final MainActivity activity = open();
        TorchShadow.switches.clear();
        // Without the camera permission, neither test button may touch the torch.
        activity.findViewById(R.id.tv_test_call).performClick();
        activity.findViewById(R.id.tv_test_messages).performClick();
        assertTrue(TorchShadow.switches.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final long start = System.currentTimeMillis();
        activity.findViewById(R.id.tv_test_call).performClick();
        // The click must return before 8 * 100 ms, yet the four blinks must take at least that
        // long once done, so they run off the main thread.
        assertTrue("the screen waited for the blinks", System.currentTimeMillis() - start < 8 * 100);
        assertBlinks(4);
        assertTrue(System.currentTimeMillis() - start >= 8 * 100);
        activity.findViewById(R.id.tv_test_messages).performClick();
        assertBlinks(2);
    }

    @Test
    public void batterySaverCheckboxStopsAndStartsTheService() {
        final MainActivity activity = open();
        // The battery saver box is checked by default, so opening starts BatteryStatusService.
        assertEquals(BatteryStatusService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Unchecking stops the service and shows the unchecked image. Checking again starts it
        // once more.
        activity.findViewById(R.id.checkbox_battery_saver_mode).performClick();
        assertEquals(BatteryStatusService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.checkbox_unchecked, image(activity, R.id.checkbox_battery_saver_mode));

        activity.findViewById(R.id.checkbox_battery_saver_mode).performClick();
        assertEquals(BatteryStatusService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backArrowAndBackKeyFinish() {
        final MainActivity activity = open();
        // Both the back arrow and the back key must finish the activity.
        activity.findViewById(R.id.ic_back).performClick();
        assertTrue(activity.isFinishing());

        final MainActivity other = open();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
