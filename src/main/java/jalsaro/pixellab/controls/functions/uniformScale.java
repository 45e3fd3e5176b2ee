/*
 * Maps slider positions to working values with two-piece linear formulas. Each *Inverse method
 * maps back, switching pieces at the forward result of the breakpoint, and float results are
 * truncated by the int cast.
 */
package jalsaro.pixellab.controls.functions;

public class uniformScale {

    /**
     * Integer division truncates: 100 maps back to 45 and 106 to 46, matching scaleBezier's
     * pieces.
     */
    public static int scaleBezierInverse(int b) {
        if (b <= 100) return (b - 10) / 2;
        else return (b + 170) / 6;
    }

    public static int scaleBezier(int b) {
        if (b <= 45) return (b * 2 + 10);
        else return (b * 6 - 170);
    }

    /**
     * Continuous at the breakpoint: 19 gives 95 and 20 gives 100.
     */
    public static int scaleObjects(int v) {
        if (v < 20) return v * 5;
        else return v * 6 - 20;
    }

    public static int removeColorTolerance(int v) {
        return (int) ((v > 75) ? v * 1.6f - 90 : v * 0.4f);
    }

    public static int removeColorToleranceInverse(int v) {
        return (int) ((v > 30) ? v * 0.625f + 56.25 : v * 2.5f);
    }

    public static int textSize(int t) {
        // t = 100 gives 180, the breakpoint textSizeInverse switches at; 99 gives 178.4, truncated
        // to 178.
        return (int) ((t < 100) ? t * 1.6f + 20 : t * 2.5f - 70);
    }

    public static int textSizeInverse(int t) {
        return (int) ((t < 180) ? t * 0.625f - 12.5f : t * 0.4f + 28);
    }

    public static int textureSize(int t) {
        return (t < 10) ? t * 10 : t * 100 - 900;
    }

    public static int textureSizeInverse(int t) {
        return (int) ((t < 100) ? t * 0.1f : t * 0.01f + 9);
    }

    public static int textureSizeShape(int t) {
        return (t < 10) ? t * 10 : t * 15 - 50;
    }

    public static int textureSizeShapeInverse(int t) {
        return (int) ((t < 100) ? t * 0.1f : (t + 50) / 15f);
    }
}
