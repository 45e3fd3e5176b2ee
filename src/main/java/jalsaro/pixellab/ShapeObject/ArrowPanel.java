/*
 * An Android view for interactively drawing and styling an arrow, built from three paths: a start
 * head, a middle bar and an end head. Touch drags move the start, middle or end point and mark the
 * paths dirty. onDraw rebuilds only the dirty paths, refreshes the fill and stroke paints (with
 * gradient shaders sized to the paths' bounds), then draws stroke, fill and, outside render mode,
 * the handles. initiate either applies a default style or restores one from the edited shape's
 * bundle, and toBundle/fromBundle save and restore geometry as fractions of the container size.
 * Arrow heads are interchangeable strategy objects identified by their index in
 * ArrowHead.subclasses.
 */
package jalsaro.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrowPanel extends View {

    public FillInfo fillOptions;
    /**
     * Set to true by any handle drag and reset by initiate, so callers can tell whether the user
     * moved the arrow since it was opened.
     */
    public boolean changedGeometry;
    public ShapeComponent editShapeReference;

    public static final int defaultMiddleSize = (int) commonFuncs.dpToPx(7);
    public static final int defaultArrowMultiplier = 2;

    PointF start = new PointF();
    PointF end = new PointF();
    PointF middle = new PointF();

    /**
     * Size of the middle bar in pixels; both arrow head sizes derive from it through the
     * multipliers below.
     */
    float middleSize = defaultMiddleSize;
    float beginArrowMultiplier = defaultArrowMultiplier, endArrowMultiplier = defaultArrowMultiplier;
    float handleRad = commonFuncs.dpToPx(6);

    Paint pntHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntHandlesStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    Paint pntArrow = new Paint(Paint.ANTI_ALIAS_FLAG), pntArrowStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path startPath = new Path(), middlePath = new Path(), endPath = new Path();
    ArrowHead endArrowHead = new ArrowHead2(), startArrowHead = new ArrowHead1();

    /**
     * Toggled only around the offscreen draw in getBitmapFromBezierPanel.
     */
    boolean renderMode = false; //on render out, don't draw handles
    PointF origin = new PointF(), farthest = new PointF(100, 100);
    boolean needUpdateMiddle = true, needUpdateStart = true, needUpdateEnd = true; //do we need to update the various paths?
    /**
     * The point object currently being dragged (start, end or middle), or null when no handle was
     * hit on ACTION_DOWN.
     */
    PointF dragged = null;
    float dx = 0, dy = 0, prevX = 0, prevY = 0;
    RectF PathBounds = new RectF();
    public int fillAlpha = 100, strokeAlpha = 50;

    public ArrowPanel(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //handles
        pntHandles.setColor(Color.WHITE);
        pntHandlesStroke.setColor(Color.argb(160, 0, 0, 0));
        pntHandlesStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        pntHandlesStroke.setStrokeWidth(commonFuncs.dpToPx(2));
        //arrow paths
        pntArrow.setStyle(Paint.Style.FILL);
        pntArrowStroke.setStyle(Paint.Style.STROKE);
    }

    public void prepareEdit(ShapeComponent shapeReference) {
        editShapeReference = shapeReference;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                prevX = x;
                prevY = y;
                dx = 0;
                dy = 0;
                // Hit-tests the touch against the handle points within four handle radii (24dp
                // with the default 6dp radius); the middle point is grabbable even though
                // drawHandles never draws a circle for it.
                dragged = commonFuncs.getSelected(x, y, handleRad * 4, middle, start, end, middle);
                break;
            case MotionEvent.ACTION_MOVE:
                dx = x - prevX;
                dy = y - prevY;
                prevX = x;
                prevY = y;

                if (dragged != null) {
                    // The dragged point moves by the finger delta, passed through the helper's X
                    // and Y snap functions.
                    dragged.set(MainActivity.helperClass.snapPosX(dragged.x + dx, true), MainActivity.helperClass.snapPosY(dragged.y + dy, true));
                    // Dragging the middle translates the whole arrow: start and end shift by the
                    // raw delta, so the arrow keeps its length and angle.
                    if (dragged == middle) {
                        end.set(end.x + dx, end.y + dy);
                        start.set(start.x + dx, start.y + dy);
                    } else
                        middle = commonFuncs.pointAlongSegment(start, end, .5f);
                    //indicate that we need to update the paths
                    needUpdateMiddle = true;
                    needUpdateStart = true;
                    needUpdateEnd = true;
                    changedGeometry = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MainActivity.helperClass.motionActionUp();
                dragged = null;
                break;
        }
        // Always consumes the event so this view keeps receiving the MOVE and UP events of the
        // gesture.
        return true;
    }

    /**
     * Recomputes PathBounds only for gradient fills or strokes, since plain colors need no shader
     * bounds.
     */
    void computeBounds() {
        // While any dirty flag is set the paths are stale, so the old bounds are kept; onDraw runs
        // updatePaths first, which clears the flags before this is reached.
        if (needUpdateEnd || needUpdateStart || needUpdateMiddle)
            return;
        if (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT || fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT) {
            PathBounds.set(0, 0, 0, 0);
            commonFuncs.computePathsBounds(PathBounds, startPath, middlePath, endPath);
        }
    }

    private void updatePaint() {
        computeBounds();

        if (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT)
            pntArrow.setShader(fillOptions.getFill_gradient().getShader(PathBounds));
        else {
            pntArrow.setShader(null);
            pntArrow.setColor(fillOptions.getFill_color());
        }
        // Alpha values are percentages 0–100 scaled to 0–255, e.g. fillAlpha 50 gives (int)(127.5)
        // = 127.
        pntArrow.setAlpha((int) (2.55 * fillAlpha));

        if (fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT)
            pntArrowStroke.setShader(fillOptions.getStroke_gradient().getShader(PathBounds));
        else {
            pntArrowStroke.setShader(null);
            pntArrowStroke.setColor(fillOptions.getStroke_color());
        }
        pntArrowStroke.setAlpha((int) (2.55 * strokeAlpha));
        pntArrowStroke.setStrokeWidth(fillOptions.getStroke_width());
    }

    /**
     * Rebuilds each path only if its dirty flag is set, then clears all three flags; computeBounds
     * depends on the flags being cleared here.
     */
    void updatePaths() {
        //update the middle segment
        if (needUpdateMiddle) {
            middlePath.reset();
            // s1 and s2 lie on the start–end line, offset by middleSize from each end, and are
            // used to build the corners of the bar.
            PointF s1 = commonFuncs.pointAlongSegment(start, end, 1, middleSize), s2 = commonFuncs.pointAlongSegment(end, start, 1, middleSize);
            // Rotating by ±90 degrees produces points on either side of the line, giving the bar a
            // width tied to middleSize.
            PointF t1 = commonFuncs.rotateAroundDegrees(s1, end, 90), t2 = commonFuncs.rotateAroundDegrees(s1, end, -90);
            PointF t3 = commonFuncs.rotateAroundDegrees(s2, start, 90), t4 = commonFuncs.rotateAroundDegrees(s2, start, -90);
            //slide them a bit further along their baselines
            commonFuncs.translatePointAlongVector(t1, start, end, 1);
            commonFuncs.translatePointAlongVector(t2, start, end, 1);
            commonFuncs.translatePointAlongVector(t3, end, start, 1);
            commonFuncs.translatePointAlongVector(t4, end, start, 1);
            // The four corners form one closed quadrilateral spanning from near start to near end.
            middlePath.moveTo(t1.x, t1.y);
            middlePath.lineTo(t2.x, t2.y);
            middlePath.lineTo(t3.x, t3.y);
            middlePath.lineTo(t4.x, t4.y);
            middlePath.close();
        }
        //update the arrow ends if required
        if (needUpdateEnd) {
            // The end head's tip point lies on the start–end line at middleSize from end, or
            // endArrowMultiplier times middleSize if the head is adjustable; with the default
            // multiplier 2 and 7dp size that is 14dp.
            endArrowHead.getPath(endPath, end, commonFuncs.pointAlongSegment(start, end, 1, endArrowHead.isAdjustableSize() ? endArrowMultiplier * middleSize : middleSize));
        }
        if (needUpdateStart) {
            // Same construction for the start head, measured from start back toward end with
            // beginArrowMultiplier.
            startArrowHead.getPath(startPath, start, commonFuncs.pointAlongSegment(end, start, 1, startArrowHead.isAdjustableSize() ? beginArrowMultiplier * middleSize : middleSize));
        }

        needUpdateMiddle = false;
        needUpdateEnd = false;
        needUpdateStart = false;
    }

    /**
     * Changing the base size invalidates all three paths because both heads scale with it.
     */
    public void setArrowSize(int size) {//arrow size can be updated globally; after that's done, we need to update paths etc
        middleSize = size;
        needUpdateMiddle = true;
        needUpdateEnd = true;
        needUpdateStart = true;
        invalidate();
    }

    public void setBeginArrowMultiplier(float arrowSize) {
        beginArrowMultiplier = arrowSize;
        needUpdateStart = true;
        invalidate();
    }

    public void setEndArrowMultiplier(float arrowSize) {
        endArrowMultiplier = arrowSize;
        needUpdateEnd = true;
        invalidate();
    }

    /**
     * The listener is notified before the field changes, so it receives the new head while
     * startArrowHead still holds the old one.
     */
    public void setStartArrowHead(ArrowHead arrowHead) {
        if (listener != null)
            listener.startChanged(arrowHead);
        startArrowHead = arrowHead;
        needUpdateStart = true;
        invalidate();
    }

    public void setEndArrowHead(ArrowHead arrowHead) {
        if (listener != null)
            listener.endChanged(arrowHead);
        endArrowHead = arrowHead;
        needUpdateEnd = true;
        invalidate();
    }

    private void drawPaths(Canvas c, Paint pnt) {
        c.drawPath(startPath, pnt);
        c.drawPath(middlePath, pnt);
        c.drawPath(endPath, pnt);
    }

    Path tmpPath;

    /**
     * Merges the three current paths into a new path; WINDING fill makes overlapping regions, such
     * as a head over the bar's end, fill once instead of leaving holes.
     */
    public Path constructFinalPath() {
        tmpPath = new Path();
        tmpPath.setFillType(Path.FillType.WINDING);
        tmpPath.addPath(startPath);
        tmpPath.addPath(middlePath);
        tmpPath.addPath(endPath);
        return tmpPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paths must be rebuilt before updatePaint, because gradient shaders take their bounds
        // from the fresh paths.
        updatePaths();
        updatePaint();
        // The stroke is drawn first and the fill on top, so the fill covers the inner half of the
        // stroke; a zero width skips the stroke pass.
        if (fillOptions.getStroke_width() > 0)
            drawPaths(canvas, pntArrowStroke);
        drawPaths(canvas, pntArrow);
        if (!renderMode) {
            // Handles are drawn twice: first with the 2dp dark fill-and-stroke paint, then in
            // white at the same radius, leaving a dark outline around a white dot.
            drawHandles(canvas, pntHandlesStroke);
            drawHandles(canvas, pntHandles);
        }
    }

    public void drawHandles(Canvas canvas, Paint p) {
        canvas.drawCircle(start.x, start.y, handleRad, p);
        canvas.drawCircle(end.x, end.y, handleRad, p);
    }

    /**
     * Restores the edited shape's visibility and drops both the shape reference and the listener,
     * so later head changes notify no one.
     */
    public void clearMe() {
        if (editShapeReference != null)
            editShapeReference.unhideTemp();
        editShapeReference = null;
        listener = null;
    }

    /**
     * Resets sizes, heads and colors to defaults: white fill, dark stroke of 3dp with round caps,
     * end head ArrowHead2 and plain start ArrowHead1.
     */
    private void initDefaultStyle() {
        middleSize = defaultMiddleSize;
        beginArrowMultiplier = defaultArrowMultiplier;
        endArrowMultiplier = defaultArrowMultiplier;
        endArrowHead = new ArrowHead2();
        startArrowHead = new ArrowHead1();
        fillOptions = new FillInfo(unifiedColor_selector.TYPE_COLOR, Color.WHITE, new GradientMaker.GradientFill(), unifiedColor_selector.TYPE_COLOR, Color.parseColor("#212121"), new GradientMaker.GradientFill(), commonFuncs.dpToPxInt(3), Paint.Cap.ROUND);
        // Posted so it runs after layout, when getWidth and getHeight are known.
        post(new Runnable() {
            @Override
            public void run() {
                farthest.set(getWidth(), getHeight());
                // Start, middle and end sit at fractions 0.4, 0.5 and 0.6 of the diagonal between
                // the view's corner and its origin, so middle lands at the view's center.
                start.set(commonFuncs.pointAlongSegment(farthest, origin, .4f));
                middle.set(commonFuncs.pointAlongSegment(farthest, origin, .5f));
                end.set(commonFuncs.pointAlongSegment(farthest, origin, .6f));
                needUpdateMiddle = needUpdateStart = needUpdateEnd = true;
                invalidate();
                // The view was made invisible in initiate and is shown only once the points have
                // real positions.
                setVisibility(VISIBLE);
            }
        });
    }

    OnArrowListener listener;

    public void initiate(OnArrowListener listener) {
        // Hidden until the posted positioning runnable in initDefaultStyle or fromBundle makes it
        // visible again.
        setVisibility(INVISIBLE);
        if (editShapeReference == null || editShapeReference.arrowDataBundle == null)
            initDefaultStyle();
        else
            fromBundle(editShapeReference.arrowDataBundle);

        // The listener is set after styling and then told the current heads, so its UI reflects
        // the restored or default heads.
        this.listener = listener;
        if (listener != null)
            listener.startChanged(startArrowHead);
        if (listener != null)
            listener.endChanged(endArrowHead);

        // Cleared last so the setup above does not count as a user edit.
        changedGeometry = false;
    }

    /**
     * Renders the view into a bitmap scaled by the given factor, e.g. a 200×100 view at scale 3
     * gives a 600×300 bitmap; renderMode is raised around draw so no handles appear.
     */
    public Bitmap getBitmapFromBezierPanel(int scale) throws Exception {
        Rect r = new Rect(0, 0, getWidth(), getHeight());
        Bitmap bmp = Bitmap.createBitmap(r.width() * scale, r.height() * scale, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.scale(scale, scale);
        c.translate(-1 * r.left, -1 * r.top);
        renderMode = true;//don't draw handles
        draw(c);
        renderMode = false;
        return bmp;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change marks every path dirty so the next draw rebuilds them.
        needUpdateMiddle = needUpdateStart = needUpdateEnd = true;
    }

    public void setFillOpacity(int opac) {
        fillAlpha = opac;
        invalidate();
    }

    /**
     * For plain colors the color's own alpha becomes the fill opacity percentage, e.g. alpha 128
     * gives (int)(128 × 100/255) = 50; gradients reset opacity to 100.
     */
    public void setFill(int type, int newColor, GradientMaker.GradientFill fill) {
        if (type == unifiedColor_selector.TYPE_COLOR)
            fillAlpha = (int) (Color.alpha(newColor) * (100 / 255f));
        else
            fillAlpha = 100;
        fillOptions.setFill_color(newColor);
        fillOptions.setFill_gradient(fill);
        fillOptions.setFill_type(type);
        invalidate();
    }

    public void setStrokeWidth(int w) {
        fillOptions.setStroke_width(w);
        invalidate();
    }

    public void setStrokeOpacity(int opac) {
        strokeAlpha = opac;
        invalidate();
    }

    /**
     * Same opacity rule as setFill, applied to the stroke.
     */
    public void setStroke(int type, int newColor, GradientMaker.GradientFill fill) {
        if (type == unifiedColor_selector.TYPE_COLOR)
            strokeAlpha = (int) (Color.alpha(newColor) * (100 / 255f));
        else
            strokeAlpha = 100;
        fillOptions.setStroke_color(newColor);
        fillOptions.setStroke_gradient(fill);
        fillOptions.setStroke_type(type);
        invalidate();
    }

    public abstract static class ArrowHead {
        /**
         * Array order defines each head's saved id: toBundle stores the index and fromBundle
         * instantiates by it, so reordering or removing entries changes which head saved arrows
         * load with.
         */
        static Class[] subclasses = {ArrowHead1.class, ArrowHead2.class, ArrowHead3.class, ArrowHead4.class, ArrowHead5.class, ArrowHead6.class, ArrowHead7.class};

        /**
         * Resets the destination first; when base and tip coincide there is no direction to build
         * from, so the path stays empty.
         */
        public void getPath(Path destination, PointF baseOrigin, PointF pointerTip) {
            destination.reset();
            if (baseOrigin.x == pointerTip.x && baseOrigin.y == pointerTip.y) return;
            doShapeSpecific(destination, baseOrigin, pointerTip);
        }

        protected abstract void doShapeSpecific(Path destination, PointF baseOrigin, PointF pointerTip);//assume destinationPath is already reset

        /**
         * Adjustable heads are sized by middleSize times their multiplier; non-adjustable ones use
         * middleSize alone.
         */
        public boolean isAdjustableSize() {
            return true;
        }

        // Draws this arrow head onto the given canvas with the given paint; for preview stuff
        public void draw(Canvas canvas, Paint pnt, PointF center, float size) {
            // Draw a stick
            RectF r = new RectF(0, 0, 0.3f * size, 0.7f * size);
            // The preview stick is 0.3×size wide and 0.7×size tall, centered 0.2×size below
            // center; at size 100 that is a 30×70 rectangle centered 20 px down.
            r.offset(center.x - r.centerX(), center.y + 0.2f * size - r.centerY());
            canvas.drawRect(r, pnt);

            // Now draw an arrow
            Path path = new Path();
            // The head's tip is placed 0.4×size above center for adjustable heads or 0.15×size
            // otherwise, and the whole head is then shifted up by 0.1×size.
            getPath(path, center, new PointF(center.x, center.y - (isAdjustableSize() ? 0.4f : 0.15f) * size));
            path.offset(0, -0.1f * size);
            canvas.drawPath(path, pnt);
        }
    }

    /**
     * Just a simple line arrow
     */
    public static class ArrowHead1 extends ArrowHead {
        @Override
        public final boolean isAdjustableSize() {
            // With an empty path and no size adjustment, this head leaves only the bar, ending at
            // middleSize from the point.
            return false;
        }

        @Override
        protected void doShapeSpecific(Path destination, PointF baseOrigin, PointF pointerTip) {
            // Nothing
        }
    }

    public static class ArrowHead2 extends ArrowHead {
        @Override
        protected void doShapeSpecific(Path m_p, PointF m_o, PointF pointerTip) {
            //take the two points rotated
            PointF t1 = commonFuncs.rotateAroundDegrees(pointerTip, m_o, 90), t2 = commonFuncs.rotateAroundDegrees(pointerTip, m_o, -90);
            m_p.moveTo(t1.x, t1.y);
            m_p.lineTo(pointerTip.x, pointerTip.y);
            m_p.lineTo(t2.x, t2.y);
            m_p.close();
        }
    }

    public static class ArrowHead3 extends ArrowHead {
        @Override
        protected void doShapeSpecific(Path m_p, PointF o, PointF pointerTip) {
            // A circle centered on the base point, with radius equal to the base-to-tip distance.
            float rad = commonFuncs.dist(o, pointerTip);
            m_p.addCircle(o.x, o.y, rad, Path.Direction.CCW);
        }
    }

    public static class ArrowHead4 extends ArrowHead {
        @Override
        protected void doShapeSpecific(Path m_p, PointF o, PointF pointerTip) {
            // Rotating the tip by 45 degrees and then by three further 90-degree steps around the
            // base gives the four corners of a square turned 45 degrees from the tip direction.
            PointF l1 = commonFuncs.rotateAroundDegrees(pointerTip, o, 45), l2 = commonFuncs.rotateAroundDegrees(l1, o, 90),
                    l3 = commonFuncs.rotateAroundDegrees(l2, o, 90), l4 = commonFuncs.rotateAroundDegrees(l3, o, 90);
            m_p.moveTo(l1.x, l1.y);
            m_p.lineTo(l2.x, l2.y);
            m_p.lineTo(l3.x, l3.y);
            m_p.lineTo(l4.x, l4.y);
            m_p.close();
        }
    }

    public static class ArrowHead5 extends ArrowHead {
        @Override
        protected void doShapeSpecific(Path m_p, PointF o, PointF pointerTip) {
            // Unlike ArrowHead4, the first corner is the tip itself, so the square stands as a
            // diamond with one vertex pointing along the arrow.
            PointF l1 = new PointF(pointerTip.x, pointerTip.y), l2 = commonFuncs.rotateAroundDegrees(l1, o, 90),
                    l3 = commonFuncs.rotateAroundDegrees(l2, o, 90), l4 = commonFuncs.rotateAroundDegrees(l3, o, 90);
            m_p.moveTo(l1.x, l1.y);
            m_p.lineTo(l2.x, l2.y);
            m_p.lineTo(l3.x, l3.y);
            m_p.lineTo(l4.x, l4.y);
            m_p.close();
        }
    }

    public static class ArrowHead6 extends ArrowHead {
        @Override
        protected void doShapeSpecific(Path m_p, PointF o, PointF pointerTip) {
            //add elbow
            PointF e = commonFuncs.pointAlongSegment(o, pointerTip, -1);
            // e1/e2 and their copies e3/e4 sit at parameters 1.8 and 2.2 along the base–e segment;
            // rotating them by +90 and -90 degrees around e places pairs on both sides.
            PointF e1 = commonFuncs.pointAlongSegment(o, e, 1.8f), e2 = commonFuncs.pointAlongSegment(o, e, 2.2f),
                    e3 = new PointF(e1.x, e1.y), e4 = new PointF(e2.x, e2.y);
            e1 = commonFuncs.rotateAroundDegrees(e1, e, 90);
            e2 = commonFuncs.rotateAroundDegrees(e2, e, 90);
            e3 = commonFuncs.rotateAroundDegrees(e3, e, -90);
            e4 = commonFuncs.rotateAroundDegrees(e4, e, -90);
            // The outline goes tip, one side pair, base, other side pair and closes back to the
            // tip.
            m_p.moveTo(pointerTip.x, pointerTip.y);
            m_p.lineTo(e2.x, e2.y);
            m_p.lineTo(e1.x, e1.y);
            m_p.lineTo(o.x, o.y);
            m_p.lineTo(e3.x, e3.y);
            m_p.lineTo(e4.x, e4.y);
            m_p.close();
        }
    }

    public static class ArrowHead7 extends ArrowHead {
        @Override
        public final boolean isAdjustableSize() {
            return false;
        }

        @Override
        protected void doShapeSpecific(Path m_p, PointF o, PointF pointerTip) {
            // The side points are pushed toward the tip by twice the base-to-tip distance, making
            // the head's sides longer than its base width.
            final float size = 2;
            float baseDepth = commonFuncs.dist(o, pointerTip);

            //take the two points rotated
            PointF t1 = commonFuncs.rotateAroundDegrees(pointerTip, o, 90), t2 = commonFuncs.rotateAroundDegrees(pointerTip, o, -90);
            PointF t3 = new PointF(t1.x, t1.y), t4 = new PointF(t2.x, t2.y);
            commonFuncs.translatePointAlongVector(t3, o, pointerTip, baseDepth * size);
            commonFuncs.translatePointAlongVector(t4, o, pointerTip, baseDepth * size);

            // An open polyline from one base corner to the tip and back to the other base corner;
            // unlike ArrowHead2, no close() is called.
            m_p.moveTo(t1.x, t1.y);
            m_p.lineTo(t3.x, t3.y);
            m_p.lineTo(pointerTip.x, pointerTip.y);
            m_p.lineTo(t4.x, t4.y);
            m_p.lineTo(t2.x, t2.y);
        }
    }

    public interface OnArrowListener {
        void startChanged(ArrowHead head);

        void endChanged(ArrowHead head);
    }

    public Bundle toBundle() {
        Bundle bnd = new Bundle();
        // Positions and middleSize are stored relative to the container size so they survive a
        // change in container dimensions.
        int w = MainActivity.helperClass.getContainerWidth(), h = MainActivity.helperClass.getContainerHeight();
        bnd.putBundle("amVtWE", fillOptions.toBundle());
        bnd.putStringArrayList("7fQv5", getPositions(w, h));
        // Multipliers are stored as integer percentages, e.g. 2.0 becomes 200; fromBundle divides
        // by 100 and defaults to 200 when absent.
        bnd.putInt("KIo9", (int) (endArrowMultiplier * 100));
        bnd.putInt("eP5VGFx", (int) (beginArrowMultiplier * 100));
        // Stored as a fraction of container width, e.g. 21 px in a 1000 px container gives
        // "0.021"; fromBundle multiplies by the current width.
        bnd.putString("Hhkf80", String.valueOf(middleSize / w));
        bnd.putInt("tZP1b", getIdFromArrowHead(endArrowHead));
        bnd.putInt("OgjZ25L5", getIdFromArrowHead(startArrowHead));
        bnd.putInt("W1Ma0Tw", strokeAlpha);
        bnd.putInt("hXt84b", fillAlpha);
        return bnd;
    }

    public void fromBundle(Bundle b) {
        int w = MainActivity.helperClass.getContainerWidth(), h = MainActivity.helperClass.getContainerHeight();
        // Restores the style fields immediately, while point positions are deferred to the posted
        // runnable below.
        endArrowMultiplier = b.getInt("KIo9", 200) / 100f;
        beginArrowMultiplier = b.getInt("eP5VGFx", 200) / 100f;
        middleSize = Float.parseFloat(b.getString("Hhkf80")) * w;
        endArrowHead = getArrowHeadById(b.getInt("tZP1b", 0));
        startArrowHead = getArrowHeadById(b.getInt("OgjZ25L5", 0));
        fillOptions.fromBundle(b.getBundle("amVtWE"));
        strokeAlpha = b.getInt("W1Ma0Tw", 100);
        fillAlpha = b.getInt("hXt84b", 255);

        final ArrayList<String> positions = b.getStringArrayList("7fQv5");
        // Posted to run after layout; the points are rebuilt from container-relative fractions,
        // then middle is recomputed as their midpoint before the view is shown.
        post(new Runnable() {
            @Override
            public void run() {
                updatePositions(w, h, positions);
                middle.set(commonFuncs.pointAlongSegment(start, end, .5f));
                needUpdateMiddle = needUpdateStart = needUpdateEnd = true;
                invalidate();
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Returns start and end as four strings x/w, y/h, x/w, y/h, e.g. start (300, 200) in a
     * 1000×800 container gives "0.3" and "0.25".
     */
    private ArrayList<String> getPositions(int w, int h) {
        String[] parts = new String[4];
        parts[0] = String.valueOf(start.x / w);
        parts[1] = String.valueOf(start.y / h);
        parts[2] = String.valueOf(end.x / w);
        parts[3] = String.valueOf(end.y / h);
        List<String> items = Arrays.asList(parts);
        return new ArrayList<>(items);
    }

    private void updatePositions(int w, int h, ArrayList<String> position) {
        // A null list or one without exactly four entries leaves start and end unchanged.
        if (position == null || position.size() != 4) return;
        try {
            // A parse failure on the end values is swallowed after start has already been updated,
            // so start can change while end keeps its old value.
            start.set(Float.parseFloat(position.get(0)) * w, Float.parseFloat(position.get(1)) * h);
            end.set(Float.parseFloat(position.get(2)) * w, Float.parseFloat(position.get(3)) * h);
        } catch (Exception ignore) {
        }
    }

    private ArrowHead getArrowHeadById(int id) {
        try {
            // Ids outside the array, or classes that fail to instantiate, fall back to ArrowHead1.
            return (ArrowHead) ArrowHead.subclasses[id].newInstance();
        } catch (Exception e) {
            return new ArrowHead1();
        }
    }

    /**
     * Returns the head's index in subclasses by exact class match; null or unlisted classes map to
     * 0, which is ArrowHead1.
     */
    private int getIdFromArrowHead(ArrowHead arrowHead) {
        if (arrowHead != null)
            for (int i = 0; i < ArrowHead.subclasses.length; i++)
                if (arrowHead.getClass().equals(ArrowHead.subclasses[i]))
                    return i;
        return 0;
    }

    /**
     * Builds one fresh instance per registered head in id order, so array index i matches saved id
     * i; a failed instantiation is replaced by ArrowHead1.
     */
    public static ArrowHead[] getArrowInstances() {
        ArrowHead[] instances = new ArrowHead[ArrowHead.subclasses.length];
        for (int i = 0; i < instances.length; i++) {
            try {
                instances[i] = (ArrowHead) ArrowHead.subclasses[i].newInstance();
            } catch (Exception e) {
                instances[i] = new ArrowHead1();
            }
        }
        return instances;
    }

    public void init() {

    }
}
