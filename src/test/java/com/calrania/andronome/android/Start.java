/*
 * Renders the launcher activity on a 360x640 dp xhdpi screen with native graphics and saves its
 * window as a PNG. The main looper first runs one second of clock so the views settle. The decor
 * view is then drawn into an ARGB bitmap of its own size and compressed into the file.
 */
package com.calrania.andronome.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): Robolectric starts the launcher activity as Android does, lets it
 * settle and saves a picture of its window to target/andronome.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Andronome activity = Robolectric.buildActivity(Andronome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at xhdpi, 360x640 dp comes to 720x1280
        // pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/andronome.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
