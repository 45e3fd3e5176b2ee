package jalsaro.pixellab.effects;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds one colour filter from the four picture adjustments: brightness, contrast and saturation
 * from -100 to 100, hue from -180 to 180 degrees; 0 leaves each unchanged.
 */
public class ColorFilterGenerator {

    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();

        // hue: rotation around the grey axis, with the luminance weights kept
        float rad = (float) Math.toRadians(hue);
        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        cm.postConcat(new ColorMatrix(new float[]{
                lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                lr + cos * (-lr) + sin * (0.143f), lg + cos * (1 - lg) + sin * (0.140f), lb + cos * (-lb) + sin * (-0.283f), 0, 0,
                lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * (lg), lb + cos * (1 - lb) + sin * (lb), 0, 0,
                0, 0, 0, 1, 0}));

        ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(1 + saturation / 100f);
        cm.postConcat(sat);

        // contrast scales around mid grey
        float c = 1 + contrast / 100f, t = 128 * (1 - c);
        cm.postConcat(new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0}));

        float b = brightness * 255 / 100f;
        cm.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, b,
                0, 1, 0, 0, b,
                0, 0, 1, 0, b,
                0, 0, 0, 1, 0}));

        return new ColorMatrixColorFilter(cm);
    }
}
