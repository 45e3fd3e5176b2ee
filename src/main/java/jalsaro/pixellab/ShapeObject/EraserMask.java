/*
 * Holds one eraser stroke: a CustomPath together with its width, fill flag, blur and a rectangle
 * kept in relativeArea. One constructor copies an existing path and always erases it as a filled
 * shape, and the other starts an empty path with a given style. pointIfNotMoved turns a tap into a
 * filled circle unless moved() was called first. toBundle and the Bundle constructor write and
 * read the same short keys, storing the width as a string.
 */
package jalsaro.pixellab.ShapeObject;

import android.graphics.RectF;
import android.os.Bundle;

import jalsaro.pixellab.commonFuncs;

public class EraserMask {
    CustomPath path;
    public float strokeWidth = 1 ;
    public boolean strokeFill = false;
    public RectF relativeArea = new RectF();
    public boolean moved = false;
    public int blur = 0;
    /**
     * The path is copied with set, so later edits to the caller's path do not reach this mask;
     * fill is forced on.
     */
    public EraserMask(CustomPath path, RectF area){
        strokeFill = true;
        this.path = new CustomPath();
        this.path.set(path);
        relativeArea.set(area);
    }
    public EraserMask(float width, boolean fill, int blur, RectF area){
        this.path = new CustomPath();
        this.strokeWidth = width;
        this.strokeFill = fill;
        this.blur = blur;
        relativeArea.set(area);
    }
    public CustomPath getPath() {
        return path;
    }
    public void setPath(CustomPath path) {
        this.path = path;
    }
    public boolean isStrokeFill() {
        return strokeFill;
    }
    public void setStrokeFill(boolean strokeFill) {
        this.strokeFill = strokeFill;
    }
    public float getStrokeWidth() {
        return strokeWidth;
    }
    public void setBlur(int blur) { this.blur = blur; }
    public int getBlur() {return blur;}
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
    /**
     * Adds a circle whose diameter is the stroke width, e.g. width 20 gives radius 10, and
     * switches to fill so the dot is erased solid; it has no effect once moved() has run.
     */
    public void pointIfNotMoved(float x, float y) {
        if (!moved) {
            path.addCircle(x, y, strokeWidth * 0.5f);
            strokeFill = true;
        }
    }
    public void moved () {
        moved = true;
    }
    /**
     * Keys here must match those read by the Bundle constructor.
     */
    public Bundle toBundle () {
        Bundle result = new Bundle();
        result.putBundle("PtD",path.toBundle());
        result.putStringArrayList("Ea", commonFuncs.rectFToArr(relativeArea));
        result.putString("Ew",String.valueOf(getStrokeWidth()));
        result.putInt("Eb",blur);
        result.putBoolean("Ef",isStrokeFill());
        return result;
    }

    /**
     * The delegated constructor forces fill on, so the stored fill flag is applied afterwards to
     * overwrite it; the width is parsed back from the string written by String.valueOf.
     */
    public EraserMask (Bundle b) {
        this(new CustomPath((b!=null)?b.getBundle("PtD"):null),
                commonFuncs.arrToRectF(b.getStringArrayList("Ea")));
        setStrokeWidth(Float.valueOf(b.getString("Ew")));
        setBlur(b.getInt("Eb"));
        setStrokeFill(b.getBoolean("Ef"));
    }
}
