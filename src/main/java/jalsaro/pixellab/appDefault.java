package jalsaro.pixellab;

import android.graphics.Color;
import android.os.Environment;

/**
 * Settings the whole app reads.
 */
public class appDefault {
    /**
     * The purchase flag. Nothing in the app sets it, so the premium content stays locked.
     */
    public static boolean isPremium = false;
    /**
     * The folder user fonts are copied into.
     */
    public static String mainFontDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fonts";
    public static int blueHighlightColor = Color.parseColor("#0079ff");
    /**
     * Export sizes, in pixels of the longer side.
     */
    public static int DIM_PRESET_LOW = 640, DIM_PRESET_DEFAULT = 1280, DIM_PRESET_HIGH = 1920,
            DIM_PRESET_VERY_HIGH = 2560, DIM_PRESET_ULTRA = 4096;
}
