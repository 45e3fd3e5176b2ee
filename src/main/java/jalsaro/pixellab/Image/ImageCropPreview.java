package jalsaro.pixellab.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.R;
import jalsaro.pixellab.ZoomWidget;
import jalsaro.pixellab.commonFuncs;

import java.util.ArrayList;

public class ImageCropPreview extends View {

    OnCropPreviewAction listener;
    float _lastX, _lastY;
    PointF currentlyDraggedPoint = null;
    //all available handles
    ArrayList<PointF> HandlesActive = new ArrayList<>();
    //for toggling available handles
    handlesToggle activeHandles = new handlesToggle();
    //aspect ratio constrains.
    public boolean lockAspect = false;
    //circular cropping constrain
    public boolean circularCrop = false;
    //flip parameters
    public boolean flipH = false, flipV = false;
    private Bitmap image = null;
    //represent crop area in percentage
    float left = 20, top = 20, right = 80, bottom = 80;
    RectF cropArea = null;
    Rect bounds = null;
    RectF imgArea = null;
    int imgWidth = 100, imgHeight = 100, rotation = 0;
    /**
     * Field initializers run after the View constructor, so getResources is available here.
     */
    float touchRadius = dpToPixels(14);
    /**
     * Half the touch radius, rounded up, equals the corner handle radius, so handles on the image
     * edge are not clipped by the view edge.
     */
    int padding = (int) Math.ceil(touchRadius / 2);
    private float minDim = touchRadius * 2.5f;
    boolean shouldUseDarkOnBitmap = false;
    private Paint pntImage = new Paint(Paint.ANTI_ALIAS_FLAG), pntCrop, pntCropDark, pntOval, pntDarken, pntBorder;
    private Drawable backgroundCheckers;
    ZoomWidget zoomWidgetReference = null;

    public ImageCropPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        ////Setting draw
        pntImage.setFilterBitmap(true);
        //setup Crop outline pen
        pntCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntCrop.setStyle(Paint.Style.STROKE);
        pntCrop.setColor(Color.WHITE);
        pntCrop.setStrokeWidth(dpToPixels(2));

        // Copies the stroke style of pntCrop, so only the width and colour differ.
        pntCropDark = new Paint(pntCrop);
        pntCropDark.setStrokeWidth(dpToPixels(1));
        pntCropDark.setColor(Color.parseColor("#2a2a2a"));

        //circular crop pen
        pntOval = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntOval.setStyle(Paint.Style.STROKE);
        pntOval.setColor(Color.parseColor("#80ff1744"));
        pntOval.setStrokeWidth(dpToPixels(1));
        //dark overlay paint
        pntDarken = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The default colour is black, so this is a translucent black shade.
        pntDarken.setAlpha(100);
        //draw handles
        pntBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBorder.setColor(Color.argb(60, 0, 0, 0));
        pntBorder.setStyle(Paint.Style.FILL_AND_STROKE);
        pntBorder.setStrokeWidth(commonFuncs.dpToPx(1));
        updateAvailableHandlesPos();


        backgroundCheckers = getResources().getDrawable(R.drawable.checkered_bg);


    }

    public int getImageRotation() {
        return rotation;
    }

    public void setZoomWidget(ZoomWidget z) {
        zoomWidgetReference = z;
    }

    public float getZoomFactor() {
        if (zoomWidgetReference != null) {
            return zoomWidgetReference.getZoomFactor();
        }
        return 1;
    }

    public void setListener(OnCropPreviewAction l) {
        listener = l;
    }

    //Crops are in percentage, and here also that crop needs to be set (as required) i.f. adjusting for flip, rotation
    public void setImage(Bitmap image, RectF crop, int rotated, boolean circular, boolean flipH, boolean flipV) {
        imgWidth = image.getWidth();
        imgHeight = image.getHeight();
        this.image = image;
        shouldUseDarkOnBitmap = useDark(image);
        rotation = rotated;
        rotation %= 360;
        // True for 90 and 270, and also for -90 and -270, since Java keeps the sign of the
        // remainder. After the swap, imgWidth and imgHeight describe the image as displayed.
        if ((rotation / 90) % 2 != 0)//right/left rotated
        {
            int t = imgWidth;
            imgWidth = imgHeight;
            imgHeight = t;
        }
        // Rotation is applied before the flip, and getCropBounds relies on this order when undoing
        // it.
        cyclicRotateRect(crop, rotation);
        commonFuncs.flipPortion(crop, flipH, flipV);

        //effectively multiplying old crop values with saved rotation and flip parameters
        left = crop.left;
        top = crop.top;
        bottom = crop.bottom;
        right = crop.right;
        circularCrop = circular;
        this.flipH = flipH;
        this.flipV = flipV;
        imageUpdated();
    }

    //called whenever the image or requirements for calculation changes
    void imageUpdated() {
        if (bounds != null && listener != null) {
            // Reports the crop size in percent, and the flag tells whether the image is turned
            // sideways.
            listener.cropSizeChanged(right - left, bottom - top, (rotation / 90) % 2 != 0);
        }

        //update image area
        if (bounds != null) {
            // Fits the displayed image inside bounds, centred, keeping its ratio. A 400x100 image
            // in 1000x500 bounds gets scale min(2.5, 5) = 2.5, giving 1000x250 offset 125 down.
            float scale = Math.min((float) bounds.width() / imgWidth, (float) bounds.height() / imgHeight);
            imgArea = new RectF(0, 0, imgWidth * scale, imgHeight * scale);
            imgArea.offset(bounds.centerX() - imgArea.centerX(), bounds.centerY() - imgArea.centerY());
            //update crop area accordingly

            cropArea = new RectF(imgArea.left + (left * imgArea.width() / 100), imgArea.top + (top * imgArea.height() / 100), imgArea.left + (right * imgArea.width() / 100), imgArea.top + (bottom * imgArea.height() / 100));

        }
        invalidate();
    }


    void rotateRect(RectF r, int rotatedDeg) {
        Matrix m = new Matrix();
        m.setRotate(rotatedDeg, imgArea.centerX(), imgArea.centerY());
        m.mapRect(r);
    }

    Rect rectFToRect(RectF rect) {
        return new Rect((int) Math.ceil(rect.left)
                , (int) Math.ceil(rect.top)
                , (int) Math.floor(rect.right)
                , (int) Math.floor(rect.bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds == null || imgArea == null) return;
        //return if image has been set to null, or recycled
        if (image == null || image.isRecycled()) return;

        if (backgroundCheckers != null) {
            // The integer bounds are rounded inward so the checkerboard never shows past the image
            // edge.
            backgroundCheckers.setBounds(rectFToRect(imgArea));
            backgroundCheckers.draw(canvas);
        }

        canvas.save();
        //draw bitmap
        RectF unRotated = new RectF(imgArea);
        // imgArea holds the turned image. Turning it about its centre gives the frame the unturned
        // bitmap fills (1000x250 becomes 250x1000 at 90), and the canvas rotation below turns it
        // back.
        rotateRect(unRotated, rotation);

        // Canvas transforms apply to the drawing in reverse order, so the bitmap is rotated first
        // and then mirrored in screen space.
        canvas.scale(flipH ? -1F : 1F, flipV ? -1F : 1F, imgArea.centerX(), imgArea.centerY());
        canvas.rotate(rotation, imgArea.centerX(), imgArea.centerY());
        canvas.drawBitmap(image, null, unRotated, pntImage);

        canvas.restore();

        if (cropArea == null) return;

        //draw dark overlay outside cropArea
        Path p = new Path();
        // The outer rect runs clockwise and the inner shape counter-clockwise, so they cancel
        // under the default winding fill. This leaves a hole, and only the area outside the crop
        // is darkened.
        p.addRect(imgArea, Path.Direction.CW);
        if (!circularCrop) p.addRect(cropArea, Path.Direction.CCW);
        else p.addOval(cropArea, Path.Direction.CCW);
        canvas.drawPath(p, pntDarken);

        //draw cropping area here
        drawCropper(canvas);
    }


    // draws border lines, and cropping view ins within the bounds
    private void drawCropper(Canvas canvas) {
        // cropArea -> Where to draw the crop area.

        Paint p = shouldUseDarkOnBitmap ? pntCropDark : pntCrop;

        if (!circularCrop) {
            //draw grids of 3X3
            drawGrid(canvas, cropArea, 3, p);
        } else {
            canvas.drawOval(cropArea, pntOval);
        }

        //draw the crop area border lines.
        canvas.drawRect(cropArea, p);
        //bring focus to the available handles.
        drawAvailableHandles(canvas, pntCrop);
    }

    // draws the cropArea into grids of given dimensions
    void drawGrid(Canvas canvas, RectF r, int dim, Paint p) {
        //temporarily store paint width
        float temp = p.getStrokeWidth();
        p.setStrokeWidth(dpToPixels(1));

        //dimensions of the to be formed grids
        float horizontalGridSize = r.width() / dim; // separation ins in horizontal direction
        float verticalGridSize = r.height() / dim;// separation ins in vertical direction

        //draw vertical lines
        if (horizontalGridSize > 10) {
            // Lines start one cell in and stop before the far edge, which the border draws. The
            // grid is skipped when cells are 10 px or less.
            for (float i = 0; i + horizontalGridSize < r.width(); i += horizontalGridSize) {
                canvas.drawLine(cropArea.left + i + horizontalGridSize, r.top, cropArea.left + i + horizontalGridSize, r.bottom, p);
            }
        }

        //draw horizontal lines
        if (verticalGridSize > 10) {
            for (float i = 0; i + verticalGridSize < r.height(); i += verticalGridSize) {
                canvas.drawLine(r.left, cropArea.top + i + verticalGridSize, r.right, cropArea.top + i + verticalGridSize, p);
            }
        }

        //restore paint thickness
        p.setStrokeWidth(temp);
    }

    //convert a point from percentage to absolute px values wrt given rect (absolute).
    PointF getAbsolutePoint(PointF p, RectF r) {
        return new PointF(r.width() * p.x + r.left, r.height() * p.y + r.top);
    }

    /**
     * Corners are tested first, so a touch near a corner picks it over the adjacent side. Side
     * handles match on one coordinate only: any touch within twice touchRadius of that edge's line
     * selects it, wherever along the line. If nothing matches, the point stays null and the whole
     * area moves.
     */
    void updateCurrentlyDraggedPoint(PointF p) {
        currentlyDraggedPoint = null;

        //checking corner point
        for (int i = 0; i < HandlesActive.size(); i++) {
            if (HandlesActive.get(i).x != 0.5 && HandlesActive.get(i).y != 0.5) {
                PointF absPt = getAbsolutePoint(HandlesActive.get(i), cropArea);
                float dist = dist(absPt, p);
                if (dist <= touchRadius * 2) {
                    currentlyDraggedPoint = HandlesActive.get(i);

                    return;
                }
            }
        }

        //checking side points (set point wherever found within touch area)
        for (int i = 0; i < HandlesActive.size(); i++) {


            //if vertical side point relative to this point (having x=0.5 or x Coordinate, is same)
            if (HandlesActive.get(i).x == 0.5f) {
                float dist = Math.abs(getAbsolutePoint(HandlesActive.get(i), cropArea).y - p.y);
                //check if (touch point's y coordinate) is at close proximity, will select that manipulation point
                if (dist <= touchRadius * 2) {
                    currentlyDraggedPoint = HandlesActive.get(i);
                    return;
                }
            }

            //if horizontal side point relative to this point (having y=0.5 or y Coordinate, is same)
            if (HandlesActive.get(i).y == 0.5f) {
                float dist = Math.abs(getAbsolutePoint(HandlesActive.get(i), cropArea).x - p.x);
                //check if (touch point's x coordinate) is at close proximity, will select that manipulation point
                if (dist <= touchRadius * 2) {
                    currentlyDraggedPoint = HandlesActive.get(i);
                    break;
                }
            }

        }


    }

    public void toggleLockAspect(boolean lock) {
        lockAspect = lock;
        if (lockAspect) {
            // Locking hides the side handles and leaves the corners, which scale uniformly.
            // Unlocking restores all eight.
            activeHandles.toggleFree(false);
        } else {
            activeHandles.toggleAll(true);
        }
        // Touch handling and drawing both read HandlesActive, so it must be rebuilt after the
        // flags change.
        updateAvailableHandlesPos();
        invalidate();
    }

    //Draws corner where, corner coordinates are in percentage, and 0,0 represents top left
    void drawAvailableHandles(Canvas canvas, Paint p) {
        Paint.Style temp = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        for (PointF e :
                HandlesActive) {
            PointF f = getAbsolutePoint(e, cropArea);
            boolean isCorner = e.x != 0.5f && e.y != 0.5f;
            // The translucent shadow is drawn first with a 1 dp stroke, so it shows as a thin ring
            // around the handle. Corners get radius touchRadius/2 and sides touchRadius/3.
            canvas.drawCircle(f.x, f.y, touchRadius / (isCorner ? 2 : 3), pntBorder);
            canvas.drawCircle(f.x, f.y, touchRadius / (isCorner ? 2 : 3), p);
        }
        //restore paint circle_style
        p.setStyle(temp);

    }

    //calculates distance between two points which are relative
    float dist(PointF a, PointF b) {
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Deltas use raw screen coordinates and are stored on every event, including the down, so
        // the first move is measured from the touch-down point.
        float diff_Y = event.getRawY() - _lastY;
        float diff_X = event.getRawX() - _lastX;
        _lastY = event.getRawY();
        _lastX = event.getRawX();
        //terminate if crop area not defined
        if (cropArea == null) return false;
        PointF p = new PointF(event.getX(), event.getY());


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //check if action done on any handles, else whole croparea is to be moved
                updateCurrentlyDraggedPoint(p);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentlyDraggedPoint != null) {
                    // existing width, height, wrt the fixed point ex-> right, bottom fixed
                    boolean fixedLeft = currentlyDraggedPoint.x == 0;
                    boolean fixedTop = currentlyDraggedPoint.y == 0;
                    // The finger is clamped to the image so resized edges cannot leave it. minDim
                    // keeps the requested size at least 2.5 touch radii.
                    p = new PointF(putInBounds(event.getX(), imgArea.left, imgArea.right), putInBounds(event.getY(), imgArea.top, imgArea.bottom));
                    float reqWidth = Math.max(minDim, (fixedLeft ? cropArea.right - p.x : p.x - cropArea.left));
                    float reqHeight = Math.max(minDim, (fixedTop ? cropArea.bottom - p.y : p.y - cropArea.top));

                    if (currentlyDraggedPoint.x == 0.5f) { //vertical side point is selected, therefore only height can be changes (set left/right as same respectively)
                        cropArea.top = (fixedTop ? cropArea.bottom - reqHeight : cropArea.top);
                        cropArea.bottom = (fixedTop ? cropArea.bottom : cropArea.top + reqHeight);
                    } else if (currentlyDraggedPoint.y == 0.5f) {

                        //horizontal side point is selected, therefore only width can be changed (set top/bottom as same respectively)
                        cropArea.right = (fixedLeft ? cropArea.right : cropArea.left + reqWidth);
                        cropArea.left = (fixedLeft ? cropArea.right - reqWidth : cropArea.left);

                    } else {
                        // corner point of selected
                        float originalWidth, originalHeight, scale;
                        originalWidth = cropArea.width();
                        originalHeight = cropArea.height();
                        //choose lesser scale value to comply to both reqHeight and reqWidth
                        scale = Math.min(reqWidth / originalWidth, reqHeight / originalHeight);
                        reqWidth = originalWidth * scale;
                        reqHeight = originalHeight * scale;
                        //applying changes on crop area
                        cropArea.right = (fixedLeft ? cropArea.right : cropArea.left + reqWidth);
                        cropArea.bottom = (fixedTop ? cropArea.bottom : cropArea.top + reqHeight);
                        cropArea.left = (fixedLeft ? cropArea.right - reqWidth : cropArea.left);
                        cropArea.top = (fixedTop ? cropArea.bottom - reqHeight : cropArea.top);
                    }
                    if (listener != null) {
                        updateCropAreaPercentage();
                        listener.cropSizeChanged(right - left, bottom - top, (rotation / 90) % 2 != 0);
                    }
                } else { // since currentlyDraggedPoint is null, move cropArea
                    // Screen deltas are divided by the zoom factor to get view units. At zoom 2, a
                    // 20 px finger move shifts the area by 10.
                    cropArea.offset(diff_X / getZoomFactor(), diff_Y / getZoomFactor());
                    // Only the move path needs this, because handle drags are kept inside by
                    // clamping the finger.
                    fixCropArea();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                currentlyDraggedPoint = null;
                break;
        }

        return true;
    }

    /**
     * This function makes sure crop area stays ins bounds of image, should be called everytime cropArea's try to leave bounds of image
     */
    private void fixCropArea() {
        //flags (if set true) represents crop area is out of bounds (i.e. after usual operations)
        boolean leftFix = cropArea.left < imgArea.left;
        boolean topFix = cropArea.top < imgArea.top;
        boolean rightFix = cropArea.right > imgArea.right;
        boolean bottomFix = cropArea.bottom > imgArea.bottom;
        //no fixing required return
        if (!leftFix && !topFix && !rightFix && !bottomFix) return;

        float width = cropArea.width();
        float height = cropArea.height();

        // If both sides are out, the area is wider than the image and is clamped to the image
        // width. Otherwise it is shifted back while keeping its size.
        if (rightFix && leftFix)
        {
            //crop area wider than image area so fill width
            cropArea.left = imgArea.left;
            cropArea.right = imgArea.right;
        }
        else if(rightFix)
        {
            //move cropArea to imgArea max right limit
            cropArea.right = imgArea.right;
            cropArea.left = cropArea.right - width;
        }
        else if (leftFix)
        {
            // move cropArea to imgArea min left limit
            cropArea.left = imgArea.left;
            cropArea.right = cropArea.left + width;
        }

        //same for y-axis
        if (bottomFix && topFix)
        {
            //crop area taller than image area so fill height
            cropArea.top = imgArea.top;
            cropArea.bottom = imgArea.bottom;
        }
        else if(bottomFix)
        {
            //move cropArea to imgArea max bottom limit
            cropArea.bottom = imgArea.bottom;
            cropArea.top = cropArea.bottom - height;
        }
        else if (topFix)
        {
            // move cropArea to imgArea min top limit
            cropArea.top = imgArea.top;
            cropArea.bottom = cropArea.top + height;
        }

    }

    // called whenever the view size has changed
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new Rect();
        bounds.set(0, 0, w, h);
        bounds.inset(padding, padding);
        // The image and crop areas are fitted to the new size, keeping the crop percentages.
        if (cropArea != null) updateCropAreaPercentage();
        if (image != null) imageUpdated();
    }

    float dpToPixels(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    int dpToPixelsInt(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    void updateCropAreaPercentage() {
        //noinspection SuspiciousNameCombination
        left = putInBounds(100 * (cropArea.left - imgArea.left) / imgArea.width(), 0, 100);
        top = putInBounds(100 * (cropArea.top - imgArea.top) / imgArea.height(), 0, 100);
        right = putInBounds(100 * (cropArea.right - imgArea.left) / imgArea.width(), 0, 100);
        bottom = putInBounds(100 * (cropArea.bottom - imgArea.top) / imgArea.height(), 0, 100);
    }

    /**
     * Same quarter turn as cyclicRotateRect, applied to the left/top/right/bottom fields. The
     * temporary holds the value that is overwritten first.
     */
    void cyclicRotate(boolean cw) {
        if (cw) {
            float f = bottom;
            bottom = right;
            right = 100 - top;
            top = left;
            left = 100 - f;
        } else {
            float f = left;
            left = top;
            top = 100 - right;
            right = bottom;
            bottom = 100 - f;
        }
    }

    public RectF getCropBounds() {
        if (cropArea != null) {
            updateCropAreaPercentage();
            // Undoes the display transforms in the reverse order of setImage (flip, then rotate
            // back), so the result is in percent of the bitmap as stored.
            RectF f = new RectF(left, top, right, bottom);
            commonFuncs.flipPortion(f, flipH, flipV);
            cyclicRotateRect(f, rotation * -1);
            return f;
        }
        return null;
    }

    float putInBounds(float n, float min, float max) {
        if (n > max) return max;
        if (n < min) return min;
        return n;
    }

    /**
     * Rotates a rect given in 0..100 percent by one quarter turn inside the 100x100 frame.
     * Clockwise, (20,10,60,30) becomes (70,20,90,60), so the width of 40 becomes a height of 40.
     * The counter-clockwise branch is the exact inverse.
     */
    void cyclicRotateRect(RectF f, boolean cw) {
        if (cw) {
            float t = f.bottom;
            f.bottom = f.right;
            f.right = 100 - f.top;
            f.top = f.left;
            f.left = 100 - t;
        } else {
            float t = f.left;
            f.left = f.top;
            f.top = 100 - f.right;
            f.right = f.bottom;
            f.bottom = 100 - t;
        }
    }

    /**
     * Turns a percentage rect in quarter steps. A positive deg goes clockwise and a negative one
     * counter-clockwise, so getCropBounds can undo setImage by passing the negated rotation. Zero
     * returns at once.
     */
    void cyclicRotateRect(RectF f, int deg) {
        if (deg == 0) return;
        boolean cw = deg > 0;
        deg = Math.abs(deg % 360);
        while (deg > 0) {
            cyclicRotateRect(f, cw);
            deg -= 90;
        }
    }

    public void rotateImg(boolean cw) {

        // a single flip mirrors the rotation direction
        boolean dir = (flipH == flipV) == cw;
        rotation += dir ? 90 : -90;
        rotation %= 360;
        float temp = imgWidth;
        imgWidth = imgHeight;
        imgHeight = (int) temp;
        //alter crop percentages according to rotation
        updateCropAreaPercentage();
        // the crop box turns with the image as shown, which is cw whatever the flips
        cyclicRotate(cw);
        imageUpdated();
    }

    public void setAspectAndLock(int aspectW, int aspectH) {
        if (cropArea != null && imgArea != null) {
            // Largest rect of the given ratio that fits the image, centred. For a 1000x250 image
            // area and 1:1, scale is min(1000, 250) = 250, giving 250x250.
            float scaleFactor = Math.min(imgArea.width() / aspectW, imgArea.height() / aspectH);
            cropArea.set(0, 0, aspectW * scaleFactor, aspectH * scaleFactor);
            cropArea.offset(imgArea.centerX() - cropArea.centerX(), imgArea.centerY() - cropArea.centerY());
            updateCropAreaPercentage();
            if (listener != null) {
                listener.cropSizeChanged(right - left, bottom - top, (rotation / 90) % 2 != 0);
            }
            toggleLockAspect(true);
        }
    }


    public void maximize() {
        cropArea.set(imgArea);
        updateCropAreaPercentage();
        if (listener != null) {
            listener.cropSizeChanged(right - left, bottom - top, (rotation / 90) % 2 != 0);
        }
        invalidate();
    }

    /**
     * Flag names give the handle position, x then y: 0 and 1 are the edges and H is the middle
     * (0.5), as updateAvailableHandlesPos maps them.
     */
    class handlesToggle {
        boolean
                active_00 = true,
                active_10 = true,
                active_11 = true,
                active_01 = true,
                active_H0 = true,
                active_1H = true,
                active_H1 = true,
                active_0H = true;

        //toggle the corner handles
        void toggleMaintain(boolean toggle) {
            active_00 = active_10 = active_11 = active_01 = toggle;
        }

        //toggle the side (free ratio) handles
        void toggleFree(boolean toggle) {
            active_0H = active_H1 = active_1H = active_H0 = toggle;
        }

        void toggleAll(boolean toggle) {
            active_H0 =
                    active_1H =
                            active_H1 =
                                    active_0H =
                                            active_00 =
                                                    active_10 =
                                                            active_11 =
                                                                    active_01 = toggle;
        }
    }

    private void updateAvailableHandlesPos() {
        // Handle points are fractions 0..1 of cropArea, not the 0..100 percent used by the crop
        // fields.
        HandlesActive.clear();
        if (activeHandles.active_H0) {
            HandlesActive.add(new PointF(0.5f, 0f));
        }
        if (activeHandles.active_1H) {
            HandlesActive.add(new PointF(1f, 0.5f));
        }
        if (activeHandles.active_H1) {
            HandlesActive.add(new PointF(0.5f, 1f));
        }
        if (activeHandles.active_0H) {
            HandlesActive.add(new PointF(0f, 0.5f));
        }
        //corner handles
        if (activeHandles.active_00) {
            HandlesActive.add(new PointF(0f, 0f));
        }
        if (activeHandles.active_10) {
            HandlesActive.add(new PointF(1f, 0f));
        }
        if (activeHandles.active_11) {
            HandlesActive.add(new PointF(1f, 1f));
        }
        if (activeHandles.active_01) {
            HandlesActive.add(new PointF(0f, 1f));
        }
    }

    private boolean useDark(Bitmap col) {
        int pixel = Color.BLACK;
        try {
            // Filtered scaling down to one pixel yields the average colour of the image.
            Bitmap bm = Bitmap.createScaledBitmap(col, 1, 1, true);
            pixel = bm.getPixel(0, 0);
            bm.recycle();
        } catch (Exception E) {
            E.printStackTrace();
        }
        // Luma with the common 0.299/0.587/0.114 weights, on a 0..255 scale. Above 186 the image
        // counts as light and gets the dark pen. If scaling fails, pixel stays black and the light
        // pen is used.
        float lum = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel);
        return lum > 186;
    }


    public interface OnCropPreviewAction {
        void cropSizeChanged(float width, float height, boolean rotatedSideways);
    }

}
