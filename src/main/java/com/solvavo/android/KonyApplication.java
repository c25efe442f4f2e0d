/*
 * Application class that runs at process start, before any activity. It publishes the application
 * context for KonyMain.getAppContext, starts the geofence rebuild, and owns the process-wide
 * logger.
 */
package com.solvavo.android;

import android.app.Application;
import android.util.Log;

import app.location.GeofenceEventHandler;

public class KonyApplication extends Application {
    private static final KonyLogger logger = new KonyLogger();

    public static KonyLogger getKonyLoggerInstance() {
        return logger;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rebuild because getPendingIntent reads KonyMain.getAppContext.
        KonyMain.appContext = this;
        // Fences registered before the process ended are registered again. The Lua handler does
        // not exist yet, so the handler marks itself pending and KonyMain runs this once more.
        GeofenceEventHandler.getHandler().recreateFences();
    }

    /**
     * Writes to android.util.Log: level 0 debug, 1 info, 2 error.
     */
    public static class KonyLogger {
        public void log(int level, String tag, String message) {
            // String.valueOf turns a null message into the text null. Levels above 2 are logged as
            // errors, and levels below 1 as debug.
            String text = String.valueOf(message);
            if (level >= 2) {
                Log.e(tag, text);
            } else if (level == 1) {
                Log.i(tag, text);
            } else {
                Log.d(tag, text);
            }
        }
    }
}
