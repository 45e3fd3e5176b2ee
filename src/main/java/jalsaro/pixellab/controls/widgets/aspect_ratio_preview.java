/*
 * Draws the largest rectangle of the stored width:height ratio that fits inside the view, centred.
 * It is drawn as a fill with a 2dp outline on top. All geometry is recomputed in onDraw on every
 * pass. The setters store a value and call invalidate so the next draw uses it, and the getters
 * return the stored values.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class aspect_ratio_preview extends View {
    /**
     * The defaults of 1:1 draw a centred square until a setter is called.
     */
    int width=1;
    int height=1;
    RectF bounds;

    public aspect_ratio_preview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w= getMeasuredWidth();
        float h= getMeasuredHeight();
        float bWidth=w/width;
        float bHeight=h/height;
        // The smaller per-axis scale keeps the ratio within both sides. For a 200x100 view and
        // 4:3, the scales are 50 and 33.3, so the rectangle is 133.3x100.
        float scale=Math.min(bWidth,bHeight);
        bHeight=height*scale;
        bWidth=width*scale;
        bounds=new RectF(0,0,bWidth,bHeight);

        // An integer Rect's centre is rounded down, so the offset can differ by up to half a pixel
        // from the exact float centre.
        bounds.offset(
                new Rect(0,0,(int)w,(int)h).centerX()-bounds.centerX(),
                new Rect(0,0,(int)w,(int)h).centerY()-bounds.centerY());

        Paint pnt=new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setColor(Color.parseColor("#ffc107"));
        canvas.drawRect(bounds,pnt);

            pnt.setStyle(Paint.Style.STROKE);
            pnt.setStrokeWidth(dpToPixels(2));
            pnt.setColor(Color.parseColor("#e91e63"));
            // A stroke is centred on its path. Insetting by half the 2dp width keeps the whole
            // outline inside the filled area.
            bounds.inset(dpToPixels(2)/2f,dpToPixels(2)/2f);
            canvas.drawRect(bounds,pnt);

        pnt.setStyle(Paint.Style.FILL);
    }

    float dpToPixels(int dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }
    public void setAspectX(int x) {
        this.width = x;
        invalidate();
    }
    public void setAspectY(int y) {
        this.height = y;
        invalidate();
    }
    public int getAspectX() {
        return width;
    }
    public int getAspectY() {
        return height;
    }
}
