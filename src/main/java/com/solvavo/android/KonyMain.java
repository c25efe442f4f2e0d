/*
 * Activity that owns process-wide runtime pieces: the Lua-thread handler that script callbacks are
 * posted to, a main-thread timer, and the app context that KonyApplication sets. Its lifecycle
 * drives other parts. onCreate reruns a pending geofence rebuild once the Lua handler exists.
 * onResume and onPause set app_state and resume or pause location updates. onDestroy pauses them
 * with the client deregistered. onActivityResult routes each result to the listener registered for
 * its request code.
 */
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.solvavo.ffi.ActivityResultListener;

import java.util.Hashtable;

import app.location.GeofenceEventHandler;
import app.location.LocationProvider;

public class KonyMain extends Activity {
    /** 1 while KonyMain is in the foreground, else 0. */
    public static int app_state = 0;

    static Context appContext;
    private static KonyMain activityContext;
    private static Handler luaHandler;
    private static Handler timerHandler;

    private final Hashtable<Integer, ActivityResultListener> resultListeners = new Hashtable<>();

    public static Context getAppContext() {
        return appContext;
    }

    public static KonyMain getActivityContext() {
        return activityContext;
    }

    /** The Lua thread's handler, made at the first onCreate and kept for the process. */
    public static Handler getLuaHandler() {
        return luaHandler;
    }

    public static void scheduleTimer(Runnable task, Object token, long delayMs) {
        // Created on first use on the main looper, so timer tasks run on the main thread whichever
        // thread schedules them.
        if (timerHandler == null) timerHandler = new Handler(Looper.getMainLooper());
        // Posted with a token so removeTimer can cancel exactly this task and token pair.
        // uptimeMillis does not advance in deep sleep, so delays stop counting while the device
        // sleeps.
        timerHandler.postAtTime(task, token, SystemClock.uptimeMillis() + delayMs);
    }

    public static void removeTimer(Runnable task, Object token) {
        if (timerHandler != null) timerHandler.removeCallbacks(task, token);
    }

    /** A null listener removes the one registered for requestCode. */
    public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
        // Hashtable rejects null values, so a null listener is turned into a removal instead.
        if (listener == null) {
            resultListeners.remove(requestCode);
        } else {
            resultListeners.put(requestCode, listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        // Made only once per process, so a recreated KonyMain keeps posting to the same Lua
        // thread; nothing here ever quits that thread.
        if (luaHandler == null) {
            HandlerThread luaThread = new HandlerThread("LuaThread");
            luaThread.start();
            luaHandler = new Handler(luaThread.getLooper());
        }
        // A fence rebuild that found no Lua handler runs now that it exists.
        if (GeofenceEventHandler.getHandler().luaHandlerPending) {
            GeofenceEventHandler.getHandler().recreateFences();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app_state = 1;
        LocationProvider.getInstance().resumeUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app_state = 0;
        LocationProvider.getInstance().pauseUpdates(false);
    }

    @Override
    protected void onDestroy() {
        LocationProvider.getInstance().pauseUpdates(true);
        // Cleared only if it still points at this instance, so a newer KonyMain that has already
        // set it keeps it.
        if (activityContext == this) activityContext = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = resultListeners.get(requestCode);
        // The listener stays registered after the call, so later results with the same code reach
        // it too; results for unregistered codes are ignored.
        if (listener != null) listener.onActivityResult(requestCode, resultCode, data);
    }
}
