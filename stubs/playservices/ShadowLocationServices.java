/*
 * Stand-in for the Google Play services app, which the host here (Robolectric) does not have.
 * The real play-services-location library hands its calls to that app; this Robolectric shadow
 * of LocationServices hands out clients that do the work on the platform LocationManager's GPS
 * provider instead (ShadowLocationManager moves it in tests), and fill in the intents that the
 * library's GeofencingEvent and LocationResult read. Only the members that the app calls work.
 */
package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    // The intent extras that the library's GeofencingEvent and LocationResult read
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedClient(context);
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return new GeofenceClient(context);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return new LocationSettings(context);
    }

    static LocationManager gps(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the interval, fastest interval, distance and update count carry over; the request's
     * priority and duration are dropped, while the library uses them to choose accuracy and to end
     * the request.
     */
    static android.location.LocationRequest platformRequest(LocationRequest request) {
        return new android.location.LocationRequest.Builder(request.getIntervalMillis())
                .setMinUpdateIntervalMillis(request.getMinUpdateIntervalMillis())
                .setMinUpdateDistanceMeters(request.getMinUpdateDistanceMeters())
                .setMaxUpdates(request.getMaxUpdates())
                .build();
    }

    static void send(Context context, PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException ignored) {
            // the app cancelled it: nothing to deliver
        }
    }

    static class FusedClient implements FusedLocationProviderClient {
        private final Context context;
        /**
         * Listeners are kept per client object, so removing updates through another client found
         * here finds nothing, while the library ends a PendingIntent's updates from any client.
         */
        private final Map<Object, LocationListener> listeners = new HashMap<>();

        FusedClient(Context context) {
            this.context = context;
        }

        @Override
        public Task<Location> getLastLocation() {
            return Tasks.forResult(gps(context).getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        /**
         * priority is ignored here, and a null token throws, while the library accepts a null
         * token.
         */
        @Override
        public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
            TaskCompletionSource<Location> result = new TaskCompletionSource<>(token);
            CancellationSignal signal = new CancellationSignal();
            token.onCanceledRequested(signal::cancel);
            gps(context).getCurrentLocation(LocationManager.GPS_PROVIDER, signal,
                    context.getMainExecutor(), result::trySetResult);
            return result.getTask();
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            Handler handler = new Handler(looper != null ? looper : Looper.myLooper());
            return request(request, callback,
                    location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))),
                    handler);
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
            return request(request, pendingIntent, location -> send(context, pendingIntent,
                    new Intent().putExtra(EXTRA_LOCATION_RESULT,
                            LocationResult.create(Collections.singletonList(location)))),
                    new Handler(Looper.getMainLooper()));
        }

        private Task<Void> request(LocationRequest request, Object key, LocationListener listener, Handler handler) {
            removeLocationUpdates(key);
            listeners.put(key, listener);
            gps(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, platformRequest(request),
                    handler::post, listener);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            return removeLocationUpdates((Object) callback);
        }

        @Override
        public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
            return removeLocationUpdates((Object) pendingIntent);
        }

        private Task<Void> removeLocationUpdates(Object key) {
            LocationListener listener = listeners.remove(key);
            if (listener != null) gps(context).removeUpdates(listener);
            return Tasks.forResult(null);
        }

        // Not called by the app
        @Override public com.google.android.gms.common.api.internal.ApiKey<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> getApiKey() { throw new UnsupportedOperationException(); }
        @Override public Task<Location> getLastLocation(com.google.android.gms.location.LastLocationRequest r) { throw new UnsupportedOperationException(); }
        @Override public Task<Location> getCurrentLocation(com.google.android.gms.location.CurrentLocationRequest r, CancellationToken t) { throw new UnsupportedOperationException(); }
        @Override public Task<com.google.android.gms.location.LocationAvailability> getLocationAvailability() { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest r, java.util.concurrent.Executor e, com.google.android.gms.location.LocationListener l) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest r, com.google.android.gms.location.LocationListener l, Looper looper) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest r, java.util.concurrent.Executor e, LocationCallback c) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> removeLocationUpdates(com.google.android.gms.location.LocationListener l) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> flushLocations() { throw new UnsupportedOperationException(); }
        @Override public Task<Void> setMockMode(boolean b) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> setMockLocation(Location l) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestDeviceOrientationUpdates(com.google.android.gms.location.DeviceOrientationRequest r, java.util.concurrent.Executor e, com.google.android.gms.location.DeviceOrientationListener l) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestDeviceOrientationUpdates(com.google.android.gms.location.DeviceOrientationRequest r, com.google.android.gms.location.DeviceOrientationListener l, Looper looper) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> removeDeviceOrientationUpdates(com.google.android.gms.location.DeviceOrientationListener l) { throw new UnsupportedOperationException(); }
    }

    /** A new device: no fences kept. */
    public static void reset() {
        GeofenceClient.fences.clear();
        GeofenceClient.watcher = null;
    }

    /**
     * Keeps the app's fences for the device and watches the GPS position: when it enters or
     * leaves a fence's circle, the fence's PendingIntent is sent with the event filled in.
     */
    static class GeofenceClient implements GeofencingClient, LocationListener {
        static final Map<String, Fence> fences = new LinkedHashMap<>();
        static GeofenceClient watcher;
        private final Context context;

        private static class Fence {
            Geofence geofence;
            PendingIntent pendingIntent;
            boolean inside;
        }

        GeofenceClient(Context context) {
            this.context = context;
        }

        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            LocationManager manager = gps(context);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
            }
            if (watcher == null) {
                watcher = this;
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
            }
            // Only the enter initial trigger is handled and dwell transitions never fire, while
            // the library also honours INITIAL_TRIGGER_DWELL and fires dwell after a fence's
            // loitering delay.
            boolean initialEnter = (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // There is no limit on the number of fences and no expiry, so fences stay until
            // removed, while the library refuses more than 100 per app and drops a fence once its
            // expiration duration ends.
            for (Geofence geofence : request.getGeofences()) {
                Fence fence = new Fence();
                fence.geofence = geofence;
                fence.pendingIntent = pendingIntent;
                fences.put(geofence.getRequestId(), fence);
                if (last != null && isInside(geofence, last)) {
                    fence.inside = true;
                    if (initialEnter) fire(fence, Geofence.GEOFENCE_TRANSITION_ENTER, last);
                }
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            if (!gps(context).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
            }
            fences.keySet().removeAll(ids);
            if (fences.isEmpty() && watcher != null) {
                gps(watcher.context).removeUpdates(watcher);
                watcher = null;
            }
            return Tasks.forResult(null);
        }

        @Override
        public void onLocationChanged(Location location) {
            for (Fence fence : new ArrayList<>(fences.values())) {
                boolean inside = isInside(fence.geofence, location);
                if (fence.inside != inside) {
                    fence.inside = inside;
                    fire(fence, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, location);
                }
            }
        }

        private static boolean isInside(Geofence geofence, Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(geofence.getLatitude(), geofence.getLongitude(),
                    location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= geofence.getRadius();
        }

        private void fire(Fence fence, int transition, Location location) {
            if ((fence.geofence.getTransitionTypes() & transition) == 0) return;
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence.geofence).writeToParcel(parcel, 0);
            ArrayList<byte[]> list = new ArrayList<>();
            list.add(parcel.marshall());
            parcel.recycle();
            send(context, fence.pendingIntent, new Intent()
                    .putExtra(EXTRA_TRANSITION, transition)
                    .putExtra(EXTRA_GEOFENCE_LIST, list)
                    .putExtra(EXTRA_TRIGGERING_LOCATION, location));
        }

        // Not called by the app
        @Override public com.google.android.gms.common.api.internal.ApiKey<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> getApiKey() { throw new UnsupportedOperationException(); }
        @Override public Task<Void> removeGeofences(PendingIntent pendingIntent) { throw new UnsupportedOperationException(); }
    }

    /**
     * Location settings are fine while the GPS provider is on; when it is off the user can turn it
     * on in the location settings screen; without a GPS provider they can't be changed.
     */
    static class LocationSettings implements SettingsClient {
        private final Context context;

        LocationSettings(Context context) {
            this.context = context;
        }

        /**
         * The request's contents are ignored and the response carries no LocationSettingsStates,
         * while the library checks the requested accuracy and reports which providers are usable.
         */
        @Override
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            LocationManager manager = gps(context);
            if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                return Tasks.forException(new ApiException(
                        new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
            }
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                PendingIntent settingsScreen = PendingIntent.getActivity(context, 0,
                        new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(new Status(
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settingsScreen)));
            }
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
        }

        // Not called by the app
        @Override public com.google.android.gms.common.api.internal.ApiKey<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> getApiKey() { throw new UnsupportedOperationException(); }
        @Override public Task<Boolean> isGoogleLocationAccuracyEnabled() { throw new UnsupportedOperationException(); }
    }
}
