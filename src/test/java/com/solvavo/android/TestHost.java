package com.solvavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.location.GeofenceManager;
import app.location.GooglePlayLocationProvider;
import app.location.LocationProvider;

/** Plays Android's and the script layer's parts in the tests. */
public class TestHost {

    /** A script callback that records what it is called with, and on which thread. */
    public static class Callback implements Function {
        public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
        public volatile Thread thread;

        @Override
        public Object[] execute(Object[] args) {
            thread = Thread.currentThread();
            calls.add(args);
            return null;
        }

        public LuaTable last() {
            return calls.isEmpty() ? null : (LuaTable) calls.get(calls.size() - 1)[0];
        }
    }

    public static LuaTable table(Object... keysAndValues) {
        LuaTable table = new LuaTable();
        for (int i = 0; i < keysAndValues.length; i += 2) table.setTable(keysAndValues[i], keysAndValues[i + 1]);
        return table;
    }

    public static ActivityController<KonyMain> launch() {
        return Robolectric.buildActivity(KonyMain.class).setup();
    }

    /** Runs the main and the Lua thread until both are idle. */
    public static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (KonyMain.getLuaHandler() != null) shadowOf(KonyMain.getLuaHandler().getLooper()).idle();
        }
    }

    /** Ends the process's state: the singletons and KonyMain's statics outlive a test otherwise. */
    public static void reset() throws Exception {
        if (KonyMain.getLuaHandler() != null) KonyMain.getLuaHandler().getLooper().quitSafely();
        set(KonyMain.class, "luaHandler", null);
        set(KonyMain.class, "activityContext", null);
        set(KonyMain.class, "timerHandler", null);
        KonyMain.app_state = 0;
        set(GeofenceManager.class, "sInstance", null);
        set(LocationProvider.class, "instance", null);
        GooglePlayLocationProvider.singleRequester = null;
        GooglePlayLocationProvider.requesters = null;
        GooglePlayLocationProvider.setRequestCodeCounter(0);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
