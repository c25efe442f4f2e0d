/*
 * Forwards each location update broadcast unchanged to KonyLocationUpdatesJobIntentService, which
 * processes it as background job work.
 */
package com.solvavo.api.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KonyLocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        KonyLocationUpdatesJobIntentService.enqueueWork(context, intent);
    }
}
