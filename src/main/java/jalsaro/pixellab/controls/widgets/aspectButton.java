/*
 * A clickable view that labels an aspect ratio as "x:y" in a strip along its bottom and draws an
 * outlined rectangle of that ratio above it. onSizeChanged works out every rectangle and the text
 * size whenever the view is resized, and onDraw only paints them. Nothing is painted until the
 * first size change has set bounds. The ratio rectangle is built only when both values are neither
 * 0 nor -1.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

public class aspectButton extends View {
    public int aspectX=-1;
    public int aspectY=-1;

    float iconPadding=dpToPixels(4);
    RectF bounds=null;
    RectF textBounds=null;
    RectF iconBounds=null;
    RectF iconRect=null;
    int drawColor= Color.parseColor("#d5d5d5");

    Paint pnt;
    Paint pntIcon;
    String aspectText;
    public aspectButton(Context context,int x,int y,View.OnClickListener action) {
        super(context);
        setOnClickListener(action);
        aspectX=x;
        aspectY=y;
        pnt=new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setColor(drawColor);
        pntIcon=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntIcon.setColor(drawColor);
        pntIcon.setStyle(Paint.Style.STROKE);
        pntIcon.setStrokeWidth(dpToPixels(1));
        aspectText=aspectX+":"+aspectY;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds!=null) {

            pnt.setTextAlign(Paint.Align.CENTER);
            // Centre alignment places x. For y, subtracting half of ascent plus descent (ascent is
            // negative) moves the baseline so the glyphs sit centred in the strip.
            canvas.drawText(aspectText,textBounds.centerX(),textBounds.centerY()-((pnt.ascent()+pnt.descent())/2),pnt);

            if (iconRect!=null){
                canvas.drawRect(iconRect,pntIcon);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds=new RectF(0,0,w,h);
        // Text size is height/4.2. For h=100 that is about 23.8, inside a strip covering y 80 to
        // 100.
        pnt.setTextSize((float) h /4.2f);
        textBounds=new RectF(0,h-(h/5f),w,h);
        // The icon is the largest square that fits above the strip, centred there. For w=60, h=100
        // the square is 60 wide, at x 0..60 and y 10..70.
        float maxSize= Math.min(w,textBounds.top);
        iconBounds=new RectF(0,0,maxSize,maxSize);
        iconBounds.offset(
                (w/2f)-iconBounds.centerX(),
                (textBounds.top/2f)-iconBounds.centerY()
        );

        // Zero would divide by zero in the scale, and -1 is the unset default.
        if (aspectX!=-1 && aspectY!=-1 && aspectX!=0 && aspectY!=0){
            // The ratio is fitted inside the square. For 16:9 in a 60 square the scale is
            // min(3.75, 6.67)=3.75, giving 60x33.75 before the padding inset on each side.
            float scale= Math.min(iconBounds.width()/aspectX,iconBounds.height()/aspectY);
            iconRect=new RectF(0,0,aspectX*scale,aspectY*scale);
            iconRect.inset(iconPadding,iconPadding);
            iconRect.offset(
                    iconBounds.centerX()-iconRect.centerX(),
                    iconBounds.centerY()-iconRect.centerY()
            );
        }
    }
    float dpToPixels(float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }
}
