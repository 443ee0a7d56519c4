/*
 * Builds MainActivity through setup and visible as the system would, renders its decor view into
 * an ARGB bitmap, saves that as a PNG under target, and then checks the picture is not one flat
 * colour. Native graphics mode is what makes drawing put real pixels into the bitmap.
 */
package ixlalor.gcfw;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): brings the launcher activity up through its lifecycle as the system would
 * and writes the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherShowsTheMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        // A drawn screen has more than one colour in it.
        int first = bitmap.getPixel(0, 0);
        boolean drawn = false;
        // Samples every fourth pixel in both directions and stops at the first one that differs
        // from the top-left pixel.
        for (int y = 0; y < bitmap.getHeight() && !drawn; y += 4)
            for (int x = 0; x < bitmap.getWidth() && !drawn; x += 4)
                drawn = bitmap.getPixel(x, y) != first;
        assertTrue(drawn);
    }
}
