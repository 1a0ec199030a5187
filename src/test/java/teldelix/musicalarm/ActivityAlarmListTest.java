/*
 * Runs ActivityAlarmList under Robolectric against alarms saved with the TestAlarms helpers, and
 * checks the row texts, the intents the screen starts, the alarms held by the shadow AlarmManager
 * and what AlarmDatabase stores after switches, swipes and drags. setUp saves Work at 7:00 and Gym
 * at 19:45 repeating on two days; in the launched list Gym is row 0 and Work is row 1. Rows are
 * read as lists of texts, where index 2 is the label and index 3 the snooze line when it shows.
 */
package teldelix.musicalarm;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldelix.musicalarm.TestAlarms.alarmManager;
import static teldelix.musicalarm.TestAlarms.context;
import static teldelix.musicalarm.TestAlarms.saveAlarm;
import static teldelix.musicalarm.TestAlarms.storedAlarm;
import static teldelix.musicalarm.TestAlarms.texts;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlarmListTest {

    private Alarm work;
    private Alarm gym;

    @Before
    public void setUp() throws Exception {
        TestAlarms.restartStore();
        work = saveAlarm(7, 0, "Work");
        gym = saveAlarm(19, 45, "Gym");
        // In Weekdays, bits 1 and 4 are Monday and Wednesday, shown as "Mon, Wed".
        gym.setRepeatDaysBits(1 | 4);
        // The repeat days change after saveAlarm, so the alarm is saved again before
        // TestAlarms.restartStore.
        AlarmDatabase.getInstance(context()).updateAlarm(gym, context());
        TestAlarms.restartStore();
    }

    private ActivityController<ActivityAlarmList> launch() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() runs create, start and resume, so the rebind and the active-alarm request in
        // onResume happen before a test reads the list.
        return Robolectric.buildActivity(ActivityAlarmList.class, launcher).setup();
    }

    private RecyclerView list(ActivityAlarmList activity) {
        return TestAlarms.laidOut(activity.findViewById(R.id.recyclerViewAlarms));
    }

    @Test
    public void startShowsSavedAlarmsNewestFirstAndSetsSettingDefaults() {
        ActivityAlarmList activity = launch().get();
        RecyclerView recyclerView = list(activity);

        // 19:45 in the 12-hour pattern "h:mm a" gives "7:45 PM"; Work has no repeat bits and shows
        // "One time".
        assertEquals(Arrays.asList("7:45 PM", "Mon, Wed", "Gym"), texts(recyclerView.getChildAt(0)));
        assertEquals(Arrays.asList("7:00 AM", "One time", "Work"), texts(recyclerView.getChildAt(1)));
        // A fade-in value of "0" right after the first start shows that onCreate wrote the
        // settings' defaults.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.key_fade_in), null));
    }

    @Test
    public void rowsFollowTheTimeFormatAndWeekStartSettings() {
        // commit() writes at once, so the launched screen reads 24-hour format and week start "1",
        // which equals Calendar.SUNDAY and which Weekdays.getWeekDaysOrderFromWeekStart maps to
        // SUNDAY_TO_SATURDAY.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.key_24_hour_format), true)
                .putString(context().getString(R.string.key_week_start), "1")
                .commit();
        // Monday and Sunday are chosen because their order tells the week starts apart: "Mon, Sun"
        // with Monday first, "Sun, Mon" with Sunday first.
        gym.setRepeatDaysBits(1 | 64);
        AlarmDatabase.getInstance(context()).updateAlarm(gym, context());

        RecyclerView recyclerView = list(launch().get());

        assertEquals(Arrays.asList("19:45", "Sun, Mon", "Gym"), texts(recyclerView.getChildAt(0)));
    }

    @Test
    public void addButtonRowTapAndMenuOpenTheirScreens() {
        ActivityAlarmList activity = launch().get();

        activity.findViewById(R.id.buttonAddAlarm).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityEditAlarm.class.getName(), add.getComponent().getClassName());
        assertNull(add.getStringExtra("EXTRA_ALARM_JSON"));

        // Child 1 is Work's row; the intent it starts carries the alarm as JSON with Work's id.
        list(activity).getChildAt(1).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(work.getId(), new Gson().fromJson(edit.getStringExtra("EXTRA_ALARM_JSON"), Alarm.class).getId());

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(ActivitySettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchCancelsAndSchedulesTheAlarm() throws Exception {
        ActivityAlarmList activity = launch().get();
        CompoundButton switchWork = list(activity).getChildAt(1).findViewById(R.id.switchAlarm);
        assertTrue(switchWork.isChecked());

        // Switching Work off leaves only Gym scheduled; switching it back on schedules it again,
        // making two.
        switchWork.performClick();
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertFalse(storedAlarm(work.getId()).isOn());

        switchWork.performClick();
        assertEquals(2, alarmManager().getScheduledAlarms().size());
        assertTrue(storedAlarm(work.getId()).isOn());
    }

    @Test
    public void swipeDeletesTheAlarm() throws Exception {
        ActivityAlarmList activity = launch().get();
        RecyclerView recyclerView = list(activity);
        MyItemTouchHelperCallback callback =
                new MyItemTouchHelperCallback((TouchBehavioursCallback) recyclerView.getAdapter());

        // Position 1 is Work; the swipe removes it from the store and the adapter while Gym stays
        // scheduled.
        callback.onSwiped(recyclerView.findViewHolderForAdapterPosition(1), 0);

        assertNull(storedAlarm(work.getId()));
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertEquals(1, recyclerView.getAdapter().getItemCount());
    }

    /**
     * Reads labels by adapter position rather than child index, so after moves the order checked
     * is the adapter's.
     */
    private static List<String> names(RecyclerView recyclerView) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            names.add(texts(recyclerView.findViewHolderForAdapterPosition(i).itemView).get(2));
        }
        return names;
    }

    @Test
    public void dragAcrossTwoRowsKeepsScreenAndStoreInOneOrder() throws Exception {
        // Nap is saved after the other two, so the list opens as Nap, Gym, Work.
        saveAlarm(13, 30, "Nap");
        TestAlarms.restartStore();
        ActivityController<ActivityAlarmList> controller = launch();
        RecyclerView recyclerView = list(controller.get());
        MyItemTouchHelperCallback callback =
                new MyItemTouchHelperCallback((TouchBehavioursCallback) recyclerView.getAdapter());

        // Moving Work from 2 to 0 gives Work, Nap, Gym; then moving Work from 0 to 1 gives Nap,
        // Work, Gym.
        callback.onMove(recyclerView, recyclerView.findViewHolderForAdapterPosition(2),
                recyclerView.findViewHolderForAdapterPosition(0));
        assertEquals(Arrays.asList("Work", "Nap", "Gym"), names(TestAlarms.laidOut(recyclerView)));
        callback.onMove(recyclerView, recyclerView.findViewHolderForAdapterPosition(0),
                recyclerView.findViewHolderForAdapterPosition(1));
        assertEquals(Arrays.asList("Nap", "Work", "Gym"), names(TestAlarms.laidOut(recyclerView)));
        callback.onSwiped(recyclerView.findViewHolderForAdapterPosition(2), 0);
        assertNull(storedAlarm(gym.getId()));
        // The activity is destroyed and a new one launched, so the last check reads a fresh screen
        // and adapter.
        controller.pause().stop().destroy();

        assertEquals(Arrays.asList("Nap", "Work"), names(list(launch().get())));
    }

    @Test
    public void snoozingAlarmRowShowsUntilWhen() {
        // A ServicePlayAlarmSound started for Work and snoozed answers the list's request in
        // onResume, so Work's row gets a fourth text starting "Snoozing until " while Gym's row
        // keeps three.
        ServicePlayAlarmSound service = Robolectric.buildService(ServicePlayAlarmSound.class,
                ServicePlayAlarmSound.newIntent(context(), new Gson().toJson(work))
                        .setAction(ServicePlayAlarmSound.ACTION_PLAY_MUSIC))
                .create().startCommand(0, 1).get();
        service.snooze();

        RecyclerView recyclerView = list(launch().get());

        String snoozing = texts(recyclerView.getChildAt(1)).get(3);
        assertTrue(snoozing, snoozing.startsWith("Snoozing until "));
        assertEquals(3, texts(recyclerView.getChildAt(0)).size());
    }
}
