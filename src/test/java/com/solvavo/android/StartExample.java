/*
 * Walks the app through a short scripted session under Robolectric and prints what each callback
 * receives rather than asserting anything. It launches the activity, then registers two geofences
 * through GeofenceEventHandler, asks for one position and watches another. After each of these
 * steps, moveTo shifts the simulated GPS fix and drains the loopers and any enqueued geofence
 * work, so every callback has run before the next step. The launch must come first, since idle
 * drains the Lua looper only once the launch has created its handler.
 */
package com.solvavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.solvavo.api.location.KonyGeoTransitionsJobIntentService;
import com.solvavo.api.location.KonyGeofenceBroadcastReceiver;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.location.GeofenceEventHandler;
import app.location.LocationProvider;

/**
 * The start: Robolectric brings up the app from its manifest and launches KonyMain (Android's
 * part), then this calls the jobs as the script layer would and prints every callback's result.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Returns a script callback that prints only its first argument, or a marker when it got none,
     * and hands null back to the caller.
     */
    private static Function printer(String name) {
        return args -> {
            System.out.println(name + ": " + (args.length == 0 ? "(no argument)" : args[0]));
            return null;
        };
    }

    private static LuaTable fence(String id, double lat, double lon, String radius) {
        return TestHost.table("geofenceID", id, "lat", lat, "lon", lon, "radius", radius);
    }

    /**
     * The order matters: the first idle delivers the fix to listeners on the main looper, the job
     * run then handles the geofence broadcasts that fix caused, and the second idle drains
     * whatever the service posted.
     */
    private static void moveTo(double lat, double lon) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        System.out.println("GPS moves to " + lat + ", " + lon);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        TestHost.idle();
        TestHost.runEnqueuedWork(KonyGeoTransitionsJobIntentService.class, KonyGeofenceBroadcastReceiver.class);
        TestHost.idle();
    }

    @Test
    public void start() throws Exception {
        TestHost.launch();
        System.out.println("Started " + KonyMain.getActivityContext());

        GeofenceEventHandler geofences = GeofenceEventHandler.getHandler();
        geofences.setGeoFenceCallbacks(new Object[]{printer("geofence")});
        LuaTable list = new LuaTable();
        list.list.add(fence("office", 52.52, 13.40, "150"));
        list.list.add(fence("station", 52.525, 13.369, "200"));
        geofences.createGeofences(new Object[]{list});
        TestHost.idle();
        // This fix is about 13 m from the office centre, well inside its 150 m radius, and about
        // 2.2 km from the station, so only the office changes state; the later moves stay inside
        // the office.
        moveTo(52.5201, 13.4001);

        LocationProvider location = LocationProvider.getInstance();
        location.getCurrentPosition(printer("position"), printer("position error"),
                TestHost.table("timeout", 10000.0));
        moveTo(52.5202, 13.4002);

        location.watchPosition(printer("watch"), printer("watch error"), null, 1);
        moveTo(52.5203, 13.4003);
        location.clearWatch(1);
        System.out.println("watching 1: " + location.isWatching(1));
    }
}
