/*
 * Draws a centred translucent white disc whose radius and blur can be changed at run time, and
 * swallows every touch aimed at it.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RadiusIndicator extends View {
    float radius=5;
    /**
     * Only used as a sign that a size has been set; drawing is skipped until then.
     */
    Rect bounds=null;
    Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadiusIndicator(Context context,AttributeSet attrs){
        super(context,attrs);
        pnt.setColor(Color.argb(230,255,255,255));
        // Consumes every touch so nothing reaches views underneath.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Software layer because blur mask filters are not drawn under hardware acceleration.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    void setRadius(float radius){
        this.radius=radius;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds=new Rect(0,0,w,h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(bounds==null)return;
        canvas.drawCircle(getWidth()*0.5f,getHeight()*0.5f,radius,pnt);
    }

    public void setBlur(int value) {
        // A value of zero removes the blur; any other value is the radius of a normal blur.
        pnt.setMaskFilter(value!=0? new BlurMaskFilter(value, BlurMaskFilter.Blur.NORMAL):null);
        this.invalidate();
    }
}
