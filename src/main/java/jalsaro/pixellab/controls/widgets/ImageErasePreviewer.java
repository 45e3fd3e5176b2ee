/*
 * Draws a circular magnifier over the erase area, showing the image around the current touch
 * point. ImageEraseView pushes each position through update(), which stores the bitmap, the
 * on-screen image rectangle, the touch point relative to that rectangle and the eraser stroke,
 * then requests a redraw. draw() paints a zoomed view of the bitmap centred on that point, adds a
 * contrast-coloured centre marker, and then clears the stored bitmap. Touching over the magnifier
 * moves it between the top-left and bottom-right corners.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import jalsaro.pixellab.commonFuncs;

public class ImageErasePreviewer extends FrameLayout implements ImageEraseView.OnNeedUpdatePreview {

    float previewRad = commonFuncs.dpToPx(40);
    float previewPadding = commonFuncs.dpToPx(6);
    Bitmap bmp;
    RectF imgArea;
    Paint pntStroke = new Paint(Paint.ANTI_ALIAS_FLAG),
            pntStrokeInv = new Paint(Paint.ANTI_ALIAS_FLAG),
            pntPoint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * relX and relY are the touch point in view pixels, measured from the image area's top-left
     * corner; eraserStroke sets the zoom.
     */
    float relX, relY, eraserStroke = ImageEraseView.defaultStrokeWidth;
    /**
     * Index 0 is the top-left centre and index 1 the bottom-right centre, both set in
     * onSizeChanged; topLeftCenter chooses between them.
     */
    PointF previewCenters[] = {new PointF(), new PointF()};
    boolean topLeftCenter = true;
    float dp = commonFuncs.dpToPx(1);

    public ImageErasePreviewer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        pntStroke.setStyle(Paint.Style.STROKE);
        pntStroke.setStrokeWidth(commonFuncs.dpToPx(5));
        pntStroke.setColor(Color.WHITE);

        pntStrokeInv.setStyle(Paint.Style.STROKE);
        pntStrokeInv.setColor(Color.argb(100, 0, 0, 0));
        pntStrokeInv.setStrokeWidth(commonFuncs.dpToPx(7));

        pntPoint.setColor(Color.argb(150, 255, 255, 255));

        setWillNotDraw(false);
    }

    PointF previewCenter() {
        return previewCenters[topLeftCenter ? 0 : 1];
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (isInEditMode()) return;

        // Skips drawing when there is no valid bitmap or image area, which is the case before the
        // first update, after disable and after every draw.
        if (!commonFuncs.isValidImage(bmp) || imgArea == null) return;

        float imgScale = imgArea.width() / (float) bmp.getWidth();
        // Zooms so that one eraser stroke width spans the preview radius. For example, with
        // previewRad at 80px and a 20px stroke, the image is drawn at 4x.
        float relStrokeWidth = previewRad / eraserStroke;

        // Prepare shader
        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix localMatrix = new Matrix();

        localMatrix.preScale(imgScale, imgScale);
        localMatrix.preTranslate(-relX / imgScale, -relY / imgScale);
        // The net mapping for a bitmap point p is (p*imgScale - relX) * relStrokeWidth, so the
        // pixel under the touch lands at 0, which becomes the circle centre after the translate
        // below. Example: with imgScale 0.5 and relX 100, pixel 200 maps to 200*0.5 - 100 = 0.
        localMatrix.postScale(relStrokeWidth, relStrokeWidth);

        shader.setLocalMatrix(localMatrix);

        Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setFilterBitmap(true);
        pnt.setShader(shader);

        canvas.save();
        canvas.translate(previewCenter().x, previewCenter().y);

        canvas.drawCircle(0, 0, previewRad, pnt);
        canvas.drawCircle(0, 0, previewRad, pntStrokeInv);
        // The wider, translucent dark ring goes down first and the white ring on top, which keeps
        // the edge visible over any image.
        canvas.drawCircle(0, 0, previewRad, pntStroke);

        // Draw center point
        int currPixelX = Math.max(0, Math.min((int) (relX / imgScale), bmp.getWidth() - 1));
        int currPixelY = Math.max(0, Math.min((int) (relY / imgScale), bmp.getHeight() - 1));
        int currPixel = bmp.getPixel(currPixelX, currPixelY);
        int currPixelInv = commonFuncs.getContrastColor(currPixel);

        pntPoint.setColor(currPixelInv);
        pntPoint.setAlpha(150);
        // A half-radius disc at alpha 150, in a colour that contrasts with the pixel under the
        // touch.
        canvas.drawCircle(0, 0, previewRad * 0.5f, pntPoint);

        // Draw center
        pntPoint.setColor(commonFuncs.invertColor(currPixelInv));
        pntPoint.setAlpha(255);
        // A 1dp centre dot, drawn in the inverse of that contrast colour.
        canvas.drawCircle(0, 0, dp, pntPoint);

        canvas.restore();

        // Draw only once per update call
        bmp = null; imgArea = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        previewCenters[0].set(previewPadding + previewRad, previewPadding + previewRad);
        // Each centre is inset by padding plus radius, so the whole circle and its padding stay
        // inside the view.
        previewCenters[1].set(w - (previewPadding + previewRad), h - (previewPadding + previewRad));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX(), y = motionEvent.getY();

        // The hit test uses the square around the circle, and a touch there flips the corner.
        // Returning false leaves the event for the child views.
        if (Math.abs(previewCenter().x - x) < previewRad &&
                Math.abs(previewCenter().y - y) < previewRad)
            topLeftCenter = !topLeftCenter;

        return false;
    }

    @Override
    public void update(Bitmap bmp, RectF imgArea, PointF from, float eraserStrokeWidth, float pxBlurPercent) {
        this.bmp = bmp;
        this.imgArea = imgArea;

        // Constraining inside image area
        this.relX = Math.max(Math.min(from.x - imgArea.left, imgArea.width()), 0);
        this.relY = Math.max(Math.min(from.y - imgArea.top, imgArea.height()), 0);

        this.eraserStroke = eraserStrokeWidth;

        invalidate();
    }

    @Override
    public void disable() {
        // Clearing both fields makes the next draw skip the magnifier.
        bmp = null; imgArea = null;
        invalidate();
    }
}
