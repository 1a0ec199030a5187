/*
 * Receives a broadcast and takes no action, because its onReceive body is empty.
 */
package teldelix.musicalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverOnTimeChange extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {
    }
}
