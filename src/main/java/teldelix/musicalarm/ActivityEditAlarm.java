/*
 * Hosts FragmentEditAlarm below a toolbar with an up button and OK and Cancel buttons, handing the
 * fragment the alarm JSON taken from the launching intent. The title shows whether an alarm was
 * given to edit. OK and the up button both call finishEditingAlarm, and Cancel calls
 * cancelEditingAlarm. Each handler looks the fragment up again by its container id.
 */
package teldelix.musicalarm;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * Activity that lets user edit an alarm. The fragment is placed in this activity.
 */
public class ActivityEditAlarm extends AppCompatActivity implements View.OnClickListener {

    /**
     * The key is private, so newIntent is the only way to attach the alarm JSON this activity
     * reads.
     */
    private static final String EXTRA_ALARM_JSON = "EXTRA_ALARM_JSON";
    public static Intent newIntent(Context context, String alarmToEditJson){
        Intent intent = new Intent(context, ActivityEditAlarm.class);
        intent.putExtra(EXTRA_ALARM_JSON, alarmToEditJson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_alarm);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true); // Show up button

        String alarmJson = getIntent().getStringExtra(EXTRA_ALARM_JSON);
        // The JSON is null when no alarm was passed, and that null is also handed on to the
        // fragment.
        if (alarmJson == null){
            // No alarm was set to edit, set title to Alarms
            setTitle(R.string.button_alarms);
        } else {
            // An alarm was set to edit, set title to Edit alarm
            setTitle(R.string.menu_edit_alarm);
        }

        // Create fragment if it is first time being created
        if (savedInstanceState == null) {
            // The fragment is added only on the first create; after a recreation the fragment
            // manager restores it, and adding it again would stack a second fragment in the
            // container.
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = FragmentEditAlarm.newInstance(alarmJson);
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_edit_alarm, fragment)
                    .commit();
        }
        // Set ok and cancel buttons
        Button buttonOk = findViewById(R.id.button_ok);
        Button buttonCancel = findViewById(R.id.button_cancel);
        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up button
        if (id == android.R.id.home){
            // The up button saves through finishEditingAlarm, the same path as OK, not the cancel
            // path.
            FragmentEditAlarm fragmentEditAlarm =
                    (FragmentEditAlarm) getFragmentManager().findFragmentById(R.id.fragment_edit_alarm);
            fragmentEditAlarm.finishEditingAlarm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The cast assumes the container holds a FragmentEditAlarm, which onCreate places there.
        FragmentEditAlarm fragmentEditAlarm =
                (FragmentEditAlarm) getFragmentManager().findFragmentById(R.id.fragment_edit_alarm);
        switch (view.getId()){
            case R.id.button_cancel:
                fragmentEditAlarm.cancelEditingAlarm();
                break;
            case R.id.button_ok:
                fragmentEditAlarm.finishEditingAlarm();
                break;
        }
    }
}
