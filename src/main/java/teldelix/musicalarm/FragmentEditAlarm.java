/*
 * Edits one alarm on a preference screen, using the app's default shared preferences as a working
 * copy of the alarm's fields. onCreate gets the alarm from the arguments' JSON, from saved state,
 * or builds a new one seeded from the last saved alarm. It then writes the alarm's fields into the
 * preferences, inflates the XML and runs the change handler once per key to fill summaries. While
 * resumed, the fragment listens for preference changes, refreshing summaries and swapping the
 * music and ringtone rows by sound type. finishEditingAlarm reads the preferences back into the
 * alarm, schedules it when on, and adds or updates it in AlarmDatabase.
 */
package teldelix.musicalarm;

import Clock.TimeTextView;
import Clock.Weekdays;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class FragmentEditAlarm extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Argument key for the JSON of an existing alarm; a null value means a new alarm is being
     * created.
     */
    private static final String ARG_ALARM_JSON = "ARG_ALARM_JSON";
    /**
     * Keys under which onSaveInstanceState stores the edited alarm and its new-or-existing flag so
     * onCreate can rebuild both after recreation.
     */
    private static final String SAVED_STATE_ALARM_JSON = "SAVED_STATE_ALARM_JSON";
    private static final String SAVED_STATE_IS_ALARM_NEW = "SAVED_STATE_IS_ALARM_NEW";

    /**
     * The alarm being edited; it matches the preferences only right after
     * setAlarmAccordingToPreferences runs.
     */
    private Alarm alarm;
    /**
     * True when finishing inserts the alarm into the database instead of updating it; a new alarm
     * is also switched on.
     */
    private boolean isAlarmNew;

    private SharedPreferences sharedPreferences;
    private PreferenceScreen preferenceScreen;
    /**
     * These rows are kept as fields because they are removed from and re-added to the screen, and
     * findPreference returns null for a row that is not on it.
     */
    private Preference prefRingtone;
    private Preference prefMusic;
    private Preference prefMusicDuration;
    private Preference prefRingtoneDuration;

    /**
     * Pass null to create a new alarm; otherwise the JSON is decoded with Gson in onCreate.
     */
    public static FragmentEditAlarm newInstance(String alarmJson)
    {
        FragmentEditAlarm fragment = new FragmentEditAlarm();
        Bundle args = new Bundle();
        args.putString(ARG_ALARM_JSON, alarmJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments carry the data instead.
     */
    public FragmentEditAlarm()
    {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();

        // Saved state wins over the arguments so edits made before recreation, such as a rotation,
        // are kept.
        if (savedInstanceState == null)
        {
            String alarmJson = getArguments().getString(ARG_ALARM_JSON, null);
            //If an alarm was passed in, edit that existing alarm
            if (alarmJson != null)
            {
                isAlarmNew = false;
                alarm = gson.fromJson(alarmJson, Alarm.class);
            }
            //If no alarm was passed in, make this a new alarm, copying some properties
            //from the last saved alarm
            else
            {
                isAlarmNew = true;
                alarm = new Alarm(getActivity());
                AlarmSharedPreferences alarmSharedPrefs = new AlarmSharedPreferences(getActivity());
                String lastAlarmUsedJson = alarmSharedPrefs.getLastSavedAlarmJson();
                // Only sound, volume, vibrate and snooze settings are copied from the previous
                // alarm; the label comes from new Alarm and the time and days are set below.
                Alarm lastAlarmUsed = gson.fromJson(lastAlarmUsedJson, Alarm.class);

                alarm.setSoundType(lastAlarmUsed.getSoundType());
                alarm.setMusicPath(lastAlarmUsed.getMusicPath());
                alarm.setMusicLength(lastAlarmUsed.getMusicLength());
                alarm.setRingtonePath(lastAlarmUsed.getRingtonePath());
                alarm.setRingtoneLength(lastAlarmUsed.getRingtoneLength());
                alarm.setVolume(lastAlarmUsed.getVolume());
                alarm.setVibrate(lastAlarmUsed.isVibrate());
                alarm.setSnoozeDuration(lastAlarmUsed.getSnoozeDuration());

                // The default time is one minute from now, and Calendar carries the hour, so 23:59
                // becomes 00:00.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, 1);
                alarm.setHour(cal.get(Calendar.HOUR_OF_DAY));
                alarm.setMinute(cal.get(Calendar.MINUTE));

                //Set this alarm to not repeat
                alarm.setRepeatDaysBits(0);
            }
        }
        else
        {
            alarm = gson.fromJson(savedInstanceState.getString(SAVED_STATE_ALARM_JSON), Alarm.class);

            isAlarmNew = savedInstanceState.getBoolean(SAVED_STATE_IS_ALARM_NEW);
        }

        //Write the alarm's values into the shared preferences before the preferences are inflated
        setSharedPrefsFromAlarm(alarm);
        addPreferencesFromResource(R.xml.alarm_preferences);

        //Set the order of days in the repeat weekdays dialog
        MultiSelectListPreference prefRepeatDays =
                (MultiSelectListPreference) findPreference(getString(R.string.key_repeat_days));

        // The day list is shown in the user's chosen week order; its entry values must be integer
        // strings because getRepeatDaysBitsFromStringSet parses them.
        AlarmSharedPreferences alarmSharedPrefs = new AlarmSharedPreferences(getActivity());
        Weekdays.Order weekdaysOrder = alarmSharedPrefs.getWeekDaysOrder();
        CharSequence[] entries = Weekdays.getListEntries(weekdaysOrder);
        CharSequence[] entryValues = Weekdays.getListEntryValues(weekdaysOrder);
        prefRepeatDays.setEntries(entries);
        prefRepeatDays.setEntryValues(entryValues);

        // Cached while every row is still on the screen, before the sound type handling removes
        // some of them.
        preferenceScreen = getPreferenceScreen();
        prefMusic = findPreference(getString(R.string.key_music));
        prefRingtone = findPreference(getString(R.string.key_ringtone));
        prefMusicDuration = findPreference(getString(R.string.key_music_length));
        prefRingtoneDuration = findPreference(getString(R.string.key_ringtone_length));

        // Summaries are filled by hand because the listener is only registered in onResume; sound
        // type goes last since it swaps rows and refreshes the music or ringtone summaries itself.
        int[] preferenceKeys = {R.string.key_alarm_time, R.string.key_repeat_days, R.string.key_volume,
                R.string.key_alarm_name, R.string.key_sound_type};
        for (int key : preferenceKeys)
        {
            onSharedPreferenceChanged(sharedPreferences, getString(key));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //Update displayed music
        if (findPreference(getString(R.string.key_music)) != null)
        {
            onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_music));
        }
        //Update displayed ringtone
        if (findPreference(getString(R.string.key_ringtone)) != null)
        {
            onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_ringtone));
        }

        // Registered here and unregistered in onPause, so change callbacks arrive only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Fold pending preference values into the alarm first so the saved JSON holds the latest
        // edits.
        setAlarmAccordingToPreferences();

        Gson gson = new Gson();
        outState.putString(SAVED_STATE_ALARM_JSON, gson.toJson(alarm));
        outState.putBoolean(SAVED_STATE_IS_ALARM_NEW, isAlarmNew);
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes the summary for one key and, for sound type and music, chooses which rows are
     * shown; called by the framework and directly from this class.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
    {
        String summary = "";
        Preference preference = findPreference(key);

        if (key.equals(getString(R.string.key_alarm_time)))
        {
            // The time is stored as minutes past midnight, e.g. 450 gives hour 7 and minute 30.
            int minutesPastMidnight = sharedPrefs.getInt(key, 0);
            int hour = minutesPastMidnight / 60;
            int minute = minutesPastMidnight % 60;

            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The 12- or 24-hour display follows the app setting, defaulting to 12-hour.
            boolean is24HourFormat = appSharedPrefs.getBoolean(getActivity().getString(R.string.key_24_hour_format), false);
            String timeString = TimeTextView.getTimeString(hour, minute, is24HourFormat);
            preference.setSummary(timeString);
        }
        else if (key.equals(getString(R.string.key_repeat_days)))
        {
            // The stored set holds day bits as strings, e.g. {"1","4"} gives 5.
            int repeatDaysBits = getRepeatDaysBitsFromStringSet(sharedPrefs.getStringSet(key, null));
            Weekdays alarmWeekdays = Weekdays.fromBits(repeatDaysBits);

            AlarmSharedPreferences alarmSharedPrefs = new AlarmSharedPreferences(getActivity());
            Weekdays.Order weekdaysOrder = alarmSharedPrefs.getWeekDaysOrder();

            summary = alarmWeekdays.toString(getActivity(), weekdaysOrder);
            preference.setSummary(summary);
        }
        else if (key.equals(getString(R.string.key_sound_type)))
        {
            // Sound type is kept as a string because list preferences store strings; a value that
            // matches no case changes nothing.
            int soundTypeSetting = Integer.parseInt(sharedPrefs.getString(key, null));
            switch (soundTypeSetting)
            {
                case Alarm.SOUND_TYPE_MUSIC:
                    // Showing the music row refreshes its summary, which then picks the music or
                    // ringtone length row depending on whether the file exists.
                    removeRingtoneAddMusic();
                    break;
                case Alarm.SOUND_TYPE_RINGTONE:
                    removeMusicAddRingtone();
                    removeMusicLengthAddRingtoneLength();
                    break;
            }
        }
        else if (key.equals(getString(R.string.key_music)))
        {
            // If the chosen music file is missing, the summary shows the default ringtone title
            // and the ringtone length row replaces the music length row.
            if (musicExists())
            {
                String musicPath = sharedPrefs.getString(key, null);
                File musicFile = new File(musicPath);
                summary = ActivityChooseMusic.getFileNameWithoutExtension(musicFile.getName());
                removeRingtoneLengthAddMusicLength();
            }
            else
            {
                summary = getString(R.string.default_alarm_ringtone_title);
                removeMusicLengthAddRingtoneLength();
            }
            preference.setSummary(summary);
        }
        else if (key.equals(getString(R.string.key_ringtone)))
        {
            SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The stored value is a ringtone URI string, resolved to a readable title.
            String ringtonePath = appSharedPrefs.getString(getString(R.string.key_ringtone), null);
            summary = getRingtoneTitle(getActivity(), ringtonePath);
            preference.setSummary(summary);
        }
        else if (key.equals(getString(R.string.key_volume)))
        {
            int volume = sharedPrefs.getInt(key, 0);
            summary = volume + "%";
            preference.setSummary(summary);
        }
        else if (key.equals(getString(R.string.key_music_length)))
        {
            // Non-negative lengths are shown by their list entry text, while a negative value
            // counts how many times the song plays.
            int duration = Integer.parseInt(sharedPrefs.getString(key, "0"));
            //A negative value means a multiple of the song's own length
            if (duration < 0)
            {
                // The song length in milliseconds comes from the file's metadata and is multiplied
                // by the play count, e.g. 200000 ms with -2 gives 400000 ms.
                String musicPath = sharedPrefs.getString(getString(R.string.key_music), null);
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(musicPath);
                String durationStr = mmr.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                // release is declared to throw IOException, so it is caught and only logged.
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                summary = ActivityChooseMusic.getSongLengthFromMilli(Long.parseLong(durationStr) * -duration);
            }

            ListPreference listPreference = (ListPreference) preference;
            if (duration >= 0)
            {
                preference.setSummary(listPreference.getEntry());
            }
            else
            {
                // For song multiples the summary shows the total length followed by the entry text
                // in parentheses.
                summary += " (" + listPreference.getEntry() + ")";
                preference.setSummary(summary);
            }
        }
        else if (key.equals(getString(R.string.key_alarm_name)))
        {
            summary = sharedPrefs.getString(key, null);
            preference.setSummary(summary);
        }
        else if (key.equals(getString(R.string.key_snooze_duration)))
        {
            //No summary to update.
        }
        else if (key.equals(getString(R.string.key_vibrate)))
        {
            //No summary to update.
        }
    }

    /**
     * Commits the edit: copies the preferences into the alarm, remembers it as the template for
     * the next new alarm, schedules it when on, stores it and closes the activity.
     */
    public void finishEditingAlarm()
    {
        setAlarmAccordingToPreferences();

        Gson gson = new Gson();

        AlarmSharedPreferences alarmSharedPrefs = new AlarmSharedPreferences(getActivity());
        String lastAlarmUsedJson = gson.toJson(alarm);
        // Stored before the on flag and music time are changed below, so the template holds only
        // the edited fields.
        alarmSharedPrefs.setLastSavedAlarmJson(lastAlarmUsedJson);

        if (isAlarmNew)
        {
            alarm.setOn(true);
        }

        if (alarm.isOn())
        {
            // The music hour and minute are reset to follow the edited alarm time.
            alarm.setMusicHour(alarm.getHour());
            alarm.setMusicMinute(alarm.getMinute());
            alarm.setNextAlarm(getActivity(), true);
            // Tells the sound service that this alarm's settings changed, identified by the
            // alarm's id.
            ServicePlayAlarmSound.broadCastAlarmAction(getActivity(), ServicePlayAlarmSound.ACTION_UPDATED_ALARM_PREFS, alarm.getId());
        }

        if (isAlarmNew)
        {
            AlarmDatabase.getInstance(getActivity()).addAlarm(0, alarm, getActivity());
        }
        else
        {
            AlarmDatabase.getInstance(getActivity()).updateAlarm(alarm, getActivity());
        }
        getActivity().finish();
    }

    /**
     * Leaves the edited preference values in place; the next onCreate overwrites them through
     * setSharedPrefsFromAlarm.
     */
    public void cancelEditingAlarm()
    {
        getActivity().finish();
    }

    /**
     * Writes every edited field under its preference key, turning ints into strings for list rows;
     * apply updates the in-memory values at once, so inflation right after sees them.
     */
    private void setSharedPrefsFromAlarm(Alarm alarm)
    {
        sharedPreferences.edit()
                .putInt(getString(R.string.key_alarm_time), alarm.getMinutesSinceMidnight())
                .putStringSet(getString(R.string.key_repeat_days), getStringSetFromRepeatDaysBits(alarm.getRepeatDaysBits()))
                .putString(getString(R.string.key_sound_type), Integer.toString(alarm.getSoundType()))
                .putString(getString(R.string.key_music), alarm.getMusicPath())
                .putString(getString(R.string.key_ringtone), alarm.getRingtonePath())
                .putString(getString(R.string.key_music_length), Integer.toString(alarm.getMusicLength()))
                .putString(getString(R.string.key_ringtone_length), Integer.toString(alarm.getRingtoneLength()))
                .putInt(getString(R.string.key_volume), alarm.getVolume())
                .putBoolean(getString(R.string.key_vibrate), alarm.isVibrate())
                .putString(getString(R.string.key_snooze_duration), Integer.toString(alarm.getSnoozeDuration()))
                .putString(getString(R.string.key_alarm_name), alarm.getLabel())
                .apply();
    }

    /**
     * Reverse of setSharedPrefsFromAlarm: string-stored numbers are parsed back to ints, and the
     * time goes through setTime as minutes since midnight.
     */
    private void setAlarmAccordingToPreferences()
    {
        alarm.setTime(sharedPreferences.getInt(getString(R.string.key_alarm_time), 0));
        alarm.setRepeatDaysBits(getRepeatDaysBitsFromStringSet(sharedPreferences.getStringSet(getString(R.string.key_repeat_days), null)));
        alarm.setSoundType(Integer.parseInt(sharedPreferences.getString(getString(R.string.key_sound_type), null)));
        alarm.setMusicPath(sharedPreferences.getString(getString(R.string.key_music), null));
        alarm.setRingtonePath(sharedPreferences.getString(getString(R.string.key_ringtone), null));
        alarm.setVolume(sharedPreferences.getInt(getString(R.string.key_volume), 0));
        alarm.setVibrate(sharedPreferences.getBoolean(getString(R.string.key_vibrate), false));
        alarm.setMusicLength(Integer.parseInt(sharedPreferences.getString(getString(R.string.key_music_length), null)));
        alarm.setRingtoneLength(Integer.parseInt(sharedPreferences.getString(getString(R.string.key_ringtone_length), null)));
        alarm.setSnoozeDuration(Integer.parseInt(sharedPreferences.getString(getString(R.string.key_snooze_duration), null)));
        alarm.setLabel(sharedPreferences.getString(getString(R.string.key_alarm_name), null));
    }

    /**
     * Requires a non-null set; each string is parsed and ORed in, e.g. {"2","8"} gives 10.
     */
    private int getRepeatDaysBitsFromStringSet(Set<String> stringSet)
    {
        Set<Integer> repeatIntSet = new HashSet<>();
        for (String str : stringSet)
        {
            repeatIntSet.add(Integer.parseInt(str));
        }
        int repeatDaysBits = 0;
        for (int num : repeatIntSet)
        {
            repeatDaysBits |= num;
        }
        return repeatDaysBits;
    }

    /**
     * Covers the seven low bits only: each set bit i becomes the string of 1 << i, e.g. 5 gives
     * {"1","4"}, and higher bits are dropped.
     */
    private Set<String> getStringSetFromRepeatDaysBits(int repeatDaysBits)
    {
        Set<String> repeatDaysStringSet = new HashSet<>();
        for (int i = 0; i < 7; i++)
        {
            int selectedDayBit = 1 << i;
            boolean isDaySelected = (selectedDayBit & repeatDaysBits) != 0;
            if (isDaySelected)
            {
                repeatDaysStringSet.add(Integer.toString(selectedDayBit));
            }
        }
        return repeatDaysStringSet;
    }

    /**
     * Each swap helper removes one row, adds its counterpart and refreshes the summary for the
     * added row's key.
     */
    private void removeRingtoneAddMusic()
    {
        preferenceScreen.removePreference(prefRingtone);
        preferenceScreen.addPreference(prefMusic);
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_music));
    }

    private void removeMusicAddRingtone()
    {
        preferenceScreen.removePreference(prefMusic);
        preferenceScreen.addPreference(prefRingtone);
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_ringtone));
    }

    private void removeRingtoneLengthAddMusicLength()
    {
        preferenceScreen.removePreference(prefRingtoneDuration);
        preferenceScreen.addPreference(prefMusicDuration);
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_music_length));
    }

    private void removeMusicLengthAddRingtoneLength()
    {
        preferenceScreen.removePreference(prefMusicDuration);
        preferenceScreen.addPreference(prefRingtoneDuration);
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_ringtone_length));
    }

    /**
     * Requires a stored music path; true only if that file exists at the moment of the call.
     */
    private boolean musicExists()
    {
        String musicPath = sharedPreferences.getString(getString(R.string.key_music), null);
        File musicFile = new File(musicPath);
        return musicFile.exists();
    }

    /**
     * Parses the stored URI string and asks RingtoneManager for the sound's display title.
     */
    static String getRingtoneTitle(Context context, String ringtonePath)
    {
        Uri ringtoneUri = Uri.parse(ringtonePath);
        Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        return ringtone.getTitle(context);
    }

    /**
     * Gives the system default alarm sound as a URI string, the same form getRingtoneTitle parses.
     */
    static String getSystemAlarmRingtonePath()
    {
        Uri systemDefaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return systemDefaultRingtoneUri.toString();
    }

}
