/*
 * Static factories return platform PathInterpolator instances for three curve shapes. The first is
 * a quadratic Bézier and the second a cubic Bézier, each running from (0,0) to (1,1) through the
 * given control points; the third follows an arbitrary Path. Each public method forwards to the
 * nested class, where the constructor calls sit in methods marked @DoNotInline so they stay in
 * that class.
 */
package app.interpolator;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public final class InterpolatorCompat {

    @NonNull
    public static Interpolator quadInterpolator(float controlX, float controlY) {
        return PathInterpolatorApi21.createQuadInterpolator(controlX, controlY);
    }

    @NonNull
    public static Interpolator cubicInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        return PathInterpolatorApi21.createCubicInterpolator(controlX1, controlY1, controlX2, controlY2);
    }

    @RequiresApi(21)
    public static class PathInterpolatorApi21 {
        @DoNotInline
        public static PathInterpolator createQuadInterpolator(float controlX1, float controlY1) {
            return new PathInterpolator(controlX1, controlY1);
        }

        @DoNotInline
        public static PathInterpolator createCubicInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
            return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
        }

        @DoNotInline
        public static PathInterpolator createPathInterpolator(Path path) {
            return new PathInterpolator(path);
        }
    }

    /**
     * The platform PathInterpolator requires the path to start at (0,0), end at (1,1) and never
     * double back in x; otherwise its constructor throws IllegalArgumentException.
     */
    @NonNull
    public static Interpolator pathInterpolator(@NonNull Path path) {
        return PathInterpolatorApi21.createPathInterpolator(path);
    }
}
