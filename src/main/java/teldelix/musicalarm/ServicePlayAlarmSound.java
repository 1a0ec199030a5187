/*
 * Plays a ringing alarm as a foreground service. An ACTION_PLAY_MUSIC start command decodes the
 * alarm from JSON, picks a ringtone or music file and a repeat mode, may start vibration, and
 * prepares a MediaPlayer. The player's onPrepared callback raises the alarm stream, starts
 * playback, schedules the optional fade-in and posts the notification. Dismiss and snooze arrive
 * as start commands from notification actions, as local broadcasts, or as direct calls through the
 * binder. Both cancel the shared handler, fade-in timer, vibration and player before updating the
 * alarm. The ringing and snoozing ids are broadcast whenever they change, and the alarm stream
 * volume read in onCreate is restored on snooze and in onDestroy.
 */
package teldelix.musicalarm;

import Clock.TimeTextView;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service is its own prepared and error listener for the single player created in onCreate,
 * and it holds one current alarm at a time in the alarm field, with its state in ringingAlarmId
 * and snoozingAlarmId.
 */
public class ServicePlayAlarmSound extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_SNOOZE = "ACTION_SNOOZE";
    /**
     * Close flags travel in EXTRA_CLOSE_FLAG of ACTION_CLOSE_ACTIVITY_ALARM_CONTROL, telling the
     * control screen whether snooze or dismiss closed it.
     */
    public static final int FLAG_CLOSE_WITH_SNOOZE_TOAST = 1;
    public static final int FLAG_CLOSE_WITH_DISMISS_TOAST = 2;
    /**
     * Sentinel for ringingAlarmId and snoozingAlarmId meaning no alarm is in that state.
     */
    public static final int INVALID_ID = -1;
    /**
     * The ringing and the snoozing notification share this id, so snooze replaces the ringing
     * notification in place.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_ID_ALARM_OFF = 2;
    private static final int REQUEST_CODE_SNOOZE = 1, REQUEST_CODE_DISMISS = 2;
    private static final String NOTIFICATION_CHANNEL_ALARM_GOES_OFF_OR_ENTERS_SNOOZING = "NOTIFICATION_CHANNEL_ALARM_GOES_OFF_OR_ENTERS_SNOOZING";
    public static final String NOTIFICATION_CHANNEL_AUTO_DISMISSED_ALARMS = "NOTIFICATION_CHANNEL_AUTO_DISMISSED_ALARMS";
    public static final String ACTION_PLAY_MUSIC = "ACTION_PLAY_MUSIC";
    public static final String ACTION_DISMISS = "ACTION_DISMISS";
    public static final String EXTRA_ALARM_JSON = "EXTRA_ALARM_JSON";
    public static final String ACTION_TURN_OFF_ALARM = "ACTION_TURN_OFF_ALARM";
    public static final String ACTION_DELETE_ALARM = "ACTION_DELETE_ALARM";
    public static final String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";
    /**
     * Local broadcast actions handled by receiverOnReceiveAlarmActions; each carries the alarm id
     * in EXTRA_ALARM_ID, as built by broadCastAlarmAction.
     */
    public static final String ACTION_UPDATED_ALARM_PREFS = "ACTION_UPDATED_ALARM_PREFS";
    public static final String ACTION_DISMISS_ALARM = "ACTION_DISMISS_ALARM";
    public static final String ACTION_SNOOZE_ALARM = "ACTION_SNOOZE_ALARM";
    public static final String ACTION_CLOSE_ACTIVITY_ALARM_CONTROL = "ACTION_CLOSE_ACTIVITY_ALARM_CONTROL";
    public static final String EXTRA_CLOSE_FLAG = "EXTRA_CLOSE_FLAG";
    /**
     * Number of fade-in volume steps; FADE_IN_STEPS + 1 is also the log base in
     * getFloatVolFromIntVol, so changing it alters the volume curve too.
     */
    private static final int FADE_IN_STEPS = 100;
    /**
     * Raw JSON of the current alarm, kept to build the ActivityAlarmOff intent for the ringing
     * notification.
     */
    private String alarmJson;
    private Alarm alarm;
    /**
     * loopsLeft counts remaining plays in CERTAIN_LOOPS mode; soundDuration is the ringing time in
     * minutes for CERTAIN_TIME, where 0 means no automatic stop.
     */
    private int loopsLeft, soundDuration;
    private MediaPlayer player;
    private AudioManager audioManager;
    /**
     * Alarm stream volume from before onPrepared raised it to the maximum; snooze and onDestroy
     * put it back.
     */
    private int initialAlarmVolume;
    /**
     * Fade-in timer; its last task sets this field to null from the timer thread.
     */
    private Timer timer;
    /**
     * Fade-in step counter, counting down from FADE_IN_STEPS to 1.
     */
    private int counter;
    private float currentVol;
    private RepeatMode repeat;
    private Vibrator vibrator;
    private int ringingAlarmId = INVALID_ID;
    private int snoozingAlarmId = INVALID_ID;
    /**
     * Text of the last snoozing notification, sent with every active-alarm broadcast; it keeps
     * that text until another snooze replaces it.
     */
    private String snoozingMsg;
    /**
     * Answers ACTION_REQUEST_ACTIVE_ALARM_INFO, so a screen opened later can learn the current
     * ringing and snoozing ids.
     */
    private BroadcastReceiver receiverOnReceiveActiveAlarmInfoRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadCastActiveAlarmInfo();
        }
    };
    private BroadcastReceiver receiverOnReceiveAlarmActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Senders must include extras, because getExtras() is read for every action;
            // broadCastAlarmAction always adds EXTRA_ALARM_ID.
            int alarmId = intent.getExtras().getInt(EXTRA_ALARM_ID);

            switch (intent.getAction()) {
                case ACTION_TURN_OFF_ALARM:
                case ACTION_DELETE_ALARM:
                    // Turning off or deleting an alarm stops the service only when that alarm is
                    // the one ringing or snoozing; other ids are ignored.
                    if (alarmId == snoozingAlarmId || alarmId == ringingAlarmId) {
                        dismiss(true);
                    }

                    break;

                case ACTION_UPDATED_ALARM_PREFS:
                    if (alarmId == snoozingAlarmId || alarmId == ringingAlarmId) {
                        // Changed settings end the ringing or snooze but skip the cancel, database
                        // update and rescheduling that dismiss performs on this service's copy of
                        // the alarm.
                        dismissWithoutReschedule();
                    }
                    break;

                // Dismiss and snooze requests act on whatever alarm is current, regardless of the
                // id sent.
                case ACTION_DISMISS_ALARM:
                    dismiss(true);
                    break;

                case ACTION_SNOOZE_ALARM:
                    snooze();
                    break;

            }

        }
    };
    private BroadcastReceiver receiverOnScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // While vibration is active, it is restarted with the same repeating pattern whenever
            // the screen turns off.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (isVibrating && vibrator != null)
                    vibrator.vibrate(pattern, 0);

            }
        }
    };
    private boolean isVibrating = false;
    /**
     * Wait 0 ms, vibrate 500 ms, pause 500 ms; passing repeat index 0 to vibrate loops the whole
     * pattern until cancel.
     */
    private final long[] pattern = {0, 500, 500};


    /**
     * Binder handed to bound clients; it exposes this service instance so they can call dismiss or
     * snooze directly.
     */
    private final IBinder mBinder = new MyBinder();
    /**
     * Handler of the latest auto-dismiss post, kept so dismiss and snooze can remove a pending
     * runDismiss.
     */
    private Handler handlerRunDismiss;
    /**
     * Auto-dismiss when the ringing time runs out: it ends the alarm and stops the service, then
     * shows a toast and a separate alarm-off notification.
     */
    private Runnable runDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss(true);
            showToastAlarmAutoDismissed();
            notifyAlarmOff();
        }
    };

    @Override
    public void onCreate() {
        // The receivers are registered once here and unregistered in onDestroy; the local ones
        // take alarm actions and info requests, and the screen-off one listens to a system
        // broadcast.
        createNotificationChannels();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TURN_OFF_ALARM);
        filter.addAction(ACTION_DELETE_ALARM);
        filter.addAction(ACTION_UPDATED_ALARM_PREFS);
        filter.addAction(ACTION_DISMISS_ALARM);
        filter.addAction(ACTION_SNOOZE_ALARM);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverOnReceiveAlarmActions, filter);

        IntentFilter filterActiveAlarmInfoRequest = new IntentFilter("ACTION_REQUEST_ACTIVE_ALARM_INFO");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverOnReceiveActiveAlarmInfoRequest, filterActiveAlarmInfoRequest);

        IntentFilter filterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiverOnScreenOff, filterScreenOff);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Read before any alarm raises the stream, so snooze and onDestroy can restore the user's
        // level.
        initialAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // One player serves every alarm in this service's life; dismiss and snooze reset it so
        // that setDataSource can be called again.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start needs an action; an unknown action falls through to START_NOT_STICKY with no
        // effect.
        switch (intent.getAction()) {
            case ACTION_PLAY_MUSIC: {

                // another alarm is still ringing, so dismiss it first
                if (ringingAlarmId != INVALID_ID) {
                    dismiss(false);
                }
                // an alarm cannot go off while another is snoozing; the snooze screen should be closed first
                int alarmId = new Gson().fromJson(intent.getStringExtra(EXTRA_ALARM_JSON), Alarm.class).getId();
                // Ringing the same alarm again after its snooze keeps the snooze only until it is
                // cleared below; a different snoozing alarm is dismissed and rescheduled first.
                if (snoozingAlarmId != INVALID_ID && snoozingAlarmId != alarmId) {
                    dismiss(false);
                }
                alarmJson = intent.getStringExtra(ServicePlayAlarmSound.EXTRA_ALARM_JSON);
                alarm = new Gson().fromJson(alarmJson, Alarm.class);

                ringingAlarmId = alarm.getId();
                // A snooze of this alarm ends now that it rings again.
                snoozingAlarmId = INVALID_ID;

                broadCastActiveAlarmInfo();

                if (alarm.isVibrate()) {
                    vibrator.vibrate(pattern, 0);
                    isVibrating = true;

                }

                String musicPath = alarm.getMusicPath();
                Uri musicUri = null;
                // music falls back to the ringtone if the file is gone
                if (alarm.getSoundType() == Alarm.SOUND_TYPE_RINGTONE || (alarm.getSoundType() == Alarm.SOUND_TYPE_MUSIC && !isFileExist(musicPath))) {
                    musicUri = Uri.parse(alarm.getRingtonePath());
                    repeat = RepeatMode.CERTAIN_TIME;
                    soundDuration = alarm.getRingtoneLength();
                } else {

                    musicUri = Uri.parse(alarm.getMusicPath());
                    // A negative music length encodes a play count: -3 sets loopsLeft to 3, so the
                    // track plays three times before auto-dismiss.
                    if (alarm.getMusicLength() < 0) {
                        repeat = RepeatMode.CERTAIN_LOOPS;
                        loopsLeft = -alarm.getMusicLength();
                    } else {
                        repeat = RepeatMode.CERTAIN_TIME;
                        soundDuration = alarm.getMusicLength();
                    }
                }

                // A silent sound prepares no player, so the timed dismiss and the foreground
                // notification are set up here instead of in onPrepared.
                if (isAlarmSoundSilent(this, alarm)) {
                    // soundDuration is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms.
                    runRunnableAtLaterTime(runDismiss, soundDuration * 60 * 1000);
                    Notification notification = getAlarmNotification(false);
                    startForeground(NOTIFICATION_ID, notification);
                    return START_NOT_STICKY;
                }

                try {
                    player.setDataSource(getApplicationContext(), musicUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The sound cannot be opened, so the alarm goes off without it: the
                    // notification shows and a timed alarm still stops by itself.
                    if (repeat == RepeatMode.CERTAIN_TIME && soundDuration != 0) {
                        runRunnableAtLaterTime(runDismiss, soundDuration * 60 * 1000);
                    }
                    startForeground(NOTIFICATION_ID, getAlarmNotification(false));
                    return START_NOT_STICKY;
                }
                // Playback begins in onPrepared.
                player.prepareAsync();
            }
            break;

            // Sent by the notification's dismiss action from getDismissPendingIntent.
            case ACTION_DISMISS: {
                dismiss(true);
            }
            break;

            case ACTION_SNOOZE: {
                snooze();
            }
            break;

        }
        // Not sticky: if the process is killed, the system does not recreate the service, so no
        // alarm resumes by itself.
        return START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {

        // Undoes the registrations from onCreate, restores the stream volume raised in onPrepared
        // and releases the player; the player field is null afterwards.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverOnReceiveAlarmActions);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverOnReceiveActiveAlarmInfoRequest);
        unregisterReceiver(receiverOnScreenOff);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initialAlarmVolume, 0);
        player.release();
        player = null;
        isVibrating = false;
        vibrator.cancel();

    }

    @Override
    public void onPrepared(final MediaPlayer player) {

        // mediaPlayer volume is independent of alarm volume
        int alarmMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The alarm stream is set to its maximum and the alarm's own 0–100 volume is applied
        // through the player, so loudness does not depend on the user's stream level.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmMaxVolume, 0);
        this.player.setAudioStreamType(AudioManager.STREAM_ALARM);
        // For example, an alarm volume of 50 maps to about 0.148, 100 maps to 1.0 and 0 maps to 0.
        final float playerVolume = getFloatVolFromIntVol(alarm.getVolume());

        this.player.setVolume(playerVolume, playerVolume);

        if (repeat == RepeatMode.CERTAIN_TIME) {
            this.player.setLooping(true);
            this.player.setOnCompletionListener(null);
            // CERTAIN_TIME loops the sound until runDismiss fires after soundDuration minutes; a
            // length of 0 rings until the user stops it.
            if (soundDuration != 0) {
                runRunnableAtLaterTime(runDismiss, soundDuration * 60 * 1000);
            }
        } else { // repeat == CERTAIN_LOOPS
            // Each completion restarts the track until loopsLeft reaches zero; the alarm is then
            // dismissed and reported as gone off.
            this.player.setLooping(false);
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    --loopsLeft;
                    if (loopsLeft > 0) {
                        player.start();
                    } else {
                        dismiss(true);
                        notifyAlarmOff();
                        showToastAlarmAutoDismissed();
                    }
                }
            });
        }

        // Playback starts at playerVolume; with a fade-in, the first timer task runs at once and
        // drops the volume to nearly zero.
        player.start();

        // The fade-in setting is stored as a string of seconds, so it is parsed here.
        int fadeInSeconds = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_fade_in), null));
        int fadeInDuration = fadeInSeconds * 1000;

        if (fadeInDuration > 0) {

            currentVol = 0;
            counter = FADE_IN_STEPS;
            timer = new Timer(true);
            TimerTask timerTaskFadeIn = new TimerTask() {
                @Override
                public void run() {
                    // Logarithmic ramp: counter 100 gives about 0.002 of playerVolume, counter 10
                    // about 0.50 and counter 1 the full playerVolume.
                    currentVol = (float) (playerVolume * (1 - (Math.log(counter)) / (Math.log(FADE_IN_STEPS + 1))));
                    ServicePlayAlarmSound.this.player.setVolume(currentVol, currentVol);
                    // After the step with counter 1, the timer stops itself, so at most
                    // FADE_IN_STEPS tasks run.
                    if (counter == 1) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }

                    counter--;
                }
            };
            // A 10 s fade gives 10000 / 100 = 100 ms between steps. A fade under 100 ms divides to
            // 0, which Timer.schedule rejects as a period, hence the floor of 1 ms.
            int delayPeriod = fadeInDuration / FADE_IN_STEPS;
            if (delayPeriod == 0) { // very unlikely to happen (would happen if fadeInPeriod < FADE_IN_STEPS millisec)
                delayPeriod = 1;
            }
            timer.schedule(timerTaskFadeIn, 0, delayPeriod);
        }

        Notification notification = getAlarmNotification(false);
        // Posts the ringing notification and puts the service in the foreground once playback is
        // running.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Resetting lets the player take a new data source later; returning false lets MediaPlayer
        // call the completion listener, if one is set.
        mp.reset();
        return false;
    }

    /**
     * Ends ringing or snoozing for the current alarm: it clears both ids and broadcasts them,
     * cancels the pending auto-dismiss, fade-in and vibration, updates the alarm, closes the
     * control screen and resets the player. onStartCommand passes false so the service keeps
     * running for the alarm it is about to ring.
     */
    public void dismiss(boolean stopSelfWhenDone) {
        ringingAlarmId = INVALID_ID;
        snoozingAlarmId = INVALID_ID;
        broadCastActiveAlarmInfo();
        if (handlerRunDismiss != null) {
            handlerRunDismiss.removeCallbacks(runDismiss);
        }
        // The fade-in's last step sets timer to null on its own thread, so it is read once.
        Timer fadeInTimer = timer;
        if (fadeInTimer != null) {
            fadeInTimer.cancel();
            fadeInTimer.purge();
        }
        vibrator.cancel();
        isVibrating = false;

        // A one-time alarm is cancelled, switched off and saved; a repeating one gets its music
        // time reset to its own hour and minute, undoing any snooze time, before setNextAlarm.
        if (alarm.isOneTime()) {
            alarm.cancelAlarm(this);
            alarm.setOn(false);
            AlarmDatabase.getInstance(this).updateAlarm(alarm, this);
        } else {
            alarm.setMusicHour(alarm.getHour());
            alarm.setMusicMinute(alarm.getMinute());
            alarm.setNextAlarm(this, false);
        }
        sendBroadCastCloseSnoozeScreen(FLAG_CLOSE_WITH_DISMISS_TOAST);
        player.reset();

        if (stopSelfWhenDone) {
            stopSelf();
        }
    }

    /**
     * Moves the current alarm from ringing to snoozing: it stops sound, vibration and pending
     * timers, restores the stream volume, schedules the alarm at now plus the snooze duration
     * through its music hour and minute, and swaps in a snoozing notification while the service
     * keeps running.
     */
    public void snooze() {
        // handler removes all callbacks
        // player has to be stopped or reset so that the initial volume can be set

        snoozingAlarmId = alarm.getId();
        ringingAlarmId = INVALID_ID;

        if (handlerRunDismiss != null) {
            handlerRunDismiss.removeCallbacks(runDismiss);
        }

        Timer fadeInTimer = timer;
        if (fadeInTimer != null) {
            fadeInTimer.cancel();
            fadeInTimer.purge();
        }

        isVibrating = false;
        vibrator.cancel();
        player.reset();

        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initialAlarmVolume, 0);

        Calendar alarmTime = Calendar.getInstance();
        // Snoozing at 07:58:40 for 10 minutes zeroes the seconds to 07:58:00 and yields 08:08;
        // Calendar handles the wrap past midnight.
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.add(Calendar.MINUTE, alarm.getSnoozeDuration());
        int snoozeHour = alarmTime.get(Calendar.HOUR_OF_DAY);
        int snoozeMinute = alarmTime.get(Calendar.MINUTE);

        alarm.setMusicHour(snoozeHour);
        alarm.setMusicMinute(snoozeMinute);

        // dismiss later resets the music hour and minute to the alarm's own time, so this snooze
        // time is used only once.
        alarm.setNextAlarm(this, false);
        Notification notification = getAlarmNotification(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFICATION_ID, notification);
        sendBroadCastCloseSnoozeScreen(FLAG_CLOSE_WITH_SNOOZE_TOAST);
    }

    /**
     * Callers still have to set ACTION_PLAY_MUSIC, because onStartCommand switches on the action.
     */
    static Intent newIntent(Context context, String alarmJson) {
        Intent intent = new Intent(context, ServicePlayAlarmSound.class);
        intent.putExtra(EXTRA_ALARM_JSON, alarmJson);
        return intent;
    }

    /**
     * Delivers one of the ACTION_* alarm actions to receiverOnReceiveAlarmActions of a running
     * service instance.
     */
    public static void broadCastAlarmAction(Context context, String action, int id) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_ALARM_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Maps 0–100 onto 0.0–1.0 on a log curve: 100 gives 1 - ln 1 / ln 101 = 1.0, and 0 gives 1 - 1
     * = 0.
     */
    public static float getFloatVolFromIntVol(int x) { // x [0, 100]
        return (float) (1 - (Math.log(FADE_IN_STEPS + 1 - x)) / (Math.log(FADE_IN_STEPS + 1)));
    }

    /**
     * True only when the device has no default alarm ringtone and the path for the alarm's sound
     * type equals the system alarm ringtone path; any other sound counts as audible.
     */
    public static boolean isAlarmSoundSilent(Context context, Alarm a) {
        // the set alarmRingtone is a remote uri so we check if it is silent
        boolean defaultAlarmIsSilent = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM) == null;
        boolean actualAlarmSoundIsSilent = defaultAlarmIsSilent && (a.getSoundType() == Alarm.SOUND_TYPE_MUSIC && a.getMusicPath().equals(FragmentEditAlarm.getSystemAlarmRingtonePath())
                || a.getSoundType() == Alarm.SOUND_TYPE_RINGTONE && a.getRingtonePath().equals(FragmentEditAlarm.getSystemAlarmRingtonePath()));

        return actualAlarmSoundIsSilent;
    }

    private void notifyAlarmOff() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_AUTO_DISMISSED_ALARMS);

        String title = getString(R.string.alarm_alert_off_text);
        String text = getLabelOrTimeForNotification(alarm);
        builder.setContentTitle(title)
                .setContentText(text)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_music_alarm);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Its own id keeps it when the stopping service removes the alarm notification.
        notificationManager.notify(NOTIFICATION_ID_ALARM_OFF, builder.build());

    }

    /**
     * Sent on every state change and in reply to info requests.
     */
    private void broadCastActiveAlarmInfo() {
        Intent intent = new Intent();
        intent.setAction("ACTION_ON_RECEIVE_ACTIVE_ALARM_INFO");
        intent.putExtra("EXTRA_RINGING_ALARM_ID", ringingAlarmId);
        intent.putExtra("EXTRA_SNOOZING_ALARM_ID", snoozingAlarmId);
        intent.putExtra("EXTRA_SNOOZING_MSG", snoozingMsg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendBroadCastCloseSnoozeScreen(int flagSnooze) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CLOSE_ACTIVITY_ALARM_CONTROL);
        intent.putExtra(EXTRA_CLOSE_FLAG, flagSnooze);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same teardown as dismiss(true), but it leaves the alarm object untouched: no cancel, save or
     * rescheduling.
     */
    private void dismissWithoutReschedule() {

        ringingAlarmId = INVALID_ID;
        snoozingAlarmId = INVALID_ID;
        broadCastActiveAlarmInfo();
        if (handlerRunDismiss != null) {
            handlerRunDismiss.removeCallbacks(runDismiss);
        }
        Timer fadeInTimer = timer;
        if (fadeInTimer != null) {
            fadeInTimer.cancel();
            fadeInTimer.purge();
        }
        vibrator.cancel();
        isVibrating = false;
        sendBroadCastCloseSnoozeScreen(FLAG_CLOSE_WITH_DISMISS_TOAST);
        player.reset();
        stopSelf();

    }

    private PendingIntent getDismissPendingIntent() {
        Intent intent = new Intent(this, ServicePlayAlarmSound.class);
        intent.setAction(ACTION_DISMISS);
        // With flags 0, an existing matching PendingIntent is reused as it is.
        return PendingIntent.getService(this, REQUEST_CODE_DISMISS, intent, 0);
    }

    private PendingIntent getSnoozePendingIntent() {
        Intent intent = new Intent(this, ServicePlayAlarmSound.class);
        intent.setAction(ACTION_SNOOZE);
        return PendingIntent.getService(this, REQUEST_CODE_SNOOZE, intent, 0);
    }

    /**
     * Builds the ringing or snoozing notification, with side effects: when the screen is off it
     * opens the target activity at once, and in snooze mode it stores and broadcasts the snooze
     * text.
     */
    private Notification getAlarmNotification(boolean snoozing) {
        Intent intent;
        if (snoozing) {
            intent = new Intent(this, ActivityAlarmList.class);
        } else {
            intent = ActivityAlarmOff.newIntent(this, alarmJson);
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // While the display is off, the alarm screen, or the alarm list when snoozing, is launched
        // directly instead of waiting for a tap.
        boolean goingToSleep = !powerManager.isScreenOn();
        if (goingToSleep) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        boolean is24HourFormat = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_24_hour_format), false);

        // During a snooze, the music hour and minute hold the end time set by snooze().
        String snoozeTo = TimeTextView.getTimeString(alarm.getMusicHour(), alarm.getMusicMinute(), is24HourFormat);

        String title = getString(R.string.menu_alarm);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ALARM_GOES_OFF_OR_ENTERS_SNOOZING);

        builder.setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_music_alarm);

        NotificationCompat.Action actionDismiss = new NotificationCompat.Action.Builder(R.drawable.ic_alarm_off_white_24dp,
                getString(R.string.alarm_alert_dismiss_text), getDismissPendingIntent()).build();
        NotificationCompat.Action actionSnooze = new NotificationCompat.Action.Builder(R.drawable.ic_snooze_white_24dp,
                getString(R.string.alarm_alert_snooze_text), getSnoozePendingIntent()).build();

        // A snoozing notification offers only dismiss; a ringing one offers snooze and dismiss.
        if (snoozing) {
            String text = getString(R.string.alarm_alert_snooze_until, snoozeTo);
            snoozingMsg = text;
            broadCastActiveAlarmInfo();
            builder.setContentText(text)
                    .addAction(actionDismiss);
        } else {
            String text = getLabelOrTimeForNotification(alarm);
            builder.setContentText(text)
                    .addAction(actionSnooze)
                    .addAction(actionDismiss);
        }
        return builder.build();
    }

    private void createNotificationChannels() {
        // Channels exist only from Android O; both are created with low importance, and creating
        // an existing channel again on each onCreate is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannels
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            CharSequence name = getString(R.string.firing_channel_name);
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ALARM_GOES_OFF_OR_ENTERS_SNOOZING, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);

            String text = getString(R.string.alarm_alert_off_text);
            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_AUTO_DISMISSED_ALARMS, text, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Detects a missing music file, in which case the ringtone plays instead.
     */
    private boolean isFileExist(String path) {
        File f = new File(path);
        return f.exists();
    }

    private void showToastAlarmAutoDismissed() {
        Toast.makeText(this, getString(R.string.alarm_alert_off_text), Toast.LENGTH_SHORT).show();
    }

    /**
     * Prefers a non-empty label; otherwise it shows the alarm's own set time, not the snooze time,
     * in the user's 12- or 24-hour format.
     */
    private String getLabelOrTimeForNotification(Alarm a) {
        String label = a.getLabel();

        if (label != null && !label.equals("")) {
            return label;
        }

        boolean is24HourFormat = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_24_hour_format), false);
        String time = TimeTextView.getTimeString(a.getHour(), a.getMinute(), is24HourFormat);

        return time;
    }

    /**
     * Each call creates a Handler bound to the calling thread's Looper, and handlerRunDismiss
     * refers to the newest one, which dismiss and snooze use to remove runDismiss.
     */
    private void runRunnableAtLaterTime(Runnable runnable, long milliseconds) {
        handlerRunDismiss = new Handler();
        handlerRunDismiss.postDelayed(runnable, milliseconds);
    }

    /**
     * Lets clients in the same process bind and reach this service instance.
     */
    class MyBinder extends Binder {
        ServicePlayAlarmSound getAlarmSoundPlayingService() {
            return ServicePlayAlarmSound.this;
        }
    }

    /**
     * CERTAIN_TIME loops the sound for soundDuration minutes; CERTAIN_LOOPS plays it loopsLeft
     * times.
     */
    enum RepeatMode {CERTAIN_TIME, CERTAIN_LOOPS}
}
