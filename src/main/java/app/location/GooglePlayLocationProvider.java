/*
 * Delivers device locations from the fused location provider to script-side success and error
 * callbacks, for one-shot requests, continuous watches and a settings-only check. Each request is
 * a LocationRequester that checks location settings, arms an optional timeout and receives fixes
 * either through an in-process LocationCallback or through a broadcast PendingIntent that comes
 * back through onIntentReceived. The static singleRequester holds the active one-shot request and
 * the static requesters table holds watches keyed by watch id. The provider methods and the
 * requesters both use these two statics, and a requester clears its own entry when it finishes.
 * pauseUpdates and resumeUpdates stop and restart the requesters that lack background access.
 */
package app.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.location.KonyLocationUpdatesBroadcastReceiver;
import com.solvavo.api.location.KonyLocationUpdatesJobIntentService;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.ffi.ActivityResultListener;
import com.solvavo.vm.LuaTable;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class GooglePlayLocationProvider extends LocationProvider {
	private static String logTag = "KonyGooglePlayLocationManager";
	
	/**
	 * The one-shot request in flight, or null; getCurrentPosition replaces it, and a one-shot
	 * requester sets it back to null when it finishes.
	 */
	public static LocationRequester singleRequester = null;
	/**
	 * Watches keyed by watch id, created lazily by the first watchPosition, so every reader must
	 * allow for null.
	 */
	public static Hashtable<Long,LocationRequester> requesters = null;
	/**
	 * Count of settings dialogs currently open; it is added to the base request code so that
	 * concurrent dialogs get distinct activity request codes.
	 */
	private static Integer requestCodeCounter = 0;
	
	@Override
	public void resumeUpdates() {
		// Only requesters that don't need background access are restarted, because pauseUpdates
		// leaves background requesters running unless told to deregister them.
		if (singleRequester != null && !singleRequester.requireBackgroundAccess) singleRequester.register();
		if (requesters != null && requesters.size() > 0) {
			for (LocationRequester requester : requesters.values()) {
				if (!requester.requireBackgroundAccess) requester.register();
			}
		}
	}
	
	@Override
	public void pauseUpdates(boolean deregisterClient) {
		// With deregisterClient false, background requesters keep receiving updates while the app
		// is paused; with true, every requester is stopped.
		if (singleRequester != null && (!singleRequester.requireBackgroundAccess || deregisterClient)) singleRequester.unregister();
		if (requesters != null && requesters.size() > 0) {
			for (LocationRequester requester : requesters.values()) {
				if (!requester.requireBackgroundAccess || deregisterClient) requester.unregister();
			}
		}
	}
	
	/**
	 * Routes a batch of fixes to its requester: id 0 means the one-shot singleRequester and any
	 * other id is a watch id. Only the first location of the list is delivered.
	 */
	private static void deliverLocations(List<Location> locations, long requesterId) {
		if (locations != null && locations.size() > 0) {
			Location location = locations.get(0);
			if (requesterId == 0) {
				if (singleRequester != null) {
					singleRequester.onLocationChanged(location);
				}
			} else if (requesters != null && requesters.size() > 0) {
				LocationRequester requester = requesters.get(requesterId);
				if (requester != null) {
					requester.onLocationChanged(location);
				}
			}
		}
	}
	
	@Override
	public boolean isWatching(long watchId) {
		if (requesters == null) {
			return false;
		} else {
			return requesters.containsKey(watchId);
		}
	}

	/**
	 * Returns true only when the reported status equals ConnectionResult.SUCCESS. It is checked
	 * through reflection, so a missing availability class doesn't break class loading.
	 */
	public static boolean isGooglePlayServicesAvailable() {
		Object status = null;
		try {
			// The older utility class is tried first; if it is absent or the call fails, status
			// stays null and the newer GoogleApiAvailability path below runs.
			Class utilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			//Invoked through reflection
			status = utilClass.getMethod("isGooglePlayServicesAvailable", Context.class).invoke(utilClass, KonyMain.getAppContext());
		} catch (InvocationTargetException e1) {
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "isGooglePlayServicesAvailable(): " + e1.getTargetException().getMessage());
		} catch (Exception e) {
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "GooglePlayServicesUtil Class Not Available. Checking for GoogleApiAvailability");
		}
		
		if (status == null) { //In case of above invocation is failed
			try {
				Class availabilityClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
				//Invoked through reflection
				Object gaobj = availabilityClass.getMethod("getInstance", null).invoke(availabilityClass, null);
				status = availabilityClass.getMethod("isGooglePlayServicesAvailable", Context.class).invoke(gaobj, KonyMain.getAppContext());
			}catch(Exception e){
				KonyApplication.getKonyLoggerInstance().log(0, logTag, "GoogleApiAvailability Class Not Available");
			}
		}

		// If neither reflective call produced a status, services are treated as unavailable.
		if (status != null) {
			int statusFinal = (Integer)status;
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "isGooglePlayServicesAvailable(): (0 for SUCCESS) status = " + status);
			return (statusFinal == ConnectionResult.SUCCESS);
		} else {
			return false;
		}
	}

	@Override
	public void getCurrentPosition(Object successCallback, Object errorCallback, LuaTable options) {
		KonyApplication.getKonyLoggerInstance().log(0, logTag, "getCurrentPosition(): options="+options);

		// Stops the previous one-shot's updates, timer and pending current-location call; its
		// stopped flag then makes any late callback from it do nothing.
		if (singleRequester != null) singleRequester.unregister();

		// The final argument marks the request as one-shot, so it finishes after its first
		// delivered fix.
		singleRequester = new LocationRequester(successCallback, errorCallback, options, true);

		singleRequester.register();
	}

	@Override
	public long watchPosition(Object successCallback, Object errorCallback, LuaTable options, long watchId) {
		KonyApplication.getKonyLoggerInstance().log(0, logTag, "watchPosition(): options="+options);

		LocationRequester requester = new LocationRequester(successCallback, errorCallback, options, false);

		if (requesters == null) requesters = new Hashtable<Long,LocationRequester>();
		requesters.put(watchId, requester);

		//Tag the requester with its watch id
		requester.setRequestId(watchId);

		requester.register();

		return watchId;
	}

	@Override
	public void clearWatch(long watchId) {
		// Unknown ids and an empty or absent table are ignored.
		if (requesters != null && !requesters.isEmpty()) {
			LocationRequester lr = requesters.remove(watchId);
			if (lr != null) {
				lr.unregister();  // watchers use continous location updates and hence must be unregistered
			}
		}
	}

	@Override
	public void getCurrentPositionQuiet(Object successCallback, Object errorCallback, LuaTable options) {
		// This three-argument constructor doesn't create a location client, so only the settings
		// check below may run on this instance; it is never registered or stored.
		LocationRequester requester = new LocationRequester(successCallback, errorCallback, options);
		// Makes the settings result go to the callbacks (settings OK or an error code) instead of
		// starting a timeout.
		requester.reportErrorsOnly = true;
		requester.checkLocationSettings();
	}

	@Override
	public void onIntentReceived(Intent intent, String action) {
		// Ignores broadcasts for other actions. Location updates sent through the PendingIntent
		// from buildPendingIntent arrive here.
		if (action.equals(intent.getAction())) {
			final LocationResult result = LocationResult.extractResult(intent);
			if (result != null) {
				final List<Location> locations = result.getLocations();

				// An intent without categories falls back to id 0, the one-shot requester.
				long reqid = 0;
				Set<String> category = intent.getCategories();
				if(category != null && category.size() > 0) {
					// buildPendingIntent stores the request id as a decimal string category, so
					// the first category is parsed back to that id.
					reqid = Long.parseLong(category.toArray()[0].toString());
				}

				deliverLocations(locations, reqid);
			}
		}
	}


	/**
	 * LocationRequester starts and stops the Location Updates independently based on the options passed
	 * (timeout, maximumAge, enableHighAccuracy and the other location options)
	 */
	public class LocationRequester implements Runnable {
		/**
		 * Opaque script callback objects; they are only passed on to the notify helpers.
		 */
		public Object successCallback = null;
		public Object errorCallback = null;

		//Status:
		public boolean oneShot = true; //One time or continuous
		public boolean reportErrorsOnly = false; //Set for the settings-only check

		/**
		 * Watch id for watches, 0 for one-shots; used for routing broadcast results and for
		 * removal from requesters.
		 */
		public long requestId = 0;
		/**
		 * 0 disables the timeout: restartTimer, startTimer and cancelTimer all do nothing then.
		 */
		public long timeoutMs = 0;
		/**
		 * Oldest acceptable age of a cached fix in milliseconds; with 0 a cached fix passes only
		 * if its timestamp is not earlier than the current time.
		 */
		public long maximumAgeMs = 0;
		public boolean enableHighAccuracy = false;
		
		public boolean requireBackgroundAccess = false;
		public boolean improveBackgroundFrequency = false;
		public boolean showSettingsDialog = false;

		/**
		 * When true, register makes one getCurrentLocation call and no update request is made, so
		 * unregister has no updates to remove.
		 */
		public boolean getActiveLocation = false;

		/**
		 * Set once a fix has reached the success callback; afterwards later fixes, timeouts and
		 * errors don't call the callbacks again.
		 */
		public boolean delivered = false;

		private PendingIntent pendingIntent = null;

		/**
		 * Script-side accuracyMode values, mapped to fused-provider priorities in getPriority.
		 */
		private static final int MODE_BALANCED = 1;
		private static final int MODE_LOW_POWER = 2;
		private static final int MODE_NO_POWER = 3;
		private static final int MODE_HIGH_ACCURACY = 4;
		private int accuracyMode = MODE_BALANCED;

		public boolean stopped = false;
		
		/**
		 * -1 means the option was not given, so requestLocationUpdates uses the defaults instead.
		 */
		public long minimumTimeMs = -1;
		public long minimumDistanceM = -1;
		public long fastestIntervalMs = -1;
		
		//Google Play Services Variables
		public FusedLocationProviderClient fusedClient;
		/**
		 * Fixes arriving in-process; improveBackgroundFrequency requesters use the broadcast
		 * PendingIntent instead.
		 */
		private LocationCallback locationCallback = new LocationResultListener();
		class LocationResultListener extends LocationCallback {
			public void onLocationResult(@NonNull LocationResult locationResult) {
				// Of a batch of locations, only the most recent one is passed on.
				Location location = locationResult.getLastLocation();
				onLocationChanged(location);
			}
		}
		/**
		 * Kept so unregister can cancel a getCurrentLocation call still in flight.
		 */
		public CancellationTokenSource cancellationSource;

		
		/**
		 * Options that are absent or of the wrong type keep the field defaults. Numbers arrive
		 * from the script as Double and are truncated to long, so a timeout of 2500.9 becomes 2500
		 * ms.
		 */
		public LocationRequester(Object success, Object error, LuaTable options, boolean oneShot) {
			this.successCallback = success;
			this.errorCallback = error;
			this.oneShot = oneShot;

			if (options != null) {
				//Handle Boolean and Double types of options
				Object value = options.getTable("enableHighAccuracy");
				if (value instanceof Boolean) enableHighAccuracy = ((Boolean)value).booleanValue();

				value = options.getTable("timeout");
				if (value instanceof Double) timeoutMs = ((Double)value).longValue();

				value = options.getTable("maximumAge");
				if (value instanceof Double) maximumAgeMs = ((Double)value).longValue();

				value = options.getTable("minimumTime");
				if (value instanceof Double) minimumTimeMs = ((Double)value).longValue();

				value = options.getTable("minimumDistance");
				if (value instanceof Double) minimumDistanceM = ((Double)value).longValue();
				
				value = options.getTable("fastestInterval");
				if (value instanceof Double) fastestIntervalMs = ((Double)value).longValue();

				requireBackgroundAccess = ((Boolean)CommonUtil.convertValue(options.getTable("requireBackgroundAccess"), CommonUtil.TYPE_BOOLEAN, false)).booleanValue();
				if (!oneShot) {
					// Only watches can use the broadcast PendingIntent path; one-shots always use
					// the in-process callback.
					improveBackgroundFrequency = ((Boolean)CommonUtil.convertValue(options.getTable("improveBGLocationUpdateFrequency"), CommonUtil.TYPE_BOOLEAN, false)).booleanValue();
				}
				showSettingsDialog = ((Boolean)CommonUtil.convertValue(options.getTable("requestModifyLocationSettings"), CommonUtil.TYPE_BOOLEAN, false)).booleanValue();
				// Unknown values fall through getPriority's switch to balanced power.
				accuracyMode = ((Double)CommonUtil.convertValue(options.getTable("accuracyMode"), CommonUtil.TYPE_DOUBLE, (double)MODE_BALANCED)).intValue();

				if (oneShot) {
					// Only one-shots use this. It makes register make a single getCurrentLocation
					// call instead of requesting updates.
					getActiveLocation = ((Boolean)CommonUtil.convertValue(options.getTable("getActiveLocation"), CommonUtil.TYPE_BOOLEAN, false)).booleanValue();
				}
			}

			// Only this constructor creates the client; register and unregister depend on it.
			fusedClient = LocationServices.getFusedLocationProviderClient(KonyMain.getAppContext());
		}
		/**
		 * fusedClient stays null here, so this instance is only for checkLocationSettings. The
		 * accuracy mode defaults to high accuracy, not balanced.
		 */
		public LocationRequester(Object success, Object error, LuaTable options) {
			this.successCallback = success;
			this.errorCallback = error;

			if (options != null) {
				showSettingsDialog = ((Boolean)CommonUtil.convertValue(options.getTable("requestModifyLocationSettings"), CommonUtil.TYPE_BOOLEAN, false)).booleanValue();
				accuracyMode = ((Double)CommonUtil.convertValue(options.getTable("accuracyMode"), CommonUtil.TYPE_DOUBLE, (double)MODE_HIGH_ACCURACY)).intValue();
			}
		}

		public void setRequestId(long reqId) {
			this.requestId = reqId;
		}
		/**
		 * Clears stopped so the request methods and listeners act again. The settings check runs
		 * asynchronously, and its success starts the timeout, so updates are requested without
		 * waiting for the settings result.
		 */
		public void register() {
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "register()");
			stopped = false;
			try {
				checkLocationSettings();

				if (getActiveLocation) {
					requestCurrentLocation();
				} else {
					requestLocationUpdates();
				}
			} catch (Exception e) { //illegal state
				KonyApplication.getKonyLoggerInstance().log(0, logTag, e.getMessage());
			}
		}

		public void unregister() {
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "unregister()");
			try {
				// A getActiveLocation request never requested updates; otherwise updates are
				// removed through the same path, PendingIntent or callback, that requested them.
				if (!getActiveLocation) {
					if (improveBackgroundFrequency) fusedClient.removeLocationUpdates(buildPendingIntent());
					else fusedClient.removeLocationUpdates(locationCallback);
				}
				if (cancellationSource != null) {
					cancellationSource.cancel();
					cancellationSource = null;
				}
			} catch (Exception e) { //illegal state
				KonyApplication.getKonyLoggerInstance().log(0, logTag, e.getMessage());
			}

			cancelTimer();

			// The timer, the listeners and the request methods check this flag and do nothing once
			// it is set. register clears it again.
			stopped = true;
		}

		/**
		 * Cancels before starting so that only one pending timeout exists for this requester.
		 */
		private void restartTimer() {
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "restartTimer()");
			if (timeoutMs > 0) {
				cancelTimer();
				startTimer();
			}
		}

		private void startTimer() {
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "startTimer()");
			// The requester itself is the scheduled Runnable, and cancelTimer removes it by the
			// same reference.
			if (timeoutMs > 0) KonyMain.scheduleTimer(this, null, timeoutMs);
		}

		private void cancelTimer() {
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "cancelTimer()");
			if (timeoutMs > 0) KonyMain.removeTimer(this, null);
		}

		/**
		 * Starts two things in parallel: a cached-location check that may answer at once, and a
		 * live update request.
		 */
		private void requestLocationUpdates() {
			if (stopped) {
				KonyApplication.getKonyLoggerInstance().log(0, logTag, "onConnected(): locServClient is null");
				return;
			}

			KonyApplication.getKonyLoggerInstance().log(0, logTag, "onConnected(): Checking for last known location...");
			//Check for last known location:
			class LastLocationListener implements OnSuccessListener<Location> {
				@Override
				public void onSuccess(Location location) {
					KonyApplication.getKonyLoggerInstance().log(0, logTag, "onConnected(): last known location = " + location);
					if (location == null) { //No last location, ask for the current one
						requestCurrentLocation();
					} else if (location != null) {
						// Worked example: with maximumAgeMs 5000 and the current time 100000, a
						// cached fix stamped 95000 or later is accepted.
						if (location.getTime() >= System.currentTimeMillis() - maximumAgeMs) {
							KonyApplication.getKonyLoggerInstance().log(0, logTag, "onConnected(): last known location found within maximumAge limit. Executing success callback with location=" + location);
							notifySuccess(successCallback, location);
							// For a one-shot the cached fix counts as the answer, but the request
							// stays open until the live fix or the 60-second timeout arrives; both
							// then see delivered and only unregister, without calling the
							// callbacks again.
							if (oneShot) {
								delivered = true;
								timeoutMs = 60000; //Reset the timer to a higher value
								restartTimer();
							}
						}
					}
				}
			}
			fusedClient.getLastLocation().addOnSuccessListener(new LastLocationListener());
			
			//Finally request for updates:
			LocationRequest locationRequest = LocationRequest.create(); 
			applyPriority(locationRequest);
			
			if (oneShot) {
				// One-shot live requests stop after a single fix; their interval is set only when
				// minimumTime was given.
				locationRequest.setNumUpdates(1);
				if (minimumTimeMs > -1) {
					locationRequest.setInterval(minimumTimeMs);
				}
			} else {
				long minTime = LocationProvider.DEFAULT_MIN_TIME;
				long minDist = LocationProvider.DEFAULT_MIN_DISTANCE;


				// Worked example: minimumTime 10000 and no fastestInterval gives interval 10000
				// and fastest interval 10000; fastestInterval 2000 would lower only the fastest
				// interval.
				if (minimumTimeMs > -1) minTime = minimumTimeMs;
				if (minimumDistanceM > -1) minDist = minimumDistanceM;
				long fMinTime = minTime;
				if (fastestIntervalMs > -1) fMinTime = fastestIntervalMs;


				locationRequest.setInterval(minTime);
				locationRequest.setFastestInterval(fMinTime);
				locationRequest.setSmallestDisplacement(minDist);
			}

			if (improveBackgroundFrequency) {
				// Broadcast delivery goes through the PendingIntent to onIntentReceived on the
				// provider.
				fusedClient.requestLocationUpdates(locationRequest, buildPendingIntent());
			} else {
				// A null looper makes the fused client deliver callbacks on the calling thread's
				// looper.
				fusedClient.requestLocationUpdates(locationRequest, locationCallback,null);
			}
		}

		/**
		 * Cached so that unregister removes updates with the same PendingIntent that requested
		 * them.
		 */
		private PendingIntent buildPendingIntent(){
			if (pendingIntent != null)
				return pendingIntent;

			Intent intent = new Intent(KonyMain.getAppContext(), KonyLocationUpdatesBroadcastReceiver.class);

			// The category carries the request id, and the request code uses the same id, so
			// watches with different ids get distinct PendingIntents.
			intent.addCategory(""+requestId);
			intent.setAction(KonyLocationUpdatesJobIntentService.ACTION_PROCESS_UPDATES);

			//Restrict the intent to this package
			intent.setPackage(KonyMain.getAppContext().getPackageName());
			// From Android 12 on, every PendingIntent must declare whether it is mutable; this one
			// is, since the location service fills the result in.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags |= PendingIntent.FLAG_MUTABLE;
			}
			pendingIntent = PendingIntent.getBroadcast(KonyMain.getAppContext(), (int)requestId, intent, flags);
			
			return pendingIntent;
		}
		
		@Override
		public void run() {
			if (stopped) return;
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) { //Timeout handling runs on the Lua thread
				KonyMain.getLuaHandler().post(this);
			} else {
				onTimeout();
			}
		}

		public void onTimeout() {
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "run(TIMEOUT)");
			// Checked again because the repost to the Lua handler can land after unregister.
			if (stopped) return;
			
			// Without an error callback a timeout does nothing. A one-shot that already delivered
			// finishes without an error; a watch keeps running and rearms the timer.
			if (errorCallback != null) {
				if (!delivered) notifyError(errorCallback, LocationProvider.TIMEOUT_ERROR_CODE, LocationProvider.TIMEOUT_ERROR_MESSAGE);
				if (oneShot) {
					unregister();
					singleRequester = null;
				} else {
					restartTimer();
				}
			}
		}

		/**
		 * Checks that device settings match this request's priority. The result drives the quiet
		 * path's callbacks, or it starts the timeout or finishes the request with an error.
		 */
		public void checkLocationSettings() {
			LocationRequest mLocationRequest = new LocationRequest();
			applyPriority(mLocationRequest);

			//Build a LocationSettingsRequest object that includes the LocationRequest object:
			LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder();
			locationSettingsRequestBuilder.addLocationRequest(mLocationRequest);
			// Asks for the settings dialog to be shown even when the user previously declined it.
			locationSettingsRequestBuilder.setAlwaysShow(true);
			LocationSettingsRequest mLocationSettingsRequest = locationSettingsRequestBuilder.build();

			//Use a LocationSettingsRequest object to get the result:
			SettingsClient settingsClient = LocationServices.getSettingsClient(KonyMain.getAppContext());
			
			class SettingsCompleteListener implements OnCompleteListener<LocationSettingsResponse> {
				@Override
				public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
					try{
						//noinspection unused
						LocationSettingsResponse response = task.getResult(ApiException.class);
						KonyApplication.getKonyLoggerInstance().log(0, logTag, "Status code :"+LocationSettingsStatusCodes.SUCCESS);
						// In the quiet path success only reports that settings are OK; for a
						// normal request the timeout is counted from this point.
						if (reportErrorsOnly) {
							notifySettingsOk(successCallback);
						} else {
							startTimer();
						}
					} catch (ApiException exception) {
						KonyApplication.getKonyLoggerInstance().log(0, logTag, "Status code :"+exception.getStatusCode());
						switch (exception.getStatusCode()) {
							case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

								if(showSettingsDialog){
									//Ask the user to change the location settings
									class SettingsResultListener implements ActivityResultListener{
										@Override
										public void onActivityResult(int requestCode, int resultCode, Intent data) {
											if (KonyMain.getActivityContext() != null) {
												// Removes this listener by registering null under
												// its request code, then releases the code slot
												// taken when the dialog opened.
												KonyMain.getActivityContext().registerActivityResultListener(requestCode, null);
											}  
							                synchronized (getRequestCodeCounter()) {								
												setRequestCodeCounter(getRequestCodeCounter()-1);
											}
											if(resultCode == Activity.RESULT_OK){
												KonyApplication.getKonyLoggerInstance().log(0, logTag, "OK is selected by the user");
												// A normal request needs nothing more here, because
												// register already requested updates.
												if (reportErrorsOnly) {
													notifySettingsOk(successCallback);
												}

											}else if(resultCode == Activity.RESULT_CANCELED){
												if (errorCallback != null) {
													KonyApplication.getKonyLoggerInstance().log(0, logTag, "NO THANKS is selected by the user");

													if (reportErrorsOnly) {
														notifyErrorCode(errorCallback, 1113);
													} else {
														// A declined dialog ends a normal request with
														// POSITION_UNAVAILABLE unless a fix was already
														// delivered.
														finishWithError();
													}
												}
											}
										}
									}
									SettingsResultListener settingsResultListener = new SettingsResultListener();
									try{
										// Worked example: with no dialog open the counter goes
										// from 0 to 1, so the request code is 5112; a second
										// concurrent dialog gets 5113.
										int requestCodeSettings = 5111;
										synchronized (getRequestCodeCounter()) {
											setRequestCodeCounter(getRequestCodeCounter() + 1);
											requestCodeSettings = requestCodeSettings + getRequestCodeCounter();
										}
										KonyMain.getActivityContext().registerActivityResultListener(requestCodeSettings, settingsResultListener);
										// RESOLUTION_REQUIRED failures carry a resolution, which
										// is why this cast is made here only.
										ResolvableApiException resolvableApiException = (ResolvableApiException) exception;
										resolvableApiException.startResolutionForResult(KonyMain.getActivityContext(), requestCodeSettings );
									}catch(IntentSender.SendIntentException  e){
										KonyApplication.getKonyLoggerInstance().log(0, logTag,  "Error in creating settings dialog");
										if (reportErrorsOnly) {
											notifyErrorCode(errorCallback, 1111);
										} else {
											finishWithError();
										}
									}
								} else {
									// Without permission to show the dialog, the quiet path
									// reports error code 1111 and a normal request ends with
									// POSITION_UNAVAILABLE.
									if (reportErrorsOnly) {
										notifyErrorCode(errorCallback, 1111);
									} else {
										finishWithError();
									}
								}

								break;
							default:
								int errorCode = exception.getStatusCode();
								// SETTINGS_CHANGE_UNAVAILABLE is reported as 1112; any other
								// status code is passed to the quiet error callback unchanged.
								if (errorCode != LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
									//shouldn't hit this error
									KonyApplication.getKonyLoggerInstance().log(0, logTag, "Usually exception should not come here. This is an exceptional case with status code is " + errorCode);
								} else {
									errorCode = 1112;
								}
								if (reportErrorsOnly) {
									notifyErrorCode(errorCallback, errorCode);
								} else {
									finishWithError();
								}
								break;
						}
					}
				}
			}
			settingsClient.checkLocationSettings(mLocationSettingsRequest).addOnCompleteListener(new SettingsCompleteListener());
			
		}
		
		/**
		 * Null fixes are ignored. A one-shot finishes after its first fix. A watch rearms the
		 * timeout, so with a 30000 ms timeout and a fix every 10 s the timeout never fires.
		 */
		public void onLocationChanged(Location location) {
			if (location != null) {
				KonyApplication.getKonyLoggerInstance().log(0, logTag, "onLocationChanged() location="+location);
				if (stopped) return;
				if (successCallback != null) {
					// Skipped when a cached fix was already reported, so a one-shot notifies only
					// once.
					if (!delivered) notifySuccess(successCallback, location);
					if (oneShot) {
						unregister();
						singleRequester = null;
					} else {
						restartTimer();
					}
				}
			}
		}
		
		private void finishWithError() {
			// A stopped requester has already finished, so a second error path does nothing.
			if (stopped) return;
			if (!delivered) {
				notifyError(errorCallback, LocationProvider.POSITION_UNAVAILABLE_CODE, LocationProvider.POSITION_UNAVAILABLE_MESSAGE);
			}
			unregister();

			if (oneShot) {
				singleRequester = null;
			}  else {
				// Watches leave the table here, so isWatching reports false and clearWatch finds
				// nothing afterwards.
				requesters.remove(requestId);
			}
		}
	
		private void applyPriority(LocationRequest locationRequest) {
			locationRequest.setPriority(getPriority());		
		}

		/**
		 * enableHighAccuracy overrides accuracyMode; otherwise modes 1 to 4 map to balanced, low
		 * power, no power and high accuracy, and any other value keeps balanced.
		 */
		private int getPriority() {
			int requestPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
			if (enableHighAccuracy) {
				requestPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
			} else {
				switch (accuracyMode) {
					case MODE_BALANCED:
						requestPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
						break;
					case MODE_LOW_POWER:
						requestPriority = LocationRequest.PRIORITY_LOW_POWER;
						break;
					case MODE_NO_POWER:
						requestPriority = LocationRequest.PRIORITY_NO_POWER;
						break;
					case MODE_HIGH_ACCURACY:
						requestPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
						break;
				}
			}
			return requestPriority;
		}

		public void requestCurrentLocation() {
			if (stopped) {
				KonyApplication.getKonyLoggerInstance().log(0, logTag, "onConnected(): locServClient is null");
				return;
			}
			KonyApplication.getKonyLoggerInstance().log(0, logTag, "onConnected(): Checking for getCurrentLocation...");

			// Stored before the call so unregister can cancel it while it is pending.
			cancellationSource = new CancellationTokenSource();
			//Check for current location:
			fusedClient.getCurrentLocation(getPriority(), cancellationSource.getToken()).addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					Location location = null;
					if (task.getResult() != null) {
						location = task.getResult();
						KonyApplication.getKonyLoggerInstance().log(0, logTag, "onConnected(): getCurrentLocation is found. Executing success callback with location=" + location);
					}

					// In getActiveLocation mode the result, even null, goes straight to the
					// success callback and the one-shot finishes.
					if (getActiveLocation) {
						notifySuccess(successCallback, location);
						delivered = true;
						unregister();
						singleRequester = null;
					} else if (oneShot) {
						if (location != null) {
							if (location.getTime() >= System.currentTimeMillis() - maximumAgeMs) {
								notifySuccess(successCallback, location);
								delivered = true;
								timeoutMs = 60000; //Reset the timer to a higher value
								restartTimer();
							}
						}
					}
				} else {
					// Other requests ignore a failed current-location call and rely on their
					// update request and timeout instead.
					if (getActiveLocation) {
						finishWithError();
					}
				}
			});
		}
	}

	public static String getLogTag() {
		return logTag;
	}
	public static Integer getRequestCodeCounter() {
		return requestCodeCounter;
	}
	/**
	 * Returns the value just stored.
	 */
	public static Integer setRequestCodeCounter(Integer i) {
		requestCodeCounter = i;
		return requestCodeCounter;
	}
}
