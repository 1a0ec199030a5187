/*
 * Shows a full-screen ringing screen with the alarm's music time and label over the lock screen,
 * and lets the user snooze or dismiss. The alarm arrives as JSON in the launching intent and is
 * decoded with Gson. Snooze and dismiss come from the slide button's left and right clicks or,
 * depending on a preference, from the volume keys. Both actions are forwarded to ServicePlayMusic
 * when bound, with a toast shown either way. The screen closes itself when the service sends
 * ACTION_CLOSE_SNOOZE_SCREEN through the local broadcast manager.
 */
package teldelix.musicalarm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

public class ActivitySnoozeAndDismiss extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, SlideButtonListener {
    /**
     * What a volume key should do when released; it is chosen on key down and reset to NONE after
     * each release, so a held key acts once.
     */
    enum ButtonUpAction {NONE, SNOOZE, DISMISS}
    public static final String EXTRA_ALARM_JSON = "EXTRA_ALARM_JSON";

    ImageView imageViewDismiss;
    ImageView imageViewSnooze;

    Alarm mAlarm;
    TextView mTextViewTime;
    TextView mTextViewAmOrPm;
    TextView mTextViewLabel;

    ServicePlayMusic mService;
    boolean mBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the ServicePlayMusic instance
            ServicePlayMusic.LocalBinder binder = (ServicePlayMusic.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * On Lollipop and later the task is also removed, so the ringing screen does not linger in the
     * recent apps list.
     */
    private final BroadcastReceiver receiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    };

    static Intent newIntent(Context context, String alarmJson) {
        Intent intent = new Intent(context, ActivitySnoozeAndDismiss.class);
        intent.putExtra(EXTRA_ALARM_JSON, alarmJson);
        return intent;
    }

    private ButtonUpAction buttonUpAction = ButtonUpAction.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snooze_and_dismiss);
        SlideButton slideButton = findViewById(R.id.slideButton);
        slideButton.setOnSeekBarChangeListener(this);
        slideButton.setSlideButtonListener(this);
        imageViewDismiss = findViewById(R.id.imageViewDismiss);
        imageViewSnooze = findViewById(R.id.imageViewSnooze);

        // Lets the screen appear over the lock screen and wake the display when the alarm fires.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        IntentFilter filter = new IntentFilter(ServicePlayMusic.ACTION_CLOSE_SNOOZE_SCREEN);
        // Registered here and unregistered in onDestroy, so the close request is heard for the
        // whole life of the activity, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverCloseActivity, filter);

        String alarmJson = getIntent().getStringExtra(EXTRA_ALARM_JSON);
        mAlarm = new Gson().fromJson(alarmJson, Alarm.class);
        // The displayed time is taken from the music hour and minute, overwriting the alarm's own
        // hour and minute in this decoded copy.
        mAlarm.setHour(mAlarm.getMusicHour());
        mAlarm.setMinute(mAlarm.getMusicMinute());

        mTextViewTime = findViewById(R.id.textViewTime);
        mTextViewAmOrPm = findViewById(R.id.textViewAmOrPm);
        mTextViewLabel = findViewById(R.id.textViewLabel);
        mTextViewTime.setTextColor(getResources().getColor(R.color.white));
        mTextViewAmOrPm.setTextColor(getResources().getColor(R.color.white));

        // The 24-hour preference picks between a single 24-hour time and a 12-hour time with a
        // separate AM/PM view; an empty label falls back to the generic alarm text.
        boolean is24HourFormat = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_24_hour_format), false);
        if (is24HourFormat) {
            mTextViewTime.setText(mAlarm.getTime24());
            mTextViewAmOrPm.setVisibility(View.GONE);
        } else {
            mTextViewTime.setText(mAlarm.getHourMinute12());
            mTextViewAmOrPm.setVisibility(View.VISIBLE);
            mTextViewAmOrPm.setText(mAlarm.getAmOrPm(this));
        }
        mTextViewLabel.setText(mAlarm.getLabel().equals("") ? getString(R.string.alarm) : mAlarm.getLabel());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to ServicePlayMusic
        Intent intent = new Intent(this, ServicePlayMusic.class);
        // Flag 0 does not create the service; it binds only to an instance that is already
        // running, so mBound can stay false.
        bindService(intent, mConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service, also when it has not connected
        unbindService(mConnection);
        mBound = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCloseActivity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for the already open screen replaces mAlarm, which later supplies the
        // snooze duration for the toast.
        setIntent(intent);
        String alarmJson = getIntent().getStringExtra(EXTRA_ALARM_JSON);
        mAlarm = new Gson().fromJson(alarmJson, Alarm.class);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Resources res = getResources();
        // The icons light up at the same bounds where the slide button snoozes or dismisses.
        if (progress >= SlideButton.RIGHT_BOUND) {
            imageViewDismiss.setColorFilter(res.getColor(R.color.seekBarThumb));
        } else if (progress <= SlideButton.LEFT_BOUND) {
            imageViewSnooze.setColorFilter(res.getColor(R.color.seekBarThumb));
        }
        else {
            imageViewDismiss.setColorFilter(res.getColor(R.color.white));
            imageViewSnooze.setColorFilter(res.getColor(R.color.white));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Slide button ends: left snoozes and right dismisses, matching the icons lit in
     * onProgressChanged.
     */
    @Override
    public void onLeftClick() {
        snooze();
    }

    @Override
    public void onRightClick() {
        dismiss();
    }

    /**
     * If side button mode is selected, buttonUpAction is set to ButtonUpAction.SNOOZE/DISMISS and
     * keyevent is "consumed", else super.dispatchKeyEvent(keyEvent) is returned
     * @param keyEvent: KeyEvent triggered
     * @return true if keyEvent is "consumed", false otherwise
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
        boolean returnValue;

        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            // If not volume up/down keypress--> use the default handler
            returnValue = super.dispatchKeyEvent(keyEvent);
        } else {
            // If volume up/down keypress --> do not use default handler except for Adjust Volume mode
            returnValue = true;
            // Only key down reads the preference. Mode 0 passes the key on with the alarm stream
            // as the volume target, while modes 1 and 2 just record what the release should do.
            // Repeated down events while a key is held only set the same value again.
            if (action == KeyEvent.ACTION_DOWN) {
                final int volumeButtonsSetting = getVolumeButtonsSetting();
                switch (volumeButtonsSetting) {
                    case 0: // When Side Buttons adjust the alarm volume
                        setVolumeControlStream(AudioManager.STREAM_ALARM);
                        returnValue = super.dispatchKeyEvent(keyEvent);
                        break;
                    case 1: // When Side Buttons is Snooze
                        buttonUpAction = ButtonUpAction.SNOOZE;
                        break;
                    case 2: // When Side Buttons is Dismiss
                        buttonUpAction = ButtonUpAction.DISMISS;
                        break;
                }
            } else if (action == KeyEvent.ACTION_UP){
                // The release performs the recorded action once; in adjust mode nothing was
                // recorded, and the release is still consumed.
                switch (buttonUpAction) {
                    case SNOOZE:
                        snooze();
                        break;
                    case DISMISS:
                        dismiss();
                        break;
                    case NONE:
                        // does nothing
                }
                buttonUpAction = ButtonUpAction.NONE;
            }
        }
        return returnValue;
    }

    private int getVolumeButtonsSetting() {
        // The preference is stored as a string holding the mode number; Integer.parseInt throws
        // NumberFormatException when it is absent.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_volume_buttons), null));
    }

    private void snooze() {
        // The service call needs the binding; the toast is shown in both cases.
        if (mBound) mService.snooze();
        showSnoozeToast();
    }

    private void dismiss() {
        if (mBound) mService.dismiss(true);
        showDismissToast();
    }

    private void showSnoozeToast() {
        // The plural form is picked by the snooze duration, and the same number fills the message,
        // so 1 and 5 get different wordings.
        String toastMsg = getResources()
                .getQuantityString(R.plurals.snoozing_time, mAlarm.getSnoozeDuration(),
                        mAlarm.getSnoozeDuration());
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
    }

    private void showDismissToast() {
        Toast.makeText(this, getString(R.string.dismissed), Toast.LENGTH_SHORT).show();
    }

}
