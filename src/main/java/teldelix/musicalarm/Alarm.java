/*
 * Holds one alarm's settings and turns them into a system alarm. setNextAlarm finds the next
 * musicHour:musicMinute that falls on an enabled repeat day and registers it with AlarmManager. It
 * does so through a broadcast PendingIntent that carries the whole alarm as Gson JSON, and it can
 * toast how far away the alarm is. cancelAlarm rebuilds the same PendingIntent to remove the
 * alarm. The other methods keep repeat days as bits in repeatDaysBits and format times and day
 * lists for display. Instances are stored and passed around as Gson JSON, so the field names are
 * part of the stored format.
 */
package teldelix.musicalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Locale;

class Alarm {
    /**
     * Named values for the soundType field.
     */
    public static final int SOUND_TYPE_MUSIC = 0;
    public static final int SOUND_TYPE_RINGTONE = 1;

    /**
     * Gson writes these fields by name into the stored and broadcast JSON, so renaming one makes
     * alarms saved earlier load with that field left at its default.
     */
    private int id;
    private int hour;
    private int minute;
    /**
     * Repeat days as a bit mask, with the layout described at isRepeatOn; zero means a one-time
     * alarm.
     */
    private int repeatDaysBits;
    private int snoozeDuration;
    private int volume;
    private int musicLength;
    private int ringtoneLength;
    private int soundType;
    /**
     * The time that setNextAlarm actually schedules; hour and minute are what the formatting
     * helpers show.
     */
    private int musicHour;
    private int musicMinute;
    /**
     * Sort key for AlarmLab's list, highest first; the Context constructor starts it equal to id.
     */
    private int order;
    private boolean on;
    private String label;
    private String musicPath;
    private String ringtonePath;
    private boolean vibrate;

    /**
     * Leaves every field at its default; getTimeInRightFormat uses it for a throwaway instance,
     * and Gson can use it when rebuilding an alarm from JSON.
     */
    Alarm() { }

    /**
     * Takes a fresh id from AlarmSharedPreferences. That id is also the PendingIntent request code
     * and the key AlarmLab matches on, so two alarms sharing an id would collide in both places.
     */
    Alarm(Context context) {
        this.id = new AlarmSharedPreferences(context).getAlarmId();
        this.order = id;
    }

    Alarm(Context context, int hour, int minute) {
        this(context);
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Does nothing unless the alarm is on; when toast is true, it also shows a short message
     * giving the time until the alarm.
     */
    void setNextAlarm(Context context, boolean toast) {
        if (!on) {
            return;
        }

        // Seconds are zeroed so the alarm lands on the minute. Milliseconds are kept, but the
        // start mark is read from this same Calendar, so they cancel out in the difference below.
        Calendar nextCalendar = Calendar.getInstance();
        nextCalendar.set(Calendar.SECOND, 0);
        long timeWhenUserSetsOnAlarm = nextCalendar.getTimeInMillis();

        // If musicHour:musicMinute is not later than now, the alarm moves to tomorrow; e.g. at
        // 08:30 a 07:00 or an 08:30 alarm goes to the next day, while 08:31 stays today.
        if (musicHour < nextCalendar.get(Calendar.HOUR_OF_DAY) ||
                (musicHour == nextCalendar.get(Calendar.HOUR_OF_DAY) && musicMinute <= nextCalendar.get(Calendar.MINUTE))) {
            nextCalendar.add(Calendar.DATE, 1);
        }
        nextCalendar.set(Calendar.HOUR_OF_DAY, musicHour);
        nextCalendar.set(Calendar.MINUTE, musicMinute);

        if (!isOneTime()) {
            // maps Calendar.DAY_OF_WEEK (Sunday = 1) to repeat bit index (Monday = 0)
            int[] dayOfWeek = {-1, 6, 0, 1, 2, 3, 4, 5};
            // Steps forward one day at a time until that day's repeat bit is set; e.g. on a
            // Saturday with only Monday enabled, two days are added.
            while (!isRepeatOn(dayOfWeek[nextCalendar.get(Calendar.DAY_OF_WEEK)])) {
                nextCalendar.add(Calendar.DATE, 1);
            }
        }

        long nextTime = nextCalendar.getTimeInMillis();
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Built from this alarm's current JSON; see getPendingIntent.
        PendingIntent pendingIntent = getPendingIntent(context);

        // From Lollipop on, setAlarmClock is used; its second intent opens ActivityAlarmList when
        // the user asks the system to show the alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intentShowAlarm = new Intent(context, ActivityAlarmList.class);
            PendingIntent pendingIntentShowAlarm = PendingIntent.getActivity(context, 0, intentShowAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(nextTime, pendingIntentShowAlarm);
            mgr.setAlarmClock(alarmClockInfo, pendingIntent);
        } else {
            // From KitKat on, plain set may be deferred by the system, so setExact is used; before
            // KitKat, set fires at the given time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mgr.setExact(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
            } else {
                mgr.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
            }
        }
        if (toast) {
            // Splits the gap in whole minutes into days, hours and minutes; e.g. 91800 seconds
            // gives 1 day, 1 hour and 30 minutes.
            long secondsDifference = (nextTime - timeWhenUserSetsOnAlarm) / 1000;
            int diffDays = (int) (secondsDifference / 86400);
            int diffHours = (int) ((secondsDifference % 86400) / 3600);
            int diffMin = ((int) secondsDifference % 3600) / 60;

            Resources r = context.getResources();
            String days;
            String hours;
            String minutes;
            // Zero parts become empty strings and are left out of the message.
            if (diffDays == 0) {
                days = "";
            } else {
                days = r.getQuantityString(R.plurals.toast_days, diffDays, diffDays);
            }
            if (diffHours == 0) {
                hours = "";
            } else {
                hours = r.getQuantityString(R.plurals.toast_hours, diffHours, diffHours);
            }
            if (diffMin == 0) {
                minutes = "";
            } else {
                minutes = r.getQuantityString(R.plurals.toast_minutes, diffMin, diffMin);
            }

            String timeFromNowString;
            // Seconds were zeroed from the current time, so a computed gap of one minute means the
            // alarm is at most a minute away; e.g. at 08:29:40 an 08:30 alarm computes 60 seconds
            // but is 20 seconds off.
            if (diffDays == 0 && diffHours == 0 && diffMin == 1) {
                timeFromNowString = context.getString(R.string.less_than_1_minute);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(days).append(hours).append(minutes);
                // Trimming and collapsing whitespace keeps left-out parts from leaving doubled or
                // edge spaces.
                timeFromNowString = sb.toString().trim().replaceAll("\\s+", " ");
            }
            String toastMsg = context.getString(R.string.alarm_toast_now_from_now, timeFromNowString);

            Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the PendingIntent under the same request code (id) so AlarmManager can match and
     * drop the scheduled one; the PendingIntent itself is then cancelled as well.
     */
    void cancelAlarm(Context context) {
        PendingIntent pendingIntent = getPendingIntent(context);

        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pendingIntent);

        pendingIntent.cancel();
    }

    /**
     * E.g. 7:30 gives 450; setTime reverses this, so 450 gives hour 7 and minute 30.
     */
    public int getMinutesSinceMidnight() {
        return hour * 60 + minute;
    }

    public void setTime(int minuteSinceMidnight) {
        hour = minuteSinceMidnight / 60;
        minute = minuteSinceMidnight % 60;
    }

    /*
     *  repeatDaysBits: bits 0 ~ 6 stand for Monday ~ Sunday
     */
    boolean isRepeatOn(int dayOfWeek) {
        return (repeatDaysBits & (1 << dayOfWeek)) != 0;
    }

    /**
     * Sets or clears one bit; e.g. dayOfWeek 2 (Wednesday) toggles the value 4.
     */
    void setRepeatOn(int dayOfWeek, boolean b) {
        if (b) {
            repeatDaysBits |= (1 << dayOfWeek);
        } else {
            repeatDaysBits &= ~(1 << dayOfWeek);
        }
    }

    /**
     * 12-hour time without AM/PM: hour 0 shows as 12, hours 1 to 12 stay as they are, and hours 13
     * to 23 lose twelve; minutes are zero-padded, so 15:05 gives 3:05.
     */
    String getHourMinute12() {
        String minuteString = Integer.toString(minute);
        if (minute < 10) {
            minuteString = "0" + minuteString;
        }
        String hourString = Integer.toString(hour == 0 ? 12 : (hour <= 12 ? hour : hour % 12));
        return hourString + ":" + minuteString;
    }

    /**
     * Hours 12 to 23 count as PM, so noon is PM and midnight is AM.
     */
    String getAmOrPm(Context context) {
        return hour >= 12 ? context.getString(R.string.PM) : context.getString(R.string.AM);
    }

    /**
     * The hour is not padded but the minute is, e.g. 7:05 or 14:30.
     */
    String getTime24() {
        return String.format("%d:%02d", hour, minute);
    }

    /**
     * Returns null when no day is set and the everyday string when all seven Monday-to-Sunday bits
     * are set. Otherwise it returns the short names of the set days joined by commas, reading the
     * resource array's index i as bit i.
     */
    String getRepeatDaysString(Context context) {
        Resources r = context.getResources();
        if (getRepeatDaysBits() == 0) {
            return null;
        }

        boolean everyday = true;
        for (int i = 0; i < 7; ++i) {
            if (!isRepeatOn(i)) {
                everyday = false;
                break;
            }
        }

        String text;
        if (everyday) {
            text = r.getString(R.string.everyday);
        } else {
            String[] daysInWeek = r.getStringArray(R.array.entries_repeat_days_short);
            text = "";
            for (int i = 0; i < daysInWeek.length; ++i) {
                if (isRepeatOn(i)) {
                    text += ", " + daysInWeek[i];
                }
            }
            // Drops the leading separator that was added before the first name.
            text = text.equals("") ? text : text.substring(2);
        }

        return text;
    }

    /**
     * Follows the same rules with fixed English text, but returns "One time" instead of null when
     * no day is set; e.g. Monday and Friday give "Mon, Fri".
     */
    private String getRepeatDaysString()
    {
        if (isOneTime()) {
            return "One time";
        }

        boolean everyday = true;
        for (int i = 0; i < 7; ++i) {
            if (!isRepeatOn(i)) {
                everyday = false;
                break;
            }
        }

        String text;
        if (everyday) {
            text = "Every day";
        } else {
            String[] daysInWeek = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
            text = "";
            for (int i = 0; i < daysInWeek.length; ++i) {
                if (isRepeatOn(i)) {
                    text += ", " + daysInWeek[i];
                }
            }
            text = text.equals("") ? text : text.substring(2);
        }

        return text;
    }

    /**
     * The request code id keeps each alarm's PendingIntent apart. FLAG_UPDATE_CURRENT swaps the
     * extras of a matching existing one for the new intent's, so a scheduled alarm delivers the
     * latest settings.
     */
    private PendingIntent getPendingIntent(Context context) {
        Intent i = ReceiverPlayMusic.newIntent(context.getApplicationContext(), (new Gson()).toJson(this));
        return PendingIntent.getBroadcast(context.getApplicationContext(), id, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public String toString() {
        // Lists most fields; order is left out.
        return "Alarm{" +
                "id=" + id +
                ", hour=" + hour +
                ", minute=" + minute +
                ", musicHour=" + musicHour +
                ", musicMinute=" + musicMinute +
                ", repeatDaysBits=" + repeatDaysBits +
                ", snoozeDuration=" + snoozeDuration +
                ", label='" + label + '\'' +
                ", on=" + on +
                ", musicPath='" + musicPath + '\'' +
                ", ringtonePath='" + ringtonePath + '\'' +
                ", soundType='" + soundType + '\'' +
                ", musicLength=" + musicLength +
                ", ringtoneLength=" + ringtoneLength +
                ", volume=" + volume +
                ", vibrate=" + vibrate +
                '}';
    }

    /**
     * Formats a minutes-since-midnight value by the 24-hour preference, which defaults to off.
     * E.g. 870 gives 14:30 in 24-hour form, and otherwise 2:30 followed by a space and the PM
     * string. In Chinese the PM string comes first, with no space.
     */
    public static String getTimeInRightFormat(Context context, int time) {
        Alarm tempAlarm = new Alarm();
        tempAlarm.setTime(time);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean is24TimeFormat = sharedPref.getBoolean(context.getString(R.string.key_24_hour_format), false);

        String alarmTime;
        if (is24TimeFormat) {
            alarmTime = tempAlarm.getTime24();
        } else {
            if (Locale.getDefault().getLanguage().equals("zh")) {
                alarmTime = tempAlarm.getAmOrPm(context) + tempAlarm.getHourMinute12();
            } else {
                alarmTime = tempAlarm.getHourMinute12() + " " + tempAlarm.getAmOrPm(context);
            }
        }
        return alarmTime;
    }

    /**
     * No repeat bits set means the alarm fires once.
     */
    boolean isOneTime() { return repeatDaysBits == 0; }

    int getRepeatDaysBits() {
        return repeatDaysBits;
    }

    void setRepeatDaysBits(int repeatDaysBits) {
        this.repeatDaysBits = repeatDaysBits;
    }

    int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    int getHour() {
        return hour;
    }

    void setHour(int hour) {
        this.hour = hour;
    }

    int getMinute() {
        return minute;
    }

    void setMinute(int minute) {
        this.minute = minute;
    }

    boolean isOn() {
        return on;
    }

    void setOn(boolean on) {
        this.on = on;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    int getSnoozeDuration() {
        return snoozeDuration;
    }

    void setSnoozeDuration(int snoozeDuration) {
        this.snoozeDuration = snoozeDuration;
    }

    String getMusicPath() {
        return musicPath;
    }

    void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    String getRingtonePath() {
        return ringtonePath;
    }

    void setRingtonePath(String ringtonePath) {
        this.ringtonePath = ringtonePath;
    }

    int getSoundType() {
        return soundType;
    }

    void setSoundType(int soundType) {
        this.soundType = soundType;
    }

    int getVolume() {
        return volume;
    }

    void setVolume(int volume) {
        this.volume = volume;
    }

    boolean isVibrate() {
        return vibrate;
    }

    void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    int getMusicLength() {
        return musicLength;
    }

    void setMusicLength(int musicLength) {
        this.musicLength = musicLength;
    }

    int getRingtoneLength() {
        return ringtoneLength;
    }

    void setRingtoneLength(int ringtoneLength) {
        this.ringtoneLength = ringtoneLength;
    }

    int getMusicHour() {
        return musicHour;
    }

    void setMusicHour(int musicHour) {
        this.musicHour = musicHour;
    }

    int getMusicMinute() {
        return musicMinute;
    }

    void setMusicMinute(int musicMinute) {
        this.musicMinute = musicMinute;
    }

    int getOrder() {
        return order;
    }

    void setOrder(int order) {
        this.order = order;
    }
}
