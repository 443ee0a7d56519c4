package util;

public final class MathUtils {

    /**
     * Returns (a - b) * t + c; with a and b the two ends and c equal to b, the linear step a
     * fraction t of the way from b to a.
     */
    public static float interpolate(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }
}
