package teldelix.musicalarm;

import Clock.TimeTextView;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

/**
 * Activity that lets user dismiss or snooze the alarm.
 */
public class ActivityAlarmOff extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, SlideButtonListener {

    ImageView imageViewDismiss;
    ImageView imageViewSnooze;

    ServicePlayAlarmSound mService;
    boolean mBound = false;

    TimeTextView mTextViewTime; // TextView displaying the time
    TextView mTextViewAlarmName; // TextView displaying the alarm name

    Alarm mAlarm; // The alarm that went off

    public static final String EXTRA_ALARM_JSON = "EXTRA_ALARM_JSON"; // Key for Intent extra

    /**
     * Returns a new intent
     *
     * @param alarmJson the alarm in json form
     */
    static Intent newIntent(Context context, String alarmJson) {
        Intent intent = new Intent(context, ActivityAlarmOff.class);
        intent.putExtra(EXTRA_ALARM_JSON, alarmJson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_off);
        SlideButton slideButton = findViewById(R.id.slideButton);
        slideButton.setOnSeekBarChangeListener(this);
        slideButton.setSlideButtonListener(this);

        imageViewDismiss = findViewById(R.id.imageViewDismiss);
        imageViewSnooze = findViewById(R.id.imageViewSnooze);

        // Show this activity over the lockscreen, dismiss the keyguard and turn the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Close this activity when the close broadcast is received
        IntentFilter filter = new IntentFilter(ServicePlayAlarmSound.ACTION_CLOSE_ACTIVITY_ALARM_CONTROL);
        // Registered here and unregistered only in onDestroy, so a close broadcast still finishes
        // the activity while it is stopped in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverCloseActivity, filter);

        // The Intent has the alarm in json form
        Intent intent = getIntent();
        String alarmJson = intent.getStringExtra(EXTRA_ALARM_JSON);
        // A missing extra gives a null string, which Gson turns into a null alarm, so the lines
        // below would throw.
        mAlarm = new Gson().fromJson(alarmJson, Alarm.class); // Convert alarm json back to Alarm

        // The display time is taken from the go-off time, so a snoozed alarm shows when it
        // actually rang rather than its set time.
        mAlarm.setHour(mAlarm.getMusicHour());
        mAlarm.setMinute(mAlarm.getMusicMinute());

        // Setup UI with alarm data
        mTextViewTime = findViewById(R.id.textViewTimeAlarmOffScreen);
        mTextViewTime.setTextColor(getResources().getColor(R.color.white));
        mTextViewTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_time_in_alarm_off_screen));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this); // Default sharedPreferences
        boolean use24Hours = sharedPreferences.getBoolean(getString(R.string.key_24_hour_format), false);
        mTextViewTime.setTime(mAlarm.getHour(), mAlarm.getMinute(), use24Hours);

        // If name is null or empty, set it to default
        String alarmLabel;
        if (mAlarm.getLabel() == null || mAlarm.getLabel().equals("")) {
            // Alarm name is empty, set to default name Alarm
            alarmLabel = getString(R.string.menu_alarm);
        } else {
            alarmLabel = mAlarm.getLabel();
        }
        mTextViewAlarmName = findViewById(R.id.textViewLabel);
        mTextViewAlarmName.setText(alarmLabel);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Bind to ServicePlayAlarmSound
        Intent intent = new Intent(this, ServicePlayAlarmSound.class);
        // Flag 0 binds only to a service that is already running; if the sound service is not
        // started, mBound stays false and snooze or dismiss only show a toast.
        bindService(intent, mConnection, 0);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // unbind from ServicePlayAlarmSound, also when it has not connected
        unbindService(mConnection);
        mBound = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister broadcast receivers
        LocalBroadcastManager.getInstance(ActivityAlarmOff.this).unregisterReceiver(receiverCloseActivity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New alarm intent, set it as current intent and read its alarm
        setIntent(intent);
        String alarmJson = getIntent().getStringExtra(EXTRA_ALARM_JSON);
        mAlarm = new Gson().fromJson(alarmJson, Alarm.class);
        // As in onCreate, the go-off time and the name of the new alarm are shown
        mAlarm.setHour(mAlarm.getMusicHour());
        mAlarm.setMinute(mAlarm.getMusicMinute());
        boolean use24Hours = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_24_hour_format), false);
        mTextViewTime.setTime(mAlarm.getHour(), mAlarm.getMinute(), use24Hours);
        mTextViewAlarmName.setText(mAlarm.getLabel() == null || mAlarm.getLabel().equals("")
                ? getString(R.string.menu_alarm) : mAlarm.getLabel());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Highlight an icon when the seek bar thumb is close to it, otherwise show both icons white
        Resources resources = getResources();
        // The icons light up at the same bounds where the slide button snoozes or dismisses.
        if (progress >= SlideButton.RIGHT_BOUND) { // Approx. close to seek bar thumb on the right
            // Highlight dismiss icon
            imageViewDismiss.setColorFilter(resources.getColor(R.color.seekBarThumb));
        } else if (progress <= SlideButton.LEFT_BOUND) { // Approx. close to seek bar thumb on the left
            // Highlight snooze icon
            imageViewSnooze.setColorFilter(resources.getColor(R.color.seekBarThumb));
        } else {
            // Set colors back to white
            imageViewDismiss.setColorFilter(resources.getColor(R.color.white));
            imageViewSnooze.setColorFilter(resources.getColor(R.color.white));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the service instance
            ServicePlayAlarmSound.MyBinder binder = (ServicePlayAlarmSound.MyBinder) service;
            mService = binder.getAlarmSoundPlayingService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Closes this activity when the close broadcast is received
     */
    private final BroadcastReceiver receiverCloseActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Close this activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    };

    @Override
    public void onLeftClick() {
        snooze();
    }

    @Override
    public void onRightClick() {
        dismiss();
    }

    enum ButtonUpAction { // Describes the action that should happen when user lets go of a volume button
        NONE,
        SNOOZE,
        DISMISS
    }



    /**
     * Set on key down, read on key up and then reset to NONE.
     */
    private ButtonUpAction buttonUpAction = ButtonUpAction.NONE;

    /**
     * Controls keys events.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    // While the key is pressed, do nothing except get the respective action with the current preference
                    int volumeButtonsSetting = getVolumeButtonsSetting();
                    // Setting 0 lets the keys change the alarm stream volume; 1 snoozes and 2
                    // dismisses on release.
                    if(volumeButtonsSetting == 0){
                        setVolumeControlStream(AudioManager.STREAM_ALARM);
                        return super.dispatchKeyEvent(event);
                    }else if(volumeButtonsSetting == 1){
                        // Set buttonUpAction to snooze
                        buttonUpAction = ButtonUpAction.SNOOZE;
                    }else if(volumeButtonsSetting == 2){
                        // Set buttonUpAction to dismiss
                        buttonUpAction = ButtonUpAction.DISMISS;
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    // When the key is let go, do the respective action
                    switch(buttonUpAction){
                        case SNOOZE:
                            snooze();
                            break;
                        case DISMISS:
                            dismiss();
                            break;
                    }
                    buttonUpAction = ButtonUpAction.NONE;
                }
                // Returning true for both down and up keeps the volume unchanged in the snooze and
                // dismiss modes.
                return true; // Consume this event so the volume does not change
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    private int getVolumeButtonsSetting() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ActivityAlarmOff.this);
        String value = sharedPreferences.getString(getString(R.string.key_volume_buttons), null);
        // Throws NumberFormatException if the preference was never stored, since the default is
        // null.
        return Integer.parseInt(value);
    }

    private void snooze() {
        // Snooze the alarm through the service
        if (mBound) {
            mService.snooze();
        }
        showSnoozeToast();
    }

    /**
     * Dismisses the alarm through the service.
     */
    private void dismiss() {
        // Dismiss the alarm through the service
        if (mBound) {
            // The argument passed to the service is true here; its meaning is defined by
            // ServicePlayAlarmSound.
            mService.dismiss(true);
        }
        showDismissToast();
    }

    private void showSnoozeToast(){
        Toast.makeText(ActivityAlarmOff.this,
                getResources().getQuantityString(R.plurals.alarm_alert_snooze_set,
                        mAlarm.getSnoozeDuration(), mAlarm.getSnoozeDuration()),
                Toast.LENGTH_SHORT)
                .show();
    }

    private void showDismissToast(){
        Toast.makeText(ActivityAlarmOff.this,
                getString(R.string.alarm_alert_off_text),
                Toast.LENGTH_SHORT)
                .show();
    }
}
