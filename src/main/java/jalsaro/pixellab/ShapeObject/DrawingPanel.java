/*
 * A touch-driven freehand drawing view that keeps every stroke as a record and replays all of them
 * on each redraw. Each ACTION_DOWN appends a new drawing record holding a fresh Path and a copy of
 * the current pen settings, moves extend the last record's path with quadratic segments, and up or
 * cancel closes it and marks it finished. onDraw walks the records from oldest to newest with one
 * shared Paint, reconfiguring it for each record, so later strokes, including eraser strokes,
 * paint over earlier ones. The setters change only strokes started afterwards, undo drops the
 * newest record and clearMe drops all of them.
 */
package jalsaro.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.commonFuncs;

import java.util.LinkedList;

public class DrawingPanel extends View implements View.OnTouchListener {




    /**
     * One finished or in-progress stroke, with its style copied from the panel's current settings
     * at creation so later setter calls leave it unchanged; stillDrawing stays true from
     * construction until doneDrawing runs on touch up.
     */
    class drawing
    {
        // the start point of the drawing
        private float relY=0, relX =0 ;
        public boolean stillDrawing;
        int blur;
        int color;
        Path path;
        int strokeWidth;
        PenType type = PenType.default_pen;
        boolean dashed;

        public boolean isNeon() {
            return neon;
        }

        public void doneDrawing()
        {
            stillDrawing = false;
        }

        public int getBlur() {
            return blur;
        }

        public int getColor() {
            return color;
        }

        public boolean isDashed() {
            return dashed;
        }

        public boolean isFill() {
            return fill;
        }

        boolean fill;
        boolean neon;

        public Path getPath() {
            return path;
        }

        public int getStrokeWidth() {
            return strokeWidth;
        }

        public drawing(int blur, int color, boolean dashes, boolean fill, boolean neon, Path path, int strokeWidth, PenType type, float initx, float inity)
        {


            this.blur = blur;
            this.color = color;
            this.dashed = dashes;
            this.fill = fill;
            this.neon = neon;
            this.path = path;
            this.strokeWidth = strokeWidth;
            this.type = type;
            this.relX = initx;
            this.relY = inity;
            stillDrawing = true;
        }
    }


    private static final float minTolerance = 0.1f;
    /*a quadratic bezier curve is used to connect users touch coordinates to each other for smoothing the experience. TOUCH_TOLERANCE controls the smoothness
    * of the curve on touch_move();*/
    private static final float DEFAULT_TOUCH_TOLERANCE =  commonFuncs.dpToPx(3);
    /**
     * Minimum distance on either axis a move must cover before touch_move extends the path;
     * changed by setSmoothness and reset by restoreOptions.
     */
    private float TOUCH_TOLERANCE = DEFAULT_TOUCH_TOLERANCE;
    /**
     * Last point accepted into the current path; touch_move uses it as the quadratic control point
     * and touch_up draws the closing line to it.
     */
    private float mX, mY;
    private static final String TAG = "DrawView";
    //user current pen type and draw color
    private PenType currPenType = PenType.default_pen;
    private int currColor, currBlur;
    //the previous paths made by user
    private LinkedList<drawing> drawings = new LinkedList<>();
    private boolean currDashed, currFill, currNeon;
    //current size of the stroke.
    private int currStrokeWidth;

    public boolean drawingsEmpty()
    {
        return drawings.isEmpty();
    }

    /**
     * Unlike the isDrawing field, which tracks a finger being down, this is true whenever at least
     * one stroke exists and the view is visible.
     */
    public boolean isDrawing() {
        return !drawingsEmpty()&&getVisibility() == View.VISIBLE;
    }

    /**
     * Invalidates only when something was actually removed.
     */
    public void clearMe() {
        if (!drawings.isEmpty()) {
            drawings.clear();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (drawing p: drawings)
        {
            // The Paint is shared, so each record must set or clear the transfer mode; eraser
            // records use CLEAR, wiping pixels that earlier records drew in this view.
            mPaint.setXfermode(p.type == PenType.eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);

            mPaint.setStyle(Paint.Style.STROKE);
            // A fill record is shown as an outline while the finger is still down and only becomes
            // a filled shape after touch_up calls doneDrawing.
            if (p.isFill()) { mPaint.setStyle((p.stillDrawing) ? Paint.Style.STROKE : Paint.Style.FILL); }
            if(p.isDashed())
                mPaint.setPathEffect(new DashPathEffect(new float[] { p.getStrokeWidth()+10,p.getStrokeWidth()+20}, 0));
            // Fill records ignore the chosen width and use a fixed outline of 4.
            mPaint.setStrokeWidth((!p.isFill()) ?p.getStrokeWidth() : 4);
            mPaint.setColor(p.getColor());
            // Neon draws the path an extra time with a radius-11 blur underneath the normal pass,
            // giving a glow around the stroke.
            if(p.isNeon())
            {
                mPaint.setMaskFilter(new BlurMaskFilter(11, BlurMaskFilter.Blur.NORMAL));
                canvas.drawPath(p.getPath(), mPaint);
            }
            // A blur of 0 means no mask filter; any other value becomes the blur radius.
            mPaint.setMaskFilter(p.getBlur()!=0 ? new BlurMaskFilter(p.getBlur(), BlurMaskFilter.Blur.NORMAL) : null);
            canvas.drawPath(p.getPath(), mPaint);
            // Filters are reset so the next record does not inherit this one's effects.
            mPaint.setMaskFilter(null);
            mPaint.setPathEffect(null);

        }
        // While the eraser is down, a cursor circle with diameter equal to the stroke width is
        // drawn at the last raw touch point, dark outline first, then a translucent white disc.
        if(isDrawing && currPenType == PenType.eraser) {
            canvas.drawCircle(currX, currY, 0.5f * currStrokeWidth, pntEraserBorder);
            canvas.drawCircle(currX, currY, 0.5f * currStrokeWidth, pntEraser);
        }
    }

    public void setSmoothness(int smoothness) {
        // Maps smoothness 0..100 linearly onto minTolerance..maxTolerance, so 0 gives 0.1 px and
        // 100 gives maxTolerance; values outside 0..100 are not clamped and land outside that
        // range.
        TOUCH_TOLERANCE = minTolerance + ((maxTolerance - minTolerance)*smoothness)/100;
    }

    public int getSmoothness() {
        // Inverse of setSmoothness, truncated by the int cast, so a set/get round trip can come
        // back one lower.
        return (int) (((TOUCH_TOLERANCE - minTolerance)/(maxTolerance - minTolerance))*100);
    }

    private static final float maxTolerance = commonFuncs.dpToPx(12);
    //touch will start a curve
    private void touch_start(float x, float y) {
        // The new record becomes the last one, so the getCurrPath calls below operate on its fresh
        // path.
        drawings.add(new drawing(currBlur, currColor, currDashed, currFill,currNeon, new Path(),currStrokeWidth,currPenType, x, y));
        if(getCurrPath()!=null) {
            getCurrPath().reset();
            getCurrPath().moveTo(x, y);
            mX = x;
            mY = y;
        }
    }

    public void setCurrPenType(PenType pt) {
        currPenType = pt;
    }

    private static final float MAXP = 0.75f;
    private static final float MINP = 0.25f;
    /**
     * Each accepted move adds a curve ending at the midpoint between the previous and new point,
     * using the previous point as control; e.g. previous (0,0), move to (10,4), tolerance 3 gives
     * quadTo(0,0,5,2) and mX,mY become (10,4).
     */
    private void touch_move(float x, float y) {
        if(getCurrPath()!=null) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {


                getCurrPath().quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);


                mX = x;
                mY = y;
            }
        }
    }

    //finish the curve at this point
    private void touch_up() {
        if(getCurrPath()!=null) {
            getCurrPath().lineTo(mX, mY);
        }
        if(getCurrDrawing()!=null) {
            getCurrDrawing().doneDrawing();
        }
    }

    private Path getCurrPath() {
        return ((drawings)!=null && !drawings.isEmpty()) ? drawings.getLast().getPath() : null ;
    }

    private drawing getCurrDrawing() {
        return ((drawings)!=null && !drawings.isEmpty()) ? drawings.getLast() : null ;
    }

    Paint pntEraser, pntEraserBorder;

    public int getCurrStrokeWidth() {
        return currStrokeWidth;
    }
    public DrawingPanel(Context c, int color, int strokeWidth) {
        super(c);

        currColor = color;
        currStrokeWidth = strokeWidth;
        // Software rendering lets the BlurMaskFilter used for blur and neon show, since hardware
        // acceleration ignores mask filters on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);

        setFocusable(true);
        setFocusableInTouchMode(true);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(color);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Only an initial value; onDraw sets the width again for every record.
        mPaint.setStrokeWidth(0+strokeWidth);

        pntEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntEraser.setColor(Color.argb(180, 255, 255, 255));

        pntEraserBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntEraserBorder.setColor(Color.argb(64, 0, 0, 0));
        pntEraserBorder.setStyle(Paint.Style.STROKE);
    }

    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL; it only controls the eraser cursor.
     */
    boolean isDrawing = false;

    /**
     * Raw, unsnapped coordinates of the latest touch event, used for the eraser cursor.
     */
    float currX, currY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        currX = event.getX();
        currY = event.getY();
        // Actions other than these four hit no case and are still consumed by the final return.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(currX, currY);
                isDrawing = true;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // only the moves are snapped, the start point stays where the finger went down
                touch_move(MainActivity.helperClass.snapPosX(currX,false), MainActivity.helperClass.snapPosY(currY,false));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // touch_up must run before the redraw so a fill record is drawn filled instead of
                // as an outline.
                touch_up();
                isDrawing = false;
                MainActivity.helperClass.motionActionUp();
                invalidate();
                break;
        }

        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    public int getCurrColor() {
        return currColor;
    }

    public int getCurrBlur() {
        return currBlur;
    }

    public boolean isCurrDashed() {
        return currDashed;
    }

    public boolean isCurrFill() {
        return currFill;
    }

    public boolean isCurrNeon() {
        return currNeon;
    }

    public void setCurrBlur(int currBlur) {
        this.currBlur = currBlur;
    }

    public void setCurrDashed(boolean currDashed) {
        this.currDashed = currDashed;
    }

    public void setCurrFill(boolean currFill) {
        this.currFill = currFill;
    }

    public void setCurrNeon(boolean currNeon) {
        this.currNeon = currNeon;
    }

    public void setCurrStrokeWidth(int currStrokeWidth) {
        this.currStrokeWidth = currStrokeWidth;
    }

    //undo the last curve
    public void undo() {
        // The newest record goes even if it is the stroke still in progress; the view redraws even
        // when nothing was removed.
        if (!drawings.isEmpty())
            drawings.removeLast();
        invalidate();
    }



    public void setCurrColor(int currColor) {
        this.currColor = currColor;
    }

    public enum PenType { default_pen, eraser}


    private Paint mPaint;

    /**
     * Only smoothness and pen type are reset; color, width, blur, dashed, fill and neon keep their
     * values.
     */
    public void restoreOptions() {
        TOUCH_TOLERANCE = DEFAULT_TOUCH_TOLERANCE;
        currPenType = PenType.default_pen;
    }
}
