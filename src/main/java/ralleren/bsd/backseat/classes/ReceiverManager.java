/*
 * Keeps one shared instance that registers receivers and records them in a list. Unregistering
 * goes through to Android only for a receiver still in that list.
 */
package ralleren.bsd.backseat.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/** Registers receivers on the application context and unregisters only those it registered. */
public class ReceiverManager {
    private static ReceiverManager receiverManager;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private Context context;

    /**
     * The only way to get the instance. Each call rebinds it to the application context, so it
     * never holds an activity.
     */
    public static synchronized ReceiverManager init(Context context) {
        if (receiverManager == null) {
            receiverManager = new ReceiverManager();
        }
        receiverManager.context = context.getApplicationContext();
        return receiverManager;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        // remove is false for an unknown or already removed receiver, which prevents a second
        // unregister. A receiver registered twice is listed twice.
        if (receivers.remove(receiver)) {
            context.unregisterReceiver(receiver);
        }
    }
}
