/*
 * Forwards every broadcast it receives, unfiltered, to a single listener.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the app's broadcasts (a sync has ended) to the list that registered it.
 */
public class ListBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public ListBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on the main thread for a receiver registered without a handler, so the listener may
        // touch views.
        listener.onBroadcast(intent);
    }
}
