/*
 * An Android overlay view that lets the user drag the four corners of a quadrilateral drawn over a
 * component. setComponentReference suspends the component's rotations, and disable restores them,
 * hides the view and drops the listener. setHandles turns normalized corners into view pixels
 * through a reference rectangle. Each drag move that keeps the diagonals crossing is turned back
 * into normalized corners and passed to the listener, so the five-argument setHandles must run
 * before dragging while a listener is set.
 */
package jalsaro.pixellab.ShapeObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.AbstractComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.commonFuncs;

@SuppressLint("ViewConstructor")
public class PerspectiveTool extends View {

    /**
     * Values stored in dragId to mark which corner is grabbed; -1 means none.
     */
    static int DRAG_HANDLE_1 = 1;
    static int DRAG_HANDLE_2 = 2;
    static int DRAG_HANDLE_3 = 3;
    static int DRAG_HANDLE_4 = 4;

    /**
     * Handles are drawn with a 10dp radius but hit-tested with a 20dp radius, so touches just
     * outside the drawn circle still grab them.
     */
    int handleSize = dpToPixels(10);
    int handleTouchSize = dpToPixels(20);

    int handleDrawColor1 = Color.argb(150, 255, 255, 255);
    int handleDrawColor2 = Color.argb(100, 0, 0, 0);

    /**
     * Current corners in view pixels, in outline order 1-2-3-4; pairs 1-3 and 2-4 are the
     * diagonals.
     */
    PointF point1 = new PointF(10, 10);
    PointF point2 = new PointF(100, 0);
    PointF point3 = new PointF(130, 100);
    PointF point4 = new PointF(10, 120);

    /**
     * Snapshot of the corners taken before each move, used to roll back a rejected move.
     */
    PointF point1tmp = new PointF(10, 10);
    PointF point2tmp = new PointF(100, 0);
    PointF point3tmp = new PointF(130, 100);
    PointF point4tmp = new PointF(10, 120);

    /**
     * Reference rectangle mapping normalized corner values (0 to 1) to pixels and back; the
     * five-argument setHandles stores a copy.
     */
    private RectF relativeArea;

    int dragId = -1;

    PerspectiveToolInterface mInterface = null;

    AbstractComponent componentRef;

    public PerspectiveTool(Context context) {
        super(context);
    }

    /**
     * After this the component reference and listener are null, so later moves report nothing.
     */
    public void disable(){
        setVisibility(GONE);
        if(componentRef != null) {
            if(componentRef instanceof ShapeComponent){
                ((ShapeComponent) componentRef).restoreRotations();
            } else if(componentRef instanceof TextComponent){
                ((TextComponent) componentRef).restoreRotations();
            }
        }
        componentRef = null;
        mInterface = null;
    }

    /**
     * Only ShapeComponent and TextComponent get rotations suspended; any other component is stored
     * unchanged.
     */
    public void setComponentReference(AbstractComponent componentRef){
        this.componentRef = componentRef;
        if(this.componentRef instanceof ShapeComponent){
            ((ShapeComponent) this.componentRef).tempDisableRotations(true, true, false);
        } else if(this.componentRef instanceof TextComponent){
            ((TextComponent) this.componentRef).tempDisableRotations(true, true, false);
        }
    }

    public void setPerspectiveToolInterface(PerspectiveToolInterface in){
        mInterface = in;
    }

    /**
     * Example: area (100,50)-(300,250) and p1 (0.25,0.5) give point1 = (100+0.25*200, 50+0.5*200)
     * = (150,150).
     */
    public void setHandles(PointF p1,PointF p2, PointF p3, PointF p4, RectF relativeArea){
        this.relativeArea = new RectF(relativeArea);
        point1.set(relativeArea.left + (p1.x * relativeArea.width()), relativeArea.top + p1.y * relativeArea.height());
        point2.set(relativeArea.left + (p2.x * relativeArea.width()), relativeArea.top + p2.y * relativeArea.height());
        point3.set(relativeArea.left + (p3.x * relativeArea.width()), relativeArea.top + p3.y * relativeArea.height());
        point4.set(relativeArea.left + (p4.x * relativeArea.width()), relativeArea.top + p4.y * relativeArea.height());
        invalidate();
    }

    /**
     * Reuses the stored relativeArea, so the five-argument overload must have been called first.
     */
    public void setHandles(PointF p1,PointF p2, PointF p3, PointF p4){
        point1.set(relativeArea.left + (p1.x * relativeArea.width()), relativeArea.top + p1.y * relativeArea.height());
        point2.set(relativeArea.left + (p2.x * relativeArea.width()), relativeArea.top + p2.y * relativeArea.height());
        point3.set(relativeArea.left + (p3.x * relativeArea.width()), relativeArea.top + p3.y * relativeArea.height());
        point4.set(relativeArea.left + (p4.x * relativeArea.width()), relativeArea.top + p4.y * relativeArea.height());
        invalidate();
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // build the quadrilateral and fill it
        Path path = new Path();
        path.moveTo(point1.x,point1.y);
        path.lineTo(point2.x,point2.y);
        path.lineTo(point3.x,point3.y);
        path.lineTo(point4.x,point4.y);
        path.close();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Translucent white fill inside the quad, before the border and grid are drawn with the
        // same paint in stroke mode.
        paint.setARGB(60, 255, 255, 255);
        canvas.drawPath(path, paint);

        // draw the border of the quadrilateral
        paint.setStrokeWidth(dpToPixels(1));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(handleDrawColor2);
        canvas.drawPath(path, paint);

        // draw the internal grid lines
        drawGrid(canvas, paint, 6);

        // draw the 4 handles
        drawHandle(canvas, point1);
        drawHandle(canvas, point2);
        drawHandle(canvas, point3);
        drawHandle(canvas, point4);
    }

    /**
     * Splits each edge into num equal steps and joins matching points on opposite edges, giving
     * num-1 lines each way. With num 6, point1 (0,0) and point4 (0,120), the step is (0,20), so
     * the first line starts at (0,20) on edge 1-4 and ends 1/6 along edge 2-3.
     */
    private void drawGrid(Canvas c, Paint paint, int num){
        PointF verticalRel_14 = new PointF((point4.x - point1.x)/num, (point4.y - point1.y)/num);
        PointF verticalRel_23 = new PointF((point3.x - point2.x)/num, (point3.y - point2.y)/num);
        PointF horizontalRel_12 = new PointF((point2.x - point1.x)/num, (point2.y - point1.y)/num);
        PointF horizontalRel_43 = new PointF((point3.x - point4.x)/num, (point3.y - point4.y)/num);
        for(int i = 1; i < num; i++){
            PointF v14 = new PointF((point1.x + verticalRel_14.x * i),(point1.y + verticalRel_14.y * i));
            PointF v23 = new PointF((point2.x + verticalRel_23.x * i),(point2.y + verticalRel_23.y * i));
            PointF h12 = new PointF((point1.x + horizontalRel_12.x * i),(point1.y + horizontalRel_12.y * i));
            PointF h43 = new PointF((point4.x + horizontalRel_43.x * i),(point4.y + horizontalRel_43.y * i));
            c.drawLine(v14.x,v14.y,v23.x,v23.y,paint);
            c.drawLine(h12.x,h12.y,h43.x,h43.y,paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragId = -1;
                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                // Corners are tested from 1 to 4, so where hit squares overlap the lower-numbered
                // corner wins; a touch that misses all keeps dragId at -1 from the last UP.
                if(circleToRect(point1, handleTouchSize, 0).contains(event.getX(), event.getY())){
                    dragId = DRAG_HANDLE_1;
                } else if(circleToRect(point2, handleTouchSize, 0).contains(event.getX(), event.getY())){
                    dragId = DRAG_HANDLE_2;
                } else if(circleToRect(point3, handleTouchSize, 0).contains(event.getX(), event.getY())){
                    dragId = DRAG_HANDLE_3;
                } else if(circleToRect(point4, handleTouchSize, 0).contains(event.getX(), event.getY())){
                    dragId = DRAG_HANDLE_4;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                PointF touchBasedPoint = new PointF();
                touchBasedPoint.set(event.getX(), event.getY());

                // Saved before moving so the whole quad can be restored if the move is rejected.
                point1tmp.set(point1);
                point2tmp.set(point2);
                point3tmp.set(point3);
                point4tmp.set(point4);

                // The grabbed corner jumps to the finger position rather than keeping its offset
                // from where the touch began.
                if(dragId == DRAG_HANDLE_1){
                    point1.x = touchBasedPoint.x;
                    point1.y = touchBasedPoint.y;
                } else if(dragId == DRAG_HANDLE_2){
                    point2.x = touchBasedPoint.x;
                    point2.y = touchBasedPoint.y;
                } else if(dragId == DRAG_HANDLE_3){
                    point3.x = touchBasedPoint.x;
                    point3.y = touchBasedPoint.y;
                } else if(dragId == DRAG_HANDLE_4){
                    point4.x = touchBasedPoint.x;
                    point4.y = touchBasedPoint.y;
                }

                // If the diagonals no longer cross (the quad has folded over or gone concave),
                // every corner is restored, so the handle stays at its last accepted spot.
                if(!validPoly()){
                    point1.set(point1tmp);
                    point2.set(point2tmp);
                    point3.set(point3tmp);
                    point4.set(point4tmp);
                }

                // Inverse of setHandles: pixel (150,150) in the area above gives (0.25,0.5). The
                // listener is called on every move, even one that was rolled back.
                if(mInterface != null){
                    PointF rp1 = new PointF((point1.x - relativeArea.left) / relativeArea.width(), (point1.y - relativeArea.top) / relativeArea.height());
                    PointF rp2 = new PointF((point2.x - relativeArea.left) / relativeArea.width(), (point2.y - relativeArea.top) / relativeArea.height());
                    PointF rp3 = new PointF((point3.x - relativeArea.left) / relativeArea.width(), (point3.y - relativeArea.top) / relativeArea.height());
                    PointF rp4 = new PointF((point4.x - relativeArea.left) / relativeArea.width(), (point4.y - relativeArea.top) / relativeArea.height());
                    mInterface.handlesDragged(rp1,rp2,rp3,rp4);
                }
                invalidate();
                break;
        }
        // Returning true for every event keeps the gesture routed to this view, including moves
        // after a missed DOWN.
        return true;
    }

    /**
     * Accepts the shape when commonFuncs.intersect reports that diagonal 1-3 meets diagonal 2-4.
     */
    private boolean validPoly() {
        //validate poly, Segment1:p1-p3, Segment2:p2-p4
        return (commonFuncs.intersect(point1,point3,point2,point4));
    }

    /**
     * The square bounding the circle, widened on each side by padding; callers here pass 0.
     */
    RectF circleToRect(PointF p, float radius, int padding){
        RectF rect = new RectF(p.x - radius, p.y - radius,p.x + radius, p.y + radius);
        rect.inset(-1 * padding, -1 * padding);
        return rect;
    }

    /**
     * Converts dp to pixels for the current screen density and truncates the result to an int.
     */
    int dpToPixels(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,  getResources().getDisplayMetrics());

    }

    /**
     * One paint shared by all handle draws; drawHandle resets its color, style and width each
     * time.
     */
    Paint handleDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke first, then a fill of the same radius, so the fill covers the inner half of the dark
     * outline.
     */
    void drawHandle(Canvas c, PointF point){
        handleDrawPaint.setColor(handleDrawColor2);
        handleDrawPaint.setStyle(Paint.Style.STROKE);
        handleDrawPaint.setStrokeWidth(dpToPixels(2));
        c.drawCircle(point.x, point.y, handleSize, handleDrawPaint);

        handleDrawPaint.setStyle(Paint.Style.FILL);
        handleDrawPaint.setColor(handleDrawColor1);
        c.drawCircle(point.x, point.y, handleSize, handleDrawPaint);
    }

    /**
     * Receives the corners normalized to relativeArea, in the same 1-4 order that setHandles
     * takes.
     */
    public interface PerspectiveToolInterface{
        void handlesDragged(PointF p1,PointF p2, PointF p3, PointF p4);
    }
}
