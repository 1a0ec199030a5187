package teldelix.musicalarm;

import Clock.Weekdays;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * Retrieves or sets data from SharePreferences.
 */

class AlarmSharedPreferences {

    private static final String ALARM_ID = "ALARM_ID";
    private static final String LAST_SAVED_ALARM_JSON = "LAST_SAVED_ALARM_JSON";

    private SharedPreferences sp;
    private Context context;

    AlarmSharedPreferences(Context context) {
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a new id for an alarm and increments id by 1.
     */
    int getAlarmId() {
        // A fresh install hands out 1 first; each call stores the next value, so ids are never
        // reused.
        int alarmId = sp.getInt(ALARM_ID, 1); // Get alarmId, default alarmId is 1
        sp.edit().putInt(ALARM_ID, alarmId + 1).apply(); // Increment alarm id by 1
        return alarmId;
    }

    /**
     * Returns the json of the last saved alarm
     */
    String getLastSavedAlarmJson() {
        // When nothing has been saved yet, a default alarm is built each time and is not stored.
        String alarmJson = sp.getString(LAST_SAVED_ALARM_JSON, null);
        if (alarmJson == null) {
            // Create default alarm
            Alarm alarm = new Alarm();
            alarm.setSoundType(Alarm.SOUND_TYPE_MUSIC);

            String appDefaultRingtonePath = FragmentEditAlarm.getSystemAlarmRingtonePath();
            alarm.setRingtonePath(appDefaultRingtonePath); // Set ringtone to system alarm ringtone

            alarm.setMusicPath(appDefaultRingtonePath); // Set music
            alarm.setVolume(80); // Set default volume
            alarm.setVibrate(true);
            // Music length -1 and ringtone length 5 are read by the sound code; their units are
            // defined there.
            alarm.setMusicLength(-1);
            alarm.setRingtoneLength(5);
            alarm.setSnoozeDuration(10);

            Gson gson = new Gson();
            alarmJson = gson.toJson(alarm);
        }
        return alarmJson;
    }

    /**
     * Saves the json of the last saved alarm to sharedPreferences.
     */
    void setLastSavedAlarmJson(String lastAlarmJson) {
        sp.edit().putString(LAST_SAVED_ALARM_JSON, lastAlarmJson).apply();
    }

    /**
      * Returns the weekdays order (which day starts the week)
     */
    Weekdays.Order getWeekDaysOrder() {
        // Get week Start String from preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, so it is parsed; the resource default is turned
        // into a string so both cases take the same path.
        int weekStartInt = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.key_week_start),
                Integer.toString(context.getResources().getInteger(R.integer.week_start))));
        return Weekdays.getWeekDaysOrderFromWeekStart(weekStartInt);
    }
}
