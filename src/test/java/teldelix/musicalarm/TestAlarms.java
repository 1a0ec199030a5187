package teldelix.musicalarm;

import Clock.TimeTextView;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a store read anew from SQLite, saved alarms and a look at AlarmManager.
 */
final class TestAlarms {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the store's writes at once and drops its cached list, so the next getInstance reads
     * the database again, as a new start of the app does.
     */
    static void restartStore() throws Exception {
        // Robolectric keeps this executor for the rest of the test, so later writes also run at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reads the private static fields by name. Renaming either field makes this throw
        // NoSuchFieldException.
        Field instance = AlarmDatabase.class.getDeclaredField("alarmDatabase");
        instance.setAccessible(true);
        // On the first call there is no instance yet, so there is nothing to close.
        if (instance.get(null) != null) {
            Field database = AlarmDatabase.class.getDeclaredField("sqLiteDatabase");
            database.setAccessible(true);
            ((SQLiteDatabase) database.get(instance.get(null))).close();
        }
        // Setting the field to null makes the next getInstance build a new store.
        instance.set(null, null);
    }

    /**
     * Saves a switched-on, one-time alarm with the default sounds and schedules it.
     */
    static Alarm saveAlarm(int hour, int minute, String name) {
        Context context = context();
        Alarm alarm = new Alarm(context, hour, minute);
        alarm.setMusicHour(hour);
        alarm.setMusicMinute(minute);
        alarm.setLabel(name);
        alarm.setOn(true);
        alarm.setSoundType(Alarm.SOUND_TYPE_MUSIC);
        alarm.setMusicPath(FragmentEditAlarm.getSystemAlarmRingtonePath());
        alarm.setRingtonePath(FragmentEditAlarm.getSystemAlarmRingtonePath());
        alarm.setMusicLength(-1);
        alarm.setRingtoneLength(5);
        alarm.setSnoozeDuration(10);
        alarm.setVolume(80);
        // Scheduled before it is stored.
        alarm.setNextAlarm(context, false);
        // Position 0, so the alarm is the row openFromList(0) opens when it is the only one.
        AlarmDatabase.getInstance(context).addAlarm(0, alarm, context);
        return alarm;
    }

    static Alarm storedAlarm(int id) throws Exception {
        // Reads SQLite again. Returns null when no stored alarm has the id.
        restartStore();
        for (Alarm alarm : AlarmDatabase.getInstance(context()).getAlarmList()) {
            if (alarm.getId() == id) {
                return alarm;
            }
        }
        return null;
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The broadcast that AlarmManager would deliver for the next scheduled alarm.
     */
    static Intent nextAlarmBroadcast() {
        // Throws NullPointerException when nothing is scheduled.
        return shadowOf(alarmManager().getNextScheduledAlarm().operation).getSavedIntent();
    }

    /**
     * The time of day at the given moment, as the screens show it in the 12-hour format.
     */
    static String timeString(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // false always gives the 12-hour format, whatever the settings hold.
        return TimeTextView.getTimeString(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
    }

    /**
     * Lays out a list as a screen of 480 by 800 pixels would, so its rows are there to read and tap.
     */
    static RecyclerView laidOut(RecyclerView recyclerView) {
        // A spec of 0 is UNSPECIFIED with size 0. The layout call below then sets the real bounds.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 480, 800);
        return recyclerView;
    }

    /**
     * The shown, non-empty texts under a view, in layout order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the TextView's own visibility is checked. A TextView inside a hidden group is still
        // read if it is VISIBLE itself.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth first: a view comes before its children, and children come in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
