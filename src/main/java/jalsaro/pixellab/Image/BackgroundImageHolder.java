/*
 * Draws a full-view background from a CurrImage as a solid color, a gradient or a photo, with one
 * brightness/contrast/saturation/hue color filter shared by the three paints. Each setter stores
 * its value and calls applyEffects, which rebuilds the filter and invalidates, and onDraw then
 * branches on the image type. Photos are decoded on demand by loadBitmap into currBitmap. The
 * bitmap stays cached between draws unless the image asks for unloading, the type switches to
 * color or gradient, or render mode is on. setUsedImage must be called before the first draw or
 * query, because they all read usedImage.
 */
package jalsaro.pixellab.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jalsaro.pixellab.ImageInfo.CurrImage;
import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.effects.ColorFilterGenerator;

public class BackgroundImageHolder extends View {

    boolean renderMode=false;
    float renderScaleF=1;
    private CurrImage usedImage;

    private Bitmap currBitmap=null;
    int brightness=0;
    int contrast=0;
    int saturation=0;
    int hue=0;
    Paint pntImage;
    Paint pntImageCircle;
    Paint pntColor,pntGradient;
    Rect bounds=new Rect(0,0,100,100);

    public BackgroundImageHolder(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Drawing into a software layer makes the CLEAR xfermode used for the circular mask erase
        // pixels of this view's own layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        pntColor=new Paint();
        pntGradient=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntGradient.setDither(true);
        pntImage=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntImage.setFilterBitmap(true);
        pntImageCircle=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntImageCircle.setFilterBitmap(true);
    }

    /**
     * Dropping the cached bitmap forces the next draw to decode it again at the new scale.
     */
    public void setRenderMode(boolean renderMode, float renderScaleF) {
        this.renderMode = renderMode;
        this.renderScaleF = renderScaleF;
        currBitmap = null;
    }

    /**
     * Outside render mode the bitmap is sized to the view itself; with render scale 2, a 500x300
     * view asks loadBitmap for 1000x600.
     */
    float getRenderScaleF() {
        return renderMode ? renderScaleF : 1;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        applyEffects();
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
        applyEffects();
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
        applyEffects();
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        applyEffects();
    }

    /**
     * Sets all four values, then rebuilds the filter once instead of once per setter.
     */
    public void setEffectsNoUpdate(int brightness, int contrast, int saturation, int hue) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        applyEffects();
    }

    public void applyEffects(){
        // When all four values are zero, the filter is cleared rather than built.
        ColorFilter colorFilter = (brightness == 0 && contrast == 0 && saturation == 0 && hue == 0) ? null : ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);
        pntColor.setColorFilter(colorFilter);
        pntGradient.setColorFilter(colorFilter);
        pntImage.setColorFilter(colorFilter);
        invalidate();
    }

    public void setUsedImage(CurrImage usedImage) {
        this.usedImage = usedImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isInEditMode()){
            canvas.drawColor(Color.parseColor("#f44336"));
            return;
        }
        // The flag is consumed here: the cached bitmap is dropped and the flag reset, so the photo
        // branch reloads it exactly once.
        if(usedImage.shouldUnloadBitmap){
            currBitmap = null;
            usedImage.shouldUnloadBitmap=false;
        }

        // type 1: solid color, 2: gradient, 4: bitmap image
        if (usedImage.getType() == CurrImage.TYPE_COLOR) {
            // Leaving photo mode releases the cached bitmap.
            currBitmap = null;
            pntColor.setColor(usedImage.getCurrColor());
            canvas.drawRect(bounds, pntColor);
        } else if (usedImage.getType() == CurrImage.TYPE_GRADIENT) {
            currBitmap = null;
            // The shader is rebuilt on every draw from the current bounds, so it follows size
            // changes.
            pntGradient.setShader(usedImage.getCurrGradient().getShader(bounds));
            canvas.drawRect(bounds, pntGradient);
        } else if (usedImage.getType() == CurrImage.TYPE_PHOTO) {
            // If loading fails, currBitmap stays null and nothing is drawn for the photo.
            if (currBitmap == null) loadBitmap();

            if (currBitmap != null) {
                canvas.save();
                // Flips and rotation pivot on the view center; flipPortion mirrors the source rect
                // too, so the same cropped area appears, mirrored.
                canvas.scale(usedImage.isFlipH() ? -1 : 1, usedImage.isFlipV() ? -1 : 1, bounds.exactCenterX(), bounds.exactCenterY());
                canvas.rotate(usedImage.getRotation(), bounds.exactCenterX(), bounds.exactCenterY());
                // The destination is the bounding box of the rotated bounds. For 90 degrees on a
                // 400x200 view it is (100,-100,300,300), which the canvas rotation turns back to
                // cover the view.
                canvas.drawBitmap(currBitmap, absolutePortion(flipPortion(usedImage.getBitmapPortion(), usedImage.isFlipH(), usedImage.isFlipV()), currBitmap.getWidth(), currBitmap.getHeight()), rotateRect(bounds, usedImage.getRotation()), pntImage);

                // The CLEAR path covers only the area outside the oval, so only a circular region
                // of the photo is left.
                pntImageCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                if (usedImage.isCircular())
                    canvas.drawPath(getOvalPath(rotateRect(bounds, usedImage.getRotation())), pntImageCircle);

                canvas.restore();
            }
        }
        if(renderMode)
            currBitmap=null;
    }

    /**
     * Rectangle clockwise plus oval counter-clockwise under the default winding fill leaves the
     * oval's inside at winding zero, so only the corners are filled. The oval is shrunk to whole
     * pixels with ceil and floor.
     */
    Path getOvalPath(RectF bounds) {
        Path p = new Path();
        p.addRect(bounds, Path.Direction.CW);
        p.addOval(new RectF((int) Math.ceil(bounds.left), (int) Math.ceil(bounds.top), (int) Math.floor(bounds.right), (int) Math.floor(bounds.bottom)), Path.Direction.CCW);
        return p;
    }

    /**
     * The portion is in percent of the bitmap; left 25 on an 800-wide bitmap maps to pixel 200.
     */
    Rect absolutePortion(RectF portion, int width, int height) {
        float w = width, h = height;
        return new Rect((int) (portion.left / 100 * w), (int) (portion.top / 100 * h), (int) (portion.right / 100 * w), (int) (portion.bottom / 100 * h));
    }

    /**
     * Mirrors the percentages; left 10 and right 40 with a horizontal flip become left 60 and
     * right 90.
     */
    RectF flipPortion(RectF portion, boolean fh, boolean fv) {
        return new RectF((fh ? 100 - portion.right : portion.left), (fv ? 100 - portion.bottom : portion.top), (fh ? 100 - portion.left : portion.right), (fv ? 100 - portion.top : portion.bottom));
    }

    /**
     * Returns the axis-aligned box around the rectangle rotated about its own center.
     */
    RectF rotateRect(Rect rectangle, int angle) {
        RectF result = new RectF(rectangle);
        Matrix m = new Matrix();
        m.setRotate(angle, rectangle.exactCenterX(), rectangle.exactCenterY());
        m.mapRect(result);
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // bounds follows the view size; until the first layout it keeps its 100x100 default.
        bounds.set(0, 0, w, h);
    }

    /**
     * Weighted luma of the color, with fully transparent treated as black; white gives 255 > 186,
     * so true, meaning the background is light.
     */
    private boolean calculateContrastColor(int color) {
        if (Color.alpha(color) == 0) color = Color.rgb(0, 0, 0);
        return Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f > 186;
    }

    /**
     * Gradients are judged by their top-left color, falling back to black if that fails. Photos
     * are judged by pixel (0,0), loading the bitmap if needed; no bitmap or an error gives false.
     */
    public boolean contrastColorIsDark() {
        if (usedImage.getType() == CurrImage.TYPE_GRADIENT) {
            int color = Color.BLACK;
            try {
                color = usedImage.getCurrGradient().getColorAtTopLeft();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return calculateContrastColor(color);
        }
        if (usedImage.getType() == CurrImage.TYPE_PHOTO) {
            if (currBitmap == null) loadBitmap();
            if (currBitmap != null) {
                try {
                    return calculateContrastColor(currBitmap.getPixel(0, 0));
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
        return calculateContrastColor(usedImage.getCurrColor());
    }

    public int getContrastColor() {
        // Dark grey for light backgrounds, white otherwise.
        return contrastColorIsDark() ? 0xFF444444 : Color.WHITE;
    }

    /**
     * The desired size is the view size times the render scale. In render mode the source size is
     * first reduced to the cropped fraction, so the sample size fits the visible crop; a
     * 4000px-wide file with a portion 50 wide counts as 2000. Any exception leaves currBitmap
     * null. Source types other than local_file and assets leave currBitmap as it was.
     */
    public void loadBitmap() {
        try{
            if(usedImage.getImageSource().checkValid()){
                boolean rm=renderMode;
                int desiredWidth = (int) ((float)getWidth()*getRenderScaleF());
                int desiredHeight = (int) ((float)getHeight()*getRenderScaleF());
                if(usedImage.getImageSource().getSourceType() == ImageSource.SourceType.local_file){
                    int[] dim = commonFuncs.getDimensionsFromPath(usedImage.getImageSource().getPath());
                    // Portion width is a float percentage, so width()/100 stays fractional before
                    // the product is truncated.
                    int totalWidth = (int) (dim[0] * (rm ? usedImage.getBitmapPortion().width() / 100 : 1));
                    int totalHeight = (int) (dim[1] * (rm ? usedImage.getBitmapPortion().height() / 100 : 1));
                    currBitmap = commonFuncs.getBitmapFromPath(usedImage.getImageSource().getPath(), commonFuncs.getInSampleSize(totalWidth, totalHeight, desiredWidth, desiredHeight));
                }else if(usedImage.getImageSource().getSourceType() == ImageSource.SourceType.assets){
                    int[] dim = commonFuncs.getDimensionsFromAssets(usedImage.getImageSource().getPath(),getContext());
                    int totalWidth = (int) (dim[0] * (rm ? usedImage.getBitmapPortion().width() / 100 : 1));
                    int totalHeight = (int) (dim[1] * (rm ? usedImage.getBitmapPortion().height() / 100 : 1));
                    currBitmap = commonFuncs.loadBitmapFromAsset(getContext(),usedImage.getImageSource().getPath(),commonFuncs.getInSampleSize(totalWidth, totalHeight, desiredWidth, desiredHeight));
                }
            }
        }catch (Exception e){
            currBitmap = null;
            e.printStackTrace();
        }
    }

    private void unloadImage(){
        currBitmap = null;
    }

    /**
     * Circular photos always count as transparent because their corners are cleared; unrecognized
     * types report false.
     */
    public boolean hasTransparency() {
        if (usedImage.getType() == CurrImage.TYPE_COLOR) {
            return Color.alpha(usedImage.getCurrColor()) != 255;
        }
        if (usedImage.getType() == CurrImage.TYPE_GRADIENT) {
            return usedImage.getCurrGradient().hasAlpha();
        }
        if (usedImage.getType() == CurrImage.TYPE_PHOTO) {
            return usedImage.isCircular() || (currBitmap != null && currBitmap.hasAlpha());
        }
        return false;
    }

    /**
     * Returns null unless the type is photo and a non-empty bitmap is loaded.
     */
    public Bitmap getCurrentBitmap() {
        return usedImage.getType() == CurrImage.TYPE_PHOTO && currBitmap != null && currBitmap.getWidth() > 0 && currBitmap.getHeight() > 0 ? currBitmap : null;
    }

    public CurrImage getUsedImage() {
        return usedImage;
    }
}
