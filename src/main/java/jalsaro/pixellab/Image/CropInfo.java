/*
 * Holds a crop (percent portion, rotation, circular flag, horizontal and vertical flips) and
 * converts it to and from a Bundle. Portion floats are stored as ints scaled by 1000. makeBundle
 * writes the same keys the constructor reads.
 */
package jalsaro.pixellab.Image;

import android.graphics.RectF;
import android.os.Bundle;

public class CropInfo {

    /**
     * Keeps three decimals; 33.3339 is stored as 33333 and read back as 33.333, with truncation
     * toward zero.
     */
    static final int floatPrecision=1000;
    static final float floatInvPrecision=1/(float)floatPrecision;

    RectF portion=new RectF(0,0,100,100);
    int rot=0;
    boolean circular=false,flipH=false,flipV=false;

    public CropInfo(Bundle params){
        // A null bundle keeps the defaults: full 0..100 portion, no rotation, not circular, no
        // flips.
        if(params==null) return;

        // Missing keys read as 0 or false, giving an empty portion rather than the default.
        portion.set(floatInvPrecision*params.getInt("cropInfoPorLeft"),
                floatInvPrecision*params.getInt("cropInfoPorTop"),
                floatInvPrecision*params.getInt("cropInfoPorRight"),
                floatInvPrecision*params.getInt("cropInfoPorBottom"));

        rot=params.getInt("cropInfRot");
        circular=params.getBoolean("cropInfCirc");
        flipH=params.getBoolean("n7gV4v");
        flipV=params.getBoolean("mHbGHc");

    }

    public RectF getPortion() {
        return portion;
    }

    public int getRot() {
        return rot;
    }

    public boolean isCircular() {
        return circular;
    }

    public boolean isFlipH() {
        return flipH;
    }

    public boolean isFlipV() {
        return flipV;
    }

    /**
     * Rotation and the flags are stored unchanged; only the portion is scaled.
     */
    public static Bundle makeBundle(RectF portion, int rot, boolean circular, boolean flipH, boolean flipV){
        Bundle params=new Bundle();
        params.putInt("cropInfoPorLeft",(int)(portion.left*floatPrecision));
        params.putInt("cropInfoPorTop",(int)(portion.top*floatPrecision));
        params.putInt("cropInfoPorRight",(int)(portion.right*floatPrecision));
        params.putInt("cropInfoPorBottom",(int)(portion.bottom*floatPrecision));
        params.putInt("cropInfRot",rot);
        params.putBoolean("cropInfCirc",circular);
        params.putBoolean("mHbGHc",flipV);
        params.putBoolean("n7gV4v",flipH);
        return params;
    }
}
