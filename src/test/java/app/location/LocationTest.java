/*
 * Robolectric tests of LocationProvider as the script layer uses it: one-shot and watched
 * positions, timeouts, cached fixes, settings checks and the settings dialog, and how KonyMain's
 * lifecycle pauses updates. Fixes come from the shadow LocationManager, and time moves only when
 * pass advances the main looper. Success and error Callbacks record each call and its thread, so
 * the assertions compare latitudes and codes in call order.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.solvavo.android.KonyMain;
import com.solvavo.android.TestHost;
import com.solvavo.android.TestHost.Callback;
import com.solvavo.api.location.KonyLocationUpdatesBroadcastReceiver;
import com.solvavo.api.location.KonyLocationUpdatesJobIntentService;
import com.solvavo.vm.LuaTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private ShadowLocationManager gps;
    /**
     * Controls KonyMain so tests can pause, resume and destroy it and reach its shadow for the
     * settings dialog.
     */
    private ActivityController<KonyMain> main;
    private final Callback success = new Callback();
    private final Callback error = new Callback();

    @Before
    public void setUp() {
        gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        main = TestHost.launch();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.reset();
    }

    private static LocationProvider provider() {
        return LocationProvider.getInstance();
    }

    /**
     * Both the wall-clock time and the elapsed-realtime stamp are moved back by ageMs, converted
     * to nanoseconds by multiplying by 1000000, so the fix's age is the same by either clock;
     * ageMs 60000 makes a fix one minute old.
     */
    private static Location fix(double lat, double lon, long ageMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis() - ageMs);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1000000);
        return location;
    }

    /**
     * Advances the main looper by 2000 ms before each fix, so successive fixes are spaced 2 s
     * apart in looper time, then idles so callbacks run.
     */
    private void moveTo(double lat) {
        pass(2000);
        gps.simulateLocation(fix(lat, 13.0, 0));
        TestHost.idle();
    }

    /**
     * idleFor runs every main-looper task due within ms, including the timeouts; TestHost.idle
     * then runs whatever those tasks posted.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        TestHost.idle();
    }

    /**
     * Reads coords.latitude from each success call's first argument; a call whose position was nil
     * would throw here.
     */
    private static List<Double> latitudes(Callback callback) {
        List<Double> latitudes = new ArrayList<>();
        for (Object[] call : callback.calls) {
            latitudes.add((Double) ((LuaTable) ((LuaTable) call[0]).getTable("coords")).getTable("latitude"));
        }
        return latitudes;
    }

    /**
     * Codes arrive as Double because notifyError and notifyErrorCode store them as double.
     */
    private static List<Double> codes(Callback callback) {
        List<Double> codes = new ArrayList<>();
        for (Object[] call : callback.calls) codes.add((Double) ((LuaTable) call[0]).getTable("code"));
        return codes;
    }

    /**
     * A one-shot request with a 5000 ms timeout reports only the first fix, 52.5 and not 52.6, as
     * a table with a Double timestamp, on the Lua thread. After 60 s, a getActiveLocation request
     * waits for the fresh fix 52.7 and does not reuse the earlier one. No error arrives even
     * though 60 s passed, so the finished request's timeout never fires.
     */
    @Test
    public void currentPositionArrivesOnceOnTheLuaThread() {
        provider().getCurrentPosition(success, error, TestHost.table("enableHighAccuracy", true, "timeout", 5000.0));
        moveTo(52.5);
        moveTo(52.6);
        assertEquals(List.of(52.5), latitudes(success));
        LuaTable position = success.last();
        assertEquals(13.0, (Double) ((LuaTable) position.getTable("coords")).getTable("longitude"), 0);
        assertTrue(position.getTable("timestamp") instanceof Double);
        assertSame(KonyMain.getLuaHandler().getLooper().getThread(), success.thread);

        Callback active = new Callback();
        pass(60000);
        provider().getCurrentPosition(active, error, TestHost.table("getActiveLocation", true));
        moveTo(52.7);
        assertEquals(List.of(52.7), latitudes(active));
        assertTrue(error.calls.isEmpty());
    }

    /**
     * The cached fix is 60 s old. The first request, allowing 30000 ms, cannot use it and stays
     * pending. The second, allowing 90000 ms, takes the cached 1.0 at once and replaces the first,
     * which never gets a call. The later fix 2.0 reaches neither, since both one-shots are done.
     */
    @Test
    public void aCachedFixCountsOnlyWithinMaximumAgeAndANewRequestReplacesAPendingOne() {
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.0, 13.0, 60000));
        Callback replaced = new Callback();
        provider().getCurrentPosition(replaced, error, TestHost.table("maximumAge", 30000.0));
        TestHost.idle();
        provider().getCurrentPosition(success, error, TestHost.table("maximumAge", 90000.0));
        TestHost.idle();
        assertEquals(List.of(1.0), latitudes(success));
        moveTo(2.0);
        assertEquals(List.of(1.0), latitudes(success));
        assertTrue(replaced.calls.isEmpty());
    }

    /**
     * Over three 1000 ms steps, the one-shot with a 1000 ms timeout errors once with code 3 and
     * the timeout message, while the watch with the same timeout errors each period, three times.
     */
    @Test
    public void aOneShotTimesOutOnceAndAWatchEveryPeriod() {
        provider().getCurrentPosition(success, error, TestHost.table("timeout", 1000.0));
        Callback watchError = new Callback();
        provider().watchPosition(success, watchError, TestHost.table("timeout", 1000.0), 4);
        pass(1000);
        pass(1000);
        pass(1000);
        assertEquals(List.of(3.0), codes(error));
        assertEquals(LocationProvider.TIMEOUT_ERROR_MESSAGE, error.last().getTable("message"));
        assertEquals(List.of(3.0, 3.0, 3.0), codes(watchError));
        assertTrue(success.calls.isEmpty());
    }

    /**
     * watchPosition returns the id it was given, 9. Updates arrive until clearWatch, after which
     * the 3.0 fix is not reported and isWatching is false.
     */
    @Test
    public void watchReportsEveryUpdateUntilCleared() {
        assertEquals(9, provider().watchPosition(success, error, null, 9));
        assertTrue(provider().isWatching(9));
        moveTo(1.0);
        moveTo(2.0);
        provider().clearWatch(9);
        assertFalse(provider().isWatching(9));
        moveTo(3.0);
        assertEquals(List.of(1.0, 2.0), latitudes(success));
    }

    /**
     * Watch 5, with improveBGLocationUpdateFrequency, gets its fix only after the work enqueued
     * for KonyLocationUpdatesJobIntentService has run. Watch 6 gets the same fix directly. An
     * intent that carries 5 as a category but no location data adds no call to either watch.
     */
    @Test
    public void backgroundWatchUpdatesComeThroughTheReceiverAndService() throws Exception {
        provider().watchPosition(success, error, TestHost.table("improveBGLocationUpdateFrequency", true), 5);
        Callback other = new Callback();
        provider().watchPosition(other, error, null, 6);
        moveTo(1.0);
        TestHost.runEnqueuedWork(KonyLocationUpdatesJobIntentService.class, KonyLocationUpdatesBroadcastReceiver.class);
        TestHost.idle();
        assertEquals(List.of(1.0), latitudes(success));

        Intent foreign = new Intent("some.other.ACTION").addCategory("5");
        provider().onIntentReceived(foreign, KonyLocationUpdatesJobIntentService.ACTION_PROCESS_UPDATES);
        TestHost.idle();
        assertEquals(1, success.calls.size());
        assertEquals(List.of(1.0), latitudes(other));
    }

    /**
     * A passing quiet check calls success with an empty argument array. With GPS disabled, the
     * error carries code 1111 and no message. With the provider removed, the code is 1112.
     */
    @Test
    public void settingsCheckAloneReportsOkOrWhyNot() {
        Callback noProvider = new Callback();
        provider().getCurrentPositionQuiet(success, error, null);
        TestHost.idle();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        provider().getCurrentPositionQuiet(success, error, null);
        TestHost.idle();
        gps.removeProvider(LocationManager.GPS_PROVIDER);
        provider().getCurrentPositionQuiet(success, noProvider, null);
        TestHost.idle();
        assertEquals(1, success.calls.size());
        assertEquals(0, success.calls.get(0).length);
        assertEquals(List.of(1111.0), codes(error));
        assertNull(error.last().getTable("message"));
        assertEquals(List.of(1112.0), codes(noProvider));
    }

    /**
     * With GPS off, a position request fails with code 2 and the POSITION_UNAVAILABLE message.
     */
    @Test
    public void gpsOffMakesThePositionUnavailable() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        provider().getCurrentPosition(success, error, null);
        TestHost.idle();
        assertEquals(List.of(2.0), codes(error));
        assertEquals(LocationProvider.POSITION_UNAVAILABLE_MESSAGE, error.last().getTable("message"));
    }

    /**
     * With GPS off and requestModifyLocationSettings set, the quiet check starts an intent-sender
     * request from KonyMain with request code 5112. RESULT_OK, delivered through onActivityResult
     * to the registered listener, calls success. A cancel gives 1113 for the quiet check but 2 for
     * getCurrentPosition, and success is not called again.
     */
    @Test
    public void theSettingsDialogOpensOnKonyMainAndReportsItsResult() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LuaTable askUser = TestHost.table("requestModifyLocationSettings", true);
        ShadowActivity activity = shadowOf(main.get());
        provider().getCurrentPositionQuiet(success, error, askUser);
        TestHost.idle();
        ShadowActivity.IntentSenderRequest dialog = activity.getLastIntentSenderRequest();
        assertEquals(5112, dialog.requestCode);
        activity.callOnActivityResult(5112, Activity.RESULT_OK, null);
        TestHost.idle();
        assertEquals(1, success.calls.size());

        provider().getCurrentPositionQuiet(success, error, askUser);
        TestHost.idle();
        activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        provider().getCurrentPosition(success, error, askUser);
        TestHost.idle();
        activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        TestHost.idle();
        assertEquals(List.of(1113.0, 2.0), codes(error));
        assertEquals(1, success.calls.size());
    }

    /**
     * Watch 1 is foreground only; watch 2 sets requireBackgroundAccess. While paused, only watch 2
     * gets 1.0. After resume, both get 2.0. Destroying KonyMain calls pauseUpdates(true), after
     * which neither watch gets 3.0.
     */
    @Test
    public void pauseStopsForegroundWatchesAndBackgroundOnesOnlyWhenTheClientGoes() {
        Callback background = new Callback();
        provider().watchPosition(success, error, null, 1);
        provider().watchPosition(background, error, TestHost.table("requireBackgroundAccess", true), 2);
        main.pause();
        moveTo(1.0);
        main.resume();
        moveTo(2.0);
        main.pause().stop().destroy();
        moveTo(3.0);
        assertEquals(List.of(2.0), latitudes(success));
        assertEquals(List.of(1.0, 2.0), latitudes(background));
    }

    /**
     * Availability depends only on whether a package named com.google.android.gms is installed in
     * the shadow package manager.
     */
    @Test
    public void playServicesAreAvailableWhenTheirPackageIsInstalled() {
        assertFalse(GooglePlayLocationProvider.isGooglePlayServicesAvailable());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        assertTrue(GooglePlayLocationProvider.isGooglePlayServicesAvailable());
    }
}
