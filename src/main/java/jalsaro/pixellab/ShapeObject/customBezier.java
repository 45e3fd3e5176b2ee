/*
 * Keeps an editable path of cubic Bézier segments as a doubly linked list of elements, where each
 * element holds two control points and an anchor and describes the segment that arrives at its
 * anchor from the previous element. Edits such as adding, splitting, removing, dragging, scaling,
 * rotating and loading from strings change the list and then either call updatePath or rebuild the
 * Path directly, and every edit notifies the listener. updatePath either appends the newest
 * segment to the Android Path or rebuilds it from the list. When the contour is closed, the root
 * element's control points describe one extra segment from the tail back to the root. drawPath
 * paints the shape with paints refreshed from FillInfo on every call, while drawPathPoints draws
 * anchors, handles and direction marks on top, sized for the current zoom.
 */
package jalsaro.pixellab.ShapeObject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;
import java.util.Arrays;

import static jalsaro.pixellab.commonFuncs.boolToString;
import static jalsaro.pixellab.commonFuncs.dist;
import static jalsaro.pixellab.commonFuncs.dpToPx;
import static jalsaro.pixellab.commonFuncs.dpToPxInt;
import static jalsaro.pixellab.commonFuncs.getPointOnCurve;
import static jalsaro.pixellab.commonFuncs.isDarkColor;
import static jalsaro.pixellab.commonFuncs.pointAlongSegment;
import static jalsaro.pixellab.commonFuncs.rotateAroundDegrees;
import static jalsaro.pixellab.commonFuncs.stringToBool;

public class customBezier {

    //constants
    public static final int defaultStrokeWidth = dpToPxInt(2);
    //all lengths below in dp, then converted to px before being used in calculations
    private float pointRad = dpToPx(6); //radius of point
    private float controlRad = dpToPx(3); //radius of control point
    private Paint controlPnt;
    private Paint controlPntInverted;
    private Paint controlPntLast;
    private Paint controlPntRest;
    private Paint pntIndicator;
    private Paint handlePnt;
    private Paint handlePntInverted;
    /**
     * The element whose anchor is being edited; handle dragging, splitting and removal all act on
     * it, and null means nothing is selected.
     */
    public cubicToElement selected = null;
    public cubicToList actions = new cubicToList();
    private FillInfo fillOptions;
    Path path = new Path();
    private OnBezierListener listener = null;
    public boolean closedContour = false;
    /**
     * Alpha values in Paint's 0–255 range, applied in updatePaint after the colour because
     * setColor also overwrites a Paint's alpha; close(false) forces the fill alpha back to 0.
     */
    public int fillAlpha = 0;
    public int strokeAlpha = 255;
    /**
     * Set on every geometry change and cleared only in updatePaint after PathBounds is recomputed
     * for a gradient, so bounds are computed only when a gradient needs them.
     */
    public boolean updatedGeometry = true;
    /**
     * Scale is a percentage and rotation is in degrees; scale and rotate apply only the difference
     * from these values, so each call behaves like setting an absolute slider value.
     */
    int currScale = 100;
    int currRot = 0;
    /**
     * The pivot for scale and rotate, taken from the anchors on first use and reused until
     * updatePath sets it back to null.
     */
    PointF center = null;
    public DragTarget currDrag = DragTarget.none;
    public Paint pathFillPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pathStrokePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF PathBounds = new RectF(0, 0, 1, 1);
    /**
     * Reused for every direction-pointer triangle so that drawing does not allocate a new Path for
     * each anchor on each frame.
     */
    private Path directionPath = new Path();
    /**
     * When true, the next updatePath rebuilds the whole Path; when false, it only appends the
     * tail's segment to the existing Path.
     */
    boolean needRecreate = false;

    enum DragTarget {
        prevP, currP, nextP, whole, none
    }

    interface OnBezierListener {
        void pathChanged(customBezier forBezier);
    }

    customBezier(OnBezierListener lstn) {

        listener = lstn;
        //initialize paints
        controlPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        // drawPathPoints restores controlPnt to this same colour after tinting pointers, so the
        // two values must stay in step.
        controlPnt.setColor(Color.argb(100, 0, 0, 0));
        controlPnt.setStrokeWidth(dpToPx(2));
        controlPnt.setStyle(Paint.Style.FILL);

        controlPntInverted = new Paint(controlPnt);

        pntIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntIndicator.setStyle(Paint.Style.STROKE);
        pntIndicator.setStrokeWidth(dpToPx(4));
        pntIndicator.setColor(Color.argb(120, 0, 0, 0));

        controlPntInverted.setStyle(Paint.Style.FILL);
        controlPntInverted.setColor(Color.WHITE);

        controlPnt.setStrokeWidth(dpToPx(2));
        controlPntInverted.setStrokeWidth(dpToPx(2));

        controlPntLast = new Paint(Paint.ANTI_ALIAS_FLAG);
        controlPntLast.setColor(Color.argb(200, 0, 0, 0));

        controlPntRest = new Paint(Paint.ANTI_ALIAS_FLAG);
        controlPntRest.setColor(Color.parseColor("#00bcd4"));

        handlePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePnt.setColor(Color.WHITE);
        handlePnt.setStrokeWidth(dpToPx(1) * 1.5f);

        handlePntInverted = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePntInverted.setColor(Color.argb(80, 0, 0, 0));
        handlePntInverted.setStrokeWidth(dpToPx(3));
        //defaults
        fillOptions = new FillInfo(unifiedColor_selector.TYPE_COLOR, Color.argb(0, 255, 255, 255), new GradientMaker.GradientFill(), unifiedColor_selector.TYPE_COLOR, Color.parseColor("#212121"), new GradientMaker.GradientFill(), defaultStrokeWidth, Paint.Cap.ROUND);

        //set up paints
        pathStrokePnt.setStyle(Paint.Style.STROKE);
        pathStrokePnt.setStrokeCap(Paint.Cap.ROUND);
        pathStrokePnt.setStrokeJoin(Paint.Join.ROUND);
        pathFillPnt.setStrokeCap(Paint.Cap.ROUND);
        pathFillPnt.setStrokeJoin(Paint.Join.ROUND);


    }

    public FillInfo getFillOptions() {
        return fillOptions;
    }

    /**
     * Closing forces the root's control points to be regenerated so that the closing segment joins
     * smoothly; opening drops the fill alpha to 0. updatePath then reopens the contour if it has
     * fewer than two points.
     */
    public void close(boolean fillRequest) {
        closedContour = fillRequest;
        if (closedContour)
            actions.fixLastPoint(true);
        else
            fillAlpha = 0;
        needRecreate = true;
        updatePath();
    }

    /**
     * Every coordinate of every element is shifted by offset in both x and y, so a copy with
     * offset 20 sits 20 px right and 20 px down. Style and closed state are copied, but the
     * selection, scale and rotation counters start fresh.
     */
    public customBezier copy(OnBezierListener lstn, float offset /*offset in px*/) {
        customBezier cpy = new customBezier(lstn);
        cpy.actions = new cubicToList();
        cpy.actions.copyFrom(actions, offset);
        cpy.needRecreate = true;
        cpy.closedContour = closedContour;
        cpy.fillOptions = fillOptions.copy();
        cpy.fillAlpha = fillAlpha;
        cpy.strokeAlpha = strokeAlpha;
        return cpy;
    }

    public int getCurrScale() {
        return currScale;
    }

    public int getCurrRot() {
        return currRot;
    }

    /**
     * The factor is relative to the previous value: moving from 100 to 150 scales by 1.5, and then
     * going to 75 scales by 0.5, which is 0.75 overall, matching 75/100. Each control point and
     * anchor moves along its line from the shared center.
     */
    public void scale(final int newVal) {
        final float factor = (float) newVal / currScale;
        currScale = newVal;

        center = (center == null ? actions.getCenteroid() : center);
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement element) {
                element.setControlPoint1(pointAlongSegment(center, element.getControlP1(), factor));
                element.setControlPoint2(pointAlongSegment(center, element.getControlP2(), factor));
                element.setPoint(pointAlongSegment(center, element.getPoint(), factor));
            }
        });
        // The rebuild is done directly instead of through updatePath so that center stays cached
        // between slider steps; the listener is therefore called here.
        updatePathRecreate();
        if (listener != null)
            listener.pathChanged(customBezier.this);

    }

    public void rotate(final int newVal) {
        // Only the change in angle is applied; for example, going from 30 to 45 rotates every
        // point by 15 degrees about the cached center.
        final int relativeAngle = newVal - currRot;
        currRot = newVal;

        center = (center == null ? actions.getCenteroid() : center);
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement element) {
                element.setControlPoint1(rotateAroundDegrees(element.getControlP1(), center, relativeAngle));
                element.setControlPoint2(rotateAroundDegrees(element.getControlP2(), center, relativeAngle));
                element.setPoint(rotateAroundDegrees(element.getPoint(), center, relativeAngle));
            }
        });

        updatePathRecreate();
        if (listener != null)
            listener.pathChanged(customBezier.this);

    }

    /**
     * With reset, the counters go back to 100 and 0 while the points stay where they are.
     * Otherwise, scale(100) and rotate(0) apply the inverse steps about the same cached center;
     * for example, from scale 150 this applies a factor of 100/150.
     */
    public void commitTransforms(boolean reset) {
        if (reset) {
            currRot = currScale = 100;
            currRot = 0;
        } else {
            //bake current state into transforms
            scale(100);
            rotate(0);
        }
        updatedGeometry = true;
        if (listener != null)
            listener.pathChanged(customBezier.this);
    }

    /**
     * The two default elements are rebuilt from the given centroid and size, and the path still
     * counts as default only if both match some element exactly, coordinate for coordinate.
     */
    public boolean isStillDefault(PointF centeroid, float baseSize) {
        cubicToElement[] defPath = getDefaultElements(centeroid, baseSize);
        return actions.contains(defPath[0]) && actions.contains(defPath[1]);
    }

    public int getSelectedIndex() {
        cubicToElement entry = actions.root;
        while (entry != null) {
            entry = entry.next;
        }
        return -1;
    }

    /**
     * A temporary instance with no listener is marked closed before loading, so any data with two
     * or more points comes back as a closed Path.
     */
    public static Path getPathFromStringArrayList(ArrayList<String> pathArray) {
        customBezier toConstruct = new customBezier(null);
        toConstruct.closedContour = true;
        toConstruct.dataFromStringArrayList(pathArray);
        return toConstruct.getPath();
    }


    public void dataFromStringArrayList(ArrayList<String> pathArray) {
        dataFromStringArrayList(pathArray, 0, 0, 0, 0, 1, 1);
    }


    /**
     * Each coordinate is mapped as (value + offset) * scale + origin; for example, x = 10, offsetX
     * = 5, scaleX = 2 and originX = 100 give 130. Null or empty input returns early and leaves the
     * current list unchanged.
     */
    public void dataFromStringArrayList(ArrayList<String> pathArray, float offsetX, float offsetY, float originX, float originY, float scaleX, float scaleY) {
        if (pathArray == null || pathArray.isEmpty()) return;

        //increment by 6 because format is |cp1x|,|cp1y|,|cp2x|,|cp2y|,|Px|,|Py| in points
        actions.clear();
        // Each group of six strings becomes one element. A list whose size is not a multiple of
        // six ends in an index exception, and a malformed number ends in NumberFormatException.
        for (int i = 0; i < pathArray.size(); i += 6) {
            //use offset to keep same relative control point position
            actions.add(new cubicToElement(
                    (Float.parseFloat(pathArray.get(i)) + offsetX) * scaleX + originX,
                    (Float.parseFloat(pathArray.get(i + 1)) + offsetY) * scaleY + originY,
                    (Float.parseFloat(pathArray.get(i + 2)) + offsetX) * scaleX + originX,
                    (Float.parseFloat(pathArray.get(i + 3)) + offsetY) * scaleY + originY,
                    (Float.parseFloat(pathArray.get(i + 4)) + offsetX) * scaleX + originX,
                    (Float.parseFloat(pathArray.get(i + 5)) + offsetY) * scaleY + originY
            ));
        }
        needRecreate = true;
        updatePath();
    }

    /**
     * Appends six strings per element in the order cp1, cp2, anchor, which is the order
     * dataFromStringArrayList reads back; existing entries in arr are kept.
     */
    public void addToArrayList(final ArrayList<String> arr, boolean absolute) {
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement element) {
                arr.addAll(Arrays.asList(
                        String.valueOf(
                                element.x1), String.valueOf(element.y1),
                        String.valueOf(element.x2), String.valueOf(element.y2),
                        String.valueOf(element.x3), String.valueOf(element.y3)
                ));
            }
        });
    }

    /**
     * The keys written here must match the ones setStyleFromBundle reads; closed state is stored
     * as a string through boolToString.
     */
    Bundle styleToBundle() {
        Bundle data = fillOptions.toBundle();
        data.putString("lAc1", boolToString(closedContour));
        data.putInt("Kzd2", fillAlpha);
        data.putInt("Qs16", strokeAlpha);
        return data;
    }

    /**
     * Only style fields are replaced here; the Path is not rebuilt, so a change to closedContour
     * shows only after the next updatePath.
     */
    customBezier setStyleFromBundle(Bundle data) {
        fillOptions.fromBundle(data);
        fillAlpha = data.getInt("Kzd2");
        strokeAlpha = data.getInt("Qs16");
        closedContour = stringToBool(data.getString("lAc1"));
        return this;
    }

    /**
     * Mask style uses a thin dark-grey stroke, a white fill colour with fill alpha 0, full stroke
     * alpha and a closed contour; like setStyleFromBundle, it does not rebuild the path.
     */
    customBezier setStyleForMask() {
        fillOptions.setStroke_width((int) Math.ceil(dpToPx(1)));
        fillOptions.setStroke_color(Color.DKGRAY);
        fillOptions.setFill_color(Color.WHITE);
        fillAlpha = 0;
        strokeAlpha = 255;
        closedContour = true;
        return this;
    }

    /**
     * A hit is an anchor within a square of half-width 2 * pointRad / zoom around the touch. With
     * zoom capped at 3, this never shrinks below 2/3 of pointRad, for example 4 dp for the 6 dp
     * radius. The first match in list order wins.
     */
    public boolean selectPoint(float x, float y, float zoomFactor) {
        zoomFactor = Math.min(zoomFactor, 3); //limit zoom factor
        cubicToElement cp = actions.getFirst();
        while (cp != null) {
            if (Math.abs(cp.x3 - x) <= pointRad / zoomFactor * 2 && Math.abs(cp.y3 - y) <= pointRad / zoomFactor * 2) {
                selected = cp;
                if (listener != null)
                    listener.pathChanged(customBezier.this);
                return true;
            }
            cp = cp.next;
        }
        return false;
    }

    /**
     * Selection moves to the removed element's next neighbour, or else its previous one. The
     * return value tells the caller whether any points remain.
     */
    public boolean removeSelected() {
        selected = actions.remove(selected);
        needRecreate = true;
        updatePath();
        return !actions.isEmpty();
    }

    /**
     * Drag deltas are in path coordinates. The whole-shape case shifts every coordinate, while the
     * other cases move only the selected anchor or one of its handles, snapping each result
     * through helperClass.
     */
    void dragCurrent(float dx, float dy) {
        if (currDrag == DragTarget.whole) {
            // Snapping is applied to the centroid of the anchors, so the shape moves by whatever
            // delta puts its centroid on a snap position.
            if (MainActivity.helperClass.snapEnabled()) {
                PointF cntroid = actions.getCenteroid();
                dx = MainActivity.helperClass.snapPosX(cntroid.x + dx, true) - cntroid.x;
                dy = MainActivity.helperClass.snapPosY(cntroid.y + dy, true) - cntroid.y;
            }
            final float fdx = dx, fdy = dy;
            actions.iterateAndDo(new CubicAction() {
                @Override
                public void doOn(cubicToElement element) {
                    element.x1 += fdx;
                    element.x2 += fdx;
                    element.x3 += fdx;
                    element.y1 += fdy;
                    element.y2 += fdy;
                    element.y3 += fdy;
                }
            });
            needRecreate = true;
            updatePath();
            return;
        }
        if (selected == null) return;
        switch (currDrag) {
            case currP:
                // The snapped position minus the current one gives the actual step. The anchor,
                // its incoming handle and its outgoing handle all move by that step so the curve's
                // shape around the point is kept. The outgoing handle lives in the next element,
                // or in the root when the tail of a closed contour is dragged.
                float newX = snapX(selected.x3 + dx) - selected.x3, newY = snapY(selected.y3 + dy) - selected.y3;
                selected.x3 += newX;
                selected.y3 += newY;
                if (selected.prev != null || closedContour) {
                    selected.x2 += newX;
                    selected.y2 += newY;
                }
                if (selected.next != null) {
                    selected.next.x1 += newX;
                    selected.next.y1 += newY;
                } else if (closedContour) {
                    actions.root.x1 += newX;
                    actions.root.y1 += newY;
                }
                break;
            case prevP:
                // The incoming handle exists only if a segment arrives at this anchor, which is
                // true when there is a previous element or when the closing segment ends at the
                // root.
                if (selected.prev == null && !closedContour) break;
                selected.x2 = snapX(selected.x2 + dx);
                selected.y2 = snapY(selected.y2 + dy);
                break;
            case nextP:
                // The outgoing handle is the next element's first control point; for the tail of a
                // closed contour, it is the root's first control point, used by the closing
                // segment.
                if (selected.next != null) {
                    selected.next.x1 = snapX(selected.next.x1 + dx);
                    selected.next.y1 = snapY(selected.next.y1 + dy);
                } else if (closedContour) {
                    actions.root.x1 = snapX(actions.root.x1 + dx);
                    actions.root.y1 = snapY(actions.root.y1 + dy);
                }
                break;
        }
        needRecreate = true;
        updatePath();
    }

    private float snapX(float in) {
        return MainActivity.helperClass.snapPosX(in, true);
    }

    private float snapY(float in) {
        return MainActivity.helperClass.snapPosY(in, true);
    }

    public void selectMe() {
        selected = actions.tail;
    }

    public void resetDragTarget() {
        currDrag = DragTarget.none;
    }

    public void setDragWhole() {
        setDragTarget(DragTarget.whole);
    }

    public void setDragTarget(DragTarget in_target) {
        currDrag = in_target;
    }

    /**
     * A click within 2 * pointRad / zoom of the selected anchor drags the anchor. Otherwise, the
     * nearer of the available handles is chosen, and the code falls back to the anchor when
     * neither handle exists.
     */
    public void setDragTarget(float clickPosX, float clickPosY, float zoomFactor) {
        if (selected == null) return;
        PointF mainCntrlPnt = new PointF(selected.x3, selected.y3);
        zoomFactor = Math.min(zoomFactor, 3); //limit zoom factor
        if (Math.abs(mainCntrlPnt.x - clickPosX) < pointRad / zoomFactor * 2 && Math.abs(mainCntrlPnt.y - clickPosY) < pointRad / zoomFactor * 2) {
            currDrag = DragTarget.currP;
        } else {
            PointF prevCntrlPnt, nextCntrlPnt;

            prevCntrlPnt = (selected.prev == null && !closedContour ? null : new PointF(selected.x2, selected.y2));
            nextCntrlPnt = (selected.next == null ? (closedContour ? new PointF(actions.root.x1, actions.root.y1) : null) : new PointF(selected.next.x1, selected.next.y1));

            if (prevCntrlPnt == null && nextCntrlPnt == null)
                currDrag = DragTarget.currP;
            else if (prevCntrlPnt == null)
                currDrag = DragTarget.nextP;
            else if (nextCntrlPnt == null)
                currDrag = DragTarget.prevP;
            else {
                currDrag = (dist(prevCntrlPnt.x, prevCntrlPnt.y, clickPosX, clickPosY) < dist(nextCntrlPnt.x, nextCntrlPnt.y, clickPosX, clickPosY) ?
                        DragTarget.prevP : DragTarget.nextP
                );
            }
        }
    }

    /**
     * The bounds are recomputed only when the geometry has changed and a gradient is in use,
     * because gradient shaders are sized to PathBounds. The bounds are padded by half the stroke
     * width so that the stroke gradient covers the stroke's outer edge.
     */
    private void updatePaint() {
        if (updatedGeometry)
            if (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT || fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT) {
                //recalc and update bounds
                actions.getBounds(PathBounds, getFillOptions().getStroke_width() * 0.5f);
                updatedGeometry = false;
            }
        if (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT)
            pathFillPnt.setShader(fillOptions.getFill_gradient().getShader(PathBounds));
        else {
            pathFillPnt.setShader(null);
            pathFillPnt.setColor(fillOptions.getFill_color());
        }
        pathFillPnt.setAlpha(fillAlpha);
        if (fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT)
            pathStrokePnt.setShader(fillOptions.getStroke_gradient().getShader(PathBounds));
        else {
            pathStrokePnt.setShader(null);
            pathStrokePnt.setColor(fillOptions.getStroke_color());
        }
        pathStrokePnt.setAlpha(strokeAlpha);
        pathStrokePnt.setStrokeWidth(fillOptions.getStroke_width());
        fillOptions.applyCapOnPaint(pathStrokePnt);
        fillOptions.applyCapOnPaint(pathFillPnt);
    }

    /**
     * One segment of the path: x1,y1 and x2,y2 are the control points of the curve arriving at the
     * anchor x3,y3 from the previous element's anchor. On the root, the controls are used only by
     * the closing segment.
     */
    public class cubicToElement {
        public float x1;
        public float y1;
        public float x2;
        public float y2;
        public float x3;
        public float y3;
        public cubicToElement next = null, prev = null;

        /**
         * Adds the same offset to every x and every y, giving a diagonal shift; the links to other
         * elements are not copied.
         */
        public cubicToElement(cubicToElement elem, float offset){
            this(elem.x1 + offset, elem.y1 + offset, elem.x2 + offset, elem.y2 + offset,
                    elem.x3 + offset, elem.y3 + offset);
        }

        public cubicToElement(float cp1x, float cp1y, float cp2x, float cp2y, float Px, float Py) {
            set(cp1x, cp1y, cp2x, cp2y, Px, Py);
        }

        public void set(float cp1x, float cp1y, float cp2x, float cp2y, float Px, float Py) {
            x1 = cp1x;
            y1 = cp1y;
            x2 = cp2x;
            y2 = cp2y;
            x3 = Px;
            y3 = Py;
        }

        public cubicToElement(PointF cp1, PointF cp2, PointF point) {
            this(cp1.x, cp1.y, cp2.x, cp2.y, point.x, point.y);
        }

        PointF getControlP1() {
            return new PointF(x1, y1);
        }


        PointF getPoint() {
            return new PointF(x3, y3);
        }

        PointF getControlP2() {
            return new PointF(x2, y2);
        }

        public void setPoint(PointF point) {
            setPoint(point.x, point.y);
        }


        public void setControlPoint1(PointF cntrl) {
            setControlPoint1(cntrl.x, cntrl.y);
        }

        public void setControlPoint2(PointF cntrl) {
            setControlPoint2(cntrl.x, cntrl.y);
        }

        public void setPoint(float Px, float Py) {
            x3 = Px;
            y3 = Py;
        }

        public void setControlPoint1(float cpx, float cpy) {
            x1 = cpx;
            y1 = cpy;
        }

        public void setControlPoint2(float cpx, float cpy) {
            x2 = cpx;
            y2 = cpy;
        }

        /**
         * Exact float equality on all six coordinates; the links are ignored, and null never
         * matches.
         */
        boolean compare(cubicToElement other) {
            return other != null && x1 == other.x1 && x2 == other.x2 && x3 == other.x3 && y1 == other.y1 && y2 == other.y2 && y3 == other.y3;
        }
    }

    /**
     * An inner class of the bezier, so its elements and its getBounds can read the outer
     * closedContour. root and tail are maintained together by add, remove and clear.
     */
    public class cubicToList {
        cubicToElement root = null;
        cubicToElement tail = null;

        cubicToList() {
        }

        void copyFrom(cubicToList source, float offset /*offset in px*/) {
            if (source.isEmpty()) return;
            cubicToElement itm = source.root;
            while (itm != null) {
                add(new cubicToElement(itm, offset));
                itm = itm.next;
            }
        }

        /**
         * Recurses once per element, so count walks the entire list on every call.
         */
        private int recCount(cubicToElement elem) {
            if (elem == null) return 0;
            return recCount(elem.next) + 1;
        }

        public int count() {
            return recCount(root);
        }

        private void add(float x, float y) {
            add(new cubicToElement(0, 0, 0, 0, x, y));
        }

        /**
         * Appending links the new element after the tail. For an empty list, the element becomes
         * both root and tail.
         */
        private void add(cubicToElement elem) {
            if (isEmpty()) {
                root = elem;
                tail = root;
            } else {
                tail.next = elem;
                elem.prev = tail;
                elem.next = null;
                tail = elem;
            }
        }

        boolean isEmpty() {
            return (tail == null || root == null);
        }

        private cubicToElement getFirst() {
            return root;
        }

        private cubicToElement getLast() {
            return tail;
        }

        void clear() {
            root = tail = null;
        }

        void iterateAndDo(CubicAction x) {
            iterateAndDo(null, x);
        }

        /**
         * Starts after start rather than at it; a null start means begin at root.
         * updatePathRecreate uses this to skip the root, whose controls are not used by any open
         * segment.
         */
        void iterateAndDo(cubicToElement start, CubicAction x) {
            cubicToElement entry = (start != null ? start.next : root);
            while (entry != null) {
                x.doOn(entry);
                entry = entry.next;
            }
        }

        /**
         * Averages only the anchors and ignores the control points; for example, anchors (0,0),
         * (4,0) and (4,2) give (8/3, 2/3). An empty list returns (0,0).
         */
        PointF getCenteroid() {
            float cnt = 0;
            PointF retPt = new PointF();
            cubicToElement entry = root;
            if (root == null) return retPt;
            while (entry != null) {
                retPt.set(retPt.x + entry.x3, retPt.y + entry.y3);
                entry = entry.next;
                ++cnt;
            }
            retPt.set(retPt.x / cnt, retPt.y / cnt);
            return retPt;
        }

        /**
         * Returns the element that should be selected next: the next neighbour if there is one,
         * else the previous one, else null.
         */
        public cubicToElement remove(cubicToElement entry) {
            if (entry == null || isEmpty())
                return null;
            cubicToElement newEntry = entry.next != null ? entry.next : entry.prev;

            if (entry.next != null) {
                // The segment that now runs from prev to next keeps the removed segment's first
                // control point, so the handle leaving prev does not change.
                entry.next.setControlPoint1(entry.x1, entry.y1);
                entry.next.prev = entry.prev;
            } else
                tail = entry.prev;
            if (entry.prev != null) {
                entry.prev.next = entry.next;
            } else
                root = entry.next;
            entry.next = entry.prev = null;
            return newEntry;
        }

        /**
         * Rewrites the root's controls for the closing segment: cp1 is taken at factor 2 along
         * from the tail's incoming handle through the tail anchor, and cp2 the same way from
         * root.next's first control through the root anchor. Without forceSmoothness, this happens
         * only when the checkEquality test on the root's control coordinates passes; roots created
         * by add(x, y) start with all of them at 0. A list of zero or one element is left
         * unchanged.
         */
        void fixLastPoint(boolean forceSmoothness) {
            if (isEmpty() || root == tail) return;
            if (forceSmoothness || commonFuncs.checkEquality(0, root.x1, root.x2, root.y1, root.y2)) {
                PointF cp1, cp2;
                cp1 = pointAlongSegment(new PointF(tail.x2, tail.y2), new PointF(tail.x3, tail.y3), 2);
                cp2 = pointAlongSegment(new PointF(root.next.x1, root.next.y1), new PointF(root.x3, root.y3), 2);
                root.setControlPoint1(cp1.x, cp1.y);
                root.setControlPoint2(cp2.x, cp2.y);
            }
        }

        /**
         * Returns true if any element matches another under compare.
         */
        boolean contains(cubicToElement another) {
            cubicToElement itm = root;
            while (itm != null) {
                if (another.compare(itm)) return true;
                itm = itm.next;
            }
            return false;
        }

        /**
         * Starts from a 2×2 box around the root anchor, grows it over every anchor, and then over
         * each segment's curve extrema measured from the previous anchor. The result is finally
         * padded on all sides; for example, anchors (0,0) and (10,5) with padding 2 give
         * (-3,-3,12,7) when no extrema lie outside.
         */
        public void getBounds(RectF outRect, float diff_actual) {
            cubicToElement itm = root;
            if (root == null) {
                outRect.set(0, 0, 1, 1);
                return;
            }
            outRect.set(root.x3 - 1, root.y3 - 1, root.x3 + 1, root.y3 + 1);
            while (itm != null) {
                outRect.set(Math.min(itm.x3, outRect.left), Math.min(itm.y3, outRect.top), Math.max(itm.x3, outRect.right), Math.max(itm.y3, outRect.bottom));
                itm = itm.next;
            }

            //check other points: function of extremas
            for (itm = root.next; itm != null; itm = itm.next) {
                PointF[] extremas = commonFuncs.findExtremaCubicCurve(new PointF(itm.prev.x3, itm.prev.y3), new PointF(itm.x1, itm.y1), new PointF(itm.x2, itm.y2), new PointF(itm.x3, itm.y3));
                for (PointF extrem : extremas) {
                    outRect.set(Math.min(extrem.x, outRect.left), Math.min(extrem.y, outRect.top), Math.max(extrem.x, outRect.right), Math.max(extrem.y, outRect.bottom));
                }
            }

            // A closed contour adds the segment from the tail back to the root, which is the only
            // case where the root's controls affect the bounds.
            if (closedContour && count() > 1) {
                PointF[] extremas = commonFuncs.findExtremaCubicCurve(new PointF(tail.x3, tail.y3), new PointF(root.x1, root.y1), new PointF(root.x2, root.y2), new PointF(root.x3, root.y3));
                for (PointF extrem : extremas) {
                    outRect.set(Math.min(extrem.x, outRect.left), Math.min(extrem.y, outRect.top), Math.max(extrem.x, outRect.right), Math.max(extrem.y, outRect.bottom));
                }
            }


            outRect.inset(-diff_actual, -diff_actual);

        }
    }

    interface CubicAction {
        void doOn(cubicToElement element);
    }

    /**
     * The stroke is drawn first and the fill over it, and a zero stroke width skips the stroke.
     * The fill is also drawn on open paths, but close(false) sets its alpha to 0.
     */
    public void drawPath(Canvas cnvs) {
        updatePaint();
        if (pathStrokePnt.getStrokeWidth() != 0)
            cnvs.drawPath(path, pathStrokePnt);
        cnvs.drawPath(path, pathFillPnt);
    }

    /**
     * Sizes are divided by the zoom, capped at 3, so markers keep about the same on-screen size.
     * invert divides the radii by a further 1.4 and swaps to the light paints. All four sizes are
     * restored at the end.
     */
    public void drawPathPoints(Canvas canvas, boolean drawHandles, final boolean invert, float zoom) {
        zoom = Math.min(zoom, 3);
        if (actions.isEmpty()) return;
        float originalCntrl = controlRad; //needs to change in multiples of the zoom
        float originalPnt = pointRad; //needs to change in multiples of the zoom
        float originalStrPnt1 = handlePnt.getStrokeWidth(), originalStrPnt2 = handlePntInverted.getStrokeWidth();
        handlePnt.setStrokeWidth(originalStrPnt1/ zoom);
        handlePntInverted.setStrokeWidth(originalStrPnt2/ zoom);
        controlRad /= (invert ? 1.4f :1) * zoom;
        pointRad /= zoom * (!invert ? 1 :1.4f);
        // Handles are drawn only for a selected anchor in a list of more than one element, and
        // only for the sides that actually have a segment, matching the checks in dragCurrent.
        if (drawHandles && selected != null && actions.tail != actions.root) {
            if (selected.prev != null || closedContour) {
                canvas.drawLine(selected.x2, selected.y2, selected.x3, selected.y3, (invert ? handlePnt : handlePntInverted));
                canvas.drawCircle(selected.x2, selected.y2, controlRad, (invert ? controlPntInverted : controlPnt));
            }
            if (selected.next != null) {
                canvas.drawLine(selected.x3, selected.y3, selected.next.x1, selected.next.y1, (invert ? handlePnt : handlePntInverted));
                canvas.drawCircle(selected.next.x1, selected.next.y1, controlRad, (invert ? controlPntInverted : controlPnt));
            } else if (closedContour) {
                canvas.drawLine(selected.x3, selected.y3, actions.root.x1, actions.root.y1, (invert ? handlePnt : handlePntInverted));
                canvas.drawCircle(actions.root.x1, actions.root.y1, controlRad, (invert ? controlPntInverted : controlPnt));
            }
        }
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement element) {
                //draw direction pointers for points which are part of a line
                cubicToElement nxt = null;
                // Direction pointers appear only in invert mode with a selection and more than one
                // point. Each one points from an anchor toward the curve of the following segment,
                // which for the tail of a closed contour is the closing segment.
                if (invert && getCount() > 1 && selected != null) {
                    if(element.next != null)
                        nxt = element.next;
                    else if(closedContour)
                        nxt = actions.root;
                }
                if (nxt != null) {
                    PointF cntr = new PointF(element.x3, element.y3);
                    // Index 4 of getPointOnCurve is the same entry addPointAfterSelected uses as
                    // the new anchor. Here it is taken at t = 0.2, and the tip is placed pointRad
                    // * 2.5 from the anchor in that direction.
                    PointF directPnt= pointAlongSegment(cntr,
                            getPointOnCurve(cntr, new PointF(nxt.x1, nxt.y1), new PointF(nxt.x2, nxt.y2), new PointF(nxt.x3, nxt.y3), 0.2f)[4],
                            0, pointRad * 2.5f);

                    PointF directPntLeft = rotateAroundDegrees(directPnt, cntr, 90);
                    PointF directPntRight = rotateAroundDegrees(directPnt, cntr, -90);
                    // On a light stroke colour the pointer is tinted white, and the shared paint
                    // is set back to its constructor colour right after drawing.
                    if (!isDarkColor(fillOptions.getStroke_color()))
                        controlPnt.setColor(Color.argb(230, 255, 255, 255));
                    canvas.drawPath(getDirectionPointer(directPntLeft, directPnt, directPntRight, directionPath), controlPnt);
                    controlPnt.setColor(Color.argb(100, 0, 0, 0));
                }

                // Anchors are drawn at half size when nothing is selected. In normal mode, the
                // tail also gets a darker inner dot while there is a selection.
                canvas.drawCircle(element.x3, element.y3, pointRad * (selected== null ? (1/2f) : 1), (invert ? controlPntInverted : controlPnt));
                if (!invert && actions.tail == element && selected != null) {
                    //mark last drawn
                    canvas.drawCircle(element.x3, element.y3, pointRad / 1.5f, controlPntLast);
                }
            }
        });
        handlePnt.setStrokeWidth(originalStrPnt1);
        handlePntInverted.setStrokeWidth(originalStrPnt2);
        controlRad = originalCntrl;
        pointRad = originalPnt;

    }

    /**
     * Builds a closed triangle through the three points, reusing the given Path after a reset, or
     * a new one when null is passed.
     */
    private Path getDirectionPointer(PointF pnt1, PointF pnt2, PointF pnt3, Path optPathToUse) {
        optPathToUse = (optPathToUse == null ? new Path() : optPathToUse);
        optPathToUse.reset();
        optPathToUse.moveTo(pnt1.x, pnt1.y);
        optPathToUse.lineTo(pnt2.x, pnt2.y);
        optPathToUse.lineTo(pnt3.x, pnt3.y);
        optPathToUse.close();
        return optPathToUse;
    }

    public Path getPath() {
        return path;
    }

    public int getCount() {
        return actions.count();
    }

    /**
     * In incremental mode, only the tail's segment is appended, which is correct only when the
     * single change since the last call is one point added at the tail, as addPointLast does. The
     * closing segment is emitted only by a full rebuild. Afterwards, the cached pivot and gradient
     * bounds are invalidated and the listener is notified.
     */
    public void updatePath() {
        // A contour with fewer than two points cannot be closed, so it is reopened here before the
        // path is built.
        if (actions.count() < 2) closedContour = false;
        if (needRecreate) {
            updatePathRecreate();
        } else {
            if (!actions.isEmpty()) {
                cubicToElement last = actions.getLast();
                // The first point of an empty Path becomes a moveTo, since there is no segment to
                // draw yet.
                if (path.isEmpty())
                    path.moveTo(last.x3, last.y3);
                else
                    path.cubicTo(last.x1, last.y1, last.x2, last.y2, last.x3, last.y3); //absolute
            }
        }
        needRecreate = false;
        center = null; //Cause to recalcualte center in scaling/rotation upon next call
        updatedGeometry = true;
        if (listener != null) listener.pathChanged(this);
    }

    private void updatePathRecreate() {
        path.reset();
        if (actions.isEmpty()) return;
        path.moveTo(actions.getFirst().x3, actions.getFirst().y3);
        // The root contributes only its anchor as the starting point; each later element adds a
        // cubic segment from the previous anchor.
        actions.iterateAndDo(actions.getFirst(), new CubicAction() {
            @Override
            public void doOn(cubicToElement element) {
                path.cubicTo(element.x1, element.y1, element.x2, element.y2, element.x3, element.y3); //absolute
            }
        });
        if (closedContour) {
            // The root's controls may be regenerated first so that a freshly closed or edited
            // contour gets a smooth closing segment before it is emitted.
            actions.fixLastPoint(false);
            path.cubicTo(actions.root.x1, actions.root.y1, actions.root.x2, actions.root.y2, actions.root.x3, actions.root.y3); //absolute
            path.close();
        }
    }

    /**
     * Splits the segment that leaves the selected anchor at t = 0.5, inserting a new anchor and
     * selecting it. The selection must be non-null. Nothing happens with fewer than two points, or
     * when the tail is selected on an open path and no segment leaves it.
     */
    public void addPointAfterSelected() {
        if (actions.count() < 2) return;
        cubicToElement afterSelected = null;
        if (selected.next == null) {
            if (closedContour)
                afterSelected = actions.root;
        } else
            afterSelected = selected.next;
        if (afterSelected == null) {
            return;
        }
        //get point at half, then add elements
        //change control points for the next one to match new situation
        PointF cntrl1 = new PointF(selected.x3, selected.y3);
        PointF cntrl2 = new PointF(afterSelected.x3, afterSelected.y3);
        // The new element takes entries 0 and 2 as its controls and entry 4 as its anchor, while
        // the following element gets entries 3 and 1, so the two halves replace the original
        // segment.
        PointF[] newPPs = getPointOnCurve(cntrl1, new PointF(afterSelected.x1, afterSelected.y1), new PointF(afterSelected.x2, afterSelected.y2), cntrl2, 0.5f);
        //change newCP
        afterSelected.setControlPoint1(newPPs[3].x, newPPs[3].y);
        afterSelected.setControlPoint2(newPPs[1].x, newPPs[1].y);

        cubicToElement newAction = new cubicToElement
                (new PointF(newPPs[0].x, newPPs[0].y), new PointF(newPPs[2].x, newPPs[2].y), new PointF(newPPs[4].x, newPPs[4].y));
        if (selected.next != null) {
            newAction.next = selected.next;
            selected.next.prev = newAction;
        }
        newAction.prev = selected;
        selected.next = newAction;

        selected = newAction;


        // When the split segment was the closing one, the new element is linked after the old tail
        // and must become the list's tail, with the root's controls now serving the closing
        // segment from it.
        if (selected.next == null) //make new tail
            actions.tail = selected;

        needRecreate = true;
        updatePath();
    }

    /**
     * Refused on a closed contour, since updatePath's incremental mode cannot add a point before
     * the closing segment. The new element becomes the selection, and only its segment is appended
     * to the Path.
     */
    public boolean addPointLast(PointF p) {
        if (closedContour) return false;
        if (actions.tail == null) {
            actions.add(p.x, p.y);
        } else {
            PointF pnt2 = new PointF(actions.tail.x3, actions.tail.y3);
            PointF cp0, cp1;
            // For the second point, both controls lie on the straight line to p, at 15% and 85%,
            // so a segment from (0,0) to (100,0) gets controls (15,0) and (85,0) and looks
            // straight.
            if (actions.tail.prev == null) {
                cp0 = pointAlongSegment(pnt2, p, 0.15f);
                cp1 = pointAlongSegment(pnt2, p, 0.85f);
            } else {
                // For later points, the first control is taken at factor 2 along from the tail's
                // incoming handle through the tail anchor, and the second lies 60% of the way
                // toward p.
                cp0 = pointAlongSegment(new PointF(actions.tail.x2, actions.tail.y2), pnt2, 2);
                cp1 = pointAlongSegment(pnt2, p, 0.6f);
            }
            actions.add(new cubicToElement(cp0, cp1, p));

        }
        selected = actions.tail;
        updatePath();
        return true;
    }

    /**
     * Two elements, with anchors 0.3 * baseSize left and right of the centroid and second-segment
     * controls offset by 0.2 * baseSize. For centroid (100,100) and size 100, this gives anchors
     * (70,100) and (130,100) with controls (90,120) and (110,80).
     */
    private cubicToElement[] getDefaultElements(PointF centeroid, float baseSize) {
        float lengthDefault = 0.3f * baseSize;
        PointF leftPoint = new PointF(centeroid.x - lengthDefault, centeroid.y);
        PointF rightPoint = new PointF(centeroid.x + lengthDefault, centeroid.y);
        return new cubicToElement[]
                {
                        new cubicToElement
                                (0, 0, 0,
                                        0, leftPoint.x, rightPoint.y
                                )
                        , new cubicToElement
                        (leftPoint.x + baseSize * 0.2f, leftPoint.y + baseSize * 0.2f,
                                rightPoint.x - baseSize * 0.2f, rightPoint.y - baseSize * 0.2f,
                                rightPoint.x, rightPoint.y)
                };
    }


    /**
     * Replaces the whole path with the two default elements, leaves it open and selects the second
     * point.
     */
    void doDefaultPreset(PointF centeroid, float baseSize) {
        cubicToElement[] defaults = getDefaultElements(centeroid, baseSize);
        actions.clear();
        actions.add(defaults[0]);
        actions.add(defaults[1]);
        selected = actions.tail;
        closedContour = false;
        needRecreate = true;
        updatePath();
    }

    void doDefaultPresetMask(@NonNull RectF rect, float baseSize) { //drawing to rect with apparent height bigger than actual height by base size
        actions.clear();
        float padding = 0;
        // The rectangle is moved up by baseSize at both top and bottom, so the shape keeps the
        // rectangle's height, and padding 0 leaves the sides where they are.
        float left = rect.left + padding, right = rect.right - padding, top = rect.top - baseSize, bottom = rect.bottom - baseSize;
        float w = right - left, h = bottom - top;
        PointF start = new PointF(left, bottom), cpStart = new PointF(left, top + h * 0.7f),
                middleCP = new PointF(left + w * 0.2f, top + h * 0.5f),
                middlePP = new PointF((right + left) * 0.5f, (top + bottom) * 0.5f),
                middleCP2 = new PointF(left + w * 0.8f, top + h * 0.5f),
                rightCP = new PointF(right, top + h * 0.7f),
                end = new PointF(right, bottom),
                farLeftCP = new PointF(right, top + 1.3f * h),
                farLeftPP = new PointF(middlePP.x, (11 * bottom - top) * 0.1f);
        // Four anchors follow: bottom-left, the center, bottom-right, and finally the middle x at
        // 10% of the height below the bottom, for example y = 110 when top is 0 and bottom is 100.
        // The root starts with zero controls, which fixLastPoint may replace once the contour is
        // closed.
        actions.add(start.x, start.y);
        actions.add(new cubicToElement(cpStart, middleCP, middlePP));
        actions.add(new cubicToElement(middleCP2, rightCP, end));
        actions.add(new cubicToElement(farLeftCP, new PointF(middleCP2.x, farLeftPP.y), farLeftPP));
        selected = actions.root;
        needRecreate = true;
        updatePath();
    }
}
