/*
 * Starts the launcher activity Radio27118 on a fixed 360×640 dp xxhdpi screen with native
 * graphics, so drawing produces real pixels. It saves the drawn window as a PNG and prints the
 * visible texts, and it asserts nothing.
 */
package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;

/** Starts the launcher screen in its host, prints its texts and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ShowScreen {
    @Test
    public void show() throws Exception {
        // Must come before buildActivity so the activity's bind to AudioService finds the
        // registered binder.
        ScreenHost.bindAudioService();
        Activity activity = Robolectric.buildActivity(Radio27118.class).setup().get();
        // Runs work the activity posted during setup so the drawing shows its settled state.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The decor view's size after layout sets the bitmap; createBitmap throws if either side
        // is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(ShadowView.innerText(root));
    }
}
