/*
 * Keeps small app values in the default shared preferences. These are a counter that hands out
 * alarm ids and the JSON of the last saved alarm. When no alarm has been saved, a default alarm is
 * returned instead.
 */
package teldelix.musicalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

class SharedPrefHelper {
    private static final String LAST_SAVED_ALARM_JSON = "LAST_SAVED_ALARM_JSON";
    private static final String INT ="INT";
    private static final String ALARM_ID = "ALARM_ID";

    static int getAlarmId(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The counter starts at 1 and is bumped on each read. The first call returns 1 and stores
        // 2, and the next returns 2.
        int id = sharedPref.getInt(ALARM_ID, 1);
        sharedPref.edit().putInt(ALARM_ID, id + 1 ).apply();
        return id;
    }

    static String getLastSavedAlarmJson(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sharedPref.getString(LAST_SAVED_ALARM_JSON, null);
        // The default alarm is only serialized, not stored, so it is rebuilt on every call until
        // setLastSavedAlarmJson writes a value.
        if (json == null) {
            // set defaults
            Alarm alarm = new Alarm();
            alarm.setSoundType(Alarm.SOUND_TYPE_MUSIC);
            String defaultAlarmRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
            alarm.setRingtonePath(defaultAlarmRingtone);
            alarm.setMusicPath(defaultAlarmRingtone);
            alarm.setVolume(80);
            alarm.setVibrate(true);
            alarm.setMusicLength(-2);
            alarm.setRingtoneLength(10);
            alarm.setSnoozeDuration(5);
            Gson gson = new Gson();
            json = gson.toJson(alarm);
        }
        return json;
    }

    static void setLastSavedAlarmJson(Context context, String json) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putString(LAST_SAVED_ALARM_JSON, json).apply();
    }
}
