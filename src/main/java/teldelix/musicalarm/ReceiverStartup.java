package teldelix.musicalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Update all AlarmManager alarms after startup.
 * AlarmManager alarms are cleared when the device restarts.
 */
public class ReceiverStartup extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        List<Alarm> alarms = AlarmDatabase.getInstance(context).getAlarmList();
        for (Alarm alarm : alarms) {
            // The music time is reset to the alarm time so that each alarm is rescheduled from its
            // base time.
            alarm.setMusicHour(alarm.getHour());
            alarm.setMusicMinute(alarm.getMinute());

            alarm.setNextAlarm(context, false);
        }
    }
}
