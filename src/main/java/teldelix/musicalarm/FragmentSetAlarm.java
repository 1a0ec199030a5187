/*
 * Edits one alarm through a preference screen whose values live in the default SharedPreferences,
 * which act as a scratch area between the Alarm object and the screen. On creation the alarm comes
 * from saved instance state, from the fragment arguments, or, for a new alarm, from the last saved
 * alarm given a fresh id, a time one minute ahead, no repeat days and an empty label. Its fields
 * are then written into the preferences before the screen is inflated. While the fragment is
 * resumed, preference changes update summaries and swap the music, ringtone and length items in
 * and out of the screen. OK copies the preferences back into the alarm, schedules it if it is on,
 * and adds or updates it through AlarmLab.
 */
package teldelix.musicalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class FragmentSetAlarm extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener {
    /**
     * Argument key for the alarm JSON; newInstance with a null string makes the fragment build a
     * new alarm instead of editing one.
     */
    private static final String ARG_ALARM_JSON = "ARG_ALARM_JSON";

    // when the configuration of this fragment is changed, the fragment is destroyed and
    // recreated, so store alarm state in Bundle
    private static final String STATE_ALARM_JSON = "STATE_ALARM_JSON";
    // alarmIsNew is true if an alarm hasn't been saved or added to database yet
    private static final String STATE_ALARM_IS_NEW = "STATE_ALARM_IS_NEW";


    /**
     * The alarm being edited; only setAlarmFromPreferences brings it in line with the preference
     * values, so between those calls it can lag behind what the screen shows.
     */
    private Alarm alarm;
    private boolean alarmIsNew;

    PreferenceScreen preferenceScreen;
    /**
     * Kept as fields because the swap helpers remove these items from the screen, after which
     * findPreference no longer returns them, and the same objects are added back later.
     */
    private Preference musicPref;
    private Preference ringtonePref;
    private Preference musicLengthPref;
    private Preference ringtoneLengthPref;

    private SharedPreferences sharedPref;

    public static FragmentSetAlarm newInstance(String alarmJson) {
        FragmentSetAlarm fragment = new FragmentSetAlarm();
        Bundle b = new Bundle();
        b.putString(ARG_ALARM_JSON, alarmJson);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Gson gson = new Gson();

        if (savedInstanceState == null) {
            String alarmJson = getArguments().getString(ARG_ALARM_JSON, null);
            // if alarmJson is null, this means this Fragment should deal with a new alarm
            // otherwise, it should deal with an existing alarm.
            if (alarmJson == null) {
                alarmIsNew = true;
                // The last saved alarm serves as a template, so settings such as sound, volume and
                // lengths carry over to the new alarm.
                alarm = gson.fromJson(SharedPrefHelper.getLastSavedAlarmJson(getActivity()), Alarm.class);

                // Generate a unique ID for this alarm
                int idForNewAlarm = (new Alarm(getActivity())).getId();
                alarm.setId(idForNewAlarm);
                // the list order of a new alarm follows its id
                alarm.setOrder(idForNewAlarm);

                // Generate default starting time
                // default alarm goes off one minute after now
                Calendar calendar = Calendar.getInstance();
                // Calendar.add rolls over the hour and the day, so 23:59 gives hour 0 and minute
                // 0.
                calendar.add(Calendar.MINUTE, 1);
                alarm.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                alarm.setMinute(calendar.get(Calendar.MINUTE));

                // The template's repeat days and label are reset, so the new alarm starts as
                // one-time and without a label.
                alarm.setRepeatDaysBits(0);
                alarm.setLabel("");
            } else { // if this Fragment should deal with an old alarm
                alarmIsNew = false;
                alarm = gson.fromJson(alarmJson, Alarm.class);
            }
        } else {
            // After recreation the saved state takes precedence over the arguments, which keeps
            // the edits made before the configuration change.
            String alarmJson = savedInstanceState.getString(STATE_ALARM_JSON);
            alarm = gson.fromJson(alarmJson, Alarm.class);
            alarmIsNew = savedInstanceState.getBoolean(STATE_ALARM_IS_NEW);
        }

        // The values must be written before the screen is inflated, because each preference reads
        // its persisted value when it is added; apply updates the in-memory preferences at once,
        // so the screen shows this alarm's values.
        setPreferencesFromAlarm(alarm);
        addPreferencesFromResource(R.xml.alarm_settings);
        preferenceScreen = getPreferenceScreen();

        musicPref = findPreference(getString(R.string.key_music));
        ringtonePref = findPreference(getString(R.string.key_ringtone));
        musicLengthPref = findPreference(getString(R.string.key_music_length));
        ringtoneLengthPref = findPreference(getString(R.string.key_ringtone_length));

        // fill in the initial summaries
        int[] keyIds = {R.string.key_alarm_time,
                R.string.key_repeat_days,
                R.string.key_volume,
                R.string.key_label,
                R.string.key_sound_type};
        // The listener is called by hand to fill the summaries before it is registered in
        // onResume; the sound-type key also decides which sound and length items stay on screen,
        // and through that refreshes the music or ringtone summary.
        for (int id : keyIds) {
            onSharedPreferenceChanged(sharedPref, getString(id));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The OK and Cancel buttons belong to the host activity's layout, not to the preference
        // list, so they are looked up there and must already exist when this view is created.
        Button buttonOK = getActivity().findViewById(R.id.button_ok);
        Button buttonCancel = getActivity().findViewById(R.id.button_cancel);

        buttonOK.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // refresh the music and ringtone summaries if they are shown
        if (findPreference(getString(R.string.key_music)) != null)
            onSharedPreferenceChanged(sharedPref, getString(R.string.key_music));
        if (findPreference(getString(R.string.key_ringtone)) != null)
            onSharedPreferenceChanged(sharedPref, getString(R.string.key_ringtone));

        // Paired with the unregister call in onPause, so summaries react to changes only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The current preference values are copied into the alarm first, so the saved JSON
        // includes edits that have not yet been confirmed with OK.
        setAlarmFromPreferences();

        Gson gson = new Gson();
        savedInstanceState.putString(STATE_ALARM_JSON, gson.toJson(alarm));
        savedInstanceState.putBoolean(STATE_ALARM_IS_NEW, alarmIsNew);

        // always do this step last
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * This is called when the OK button is clicked and when the instance state is saved.
     *
     * Preference values are read from the default SharedPreferences
     * and copied into the Alarm.
     */
    private void setAlarmFromPreferences() {
        // Reads back every key that setPreferencesFromAlarm writes; the time is kept as minutes
        // since midnight, and the sound type, lengths and snooze duration are kept as strings and
        // parsed back to ints.
        alarm.setTime(sharedPref.getInt(getString(R.string.key_alarm_time), 0));
        alarm.setRepeatDaysBits(getRepeatDaysBitsFromStringSet(
                sharedPref.getStringSet(getString(R.string.key_repeat_days), null)));
        alarm.setSoundType(Integer.parseInt(
                sharedPref.getString(getString(R.string.key_sound_type), null)));
        alarm.setMusicPath(sharedPref.getString(getString(R.string.key_music), null));
        alarm.setRingtonePath(sharedPref.getString(getString(R.string.key_ringtone), null));
        alarm.setVolume(sharedPref.getInt(getString(R.string.key_volume), 0));
        alarm.setVibrate(sharedPref.getBoolean(getString(R.string.key_vibrate), false));
        alarm.setMusicLength(Integer.parseInt(
                sharedPref.getString(getString(R.string.key_music_length), null)));
        alarm.setRingtoneLength(Integer.parseInt(
                sharedPref.getString(getString(R.string.key_ringtone_length), null)));
        alarm.setSnoozeDuration(Integer.parseInt(
                sharedPref.getString(getString(R.string.key_snooze_duration), null)));
        alarm.setLabel(sharedPref.getString(getString(R.string.key_label), null));
    }

    /**
     * Writes the alarm's edited fields into the keys the screen is bound to: the time as minutes
     * since midnight, repeat days as a set of bit strings, and numeric choices as strings.
     */
    private void setPreferencesFromAlarm(Alarm alarm) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor
                .putInt(getString(R.string.key_alarm_time), alarm.getMinutesSinceMidnight())
                .putStringSet(getString(R.string.key_repeat_days),
                        getStringSetFromRepeatDaysBits(alarm.getRepeatDaysBits()))
                .putString(getString(R.string.key_sound_type),
                        Integer.toString(alarm.getSoundType()))
                .putString(getString(R.string.key_music), alarm.getMusicPath())
                .putString(getString(R.string.key_ringtone), alarm.getRingtonePath())
                .putInt(getString(R.string.key_volume), alarm.getVolume())
                .putBoolean(getString(R.string.key_vibrate), alarm.isVibrate())
                .putString(getString(R.string.key_music_length),
                        Integer.toString(alarm.getMusicLength()))
                .putString(getString(R.string.key_ringtone_length),
                        Integer.toString(alarm.getRingtoneLength()))
                .putString(getString(R.string.key_snooze_duration),
                        Integer.toString(alarm.getSnoozeDuration()))
                .putString(getString(R.string.key_label), alarm.getLabel())
                .apply();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Preference pref = findPreference(key);

        // Each branch derives a summary from the stored value; keys with no branch here, such as
        // vibrate, snooze duration and ringtone length, change nothing on screen.
        if (key.equals(getString(R.string.key_alarm_time))) {
            int minuteSinceMidnight = sp.getInt(key, 0);
            String alarmTime = Alarm.getTimeInRightFormat(getActivity(), minuteSinceMidnight);
            pref.setSummary(alarmTime);

        } else if (key.equals(getString(R.string.key_repeat_days))) {
            Set<String> selectedDays = sp.getStringSet(key, null);
            int repeatDaysBits = getRepeatDaysBitsFromStringSet(selectedDays);
            // A throwaway Alarm is used only to turn the bits into text through
            // getRepeatDaysString, and a null result is shown as the one-time summary.
            Alarm tempAlarm = new Alarm();
            tempAlarm.setRepeatDaysBits(repeatDaysBits);
            String repeatDaysString = tempAlarm.getRepeatDaysString(getActivity());
            String summary;
            if (repeatDaysString == null)
                summary = getString(R.string.repeat_one_time);
            else
                summary = repeatDaysString;
            pref.setSummary(summary);

        } else if (key.equals(getString(R.string.key_sound_type))) {
            int soundType = Integer.parseInt(sp.getString(key, null));
            // Choosing music swaps only the sound item, because the music refresh it triggers then
            // picks the length item from whether the file exists; choosing ringtone swaps both
            // items directly. Any other value leaves the screen as it is.
            switch (soundType) {
                case Alarm.SOUND_TYPE_MUSIC:
                    removeRingtoneAddMusic();
                    break;
                case Alarm.SOUND_TYPE_RINGTONE:
                    removeMusicAddRingtone();
                    removeMusicLengthAddRingtoneLength();
                    break;
                default:
                    break;
            }

        } else if (key.equals(getString(R.string.key_music))) {
            String summary;
            // The music length item is shown only when the chosen file exists; otherwise the
            // ringtone length item takes its place and the summary says no music is specified.
            if (musicExists()) {
                String musicPath = sp.getString(key, null);
                File file = new File(musicPath);
                summary = ActivityChooseMusic.getFileNameWithoutExtension(file.getName());
                removeRingtoneLengthAddMusicLength();
            } else {
                summary = getString(R.string.summary_music_not_specified);
                removeMusicLengthAddRingtoneLength();
            }
            pref.setSummary(summary);

        } else if (key.equals(getString(R.string.key_ringtone))) {
            String ringtoneTitle = getRingtoneTitle(getActivity());
            pref.setSummary(ringtoneTitle);

        } else if (key.equals(getString(R.string.key_volume))) {
            int volume = sp.getInt(key, 0);
            pref.setSummary(volume + "%");

        } else if (key.equals(getString(R.string.key_music_length))) {
            String alarmLengthString = "";
            // Music length has three cases: a positive value is minutes, zero uses the
            // ring-forever text, and a negative value is a repeat count of the song.
            int musicLength = Integer.parseInt(sp.getString(key, "0"));
            if (musicLength < 0) {
                // Only the negative case needs the song's duration, which is read from the
                // metadata of the file at the stored music path.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String musicPath = sp.getString(getString(R.string.key_music), null);
                retriever.setDataSource(musicPath);
                long audioDuration = Long.parseLong(retriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The total is the song duration times the repeat count; for example, -2 with a
                // 180000 ms song gives 360000 ms, shown together with the count 2.
                long alarmLength = audioDuration * (-musicLength);
                alarmLengthString = ActivityChooseMusic.getSongLengthFromMilli(alarmLength);
            }
            String summary;
            if (musicLength > 0)
                summary = getResources().getQuantityString(R.plurals.minutes, musicLength, musicLength);
            else if (musicLength == 0)
                summary = getString(R.string.ring_forever);
            else
                summary = getResources().getQuantityString(R.plurals.alarm_length_repeat_times, -musicLength,
                        -musicLength, alarmLengthString);
            pref.setSummary(summary);

        } else if (key.equals(getString(R.string.key_label))) {
            // A missing label shows the literal text "default".
            pref.setSummary(sp.getString(key, "default"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_cancel:
                getActivity().finish();
                break;
            case R.id.button_ok:
                // The alarm is refreshed from the preferences before it is serialized, so the
                // template for the next new alarm carries these settings; it is stored before the
                // setOn call below, so the template keeps the on flag as it was loaded.
                setAlarmFromPreferences();
                // If this button is clicked, then this Alarm becomes the next last
                // saved Alarm.
                Gson gson = new Gson();
                SharedPrefHelper.setLastSavedAlarmJson(getActivity(), gson.toJson(alarm));

                // A new alarm is always switched on; an existing alarm keeps its current on or off
                // state.
                if (alarmIsNew) alarm.setOn(true);

                // Only alarms that are on are scheduled and announced to the service; an alarm
                // that is off is saved without either step.
                if (alarm.isOn()) {
                    // the music time starts at the alarm time again
                    alarm.setMusicHour(alarm.getHour());
                    alarm.setMusicMinute(alarm.getMinute());
                    alarm.setNextAlarm(getActivity(), true);

                    // The music could be specified in this fragment, in that case,
                    // Service must be notified, otherwise it doesn't know about the change
                    ServicePlayMusic.broadCastAlarmAction(getActivity(),
                            ServicePlayMusic.ACTION_UPDATE_ALARM, alarm.getId());
                }

                // The database add or update happens after scheduling and the service broadcast,
                // and the activity finishes last.
                if (alarmIsNew) {
                    AlarmLab.getInstance(getActivity()).addAlarm(alarm);
                } else {
                    AlarmLab.getInstance(getActivity()).updateAlarm(alarm);
                }
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    private Set<String> getStringSetFromRepeatDaysBits(int repeatDaysBits) {
        Set<String> dayBitStrings = new HashSet<>();
        // Bits 0 to 6 each stand for one weekday position, and each set bit is stored as the
        // decimal string of its value; for example, bits 5 give {"1", "4"}.
        for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
            int dayBit = 1 << dayOfWeek;
            if ((dayBit & repeatDaysBits) != 0) {
                dayBitStrings.add(Integer.toString(dayBit));
            }
        }
        return dayBitStrings;
    }

    private int getRepeatDaysBitsFromStringSet(Set<String> selectedDays) {
        Set<Integer> integers = new HashSet<>();
        // The reverse of getStringSetFromRepeatDaysBits: {"1", "4"} parses to 1 and 4, which OR to
        // 5, and an empty set gives 0.
        for (String s : selectedDays) {
            integers.add(Integer.parseInt(s));
        }

        // combine these integers into one integer using bitwise OR
        int repeatDaysBits = 0;
        for (int i : integers) {
            repeatDaysBits |= i;
        }
        return repeatDaysBits;
    }

    private void removeRingtoneAddMusic() {
        // Each swap helper removes one item, adds its counterpart back, and then refreshes the
        // added item's summary through the listener; for music, that refresh may also swap the
        // length items.
        preferenceScreen.removePreference(ringtonePref);
        preferenceScreen.addPreference(musicPref);
        onSharedPreferenceChanged(sharedPref, getString(R.string.key_music));
    }

    private void removeMusicAddRingtone() {
        preferenceScreen.removePreference(musicPref);
        preferenceScreen.addPreference(ringtonePref);
        onSharedPreferenceChanged(sharedPref, getString(R.string.key_ringtone));
    }

    private void removeRingtoneLengthAddMusicLength() {
        preferenceScreen.removePreference(ringtoneLengthPref);
        preferenceScreen.addPreference(musicLengthPref);
        onSharedPreferenceChanged(sharedPref, getString(R.string.key_music_length));
    }

    private void removeMusicLengthAddRingtoneLength() {
        preferenceScreen.removePreference(musicLengthPref);
        preferenceScreen.addPreference(ringtoneLengthPref);
        onSharedPreferenceChanged(sharedPref, getString(R.string.key_ringtone_length));
    }

    /**
     * Check whether music specified is available.
     *
     * @return true is music exists, false if music isn't available
     */
    private boolean musicExists() {
        String musicPath = sharedPref.getString(getString(R.string.key_music), null);
        // A path that is null or that points to a missing file counts as no music.
        return musicPath != null && (new File(musicPath)).exists();
    }


    /**
     * Static so it can be called with only a Context; it reads the ringtone path from the default
     * preferences rather than from this fragment's field, parses it as a Uri, and returns the
     * title RingtoneManager reports for it.
     */
    public static String getRingtoneTitle(Context context) {
        String ringtonePath = PreferenceManager.getDefaultSharedPreferences(context).
                getString(context.getString(R.string.key_ringtone), null);
        Uri ringtoneUri = Uri.parse(ringtonePath);
        Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        return ringtone.getTitle(context);
    }
}
