package ixlalor.gcfw;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScratchH4Test {
    @Test
    public void legacy() {
        IxlalorAccessibility a = Robolectric.buildService(IxlalorAccessibility.class).create().get();
        File f = new File(a.getCacheDir(), "x/y/shot.png");
        System.out.println("H4 legacy " + a.takeScreenshot(f.getPath()) + " " + f.length());
        shadowOf(a).setTakeScreenshotErrorCode(1);
        System.out.println("H4 legacy err " + a.takeScreenshot(f.getPath() + "2"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nativeMode() {
        IxlalorAccessibility a = Robolectric.buildService(IxlalorAccessibility.class).create().get();
        File f = new File(a.getCacheDir(), "x/y/shot.png");
        System.out.println("H4 native " + a.takeScreenshot(f.getPath()) + " " + f.length());
    }
}
