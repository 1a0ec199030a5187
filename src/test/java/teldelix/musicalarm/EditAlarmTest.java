/*
 * Robolectric tests that drive the alarm edit screen as a user would and then check what it left
 * behind. Each test opens the screen from the alarm list, either by the add button or by tapping a
 * row. It then changes preferences or dialogs and leaves by OK, cancel or the up arrow. Results
 * are read from the store after TestAlarms.restartStore, so they come from SQLite and not from a
 * cached list, and also from AlarmManager's shadow, toasts and preference summaries. Sound
 * previews are checked through the players list, which setUp fills in creation order.
 */
package teldelix.musicalarm;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldelix.musicalarm.TestAlarms.alarmManager;
import static teldelix.musicalarm.TestAlarms.context;
import static teldelix.musicalarm.TestAlarms.saveAlarm;
import static teldelix.musicalarm.TestAlarms.storedAlarm;

@RunWith(RobolectricTestRunner.class)
public class EditAlarmTest {

    /**
     * Gives each test its own empty folder for song files, so the paths are real files that the
     * music screen and the metadata shadow can be keyed on.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Indexed by creation order: players.get(0) is the first MediaPlayer made in the test, so any
     * extra player created earlier would shift every index the tests use.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts each test without a store left by the previous one, and makes the store's
        // background writes run at once so a save is in SQLite before an assertion reads it.
        TestAlarms.restartStore();
        // Registered before any activity or service is built, since only players created after
        // this call reach the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A call in a state that a device refuses throws, as it does there
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
    }

    /** Opens the edit screen from the list, for a new alarm or for the row at the position. */
    private ActivityController<ActivityEditAlarm> openFromList(int row) {
        ActivityAlarmList list = Robolectric.buildActivity(ActivityAlarmList.class).setup().get();
        // A negative row means a new alarm and presses the add button; 0 or more taps that row of
        // the list.
        if (row < 0) {
            list.findViewById(R.id.buttonAddAlarm).performClick();
        } else {
            // The list is laid out first because a RecyclerView that was never measured has no
            // child views to tap.
            TestAlarms.laidOut(list.findViewById(R.id.recyclerViewAlarms)).getChildAt(row).performClick();
        }
        // The list only records the intent it started, so the edit screen is built from that
        // intent and gets the same extras a real launch would give it.
        return Robolectric.buildActivity(ActivityEditAlarm.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /**
     * Looks the preference up by its key string in the screen's fragment; the result is null when
     * the fragment has removed that preference, which some tests assert.
     */
    private static Preference preference(ActivityEditAlarm activity, int key) {
        FragmentEditAlarm fragment =
                (FragmentEditAlarm) activity.getFragmentManager().findFragmentById(R.id.fragment_edit_alarm);
        return fragment.findPreference(activity.getString(key));
    }

    /**
     * Fails with a NullPointerException if the preference is absent or has no summary.
     */
    private static String summary(ActivityEditAlarm activity, int key) {
        return preference(activity, key).getSummary().toString();
    }

    private static AlertDialog openDialog(ActivityEditAlarm activity, int key) {
        FragmentEditAlarm fragment =
                (FragmentEditAlarm) activity.getFragmentManager().findFragmentById(R.id.fragment_edit_alarm);
        // Passing the preference screen makes this act as a tap, which opens the preference's
        // dialog; idling the looper runs the posted work so the dialog exists before it is read.
        preference(activity, key).performClick(fragment.getPreferenceScreen());
        shadowOf(activity.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Forces a fresh read from the database and requires exactly one alarm, so a save that wrote
     * twice fails here.
     */
    private static Alarm onlyStoredAlarm() throws Exception {
        TestAlarms.restartStore();
        List<Alarm> alarms = AlarmDatabase.getInstance(context()).getAlarmList();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    @Test
    public void addShowsDefaultsSavesSchedulesAndIsRememberedForTheNextAlarm() throws Exception {
        // Times taken before and after opening bound the moment the screen computed its default
        // time.
        long before = System.currentTimeMillis();
        ActivityEditAlarm activity = openFromList(-1).get();
        long after = System.currentTimeMillis();

        // One minute from now, read on both sides of the opening in case a minute ends between
        assertTrue(Arrays.asList(TestAlarms.timeString(before + 60000), TestAlarms.timeString(after + 60000))
                .contains(summary(activity, R.string.key_alarm_time)));
        assertEquals("One time", summary(activity, R.string.key_repeat_days));
        assertEquals("80%", summary(activity, R.string.key_volume));
        assertEquals("Default alarm sound", summary(activity, R.string.key_music));
        ((ListPreference) preference(activity, R.string.key_snooze_duration)).setValue("5");
        activity.findViewById(R.id.button_ok).performClick();

        assertTrue(activity.isFinishing());
        Alarm saved = onlyStoredAlarm();
        assertTrue(saved.isOn());
        assertEquals(5, saved.getSnoozeDuration());
        // A non-null AlarmClockInfo shows the alarm was scheduled as an alarm clock and not as a
        // plain timed alarm.
        assertNotNull(alarmManager().getNextScheduledAlarm().getAlarmClockInfo());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Alarm set for .+ from now\\."));

        // A second new alarm starts from the saved alarm's snooze of 5 and not from the default.
        ActivityEditAlarm next = openFromList(-1).get();
        assertEquals("5", ((ListPreference) preference(next, R.string.key_snooze_duration)).getValue());
    }

    @Test
    public void editShowsTheAlarmAndTheUpArrowSaves() throws Exception {
        // The list shows this saved alarm in row 0, which the next line taps.
        Alarm alarm = saveAlarm(6, 15, "Run");
        ActivityEditAlarm activity = openFromList(0).get();

        assertEquals("6:15 AM", summary(activity, R.string.key_alarm_time));
        assertEquals("Run", summary(activity, R.string.key_alarm_name));
        ((EditTextPreference) preference(activity, R.string.key_alarm_name)).setText("Swim");
        // The up arrow in the action bar saves just as OK does.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
        assertEquals("Swim", storedAlarm(alarm.getId()).getLabel());
        // One scheduled alarm after an edit shows that saving replaced the earlier schedule
        // instead of adding a second one.
        assertEquals(1, alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        ActivityEditAlarm activity = openFromList(-1).get();
        ((EditTextPreference) preference(activity, R.string.key_alarm_name)).setText("Never");

        // After cancel, the store, the schedule and the remembered last alarm must all be
        // untouched, so the next new alarm does not start from the cancelled values.
        activity.findViewById(R.id.button_cancel).performClick();

        assertTrue(activity.isFinishing());
        TestAlarms.restartStore();
        assertTrue(AlarmDatabase.getInstance(context()).getAlarmList().isEmpty());
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).contains("LAST_SAVED_ALARM_JSON"));
    }

    @Test
    public void timeDialogSetsTheTimeInTheSettingsFormat() throws Exception {
        // The 24-hour setting is written before the screen opens, so the time summary follows it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.key_24_hour_format), true).commit();
        ActivityEditAlarm activity = openFromList(-1).get();

        AlertDialog dialog = openDialog(activity, R.string.key_alarm_time);
        TimePicker picker = dialog.findViewById(R.id.picker);
        picker.setHour(19);
        picker.setMinute(45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();

        // 19:45 in 24-hour form; with the setting off the same time would show as a 12-hour time.
        assertEquals("19:45", summary(activity, R.string.key_alarm_time));
        activity.findViewById(R.id.button_ok).performClick();
        Alarm saved = onlyStoredAlarm();
        // The time is stored as minutes since midnight: 19 × 60 + 45 = 1185.
        assertEquals(19 * 60 + 45, saved.getMinutesSinceMidnight());
        // The music start hour follows the alarm's hour.
        assertEquals(19, saved.getMusicHour());
    }

    @Test
    public void volumeDialogPreviewsTheSoundAndSavesThePercentage() {
        String soundPath = FragmentEditAlarm.getSystemAlarmRingtonePath();
        // Gives the default ringtone a 60-second length so the shadow player can prepare it; a
        // source with no registered info would not.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(soundPath)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A sound that cannot be opened leaves the preview idle
        String unreadable = folder.getRoot().getPath() + "/Unreadable.mp3";
        // Binding straight to a service with an unreadable path creates players.get(0), which must
        // stay IDLE because opening the file throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context(), Uri.parse(unreadable)), new IOException());
        Robolectric.buildService(ServicePreviewVolume.class).create().get()
                .onBind(ServicePreviewVolume.newIntent(context(), unreadable, 80));
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());
        ServicePreviewVolume service = Robolectric.buildService(ServicePreviewVolume.class).create().get();
        // A second service is bound here, so the edit screen's bindService reaches this instance,
        // and its player is players.get(1).
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), ServicePreviewVolume.class),
                service.onBind(ServicePreviewVolume.newIntent(context(), soundPath, 80)));
        ActivityEditAlarm activity = openFromList(-1).get();

        AlertDialog dialog = openDialog(activity, R.string.key_volume);
        SeekBar seekBar = dialog.findViewById(R.id.seekBarVolume);
        // Progress 400 shows as "40%", so the bar runs at ten steps per percent.
        seekBar.setProgress(400);
        ((PreferenceVolume) preference(activity, R.string.key_volume)).onStopTrackingTouch(seekBar);

        assertEquals("40%", ((TextView) dialog.findViewById(R.id.textViewVolume)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // The preview plays at the app's float volume for 40 percent, compared with a tolerance of
        // 1e-6.
        assertEquals(ServicePlayAlarmSound.getFloatVolFromIntVol(40), players.get(1).getLeftVolume(), 1e-6);
        // Only the positive button stores the value, which the summary then shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("40%", summary(activity, R.string.key_volume));
    }

    @Test
    public void chooseMusicSearchesPreviewsAndStoresTheSong() throws Exception {
        String birdsong = folder.newFile("Birdsong.mp3").getPath();
        // A name with no dot that ends in a supported format, and a file that cannot be opened
        String rain = folder.newFile("Rainogg").getPath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(context(), Uri.parse(rain)), new IOException());
        registerSongs(birdsong, rain);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.parse(birdsong)),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
        // A duration of 180000 ms is what the screen shows as "3:00".
        ShadowMediaMetadataRetriever.addMetadata(birdsong, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        // With the storage permission granted, the music screen loads the list instead of asking
        // for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        bindPreviewMusic();
        ActivityController<ActivityEditAlarm> edit = openFromList(-1);

        FragmentEditAlarm fragment = (FragmentEditAlarm) edit.get().getFragmentManager()
                .findFragmentById(R.id.fragment_edit_alarm);
        // Tapping the music preference starts the music chooser; the edit screen is paused as a
        // real switch of screens would pause it, and resumed later so it reads the chosen song.
        preference(edit.get(), R.string.key_music).performClick(fragment.getPreferenceScreen());
        Intent chooseMusic = shadowOf(edit.get()).getNextStartedActivity();
        edit.pause();
        ActivityChooseMusic activity = Robolectric.buildActivity(ActivityChooseMusic.class, chooseMusic).setup().get();
        // Lets the song list finish loading before it is searched.
        shadowOf(activity.getMainLooper()).idle();
        RecyclerView songs = activity.findViewById(R.id.activity_choose_song_recycle_view);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));

        // The search ignores case: "BIRD" keeps only Birdsong, and the empty query that follows
        // brings back both songs.
        searchView.setQuery("BIRD", false);
        assertEquals(1, songs.getAdapter().getItemCount());
        searchView.setQuery("", false);
        assertEquals(2, songs.getAdapter().getItemCount());
        TestAlarms.laidOut(songs);
        // OK stays disabled until a song is chosen.
        assertFalse(activity.findViewById(R.id.button_ok).isEnabled());
        // Rows follow the provider's order, so row 1 is Rainogg.
        assertEquals("Rainogg", TestAlarms.texts(songs.getChildAt(1)).get(0));
        songs.getChildAt(1).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // Both taps go through the one preview player created in this test, players.get(0).
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());
        songs.getChildAt(0).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        activity.findViewById(R.id.button_ok).performClick();
        edit.resume();

        assertTrue(activity.isFinishing());
        assertEquals("Birdsong", summary(edit.get(), R.string.key_music));
        // 180000 ms played once gives "3:00 (Play once)".
        assertEquals("3:00 (Play once)", summary(edit.get(), R.string.key_music_length));
    }

    private static void bindPreviewMusic() {
        // The binder returned by onBind is registered for this component, so the chooser's
        // bindService connects to this service instance.
        ServicePreviewMusic service = Robolectric.buildService(ServicePreviewMusic.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), ServicePreviewMusic.class), service.onBind(null));
    }

    @Test
    public void musicListWithoutStoragePermissionShowsItsToast() {
        bindPreviewMusic();
        ActivityChooseMusic activity = Robolectric.buildActivity(ActivityChooseMusic.class).setup().get();

        // A denied result is delivered by hand, as the system would report it after the permission
        // request.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});

        assertEquals(context().getString(R.string.toast_when_denied_storage_permission),
                ShadowToast.getTextOfLatestToast());
        // No adapter means the song list was never built after the denial.
        assertNull(((RecyclerView) activity.findViewById(R.id.activity_choose_song_recycle_view)).getAdapter());
    }

    @Test
    public void repeatDaysFollowTheWeekStartAndBecomeBits() throws Exception {
        // A week start of "1" puts Sunday first in the list of days.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.key_week_start), "1").commit();
        ActivityEditAlarm activity = openFromList(-1).get();
        MultiSelectListPreference repeatDays =
                (MultiSelectListPreference) preference(activity, R.string.key_repeat_days);

        assertEquals("Sunday", repeatDays.getEntries()[0].toString());
        // Each entry value is a day's bit; Sunday's is 64.
        assertEquals("64", repeatDays.getEntryValues()[0].toString());
        repeatDays.setValues(new HashSet<>(Arrays.asList("4", "1", "64")));
        // The summary lists the days in week order whatever order they were set in: 64 is Sun, 1
        // is Mon and 4 is Wed.
        assertEquals("Sun, Mon, Wed", summary(activity, R.string.key_repeat_days));
        activity.findViewById(R.id.button_ok).performClick();
        // The chosen bits are ORed into one number: 1 | 4 | 64 = 69.
        assertEquals(1 | 4 | 64, onlyStoredAlarm().getRepeatDaysBits());

        // Reopening decodes the stored 69 back into the same three values.
        ActivityEditAlarm reopened = openFromList(0).get();
        assertEquals(new HashSet<>(Arrays.asList("1", "4", "64")),
                ((MultiSelectListPreference) preference(reopened, R.string.key_repeat_days)).getValues());
    }

    @Test
    public void soundTypeAndMusicLengthSwitchTheShownPreferences() throws Exception {
        String song = folder.newFile("Song.mp3").getPath();
        // The song's 3-minute length is what the music-length summaries below are built from.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(),
                Uri.parse(FragmentEditAlarm.getSystemAlarmRingtonePath())), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityEditAlarm activity = openFromList(-1).get();
        ListPreference soundType = (ListPreference) preference(activity, R.string.key_sound_type);

        // A music file that is not there shows the ringtone length, as the alarm will ring the ringtone
        assertNull(preference(activity, R.string.key_ringtone));
        // With no music file yet, only the ringtone length is shown, as the existing comment says.
        assertNull(preference(activity, R.string.key_music_length));
        assertNotNull(preference(activity, R.string.key_ringtone_length));

        // Sound type "1" swaps the music choice for the ringtone choice, and "0" swaps it back.
        soundType.setValue("1");
        assertNull(preference(activity, R.string.key_music));
        assertNotNull(preference(activity, R.string.key_ringtone));

        soundType.setValue("0");
        assertNull(preference(activity, R.string.key_ringtone));
        // The music path is written straight to the default shared preferences; the screen reacts
        // by showing the music length and hiding the ringtone length.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.key_music), song).commit();
        assertNull(preference(activity, R.string.key_ringtone_length));
        ListPreference musicLength = (ListPreference) preference(activity, R.string.key_music_length);
        assertEquals("3:00 (Play once)", musicLength.getSummary().toString());

        // A negative value counts plays: -2 plays the 3:00 song twice, for 6:00.
        musicLength.setValue("-2");
        assertEquals("6:00 (Play twice)", musicLength.getSummary().toString());
        // A value of 0 plays the music until the alarm is stopped.
        musicLength.setValue("0");
        assertEquals("Until stopped", musicLength.getSummary().toString());
    }

    /** Serves the songs as the device's MediaStore audio rows. */
    private static void registerSongs(String... paths) {
        // Registered under the MediaStore authority, so any audio query the music screen makes
        // reaches this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // Only the path and duration columns exist, and every row reports 180000 ms.
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION});
                // One row per path, in the order given, which sets the order of the rows in the
                // list.
                for (String path : paths) {
                    cursor.addRow(new Object[]{path, 180000L});
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                // The other provider methods are empty because the tests only query.
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }
}
