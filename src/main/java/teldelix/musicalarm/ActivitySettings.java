package teldelix.musicalarm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Activity that shows the app's settings. The fragment is placed in this activity.
 */
public class ActivitySettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here, since the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show up button
        setTitle(R.string.menu_settings);

        // Create fragment if it is first time being created
        if (savedInstanceState == null) {
            // After a rotation the fragment manager restores the fragment, so adding it again
            // would show two settings lists.
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_settings, new FragmentSettings())
                    .commit();
        }
    }
}
