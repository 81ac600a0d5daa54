/*
 * Uses Robolectric to follow the launch chain from SplashActivity, building each started intent as
 * the next activity until one starts nothing, then draws the last window into a bitmap and writes
 * it as a PNG.
 */
package com.cynorix.iptvsmarterstvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cynorix.iptvsmarterstvbox.view.activity.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would on a TV: SplashActivity, then each activity it starts. Prints
 * the one it lands on and saves its screenshot under target/. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns, so the loop ends when the newest
        // activity started nothing; the intent is passed on so its extras reach the next activity.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // Runs the posted main-thread work so that layout and any loads finish before the screen
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // The NATIVE graphics mode makes draw produce real pixels, sized to the TV screen that the
        // qualifiers set.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started: " + activity.getClass().getName() + ", screenshot " + file);
    }
}
