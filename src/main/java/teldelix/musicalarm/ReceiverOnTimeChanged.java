/*
 * A broadcast receiver whose onReceive takes no action on any intent it receives.
 */
package teldelix.musicalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverOnTimeChanged extends BroadcastReceiver
{
    public ReceiverOnTimeChanged()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
