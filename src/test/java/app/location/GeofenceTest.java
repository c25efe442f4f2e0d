/*
 * Robolectric tests of the geofence path from script calls to script callbacks. Each test launches
 * KonyMain, usually registers a recording Callback through setGeoFenceCallbacks, creates fences
 * from tables built like script input, and moves a simulated GPS position. moveTo then runs the
 * work that KonyGeofenceBroadcastReceiver enqueued for KonyGeoTransitionsJobIntentService, so
 * transitions travel the same receiver-to-service path as on a device. Results are checked as
 * "status code geofenceID" strings and against the fence ids persisted in LocalStore.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.solvavo.android.KonyMain;
import com.solvavo.android.TestHost;
import com.solvavo.android.TestHost.Callback;
import com.solvavo.api.location.KonyGeoTransitionsJobIntentService;
import com.solvavo.api.location.KonyGeofenceBroadcastReceiver;
import com.solvavo.vm.LuaTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * Shadow of the system LocationManager: simulateLocation feeds positions, and
     * setProviderEnabled turns GPS off to make registration fail.
     */
    private ShadowLocationManager gps;
    private final Callback callback = new Callback();

    @Before
    public void setUp() {
        gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // launch starts KonyMain, whose onCreate creates the Lua handler that callbacks are posted
        // to.
        TestHost.launch();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones.
        TestHost.reset();
    }

    /**
     * Fields are typed Object so a test can pass numbers, numeric strings, bad text or null for
     * any field, for example a radius of "100".
     */
    private static LuaTable fence(Object id, Object lat, Object lon, Object radius) {
        return TestHost.table("geofenceID", id, "lat", lat, "lon", lon, "radius", radius);
    }

    /**
     * Puts the entries in the array part of one table and wraps it in the one-element argument
     * array that createGeofences and clearAllGeofences take.
     */
    private static Object[] fences(LuaTable... fences) {
        LuaTable list = new LuaTable();
        for (LuaTable fence : fences) list.list.add(fence);
        return new Object[]{list};
    }

    /**
     * TestHost.idle runs both before and after runEnqueuedWork, so the work that the simulated fix
     * queues and the callbacks that the service posts have both run before the caller asserts.
     */
    private void moveTo(double lat, double lon) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        gps.simulateLocation(location);
        TestHost.idle();
        TestHost.runEnqueuedWork(KonyGeoTransitionsJobIntentService.class, KonyGeofenceBroadcastReceiver.class);
        TestHost.idle();
    }

    /**
     * A missing field prints as null; a successful creation, for example, shows as "SUCCESS 103
     * null".
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Object[] call : callback.calls) {
            LuaTable result = (LuaTable) call[0];
            statuses.add(result.getTable("status") + " " + result.getTable("code") + " " + result.getTable("geofenceID"));
        }
        return statuses;
    }

    /**
     * Uses a fresh LocalStore, so the result reflects what is on disk; it is null if nothing was
     * written under "geoFenceRequestIds".
     */
    private Hashtable<?, ?> stored() {
        return (Hashtable<?, ?>) new LocalStore(KonyMain.getAppContext()).getValue("geoFenceRequestIds");
    }

    /**
     * Two fences in one call give a single SUCCESS callback with no id. The second fence's id 7.0
     * is stored as "7", and its latitude "48.5" is accepted as a string. Moving 0.0005 degrees
     * north, about 56 m, lands inside the 100 m radius and gives ENTER; moving 0.01 degrees, about
     * 1.1 km, gives EXIT. The ENTER carries the fix's latitude, not the fence centre, and has no
     * code or message keys.
     */
    @Test
    public void createdFencesAreStoredAndReportEnterAndExitOnTheLuaThread() throws Exception {
        GeofenceEventHandler handler = GeofenceEventHandler.getHandler();
        handler.setGeoFenceCallbacks(new Object[]{callback});
        handler.createGeofences(fences(fence("home", 52.0, 13.0, "100"), fence(7.0, "48.5", 11.0, 50.0)));
        TestHost.idle();
        assertEquals(List.of("SUCCESS 103 null"), statuses());
        assertEquals(2, stored().size());
        assertTrue(stored().containsKey("7"));

        moveTo(52.0005, 13.0);
        LuaTable enter = callback.last();
        assertEquals("ENTER", enter.getTable("status"));
        assertEquals("home", enter.getTable("geofenceID"));
        assertEquals(52.0005, (Double) enter.getTable("lat"), 1e-9);
        assertFalse(enter.getTable("code") != null || enter.getTable("message") != null);
        assertSame(KonyMain.getLuaHandler().getLooper().getThread(), callback.thread);

        moveTo(52.01, 13.0);
        assertEquals("EXIT home", callback.last().getTable("status") + " " + callback.last().getTable("geofenceID"));
        assertEquals(3, callback.calls.size());
    }

    /**
     * After fence a exists, one batch holds a null id, latitude "north", radius "wide", a repeat
     * of id a, and a valid d. Each bad entry gets its own callback in entry order: ERROR 101 for
     * bad fields, ERROR 100 for the duplicate, then SUCCESS for d. The duplicate's error carries
     * the new entry's latitude 2.0, and the store keeps the original a plus d.
     */
    @Test
    public void badFieldsAndDuplicatesSkipOnlyTheirEntry() {
        GeofenceEventHandler handler = GeofenceEventHandler.getHandler();
        handler.setGeoFenceCallbacks(new Object[]{callback});
        handler.createGeofences(fences(fence("a", 1.0, 1.0, "10")));
        TestHost.idle();
        handler.createGeofences(fences(fence(null, 1.0, 1.0, "10"), fence("b", "north", 1.0, "10"),
                fence("c", 1.0, 1.0, "wide"), fence("a", 2.0, 2.0, "10"), fence("d", 3.0, 3.0, "10")));
        TestHost.idle();
        assertEquals(List.of("SUCCESS 103 null", "ERROR 101 null", "ERROR 101 b", "ERROR 101 c",
                "ERROR 100 a", "SUCCESS 103 null"), statuses());
        assertEquals(2.0, (Double) ((LuaTable) callback.calls.get(4)[0]).getTable("lat"), 0);
        assertEquals(2, stored().size());
        assertTrue(stored().containsKey("d"));
    }

    /**
     * With GPS off, creation produces exactly one error callback, with code 102 and message
     * GEOFENCE_NOT_AVAILABLE.
     */
    @Test
    public void registrationFailsWithGpsOff() {
        GeofenceEventHandler handler = GeofenceEventHandler.getHandler();
        handler.setGeoFenceCallbacks(new Object[]{callback});
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        handler.createGeofences(fences(fence("a", 1.0, 1.0, "10")));
        TestHost.idle();
        assertEquals(List.of("ERROR 102 "), statuses());
        assertEquals("GEOFENCE_NOT_AVAILABLE", callback.last().getTable("message"));
    }

    /**
     * clearAllGeofences with a list removes the old fence before creating the new one. Only "new"
     * is stored, visiting the old centre reports nothing, and the new centre reports ENTER. The
     * clear itself adds no callback beyond the new set's SUCCESS. A null argument clears
     * everything and creates nothing.
     */
    @Test
    public void clearAllRemovesEveryFenceThenCreatesTheNewSet() throws Exception {
        GeofenceEventHandler handler = GeofenceEventHandler.getHandler();
        handler.setGeoFenceCallbacks(new Object[]{callback});
        handler.createGeofences(fences(fence("old", 1.0, 1.0, "100")));
        TestHost.idle();
        handler.clearAllGeofences(fences(fence("new", 5.0, 5.0, "100")));
        TestHost.idle();
        assertEquals(List.of("new"), new ArrayList<>(stored().keySet()));
        moveTo(1.0, 1.0);
        moveTo(5.0, 5.0);
        assertEquals(List.of("SUCCESS 103 null", "SUCCESS 103 null", "ENTER null new"), statuses());

        handler.clearAllGeofences(null);
        TestHost.idle();
        assertTrue(stored().isEmpty());
    }

    /**
     * With GPS off during the clear, there is one ERROR 102 and no second call. The new fence is
     * therefore never created, and the store still lists only "old".
     */
    @Test
    public void aFailedRemovalKeepsTheFencesAndCreatesNothing() {
        GeofenceEventHandler handler = GeofenceEventHandler.getHandler();
        handler.setGeoFenceCallbacks(new Object[]{callback});
        handler.createGeofences(fences(fence("old", 1.0, 1.0, "100")));
        TestHost.idle();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        handler.clearAllGeofences(fences(fence("new", 5.0, 5.0, "100")));
        TestHost.idle();
        assertEquals("ERROR 102 ", statuses().get(1));
        assertEquals(2, callback.calls.size());
        assertEquals(List.of("old"), new ArrayList<>(stored().keySet()));
    }

    /**
     * With GPS off, recreateFences leaves luaHandlerPending false. With GPS on but no Lua handler
     * yet after endProcess, it sets the flag. launch runs KonyMain.onCreate, which reruns the
     * rebuild and clears the flag. The callback, set only just before launch, still sees a SUCCESS
     * and then the ENTER for the stored fence.
     */
    @Test
    public void storedFencesAreRegisteredAgainOnceTheLuaHandlerExists() throws Exception {
        GeofenceEventHandler.getHandler().createGeofences(fences(fence("home", 52.0, 13.0, "100")));
        TestHost.idle();
        TestHost.endProcess(); // the store and the registered fences stay

        GeofenceEventHandler handler = GeofenceEventHandler.getHandler();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        handler.recreateFences();
        assertFalse(handler.luaHandlerPending);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        handler.recreateFences();
        assertTrue(handler.luaHandlerPending);

        handler.setGeoFenceCallbacks(new Object[]{callback});
        TestHost.launch();
        assertFalse(handler.luaHandlerPending);
        TestHost.idle();
        moveTo(52.0, 13.0);
        assertEquals(List.of("SUCCESS 103 null", "ENTER null home"), statuses());
    }

    /**
     * With no callback set, a transition in the foreground, where launch has left app_state at 1,
     * is dropped. Setting app_state to 0 makes the next transition, an EXIT after a 1 degree move,
     * get queued. The first setGeoFenceCallbacks replays it without a code key, and a second one
     * replays nothing.
     */
    @Test
    public void eventsWithoutCallbackAreQueuedInTheBackgroundAndReplayedOnce() throws Exception {
        GeofenceEventHandler handler = GeofenceEventHandler.getHandler();
        handler.createGeofences(fences(fence("home", 52.0, 13.0, "100")));
        TestHost.idle();
        moveTo(52.0, 13.0); // foreground: dropped
        KonyMain.app_state = 0;
        moveTo(53.0, 13.0); // background: queued

        handler.setGeoFenceCallbacks(new Object[]{callback});
        TestHost.idle();
        assertEquals(List.of("EXIT null home"), statuses());
        assertNull(callback.last().getTable("code"));
        handler.setGeoFenceCallbacks(new Object[]{callback});
        TestHost.idle();
        assertEquals(1, callback.calls.size());
    }
}
