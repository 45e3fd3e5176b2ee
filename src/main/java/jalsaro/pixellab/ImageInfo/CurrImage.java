/*
 * Describes one image layer's fill: a solid color, a gradient, or a photo from a local file or
 * assets. For a photo it also holds a crop portion in percent, rotation, flips and a circular
 * flag. The output width and height follow the photo's real pixel size through the chosen portion,
 * and changing the aspect can reshape the portion around its center. Replacing the source sets the
 * public shouldUnloadBitmap flag. Type changes are reported to an optional listener.
 */
package jalsaro.pixellab.ImageInfo;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.commonFuncs;

public class CurrImage {
    /**
     * The type codes are single bits 1, 2 and 4; the deprecated setOptions maps the legacy value 3
     * to TYPE_PHOTO.
     */
    public static final int TYPE_COLOR = 1;
    public static final int TYPE_GRADIENT = 2;
    public static final int TYPE_PHOTO = 4;
    OnChangeListener changeListener;
    private boolean flipV;
    private boolean flipH;

    public boolean isFlipV() {
        return flipV;
    }

    public boolean isFlipH() {
        return flipH;
    }

    public void setChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private int type = TYPE_COLOR;

    /**
     * Used only by copy(), which assigns every field itself.
     */
    private CurrImage() {
    }

    public CurrImage(int widthPx, int heightPx, int color) {
        width = widthPx;
        height = heightPx;
        setType(TYPE_COLOR);
        currColor = color;
    }


    private int rotation = 0;
    private boolean circular = false;


    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public void setFlipV(boolean flipV){
        this.flipV = flipV;
    }

    public void setFlipH(boolean flipH){
        this.flipH = flipH;
    }

    /**
     * Output size in pixels; both start at 1, so the ratio in setAspect is defined before any real
     * size is set.
     */
    private int height = 1, width = 1;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }


    public int getType() {
        return type;
    }

    private int currColor;

    public int getCurrColor() {
        return currColor;
    }

    private GradientMaker.GradientFill currGradient = new GradientMaker.GradientFill();

    public GradientMaker.GradientFill getCurrGradient() {
        // Returns a copy, so a caller's edits do not change the stored gradient.
        return currGradient != null ? currGradient.copy() : null;
    }

    public void setType(int type) {
        this.type = type;
        if (changeListener != null) changeListener.typeChanged(type);
    }

    /**
     * Reads the source's real pixel size; on any failure it falls back to the current output width
     * and height.
     */
    int[] getCurrBitmapDimensions(Context con) {
        try {
            if (imgSource.getSourceType() == ImageSource.SourceType.assets)
                return commonFuncs.getDimensionsFromAssets(imgSource.getPath(), con);
            else return commonFuncs.getDimensionsFromPath(imgSource.getPath());
        } catch (Exception ex) {
            return new int[]{width, height};
        }
    }

    /**
     * Replaces the portion with the largest rectangle of the current width:height ratio that keeps
     * the same center. Example: a 4000x3000 source, a centered portion and a 1:1 size give maxW
     * 4000, maxH 3000 and a scale set by the 3000 limit, so the new portion is 12.5..87.5 wide and
     * 0..100 tall. Only photos are reshaped.
     */
    void updatePortionFromAspect(Context con) {
        if(!imgSource.checkValid()) return;
        if (type == TYPE_PHOTO && bitmapPortion != null) {
            int[] dims = getCurrBitmapDimensions(con);
            //Lets get largest possible rectangle in current crop portion with given aspect
            // try to keep center same.
            PointF center = new PointF(bitmapPortion.centerX(), bitmapPortion.centerY());

            // The widest pixel span that keeps the center fixed is twice the distance to the
            // nearer edge.
            float maxW = Math.min(center.x, (100f - center.x)) / 100f * dims[0] * 2f;
            float maxH = Math.min(center.y, (100f - center.y)) / 100f * dims[1] * 2f;

            float scale = Math.min(maxW / width, maxH / height);

            //width and height as percentage of bitmap's dims
            bitmapPortion.set(0, 0, (width * scale) * 100f / dims[0], (height * scale) * 100f / dims[1]);
            bitmapPortion.offset(center.x - bitmapPortion.centerX(), center.y - bitmapPortion.centerY());
            //fit it to bounds
            bitmapPortion.left = Math.max(0f, bitmapPortion.left);
            bitmapPortion.top = Math.max(0f, bitmapPortion.top);
            bitmapPortion.right = Math.min(100f, bitmapPortion.right);
            bitmapPortion.bottom = Math.min(100f, bitmapPortion.bottom);
        }
    }

    /**
     * Stores a fixed output pixel size. With fitToSize false, the portion is reshaped to the new
     * ratio; with true, it is kept. forcedDims is set after setAspect, so this call never rescales
     * actualWidth and actualHeight.
     */
    public void setForcedDims(int newW, int newH, boolean fitToSize, Context con) {
        actualWidth = newW;
        actualHeight = newH;
        setAspect(newW, newH, !fitToSize, false, con);
        forcedDims = true;
    }

    /**
     * The ratios are compared as exact floats. When forced dims are rescaled, the longer side
     * keeps the old maximum: 1000x500 changed to 300x600 becomes 500x1000.
     */
    public void setAspect(int newW, int newH, boolean adjustPortion, boolean adjustForcedDims, Context con) {
        boolean isAspectChanged = (float) width / (float) height != (float) newW / (float) newH;
        width = newW;
        height = newH;
        if (forcedDims && adjustForcedDims) {
            int max = Math.max(actualWidth, actualHeight);
            actualWidth = (int) Math.ceil((float) (max * newW) / (Math.max(newW, newH)));
            actualHeight = (int) Math.ceil((float) (max * newH) / Math.max(newW, newH));
        }
        if (adjustPortion && isAspectChanged) {
            updatePortionFromAspect(con);
        }
    }

    /**
     * Stores the given RectF itself rather than a copy, then sets the output size from that
     * portion in source pixels. An odd multiple of 90 degrees swaps the sides: a 50% by 100%
     * portion of 4000x3000 gives 2000x3000, or 3000x2000 at 90 or 270.
     */
    public void updateBitmapPortion(RectF newPortion, int newRotation, Context con) {
        if(!imgSource.checkValid()) return;
        bitmapPortion = newPortion;
        int[] dims = getCurrBitmapDimensions(con);
        int actW = dims[0];
        int actH = dims[1];

        boolean adjust = (newRotation / 90) % 2 != 0;
        int realW = (int) (newPortion.width() / 100f * actW);
        int realH = (int) (newPortion.height() / 100f * actH);
        setAspect(adjust ? realH : realW, adjust ? realW : realH, false, true, con);
        rotation = newRotation;
    }

    /**
     * setType comes before the portion update because updatePortionFromAspect acts only on
     * TYPE_PHOTO. Without forced dims, the whole image becomes the portion and the size follows
     * it; with them, the current portion is reshaped to the forced ratio.
     */
    public void setAsBitmapAssets(Context con, String newAssetPath) {
        imgSource.setAssetsPath(newAssetPath, false);
        requestUnloadBitmap();
        setType(TYPE_PHOTO);
        rotation = 0;
        if (!forcedDims) {
            updateBitmapPortion(new RectF(0, 0, 100, 100), 0, con);
        } else {
            updatePortionFromAspect(con);
        }
    }


    public void setAsBitmap(Context con, String newPath, RectF portion, int newRotation) {
        imgSource.setLocalFilePath(newPath);
        requestUnloadBitmap();
        setType(TYPE_PHOTO);
        updateBitmapPortion(portion, newRotation, con);
    }

    public boolean shouldUnloadBitmap = false;

    private void requestUnloadBitmap() {
        shouldUnloadBitmap = true;
    }

    public void setAsColor(int color) {
        setType(TYPE_COLOR);
        currColor = color;
    }

    private ImageSource imgSource = new ImageSource();

    public RectF getBitmapPortion() {
        return getBitmapPortion(false);
    }

    public RectF getBitmapPortion(boolean copy) {
        // Without copy, the caller gets the live portion, and changes to it alter this image.
        return copy ? new RectF(bitmapPortion) : bitmapPortion;
    }

    private RectF bitmapPortion = new RectF(5, 5, 95, 95);


    public void setAsGradient(GradientMaker.GradientFill grad) {
        setType(TYPE_GRADIENT);
        currGradient = grad != null ? grad.copy() : null;
    }

    /**
     * Swaps width and height and advances the rotation modulo 360; the portion and actual
     * dimensions stay as they are.
     */
    public void rotate90() {
        rotation += 90;
        rotation %= 360;

        int newW = height;
        height = width;
        width = newW;
    }

    public ImageSource getImageSource() {
        return imgSource.copy();
    }

    public int getActualWidth() {
        return actualWidth;
    }

    public int getActualHeight() {
        return actualHeight;
    }

    public boolean forcedDims = false;
    private int actualWidth = 1, actualHeight = 1;

    /**
     * Unlike setAsGradient, this keeps the given gradient instance, and it always flags the bitmap
     * for unloading.
     */
    public void setFillOptionsNoUpdate(int type, int colr, GradientMaker.GradientFill grad) {
        this.setType(type);
        this.currColor = colr;
        this.currGradient = grad;
        requestUnloadBitmap();
    }

    /**
     * The listener and the shouldUnloadBitmap flag are not carried over, so the setType call here
     * notifies nobody.
     */
    public CurrImage copy() {
        CurrImage im = new CurrImage();
        im.imgSource = imgSource.copy();
        im.currColor = currColor;
        im.currGradient = currGradient != null ? currGradient.copy() : null;
        im.setType(type);
        im.rotation = rotation;
        im.bitmapPortion.set(bitmapPortion);
        im.circular = circular;
        im.width = width;
        im.height = height;
        im.actualWidth = actualWidth;
        im.actualHeight=actualHeight;
        im.forcedDims = forcedDims;
        im.flipH = flipH;
        im.flipV = flipV;
        return im;
    }

    /**
     * Stores the portion and gradient by reference. typeChanged fires before the remaining fields
     * are assigned, and the unload flag is set only when the new source differs from the current
     * one.
     */
    public void setOptions(ImageSource imageSrc,int colr,GradientMaker.GradientFill grad,int tp,int pixW
                           ,int pixH,int actW,int actH,boolean forced,int rot,RectF portion,boolean circ,
                           boolean flipH,boolean flipV){
        this.currColor=colr;
        this.currGradient=grad;
        setType(tp);
        this.rotation=rot;
        this.bitmapPortion=portion;
        this.circular = circ;
        this.width=pixW;
        this.height= pixH;
        this.actualWidth = actW;
        this.actualHeight=actH;
        this.forcedDims = forced;
        this.flipH = flipH;
        this.flipV = flipV;
        setImageSrc(imageSrc);

    }

    private void setImageSrc(ImageSource newSource){
        if(!newSource.compare(imgSource)){
            imgSource = newSource;
            requestUnloadBitmap();
        }
    }
    @Deprecated
    public void setOptions(String imgPath, int colr, GradientMaker.GradientFill grad, int tp, int pixW, int pixH, int rot) {
        // legacy type 3 was a photo loaded from assets
        int newType = tp == 3 ? TYPE_PHOTO : tp;
        width=pixW;
        height=pixH;
        rotation=rot;
        currColor=colr;
        currGradient=grad;
        setType(newType);
        bitmapPortion=new RectF(0,0,100,100);
        circular=false;
        actualWidth=1;
        actualHeight=1;
        forcedDims=false;

        // An empty path resets to a default source, and types 4 and 3 build a source from the
        // path; a color or gradient type with a non-empty path keeps the current source.
        if (imgPath == null || imgPath.isEmpty()) {
            setImageSrc(new ImageSource());
        } else if (tp == TYPE_PHOTO) {
            setImageSrc(new ImageSource(imgPath));
        } else if (tp == 3) {
            setImageSrc(new ImageSource(imgPath, false));
        }

    }

    public interface OnChangeListener {
        void typeChanged(int newType);
    }

}
