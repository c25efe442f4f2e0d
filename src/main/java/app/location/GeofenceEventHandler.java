/*
 * Exposes the geofence calls that script code makes and delivers each transition result back to a
 * script callback. getHandler always returns GeofenceManager.getInstance(), and the abstract
 * methods are implemented there. The public fields carry state between calls: geofenceCallback is
 * what sendCallback invokes, and luaHandlerPending makes KonyMain.onCreate call recreateFences
 * again once the Lua handler exists. getPendingIntent gives the broadcast aimed at
 * KonyGeofenceBroadcastReceiver, and sendCallback builds the result table and posts it to the Lua
 * thread.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Intent;

import com.solvavo.android.KonyMain;
import com.solvavo.api.location.KonyGeofenceBroadcastReceiver;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

/**
 * The geofence part that the script layer calls; GeofenceManager is its implementation.
 */
public abstract class GeofenceEventHandler {
    public static final String LOG_TAG = "KonyGeofence";

    public Function geofenceCallback = null;
    public boolean callbackPending = false;
    public boolean luaHandlerPending = false;

    public static GeofenceEventHandler getHandler() {
        return GeofenceManager.getInstance();
    }

    public abstract void recreateFences();

    public abstract void createGeofences(Object[] args);

    public abstract void clearAllGeofences(Object[] args);

    public abstract void setGeoFenceCallbacks(Object[] params);

    public abstract void handleIntent(Intent intent);

    /**
     * The broadcast that the geofencing service sends for a transition. It is mutable because the
     * service fills the event in.
     */
    public PendingIntent getPendingIntent() {
        // The same explicit intent and request code 0 make every call return the same
        // PendingIntent, so the one given at registration and the one given at removal match;
        // FLAG_UPDATE_CURRENT keeps that existing one and only refreshes its extras.
        Intent intent = new Intent(KonyMain.getAppContext(), KonyGeofenceBroadcastReceiver.class);
        return PendingIntent.getBroadcast(KonyMain.getAppContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Runs the geofence callback on the Lua thread with {geofenceID, lat, lon, status, code,
     * message}; a null argument leaves its key out. Nothing happens while no callback is set.
     */
    public void sendCallback(String geofenceId, double lat, double lon, String status,
                             String code, String message) {
        // Read once into a local so the posted task runs the callback that was set at call time,
        // even if the field is changed or cleared before the Lua thread runs it; the Lua handler
        // must already exist, and the first KonyMain.onCreate creates it.
        final Function callback = geofenceCallback;
        if (callback == null) return;
        final LuaTable result = new LuaTable();
        result.setTable("geofenceID", geofenceId);
        result.setTable("lat", lat);
        result.setTable("lon", lon);
        result.setTable("status", status);
        result.setTable("code", code);
        result.setTable("message", message);
        KonyMain.getLuaHandler().post(() -> callback.execute(new Object[]{result}));
    }
}
