/*
 * Launches one activity under Robolectric: the server is started, the activity class is found from
 * the launcher intent or a manifest lookup, and the activity is driven to resumed. The main looper
 * is then pumped while real time passes, the decor view is drawn into a PNG, and its visible texts
 * are walked depth-first. The finally block stops the server even when launching or drawing
 * throws.
 */
package com.norsavex.livechatvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

/**
 * The start, not a test: runs the app as Android would, hosted by Robolectric. It starts the
 * stand-in server, lets Robolectric create the manifest's Application (EB_AppController), launches
 * the manifest's launcher activity (or the activity named by -Dactivity), then saves a screenshot
 * to target/ and prints the texts of the visible views. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The launcher intent's component names the activity class that is loaded below.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // An empty or absent property keeps the launcher activity.
            String name = System.getProperty("activity", "");
            if (!name.isEmpty()) {
                intent = new Intent().setClassName(app, manifestActivity(app, name));
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, postCreate, resume and visible, so
            // the window is laid out before drawing.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The first answers come from the server on other threads: give them time to land.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            View root = activity.getWindow().getDecorView();
            // The size comes from the layout done by setup; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/" + type.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + type.getName() + " under " + app.getClass().getName()
                    + "; screenshot: " + file);
            printTexts(root);
        } finally {
            StandInServer.stop();
        }
    }

    private static String manifestActivity(Context app, String name) throws Exception {
        for (ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Matches the full name or one ending in "." plus the name, so
            // -Dactivity=EB_HomeActivity finds the fully qualified class; the first match in
            // manifest order wins.
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return info.name;
            }
        }
        // Fails before launch when nothing in the manifest matches.
        throw new IllegalArgumentException("No activity " + name + " in the manifest");
    }

    private static void printTexts(View view) {
        // isShown is false for a hidden view and for everything under it, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; the rest print in child order, depth-first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
