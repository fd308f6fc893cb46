/*
 * Runs MainActivity for about three seconds at a fixed screen size, then prints the text of every
 * TextView and saves a PNG of the window.
 */
package com.peltanex.tethering;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltanex.tethering.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs MainActivity in Robolectric (this app's host here) as Android does,
 * lets its loops run for a few seconds, prints what its text views show and writes a picture of
 * its window to target/start.png. Started by name: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Each round sleeps one second in real time, so the background loops can run. It then
        // drains the work they posted to the main looper, so the screen shows their results.
        for (int second = 0; second < 3; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = controller.get().getWindow().getDecorView();
        print(window);

        // The window's size comes from the w360dp-h640dp qualifiers. ARGB_8888 keeps the alpha
        // channel in the picture.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist, which is true once Maven has started the test
        // run.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to target/start.png");
        // Stopping the activity ends its loops.
        controller.pause().stop().destroy();
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            // A view without an id prints only its text. A view with an id prints its resource
            // name first, for example "total_data: ".
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(name + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Goes depth-first through the hierarchy, so lines come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
