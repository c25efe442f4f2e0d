/*
 * Checks that the manifest brings up KonyApplication as the app context and that launching
 * KonyMain sets its activity context, Lua handler and app_state. It also checks that an activity
 * result reaches only the listener registered for its request code, and that pausing sets
 * app_state back to 0.
 */
package com.solvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() throws Exception {
        // Statics survive between Robolectric tests, so without this the next test would see this
        // test's activity, Lua thread and fences.
        TestHost.reset();
    }

    @Test
    public void appAndLauncherComeUpFromTheManifestAndResultsReachTheirListener() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KonyApplication);
        assertSame(RuntimeEnvironment.getApplication(), KonyMain.getAppContext());

        ActivityController<KonyMain> controller = TestHost.launch();
        KonyMain main = controller.get();
        assertSame(main, KonyMain.getActivityContext());
        assertNotNull(KonyMain.getLuaHandler());
        assertEquals(1, KonyMain.app_state);

        List<Integer> results = new ArrayList<>();
        main.registerActivityResultListener(7, (requestCode, resultCode, data) -> results.add(resultCode));
        Intent intent = new Intent("pick");
        main.startActivityForResult(intent, 7);
        org.robolectric.Shadows.shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        // Registering null for code 7 drops the listener, so the RESULT_CANCELED below reaches
        // nobody and the list keeps only RESULT_OK.
        main.registerActivityResultListener(7, null);
        main.startActivityForResult(intent, 7);
        org.robolectric.Shadows.shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(Activity.RESULT_OK), results);

        controller.pause();
        assertEquals(0, KonyMain.app_state);
    }
}
