/*
 * Defines the position API that script code calls, covering one-shot and watched positions and
 * settings checks, plus the shared code that turns results into script tables. getInstance lazily
 * creates the single GooglePlayLocationProvider that implements the abstract methods. The static
 * notify methods deliver every result: each builds its table on the calling thread and hands it to
 * run, which posts the callback to KonyMain's Lua handler.
 */
package app.location;

import android.content.Intent;
import android.location.Location;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

/**
 * The location part that the script layer calls; GooglePlayLocationProvider is its implementation.
 * The notify methods run the script callbacks on the Lua thread.
 */
public abstract class LocationProvider {
    public static final long DEFAULT_MIN_TIME = 1000;
    public static final long DEFAULT_MIN_DISTANCE = 0;

    // The W3C geolocation error codes
    public static final int POSITION_UNAVAILABLE_CODE = 2;
    public static final String POSITION_UNAVAILABLE_MESSAGE = "Position unavailable";
    public static final int TIMEOUT_ERROR_CODE = 3;
    public static final String TIMEOUT_ERROR_MESSAGE = "Timeout expired";

    /**
     * Created by the first getInstance call and kept for the process; every caller shares it.
     */
    private static LocationProvider instance;

    public static LocationProvider getInstance() {
        if (instance == null) instance = new GooglePlayLocationProvider();
        return instance;
    }

    public abstract void resumeUpdates();

    public abstract void pauseUpdates(boolean deregisterClient);

    public abstract boolean isWatching(long watchId);

    public abstract void getCurrentPosition(Object successCallback, Object errorCallback, LuaTable options);

    public abstract long watchPosition(Object successCallback, Object errorCallback, LuaTable options, long watchId);

    public abstract void clearWatch(long watchId);

    public abstract void getCurrentPositionQuiet(Object successCallback, Object errorCallback, LuaTable options);

    public abstract void onIntentReceived(Intent intent, String action);

    /** {coords = {latitude, longitude, altitude, accuracy, heading, speed}, timestamp}, or nil. */
    public static void notifySuccess(Object callback, Location location) {
        // Stays null for a null location, so the callback still runs, with one nil argument.
        LuaTable position = null;
        if (location != null) {
            LuaTable coords = new LuaTable();
            coords.setTable("latitude", location.getLatitude());
            coords.setTable("longitude", location.getLongitude());
            coords.setTable("altitude", location.getAltitude());
            // Float values are widened to double so every number reaches the script as a Double,
            // like latitude and longitude.
            coords.setTable("accuracy", (double) location.getAccuracy());
            coords.setTable("heading", (double) location.getBearing());
            coords.setTable("speed", (double) location.getSpeed());
            position = new LuaTable();
            position.setTable("coords", coords);
            // Milliseconds since the epoch, as Location.getTime gives them.
            position.setTable("timestamp", (double) location.getTime());
        }
        run(callback, position);
    }

    public static void notifyError(Object callback, int code, String message) {
        LuaTable error = new LuaTable();
        // Stored as a double, so TIMEOUT_ERROR_CODE 3 reaches the script as 3.0.
        error.setTable("code", (double) code);
        error.setTable("message", message);
        run(callback, error);
    }

    public static void notifyErrorCode(Object callback, int code) {
        // Only code is set, so the script sees no message key.
        LuaTable error = new LuaTable();
        error.setTable("code", (double) code);
        run(callback, error);
    }

    public static void notifySettingsOk(Object callback) {
        // Passes no arguments, so the callback's execute receives an empty array.
        run(callback);
    }

    private static void run(Object callback, Object... args) {
        // Anything that is not a Function, including null, is dropped without a call. A single
        // null argument is wrapped by varargs into a one-element array, so the callback receives
        // it as one nil.
        if (callback instanceof Function) {
            KonyMain.getLuaHandler().post(() -> ((Function) callback).execute(args));
        }
    }
}
