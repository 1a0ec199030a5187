/*
 * Follows an alarm under Robolectric from the broadcast that AlarmManager holds through
 * ReceiverPlayMusic to ServicePlayAlarmSound, its notification and actions, the ringing screen
 * ActivityAlarmOff with its SlideButton, the settings that change ringing, and boot rescheduling,
 * with a few checks on the older ServicePlayMusic. Sound is simulated with ShadowMediaPlayer:
 * setUp registers a one-second song file and a ten-minute ringtone URI and collects every shadow
 * player created, so player() gives the newest. Time moves with idleFor on the main looper, so
 * stops after plays or minutes are checked without waiting; only the fade-in test polls with real
 * sleeps.
 */
package teldelix.musicalarm;

import Clock.TimeTextView;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldelix.musicalarm.TestAlarms.alarmManager;
import static teldelix.musicalarm.TestAlarms.context;
import static teldelix.musicalarm.TestAlarms.saveAlarm;
import static teldelix.musicalarm.TestAlarms.storedAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmGoesOffTest {

    /**
     * Known only to ShadowMediaPlayer, through the media info setUp adds, as a ten-minute sound.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/7";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the shadow of every MediaPlayer created, in order, so player() returns the most recent
     * one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Kept so a test can send a second start command to the same running service.
     */
    private ServiceController<ServicePlayAlarmSound> serviceController;
    private String song;

    @Before
    public void setUp() throws Exception {
        // Called first so each test starts from a fresh store.
        TestAlarms.restartStore();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        song = folder.newFile("Song.mp3").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(song)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The retriever reports the same 1000 ms, so a length read through MediaMetadataRetriever
        // agrees with the player.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // 600000 ms is ten minutes, longer than the five-minute waits below, so a stop inside them
        // comes from the app and not the end of the sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The settings' defaults, as the app's first start sets them
        PreferenceManager.setDefaultValues(context(), R.xml.settings, false);
    }

    /** A switched-on alarm at the current minute that plays the song twice, vibrating. */
    private Alarm songAlarm(int repeatDaysBits) {
        Calendar now = Calendar.getInstance();
        Alarm alarm = saveAlarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "Wake up");
        alarm.setMusicPath(song);
        // With the 1000 ms song, musicStopsByItselfAfterItsNumberOfPlays expects this value to
        // stop the service after 2000 ms, that is after two plays.
        alarm.setMusicLength(-2);
        alarm.setRingtonePath(RINGTONE);
        alarm.setVolume(50);
        alarm.setVibrate(true);
        alarm.setRepeatDaysBits(repeatDaysBits);
        // Set after the fields above; tests that change the alarm later call setNextAlarm again
        // before goOff in the same way.
        alarm.setNextAlarm(context(), false);
        AlarmDatabase.getInstance(context()).updateAlarm(alarm, context());
        return alarm;
    }

    /** Delivers the broadcast that AlarmManager holds and starts the service it asks for. */
    private ServicePlayAlarmSound goOff() {
        // The receiver is called directly with the broadcast from TestAlarms.nextAlarmBroadcast
        // and must start ServicePlayAlarmSound, which the next lines check.
        new ReceiverPlayMusic().onReceive(context(), TestAlarms.nextAlarmBroadcast());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServicePlayAlarmSound.class.getName(), started.getComponent().getClassName());
        // The service is built from the exact intent the receiver started, with start id 1.
        serviceController = Robolectric.buildService(ServicePlayAlarmSound.class, started).create().startCommand(0, 1);
        // Runs the work the service posted to the main looper before its state is checked.
        shadowOf(context().getMainLooper()).idle();
        return serviceController.get();
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /** Opens the ringing screen from the notification, bound to the ringing service. */
    private ActivityAlarmOff openRingingScreen(ServicePlayAlarmSound service) {
        // Makes bindService for this component return the running service's binder, so the ringing
        // screen binds to the same instance the test holds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), ServicePlayAlarmSound.class), service.onBind(null));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Opens ActivityAlarmOff with the intent inside the notification's content intent, as a
        // tap on the notification would.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityAlarmOff activity = Robolectric.buildActivity(ActivityAlarmOff.class, intent).setup().get();
        // Lets the bind and other posted main-looper work finish before the screen is read.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of the notification posted with id 1, which the snooze test checks after
        // snoozing.
        return shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void alarmPlaysTheMusicAtItsVolumeVibratesAndNotifies() {
        songAlarm(0);
        ServicePlayAlarmSound service = goOff();

        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource(context(), Uri.parse(song)), player().getDataSource());
        // Compared with a small tolerance since the player volume is a float.
        assertEquals(ServicePlayAlarmSound.getFloatVolFromIntVol(50), player().getLeftVolume(), 1e-6);
        assertTrue(shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Wake up", notification.extras.getString(Notification.EXTRA_TEXT));
        // Action 0 is Snooze and action 1 Dismiss; the dismiss test sends action 1's intent.
        assertEquals("Snooze", notification.actions[0].title.toString());
        assertEquals("Dismiss", notification.actions[1].title.toString());
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification's channel must exist in the notification manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void musicStopsByItselfAfterItsNumberOfPlays() throws Exception {
        Alarm alarm = songAlarm(0);
        ServicePlayAlarmSound service = goOff();

        // After 1000 ms, one play of the song, the service still runs; after another 1000 ms it
        // has stopped, switched the one-time alarm off and shown the toast.
        shadowOf(context().getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(context().getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(storedAlarm(alarm.getId()).isOn());
        assertEquals("Alarm off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void musicOfLengthZeroRingsUntilStopped() {
        // The song is registered again as ten minutes long so the five-minute wait cannot reach
        // its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(song)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        Alarm alarm = songAlarm(0);
        alarm.setMusicLength(0);
        alarm.setNextAlarm(context(), false);
        ServicePlayAlarmSound service = goOff();

        // Five minutes pass with the player still started, so length 0 sets no stop of its own.
        shadowOf(context().getMainLooper()).idleFor(Duration.ofMinutes(5));

        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void ringtoneRingsForItsMinutesAndAMissingSongFallsBackToIt() {
        Alarm alarm = songAlarm(0);
        alarm.setSoundType(Alarm.SOUND_TYPE_RINGTONE);
        alarm.setNextAlarm(context(), false);
        ServicePlayAlarmSound service = goOff();

        // The ringtone sound type plays RINGTONE instead of the song.
        assertEquals(DataSource.toDataSource(context(), Uri.parse(RINGTONE)), player().getDataSource());
        // Still running after 4 minutes, stopped once the fifth has passed.
        shadowOf(context().getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(context().getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        alarm.setSoundType(Alarm.SOUND_TYPE_MUSIC);
        // A path with no file behind it; the next ring is expected to play RINGTONE instead.
        alarm.setMusicPath(song + ".gone");
        alarm.setOn(true);
        alarm.setNextAlarm(context(), false);
        goOff();
        assertEquals(DataSource.toDataSource(context(), Uri.parse(RINGTONE)), player().getDataSource());
    }

    @Test
    public void soundThatCannotBeOpenedStillShowsTheAlarm() {
        // Every attempt to open the song throws IOException, so the player never starts and stays
        // IDLE.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context(), Uri.parse(song)), new IOException());
        Alarm alarm = songAlarm(0);
        ServicePlayAlarmSound service = goOff();

        // The notification with the label still shows although the sound failed.
        assertEquals("Wake up", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());

        // The older ringing service, the same way
        ServicePlayMusic older = Robolectric.buildService(ServicePlayMusic.class, ServicePlayMusic.newIntent(context(),
                new Gson().toJson(alarm)).setAction(ServicePlayMusic.ACTION_PLAY_MUSIC)).create().startCommand(0, 1).get();
        // The older service shows the label as the notification title rather than its text.
        assertEquals("Wake up", shadowOf(older).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void olderServiceStoppedByAnUpdateStaysStoppedAndKeepsItsAutoDismissedNotice() {
        // Turns on the setting whose notice the last check reads.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.key_auto_dismissed_notification), true).commit();
        // 0x7F sets all seven day bits.
        Alarm alarm = songAlarm(0x7F);
        alarm.setSoundType(Alarm.SOUND_TYPE_RINGTONE);
        Intent play = ServicePlayMusic.newIntent(context(), new Gson().toJson(alarm)).setAction(ServicePlayMusic.ACTION_PLAY_MUSIC);
        ServiceController<ServicePlayMusic> updated = Robolectric.buildService(ServicePlayMusic.class, play).create().startCommand(0, 1);
        shadowOf(context().getMainLooper()).idle();

        // An update broadcast for the ringing alarm's id makes the service stop itself.
        ServicePlayMusic.broadCastAlarmAction(context(), ServicePlayMusic.ACTION_UPDATE_ALARM, alarm.getId());
        shadowOf(context().getMainLooper()).idle();
        assertTrue(shadowOf(updated.get()).isStoppedBySelf());
        // Destroyed before the five minutes pass, so any delayed work it left runs after its
        // player is released.
        updated.destroy();
        // Its auto-dismiss time passes after its player is released
        shadowOf(context().getMainLooper()).idleFor(Duration.ofMinutes(5));

        // A second service for the same alarm rings the full five minutes and then stops itself.
        ServiceController<ServicePlayMusic> ringing = Robolectric.buildService(ServicePlayMusic.class, play).create().startCommand(0, 1);
        shadowOf(context().getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        // The system drops a stopped service's foreground notification
        ringing.destroy().get().stopForeground(true);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is left, the "Alarm off" notice, so the service stopped by the
        // update added none of its own.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Alarm off", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void ringingScreenShowsTheAlarmAndSlidingLeftSnoozes() {
        Alarm alarm = songAlarm(0);
        ServicePlayAlarmSound service = goOff();
        ActivityAlarmOff activity = openRingingScreen(service);

        assertEquals(TimeTextView.getTimeString(alarm.getHour(), alarm.getMinute(), false),
                ((TextView) activity.findViewById(R.id.textViewTimeAlarmOffScreen)).getText().toString());
        assertEquals("Wake up", ((TextView) activity.findViewById(R.id.textViewLabel)).getText().toString());
        SlideButton slideButton = activity.findViewById(R.id.slideButton);
        long before = System.currentTimeMillis();
        // Progress 0 followed by a release event snoozes.
        slideButton.setProgress(0);
        slideButton.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(activity.getMainLooper()).idle();

        long snoozeEnd = alarmManager().getNextScheduledAlarm().triggerAtTime;
        // Checked in whole minutes between the time before and after the slide plus 10, so
        // crossing a minute boundary during the test does not fail it.
        assertTrue(snoozeEnd / 60000 >= before / 60000 + 10);
        assertTrue(snoozeEnd / 60000 <= System.currentTimeMillis() / 60000 + 10);
        // The notification shows the snooze end as TestAlarms.timeString formats it.
        assertEquals("Snoozing until " + TestAlarms.timeString(snoozeEnd), notificationText());
        // Snoozing returns the player to IDLE, states the 10 minutes in a toast and closes the
        // screen.
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
        assertEquals("Snoozing for 10 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slidingRightDismissesAOneTimeAlarmAndSwitchesItOff() throws Exception {
        Alarm alarm = songAlarm(0);
        ServicePlayAlarmSound service = goOff();
        ActivityAlarmOff activity = openRingingScreen(service);

        SlideButton slideButton = activity.findViewById(R.id.slideButton);
        // 1000 is the other end from the snooze test's 0.
        slideButton.setProgress(1000);
        slideButton.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(storedAlarm(alarm.getId()).isOn());
        // A one-time alarm has nothing left to schedule after it is dismissed.
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dismissFromTheNotificationSetsARepeatingAlarmForItsNextDay() {
        Alarm alarm = songAlarm(0x7F);
        ServicePlayAlarmSound service = goOff();
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // Sends action 1's saved intent, Dismiss, to the same service as start id 2.
        serviceController.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);

        // Expected: the same hour and minute one day later, compared in whole minutes so seconds
        // do not matter; an alarm at 08:15 today is expected at 08:15 tomorrow.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        tomorrow.set(Calendar.MINUTE, alarm.getMinute());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(tomorrow.getTimeInMillis() / 60000, alarmManager().getNextScheduledAlarm().triggerAtTime / 60000);
    }

    @Test
    public void volumeKeysChangeTheVolumeOrDismissAsTheSettingSays() {
        songAlarm(0);
        ServicePlayAlarmSound service = goOff();
        ActivityAlarmOff activity = openRingingScreen(service);

        // With the default setting a volume-down press leaves the sound playing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // With the setting at "2" the same press stops the service and closes the screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.key_volume_buttons), "2").commit();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fadeInRaisesTheVolumeToTheAlarmVolume() throws Exception {
        // "1" replaces the default "0", which the settings screen shows as Off.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.key_fade_in), "1").commit();
        songAlarm(0);
        goOff();
        float volume = ServicePlayAlarmSound.getFloatVolFromIntVol(50);

        float lowest = volume;
        // Polls up to 600 times, 5 ms apart, about 3 s of real time; the loop goes on until a drop
        // below the target has been seen and the volume is back at the target.
        for (int i = 0; i < 600 && (lowest == volume || player().getLeftVolume() < volume); i++) {
            lowest = Math.min(lowest, player().getLeftVolume());
            Thread.sleep(5);
        }
        // The lowest volume seen must be under a tenth of the target, and the last one must equal
        // it.
        assertTrue(lowest < volume / 10);
        assertEquals(volume, player().getLeftVolume(), 1e-6);
    }

    @Test
    public void savingTheRingingAlarmOnTheEditScreenStopsIt() {
        songAlarm(0);
        ServicePlayAlarmSound service = goOff();
        // Built without an intent; row 0 is the only saved alarm, the one ringing.
        ActivityAlarmList list = Robolectric.buildActivity(ActivityAlarmList.class).setup().get();
        TestAlarms.laidOut(list.findViewById(R.id.recyclerViewAlarms)).getChildAt(0).performClick();
        ActivityEditAlarm edit = Robolectric.buildActivity(ActivityEditAlarm.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // Saving the alarm unchanged on the edit screen is enough to stop the ring.
        edit.findViewById(R.id.button_ok).performClick();
        shadowOf(edit.getMainLooper()).idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
    }

    @Test
    public void bootSetsEveryAlarmThatIsOnAgain() throws Exception {
        Alarm on = saveAlarm(6, 0, "On");
        Alarm off = saveAlarm(7, 0, "Off");
        // Off is switched off and saved; both are then cancelled so nothing is scheduled before
        // the boot.
        off.setOn(false);
        AlarmDatabase.getInstance(context()).updateAlarm(off, context());
        on.cancelAlarm(context());
        off.cancelAlarm(context());
        TestAlarms.restartStore();

        // Sent through the context, so it reaches the receivers the app has for it; the looper is
        // idled so they run.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(context().getMainLooper()).idle();

        // Only On is scheduled, at 6 o'clock; Off stays unscheduled.
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        Calendar six = Calendar.getInstance();
        six.setTimeInMillis(alarmManager().getNextScheduledAlarm().triggerAtTime);
        assertEquals(6, six.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void settingsScreenShowsTheSettingsTheAppReads() {
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        PreferenceFragment fragment =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_settings);

        // Four preferences; "Off" and "Monday" are the summaries of the fade-in and week-start
        // defaults.
        assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("Off", fragment.findPreference(activity.getString(R.string.key_fade_in)).getSummary());
        assertEquals("Monday", fragment.findPreference(activity.getString(R.string.key_week_start)).getSummary());
        ((ListPreference) fragment.findPreference(activity.getString(R.string.key_volume_buttons))).setValue("1");
        // setValue writes to the default shared preferences, the same ones the ringing code and
        // the list screen read.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.key_volume_buttons), null));
    }
}
