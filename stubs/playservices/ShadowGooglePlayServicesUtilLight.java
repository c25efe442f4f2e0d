/*
 * Stand-in for the Google Play services app's presence check on Robolectric, the host here:
 * the app counts as there when the package com.google.android.gms is installed. The host can't
 * carry its signature, which the real check verifies.
 */
package playservices;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
        // minVersion is ignored here, while the library reports SERVICE_VERSION_UPDATE_REQUIRED
        // when the installed app is older than it.
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
