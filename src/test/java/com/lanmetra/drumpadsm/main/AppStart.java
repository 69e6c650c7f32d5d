/*
 * Keeps the backend alive in try-with-resources for the whole run, so it is stopped even if a step
 * fails. The run waits for the update's last file to appear and lets the main thread finish its
 * queued work. It then draws the window into a PNG and prints what the screen shows. Native
 * graphics mode is set so the drawing produces real pixels, and the qualifiers fix the screen
 * size.
 */
package com.lanmetra.drumpadsm.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lanmetra.drumpadsm.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (not a test: run it with the README's start command). It
 * starts the backend stand-in, then the application and MainActivity as Android would, saves a
 * picture of the main screen and prints the preset with each pad's colour and touch mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        try (Backend backend = Backend.start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            File update = new File(activity.getFilesDir(), "basic_tutorials.json");
            // Waits in 100 ms steps for at most 100 rounds, about 10 seconds; if the file never
            // appears, the run carries on and reports that nothing was downloaded.
            for (int i = 0; i < 100 && !update.exists(); i++) {
                Thread.sleep(100);
            }
            // Runs whatever was posted to the main thread in the meantime, so the picture shows
            // the settled screen.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows from the 360 by 640
            // dp xhdpi qualifiers, twice that in pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("Update check: " + (update.exists() ? "new configuration and tutorials downloaded" : "nothing downloaded"));
            System.out.println("Main screen saved to " + png.getAbsolutePath());
            System.out.println("Preset: " + activity.presetLibrary.presetName);
            // Pad i's colour is read from the preset library's colors list at the same index, and
            // pads are numbered from 1 in the output.
            for (int i = 0; i < activity.pads.length; i++) {
                System.out.println("Pad " + (i + 1) + ": colour " + activity.presetLibrary.colors.get(i)
                        + ", touch mode " + activity.pads[i].touchMode);
            }
        }
    }
}
