/*
 * Shows an image file scaled to fit and centred in the view, with a draggable crop rectangle over
 * it, and reports the crop as fractions of the shown image. onSizeChanged loads a downsampled
 * bitmap, fits it into bmpArea, and creates or clamps cropArea. onTouchEvent moves one edge or the
 * whole rectangle and rebuilds the overlay path. onDraw paints the result. cropArea stays null
 * until a bitmap has loaded at a nonzero view size, so the aspect and bounds getters need that
 * layout to have happened first.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.commonFuncs;

public class cropView extends View {

    /**
     * draggingDist is both the touch tolerance for grabbing an edge and the smallest gap kept
     * between opposite edges while dragging.
     */
    float stroke, draggingDist, handleRad;


    /**
     * The path holds bmpArea clockwise plus the crop oval counter-clockwise; under the default
     * winding fill these cancel inside the oval, so only the image outside the oval is darkened.
     */
    Path cropOverlayPath;
    Paint pntBG;
    private final Paint pntBMP;
    Paint pntCropOverLay;
    private final Paint pntBounds;

    enum draggingSides {
        none, top, bottom, left, right
    }
    /**
     * Set on ACTION_DOWN, read on each ACTION_MOVE, and reset to none on ACTION_UP.
     */
    draggingSides currentlyDragged = draggingSides.none;

    Bitmap lowResBMP = null;
    /**
     * The view-space rectangle where the scaled bitmap is drawn; the crop is clamped to it and
     * measured against it.
     */
    private RectF bmpArea = new RectF();
    RectF cropArea = null;

    String path;
    /**
     * Crop width in view pixels, truncated; the pair from getAspectX and getAspectY gives the
     * crop's shape, not image pixels.
     */
    public int getAspectX(){
        return (int) cropArea.width();
    }
    public int getAspectY(){
        return (int) cropArea.height();
    }
    public cropView(Context context, String path){
        super(context);
        this.path = path;

        draggingDist = dpToPixels(5);
        handleRad = dpToPixels(5);
        stroke = dpToPixels(2);

        pntBG = new Paint();
        pntBG.setColor(Color.GRAY);
        pntBMP = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBMP.setFilterBitmap(true);
        pntBMP.setDither(true);
        pntBounds = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBounds.setStrokeWidth(stroke);
        pntBounds.setColor(Color.RED);

        pntCropOverLay = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the alpha is set, so the paint keeps its default black and darkens at 170 of 255.
        pntCropOverLay.setAlpha(170);
        cropOverlayPath = new Path();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, getWidth(), getHeight(), pntBG);

        if (lowResBMP == null || lowResBMP.getWidth() == 0 || lowResBMP.getHeight() == 0) return;

        canvas.drawBitmap(lowResBMP, new Rect(0, 0, lowResBMP.getWidth(), lowResBMP.getHeight()), bmpArea, pntBMP);
        canvas.drawPath(cropOverlayPath,pntCropOverLay);
        // One paint draws both the outline and the handles, so its style is switched before each
        // use.
        pntBounds.setStyle(Paint.Style.STROKE);
        canvas.drawRect(cropArea, pntBounds);

        pntBounds.setStyle(Paint.Style.FILL);
        // Handles sit at the midpoints of the four edges, the points the touch code lets the user
        // drag.
        canvas.drawCircle(cropArea.centerX(),cropArea.top,handleRad,pntBounds);
        canvas.drawCircle(cropArea.left,cropArea.centerY(),handleRad,pntBounds);
        canvas.drawCircle(cropArea.centerX(),cropArea.bottom,handleRad,pntBounds);
        canvas.drawCircle(cropArea.right,cropArea.centerY(),handleRad,pntBounds);

    }

    void initOrFixCropArea(){
        if(cropArea !=null){
            cropArea.left = Math.max(bmpArea.left, cropArea.left);
            cropArea.top = Math.max(bmpArea.top, cropArea.top);
            cropArea.right = Math.min(bmpArea.right, cropArea.right);
            cropArea.bottom = Math.min(bmpArea.bottom, cropArea.bottom);
        }else {
            cropArea = new RectF(bmpArea.left, bmpArea.top, bmpArea.right, bmpArea.bottom);
            // On first layout the crop keeps the middle two thirds of each side: a 600x300 image
            // area is inset by 100 and 50, leaving 400x200 centred.
            cropArea.inset(cropArea.width() / 6f, cropArea.height() / 6f);
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) {
            lowResBMP = null;
        }else {
            try {
                // The sample size is chosen from the view size, so the decoded bitmap stays near
                // screen resolution.
                int in = commonFuncs.getInSampleFromFile(path, w, h);
                lowResBMP = commonFuncs.loadBitmap(path, in);
                // throws if loading failed
                lowResBMP.getWidth();
            } catch (Exception ex) {
                lowResBMP = null;
            }
            if (lowResBMP == null || lowResBMP.getWidth() == 0 || lowResBMP.getHeight() == 0) return;
            // Fit scale, e.g. a 400x200 bitmap in an 800x800 view gives min(2, 4) = 2, so 800x400,
            // then offset down by 200 to centre it.
            float scl = Math.min((float) w / lowResBMP.getWidth(), (float) h / lowResBMP.getHeight());
            bmpArea.set(0, 0, lowResBMP.getWidth() * scl, lowResBMP.getHeight() * scl);
            Rect bnds = new Rect(0, 0, w, h);
            bmpArea.offset(bnds.centerX() - bmpArea.centerX(), bnds.centerY() - bmpArea.centerY());
            initOrFixCropArea();
            cropOverlayPath.reset();
            cropOverlayPath.addRect(bmpArea, Path.Direction.CW);
            cropOverlayPath.addOval(cropArea,Path.Direction.CCW);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        float posY;
        float posX;
        // The deltas are taken on every event, DOWN included, so the first MOVE measures from
        // where the finger went down.
        posY = ev.getRawY() - _lastY;
        posX = ev.getRawX() - _lastX;
        _lastY = ev.getRawY();
        _lastX = ev.getRawX();
        // no crop area until the bitmap has loaded and been laid out
        if (cropArea == null) return false;
        switch ((ev.getAction() & MotionEvent.ACTION_MASK)) {
            case MotionEvent.ACTION_DOWN:
                // The tests run in the order left, right, top, bottom and check only one
                // coordinate each, so a touch near an edge's line counts even beyond the
                // rectangle's span.
                if(Math.abs( ev.getX()-cropArea.left) < draggingDist){
                    currentlyDragged = draggingSides.left;
                }else if(Math.abs( ev.getX()-cropArea.right) < draggingDist){
                    currentlyDragged = draggingSides.right;
                }else if(Math.abs( ev.getY()-cropArea.top) < draggingDist) {
                    currentlyDragged = draggingSides.top;
                }else if(Math.abs( ev.getY()-cropArea.bottom) < draggingDist){
                    currentlyDragged = draggingSides.bottom;
                }else
                    currentlyDragged = draggingSides.none;
                break;
            case MotionEvent.ACTION_UP:
                currentlyDragged = draggingSides.none;
                break;
            case MotionEvent.ACTION_MOVE:
                switch (currentlyDragged){
                    case left:
                        // Each edge is clamped to the image and kept at least draggingDist from
                        // its opposite edge.
                        cropArea.left = Math.min(Math.max(bmpArea.left, ev.getX()),cropArea.right - draggingDist);
                        break;
                    case top:
                        cropArea.top = Math.min(Math.max(bmpArea.top,ev.getY()),cropArea.bottom - draggingDist);
                        break;
                    case right:
                        cropArea.right = Math.max(Math.min(bmpArea.right, ev.getX()),cropArea.left + draggingDist);
                        break;
                    case bottom:
                        cropArea.bottom = Math.max(Math.min(bmpArea.bottom,ev.getY()),cropArea.top + draggingDist);
                        break;
                    case none:
                        // A whole-rectangle move is undone entirely if any part would leave
                        // bmpArea, rather than being clamped to the border.
                        cropArea.offset(posX,posY);
                        if(!bmpArea.contains(cropArea)) cropArea.offset(-posX,-posY);
                        break;
                }

                cropOverlayPath.reset();
                cropOverlayPath.addRect(bmpArea, Path.Direction.CW);
                cropOverlayPath.addOval(cropArea,Path.Direction.CCW);
                invalidate();
                break;
        }
        return true;
    }
    /**
     * Fractions of the shown image width or height, e.g. bmpArea at left 0 and 800 wide with the
     * crop left at 100 gives 0.125.
     */
    public float getCropBoundsLeft(){
        return Math.max(0, cropArea.left - bmpArea.left)/bmpArea.width();
    }
    public float getCropBoundsRight(){
        return Math.max(0, cropArea.right - bmpArea.left)/bmpArea.width();
    }
    public float getCropBoundsTop(){
        return Math.max(0, cropArea.top - bmpArea.top)/bmpArea.height();
    }
    public float getCropBoundsBottom(){
        return Math.max(0, cropArea.bottom - bmpArea.top)/bmpArea.height();
    }


    private float _lastY;
    private float _lastX;


    public float dpToPixels(int dp) {
        // Converts dp to pixels with the display density of this view's resources.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, this.getResources().getDisplayMetrics());
    }

}
