/*
 * Forwards each geofence broadcast intent unchanged to KonyGeoTransitionsJobIntentService, so
 * processing happens in background job work rather than in onReceive.
 */
package com.solvavo.api.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KonyGeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KonyGeoTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
