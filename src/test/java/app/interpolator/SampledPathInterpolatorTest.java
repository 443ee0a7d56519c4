/*
 * Checks that SampledPathInterpolator, built from the same control points as the platform cubic
 * interpolator, maps an x on the curve to that curve's y. It also checks that x below 0 or above 1
 * is clamped to the end values.
 */
package app.interpolator;

import static org.junit.Assert.assertEquals;

import android.view.animation.Interpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// PathMeasure.getPosTan needs the native graphics: the legacy shadow puts every point on the chord.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampledPathInterpolatorTest {

    /** One coordinate of the cubic from 0 through c1 and c2 to 1, at parameter t. */
    private static double bezier(double c1, double c2, double t) {
        double u = 1 - t;
        // The start point's term drops out because it is 0, and the end point contributes t cubed.
        // With c1 0.4, c2 0.2 and t 0.5 this gives 0.15 + 0.075 + 0.125 = 0.35.
        return 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t;
    }

    @Test
    public void cubicPathFollowsTheCurveAndClampsItsEnds() {
        Interpolator sampled = new SampledPathInterpolator(0.4f, 0f, 0.2f, 1f);
        Interpolator platform = InterpolatorCompat.cubicInterpolator(0.4f, 0f, 0.2f, 1f);
        // The loop visits t = 0.1, 0.3, 0.5, 0.7 and 0.9. x uses the control x values 0.4 and 0.2,
        // the expected y uses 0 and 1; at t 0.5, x is 0.35 and y is 0.5. The platform interpolator
        // only gets the looser 5e-3 tolerance.
        for (double t = 0.1; t < 1; t += 0.2) {
            float x = (float) bezier(0.4, 0.2, t);
            assertEquals("x=" + x, bezier(0, 1, t), sampled.getInterpolation(x), 1e-3);
            assertEquals("x=" + x, bezier(0, 1, t), platform.getInterpolation(x), 5e-3);
        }
        // -0.5 and 1.5 lie outside 0..1 and must give exactly 0 and 1.
        assertEquals(0f, sampled.getInterpolation(-0.5f), 0f);
        assertEquals(1f, sampled.getInterpolation(1.5f), 0f);
    }
}
