package teldelix.musicalarm;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

/**
 * Shows the settings that the other screens and the ringing service read: the 24-hour format, the
 * first day of the week, the fade-in and what the volume buttons do while an alarm rings.
 */
public class FragmentSettings extends PreferenceFragment
{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same resource whose defaults ActivityAlarmList writes on start, so every key shown
        // here already has a value.
        addPreferencesFromResource(R.xml.settings);
    }
}
