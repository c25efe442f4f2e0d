/*
 * Registers circular geofences with the Play Services geofencing client, keeps their parameters in
 * LocalStore under geoFenceRequestIds, and reports results and transitions through the inherited
 * sendCallback. createGeofences validates the script-side parameters, records new fences in the
 * stored Hashtable and hands the accepted batch to addGeofences. recreateFences rebuilds the
 * stored records when GPS is enabled, posting that work to the Lua handler. clearAllGeofences
 * removes the stored ids from the client and, on success, empties the store and can call
 * createGeofences with the same args. Transition intents arrive through handleIntent; when no
 * callback is set they wait in pendingEvents until setGeoFenceCallbacks replays them.
 */
package app.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Instances come only from getInstance because the constructor is private; it obtains the
 * geofencing client from KonyMain's app context, so that context has to be available.
 */
public class GeofenceManager extends GeofenceEventHandler {

    /**
     * Geofencing events received while no callback was registered; handleIntent adds to it and
     * setGeoFenceCallbacks replays and clears it, both synchronizing on the list itself.
     */
    public ArrayList<GeofencingEvent> pendingEvents = new ArrayList<>();
    private GeofencingClient geofencingClient;
    private static GeofenceManager sInstance = null;

    @Override
    public void recreateFences() {
        KonyApplication.getKonyLoggerInstance().log(0, LOG_TAG, "recreateFences");
        LocationManager locationManager = (LocationManager)
                KonyMain.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // When the GPS provider is off, the method returns before posting anything, so
        // luaHandlerPending keeps its previous value.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gpsEnabled) {
            return;
        }
        // Re-registers every stored geofence
        class RecreateFencesTask implements Runnable {
            @Override
            public void run() {
                LocalStore localStore = new LocalStore(KonyMain.getAppContext());
                // The stored value is a Hashtable from geofence id to GeofenceRecord; a missing
                // value, another type or an empty table leaves nothing to register.
                Object geoFences = localStore.getValue("geoFenceRequestIds");
                if(geoFences instanceof Hashtable) {
                    Hashtable geoFencesToSet = (Hashtable) geoFences;
                    if(geoFencesToSet.size() > 0) {
                        Enumeration enumeration = geoFencesToSet.keys();
                        String geofenceId = null;
                        ArrayList<Geofence>  fences = new ArrayList<>();
                        while(enumeration.hasMoreElements()) {
                            geofenceId = (String) enumeration.nextElement();
                            GeofenceRecord record = (GeofenceRecord) (geoFencesToSet.get(geofenceId));
                            // Records are rebuilt with the same never-expiring enter and exit
                            // settings that createGeofences uses, and the whole batch goes to the
                            // client in one addGeofences call.
                            Geofence geofence = buildGeofence(record.getId(),
                             record.getLatitude(), record.getLongitude(), record.getRadius());
                            fences.add(geofence);
                        }
                        if (fences.size() > 0) addGeofences(fences);
                    }
                }
            }
        }
        // The rebuild runs on the Lua handler's thread; when that handler is absent, nothing is
        // posted and luaHandlerPending is set to record that fact.
        if(KonyMain.getLuaHandler() != null) {
            KonyMain.getLuaHandler().post(new RecreateFencesTask());
            luaHandlerPending = false;
        } else {
            KonyApplication.getKonyLoggerInstance().log(0, LOG_TAG, "handler is not initialized");
            luaHandlerPending = true;
        }
    }

    @Override
    public void createGeofences(Object[] args) {
        KonyApplication.getKonyLoggerInstance().log(0, LOG_TAG, "createGeofences");
        Hashtable geoFences = null;
        LocalStore localStore = new LocalStore(KonyMain.getAppContext());
        // Starting from the stored table makes the duplicate check cover fences from earlier
        // calls; a missing or non-Hashtable value starts an empty table.
        Object storedValue = localStore.getValue("geoFenceRequestIds");
        if(storedValue instanceof Hashtable) {
            geoFences = (Hashtable) storedValue;
        } else {
            geoFences = new Hashtable();
        }
        // args[0] must be a LuaTable whose list holds one table per fence, with keys geofenceID,
        // lat, lon and radius; entries that are not tables are skipped without a callback.
        LuaTable parameters = (LuaTable) args[0];
        ArrayList<Geofence> fences = new ArrayList<Geofence>();
        for(Object rawObject : parameters.list) {
            if (rawObject instanceof LuaTable) {
                LuaTable aGeoPara =  (LuaTable) rawObject;
                Object rawGeofenceId = CommonUtil.convertValue(aGeoPara.getTable("geofenceID"), CommonUtil.TYPE_STRING);
                String geofenceId = null;
                // Each failed check sends error 101 and moves on to the next entry, so one bad
                // entry does not stop the others; a missing id is reported with a null id.
                if(rawGeofenceId != null) {
                    geofenceId = (String)rawGeofenceId;
                } else {
                    //callback with invalid parameter geofenceId
                    sendCallback(geofenceId, 0.0, 0.0, "ERROR", "101", "Invalid Parameter geofenceID");
                    continue;
                }
                Double latitude = null;
                Object rawLatitude = CommonUtil.convertValue(aGeoPara.getTable("lat"), CommonUtil.TYPE_DOUBLE);
                if(rawLatitude != null) {
                    latitude = (Double)rawLatitude;
                } else {
                    sendCallback(geofenceId, 0.0, 0.0, "ERROR", "101", "Invalid Parameter latitude");
                    continue;
                }
                Double longitude = null;
                Object rawLongitude = CommonUtil.convertValue(aGeoPara.getTable("lon"), CommonUtil.TYPE_DOUBLE);
                if(rawLongitude != null) {
                    longitude = (Double)rawLongitude;
                } else {
                    sendCallback(geofenceId, 0.0, 0.0, "ERROR", "101", "Invalid Parameter longitude");
                    continue;
                }
                Float radius = null;
                // The radius is read as a string and parsed with Float.parseFloat, so "150" gives
                // 150.0f; a parse failure reports 101 with the latitude and longitude already
                // read.
                Object rawRadius = CommonUtil.convertValue(aGeoPara.getTable("radius"), CommonUtil.TYPE_STRING);
                if(rawRadius != null) {
                    try {
                        radius = Float.parseFloat((String) rawRadius);
                    } catch (Exception ex) {
                        sendCallback(geofenceId, latitude,
                                longitude, "ERROR", "101", "Invalid Parameter radius");
                        continue;
                    }
                } else {
                    sendCallback(geofenceId, 0.0, 0.0, "ERROR", "101", "Invalid Parameter radius");
                    continue;
                }
                //all params seems to be valid, try adding
                if(geoFences.containsKey(geofenceId)) {
                    sendCallback(geofenceId, latitude, longitude, "ERROR", "100",
                            "Duplicate Geofence");
                    continue;
                }
                // The record is stored only after buildGeofence succeeds, so an entry whose
                // builder throws is reported as 101 with the exception message and leaves the
                // table unchanged.
                try {
                    fences.add(buildGeofence(geofenceId, latitude, longitude, radius));
                    GeofenceRecord rec = new GeofenceRecord(geofenceId, latitude, longitude, radius);
                    geoFences.put(geofenceId, rec);
                } catch (Exception invalid) {
                    sendCallback(geofenceId, latitude, longitude, "ERROR",
                            "101", "Invalid Parameter " + invalid.getMessage());
                    continue;
                }
            }
        }
         // The table is saved before registration is attempted, and even when every entry was
         // rejected; addGeofences runs only when at least one fence was accepted.
         localStore.putValue("geoFenceRequestIds", geoFences);
         if(fences.size() > 0) {
             addGeofences(fences);
         }
    }

    /**
     * Every fence built here is circular, never expires and fires on both entry and exit;
     * createGeofences and recreateFences both build through it.
     */
    public Geofence buildGeofence(String id, Double latitude, Double longitude, Float radius) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(id).setCircularRegion(latitude, longitude, radius).
                setExpirationDuration(Geofence.NEVER_EXPIRE).
                setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        return builder.build();
    }

    /**
     * Registers the list as one GeofencingRequest tied to getPendingIntent. The outcome arrives
     * later through the listener as SUCCESS 103, or as ERROR 102 with the status code string.
     * Exceptions thrown by the call itself, such as SecurityException when location permission is
     * not granted, are logged and reported as 102.
     */
    public void addGeofences(ArrayList<Geofence> geofenceList) {
        try{
            class AddFencesListener implements OnCompleteListener<Void> {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        // Get the status code for the error as a readable message.
                        String errorMessage = "unknown_geofence_error";
                        if (task.getException() instanceof ApiException) {
                            errorMessage = GeofenceStatusCodes
                                    .getStatusCodeString(((ApiException) task.getException()).getStatusCode());
                        }
                        // Failure callbacks carry an empty id and the success callback a null id,
                        // since the result concerns the whole batch rather than one fence.
                        sendCallback("", 0.0, 0.0, "ERROR", "102", errorMessage);
                    } else {
                        sendCallback(null, 0.0, 0.0, "SUCCESS", "103", "createGeofences()" +
                                " is successful");
                    }
                }
            }
            geofencingClient.addGeofences(
                    buildGeofencingRequest(geofenceList),getPendingIntent())
                    .addOnCompleteListener(new AddFencesListener());

        } catch (SecurityException ex) {
            KonyApplication.getKonyLoggerInstance().log(2, LOG_TAG,
                    Log.getStackTraceString(ex));
            sendCallback("", 0.0, 0.0, "ERROR", "102", "unknown_geofence_error");
        } catch (Exception ex) {
            KonyApplication.getKonyLoggerInstance().log(2, LOG_TAG,
                    Log.getStackTraceString(ex));
            sendCallback("", 0.0, 0.0, "ERROR", "102", "unknown_geofence_error");
        }
    }

    private GeofencingRequest buildGeofencingRequest(ArrayList<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    @Override
    public void clearAllGeofences(final Object[] args) {
        KonyApplication.getKonyLoggerInstance().log(0, LOG_TAG, "clearAllGeofences");
        LocalStore localStore = new LocalStore(KonyMain.getAppContext());
        final Object geoFences = localStore.getValue("geoFenceRequestIds");
        if(geoFences instanceof Hashtable) {
            final Hashtable fences = (Hashtable) geoFences;
            // With a missing or empty stored table, nothing is removed and createGeofences is not
            // called, even when args is non-null.
            if (fences.size() > 0) {
                class RemoveFencesListener implements OnCompleteListener {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if(task.isSuccessful()) {
                            // Emptying and saving the table first lets createGeofences start from
                            // an empty store, so its duplicate check does not reject ids that were
                            // just removed.
                            fences.clear();
                            localStore.putValue("geoFenceRequestIds", fences);
                            if(args != null) {
                                createGeofences(args);
                            }
                        } else {
                            KonyApplication.getKonyLoggerInstance().log(0, LOG_TAG,
                                    "Error while removing geofence");
                            String errorMessage = "unknown_geofence_error";
                            if (task.getException() instanceof ApiException) {
                                errorMessage = GeofenceStatusCodes
                                        .getStatusCodeString(((ApiException) task.getException()).getStatusCode());
                            }
                            sendCallback("", 0.0, 0.0, "ERROR", "102",
                                    "Error while removing geofence " + errorMessage);
                        }
                    }
                }
                try {
                    // Only ids in the store are passed to the client; exceptions thrown here are
                    // logged without any callback.
                    ArrayList<String> fencesIds = (ArrayList<String>)(Collections.list(fences.keys()));
                    geofencingClient.removeGeofences(fencesIds).addOnCompleteListener(new RemoveFencesListener());
                } catch (Exception ex) {
                    KonyApplication.getKonyLoggerInstance().log(2, LOG_TAG,
                            Log.getStackTraceString(ex));
                }
            }
        }
    }

    /**
     * Creates the instance on first use and returns the same one afterwards.
     */
    public static GeofenceManager getInstance() {
        if(sInstance == null) {
            sInstance = new GeofenceManager();
        }
        return sInstance;
    }

    private GeofenceManager() {
        geofencingClient = LocationServices.getGeofencingClient(KonyMain.getAppContext());
    }

    @Override
    public void setGeoFenceCallbacks(Object[] params) {

        KonyApplication.getKonyLoggerInstance().log(0, LOG_TAG, "setGeoFenceCallbacks");
        // A first parameter that is not a Function leaves the current callback unchanged, but
        // pending events are still replayed through sendCallback.
        if(params == null || params.length < 1) return;
        if(params[0] != null && params[0] instanceof Function) {
            this.geofenceCallback = (Function) params[0];
        }
        // Check if callback is pending
        if (callbackPending) {
            // Check for pending events
            synchronized (pendingEvents) {
                // Events are replayed in arrival order, one callback per triggering fence with the
                // triggering location, and the list is then emptied.
                for (GeofencingEvent geofencingEvent : pendingEvents) {
                    for(Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                        sendCallback(geofence.getRequestId(),
                                geofencingEvent.getTriggeringLocation().getLatitude(),
                                geofencingEvent.getTriggeringLocation().getLongitude(),
                                toTransitionName(geofencingEvent.getGeofenceTransition()),
                                null, null);
                    }
                }
                pendingEvents.clear();
            }
            callbackPending = false;
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Events with an error are logged and dropped, never queued.
        if (geofencingEvent.hasError()) {
            Log.e(LOG_TAG, "geofencingEvent_Error");
            return;
        }
        // A registered callback receives one call per triggering fence straight away.
        if (getHandler().geofenceCallback != null) {
            for(Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                getHandler().sendCallback(geofence.getRequestId(),
                        geofencingEvent.getTriggeringLocation().getLatitude(),
                        geofencingEvent.getTriggeringLocation().getLongitude(),
                        toTransitionName(geofencingEvent.getGeofenceTransition()), null, null);
            }
        } else {
            // Without a callback, the event is queued only when app_state is not 1; otherwise it
            // is dropped.
            if (KonyMain.app_state != 1) {
                getHandler().callbackPending = true;
                // Queue up events for next callback
                synchronized (getInstance().pendingEvents) {
                    getInstance().pendingEvents.add(geofencingEvent);
                }
            }
        }
    }

    /**
     * Maps the two transitions that buildGeofence registers to ENTER or EXIT; any other value
     * yields null.
     */
    private String toTransitionName(int transition) {
        switch(transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";

        }
        return null;
    }
}
