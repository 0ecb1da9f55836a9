/*
 * Checks the policy screen reached from the home screen's start press on a first run. Accepting
 * needs the check box ticked: without it an error text shows and nothing starts; with it the first
 * run flag in EB_AppController is cleared and profile setup opens. Cancel only finishes and back
 * goes home, and neither clears the flag.
 */
package com.norsavex.livechatvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.norsavex.livechatvideo.activity.EB_AgeSelectActivity;
import com.norsavex.livechatvideo.activity.EB_HomeActivity;
import com.norsavex.livechatvideo.activity.EB_PolicyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The policy screen the first start leads to. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    private EB_AppController app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // The application is the app's EB_AppController, whose getFirstRun flag shows whether
        // accepting took effect.
        app = (EB_AppController) RuntimeEnvironment.getApplication();
    }

    @Test
    public void acceptNeedsTheTickThenOpensProfileSetup() {
        EB_PolicyActivity policy = policy();
        WebView page = policy.findViewById(R.id.webView);
        // The policy text is loaded from the page bundled in the app's assets.
        assertEquals("file:///android_asset/policy.html", shadowOf(page).getLastLoadedUrl());

        policy.findViewById(R.id.bt_accept).performClick();
        // Idling lets the error, wherever it is shown, reach the window before its text is
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = HomeTest.texts(policy.getWindow().getDecorView());
        // The collected window text is the failure message, so a missing error reports what was on
        // screen.
        assertTrue(shown, shown.contains(policy.getString(R.string.error_message_privacy)));
        assertNull(shadowOf(policy).getNextStartedActivity());
        assertTrue(app.getFirstRun());

        ((CheckBox) policy.findViewById(R.id.checkBox)).setChecked(true);
        policy.findViewById(R.id.bt_accept).performClick();
        assertFalse(app.getFirstRun());
        assertEquals(EB_AgeSelectActivity.class.getName(),
                shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(policy.isFinishing());
    }

    @Test
    public void cancelLeavesTheAppAndBackGoesHome() {
        EB_PolicyActivity cancelled = policy();
        cancelled.findViewById(R.id.bt_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Cancelling leaves the first run flag set.
        assertTrue(app.getFirstRun());

        EB_PolicyActivity back = policy();
        back.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(EB_HomeActivity.class.getName(),
                shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());
    }

    /** The policy screen as the first run's start press opens it. */
    private EB_PolicyActivity policy() {
        // Going through home's start press gives the policy screen the same intent a first run
        // sends it.
        EB_HomeActivity home = Robolectric.buildActivity(EB_HomeActivity.class).setup().get();
        home.findViewById(R.id.rlStart).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(EB_PolicyActivity.class, next).setup().get();
    }
}
