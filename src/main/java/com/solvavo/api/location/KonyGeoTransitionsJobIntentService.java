/*
 * Runs geofence transition intents as background job work: enqueueWork schedules them under a
 * per-package job id, and onHandleWork passes each non-null intent to the shared
 * GeofenceEventHandler.
 */
package com.solvavo.api.location;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.location.GeofenceEventHandler;

public class KonyGeoTransitionsJobIntentService extends JobIntentService {
    private static int sJobId = -1;
    public static final String TAG = "KonyGeoTxIntentService";

    public static void enqueueWork(Context context, Intent intent) {
        // The id is hashed once per process from the package name plus TAG and then reused for
        // every enqueued intent.
        if (sJobId == -1) {
            sJobId = (context.getApplicationContext().getPackageName() + TAG).hashCode();
        }
        enqueueWork(context, KonyGeoTransitionsJobIntentService.class, sJobId, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        if (intent != null)
            GeofenceEventHandler.getHandler().handleIntent(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
