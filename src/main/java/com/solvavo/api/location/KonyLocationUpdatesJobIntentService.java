/*
 * Processes location update intents as background job work: enqueueWork schedules them under a
 * per-package job id, and onHandleWork passes each non-null intent to the LocationProvider
 * singleton together with the ACTION_PROCESS_UPDATES string.
 */
package com.solvavo.api.location;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.location.LocationProvider;

public class KonyLocationUpdatesJobIntentService extends JobIntentService {
    private static final String SERVICE_NAME = "KonyLocationUpdatesIntentService";
    private static int sJobId = -1;
    public static final String ACTION_PROCESS_UPDATES = "com.solvavo.api.location.konylocationupdatespendingintent.action.PROCESS_UPDATES";
    public static final String EXTRA_WATCH_ID = "WatchID";
    public static void enqueueWork(Context context, Intent intent) {
        // Hashed once per process from the package name plus SERVICE_NAME, a different suffix from
        // the one the geofence job service hashes.
        if (sJobId == -1) {
            sJobId = (context.getApplicationContext().getPackageName() + SERVICE_NAME).hashCode();
        }
        enqueueWork(context, KonyLocationUpdatesJobIntentService.class, sJobId, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        if (intent != null)
            LocationProvider.getInstance().onIntentReceived(intent, ACTION_PROCESS_UPDATES);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
