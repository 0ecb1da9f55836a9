/*
 * Puts each Robolectric test in a known starting state and waits on work finished by other
 * threads. freshProcess starts StandInServer, resets FirebaseAuth and FirebaseFirestore through
 * their test hooks, turns fill off for both ad networks and sets EBAdManager's private static
 * instance field to null by reflection. openConnect seeds the default SharedPreferences and two
 * static fields, builds EB_BetweenActivity, then blocks in waitFor until EB_Config.limit becomes
 * 5. serveFromNewFolder and serveFromStubs restart the server after pointing the standin.dir
 * system property at another folder.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.ads.AdSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norsavex.livechatvideo.activity.EB_BetweenActivity;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.norsavex.livechatvideo.videochat.EB_Config;
import com.unity3d.ads.UnityAds;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Shared by the tests: a process as at its start, and waiting on what other threads deliver. */
public final class TestSupport {

    /**
     * Read once when the class loads, so it keeps the first folder after serveFromNewFolder
     * rewrites the property; serveFromStubs uses it to switch back.
     */
    private static final String STANDIN_DIR = System.getProperty("standin.dir");

    private TestSupport() {
    }

    /** The stand-in server up, signed out, an empty Firestore, no ad fill, a new EBAdManager. */
    public static void freshProcess() throws Exception {
        StandInServer.start();
        FirebaseAuth.resetForTesting();
        FirebaseFirestore.resetForTesting();
        AdSettings.setTestFill(false);
        UnityAds.setTestFill(false);
        // The field is private, so it is reached by reflection; setting it to null drops whatever
        // instance an earlier test left behind.
        Field instance = EBAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Marks clips used, opens EB_BetweenActivity as EB_RoomActivity does, waits for connect.json. */
    public static EB_BetweenActivity openConnect(boolean checkLive, int... used) throws InterruptedException {
        // Each number n becomes a preference key such as "3" set to true; commit writes it
        // synchronously, before the activity is built.
        for (int n : used) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean(n + "", true).commit();
        }
        EB_AppController.checkLive = checkLive;
        // Reset to 0 so the wait below only passes on a 5 set during this call, not on one left by
        // an earlier call.
        EB_Config.limit = 0;
        EB_BetweenActivity between = Robolectric.buildActivity(EB_BetweenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EB_BetweenActivity.class)).setup().get();
        waitFor(() -> EB_Config.limit == 5);
        return between;
    }

    /** Restarts the stand-in server on a new folder with its key store; returns the empty data/. */
    public static Path serveFromNewFolder() throws Exception {
        // Only keystore.p12 is copied, so the returned data/ folder starts empty for the test to
        // fill.
        Path tmp = Files.createTempDirectory("standin");
        Files.copy(Path.of(STANDIN_DIR, "keystore.p12"), tmp.resolve("keystore.p12"));
        // The property changes between stop and start, the same order serveFromStubs uses.
        StandInServer.stop();
        System.setProperty("standin.dir", tmp.toString());
        StandInServer.start();
        return Files.createDirectories(tmp.resolve("data"));
    }

    /** Restarts the stand-in server on stubs/server. */
    public static void serveFromStubs() throws Exception {
        StandInServer.stop();
        System.setProperty("standin.dir", STANDIN_DIR);
        StandInServer.start();
    }

    /** Runs the main looper, letting real time pass for other threads, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each sleeping 20 ms of real time and advancing the main looper clock
        // by 50 ms: about 8 s real and 20 s of looper time before giving up.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more because the loop exits at i = 400 without testing the condition after
        // the last idle.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
