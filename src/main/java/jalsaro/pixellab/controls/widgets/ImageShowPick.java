/*
 * Shows one chosen image, colour or gradient fitted inside the view and lets the user drag a
 * circular marker over it to sample the colour beneath. An image list calls selected() with its
 * entry, which is copied and fitted to this view's inset bounds once layout has run. Every touch
 * then moves the marker, reads the colour at its centre through that copy and reports it to the
 * registered listener. The sampled colour is also kept in currColor for callers that read it
 * directly.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.commonFuncs;

public class ImageShowPick extends View implements ImportedImageList.OnImageListAction{
    /**
     * Last sampled colour; stays black until an entry is shown and sampled.
     */
    public int currColor=Color.BLACK;
    float ballRadius = commonFuncs.dpToPx(15);
    /**
     * Drawing and hit area, the view rectangle inset by 5dp; null until the first size change, and
     * both selection and drawing wait for it.
     */
    RectF bounds=null;
    ImportedImageList.ResImage currResImage=null;
    PointF pickColorPoint = new PointF(0,0);
    OnColorChange listener=null;
    interface OnColorChange{void colorChanged(int currColor);}

    /**
     * Per-move offsets; prevX/prevY hold the last clamped touch so each move shifts the marker by
     * exactly what the finger moved.
     */
    float dX=0,dY=0;
    float prevX=0;
    float prevY=0;

    Paint pntImage = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntBall=new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntBorder=new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntPoint=new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageShowPick(Context context,AttributeSet attrs) {
        super(context, attrs);

        pntImage.setFilterBitmap(true);
        pntBall.setColor(Color.argb(50,0,0,0));
        pntBorder.setColor(Color.argb(200,255,255,255));
        pntBorder.setStrokeWidth(commonFuncs.dpToPx(3));
        pntBorder.setStyle(Paint.Style.STROKE);

        pntPoint.setColor(Color.BLACK);
    }

    @Override
    public void selected(ImportedImageList.ResImage rm) {
        // Posted so it runs after layout; if bounds is still unset the selection is dropped.
        this.post(()->{
            if(bounds==null) return;
            // A display copy fitted to this view, so the thumbnail in the list keeps its own size
            // and frame.
            currResImage=rm.copyForDisplay(bounds);
            // The marker restarts at the centre, and that point is sampled at once.
            pickColorPoint.set(bounds.centerX(),bounds.centerY());
            updateCurrColor();
            invalidate();
        });
    }

    public void setListener(OnColorChange listener){
        this.listener=listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.isInEditMode()){
            canvas.drawColor(Color.parseColor("#f44336"));
            return;
        }

        if(bounds==null) return;

        if(currResImage!=null) currResImage.draw(canvas);

        canvas.drawCircle(pickColorPoint.x,pickColorPoint.y,ballRadius,pntBall);
        canvas.drawCircle(pickColorPoint.x,pickColorPoint.y,ballRadius,pntBorder);
        canvas.drawPoint(pickColorPoint.x,pickColorPoint.y,pntPoint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0,0,w,h);
        bounds.inset(commonFuncs.dpToPxInt(5)
                ,commonFuncs.dpToPxInt(5));
    }

    private void updateCurrColor(){
        if(currResImage==null)return;
        currColor=currResImage.getColorAt(pickColorPoint.x,pickColorPoint.y);
        if(listener!=null)listener.colorChanged(currColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are declined while nothing is shown, so they are left to other handlers.
        if(currResImage==null||currResImage.getImgArea()==null)return false;
        // The touch is clamped into the drawn image area so the marker never leaves it; e.g. an x
        // of 500 over an area ending at 420 becomes 420.
        final float x=Math.max(Math.min(event.getX(),currResImage.getImgArea().right)
                ,currResImage.getImgArea().left);
        final float y=Math.max(Math.min(event.getY(),currResImage.getImgArea().bottom)
                ,currResImage.getImgArea().top);
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                dX=0;dY=0;
                pickColorPoint.x=x;pickColorPoint.y=y;
                prevX=x;prevY=y;
                updateCurrColor();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // Because prevX starts at the down point, adding each delta keeps the marker equal
                // to the clamped finger position.
                dX=x-prevX;dY=y-prevY;
                prevX=x;prevY=y;
                this.pickColorPoint.offset(dX,dY);
                updateCurrColor();
                invalidate();
                break;
        }

        // Returning true keeps the move and up events of this gesture coming to this view.
        return true;
    }

}
