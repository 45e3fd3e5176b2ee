/*
 * An editing view for one shape: it keeps the shape and its rectangle in view pixels, lets touches
 * move the rectangle or resize it through handles placed at relative points on its edges, and
 * draws the shape's path with a fill and an optional stroke. Style setters write into a FillInfo
 * plus the alpha and blur fields and then redraw. toBundle and fromBundle carry the whole state,
 * with bounds stored as percentages of the container. prepareEdit must come before init, so that
 * init loads the edited component's bundle instead of a default rect; clearMe undoes that link.
 */
package jalsaro.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.SegmentedSelector;
import jalsaro.pixellab.controls.widgets.ShapeChoiceId;
import jalsaro.pixellab.controls.widgets.option_label;
import jalsaro.pixellab.controls.widgets.slider_ui;
import jalsaro.pixellab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;

public class ShapesCreator extends View {

    BoundedShape shapeObject;


    /**
     * Shape rectangle in view pixels; it stays null until the posted initial-area task runs or a
     * bundle is loaded, and drawing and touches do nothing while it is null.
     */
    RectF bounds;


    /**
     * Handle positions relative to bounds, from 0 to 1 on each axis, where 0.5 marks an edge
     * midpoint; rebuilt by updateAvailableHandlesPos from the shape's active flags.
     */
    ArrayList<PointF> HandlesActive = new ArrayList<>();
    /**
     * While a handle is dragged this is the very PointF from HandlesActive, so its x and y tell
     * which edges move; null means a drag moves the whole rectangle.
     */
    PointF currentlyDraggedPoint = null;

    int touchRadius = commonFuncs.dpToPxInt(18);
    /**
     * Smallest width or height in pixels that a handle drag can leave.
     */
    int minDim = 3;


    Paint pnt, shapePaint, strokePaint, pntHandles;

    private FillInfo fillInfo;
    int stroke_blur;
    private boolean isRendering = false;

    public boolean changedGeometry;

    public ShapeComponent editShapeReference = null;

    /**
     * Alphas from 0 to 255, converted from 0 to 100 percentages by the setters; for example, 50
     * gives ceil(127.5) = 128.
     */
    int stroke_alpha = 255, alpha = 255;


    public ShapesCreator(Context context) {
        super(context);

        // The stroke blur uses a BlurMaskFilter, which needs the software drawing pipeline.
        setLayerType(LAYER_TYPE_SOFTWARE, null);


        pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setStyle(Paint.Style.STROKE);
        DashPathEffect dpe = new DashPathEffect(new float[]{commonFuncs.dpToPxInt(10), commonFuncs.dpToPxInt(10)}, 0);
        pnt.setPathEffect(dpe);
        pnt.setStrokeWidth(commonFuncs.dpToPxInt(2));
        pnt.setColor(Color.DKGRAY);
        pnt.setAlpha(200);

        pntHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntHandles.setColor(Color.DKGRAY);


        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillInfo = new FillInfo();


        // shapeObject is still null here, so the rounded-corner reset inside restoreStyles is
        // skipped.
        restoreStyles();


    }


    public void setIsRendering(boolean isRendering) {
        this.isRendering = isRendering;
    }

    public void setBorderRadius(int rect_roundedCorners) {

        if (shapeObject != null) {
            shapeObject.rect_roundedCorners = rect_roundedCorners;
            postInvalidate();
        }
    }

    /**
     * Drops the shape and bounds so that drawing and touches become no-ops, and unhides the edited
     * component, if there is one, before forgetting it.
     */
    public void clearMe() {
        shapeObject = null;
        bounds = null;
        if (editShapeReference != null)
            editShapeReference.unhideTemp();
        editShapeReference = null;
    }

    public void prepareEdit(ShapeComponent shapeReference) {
        editShapeReference = shapeReference;
    }

    public void init() {
        setVisibility(VISIBLE);

        // A new shape starts as a rect with default styles; an edited component with a stored
        // bundle is restored from that bundle.
        if (editShapeReference == null || editShapeReference.shapeDataBundle == null) {
            setShape(BoundedShape.ShapeLabel.rect, true, true);
        } else {
            fromBundle(editShapeReference.shapeDataBundle);
        }

        // Reset after loading, so only later touch drags set the flag.
        changedGeometry = false;
    }

    public void setStroke_blur(int stroke_blur) {
        this.stroke_blur = stroke_blur;
        invalidate();
    }


    public void setStroke_width(int i) {

        fillInfo.setStroke_width(i);

        invalidate();
    }

    public Rect getBoundingBox() {
        if (bounds == null)
            return null;
        Rect boundingBox = new Rect((int) Math.floor(bounds.left), (int) Math.floor(bounds.top), (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
        // grow the box so that the stroke and its blur are included
        int inset = (fillInfo.getStroke_width() / 2 + stroke_blur + 1) * -1;
        boundingBox.inset(inset, inset);

        return boundingBox;
    }


    public void setStroke_alpha(int i) {
        stroke_alpha = (int) Math.ceil(i / 100f * 255f);
        invalidate();
    }

    public void setStroke_colorFill(int color) {
        fillInfo.setStroke_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setStroke_color(color);
        invalidate();
    }

    public void setStroke_gradientFill(GradientMaker.GradientFill gradientFill) {

        fillInfo.setStroke_type(unifiedColor_selector.TYPE_GRADIENT);
        fillInfo.setStroke_gradient(gradientFill);
        invalidate();

    }

    public void setFillColor(int color) {

        fillInfo.setFill_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setFill_color(color);
        invalidate();

    }

    public void setFillGradient(GradientMaker.GradientFill fillGradient) {

        fillInfo.setFill_type(unifiedColor_selector.TYPE_GRADIENT);
        fillInfo.setFill_gradient(fillGradient);
        invalidate();
    }

    public void setOpacity(int i) {

        alpha = (int) Math.ceil((i / 100f) * 255f);
        invalidate();
    }

    /**
     * The dashed outline and the handles are drawn only while not rendering, so exported bitmaps
     * hold only the shape.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bounds == null || shapeObject == null)
            return;

        drawShape(canvas);

        if (!isRendering) {
            canvas.drawRect(bounds, pnt);
            drawAvailableHandles(canvas, pntHandles);
        }


    }

    /**
     * The stroke is drawn first and the fill over it, so the fill covers the inner half of the
     * stroke; the stroke is skipped when its width is 0.
     */
    void drawShape(Canvas canvas) {


        if (shapeObject == null || bounds == null)
            return;
        Path p = shapeObject.getPath(bounds);


        if (fillInfo.getStroke_width() != 0) {
            fillInfo.applyCapOnPaint(strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(fillInfo.getStroke_width());

            if (fillInfo.getStroke_type() == unifiedColor_selector.TYPE_COLOR) {
                strokePaint.setShader(null);
                strokePaint.setColor(fillInfo.getStroke_color());

            } else if (fillInfo.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT) {

                // Gradient shaders are rebuilt from the current bounds on each draw so they follow
                // resizing; the color is set to opaque black so that, with a shader, only the
                // alpha set next affects the result.
                Shader shader = fillInfo.getStroke_gradient().getShader(bounds);
                strokePaint.setShader(shader);
                strokePaint.setColor(Color.BLACK);
            }

            // setAlpha must come after setColor, which replaces the alpha with the color's own.
            strokePaint.setAlpha(stroke_alpha);
            // A null mask filter clears a blur left over from an earlier draw.
            strokePaint.setMaskFilter(stroke_blur != 0 ? new BlurMaskFilter(stroke_blur, BlurMaskFilter.Blur.NORMAL) : null);
            canvas.drawPath(p, strokePaint);
        }


        if (fillInfo.getFill_type() == unifiedColor_selector.TYPE_COLOR) {

            shapePaint.setShader(null);
            shapePaint.setColor(fillInfo.getFill_color());
        } else if (fillInfo.getFill_type() == unifiedColor_selector.TYPE_GRADIENT) {
            Shader shader = fillInfo.getFill_gradient().getShader(bounds);
            shapePaint.setShader(shader);
            shapePaint.setColor(Color.BLACK);
        }

        shapePaint.setAlpha(alpha);
        canvas.drawPath(p, shapePaint);


    }

    /**
     * Resets every style field to its default: white fill, no stroke, black stroke color, round
     * caps, full opacity, no blur, and no rounded corners on any current shape.
     */
    void restoreStyles() {
        alpha = 255;

        fillInfo.setStroke_cap(Paint.Cap.ROUND);

        fillInfo.setFill_color(Color.WHITE);
        fillInfo.setFill_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setFill_gradient(new GradientMaker.GradientFill());

        fillInfo.setStroke_width(0);
        stroke_alpha = 255;
        fillInfo.setStroke_color(Color.BLACK);
        fillInfo.setStroke_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setStroke_gradient(new GradientMaker.GradientFill());
        stroke_blur = 0;
        if (shapeObject != null)
            shapeObject.rect_roundedCorners = 0;
    }



    /**
     * Replaces the shape with a new BoundedShape for the label and rebuilds the handles from its
     * active flags; restore_style also resets all styles.
     */
    public void setShape(BoundedShape.ShapeLabel shapeLabel, boolean restore_style, boolean need_compute_Initial_Area) {
        shapeObject = new BoundedShape(shapeLabel, false);
        if (restore_style)
            restoreStyles();


        updateAvailableHandlesPos();


        if (need_compute_Initial_Area) {

            // the view size is only known after layout
            post(new Runnable() {
                @Override
                public void run() {

                    if (shapeObject != null) {
                        bounds = shapeObject.getInitialArea(getWidth(), getHeight(), true);
                        invalidate();
                    }
                }
            });
        }
    }




    /**
     * Example: relGap (1, 0.5) with bounds x 100 to 300 and y 50 to 150 gives (300, 100).
     */
    PointF getAbsolutePoint(PointF relGap) {
        return new PointF(relGap.x * bounds.width() + bounds.left, relGap.y * bounds.height() + bounds.top);
    }

    void drawAvailableHandles(Canvas canvas, Paint paint) {
        for (PointF point : HandlesActive) {
            PointF pos = getAbsolutePoint(point);
            // A corner has neither coordinate at 0.5; corners are drawn with radius touchRadius /
            // 2 and edge midpoints with touchRadius / 3.
            boolean on_corner = (point.x != .5f && point.y != .5f);
            canvas.drawCircle(pos.x, pos.y, touchRadius / (on_corner ? 2 : 3), paint);
        }
    }

    /**
     * Picks the first handle in list order within touchRadius of the touch; edge handles are added
     * before corners, so they win when handles overlap.
     */
    void updateCurrentlyDraggedPoint(PointF touchPoint) {

        currentlyDraggedPoint = null;
        for (PointF point : HandlesActive) {
            if (dist(getAbsolutePoint(point), touchPoint) <= touchRadius) {
                currentlyDraggedPoint = point;
                break;
            }
        }

    }

    float dist(PointF p1, PointF p2) {
        return (float) Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));
    }

    float previousX = 0, previousY = 0;
    float dX = 0, dY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        if (bounds == null || shapeObject == null)
            return true;

        PointF myVec = new PointF(event.getX(), event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears the deltas and picks a handle, or none, for the whole gesture.
                dX = dY = 0;
                previousX = event.getX();
                previousY = event.getY();
                updateCurrentlyDraggedPoint(myVec);
                break;

            case MotionEvent.ACTION_MOVE:
                // Deltas since the previous event, used only when dragging the whole rectangle.
                dX = event.getX() - previousX;
                dY = event.getY() - previousY;
                previousX = event.getX();
                previousY = event.getY();

                if (currentlyDraggedPoint != null) {
                    changedGeometry = true;
                    // An x or y of 0 means the left or top edge is being dragged; any other value
                    // means the opposite edge, or that the axis is unused.
                    boolean left = currentlyDraggedPoint.x == 0;
                    boolean top = currentlyDraggedPoint.y == 0;
                    float snapped_x = MainActivity.helperClass.snapPosX(event.getX(), false);
                    float snapped_y = MainActivity.helperClass.snapPosY(event.getY(), false);
                    // Example: with left 100 and right 300, dragging the right side to 250 gives
                    // 150; dragging the left side to 320 gives max(3, -20) = 3, so the box never
                    // flips.
                    float new_width = Math.max(minDim, left ? bounds.right - snapped_x : snapped_x - bounds.left);
                    float new_height = Math.max(minDim, top ? bounds.bottom - snapped_y : snapped_y - bounds.top);


                    // A top or bottom midpoint changes only the vertical extent and keeps the
                    // opposite edge fixed.
                    if (currentlyDraggedPoint.x == .5F) {


                        bounds.top = top ? bounds.bottom - new_height : bounds.top;
                        bounds.bottom = top ? bounds.bottom : bounds.top + new_height;

                    } else if (currentlyDraggedPoint.y == .5F) {
                        bounds.right = left ? bounds.right : bounds.left + new_width;
                        bounds.left = left ? bounds.right - new_width : bounds.left;

                    } else {
                        // corner handles scale uniformly, keeping the aspect ratio
                        float ratio = Math.min(new_width / bounds.width(), new_height / bounds.height());

                        float final_width = bounds.width() * ratio;
                        float final_height = bounds.height() * ratio;

                        // The right and bottom edges are set before the left and top edges, which
                        // are derived from them when the left or top corner is dragged.
                        bounds.right = left ? bounds.right : (bounds.left + final_width);
                        bounds.bottom = top ? bounds.bottom : (bounds.top + final_height);
                        bounds.left = left ? (bounds.right - final_width) : bounds.left;
                        bounds.top = top ? (bounds.bottom - final_height) : bounds.top;
                    }
                    invalidate();
                } else {
                    // Moves the whole rectangle by the delta, then hands its left and top, with
                    // half its size, to the helper's snap functions and moves it to the result.
                    changedGeometry = true;
                    bounds.offset(dX, dY);
                    bounds.offsetTo(MainActivity.helperClass.snapPosX(bounds.left, bounds.width() * .5f, true), MainActivity.helperClass.snapPosY(bounds.top, bounds.height() * .5f, true));
                    invalidate();
                }


                break;

            case MotionEvent.ACTION_UP:
                // Tells the helper that the gesture ended and releases the handle.
                MainActivity.helperClass.motionActionUp();
                currentlyDraggedPoint = null;

        }

        // Always consumes the event, so move and up events keep arriving.
        return true;
    }


    /**
     * Returns an empty bundle when there is no shape.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (shapeObject == null)
            return bundle;
        bundle.putBundle("mrdCt2Pon", fillInfo.toBundle());
        bundle.putInt("3GsP", alpha);

        bundle.putInt("3JaWTe", stroke_alpha);
        bundle.putInt("UTRQ", stroke_blur);


        int containerWidth, containerHeight;
        containerWidth = MainActivity.helperClass.getContainerWidth();
        containerHeight = MainActivity.helperClass.getContainerHeight();

        // bounds are stored as percentages of the container size
        RectF relativeRect = new RectF(bounds.left * 100f / containerWidth, bounds.top * 100f / containerHeight, bounds.right * 100f / containerWidth, bounds.bottom * 100f / containerHeight);
        bundle.putStringArrayList("vCScn1x", commonFuncs.rectFToArr(relativeRect));
        bundle.putString("mfp2JbFB", shapeObject.currShapeLabel.name());

        bundle.putInt("2Xskb7", shapeObject.rect_roundedCorners);

        return bundle;
    }

    /**
     * setShape is called with both flags false, so styles are not reset and no posted initial-area
     * task overwrites the bounds loaded below.
     */
    public void fromBundle(Bundle bundle) {
        if (bundle == null)
            return;

        BoundedShape.ShapeLabel currShapeLabel = BoundedShape.ShapeLabel.rect;
        // A missing or unknown label makes valueOf throw, and the shape falls back to rect.
        try {
            currShapeLabel = BoundedShape.ShapeLabel.valueOf(bundle.getString("mfp2JbFB"));

        } catch (Exception e) {
            currShapeLabel = BoundedShape.ShapeLabel.rect;

        }
        setShape(currShapeLabel, false, false);


        RectF relativeRect = commonFuncs.arrToRectF(bundle.getStringArrayList("vCScn1x"));
        // Rebuilds pixel bounds from the stored percentages and the current container size.
        bounds = commonFuncs.absolutePortionF(relativeRect, MainActivity.helperClass.getContainerWidth(), MainActivity.helperClass.getContainerHeight());


        fillInfo.fromBundle(bundle.getBundle("mrdCt2Pon"));


        alpha = bundle.getInt("3GsP", 255);


        stroke_alpha = bundle.getInt("3JaWTe", 255);
        // A missing blur or corner value reads as 0, while the alphas default to fully opaque.
        stroke_blur = bundle.getInt("UTRQ");


        shapeObject.rect_roundedCorners = bundle.getInt("2Xskb7");
        invalidate();

    }


    /**
     * Edge midpoints are added before corners, which sets their priority in hit testing.
     */
    private void updateAvailableHandlesPos() {
        if (shapeObject == null)
            return;
        HandlesActive.clear();
        if (shapeObject.activeHandles.active_H0)
            HandlesActive.add(new PointF(.5f, 0));
        if (shapeObject.activeHandles.active_1H)
            HandlesActive.add(new PointF(1f, .5f));

        if (shapeObject.activeHandles.active_H1)
            HandlesActive.add(new PointF(.5f, 1f));
        if (shapeObject.activeHandles.active_0H)
            HandlesActive.add(new PointF(0f, .5f));

        if (shapeObject.activeHandles.active_00)
            HandlesActive.add(new PointF(0f, 0f));
        if (shapeObject.activeHandles.active_10)
            HandlesActive.add(new PointF(1f, 0f));
        if (shapeObject.activeHandles.active_11)
            HandlesActive.add(new PointF(1f, 1f));
        if (shapeObject.activeHandles.active_01)
            HandlesActive.add(new PointF(0f, 1f));
    }


    public void setStrokeCap(Paint.Cap currStrokeCap) {
        fillInfo.setStroke_cap(currStrokeCap);
        invalidate();
    }

    /**
     * Runs only when an existing shape with a stored bundle is edited, and pushes the current
     * state into the controls.
     */
    public void updateControlsFromBundle(ShapeChoiceId shps_selector, option_label opt_rounded_corners, slider_ui sld_rounded_corners, option_label opt_opacity, slider_ui sld_opacity, unifiedColor_selector fillColor_selector, option_label opt_stroke_size, slider_ui sld_stroke_size, option_label opt_stroke_opacity, slider_ui sld_stroke_opacity, unifiedColor_selector strokeColor_selector, SegmentedSelector segmentedSelector_strokeCap, option_label opt_stroke_blur, slider_ui sld_stroke_blur) {

        if (editShapeReference == null)
            return;

        if (editShapeReference.shapeDataBundle == null)
            return;


        shps_selector.setCurrShape(shapeObject.currShapeLabel);

        sld_rounded_corners.setBarValue(shapeObject.rect_roundedCorners);
        // Converts back to a percentage by truncation; for example, 128 gives 50.19, which becomes
        // 50, so 50 survives a round trip.
        int opacity_percentage = (int) ((alpha * 100) / 255f);
        sld_opacity.setBarValue(opacity_percentage);


        fillColor_selector.setParamsQuietly(fillInfo.getFill_type(), fillInfo.getFill_color(), fillInfo.getFill_gradient());

        int stroke_opacity_percentage = (int) ((stroke_alpha * 100) / 255f);
        sld_stroke_opacity.setBarValue(stroke_opacity_percentage);
        sld_stroke_size.setBarValue(fillInfo.getStroke_width());
        strokeColor_selector.setParamsQuietly(fillInfo.getStroke_type(), fillInfo.getStroke_color(), fillInfo.getStroke_gradient());

        // Maps the cap to a segment index: ROUND or any other cap gives 0, BUTT gives 1, SQUARE
        // gives 2.
        int strokeIdx = fillInfo.getStroke_cap() == Paint.Cap.SQUARE ? 2 : (fillInfo.getStroke_cap() == Paint.Cap.BUTT ? 1 : 0);
        segmentedSelector_strokeCap.setSelected(strokeIdx);
        sld_stroke_blur.setBarValue(stroke_blur);

        // The labels read the values back from the sliders, so they show what each slider actually
        // accepted.
        opt_rounded_corners.setValue(sld_rounded_corners.getBarValue());
        opt_opacity.setValue(sld_opacity.getBarValue());
        opt_stroke_size.setValue(sld_stroke_size.getBarValue());
        opt_stroke_opacity.setValue(sld_stroke_opacity.getBarValue());
        opt_stroke_blur.setValue(sld_stroke_blur.getBarValue());

        // Rounded-corner controls are shown only for rect shapes.
        opt_rounded_corners.setVisibility(shapeObject.currShapeLabel == BoundedShape.ShapeLabel.rect ? VISIBLE : GONE);
        sld_rounded_corners.setVisibility(opt_rounded_corners.getVisibility());
    }


}
