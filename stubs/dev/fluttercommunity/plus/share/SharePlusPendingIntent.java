// Stand-in for the share plugin's chooser-callback receiver, which the chooser's PendingIntent
// targets. The plugin part that reads the chosen component is not here, so nothing is kept.
package dev.fluttercommunity.plus.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SharePlusPendingIntent extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
