/*
 * Helpers that play the Android system and the script layer in tests: they build Lua tables,
 * record callbacks, launch KonyMain, drain the main and Lua loopers, run JobIntentService work by
 * hand and wipe the statics that Robolectric keeps between tests. A test normally launches first,
 * then alternates simulated input with idle and runEnqueuedWork, and calls reset in its teardown.
 */
package com.solvavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import org.robolectric.Robolectric;
import playservices.ShadowLocationServices;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.location.GeofenceManager;
import app.location.GooglePlayLocationProvider;
import app.location.LocationProvider;

/** Plays Android's and the script layer's parts in the tests. */
public class TestHost {

    /** A script callback that records what it is called with, and on which thread. */
    public static class Callback implements Function {
        /**
         * Synchronized and volatile because the callback may run on the Lua thread while the test
         * thread reads these fields.
         */
        public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
        public volatile Thread thread;

        @Override
        public Object[] execute(Object[] args) {
            thread = Thread.currentThread();
            calls.add(args);
            return null;
        }

        /**
         * Casts the first argument of the latest call, so it throws when that call had no argument
         * or a non-table one; it returns null only when the callback was never called.
         */
        public LuaTable last() {
            return calls.isEmpty() ? null : (LuaTable) calls.get(calls.size() - 1)[0];
        }
    }

    /**
     * Takes alternating keys and values; an odd count, e.g. table("a", 1, "b"), throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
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
        // Runs four rounds because each looper can post to the other; a chain of posts longer than
        // that stays queued.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (KonyMain.getLuaHandler() != null) shadowOf(KonyMain.getLuaHandler().getLooper()).idle();
        }
    }

    /**
     * Android's part for a JobIntentService: when the receiver enqueued a job for the service,
     * the service runs with the work, the intents that the receiver got.
     */
    public static void runEnqueuedWork(Class<? extends Service> service, Class<?> receiver) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        boolean enqueued = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            enqueued |= job.getService().getClassName().equals(service.getName());
        }
        // With no pending job for the service, nothing runs and the recorded broadcasts are kept
        // for a later call.
        if (!enqueued) return;
        // This cancels every pending job and clears every recorded broadcast, not just those for
        // this service and receiver, so only one service's work can be run after each step.
        scheduler.cancelAll();
        List<Intent> work = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) work.add(intent);
        }
        shadowOf(app).clearBroadcastIntents();
        Service instance = Robolectric.setupService(service);
        // getMethod sees only public methods, so the service must declare onHandleWork public; the
        // intents run in the order they were broadcast.
        for (Intent intent : work) service.getMethod("onHandleWork", Intent.class).invoke(instance, intent);
    }

    /** A new device for the next test: Robolectric keeps the statics of the stand-in and the app. */
    public static void reset() throws Exception {
        ShadowLocationServices.reset();
        endProcess();
    }

    /** Ends the app's process: its singletons and KonyMain's statics. */
    public static void endProcess() throws Exception {
        // The Lua looper quits after its pending messages. The statics below are then cleared by
        // field name through reflection, so renaming any of them makes this throw
        // NoSuchFieldException.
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
        // JobIntentService caches a work enqueuer per component in this static map, which would
        // otherwise carry over into the next test.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /**
     * Works on static fields only: the null receiver fails for an instance field.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
