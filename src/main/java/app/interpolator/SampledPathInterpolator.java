/*
 * Maps an input fraction to an output by following a curve from (0,0) to (1,1). The path is
 * sampled once in the constructor into two parallel arrays of points, spaced evenly along its arc
 * length. Each getInterpolation call then binary-searches the x array and interpolates linearly
 * between the two neighbouring samples. The Bézier constructors build their paths with quadPath or
 * cubicPath.
 */
package app.interpolator;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Interpolator;

// 使用采样点缓存优化的 Path 插值器
public class SampledPathInterpolator implements Interpolator {
    /**
     * Target arc-length distance between neighbouring samples; a smaller value gives more points,
     * more memory and a closer fit.
     */
    private static final float PRECISION = 0.002f;
    private final float[] xs;
    private final float[] ys;
    
    public SampledPathInterpolator(float controlX1, float controlY1) {
        this(quadPath(controlX1, controlY1));
    }
    
    public SampledPathInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        this(cubicPath(controlX1, controlY1, controlX2, controlY2));
    }

    public SampledPathInterpolator(Path path) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        final float pathLength = pathMeasure.getLength();
        // The +1 adds the end point. For example, a straight diagonal path of length about 1.4142
        // gives (int)(707.1) + 1 = 708 samples.
        final int numPoints = (int)(pathLength / PRECISION) + 1;
        
        xs = new float[numPoints];
        ys = new float[numPoints];
        
        final float[] position = new float[2];
        for (int i = 0; i < numPoints; ++i) {
            // Sample i sits at i/(numPoints-1) of the length, so the first sample is the start of
            // the path and the last is its end.
            final float distance = (i * pathLength) / (numPoints - 1);
            pathMeasure.getPosTan(distance, position, null);
            xs[i] = position[0];
            ys[i] = position[1];
        }
    }

    public static Path cubicPath(float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.cubicTo(x1, y1, x2, y2, 1f, 1f);
        return path;
    }

    public static Path quadPath(float x, float y) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.quadTo(x, y, 1f, 1f);
        return path;
    }
    
    @Override
    public float getInterpolation(float x) {
        // Inputs outside (0,1) are clamped, so the search below only sees values between the first
        // and last sampled x.
        if (x <= 0) {
            return 0;
        }
        if (x >= 1) {
            return 1;
        }
        
        // 二分查找
        int minIndex = 0;
        int maxIndex = xs.length - 1;

        // The search assumes xs never decreases. It keeps xs[minIndex] <= x and moves maxIndex
        // onto samples with x below them, stopping when the two indices are adjacent.
        while (maxIndex - minIndex > 1) {
            int currentIndex = (minIndex + maxIndex) / 2;
            if (x < xs[currentIndex]) {
                maxIndex = currentIndex;
            } else {
                minIndex = currentIndex;
            }
        }
        
        // 线性插值
        float xRange = xs[maxIndex] - xs[minIndex];
        // Two samples with the same x would divide by zero, so the lower sample's y is returned
        // instead.
        if (xRange == 0) {
            return ys[minIndex];
        }
        
        float tInRange = x - xs[minIndex];
        float fraction = tInRange / xRange;
        float startY = ys[minIndex];
        float endY = ys[maxIndex];
        // Example: with xs 0.4 and 0.6, ys 0.3 and 0.5, and x = 0.45, the fraction is 0.25 and the
        // result is 0.3 + 0.2 × 0.25 = 0.35.
        return (endY - startY) * fraction + startY;
    }
}
