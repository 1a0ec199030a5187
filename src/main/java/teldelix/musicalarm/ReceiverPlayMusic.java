/*
 * Passes the alarm JSON from a broadcast to ServicePlayAlarmSound: newIntent builds an explicit
 * intent that carries the JSON, and onReceive copies it into a service start with the play action.
 */
package teldelix.musicalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverPlayMusic extends BroadcastReceiver {
    public static final String EXTRA_ALARM_JSON = "EXTRA_ALARM_JSON";
    public static final String ACTION_PLAY_MUSIC = "ACTION_PLAY_MUSIC";


    static Intent newIntent(Context context, String alarmJson) {
        Intent i = new Intent(context, ReceiverPlayMusic.class);
        i.putExtra(EXTRA_ALARM_JSON, alarmJson);
        i.setAction(ACTION_PLAY_MUSIC);
        return i;
    }

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        String alarmJson = receivedIntent.getStringExtra(EXTRA_ALARM_JSON);

        // The JSON is passed on unchanged, and the service intent gets the service's own play
        // action rather than this receiver's.
        Intent intentPlayMusic = ServicePlayAlarmSound.newIntent(context, alarmJson);
        intentPlayMusic.setAction(ServicePlayAlarmSound.ACTION_PLAY_MUSIC);
        context.startService(intentPlayMusic);
    }
}
