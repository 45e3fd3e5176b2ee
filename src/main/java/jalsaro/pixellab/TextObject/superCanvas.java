/*
 * A Canvas whose seven clipRect overloads skip the base call and return false, so any clip
 * rectangle requested through it is ignored and later drawing is not limited by it. The two
 * constructors only pass through to Canvas, drawing into the given bitmap or into none.
 */
package jalsaro.pixellab.TextObject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class superCanvas extends Canvas {

    public superCanvas(Bitmap bitmap) {
        super(bitmap);
    }

    public superCanvas() {
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {

        return false;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return false;
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return false;
    }

    @Override
    public boolean clipRect(Rect rect) {
        return false;
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        return false;
    }

    @Override
    public boolean clipRect(RectF rect) {
        return false;
    }

    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        return false;
    }
}
