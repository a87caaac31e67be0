/*
 * Settings screen for blinking the camera flash on incoming calls and SMS. It loads the stored
 * options from the "OPTIONS" preferences into checkboxes, seek bars and an on/off footer, and
 * writes each change back to the same keys. On creation it prepares two interstitial ads and then
 * runs a chain of runtime permission checks: camera, then phone state, then SMS. The camera and
 * phone-state answers each start the next check. Test taps set a flash count and a delay, then
 * queue one shared FlashBlinkTask on AsyncTask's serial executor, which opens the camera, toggles
 * the torch through flipFlash and releases the camera.
 */
package lorranor.flashlightblinkoncallsms.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import lorranor.flashlightblinkoncallsms.R;

/**
 * Most state lives in fields that several paths share: the preferences and their editor, the views
 * found in initializeComponents, and the flash count, delay and camera handle that the blink task
 * reads.
 */
public class MainActivity extends Activity {
    /**
     * Static, so the handle is not tied to one activity instance. Only FlashBlinkTask assigns it:
     * it holds the result of Camera.open and is set back to null after release.
     */
    private static Camera cam = null;
    /**
     * Facebook interstitial. showFBInterestial replaces it with a new, loading instance each time
     * one is shown.
     */
    InterstitialAd interstitialAd;
    /**
     * AdMob interstitial, built once in onCreate. Its listener reloads it after each close.
     */
    com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;
    /**
     * Parameters read from the opened camera. flipFlash changes the flash mode on this object and
     * then pushes it back with setParameters.
     */
    private Camera.Parameters params;
    /**
     * Records whether flipFlash last chose torch or off. The blink loop flips twice per pass, so
     * after every pass it is back at the value it started with.
     */
    private boolean isLighOn;
    private RelativeLayout footer;
    private RelativeLayout messageBox;
    /**
     * Number of on/off pairs for the next blink. It is set by makeCallFlashTest or
     * makeMessageFlashTest just before the task is queued.
     */
    private int flashCount;
    /**
     * Length in milliseconds of each on phase and each off phase.
     */
    private int flashSleep;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Values used when a key is absent from preferences. They seed both the seek bars and the test
     * blinks.
     */
    private final int DEFAULT_FLASHES_PER_INTERVAL = 5;
    private final int DEFAULT_FLASHES_PER_MESSAGE = 3;
    private final int DEFAULT_FLASHING_SPEED = 50;
    /**
     * Request codes; onRequestPermissionsResult switches on them to tell which answer arrived.
     */
    private final int PERMISSIONS_READ_PHONE_STATE = 300;
    private final int PERMISSIONS_REQUEST_CAMERA = 100;
    private final int PERMISSIONS_REQUEST_SMS_RECEIVE = 200;

    private ImageView checkboxNormalMode;
    private ImageView checkboxVibrateMode;
    private ImageView checkboxSilentMode;
    private ImageView checkboxMessages;
    private ImageView checkboxBatterySaverMode;

    private TextView tvOnOffStatus;
    private TextView tvOnOffStatusIndicator;
    private TextView tvPermissionMessage;
    private TextView tvFlashesPerIntervalIndicator;
    private TextView tvFlashingSpeedIndicator;
    private TextView tvFlashesPerMessageIndicator;
    private TextView tvMinBatteryLevelIndicator;

    /**
     * Footer backgrounds for the off and on states.
     */
    private int colorOff = Color.parseColor("#FF6666");
    private int colorOn = Color.parseColor("#66CC66");


    /**
     * First link of the permission chain. If the camera is already granted, the chain moves
     * straight on to phone state. If a rationale should be shown, the message box appears and the
     * chain pauses until it is tapped. Otherwise the system dialog opens, and its answer arrives
     * in onRequestPermissionsResult.
     */
    private void checkForCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                messageBox.setOnClickListener(new CameraPermissionClickListener());
                showPermissionMessage("Camera permission is required.");

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);
            }

        } else {
            checkForReadPhoneStatePermission();
        }
    }

    /**
     * Second link, with the same three outcomes as the camera check. When phone state is already
     * granted, it continues to the SMS check.
     */
    private void checkForReadPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                messageBox.setOnClickListener(new PhoneStatePermissionClickListener());
                showPermissionMessage("Phone permission is required.");

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSIONS_READ_PHONE_STATE);
            }

        } else {
            checkForSMSReceivePermission();
        }
    }

    /**
     * Last link of the chain. When SMS is already granted, nothing further happens.
     */
    private void checkForSMSReceivePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
                messageBox.setOnClickListener(new SmsPermissionClickListener());
                showPermissionMessage("SMS permission is required.");

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS},
                        PERMISSIONS_REQUEST_SMS_RECEIVE);
            }

        }
    }

    /**
     * Switches the torch to the opposite of isLighOn. It needs cam and params set, so it is only
     * called inside FlashBlinkTask, between open and release. Example: starting from false, the
     * first call turns the torch on and the second turns it off.
     */
    private void flipFlash() {
        if (this.isLighOn) {
            this.params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(params);
            this.isLighOn = false;

        } else {
            this.params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(params);
            this.isLighOn = true;
        }
    }

    /**
     * Reverse of showPermissionMessage. The rationale click listeners call it just before asking
     * the system again.
     */
    private void hidePermissionMessage() {
        final Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        messageBox.startAnimation(a);
        messageBox.setVisibility(View.GONE);

    }

    /*
    Create the Admob full screen Ad; it reloads itself when closed
     */
    private com.google.android.gms.ads.InterstitialAd createAdmobFullAd() {
        // The ad unit id comes from a string resource.
        com.google.android.gms.ads.InterstitialAd mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                // Loading again here means that the next ShowGoogleInterstitial call can find a
                // ready ad.
                loadAdmobAd();
            }
        });

        return mInterstitialAd;
    }

    //Request a new Admob Ad
    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous, so isLoaded stays false until the request completes.
        mInterstitialAdMob.loadAd(adRequest);
    }

    private void ShowGoogleInterstitial() {
        // If no ad has finished loading, the call does nothing, so callers need no check of their
        // own.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }


    /**
     * Must run after setContentView because it looks up views. It binds every control, restores
     * the stored values, attaches listeners and finally starts the permission chain.
     */
    private void initializeComponents() {
        // Both calls use the same name, so the editor's writes are visible to later reads through
        // prefs.
        prefs = getSharedPreferences("OPTIONS", Context.MODE_PRIVATE);
        prefsEditor = getSharedPreferences("OPTIONS", Context.MODE_PRIVATE).edit();
        final ImageView backButton = (ImageView) findViewById(R.id.ic_back);
        int value;
        final TextView tvEnableFlash = (TextView) findViewById(R.id.tv_enable_flash);
        final TextView tvNormalMode = (TextView) findViewById(R.id.tv_normal_mode);
        final TextView tvVibrateMode = (TextView) findViewById(R.id.tv_vibrate_mode);
        final TextView tvSilentMode = (TextView) findViewById(R.id.tv_silent_mode);
        final TextView tvBatterySaverMode = (TextView) findViewById(R.id.tv_battery_saver_mode);
        final TextView tvFlashesPerInterval = (TextView) findViewById(R.id.tv_flashes_per_interval);
        final TextView tvFlashingSpeed = (TextView) findViewById(R.id.tv_flashing_speed);
        final TextView tvMessages = (TextView) findViewById(R.id.tv_messages);
        final TextView tvFlashesPerMessage = (TextView) findViewById(R.id.tv_flashes_per_message);
        final TextView tvBatteryMinLevel = (TextView) findViewById(R.id.tv_battery_min_level);
        final TextView tvTestCall = (TextView) findViewById(R.id.tv_test_call);
        tvTestCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Below API 23 permissions come with installation, so the test runs at once. From
                // API 23 on, it runs only if camera access is recorded or granted; otherwise the
                // tap does nothing.
                if (!shouldAskPermission()) {
                    makeCallFlashTest();
                } else if (isPermissionAccepted("CAMERA_PERMISSION", Manifest.permission.CAMERA)) {
                    makeCallFlashTest();

                }
            }
        });
        final TextView tvTestMessages = (TextView) findViewById(R.id.tv_test_messages);
        tvTestMessages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!shouldAskPermission()) {
                    makeMessageFlashTest();
                } else if (isPermissionAccepted("CAMERA_PERMISSION", Manifest.permission.CAMERA)) {
                    makeMessageFlashTest();
                }
            }
        });
        tvFlashesPerIntervalIndicator = (TextView) findViewById(R.id.tv_flashes_per_interval_indicator);
        tvFlashingSpeedIndicator = (TextView) findViewById(R.id.tv_flashing_speed_indicator);
        tvFlashesPerMessageIndicator = (TextView) findViewById(R.id.tv_flashes_per_message_indicator);
        tvMinBatteryLevelIndicator = (TextView) findViewById(R.id.tv_battery_min_level_indicator);
        tvOnOffStatus = (TextView) findViewById(R.id.tv_on_off_status_text);
        tvOnOffStatusIndicator = (TextView) findViewById(R.id.tv_on_off_status_indicator);
        // The font is loaded once from assets and shared by every label below.
        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/232mkm.ttf");
        tvEnableFlash.setTypeface(typeface);
        tvNormalMode.setTypeface(typeface);
        tvVibrateMode.setTypeface(typeface);
        tvSilentMode.setTypeface(typeface);
        tvFlashesPerInterval.setTypeface(typeface);
        tvFlashesPerIntervalIndicator.setTypeface(typeface);
        tvFlashingSpeed.setTypeface(typeface);
        tvFlashingSpeedIndicator.setTypeface(typeface);
        tvMessages.setTypeface(typeface);
        tvFlashesPerMessage.setTypeface(typeface);
        tvFlashesPerMessageIndicator.setTypeface(typeface);
        tvOnOffStatus.setTypeface(typeface);
        tvOnOffStatusIndicator.setTypeface(typeface);
        tvTestCall.setTypeface(typeface);
        tvTestMessages.setTypeface(typeface);
        tvBatterySaverMode.setTypeface(typeface);
        tvBatteryMinLevel.setTypeface(typeface);
        tvMinBatteryLevelIndicator.setTypeface(typeface);
        checkboxNormalMode = (ImageView) findViewById(R.id.checkbox_normal_mode);
        checkboxVibrateMode = (ImageView) findViewById(R.id.checkbox_vibrate_mode);
        checkboxSilentMode = (ImageView) findViewById(R.id.checkbox_silent_mode);
        checkboxMessages = (ImageView) findViewById(R.id.checkbox_messages);
        checkboxBatterySaverMode = (ImageView) findViewById(R.id.checkbox_battery_saver_mode);

        // Every mode flag defaults to true, so a fresh install shows all boxes checked.
        final boolean normalMode = prefs.getBoolean("NORMAL_MODE", true);
        final boolean vibrateMode = prefs.getBoolean("VIBRATE_MODE", true);
        final boolean silentMode = prefs.getBoolean("SILENT_MODE", true);
        final boolean messagesMode = prefs.getBoolean("MESSAGES_MODE", true);
        final boolean batterySaverMode = prefs.getBoolean("BATTERY_SAVER_MODE", true);

        if (normalMode) {
            checkboxNormalMode.setImageResource(R.drawable.checkbox_checked);
        } else {
            checkboxNormalMode.setImageResource(R.drawable.checkbox_unchecked);
        }

        if (vibrateMode) {
            checkboxVibrateMode.setImageResource(R.drawable.checkbox_checked);
        } else {
            checkboxVibrateMode.setImageResource(R.drawable.checkbox_unchecked);
        }

        if (silentMode) {
            checkboxSilentMode.setImageResource(R.drawable.checkbox_checked);
        } else {
            checkboxSilentMode.setImageResource(R.drawable.checkbox_unchecked);
        }

        if (messagesMode) {
            checkboxMessages.setImageResource(R.drawable.checkbox_checked);
        } else {
            checkboxMessages.setImageResource(R.drawable.checkbox_unchecked);
        }

        // Runs on every creation, so the service's running state follows the stored flag each time
        // the screen opens. The default of true starts the service on first launch.
        if (batterySaverMode) {
            final Intent intent = new Intent(this, BatteryStatusService.class);
            this.startService(intent);
            checkboxBatterySaverMode.setImageResource(R.drawable.checkbox_checked);

        } else {
            final Intent intent = new Intent(this, BatteryStatusService.class);
            this.stopService(intent);
            checkboxBatterySaverMode.setImageResource(R.drawable.checkbox_unchecked);
        }

        // Interval Flashes seekbar
        final SeekBar seekBarFlashesPerInterval = (SeekBar) findViewById(R.id.sb_flashes_per_interval);
        // The listener is attached only after setProgress. That way, restoring the stored value
        // does not trigger a preference write. With no stored value, the bar and label show 5.
        value = prefs.getInt("FLASHES_PER_INTERVAL", DEFAULT_FLASHES_PER_INTERVAL);
        seekBarFlashesPerInterval.setProgress(value);
        tvFlashesPerIntervalIndicator.setText("" + value);
        seekBarFlashesPerInterval.setOnSeekBarChangeListener(new IntervalFlashesSeekListener());

        // Flashing speed seekbar
        final SeekBar seekBarFlashingSpeed = (SeekBar) findViewById(R.id.sb_flashing_speed);
        // With no stored value, the bar starts at 50.
        value = prefs.getInt("FLASHING_SPEED", DEFAULT_FLASHING_SPEED);
        seekBarFlashingSpeed.incrementProgressBy(10);
        seekBarFlashingSpeed.setProgress(value);
        tvFlashingSpeedIndicator.setText("" + value);
        seekBarFlashingSpeed.setOnSeekBarChangeListener(new FlashingSpeedSeekListener());

        //Message Flashes seekbar
        final SeekBar seekBarFlashesPerMessage = (SeekBar) findViewById(R.id.sb_flashes_per_message);
        // With no stored value, the bar starts at 3.
        value = prefs.getInt("FLASHES_PER_MESSAGE", DEFAULT_FLASHES_PER_MESSAGE);
        seekBarFlashesPerMessage.setProgress(value);
        tvFlashesPerMessageIndicator.setText("" + value);
        seekBarFlashesPerMessage.setOnSeekBarChangeListener(new MessageFlashesSeekListener());

        //Battery Minimum Level seekbar
        final SeekBar seekBarBatteryLevel = (SeekBar) findViewById(R.id.sb_tv_battery_min_level);
        // Defaults to 15 and is shown as a percentage, for example "15%".
        value = prefs.getInt("MIN_BATTERY_LEVEL", 15);
        seekBarBatteryLevel.setProgress(value);
        tvMinBatteryLevelIndicator.setText(value + "%");
        seekBarBatteryLevel.setOnSeekBarChangeListener(new BatteryLevelSeekListener());

        footer = (RelativeLayout) findViewById(R.id.layout_footer);
        messageBox = (RelativeLayout) findViewById(R.id.layout_message_box);
        tvPermissionMessage = (TextView) findViewById(R.id.tv_permission_message);

        // The feature is off until the user turns it on.
        final boolean onOffStatus = prefs.getBoolean("ON_OFF_STATUS", false);

        if (onOffStatus) {
            footer.setBackgroundColor(colorOn);
            tvOnOffStatus.setText(getResources().getString(R.string.tap_to_turn_off));
            tvOnOffStatusIndicator.setText(getResources().getString(R.string.on));
        } else {
            footer.setBackgroundColor(colorOff);
            tvOnOffStatus.setText(getResources().getString(R.string.tap_to_turn_on));
            tvOnOffStatusIndicator.setText(getResources().getString(R.string.off));
        }

        backButton.setOnClickListener(new BackClickListener());

        // Only one permission request runs at a time: each answer asks for the next
        checkForCameraPermission();
    }

    private void makeCallFlashTest() {
        // With the defaults, the blink is 5 pairs of 50 ms on and 50 ms off, about 500 ms in
        // total.
        this.flashCount = this.prefs.getInt("FLASHES_PER_INTERVAL", DEFAULT_FLASHES_PER_INTERVAL);
        this.flashSleep = this.prefs.getInt("FLASHING_SPEED", DEFAULT_FLASHING_SPEED);
        // The serial executor runs queued tasks one after another. A tap during a running blink
        // therefore waits for that blink to release the camera.
        AsyncTask.SERIAL_EXECUTOR.execute(flashBlinkRunnable);
        // Shown only if the Facebook ad has already loaded.
        showFBInterestial();
    }

    private void makeMessageFlashTest() {
        // Messages use a fixed 200 ms phase. With the default of 3, the blink lasts about 3 × 400
        // = 1200 ms.
        this.flashCount = this.prefs.getInt("FLASHES_PER_MESSAGE", DEFAULT_FLASHES_PER_MESSAGE);
        this.flashSleep = 200;
        AsyncTask.SERIAL_EXECUTOR.execute(flashBlinkRunnable);
        ShowGoogleInterstitial();
    }

    /**
     * Reads the stored status, stores its negation and repaints the footer to match the new value.
     */
    private void makeTurnOnOff() {
        final boolean onOffStatus = prefs.getBoolean("ON_OFF_STATUS", false);
        this.prefsEditor.putBoolean("ON_OFF_STATUS", !onOffStatus);
        // commit writes synchronously, so a later read in this class sees the new value.
        this.prefsEditor.commit();

        if (onOffStatus) {
            footer.setBackgroundColor(colorOff);
            tvOnOffStatus.setText(getResources().getString(R.string.tap_to_turn_on));
            tvOnOffStatusIndicator.setText(getResources().getString(R.string.off));
        } else {
            footer.setBackgroundColor(colorOn);
            tvOnOffStatus.setText(getResources().getString(R.string.tap_to_turn_off));
            tvOnOffStatusIndicator.setText(getResources().getString(R.string.on));
            // Only switching on tries to show the AdMob ad.
            ShowGoogleInterstitial();
        }
    }

    // Granted from the app's own request, or in the system settings
    private boolean isPermissionAccepted(String key, String permission) {
        // Returns true if the stored flag is true or the system reports the permission as granted.
        return prefs.getBoolean(key, false)
                || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldAskPermission() {
        // True from API 23, where permissions are requested at run time.
        return (Build.VERSION.SDK_INT > 22);
    }

    /**
     * Fills in the text and slides the box into view. The caller sets the box's click listener
     * first, so a tap asks for the right permission.
     */
    private void showPermissionMessage(String message) {
        this.tvPermissionMessage.setText(message);
        final Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        messageBox.startAnimation(a);
        messageBox.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The ad must be assigned before loadAdmobAd, which reads the field.
        mInterstitialAdMob = createAdmobFullAd();
        loadAdmobAd();
        LoadFBInterestial();
        // Runs last; it looks up views and starts the permission chain.
        initializeComponents();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant is also saved in preferences under a key that isPermissionAccepted checks.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {

                // An empty result array counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Camera permission was granted!", Toast.LENGTH_LONG).show();
                    this.prefsEditor.putBoolean("CAMERA_PERMISSION", true);
                    this.prefsEditor.commit();

                } else {
                    Toast.makeText(this, "Camera permission denied!", Toast.LENGTH_LONG).show();
                }
                // The chain continues whether or not the camera was granted.
                checkForReadPhoneStatePermission();
                return;
            }

            case PERMISSIONS_REQUEST_SMS_RECEIVE: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "SMS permission was granted!", Toast.LENGTH_LONG).show();
                    this.prefsEditor.putBoolean("SMS_RECEIVE_PERMISSION", true);
                    this.prefsEditor.commit();

                } else {
                    Toast.makeText(this, "SMS permission denied!", Toast.LENGTH_LONG).show();
                }
                // SMS is the last link, so the chain ends here.
                return;
            }

            case PERMISSIONS_READ_PHONE_STATE: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Phone permission was granted!", Toast.LENGTH_LONG).show();
                    this.prefsEditor.putBoolean("READ_PHONE_STATE_PERMISSION", true);
                    this.prefsEditor.commit();

                } else {
                    Toast.makeText(this, "Phone permission denied!", Toast.LENGTH_LONG).show();
                }
                // Moves on to the SMS check, the last link.
                checkForSMSReceivePermission();
            }
            break;
        }
    }

    /**
     * Inverts the stored flag, then starts or stops the service to match. Example: with no stored
     * value, the read gives true, false is stored and the service is stopped.
     */
    public void setBatterySaverMode(View view) {
        final boolean batterySaverMode = prefs.getBoolean("BATTERY_SAVER_MODE", true);
        this.prefsEditor.putBoolean("BATTERY_SAVER_MODE", !batterySaverMode);
        this.prefsEditor.commit();

        // The branch tests the old value, so a flag that was true leads to stopService.
        if (batterySaverMode) {
            final Intent intent = new Intent(this, BatteryStatusService.class);
            this.stopService(intent);
            checkboxBatterySaverMode.setImageResource(R.drawable.checkbox_unchecked);
        } else {
            final Intent intent = new Intent(this, BatteryStatusService.class);
            this.startService(intent);
            checkboxBatterySaverMode.setImageResource(R.drawable.checkbox_checked);
        }
    }

    /**
     * Same toggle pattern: read with a default of true, store the inverse, then repaint the
     * checkbox from the old value.
     */
    public void setMessagesMode(View view) {
        final boolean messagesMode = prefs.getBoolean("MESSAGES_MODE", true);
        this.prefsEditor.putBoolean("MESSAGES_MODE", !messagesMode);
        this.prefsEditor.commit();

        if (messagesMode) {
            checkboxMessages.setImageResource(R.drawable.checkbox_unchecked);
        } else {
            checkboxMessages.setImageResource(R.drawable.checkbox_checked);
        }
    }

    /**
     * Same toggle pattern for the normal-mode flag.
     */
    public void setNormalMode(View view) {
        final boolean normalMode = prefs.getBoolean("NORMAL_MODE", true);
        this.prefsEditor.putBoolean("NORMAL_MODE", !normalMode);
        this.prefsEditor.commit();

        if (normalMode) {
            checkboxNormalMode.setImageResource(R.drawable.checkbox_unchecked);
        } else {
            checkboxNormalMode.setImageResource(R.drawable.checkbox_checked);
        }
    }

    /**
     * Same toggle pattern for the silent-mode flag.
     */
    public void setSilentMode(View view) {
        final boolean silentMode = prefs.getBoolean("SILENT_MODE", true);
        this.prefsEditor.putBoolean("SILENT_MODE", !silentMode);
        this.prefsEditor.commit();

        if (silentMode) {
            checkboxSilentMode.setImageResource(R.drawable.checkbox_unchecked);
        } else {
            checkboxSilentMode.setImageResource(R.drawable.checkbox_checked);
        }
    }

    /**
     * Same toggle pattern for the vibrate-mode flag.
     */
    public void setVibrateMode(View view) {
        final boolean vibrateMode = prefs.getBoolean("VIBRATE_MODE", true);
        this.prefsEditor.putBoolean("VIBRATE_MODE", !vibrateMode);
        this.prefsEditor.commit();

        if (vibrateMode) {
            checkboxVibrateMode.setImageResource(R.drawable.checkbox_unchecked);
        } else {
            checkboxVibrateMode.setImageResource(R.drawable.checkbox_checked);
        }
    }

    /**
     * From API 23, a missing permission triggers only its own check, in the order camera, SMS,
     * phone state. The feature is toggled only when all three are accepted.
     */
    public void turnOnOff(View view) {
        if (shouldAskPermission()) {
            final boolean cameraPermissionAccepted = isPermissionAccepted("CAMERA_PERMISSION", Manifest.permission.CAMERA);
            final boolean smsPermissionAccepted = isPermissionAccepted("SMS_RECEIVE_PERMISSION", Manifest.permission.RECEIVE_SMS);
            final boolean phoneStatePermissionAccepted = isPermissionAccepted("READ_PHONE_STATE_PERMISSION", Manifest.permission.READ_PHONE_STATE);


            // Starting from the camera check walks the whole chain, because each answer leads to
            // the next check.
            if (!cameraPermissionAccepted) {
                checkForCameraPermission();
            } else if (!smsPermissionAccepted) {
                checkForSMSReceivePermission();
            } else if (!phoneStatePermissionAccepted) {
                checkForReadPhoneStatePermission();
            } else {
                makeTurnOnOff();
            }
        } else {
            makeTurnOnOff();
        }
    }

    /*
    Facebook Interestitial Ads
     */
    private void LoadFBInterestial() {
        // Each call creates a new ad object and replaces the field.
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_fb));
        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);

        // Loading is asynchronous; showFBInterestial tests isAdLoaded before showing.
        interstitialAd.loadAd();
    }

    private void showFBInterestial() {
        // After showing, a new ad starts loading. Nothing happens if none is loaded yet.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            LoadFBInterestial();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * One shared runnable; both test methods queue this same instance.
     */
    Runnable flashBlinkRunnable = new FlashBlinkTask();

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Attached to the message box only on the camera rationale path.
     */
    class CameraPermissionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hidePermissionMessage();
            // The answer returns to the camera case of onRequestPermissionsResult and continues
            // the chain.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST_CAMERA);
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Attached to the message box only on the phone-state rationale path.
     */
    class PhoneStatePermissionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hidePermissionMessage();
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    PERMISSIONS_READ_PHONE_STATE);
        }
    }

    /**
     * Attached to the message box only on the SMS rationale path.
     */
    class SmsPermissionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hidePermissionMessage();
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECEIVE_SMS},
                    PERMISSIONS_REQUEST_SMS_RECEIVE);
        }
    }

    /**
     * Saves every progress change. apply updates memory at once and writes to disk in the
     * background.
     */
    class IntervalFlashesSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            prefsEditor.putInt("FLASHES_PER_INTERVAL", progress);
            prefsEditor.apply();
            tvFlashesPerIntervalIndicator.setText("" + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Saves the speed and shows it as a multiple of 10.
     */
    class FlashingSpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            //Rounds down to a multiple of 10 so only multiples of 10 are stored
            progress = (progress / 10) * 10;
            // For example, a progress of 57 is stored and shown as 50, and 9 becomes 0.
            prefsEditor.putInt("FLASHING_SPEED", progress);
            prefsEditor.commit();
            tvFlashingSpeedIndicator.setText("" + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * The stored count is read by makeMessageFlashTest as the number of on/off pairs.
     */
    class MessageFlashesSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            prefsEditor.putInt("FLASHES_PER_MESSAGE", progress);
            prefsEditor.commit();
            tvFlashesPerMessageIndicator.setText("" + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Stores the progress as the minimum battery level and shows it with a percent sign, for
     * example 20 as "20%".
     */
    class BatteryLevelSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            prefsEditor.putInt("MIN_BATTERY_LEVEL", progress);
            prefsEditor.commit();
            tvMinBatteryLevelIndicator.setText(progress + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Runs on an AsyncTask serial executor thread, not on the UI thread.
     */
    class FlashBlinkTask implements Runnable {
        @Override
        public void run() {
            // Camera.open with no argument opens the first back-facing camera. params is then read
            // from it for flipFlash.
            cam = Camera.open();
            params = cam.getParameters();
            cam.startPreview();
            // Read once: a test tapped while this blink runs sets them for the next one
            final int count = flashCount, sleep = flashSleep;
            // Each pass flips twice, so the torch ends each pass in the state it started in.
            for (int i = 0; i < count; i++) {
                flipFlash();
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ex) {
                    // An interrupted sleep is only logged, and the loop carries on.
                    ex.printStackTrace();
                }
                flipFlash();
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // The camera is released after every blink, and cam returns to null until the next
            // run.
            cam.stopPreview();
            cam.release();
            cam = null;
        }
    }
}
