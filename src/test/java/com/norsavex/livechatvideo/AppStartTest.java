package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norsavex.livechatvideo.activity.EB_HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the manifest's Application starts the SDKs and the launcher is the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromManifestStartsSdksAndLauncherIsHome() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof EB_AppController);
        EB_AppController controller = (EB_AppController) app;
        assertTrue(controller.getFirstRun());
        controller.setRunned();
        assertEquals(false, app.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).getBoolean("firstRun", true));

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EB_AppController.unitySDKInitial);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EB_HomeActivity.class.getName(), launch.getComponent().getClassName());
    }
}
