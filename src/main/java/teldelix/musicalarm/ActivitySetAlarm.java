/*
 * Hosts FragmentSetAlarm for adding or editing an alarm, passing it the alarm JSON from the
 * launching intent; a missing extra means a new alarm, and the title is chosen the same way.
 */
package teldelix.musicalarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launch FragmentSetAlarm to let user set alarm details
 */
public class ActivitySetAlarm extends AppCompatActivity {
    private static final String EXTRA_ALARM_JSON = "EXTRA_ALARM_JSON";

    public static Intent newIntent(Context context, String alarmJson) {
        Intent intent = new Intent(context, ActivitySetAlarm.class);
        intent.putExtra(EXTRA_ALARM_JSON, alarmJson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize layout
        setContentView(R.layout.activity_set_alarm);

        String alarmJson = getIntent().getStringExtra(EXTRA_ALARM_JSON);

        if (alarmJson == null) {
            this.setTitle(R.string.add_alarm);
        } else {
            this.setTitle(R.string.edit_alarm);
        }

        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add
                    (R.id.preference_container, FragmentSetAlarm.newInstance(alarmJson)).commit();
        }
    }
}
