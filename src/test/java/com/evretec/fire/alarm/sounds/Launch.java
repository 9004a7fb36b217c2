/*
 * Runs Screen through JUnitCore from a plain main, so the app can be started under Robolectric
 * outside a normal test run. Screen builds the launcher activity and prints the toolbar title and
 * each laid-out list row. It then draws the window's decor view into a bitmap and saves it as a
 * PNG. The exit code reports whether Screen passed.
 */
package com.evretec.fire.alarm.sounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the host does (Robolectric launches the launcher activity), prints what the
 * screen shows and writes a picture of it to target/screen.png. Not a test: run its main.
 */
public class Launch {
    public static void main(String[] args) {
        // Running through JUnitCore keeps Screen's RobolectricTestRunner, which supplies the
        // Android environment the activity and its resources need.
        Result result = JUnitCore.runClasses(Screen.class);

        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }

        // The exit code is 0 only when every test passed and 1 otherwise, so a calling script can
        // check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void open() throws IOException {
            Audio432814 activity = Robolectric.buildActivity(Audio432814.class).setup().get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println("Title: " + toolbar.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);

            // Only rows the RecyclerView has laid out as child views are printed, not every
            // adapter item.
            for (int row = 0; row < list.getChildCount(); row++) {
                // Each row's item view is cast to TextView; a row built from any other view type
                // would throw ClassCastException.
                System.out.println("Row " + (row + 1) + ": " + ((TextView) list.getChildAt(row)).getText());
            }

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what lets
            // draw produce real pixels.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/screen.png");
            // mkdirs creates target when it is missing; its result is not checked.
            file.getParentFile().mkdirs();

            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("Picture: " + file.getAbsolutePath());
        }
    }
}
