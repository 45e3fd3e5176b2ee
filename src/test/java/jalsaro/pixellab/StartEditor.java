/*
 * Runs under Robolectric with native graphics, so drawing a view yields real pixels. The test
 * builds and fully sets up the activity, then screenshot draws its decor view into a bitmap and
 * writes it as a PNG. TextTest calls screenshot too, to keep its own picture.
 */
package jalsaro.pixellab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the editor and writes a picture of its window to target/editor.png (the README's start
 * command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEditor {

    public static void screenshot(MainActivity a, String file) throws Exception {
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap rejects a zero
        // width or height, so the activity must be set up before this runs.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> true);
        screenshot(a, "target/editor.png");
    }
}
