package dev.fluttercommunity.plus.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the share plugin's chooser-callback receiver: keeps the component the user chose,
 * which the system chooser fills into the broadcast.
 */
public class SharePlusPendingIntent extends BroadcastReceiver {
    public static volatile ComponentName chosenComponent;

    @Override
    public void onReceive(Context context, Intent intent) {
        chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
    }
}
