/*
 * Plays an alarm's sound and vibration as a foreground service, then handles its dismissal, its
 * snooze or its automatic stop. A start intent with ACTION_PLAY_MUSIC carries the alarm as JSON.
 * From it the service picks a ringtone or a music file and prepares the MediaPlayer
 * asynchronously. onPrepared then applies the volume, looping or loop counting, an auto-dismiss
 * timer and an optional fade-in, and posts the notification. Dismiss and snooze arrive either as
 * start commands from notification actions or as local broadcasts, and they cancel the same shared
 * state: the pending auto-dismiss, the fade timer and the vibrator. playingId and snoozingId
 * record which alarm is active, and they are broadcast whenever they change.
 */
package teldelix.musicalarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ServicePlayMusic extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * Extra holding the alarm serialized with Gson; onStartCommand reads it back into an Alarm and
     * also keeps the raw string as alarmJson.
     */
    public static final String EXTRA_ALARM_JSON = "EXTRA_ALARM_JSON";
    /**
     * The ringing or snoozing notification and the auto-dismissed notice use separate ids, so the
     * notice neither replaces the foreground notification nor goes away with it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_ID_DISMISSED = 2;
    public static final String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";
    public static final String EXTRA_CLOSE_FLAG = "EXTRA_CLOSE_FLAG";

    /**
     * Values sent in EXTRA_CLOSE_FLAG to the snooze screen: dismiss sends the dismiss flag, snooze
     * sends the snooze flag, and an update of the active alarm sends FLAG_CLOSE_IMMEDIATELY.
     */
    public static final int FLAG_CLOSE_IMMEDIATELY = 0;
    public static final int FLAG_CLOSE_WITH_SNOOZE_TOAST = 1;
    public static final int FLAG_CLOSE_WITH_DISMISS_TOAST = 2;

    /**
     * ACTION_DISMISS, ACTION_SNOOZE and ACTION_PLAY_MUSIC arrive as start commands, while the
     * *_ALARM actions below arrive over the local broadcast manager.
     */
    public static final String ACTION_DISMISS = "ACTION_DISMISS";
    public static final String ACTION_SNOOZE = "ACTION_SNOOZE";
    public static final String ACTION_PLAY_MUSIC = "ACTION_PLAY_MUSIC";
    public static final String ACTION_CLOSE_SNOOZE_SCREEN = "ACTION_CLOSE_SNOOZE_SCREEN";
    public static final String ACTION_TURN_OFF_ALARM = "ACTION_TURN_OFF_ALARM";
    public static final String ACTION_DELETE_ALARM = "ACTION_DELETE_ALARM";
    public static final String ACTION_UPDATE_ALARM = "ACTION_UPDATE_ALARM";
    public static final String ACTION_DISMISS_ALARM = "ACTION_DISMISS_ALARM";
    public static final String ACTION_SNOOZE_ALARM = "ACTION_SNOOZE_ALARM";
    /**
     * Distinct request codes keep the snooze and dismiss PendingIntents apart, since both target
     * this service.
     */
    private static final int REQUEST_CODE_SNOOZE = 1;
    private static final int REQUEST_CODE_DISMISS = 2;
    /**
     * Marks playingId or snoozingId as holding no alarm.
     */
    public static final int NONE = -1;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Number of volume steps in a fade-in; it is also the base of the fade's logarithmic curve.
     */
    private static final int FADE_IN_STEPS = 100;
    private MediaPlayer player;
    private AudioManager audioManager;
    /**
     * Alarm stream volume from before onPrepared raised it to the maximum; snooze and onDestroy
     * restore it.
     */
    private int initVolume;
    private Alarm alarm;
    private boolean isVibrating = false;
    private Vibrator vibrator;
    /**
     * No delay, then 500 ms on and 500 ms off; passing repeat index 0 to vibrate loops the whole
     * pattern until cancel is called.
     */
    private final long[] pattern = new long[]{0, 500, 500};
    private Handler handlerRunDismiss;
    /**
     * After each change at most one of these holds an id: starting playback clears snoozing,
     * snoozing clears playing, and dismiss clears both.
     */
    private int playingId = NONE;
    private int snoozingId = NONE;
    /**
     * Raw JSON of the current alarm, passed unchanged to the snooze and dismiss screen intent.
     */
    private String alarmJson;
    /**
     * Text shown while snoozing; getAlarmNotification builds it and every active-alarm broadcast
     * sends it.
     */
    private String snoozingMsg;

    /* Used for fade in. */
    Timer timer; // timer used for fade in

    /**
     * Playback plan chosen in onStartCommand and applied in onPrepared: uri is the source,
     * playTime is the number of minutes before auto-dismiss for TIME_BASED (0 means none), and
     * loopsLeft counts the remaining plays for LOOPS_BASED.
     */
    private Uri uri;
    private PlayType playType;
    private int playTime;
    /**
     * Fade-in state that the Timer thread writes; counter runs down from FADE_IN_STEPS to 1.
     */
    private int counter;
    private float currentVol;
    private int loopsLeft;

    enum PlayType {
        TIME_BASED, LOOPS_BASED
    }

    /**
     * Answers a global ACTION_GET_ACTIVE_ALARM request with the current playing and snoozing ids.
     */
    private final BroadcastReceiver receiverOnActiveAlarmRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadCastActiveAlarm();
        }
    };

    private final BroadcastReceiver receiverHandleAlarmActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id reads as 0. Turn-off, delete and update act only when they name the
            // active alarm, but dismiss and snooze act on the active alarm whatever the id.
            int id = intent.getIntExtra(EXTRA_ALARM_ID, 0);
            String action = intent.getAction();
            if (action.equals(ACTION_TURN_OFF_ALARM)
                    || action.equals(ACTION_DELETE_ALARM)) {
                if (id == snoozingId || id == playingId) {
                    dismiss(true);
                }
            } else if (action.equals(ACTION_UPDATE_ALARM)) {
                if (id == snoozingId || id == playingId) {
                    // Stops the alarm without the turn-off or rescheduling that dismiss performs.
                    dismissWithoutReschedule();
                }
            } else if (action.equals(ACTION_DISMISS_ALARM)) {
                dismiss(true);
            } else if (action.equals(ACTION_SNOOZE_ALARM)) {
                snooze();
            }
        }
    };

    private BroadcastReceiver receiverScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While an alarm is vibrating, the repeating pattern is started again when the screen
            // turns off.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (isVibrating && vibrator != null) {
                    vibrator.vibrate(pattern, 0);
                }
            }
        }
    };


    /* Used for runnable run by handler. */
    private Runnable runDismiss = new Runnable() {

        @Override
        public void run() {
            // Auto-dismiss: it stops and reschedules the alarm as a user dismiss would, then tells
            // the user.
            dismiss(true);
            Toast.makeText(ServicePlayMusic.this, getString(R.string.auto_dismissed), Toast.LENGTH_SHORT)
                    .show();
            notifyAutoDismissedAlarmIfNecessary();
        }
    };

    @Override
    public void onCreate() {
        /* Register listening for actions from elsewhere in the app. */
        IntentFilter filterAlarmActions = new IntentFilter();
        filterAlarmActions.addAction(ACTION_TURN_OFF_ALARM);
        filterAlarmActions.addAction(ACTION_DELETE_ALARM);
        filterAlarmActions.addAction(ACTION_UPDATE_ALARM);
        filterAlarmActions.addAction(ACTION_DISMISS_ALARM);
        filterAlarmActions.addAction(ACTION_SNOOZE_ALARM);
        // Alarm actions use the in-process LocalBroadcastManager, but the active-alarm request and
        // screen-off events are registered as global broadcasts; onDestroy unregisters each
        // receiver on its matching manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverHandleAlarmActions, filterAlarmActions);

        IntentFilter filterGetActiveAlarm = new IntentFilter("ACTION_GET_ACTIVE_ALARM");
        registerReceiver(receiverOnActiveAlarmRequest, filterGetActiveAlarm);

        IntentFilter filterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiverScreenOff, filterScreenOff);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        /* Get current volume in order to restore it later. */
        initVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        // One player serves every alarm for the life of the service; dismiss and snooze reset it
        // to idle so that setDataSource can be called again.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_ALARM);

        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE); // for vibration
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_DISMISS)) {
            dismiss(true);
        } else if (action.equals(ACTION_SNOOZE)) {
            snooze();
        } else if (action.equals(ACTION_PLAY_MUSIC)) {
            // kill a playing session if there is one
            if (playingId != NONE) {
                // dismiss(false) ends the old alarm (turning it off or rescheduling it) but keeps
                // the service alive; it must run before alarm is replaced, because it reads that
                // field.
                dismiss(false);
            }
            // kill a snoozing session if there is a different snoozing session
            int newId = new Gson().fromJson(intent.getStringExtra(EXTRA_ALARM_JSON), Alarm.class).getId();
            // The new id is parsed first to make this choice; a snooze of the same alarm is not
            // dismissed and simply turns into playback.
            if (snoozingId != NONE && snoozingId != newId) {
                dismiss(false);
            }

            alarmJson = intent.getStringExtra(EXTRA_ALARM_JSON);
            alarm = new Gson().fromJson(alarmJson, Alarm.class);
            playingId = alarm.getId();
            snoozingId = NONE;
            sendBroadCastActiveAlarm();
            if (alarm.isVibrate()) {
                vibrator.vibrate(pattern, 0);
                isVibrating = true;
            }
            // Ringtone alarms use ringtonePath and ringtoneLength; music alarms fall back to the
            // ringtone when the music file no longer exists.
            if (alarm.getSoundType() == Alarm.SOUND_TYPE_RINGTONE) {
                uri = Uri.parse(alarm.getRingtonePath());
                playType = PlayType.TIME_BASED;
                playTime = alarm.getRingtoneLength();
            } else {
                String musicPath = alarm.getMusicPath();
                File file = new File(musicPath);
                if (file.exists()) {
                    uri = Uri.parse(alarm.getMusicPath());
                    // A negative music length encodes a loop count, so -3 plays the file three
                    // times; zero or a positive value is minutes, and 0 means play until stopped.
                    if (alarm.getMusicLength() < 0) {
                        playType = PlayType.LOOPS_BASED;
                        loopsLeft = -alarm.getMusicLength();
                    } else {
                        playType = PlayType.TIME_BASED;
                        playTime = alarm.getMusicLength();
                    }
                } else {
                    uri = Uri.parse(alarm.getRingtonePath());
                    playType = PlayType.TIME_BASED;
                    playTime = alarm.getRingtoneLength();
                }

            }

            try {
                player.setDataSource(getApplicationContext(), uri);
            } catch (IOException e) {
                e.printStackTrace();
                // The sound cannot be opened, so the alarm goes off without it: the notification
                // shows and a time-based alarm still stops by itself.
                if (playType == PlayType.TIME_BASED && playTime != 0) {
                    handlerRunDismiss = new Handler();
                    handlerRunDismiss.postDelayed(runDismiss, playTime * 60 * 1000);
                }
                startForeground(NOTIFICATION_ID, getAlarmNotification(false));
                return START_NOT_STICKY;
            }
            // Preparation completes in onPrepared, which also sets the notification and the
            // foreground state.
            player.prepareAsync();
        }

        /*
         * Service should not be restarted if it is killed.
         */

        return START_NOT_STICKY;
    }

    /*
     * Called when the music player is done preparing. Set the audio stream for
     * the player, and set up looping or loop counting depending on the play type.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        /* Set the volume to max. */
        final int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The stream is set to its maximum and the player's own volume controls loudness, so the
        // alarm volume does not depend on the device's alarm setting.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
        player.setAudioStreamType(AudioManager.STREAM_ALARM);

        // Maps the alarm volume of 0..100 to a player volume on a logarithmic curve; see
        // getFloatVolFromIntVol.
        final float playVolume = getFloatVolFromIntVol(alarm.getVolume());
        player.setVolume(playVolume, playVolume);
        if (playType == PlayType.TIME_BASED) {
            // Time-based play loops inside the player until runDismiss stops it; loop-based play
            // is counted in onCompletion.
            player.setLooping(true);
            player.setOnCompletionListener(null);
            if (playTime != 0) {
                /*
                 * Post runnable delayed to dismiss automatically after playTime
                 * minutes; it is removed if dismissed or snoozed before.
                 */
                handlerRunDismiss = new Handler();
                // Converts minutes to milliseconds: playTime 5 posts runDismiss after 300000 ms.
                handlerRunDismiss.postDelayed(runDismiss, playTime * 60 * 1000);
            }
        } else { // play loops
            player.setLooping(false);
            player.setOnCompletionListener(this);
        }

        mp.start();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        /* Fade in if fade in is specified. */
        final String fadeDurationString = prefs.getString(
                getString(R.string.key_fade_in), null);
        // The preference holds seconds as a string, so "10" gives 10000 ms and 0 skips the fade.
        final int fadeDurationMillis = Integer
                .parseInt(fadeDurationString) * 1000;
        if (fadeDurationMillis > 0) {
            currentVol = 0;
            counter = FADE_IN_STEPS;

            // runs in a separate thread that executes a small step of raising
            // the volume, then returns.
            timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    // Rises from about 0.2% of playVolume at counter 100 (1 - ln 100 / ln 101) to
                    // full playVolume at counter 1. It reaches half only at counter 10, so most of
                    // the rise comes in the last steps.
                    currentVol = (float) (playVolume * (1 - Math.log(counter) / Math.log(FADE_IN_STEPS + 1)));
                    player.setVolume(currentVol, currentVol);

                    // Logs every tenth step, numbered 1 at counter 91 up to 10 at counter 1.
                    if (counter % 10 == 1) {
                        Log.i("debug", (10 - counter / 10) + " : " + currentVol);
                    }

                    // The last step stops the timer from its own thread and clears the field,
                    // which dismiss and snooze read once for that reason.
                    if (counter == 1) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }

                    --counter;
                }

            };

            // Period for each step, e.g. 10000 ms / 100 = 100 ms. It is clamped to 1 because
            // Timer.schedule rejects a period of 0, which any fade under 100 ms would produce.
            int step = fadeDurationMillis / FADE_IN_STEPS;
            if (step == 0) {
                step = 1;
            }

            timer.schedule(timerTask, 0, step);
        }
        // The service enters the foreground only once playback has started; later notify calls
        // with the same id replace this notification.
        Notification note = getAlarmNotification(false);
        startForeground(NOTIFICATION_ID, note);
    }

    /* Called when the dismiss button is tapped; dismisses the alarm. */
    public void dismiss(boolean stopService) {
        // Clears the ids and broadcasts them first, so listeners see that no alarm is active.
        playingId = NONE;
        snoozingId = NONE;
        sendBroadCastActiveAlarm();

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

        // One-time alarms are turned off and saved. Repeating alarms first have their
        // snooze-shifted music time reset to the set time, and then the next occurrence is
        // scheduled.
        if (alarm.isOneTime()) {
            alarm.cancelAlarm(this);
            alarm.setOn(false);
            AlarmLab.getInstance(this).updateAlarm(alarm);
        } else {
            alarm.setMusicHour(alarm.getHour());
            alarm.setMusicMinute(alarm.getMinute());
            alarm.setNextAlarm(this, false);
        }

        sendBroadCastCloseSnoozeScreen(FLAG_CLOSE_WITH_DISMISS_TOAST);

        // Resets rather than releases the player, so a following ACTION_PLAY_MUSIC can reuse it;
        // with stopService false the foreground service keeps running.
        player.reset();
        if (stopService) {
            stopSelf();
        }
    }

    /*
     * Called when snoozing from either the snooze screen or the notification.
     */
    public void snooze() {
        snoozingId = alarm.getId();
        playingId = NONE;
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

        // The player goes idle and the stream volume returns to its earlier value, but the service
        // stays in the foreground during the snooze.
        player.reset();
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initVolume, 0); // back to what it was before alarm took control

        // Computes the snooze end from now with seconds cleared: 7:58:40 plus 10 minutes gives
        // 8:08. Calendar carries past midnight, so 23:55 plus 10 gives 0:05.
        Calendar musicCal = Calendar.getInstance();
        musicCal.set(Calendar.SECOND, 0); // don't care about seconds
        musicCal.add(Calendar.MINUTE, alarm.getSnoozeDuration());

        int musicHour = musicCal.get(Calendar.HOUR_OF_DAY);
        int musicMinute = musicCal.get(Calendar.MINUTE);

        alarm.setMusicHour(musicHour);
        alarm.setMusicMinute(musicMinute);
        // Stores the snooze end as the music time and schedules it; a later dismiss restores the
        // set time.
        alarm.setNextAlarm(this, false);

        /* Show the remaining snooze time. */
        Notification note = getAlarmNotification(true);
        // The same NOTIFICATION_ID replaces the ringing notification with the snoozing one.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFICATION_ID, note);

        sendBroadCastCloseSnoozeScreen(FLAG_CLOSE_WITH_SNOOZE_TOAST);

    }

    /* Called when the alarm has been updated; stops the alarm. */
    private void dismissWithoutReschedule() {
        // Leaves the alarm's schedule untouched and leaves the player to onDestroy, which releases
        // it and restores the stream volume.
        Toast.makeText(this, getString(R.string.toast_dismissed_and_updated), Toast.LENGTH_SHORT)
                .show();

        isVibrating = false;
        vibrator.cancel();

        // The pending auto-dismiss and the fade timer would act on the player after onDestroy.
        if (handlerRunDismiss != null) {
            handlerRunDismiss.removeCallbacks(runDismiss);
        }
        Timer fadeInTimer = timer;
        if (fadeInTimer != null) {
            fadeInTimer.cancel();
            fadeInTimer.purge();
        }

        sendBroadCastCloseSnoozeScreen(FLAG_CLOSE_IMMEDIATELY);
        stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    /**
     * Lets a component in the same process that binds to the service call it directly.
     */
    public class LocalBinder extends Binder {
        ServicePlayMusic getService() {
            return ServicePlayMusic.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Formats the music time (the snoozed or set time) by passing it through a throwaway Alarm to
     * get minutes since midnight; for example, 8:08 gives 488.
     */
    public static String getMusicTimeInRightFormat(Context context, Alarm alarm) {
        Alarm tempAlarm = new Alarm();
        tempAlarm.setHour(alarm.getMusicHour());
        tempAlarm.setMinute(alarm.getMusicMinute());
        return Alarm.getTimeInRightFormat(context, tempAlarm.getMinutesSinceMidnight());
    }

    private Notification getAlarmNotification(boolean afterSnooze) {
        Intent i;
        if (afterSnooze) { // after snooze, don't show the snooze screen upon receiving the notification

            i = new Intent(this, ActivityAlarmList.class);
        } else {
            i = ActivitySnoozeAndDismiss.newIntent(this,
                    alarmJson);
        }

        /*
         * If the screen is off, launch the activity directly.
         */
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen off the target activity starts at once, instead of only being offered
        // through the notification.
        if (!pm.isScreenOn()) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for each matching
        // intent and replaces its extras, so the latest alarm JSON is used.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String time = getMusicTimeInRightFormat(this, alarm);

        String alarmName;
        // An empty label falls back to the generic alarm name.
        if (!alarm.getLabel().equals("")) {
            alarmName = alarm.getLabel();
        } else {
            alarmName = getString(R.string.alarm);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(alarmName)
                .setContentIntent(pi)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_music_alarm);

        NotificationCompat.Action actionDismiss = new NotificationCompat.Action.Builder(
                R.drawable.ic_alarm_off_white_24dp, getString(R.string.dismiss), getDismissPendingIntent()).build();

        NotificationCompat.Action actionSnooze = new NotificationCompat.Action.Builder(
                R.drawable.ic_snooze_white_24dp, getString(R.string.snooze), getSnoozePendingIntent()).build();

        // While snoozing only dismiss is offered; building this text also updates snoozingMsg and
        // broadcasts it.
        if (afterSnooze) {
            snoozingMsg = getString(R.string.notification_snoozing_until, time);
            sendBroadCastActiveAlarm();
            builder.setContentText(snoozingMsg)
                    .addAction(actionDismiss);
        } else {
            builder.setContentText(time)
                    .addAction(actionSnooze)
                    .addAction(actionDismiss);
        }

        return builder.build();
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver on the same manager that registered it in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverHandleAlarmActions);
        unregisterReceiver(receiverOnActiveAlarmRequest);
        unregisterReceiver(receiverScreenOff);

        // Restores the alarm stream and frees the player; after this the player field is null.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initVolume, 0);
        player.release();
        player = null;

        isVibrating = false;
        vibrator.cancel();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns the player to idle, so a later setDataSource is allowed.
        mp.reset();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Counts finished plays. With loopsLeft 3, the first two completions restart playback
        // (leaving 2, then 1), and the third reaches 0 and auto-dismisses.
        --loopsLeft;
        if (loopsLeft > 0) {
            mp.start();
        } else {
            dismiss(true);
            notifyAutoDismissedAlarmIfNecessary();
            Toast.makeText(this, getString(R.string.auto_dismissed), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Builds an intent that carries the alarm JSON; no action is set here.
     */
    static Intent newIntent(Context context, String alarmJson) {
        Intent i = new Intent(context, ServicePlayMusic.class);
        i.putExtra(ServicePlayMusic.EXTRA_ALARM_JSON, alarmJson);
        return i;
    }

    /**
     * Sent as a start command, so onStartCommand handles the tap with dismiss(true).
     */
    private PendingIntent getDismissPendingIntent() {
        Intent i = new Intent(this, ServicePlayMusic.class);
        i.setAction(ACTION_DISMISS);
        return PendingIntent.getService(this, REQUEST_CODE_DISMISS, i, 0);
    }

    /**
     * Sent as a start command, which onStartCommand routes to snooze().
     */
    private PendingIntent getSnoozePendingIntent() {
        Intent i = new Intent(this, ServicePlayMusic.class);
        i.setAction(ACTION_SNOOZE);
        return PendingIntent.getService(this, REQUEST_CODE_SNOOZE, i, 0);
    }

    /**
     * Posts the auto-dismissed notice only when the preference is on; it defaults to off.
     */
    private void notifyAutoDismissedAlarmIfNecessary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean isShowNotification = prefs.getBoolean(getString(R.string.key_auto_dismissed_notification), false);
        if (isShowNotification) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(

                    alarm.getLabel().equals("") ?
                            getString(R.string.alarm) : alarm.getLabel())
                    .setContentText(getString(R.string.auto_dismissed))
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_music_alarm);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Its own id keeps it when the stopping service removes the alarm notification.
            notificationManager.notify(NOTIFICATION_ID_DISMISSED, builder.build());
        }
    }

    /**
     * Global broadcast of the active ids and the snooze text; NONE in both ids means no alarm is
     * active.
     */
    private void sendBroadCastActiveAlarm() {
        Intent intent = new Intent();
        intent.setAction("ACTION_ACTIVE_ALARM_RECEIVED");
        intent.putExtra("EXTRA_PLAYING_ID", playingId);
        intent.putExtra("EXTRA_SNOOZING_ID", snoozingId);
        intent.putExtra("EXTRA_SNOOZING_MSG", snoozingMsg);
        sendBroadcast(intent);
    }

    /**
     * Asks the snooze screen to close; closeFlag is one of the FLAG_CLOSE_* values.
     */
    private void sendBroadCastCloseSnoozeScreen(int closeFlag) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CLOSE_SNOOZE_SCREEN);
        intent.putExtra(EXTRA_CLOSE_FLAG, closeFlag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Static entry point for other code to send the *_ALARM actions that
     * receiverHandleAlarmActions handles in this service.
     */
    public static void broadCastAlarmAction(Context context, String action, int id) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_ALARM_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Maps 0..100 to 0..1 on a log curve: 0 gives 0, 100 gives 1, and 50 gives about 0.15 (1 - ln
     * 51 / ln 101), so the low end stays quiet.
     */
    public static float getFloatVolFromIntVol(int intVol) {
        double resultVol = 1 - Math.log(101 - intVol) / Math.log(101);
        return (float) resultVol;
    }

}
