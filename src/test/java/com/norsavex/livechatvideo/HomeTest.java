/*
 * Tests EB_HomeActivity's config request on start, its dialogs for no network and for a failed
 * request, the drawer items with the back-press exit dialog, and the start button's route through
 * policy and age selection. setUp clears the static values that the request fills (checkLive,
 * mediaUrl, live_server_id, serverIsReady), so each test sees whether its own request set them.
 * Failures come from stopping StandInServer or from binding a plain HttpServer on its HTTP port
 * that answers 500. StandInServer is started again in finally so later tests find it running.
 * Helpers build the screen from the package's launch intent, wait for the error dialog, and search
 * a dialog's view tree for text or a view type.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.google.android.material.navigation.NavigationView;
import com.norsavex.livechatvideo.activity.EB_AgeSelectActivity;
import com.norsavex.livechatvideo.activity.EB_HomeActivity;
import com.norsavex.livechatvideo.activity.EB_PolicyActivity;
import com.norsavex.livechatvideo.ads.EBAdManager;
import com.norsavex.livechatvideo.util.EB_ConfigVar;
import com.norsavex.livechatvideo.videochat.EB_Config;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The home screen's config request, its drawer and its start button. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The Robolectric application, used for the launch intent, the shared preferences, and casts
     * to EB_AppController.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the static fields the request fills, so a stale value from another test cannot
        // satisfy an assertion.
        TestSupport.freshProcess();
        EB_AppController.checkLive = false;
        EB_Config.mediaUrl = null;
        EB_ConfigVar.live_server_id = null;
        EB_HomeActivity.serverIsReady = false;
    }

    @Test
    public void homeConfigComesFromVidUrl() throws Exception {
        home();
        // The request is asynchronous, so the test waits for live_server_id and then checks the
        // other fields filled from the same response.
        TestSupport.waitFor(() -> EB_ConfigVar.live_server_id != null);
        assertTrue(EB_AppController.checkLive);
        assertEquals("http://localhost:8787/clips/", EB_Config.mediaUrl);
        assertEquals("standin-live-1", EB_ConfigVar.live_server_id);
        assertTrue(EB_HomeActivity.serverIsReady);
    }

    @Test
    public void noNetworkShowsUnableToConnect() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the screen shows its "Unable to connect" dialog instead of
        // sending the request.
        shadowOf(cm).setActiveNetworkInfo(null);
        EB_HomeActivity home = home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // texts gathers every TextView's text in the dialog, so the message is found whatever the
        // layout.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Unable to connect"));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the click posted, after which the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void requestErrorOffersTryAgainAndLater() throws Exception {
        // The server is stopped so the request fails. Presetting serverIsReady to true lets the
        // test show that pressing Later resets it to false.
        StandInServer.stop();
        EB_HomeActivity.serverIsReady = true;
        try {
            EB_HomeActivity first = home();
            AlertDialog later = errorDialog();
            assertEquals("Later", later.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(first.isFinishing());
            assertFalse(EB_HomeActivity.serverIsReady);

            // A second screen offers Try Again. The server is restarted before the press, so the
            // retried request succeeds and fills the config.
            home();
            AlertDialog retry = errorDialog();
            assertEquals("Try Again", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            StandInServer.start();
            retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> EB_ConfigVar.live_server_id != null);
            assertEquals("http://localhost:8787/clips/", EB_Config.mediaUrl);
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void requestErrorAfterRotationShowsTheDialogOnTheNewScreenOnly() throws Exception {
        // The requests of the screen and of its recreation both fail, only once it is recreated.
        StandInServer.stop();
        // The latch holds every response until the screen has been recreated, so both the old and
        // the new screen's requests fail afterwards.
        CountDownLatch recreated = new CountDownLatch(1);
        // Bound to loopback on StandInServer.HTTP_PORT, which the stop above freed.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.HTTP_PORT), 0);
        failing.createContext("/", exchange -> {
            try {
                recreated.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // A cached pool gives each held request its own thread, so one request blocked on the
        // latch does not hold up the next one.
        failing.setExecutor(Executors.newCachedThreadPool());
        failing.start();
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<EB_HomeActivity> rotated = Robolectric.buildActivity(EB_HomeActivity.class, launch).setup();
            EB_HomeActivity old = rotated.get();
            // recreate destroys the first instance and builds a new one, which sends its own
            // request.
            rotated.recreate();
            recreated.countDown();
            errorDialog();
            // The sleep and idle let the old screen's failure arrive, so any dialog it showed
            // would appear in the list below.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                // A dialog's context wraps the screen that opened it. The base context identifies
                // the old screen, whose only allowed dialog is its progress dialog.
                if (((ContextWrapper) shown.getContext()).getBaseContext() == old) {
                    assertTrue("only its progress dialog", shown instanceof ProgressDialog);
                }
            }
        } finally {
            failing.stop(0);
            StandInServer.start();
        }
    }

    @Test
    public void drawerItemsAndBackExitDialog() {
        EB_HomeActivity home = home();
        NavigationView nav = home.findViewById(R.id.navigation);

        nav.getMenu().performIdentifierAction(R.id.nav_moreapp, 0);
        // The more-apps item opens a VIEW intent whose host is play.google.com.
        assertEquals("play.google.com", shadowOf(home).getNextStartedActivity().getData().getHost());

        nav.getMenu().performIdentifierAction(R.id.nav_shareapp, 0);
        // Share wraps a send intent in a chooser, and the shared text carries this package's id.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + app.getPackageName()));

        nav.getMenu().performIdentifierAction(R.id.nav_policy, 0);
        // The policy opens in a dialog whose WebView loads the bundled policy.html asset.
        WebView policy = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/policy.html", shadowOf(policy).getLastLoadedUrl());

        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("About App"));

        // rate: no store app, so the market: link falls back to the web page
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        nav.getMenu().performIdentifierAction(R.id.nav_rateappp, 0);
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());

        nav.getMenu().performIdentifierAction(R.id.nav_exitapp, 0);
        Dialog exit = ShadowDialog.getLatestDialog();
        // Cancel in the exit dialog only dismisses it.
        exit.findViewById(R.id.cancel).performClick();
        assertFalse(exit.isShowing());

        home.getOnBackPressedDispatcher().onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        // Back shows the same exit dialog. Its rate button opens the web page and leaves the
        // screen running.
        exit.findViewById(R.id.rateus).performClick();
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
        assertFalse(home.isFinishing());

        home.getOnBackPressedDispatcher().onBackPressed();
        // Only the exit row finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.exitLayout).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void startGoesToPolicyFirstThenAgeSelectWithAdEverySecondPress() throws Exception {
        EB_HomeActivity home = home();
        // Before setRunned, the first press goes to the policy screen.
        home.findViewById(R.id.rlStart).performClick();
        assertEquals(EB_PolicyActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());

        ((EB_AppController) app).setRunned();
        // After setRunned, odd presses open age selection at once, while even presses first try an
        // ad and navigate asynchronously.
        for (int press = 1; press <= 4; press++) {
            if (press == 4) {
                // past the no-fill cool-down, and now an ad fills
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
                AdSettings.setTestFill(true);
            }
            EB_HomeActivity h = home();
            h.findViewById(R.id.rlStart).performClick();
            if (press % 2 == 1) {
                assertEquals(EB_AgeSelectActivity.class.getName(), started(h));
            } else {
                assertNull("ad attempt before navigating", shadowOf(h).peekNextStartedActivity());
                TestSupport.waitFor(() -> shadowOf(h).peekNextStartedActivity() != null);
                assertEquals(EB_AgeSelectActivity.class.getName(), started(h));
            }
            assertTrue(h.isFinishing());
        }
        // The counter reads 4 after the policy press and the four presses in the loop.
        assertEquals(4, app.getSharedPreferences("eb_ads", Context.MODE_PRIVATE).getInt("start_click_count", 0));
        // Reads the private field on the EBAdManager singleton, where a non-zero value shows that
        // the ad filled on press 4 was displayed.
        Field shown = EBAdManager.class.getDeclaredField("lastFullScreenAdShownAtMs");
        shown.setAccessible(true);
        assertTrue("the filled interstitial was displayed", shown.getLong(EBAdManager.get()) > 0);
    }

    private EB_HomeActivity home() {
        // Uses the package's launch intent, so the screen starts as it would from the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(EB_HomeActivity.class, launch).setup().get();
    }

    private static AlertDialog errorDialog() throws InterruptedException {
        // ProgressDialog is an AlertDialog, so the wait skips it and also requires the error
        // dialog to be showing.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to Connect to Server, try again?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static String started(EB_HomeActivity home) {
        // Takes the next started activity off the queue, so each call sees a different start.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    static String texts(View view) {
        // Depth-first: each TextView adds its text followed by a newline, then the children of a
        // group are added in order.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Returns the first view of the type in depth-first pre-order, or null if there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
