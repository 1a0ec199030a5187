/*
 * Lists the alarms from AlarmDatabase.getAlarmList() in a RecyclerView and turns taps, switch
 * changes, drags and swipes into changes on those Alarm objects, which are then saved through
 * AlarmDatabase and scheduled or cancelled. The adapter keeps the list it is given without copying
 * it, so its positions are indices into that list and the drag and swipe handlers work on it in
 * place. Each bind reads the 24-hour setting and the week order again, so the rows show new values
 * after onResume rebinds them. While the screen is resumed it asks over LocalBroadcastManager for
 * the active alarm info and shows the reply's snooze message on the matching row.
 */
package teldelix.musicalarm;

import Clock.TimeTextView;
import Clock.Weekdays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

/**
 * The launcher screen: lists the alarms of AlarmDatabase, highest order first, and lets the user
 * add, edit, switch, move and delete them.
 */
public class ActivityAlarmList extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate; the receiver below uses it, which works because the receiver is
     * registered only in onResume, after onCreate.
     */
    private AlarmAdapter adapter;

    /**
     * Receives the ringing and snoozing alarm from ServicePlayAlarmSound, so the snoozing alarm's
     * row can show until when it snoozes.
     */
    private final BroadcastReceiver receiverActiveAlarmInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply without the id extra falls back to INVALID_ID, the adapter's starting value;
            // a missing message gives null, which hides the snoozing line of any row that matches.
            adapter.snoozingAlarmId = intent.getIntExtra("EXTRA_SNOOZING_ALARM_ID", ServicePlayAlarmSound.INVALID_ID);
            adapter.snoozingMsg = intent.getStringExtra("EXTRA_SNOOZING_MSG");
            // All rows are rebound, not only the new snoozing one, so a row that showed an older
            // snooze message gets it cleared.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings must hold their defaults before any screen or service reads them
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        setContentView(R.layout.activity_alarm_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = findViewById(R.id.recyclerViewAlarms);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads this list on every bind and count, so later changes to it show after a
        // notify call without a new adapter.
        adapter = new AlarmAdapter(AlarmDatabase.getInstance(this).getAlarmList());
        recyclerView.setAdapter(adapter);
        // Long press drags a row, a sideways swipe deletes it
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new MyItemTouchHelperCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The activity listens only on this button, which is why onClick does not check which view
        // was clicked.
        findViewById(R.id.buttonAddAlarm).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The edit screen changes the alarms in the database's list, so the rows are bound again
        adapter.notifyDataSetChanged();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the request is sent so the reply has somewhere to go;
        // the request makes the info arrive on every return to the screen.
        localBroadcastManager.registerReceiver(receiverActiveAlarmInfo,
                new IntentFilter("ACTION_ON_RECEIVE_ACTIVE_ALARM_INFO"));
        localBroadcastManager.sendBroadcast(new Intent("ACTION_REQUEST_ACTIVE_ALARM_INFO"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; snooze changes while paused are not received
        // here, and the next onResume asks for them again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverActiveAlarmInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_alarm_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, ActivitySettings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** onClick listener for the add button */
    @Override
    public void onClick(View view) {
        // No alarm JSON is passed, unlike a row tap, which sends the tapped alarm as JSON.
        startActivity(ActivityEditAlarm.newIntent(this, null));
    }

    /**
     * Shows the database's own list, so a change here is saved through AlarmDatabase.
     */
    private class AlarmAdapter extends RecyclerView.Adapter<AlarmViewHolder> implements TouchBehavioursCallback {
        /**
         * onItemSwiped removes nothing from this list itself, so the row count drops only if
         * deleteAlarm removes the alarm from this same list object.
         */
        private final List<Alarm> alarms;
        int snoozingAlarmId = ServicePlayAlarmSound.INVALID_ID;
        String snoozingMsg;

        AlarmAdapter(List<Alarm> alarms) {
            this.alarms = alarms;
        }

        @Override
        public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_alarm, parent, false);
            return new AlarmViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AlarmViewHolder holder, int position) {
            Alarm alarm = alarms.get(position);
            // Only the row whose id equals the last reported snoozing id gets the message; every
            // other row gets null and hides its snoozing line.
            holder.displayAlarm(alarm, alarm.getId() == snoozingAlarmId ? snoozingMsg : null);
        }

        @Override
        public int getItemCount() {
            return alarms.size();
        }

        /**
         * The dragged alarm trades its order with each neighbour on the way, so it takes the
         * target position, the alarms in between shift by one, and the new positions hold after
         * a restart.
         */
        @Override
        public boolean onItemMoved(int from, int to) {
            AlarmDatabase alarmDatabase = AlarmDatabase.getInstance(ActivityAlarmList.this);
            // Trace: positions 0, 1, 2 hold A, B, C with orders 3, 2, 1, dragged from 2 to 0, so
            // step is -1; C and B trade orders and places (A, C, B with C=2, B=1), then C and A do
            // (C, A, B with orders 3, 2, 1), so the list stays sorted by descending order.
            int step = from < to ? 1 : -1;
            for (int i = from; i != to; i += step) {
                Alarm alarmFrom = alarms.get(i);
                Alarm alarmTo = alarms.get(i + step);
                int order = alarmFrom.getOrder();
                alarmFrom.setOrder(alarmTo.getOrder());
                alarmTo.setOrder(order);
                Collections.swap(alarms, i, i + step);
                // alarmTo has just moved one place toward from and is not touched again, so it is
                // saved once here; the dragged alarm keeps changing and is saved after the loop.
                alarmDatabase.updateAlarm(alarmTo, ActivityAlarmList.this);
            }
            // After the loop the dragged alarm sits at to; when from equals to the loop does
            // nothing and this saves it unchanged.
            alarmDatabase.updateAlarm(alarms.get(to), ActivityAlarmList.this);
            // One move notice matches the list change: the dragged item lands at to and the ones
            // in between shift one place toward from.
            notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onItemSwiped(int position) {
            // Read before deleteAlarm, so the cancel, the delete broadcast and the delete all use
            // the same object, in that order.
            Alarm alarm = alarms.get(position);
            alarm.cancelAlarm(ActivityAlarmList.this);
            ServicePlayAlarmSound.broadCastAlarmAction(ActivityAlarmList.this,
                    ServicePlayAlarmSound.ACTION_DELETE_ALARM, alarm.getId());
            AlarmDatabase.getInstance(ActivityAlarmList.this).deleteAlarm(alarm, ActivityAlarmList.this);
            notifyItemRemoved(position);
        }
    }

    /**
     * Keeps the alarm last bound to this row, so the click and the switch act on whatever alarm
     * the recycled view shows now.
     */
    private class AlarmViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        TextView textViewTime;
        TextView textViewRepeatDays;
        TextView textViewName;
        TextView textViewSnoozing;
        SwitchCompat switchAlarm;
        private Alarm alarm;

        AlarmViewHolder(View itemView) {
            super(itemView);
            textViewTime = itemView.findViewById(R.id.textViewAlarmTime);
            textViewRepeatDays = itemView.findViewById(R.id.textViewRepeatDays);
            textViewName = itemView.findViewById(R.id.textViewAlarmName);
            textViewSnoozing = itemView.findViewById(R.id.textViewSnoozing);
            switchAlarm = itemView.findViewById(R.id.switchAlarm);
            itemView.setOnClickListener(this);
        }

        void displayAlarm(Alarm alarm, String snoozingMsg) {
            this.alarm = alarm;
            // Read on every bind, so a change made on the settings screen shows once onResume
            // rebinds the rows.
            boolean is24HourFormat = PreferenceManager.getDefaultSharedPreferences(ActivityAlarmList.this)
                    .getBoolean(getString(R.string.key_24_hour_format), false);
            textViewTime.setText(TimeTextView.getTimeString(alarm.getHour(), alarm.getMinute(), is24HourFormat));
            Weekdays.Order weekdaysOrder = new AlarmSharedPreferences(ActivityAlarmList.this).getWeekDaysOrder();
            // Example: repeat bits 1|4 are Monday and Wednesday and show as "Mon, Wed" with Monday
            // first; bits 0 show the one-time text.
            textViewRepeatDays.setText(Weekdays.fromBits(alarm.getRepeatDaysBits()).toString(ActivityAlarmList.this, weekdaysOrder));
            textViewName.setText(alarm.getLabel());
            textViewSnoozing.setText(snoozingMsg);
            // Hidden rather than left empty when there is no message, so rows that are not
            // snoozing take no space for it.
            textViewSnoozing.setVisibility(snoozingMsg == null ? View.GONE : View.VISIBLE);
            // The listener is set after the state, so binding a row does not switch its alarm
            switchAlarm.setOnCheckedChangeListener(null);
            switchAlarm.setChecked(alarm.isOn());
            switchAlarm.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            // The edit screen gets a JSON copy of the bound alarm, not the object held in this
            // list.
            startActivity(ActivityEditAlarm.newIntent(ActivityAlarmList.this, new Gson().toJson(alarm)));
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Set before either branch so the save at the end stores the new on state in both
            // cases.
            alarm.setOn(isChecked);
            if (isChecked) {
                // The go-off time goes back to the alarm's time, dropping an old snooze time
                alarm.setMusicHour(alarm.getHour());
                alarm.setMusicMinute(alarm.getMinute());
                // Scheduled only after the go-off time is reset, so the next alarm starts from the
                // alarm's own hour and minute.
                alarm.setNextAlarm(ActivityAlarmList.this, true);
            } else {
                alarm.cancelAlarm(ActivityAlarmList.this);
                ServicePlayAlarmSound.broadCastAlarmAction(ActivityAlarmList.this,
                        ServicePlayAlarmSound.ACTION_TURN_OFF_ALARM, alarm.getId());
            }
            // Saved in both branches, after the scheduling change.
            AlarmDatabase.getInstance(ActivityAlarmList.this).updateAlarm(alarm, ActivityAlarmList.this);
        }
    }
}
