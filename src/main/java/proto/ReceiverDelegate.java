/*
 * Declares the two BroadcastReceiver calls, onReceive and goAsync, for an object that handles
 * broadcasts.
 */
package proto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public interface ReceiverDelegate {
    void onReceive(Context context, Intent intent);

    BroadcastReceiver.PendingResult goAsync();
}
