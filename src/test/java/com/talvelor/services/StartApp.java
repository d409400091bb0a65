/*
 * Under the native graphics mode and a fixed 360 by 720 dp xhdpi screen, one method sets up the
 * activity and both services in turn, lets two seconds of looper time pass, then renders each root
 * view into a bitmap and saves it as a PNG.
 */
package com.talvelor.services;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talvelor.activites.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, doing Android's part only: launches StartActivity,
 * connects the accessibility service and the notification listener as when the user enables them,
 * runs the main looper so the panel shows, and writes target/start-screen.png and target/panel.png.
 * Not a test: the normal test run leaves it out; run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        MAccessibilityService service = Robolectric.setupService(MAccessibilityService.class);
        service.onServiceConnected();
        NotificationService listener = Robolectric.setupService(NotificationService.class);
        listener.onListenerConnected();
        // Runs posted and delayed work so the views are laid out; a view that still has zero width
        // or height would make createBitmap throw.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        write(activity.getWindow().getDecorView(), "target/start-screen.png");
        write(service.statusBarView, "target/panel.png");
    }

    private static void write(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Only the NATIVE graphics mode makes this Canvas draw real pixels.
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if the target folder is
        // missing, FileOutputStream throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
