/*
 * Provides an image layer view for an editing canvas that can be moved, resized and rotated. It
 * loads a bitmap from assets or a local file and builds a cached composite of the cropped, flipped
 * and masked image. That composite can add a texture, color removal, a stroke, drop and inner
 * shadows, a color overlay, emboss and an extruded 3D depth, and is drawn with selection handles
 * on top. Setters store parameters and call fullRedraw, which raises need_redraw so the next
 * onDraw rebuilds bitmap_cache and the effect bitmaps in a fixed order; other passes only
 * composite the cached layers. OnCustomTouchEvent picks a drag target on down, changes position,
 * size or angle on move, and reports the change on up. saveToBundle and applyBundle round-trip the
 * state, with applyBundle freezing invalidation and layout until all its setters have run.
 */
package jalsaro.pixellab.ShapeObject;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

import jalsaro.pixellab.AbstractComponent;
import jalsaro.pixellab.CustomMotionEvent;
import jalsaro.pixellab.GradientMaker.GradientFill;
import jalsaro.pixellab.Image.CropInfo;
import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.widgets.ImageEraseView;
import jalsaro.pixellab.effects.ColorFilterGenerator;
import jalsaro.pixellab.textContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Relies on AbstractComponent for the custom touch entry point and the inherited rotationListener.
 * Geometry lives in width_f, height_f, the view position and angle. Rendering state is split
 * between the parameter fields and the cached bitmaps that onDraw rebuilds whenever need_redraw is
 * set and no drag is in progress.
 */
public class ShapeComponent extends AbstractComponent {
    /**
     * Fill type codes shared by the color overlay and the 3D depth fill: a flat color or a
     * GradientFill shader.
     */
    public static final int FILL_TYPE_COLOR = 1;
    public static final int FILL_TYPE_GRADIENT = 2;
    /**
     * 3D view types. Perspective draws depth slices through a Camera moved along z. Oblique shifts
     * each slice along a 2D vector derived from threeDObliqueAngle.
     */
    public static final int threeD_TYPE_PERSPECTIVE = 1;
    public static final int threeD_TYPE_OBLIQUE = 3;

    /**
     * Shape kind codes stored in shapeType and saved with the bundle; isEmptySticker compares
     * against the sticker code.
     */
    public static int
            SHAPE_TYPE_STICKER = 1,
            SHAPE_TYPE_GALLERY = 2,
            SHAPE_TYPE_DRAWING = 3,
            SHAPE_TYPE_BEZIER = 4,
            SHAPE_TYPE_SHAPE = 5,
            SHAPE_TYPE_ARROW = 6;

    /**
     * Values for dragID while a gesture is active; -1 means no drag. The resize, width and height
     * codes also suppress shadow and stroke drawing during the drag.
     */
    private static final int DRAGGING_HANDLE_RESIZOR = 0,
            DRAGGING_HANDLE_WIDTHOR = 2,
            DRAGGING_HANDLE_HEIGHTOR = 3,
            DRAGGING_HANDLE_ROTATE = 5,
            DRAGGING_WHOLE = 4;
    //<editor-fold defaultstate="collapsed" desc="Member variables">
    public Bundle bezierMaskBundle = null;
    /**
     * Opaque data bundles held only to be written back by saveToBundle and restored by
     * applyBundle; none of them is read while drawing.
     */
    public Bundle bezierShapeBundle = null, shapeDataBundle = null, arrowDataBundle = null;
    /**
     * When true, the bezier mask paths themselves are cleared from the image; when false, the
     * inverse of the paths is cleared, keeping only their inside.
     */
    public boolean bezierMaskIn = true;
    /**
     * Null whenever there are no erase masks, because setBmpPathMasks turns an empty set into null
     * and the redraw checks only for null.
     */
    private BmpPathMasks bmpMasks;
    OnSelectEventListener_shape SelectListener;
    private OnShapeNotifyLayers layersListener;
    /**
     * True while rendering for the final output at renderScaleF; false for on-screen editing,
     * where selection handles are drawn and the source bitmap is kept.
     */
    boolean renderMode = false;
    boolean colorOverlayEnabled = false;
    Paint paintHandlesHighlight;
    /**
     * Last raw pointer position and the zoom-corrected step of a whole-shape drag.
     */
    float
            previousX,
            previousY,
            dX,
            dY;
    Paint paintSelected, paintSelectedBorder, paintHandles, paintHandlesBorder, paintHandleRotateBorder, paintHandleRotate;
    private boolean EmbossEnabled;
    /**
     * Upper bound for the resize and rotate handle radius, in pixels converted from dp;
     * getBigRadius shrinks it for small shapes.
     */
    float bigBallRadius = commonFuncs.dpToPx(10);
    private boolean tempDisable3DRots;
    /**
     * Set on each cache rebuild: the rotated destination rectangle of the image, the unrotated
     * bounds, and the crop portion in source pixels.
     */
    RectF bmpRegion;
    RectF boundsToDraw;
    Rect absoluteRegion;
    private boolean removeColorEnabled;
    int threeDViewType = threeD_TYPE_PERSPECTIVE;
    boolean threeDDepthColorAutomatic = true;
    /**
     * Percentage 0 to 100 that onDraw maps to a black overlay alpha of up to 220 on the 3D depth
     * slices.
     */
    int threeDDepthDarken = 30;
    int threeDDepthFillType = FILL_TYPE_COLOR;
    /**
     * Built lazily from bezierMaskBundle during a cache rebuild when null; applyBundle resets it
     * to null so the loaded mask is parsed again.
     */
    private ArrayList<Path> bezierMaskPath = null;
    /**
     * Shape bounds at the moment the mask paths were captured; the redraw scales from this
     * rectangle to the current size, so masks follow later resizes.
     */
    private RectF bezierMaskRect = new RectF();
    public boolean bezierMaskEnabled = false;
    /**
     * Logical 2D rotation in degrees. The view's own rotation can be 0 while this keeps its value,
     * during tempDisableRot.
     */
    public int angle;
    /**
     * Lower bounds in pixels applied to every size change and to onMeasure.
     */
    private int min_width = 1;
    private int min_height = 1;
    private boolean circularCrop = false;
    private boolean isSelected = true;
    private boolean flipHor = false;
    private boolean flipVer = false;
    /**
     * Scale applied to the cached bitmaps only in render mode; getRenderScaleF returns 1
     * otherwise.
     */
    float renderScaleF = 1;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int
            shapeType = SHAPE_TYPE_STICKER;
    // Bitmap Source variables
    ImageSource imgSource = new ImageSource();
    /**
     * Extra rotation of the image inside the shape, in degrees; setCrop treats odd multiples of 90
     * as swapping width and height.
     */
    private int bitmapInRotation = 0;
    /**
     * Crop of the source bitmap in percent of its width and height, 0 to 100 on each edge;
     * absolutePortion converts it to pixels.
     */
    private RectF bitmapPortion = new RectF(0, 0, 100, 100);
    // Additional Variables
    private int shapeOpacity = 100;
    private boolean shapeOpacityShadowInclude = false;
    private ColorFilter currColorFilter = null;
    private int RotationX = 0, RotationY = 0;
    /**
     * Scale used to store perspective fractions as ints in the bundle: 0.5 is saved as 500,
     * keeping three decimal places.
     */
    private final float floatPrecision = 1000f;
    int colorOverlayFillType = FILL_TYPE_COLOR;
    GradientFill colorOverlayGradient = new GradientFill();
    int colorOverlayColor = Color.RED;
    /**
     * Identifier handed to the select listener when this shape asks to become selected.
     */
    public int assigned_id_shape;
    int oldAngle;
    /**
     * Reused by applyCamera to receive each Camera matrix before it is concatenated onto the
     * canvas.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * Logical size in view pixels; the cached bitmaps are this size times getRenderScaleF, and
     * onMeasure reports it as the view size.
     */
    public float
            width_f = 300,
            height_f = 300;
    /**
     * Geometry captured on touch down, compared on touch up to decide whether a change is reported
     * and passed as the previous geometry.
     */
    float oldPosX, oldPosY, oldWidth, oldHeight;
    /**
     * Radius of the smaller width and height handles.
     */
    float smallBallRadius = commonFuncs.dpToPx(4);
    Canvas tmpCanvas = new Canvas();
    /**
     * Effect layers built from bitmap_cache during a rebuild. They are dropped by unloadBitmaps
     * and are only valid while need_redraw is false.
     */
    private Bitmap
            bitmap_cache = null,
            bitmap_shadow = null,
            bitmap_inner_shadow = null,
            bitmap_emboss = null,
            bitmap_stroke = null,
            bitmap_3d_cache = null;
    //Emboss Variables
    private int
            EmbossLightAngle = 90,
            EmbossIntensity = 80,
            EmbossAmbient = 70,
            EmbossHardness = 20,
            EmbossBevel = 40;
    /**
     * Depth is in dp and converted to pixels in onDraw with a minimum of 1. Quality is the number
     * of slices drawn per pixel of depth.
     */
    int
            threeDDepth = 25, threeDDepthColorFill = Color.BLUE,
            threeDQuality = 1, threeDObliqueAngle = 45;
    GradientFill threeDDepthGradientFill = new GradientFill();
    boolean
            threeDStokeInclude = true,
            threeDEnabled = false,
            threeDLightingEnabled = true;
    int
            threeDLightingIntensity = 80,
            threeDLightingSpecularHardness = 80,
            threeDLightingShadow = 10;
    // Shadow Variables
    private Boolean
            shadow_enabled = false,
            shadow_inner_enabled = false;
    /**
     * Blur radius of the drop shadow; its ceiling becomes shadow_padding, the margin added around
     * the shadow bitmap so the blur is not cut off.
     */
    private float shadow_radius = 10;
    private int
            shadow_dx = 0,
            shadow_dy = 0,
            shadow_color = Color.BLACK,
            shadow_padding = 0;
    private int
            shadow_inner_radius = 10,
            shadow_inner_dx = 0,
            shadow_inner_dy = 0,
            shadow_inner_color = Color.BLACK;
    // Added for Effects
    int
            brightness = 0,
            contrast = 0,
            saturation = 0,
            hue = 0;
    /**
     * Set by fullRedraw and unloadBitmaps, cleared after a full cache rebuild in onDraw. It stays
     * set during drags because rebuilds wait for dragID to return to -1.
     */
    private boolean need_redraw = true;
    //Canvas Draw handles
    PointF
            resizor = new PointF(),
            widthor = new PointF(),
            heightor = new PointF(),
            rotator = new PointF();
    private int dragID = -1;
    // Perspective Variables
    private boolean perspectiveEnabled = false;
    /**
     * Perspective corners as fractions of width and height, in the order top-left, top-right,
     * bottom-right, bottom-left; the defaults map the shape onto itself.
     */
    public PointF perspectivePoint1 = new PointF(0, 0),
            perspectivePoint2 = new PointF(1, 0),
            perspectivePoint3 = new PointF(1, 1),
            perspectivePoint4 = new PointF(0, 1);
    // Texture Variables
    private ImageSource textureSrc = new ImageSource();
    private Bitmap textureBmb = null;
    /**
     * Crop of the texture in percent, rotation in degrees and flips, applied by
     * commonFuncs.cropRotBitmap when the texture is loaded.
     */
    RectF texturePortion = new RectF(0, 0, 100, 100);
    int textureInRot = 0;
    boolean textureFlipH = false;
    boolean textureFlipV = false;
    // Color Remove
    private ArrayList<ColorTolerance> removeColorColors = new ArrayList<>();
    private int removeColorBlur = 0;
    //Stroke Variables
    private boolean strokeEnabled = false;
    private int strokeColor = Color.WHITE;
    private int strokeRadius = 2;
    /**
     * Identity string written to saved bundles and reported with geometry changes.
     */
    public String reference = "0";
    private boolean hidden = false;
    private boolean locked = false;
    /**
     * True only while the shape is hidden by hideTemp, so unhideTemp restores only what it hid and
     * saveToBundle does not persist that hiding.
     */
    private boolean tmpHidden = false;
    /**
     * While true, the invalidate, postInvalidate and requestLayout overrides do nothing, which
     * lets applyBundle run many setters without repeated redraw requests.
     */
    private boolean frozen;
    /**
     * Texture zoom where 10 means a factor of 1; onDraw multiplies the fitted texture scale by
     * textureScale / 10.
     */
    private int textureScale = 10;
    private boolean textureMaintainAspect = false;
    // Cached Stuff
    Bitmap currBitmap = null;
    //</editor-fold>
    float[] tmpPointPre = new float[2], tmpPointPost = new float[2];
    private boolean tempDisablePerspective;
    private boolean tempDisableRot;

    /**
     * Creates a shape from an image source with an explicit size; currBitmap stays null so the
     * first onDraw loads the image.
     */
    public ShapeComponent(Context context, int shapeType, ImageSource imgSource, float width_f, float height_f, String reference) {
        super(context);
        // init runs after field initializers, so the default tolerance it adds lands in the
        // already created list.
        init();
        this.reference = reference;

        this.shapeType = shapeType;
        this.imgSource = imgSource;

        // Views flagged as will-not-draw skip onDraw, which is where all rendering of this shape
        // happens.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        this.width_f = width_f;
        this.height_f = height_f;

        currBitmap = null;

    }

    /**
     * Creates a shape from a saved bundle. When ignorePositionAndVisibility is true the given
     * reference is used instead of the saved one, so a copy gets its own identity.
     */
    public ShapeComponent(Context context, Bundle bundle, boolean ignorePositionAndVisibility, String reference) {
        super(context);
        init();

        // Keep the saved reference unless loading as a copy
        if (!ignorePositionAndVisibility && bundle.getString("shapeReference") != null) {
            this.reference = bundle.getString("shapeReference");
        } else {
            this.reference = reference;
        }

        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        // A fresh matrix is set before applyBundle, whose setters may draw through applyCamera.
        mMatrix = new Matrix();
        applyBundle(bundle, ignorePositionAndVisibility);
    }

    /**
     * Switches between drawing for the container view and rendering the final bitmap
     *
     * @param renderMode  true if draw on final bitmap is to be happened, false if for container view
     * @param renderScale scaling factor to use when renderMode is true
     */
    public void setRenderMode(boolean renderMode, float renderScale) {
        // Drops every cached bitmap so the next draw decodes and renders again at the new scale;
        // the source decode size also depends on renderMode through the crop fraction.
        this.renderMode = renderMode;
        this.renderScaleF = renderScale;

        unloadBitmaps();
        need_redraw = true;
    }

    public Bitmap getCurrBitmap() {
        return currBitmap;
    }

    /**
     * Scale the component by scaling factor.
     *
     * @param scaleF scale factor
     */
    public void relativeScale(float scaleF) {
        // Scales both sides by the same factor, for example 300 x 200 by 1.5 gives 450 x 300;
        // setDims clamps to the minimums and does nothing if the size is unchanged.
        setDims(width_f * scaleF, height_f * scaleF);
    }

    /**
     * Sets the bitmap mask parts
     */
    public void setBmpPathMasks(BmpPathMasks bmpCropPortions) {
        // Normalizes an empty mask set to null so the redraw can test for masks with a single null
        // check.
        this.bmpMasks = bmpCropPortions == null || bmpCropPortions.isEmpty() ? null : bmpCropPortions;
        fullRedraw();
    }

    /**
     * Returns the bitmap mask parts
     */
    public BmpPathMasks getBmpPathMasks() {
        // Hands out a copy so callers cannot change the masks without going through
        // setBmpPathMasks and its redraw.
        return bmpMasks != null ? bmpMasks.copy() : null;
    }

    /**
     * Get location and dimension as rectangle
     *
     * @return Rectangle
     */
    public RectF getBoundsRect() {
        // Axis-aligned box from the view position and logical size; rotation and perspective are
        // not taken into account.
        return new RectF(getX(), getY(), getX() + width_f, getY() + height_f);
    }

    /**
     * Set the data for the arrow shape
     */
    public void setArrowData(Bundle bundle) {
        // Stores the bundle without redrawing; it only matters for saving.
        this.arrowDataBundle = bundle;
    }

    public void setLayersListener(OnShapeNotifyLayers layersListener) {
        this.layersListener = layersListener;
    }

    public boolean isFlipHor() {
        return flipHor;
    }

    public void setFlipHor(boolean flipHor) {
        this.flipHor = flipHor;
        fullRedraw();
    }

    public boolean isFlipVer() {
        return flipVer;
    }

    public void setFlipVer(boolean flipVer) {
        this.flipVer = flipVer;
        fullRedraw();
    }

    public int getThreeDDepth() {
        return threeDDepth;
    }

    public boolean isThreeDDepthColorAutomatic() {
        return threeDDepthColorAutomatic;
    }

    public int getThreeDDepthColorFill() {
        return threeDDepthColorFill;
    }

    public int getThreeDDepthDarken() {
        return threeDDepthDarken;
    }

    public int getThreeDDepthFillType() {
        return threeDDepthFillType;
    }

    public boolean isThreeDEnabled() {
        return threeDEnabled;
    }

    public boolean isThreeDLightingEnabled() {
        return threeDLightingEnabled;
    }

    public int getThreeDLightingSpecularHardness() {
        return threeDLightingSpecularHardness;
    }

    public int getThreeDLightingIntensity() {
        return threeDLightingIntensity;
    }

    public int getThreeDLightingShadow() {
        return threeDLightingShadow;
    }

    public int getThreeDQuality() {
        return threeDQuality;
    }

    public boolean isThreeDStokeInclude() {
        return threeDStokeInclude;
    }

    public int getThreeDObliqueAngle() {
        return threeDObliqueAngle;
    }

    /**
     * Angle in degrees for the oblique 3D offset; the depth vector is built from its cosine and
     * the negated sine.
     */
    public void set3dObliqueAngle(int angle) {
        threeDObliqueAngle = angle;

        fullRedraw();
    }

    public int getThreeDViewType() {
        return threeDViewType;
    }

    public GradientFill getThreeDDepthGradientFill() {
        return threeDDepthGradientFill;
    }

    /**
     * Starts a batch of changes; every redraw and layout request is dropped until
     * UnFreezeFullRedraw.
     */
    public void freezeFullRedraw() {
        frozen = true;
    }

    /**
     * Clears the flag before requesting layout and redraw, because both overrides drop calls while
     * frozen.
     */
    public void UnFreezeFullRedraw() {
        frozen = false;

        requestLayout();
        fullRedraw();
    }

    public void set3dViewType(int threeDViewType) {
        this.threeDViewType = threeDViewType;

        fullRedraw();
    }

    public void set3dEnabled(boolean threeDEnabled) {
        this.threeDEnabled = threeDEnabled;

        fullRedraw();
    }

    /**
     * The light angle is stored in EmbossLightAngle, so the 3D lighting and the flat emboss share
     * one light direction.
     */
    public void set3dLighting(boolean enabled, int angle, int intensity, int shadow, int specularIntensity) {
        this.threeDLightingEnabled = enabled;
        this.EmbossLightAngle = angle;
        this.threeDLightingIntensity = intensity;
        this.threeDLightingShadow = shadow;
        this.threeDLightingSpecularHardness = specularIntensity;

        fullRedraw();
    }

    public void set3dDepthColor(int depthFillType, int fillColor, GradientFill fillGradient, boolean isAutomatic) {
        threeDDepthFillType = depthFillType;
        this.threeDDepthColorFill = fillColor;
        this.threeDDepthGradientFill = fillGradient;
        this.threeDDepthColorAutomatic = isAutomatic;

        fullRedraw();
    }

    public void set3dDepth(int depth, int darkness, int quality, boolean isStrokeIncluded) {
        this.threeDDepth = depth;
        this.threeDDepthDarken = darkness;
        this.threeDQuality = quality;
        this.threeDStokeInclude = isStrokeIncluded;

        fullRedraw();
    }

    /**
     * Loads the texture only from local files; failure of any step leaves textureBmb null, and the
     * next rebuild tries again. In render mode the file size is scaled by the crop fraction before
     * the sample size is computed, so only the cropped area is compared with the shape size. For
     * example, 4000 px wide with a 50% portion counts as 2000.
     */
    private void loadTexture() {
        if (textureSrc.getSourceType() == ImageSource.SourceType.local_file) {
            try {
                int[] bounds = commonFuncs.getDimensionsFromPath(textureSrc.getPath());
                int[] adjustedBounds = new int[]{
                        ((int) (bounds[0] * (renderMode ? (texturePortion.width() / 100f) : 1))),
                        ((int) (bounds[1] * (renderMode ? (texturePortion.height() / 100f) : 1)))
                };
                int inSs = commonFuncs.getInSampleSize(adjustedBounds[0], adjustedBounds[1],
                        (int) (width_f * getRenderScaleF()), (int) (height_f * getRenderScaleF()));
                textureBmb = commonFuncs.cropRotBitmap(commonFuncs.getBitmapFromPath(textureSrc.getPath(), inSs),
                        texturePortion, textureInRot, textureFlipH, textureFlipV);
            } catch (Exception e) {
                textureBmb = null;
            }
        }
    }

    public void setTextureScale(int scale) {
        textureScale = scale;
        fullRedraw();
    }

    public void setTextureMaintainAspect(boolean maintainAspect) {
        textureMaintainAspect = maintainAspect;
        fullRedraw();
    }

    public int getTextureScale() {
        return textureScale;
    }

    public boolean isTextureMaintainAspect() {
        return textureMaintainAspect;
    }

    public ImageSource getTextureSrc() {
        return textureSrc.copy();
    }

    /**
     * Replaces the texture and resets its zoom to 1x and its aspect flag; textureBmb is cleared so
     * the next rebuild decodes the new file.
     */
    public void setNewTextureSrc(ImageSource fileType, int cropRot,
                                 RectF portion, boolean flipHor,
                                 boolean flipVer) {
        textureSrc = fileType;
        this.textureInRot = cropRot;
        texturePortion = portion;
        textureFlipH = flipHor;
        textureFlipV = flipVer;

        textureScale = 10;
        textureMaintainAspect = false;
        textureBmb = null;
        fullRedraw();
    }

    /**
     * An empty ImageSource fails checkValid, which makes the redraw skip texturing.
     */
    public void removeTexture() {
        textureBmb = null;
        textureSrc = new ImageSource();
        fullRedraw();
    }

    public int getBrightness() {
        return brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public int getSaturation() {
        return saturation;
    }

    public int getHue() {
        return hue;
    }

    /**
     * Stores the four adjustments and rebuilds the color filter; the argument order differs from
     * the field order, so callers must pass hue first and contrast last.
     */
    public void setEffects(int hue, int saturation, int brightness, int contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        applyEffects();
    }

    /**
     * Updates object with effects currently available
     */
    public void applyEffects() {
        // With all adjustments at 0 the filter is removed entirely instead of applying an identity
        // matrix.
        if (brightness == 0 && contrast == 0 && saturation == 0 && hue == 0) {
            currColorFilter = null;
        } else {
            currColorFilter = ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);
        }
        fullRedraw();
    }

    /**
     * With copy false the live list is returned, and edits to it only show after something
     * triggers fullRedraw.
     */
    public ArrayList<ColorTolerance> getRemoveColorsTolerances(boolean copy) {
        if (!copy) {
            return removeColorColors;
        } else {
            ArrayList<ColorTolerance> copiedObject = new ArrayList<>(removeColorColors.size());
            for (ColorTolerance colorTolerance : removeColorColors) {
                copiedObject.add(colorTolerance.copy());
            }

            return copiedObject;
        }
    }

    /**
     * Keeps the caller's list itself, so later edits to that list affect this shape's next
     * rebuild.
     */
    public void setRemoveColorOptions(boolean enabled, int blur, ArrayList<ColorTolerance> colorTolerances) {
        removeColorEnabled = enabled;
        removeColorBlur = blur;
        removeColorColors = colorTolerances;

        fullRedraw();
    }

    /**
     * Reads a flat list of string pairs, color then tolerance. For example, ["-1", "50", "0",
     * "20"] gives two entries. A trailing odd element is skipped because a pair needs i + 1 <
     * size. A parse failure stops reading but keeps the pairs parsed so far.
     */
    public void setRemoveColorOptionsPacked(boolean enabled, int blur, ArrayList<String> colorAndToleranceList) {
        removeColorEnabled = enabled;
        removeColorBlur = blur;

        // Load up color and tolerance pairs
        removeColorColors.clear();
        try {
            int i = 0, size = colorAndToleranceList != null ? colorAndToleranceList.size() : 0;
            while ((i + 1) < size) {
                removeColorColors.add(new ColorTolerance(
                        Integer.parseInt(colorAndToleranceList.get(i)),
                        Integer.parseInt(colorAndToleranceList.get(i + 1))));
                i += 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty result gets the default white entry, so MakeTransparent always has at least one
        // color to test.
        if (removeColorColors.isEmpty()) {
            removeColorColors.add(new ColorTolerance(Color.WHITE, 100));
        }
        fullRedraw();
    }

    public boolean isRemoveColorEnabled() {
        return removeColorEnabled;
    }

    public void setRemoveColorEnabled(boolean enabled) {
        removeColorEnabled = enabled;

        fullRedraw();
    }

    public int getRemoveColorBlur() {
        return removeColorBlur;
    }

    /**
     * Blur only affects the image when color removal is on, so no rebuild is requested otherwise.
     */
    public void setRemoveColorBlur(int blur) {
        removeColorBlur = blur;

        if (removeColorEnabled) {
            fullRedraw();
        }
    }

    /**
     * Set the x,y points for perspective effects
     */
    public void setPerspectivePoints(PointF p1, PointF p2, PointF p3, PointF p4) {
        // Copies the coordinates so later changes to the caller's points have no effect here.
        perspectivePoint1.set(p1.x, p1.y);
        perspectivePoint2.set(p2.x, p2.y);
        perspectivePoint3.set(p3.x, p3.y);
        perspectivePoint4.set(p4.x, p4.y);

        // Only invalidate is needed because perspective is applied as a canvas matrix at draw
        // time, not baked into the cached bitmaps.
        invalidate();
    }

    /**
     * Restore original perspective points
     */
    public void restorePerspectivePoints() {
        // Back to the unit-square corners, which make setPolyToPoly an identity mapping.
        perspectivePoint1.set(0, 0);
        perspectivePoint2.set(1, 0);
        perspectivePoint3.set(1, 1);
        perspectivePoint4.set(0, 1);

        invalidate();
    }

    /**
     * Return Shape opacity(i.e. image not the shadow etc attached)
     *
     * @return alpha value from 0 to 100
     */
    public int getShapeOpacity() {
        return shapeOpacity;
    }

    /**
     * Set the opacity of whole shape
     * This is just transparency and equivalent to alpha channel change
     *
     * @param opacity alpha value from 0 to 100
     */
    public void setShapeOpacity(int opacity) {
        shapeOpacity = opacity;

        invalidate();
    }

    /**
     * Returns whether shape opacity will apply on drop shadow also
     */
    public boolean isShapeOpacityShadowInclude() {
        return shapeOpacityShadowInclude;
    }

    /**
     * Sets whether shape opacity will apply on drop shadow also
     */
    public void setShapeOpacityShadowInclude(boolean shapeOpacityShadowInclude) {
        this.shapeOpacityShadowInclude = shapeOpacityShadowInclude;

        invalidate();
    }

    /**
     * Applies the shape opacity to the paint alpha unless the shape is fully opaque
     */
    private void applyAlphaToPaint(Paint p) {
        // Leaves the paint alpha alone at 100, so a color alpha set earlier on the paint survives.
        // Otherwise the alpha is replaced, not multiplied; for example, 50 gives (int) (0.5 * 255)
        // = 127.
        if (shapeOpacity != 100) {
            p.setAlpha((int) ((shapeOpacity / 100f) * 255));
        }
    }

    public boolean isPerspectiveEnabled() {
        return perspectiveEnabled;
    }

    public void setPerspectiveEnabled(boolean enabled) {
        perspectiveEnabled = enabled;

        invalidate();
    }

    /**
     * Returns the color of the cached bitmap at the coordinate, clamped to the bitmap bounds
     *
     * @return color value at coordinate on object, 0 if nothing is cached
     */
    public int getColorAt(int x, int y) {
        // Coordinates are in cache pixels, which in render mode are scaled by renderScaleF; only
        // the upper edge is clamped.
        int color = 0;
        if (validImage(bitmap_cache)) {
            color = bitmap_cache.getPixel(Math.min(x, bitmap_cache.getWidth() - 1),
                    Math.min(y, bitmap_cache.getHeight() - 1));
        }

        return color;
    }

    public boolean getStrokeEnabled() {
        return strokeEnabled;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeRadius() {
        return strokeRadius;
    }

    /**
     * Set the stroke for object
     *
     * @param enable           true if to be enabled
     * @param strokePixelWidth Stroke width in pixel
     * @param color            Stroke color
     */
    public void setStroke(boolean enable, int strokePixelWidth, int color) {
        // Stroke width is in logical pixels; updateStroke scales it by the render scale and pads
        // the stroke bitmap by it on every side.
        strokeEnabled = enable;
        strokeRadius = strokePixelWidth;
        strokeColor = color;

        fullRedraw();
    }

    public ImageSource getImageSource() {
        return imgSource.copy();
    }

    /**
     * With copy false the live rectangle is returned, so changing it changes the crop used by the
     * next rebuild.
     */
    public RectF getBitmapPortion(boolean copy) {
        return copy ? new RectF(bitmapPortion) : bitmapPortion;
    }

    public int getBitmapInRotation() {
        return bitmapInRotation;
    }

    public boolean isBitmapCircularCrop() {
        return circularCrop;
    }

    /**
     * Resets to the full image without triggering a redraw.
     */
    public void resetCropPortion() {
        bitmapPortion = new RectF(0, 0, 100, 100);
    }

    /**
     * Prefers the loaded bitmap. Otherwise it reads only the image header, using the first listed
     * entry when the source is an asset folder; any exception yields 1 x 1 so callers can still
     * divide by it.
     */
    int[] getCurrBitmapDimensions() {
        if (currBitmap != null) {
            return new int[]{currBitmap.getWidth(), currBitmap.getHeight()};
        } else {
            try {
                if (imgSource.getSourceType() == ImageSource.SourceType.assets) {
                    String path = imgSource.getPath();
                    // for an asset folder the first item's dimensions are used
                    if (imgSource.isAssetFolder()) {
                        path += "/" + ShapeComponent.this.getContext().getAssets().list(imgSource.getPath())[0];
                    }
                    return commonFuncs.getDimensionsFromAssets(path, getContext());
                } else {
                    return commonFuncs.getDimensionsFromPath(imgSource.getPath());
                }
            } catch (Exception e) {
                return new int[]{1, 1};
            }
        }
    }

    /**
     * Set New Crop parameters and scales the view as per original rectangle of cropped image
     */
    public void setCrop(RectF bitmapPortion, int bItmapInRot, boolean circularCrop, boolean newFlipH, boolean newFlipV) {
        // Fits the new crop into the current box while keeping the crop's aspect ratio. For
        // example, with a 200 x 100 shape, no rotation and a crop of 400 x 400 source pixels, the
        // scale is min(200/400, 100/400) = 0.25, giving 100 x 100.
        int[] dimens = getCurrBitmapDimensions();
        int btmW = dimens[0],
                btmH = dimens[1];
        Rect absolutePortion = absolutePortion(bitmapPortion, btmW, btmH);
        // An odd multiple of 90 degrees means the cropped image lies on its side, so its width and
        // height trade places.
        boolean ItmpInIsVert = (bItmapInRot / 90) % 2 != 0;
        boolean ThisItmpInIsVert = (bitmapInRotation / 90) % 2 != 0;
        // The current box is read in the orientation of the old image rotation, so the scale
        // compares like with like.
        float thisW = !ThisItmpInIsVert ? width_f : height_f,
                thisH = ThisItmpInIsVert ? width_f : height_f;

        float new_crop_w = absolutePortion.width(),
                new_crop_h = absolutePortion.height();
        float requredScale = Math.min(thisW / new_crop_w, thisH / new_crop_h);

        // The new size swaps the crop sides when the new rotation is sideways, then is clamped to
        // the minimum size.
        width_f = Math.max(ItmpInIsVert ? (new_crop_h * requredScale) : (new_crop_w * requredScale),
                min_width);
        height_f = Math.max(ItmpInIsVert ? (new_crop_w * requredScale) : (new_crop_h * requredScale),
                min_height);

        this.bitmapPortion = bitmapPortion;
        this.circularCrop = circularCrop;
        this.bitmapInRotation = bItmapInRot;
        this.flipHor = newFlipH;
        this.flipVer = newFlipV;

        fullRedraw();
        requestLayout();
    }

    /**
     * True only when portion, rotation, circular flag and both flips all match, which lets callers
     * skip a crop that changes nothing.
     */
    public boolean compareCrop(RectF cropPortion, int cropRotation, boolean isCircular, boolean newFlipH, boolean newFlipV) {
        return bitmapPortion.equals(cropPortion) &&
                bitmapInRotation == cropRotation &&
                isBitmapCircularCrop() == isCircular &&
                flipHor == newFlipH && flipVer == newFlipV;
    }

    public float getZoomFactor() {
        return MainActivity.helperClass.getZoomFactor();
    }

    public void setTouchEventListener(OnSelectEventListener_shape select_listener) {
        SelectListener = select_listener;
    }

    /**
     * @return Is shape currently selected
     */
    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Does nothing when the state is unchanged, so the layers listener and layout are not
     * triggered twice.
     */
    public void toggleSelect(boolean newS) {
        if (isSelected != newS) {
            isSelected = newS;

            if (layersListener != null) {
                layersListener.selectionChanged(isSelected);
            }

            requestLayout();
            invalidate();
        }
    }

    public float getShapeHeight() {
        return height_f;
    }

    public float getShapeWidth() {
        return width_f;
    }

    /**
     * Only acts on a visible shape, so unhideTemp cannot reveal a shape the user hid deliberately.
     */
    public void hideTemp() {
        if (!hidden) {
            setHidden(true);
            tmpHidden = true;
        }
    }

    public void unhideTemp() {
        if (tmpHidden) {
            setHidden(false);
            tmpHidden = false;
        }
    }

    /**
     * Invalidates only on a real change; the cache is kept because hidden shapes skip drawing but
     * not rebuilding.
     */
    public void setHidden(boolean isHidden) {
        boolean old = hidden;
        hidden = isHidden;
        if (old != hidden) {
            invalidate();
        }
    }

    public void setLocked(boolean isLocked) {
        boolean old = locked;
        locked = isLocked;
        if (old != locked) {
            invalidate();
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Prepares the selection outline paints (a translucent dark border under a thin white line)
     * and the handle paints, and seeds the default remove-color entry.
     */
    private void init() {
        removeColorColors.add(new ColorTolerance(Color.WHITE, 100));

        paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSelected.setColor(Color.WHITE);
        paintSelected.setStyle(Paint.Style.STROKE);
        paintSelected.setStrokeWidth(commonFuncs.dpToPx(1));

        paintSelectedBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSelectedBorder.setColor(Color.argb(70, 0, 0, 0));
        paintSelectedBorder.setStyle(Paint.Style.STROKE);
        paintSelectedBorder.setStrokeWidth(commonFuncs.dpToPx(2));

        paintHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHandles.setColor(Color.WHITE);
        paintHandlesBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHandlesBorder.setColor(Color.argb(60, 0, 0, 0));
        paintHandlesBorder.setStyle(Paint.Style.FILL_AND_STROKE);
        paintHandlesBorder.setStrokeWidth(commonFuncs.dpToPx(1));

        paintHandlesHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHandlesHighlight.setColor(Color.parseColor("#4db8f3"));

        paintHandleRotate = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHandleRotate.setColor(paintHandles.getColor());
        paintHandleRotate.setStyle(Paint.Style.STROKE);
        paintHandleRotate.setStrokeWidth(commonFuncs.dpToPx(3));
        paintHandleRotate.setStrokeJoin(Paint.Join.ROUND);
        paintHandleRotate.setStrokeCap(Paint.Cap.ROUND);
        // Copies the rotate-handle paint and widens it in the dark border color, giving the arc a
        // darker outline when drawn first.
        paintHandleRotateBorder = new Paint(paintHandleRotate);
        paintHandleRotateBorder.setStrokeWidth(commonFuncs.dpToPx(4));
        paintHandleRotateBorder.setColor(paintHandlesBorder.getColor());
    }

    /**
     * Switches to a new source with the full image, no circular crop and no erase masks; the size
     * changes only when autoCalculateDimensions is set.
     */
    public void editSrc(int shapeType, ImageSource newImgSrc, boolean autoCalculateDimensions, float targetWidth, float targetHeight) {
        this.shapeType = shapeType;
        this.imgSource = newImgSrc;
        bitmapPortion = new RectF(0, 0, 100, 100);
        circularCrop = false;
        currBitmap = null;
        bmpMasks = null;

        if (autoCalculateDimensions) {
            width_f = Math.max(targetWidth, min_width);
            height_f = Math.max(targetHeight, min_height);
            requestLayout();
        }

        fullRedraw();
    }

    public int getColorOverlayColor() {
        return colorOverlayColor;
    }

    public int getColorOverlayFillType() {
        return colorOverlayFillType;
    }

    public GradientFill getColorOverlayGradient() {
        return colorOverlayGradient;
    }

    /**
     * Overlay colors are applied in the cache with SRC_ATOP, so they tint only pixels that already
     * have alpha.
     */
    public void setColorOverlay(boolean enabled, int fillType, int overlayColor, GradientFill fillGradient) {
        colorOverlayEnabled = enabled;
        colorOverlayColor = overlayColor;
        colorOverlayFillType = fillType;
        colorOverlayGradient = fillGradient;

        fullRedraw();
    }

    public void setColorOverlayEnabled(boolean enabled) {
        colorOverlayEnabled = enabled;

        fullRedraw();
    }

    public boolean isColorOverlayEnabled() {
        return colorOverlayEnabled;
    }

    public int getShadowColor() {
        return shadow_color;
    }

    public boolean getShadowEnabled() {
        return shadow_enabled;
    }

    public int getShadow_dy() {
        return shadow_dy;
    }

    public int getShadow_radius() {
        return (int) shadow_radius;
    }

    public int getShadow_dx() {
        return shadow_dx;
    }

    /**
     * When disabled, the previous radius, offset and color are kept, so enabling again restores
     * them.
     */
    public void setShadow(boolean enable, float radius, int dx, int dy, int color) {
        shadow_enabled = enable;
        if (enable) {
            // Get Shadow radius and color
            shadow_radius = radius;
            shadow_color = color;

            // get shadow offset
            shadow_dx = dx;
            shadow_dy = dy;

            // Shadow padding only used for offseting when drawing shadow
            shadow_padding = (int) Math.ceil(shadow_radius);
        }

        // Re render
        fullRedraw();
    }

    public int getInnerShadowColor() {
        return shadow_inner_color;
    }

    public boolean getInnerShadowEnabled() {
        return shadow_inner_enabled;
    }

    public int getInnerShadow_dy() {
        return shadow_inner_dy;
    }

    public int getInnerShadow_radius() {
        return shadow_inner_radius;
    }

    public int getInnerShadow_dx() {
        return shadow_inner_dx;
    }

    /**
     * As with the drop shadow, disabling keeps the old values for a later re-enable.
     */
    public void setInnerShadow(boolean enable, int radius, int dx, int dy, int color) {
        shadow_inner_enabled = enable;
        if (enable) {
            // Get Shadow radius and color
            shadow_inner_radius = radius;
            shadow_inner_color = color;

            // get shadow offset
            shadow_inner_dx = dx;
            shadow_inner_dy = dy;
        }

        // Re render
        fullRedraw();
    }

    /**
     * Programmatic rotation: no snapping and no rotation listener call.
     */
    public void rotateShape(int newRotation) {
        rotateShape(newRotation, false);
    }

    /**
     * Normalizes the angle and snaps it on drags, then sets the view rotation. While rotations are
     * temporarily disabled the view is turned to 0 but angle keeps the logical value, so
     * restoreRotations can reapply it. Only drag rotations notify rotationListener here.
     */
    private void rotateShape(float degrees, boolean isFine) {
        angle = commonFuncs.normalizeAngle(degrees);
        angle = (isFine ? snapAngle(angle) : angle);
        int newAngle = angle;
        // While rotations are temporarily disabled the view is drawn unrotated but the angle is kept
        angle = tempDisableRot ? 0 : newAngle;
        setRotation(angle);
        angle = newAngle;
        if (isFine && rotationListener != null) {
            rotationListener.rotated(angle);
        }
    }

    /**
     * Update handle location
     */
    private void updateHandlePos() {
        // Resize handle at the bottom-right corner, width handle at the right middle, height
        // handle at the bottom middle. The rotate handle sits beyond the bottom-left corner,
        // offset by 30% of the handle radius.
        resizor.x = width_f;
        resizor.y = height_f;

        rotator.x = 0 - (getBigRadius() * 0.3f);
        rotator.y = height_f + (getBigRadius() * 0.3f);

        widthor.x = width_f;
        widthor.y = height_f / 2;

        heightor.x = width_f / 2;
        heightor.y = height_f;
    }

    /**
     * Handles keep full size only when the larger side exceeds two full radii. For example, with
     * bigBallRadius 30 a 300 px shape uses 30 and a 40 px shape uses 12.
     */
    float getBigRadius() {
        float actualRadius = Math.max(width_f, height_f);

        return (actualRadius > bigBallRadius * 2) ? bigBallRadius : (0.3f * actualRadius);
    }

    /**
     * The width handle sits on the right edge midway down, so it is shown and hit tested only when
     * the height leaves room for three handle radii.
     */
    boolean enoughRoomWidthor() {
        return height_f >= bigBallRadius * 3;
    }

    boolean enoughRoomHeightor() {
        return width_f >= bigBallRadius * 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; the view size always follows the logical size,
        // truncated to whole pixels.
        int w = (int) Math.max(min_width, width_f), h = (int) Math.max(min_height, height_f);
        setMeasuredDimension(w, h);
    }

    /**
     * Asks the listener to select this shape; it does nothing if already selected or if no
     * listener is set.
     */
    public void selectMe() {
        if (SelectListener != null && !isSelected) {
            SelectListener.onEvent_SelectShape(assigned_id_shape);
        }
    }

    /**
     * Works in two coordinate sets: raw screen coordinates for whole-shape drags and coordinates
     * relative to the shape for handles. Returning false on down lets the event go to other
     * shapes; every other path returns true.
     */
    @Override
    public boolean OnCustomTouchEvent(CustomMotionEvent event) {
        // Locked shapes, and hidden shapes that are not selected, never take touches.
        if (locked || (isHidden() && !isSelected)) {
            return false;
        }
        float cur_x = event.getRawX(),
                cur_y = event.getRawY(),
                cur_x_rel = event.getRelX(),
                cur_y_rel = event.getRelY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                this.dX = 0f;
                this.dY = 0f;

                this.previousX = cur_x;
                this.previousY = cur_y;

                // The current handle radius doubles as the hit radius, so small shapes get smaller
                // hit areas.
                float snappingRadius = getBigRadius();

                oldPosX = getX();
                oldPosY = getY();
                oldWidth = width_f;
                oldHeight = height_f;
                oldAngle = angle;

                // Inside test in local coordinates, which ignores perspective and 3D transforms.
                boolean isInRegion = cur_x_rel <= width_f && cur_y_rel <= height_f &&
                        cur_y_rel >= 0 && cur_x_rel >= 0;

                // An unselected shape only reacts to touches inside its own box, because its
                // handles are not drawn.
                if (!isSelected && !isInRegion) {
                    return false;
                }

                float distR = dist(cur_x_rel, cur_y_rel, resizor),
                        distW = dist(cur_x_rel, cur_y_rel, widthor),
                        distH = dist(cur_x_rel, cur_y_rel, heightor);

                // Handles are tested in priority order: resize, then width, then height.
                if (distR <= snappingRadius) {
                    dragID = DRAGGING_HANDLE_RESIZOR;
                } else if (distW <= snappingRadius && enoughRoomWidthor()) {
                    dragID = DRAGGING_HANDLE_WIDTHOR;
                } else if (distH <= snappingRadius && enoughRoomHeightor()) {
                    dragID = DRAGGING_HANDLE_HEIGHTOR;
                }
                // Select or move
                else {
                    if (isInRegion) {
                        dragID = DRAGGING_WHOLE;
                    } else {
                        // Outside the shape: check handles with a larger snapping radius
                        if (distR <= snappingRadius * 2) {
                            dragID = DRAGGING_HANDLE_RESIZOR;
                        }
                        // check if we have enough room for width anchor
                        else if (enoughRoomWidthor() && distW <= snappingRadius * 2) {
                            dragID = DRAGGING_HANDLE_WIDTHOR;
                        }
                        // check if we have enough room for height anchor
                        else if (enoughRoomHeightor() && distH <= snappingRadius * 2) {
                            dragID = DRAGGING_HANDLE_HEIGHTOR;
                        }
                        // Rotating
                        else {
                            float distRotation = dist(cur_x_rel, cur_y_rel, rotator);
                            if (distRotation <= snappingRadius * 2) {
                                dragID = DRAGGING_HANDLE_ROTATE;
                            } else {
                                return false;
                            }
                        }
                    }
                }

                // The first touch on an unselected shape selects it and can already start a move.
                if (SelectListener != null && !isSelected) {
                    SelectListener.onEvent_SelectShape(assigned_id_shape);
                }

                invalidate();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                float activeX, activeY;
                float valueX, valueY;

                // Snap positions only when not rotating and the shape is not rotated
                valueX = (dragID != DRAGGING_HANDLE_ROTATE && angle == 0 ? MainActivity.helperClass.
                        snapPosX(cur_x_rel + getX(), false) - getX() : cur_x_rel);
                valueY = (dragID != DRAGGING_HANDLE_ROTATE && angle == 0 ? MainActivity.helperClass.
                        snapPosY(cur_y_rel + getY(), false) - getY() : cur_y_rel);
                activeX = valueX;
                activeY = valueY;

                if (dragID == DRAGGING_WHOLE) {
                    // Raw deltas are in screen pixels, so dividing by the zoom factor converts
                    // them to canvas units; for example, 20 px at zoom 2 moves 10.
                    dX = (cur_x - previousX) / getZoomFactor();
                    dY = (cur_y - previousY) / getZoomFactor();

                    previousX = cur_x;
                    previousY = cur_y;

                    setX(MainActivity.helperClass.snapPosX(getX() + dX, width_f * 0.5f, true));
                    setY(MainActivity.helperClass.snapPosY(getY() + dY, height_f * 0.5f, true));
                } else if (dragID == DRAGGING_HANDLE_ROTATE) {
                    // Angle between the rotate handle and the finger, measured about the shape
                    // center; changes below one degree are ignored to reduce jitter.
                    float rotateVal = commonFuncs.getAngleThreePoints(rotator.x, rotator.y,
                            width_f / 2f, height_f / 2f, valueX, valueY);

                    if (Math.abs(rotateVal) >= 1) {
                        rotateShape(angle - rotateVal, true);
                    }
                } else {
                    // Reference point computed from the half-size and angle before the size
                    // changes; the same computation after the change gives the shift needed to
                    // keep the rotated shape anchored.
                    commonFuncs.rotateAroundFloat(0, 0, width_f * 0.5f, height_f * 0.5f, angle, tmpPointPre);

                    if (dragID == DRAGGING_HANDLE_RESIZOR) {
                        activeX = Math.max(min_width, activeX);
                        activeY = Math.max(min_height, activeY);

                        // Uses the smaller of the two scale factors so the aspect ratio is kept.
                        // For a 200 x 100 shape with the finger at (300, 200): 300/200 = 1.5 is
                        // not above 2, so scale = 300/200 = 1.5, giving 300 x 150.
                        float scale = activeX / activeY > width_f / height_f ? (activeY / height_f) : (activeX / width_f);
                        width_f = Math.max(width_f * scale, min_width);
                        height_f = Math.max(height_f * scale, min_height);
                    } else if (dragID == DRAGGING_HANDLE_WIDTHOR) {
                        width_f = Math.max(min_width, activeX);
                    } else if (dragID == DRAGGING_HANDLE_HEIGHTOR) {
                        height_f = Math.max(min_height, activeY);
                    }

                    // Request re-layout
                    requestLayout();
                    fullRedraw();

                    commonFuncs.rotateAroundFloat(0, 0, width_f * 0.5f, height_f * 0.5f, angle, tmpPointPost);

                    // Keep the rotated shape anchored while its size changes
                    setX(getX() + (tmpPointPre[0] - tmpPointPost[0]));
                    setY(getY() + (tmpPointPre[1] - tmpPointPost[1]));
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends any snapping state kept by the helper before the gesture result is
                // reported.
                MainActivity.helperClass.motionActionUp();

                // Reports only real changes: rotations go to the rotation listener with the final
                // angle, anything else goes to the select listener with the geometry captured at
                // touch down.
                if (getX() != oldPosX || getY() != oldPosY || oldWidth != width_f || oldHeight != height_f || oldAngle != angle) {
                    if (dragID == DRAGGING_HANDLE_ROTATE && rotationListener != null) {
                        rotationListener.rotated(angle);
                    } else if (SelectListener != null) {
                        SelectListener.onEvent_ShapeGeometryChanged(geometryToBundle(oldPosX, oldPosY, oldWidth, oldHeight, oldAngle), reference);
                    }
                }

                // Clearing dragID before invalidating lets the pending need_redraw rebuild the
                // cache at the final size.
                dragID = -1;
                invalidate();
                break;
            default:
                break;
        }

        return true;
    }

    public void setBezierMaskEnabled(boolean b) {
        if (bezierMaskEnabled != b) {
            bezierMaskEnabled = b;

            fullRedraw();
        }
    }

    public boolean isBezierMaskIn() {
        return bezierMaskIn;
    }

    public boolean isBezierMaskEnabled() {
        return bezierMaskEnabled;
    }

    public void setBezierMaskIn(boolean in) {
        if (bezierMaskIn != in) {
            bezierMaskIn = in;

            fullRedraw();
        }
    }

    /**
     * Records the current bounds as the mask reference rectangle, so path coordinates given in
     * this frame keep lining up after later resizes.
     */
    public void setBezierMaskPath(ArrayList<Path> path) {
        bezierMaskPath = path;
        bezierMaskRect.set(getX(), getY(), getX() + width_f, getY() + height_f);

        fullRedraw();
    }

    /**
     * Set the Data For CustomBezier Shape
     */
    public void setBezierShapeData(Bundle bundle) {
        this.bezierShapeBundle = bundle;
    }

    /**
     * Set the data for the shape
     */
    public void setShapeData(Bundle bundle) {
        this.shapeDataBundle = bundle;
    }


    /**
     * Set the Data For CustomBezier Shape For Mask
     */
    public void setBezierMaskBundle(Bundle bundle) {
        this.bezierMaskBundle = bundle;
    }

    /**
     * Rebuilds the mask only when the bundle holds the rectangle key; every other key in the
     * bundle is parsed as one path.
     */
    private void recreateBezierMaskPath() {
        if (bezierMaskBundle != null && bezierMaskBundle.getStringArrayList("BcR2") != null) {
            bezierMaskPath = new ArrayList<>();

            for (String key : bezierMaskBundle.keySet()) {
                ArrayList<String> val = bezierMaskBundle.getStringArrayList(key);

                if ("BcR2".equals(key)) {
                    bezierMaskRect = commonFuncs.arrToRectF(val);
                } else {
                    Path p = customBezier.getPathFromStringArrayList(val);
                    bezierMaskPath.add(p);
                }
            }
        }
    }

    /**
     * If you are changing something in object and when it is already visible in screen then call this function...
     */
    public void fullRedraw() {
        // Sets the rebuild flag as well as invalidating; plain invalidate only recomposites the
        // existing cache.
        need_redraw = true;

        invalidate();
    }

    /**
     * Euclidean distance from a point to a handle center, in local coordinates.
     */
    float dist(float x, float y, PointF pivot) {
        return (float) Math.sqrt((x - pivot.x) * (x - pivot.x) + (y - pivot.y) * (y - pivot.y));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Turns on anti-aliasing for everything children draw through this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        super.dispatchDraw(canvas);
    }

    //This function will make transparent those colors from given bitmap which are near to c color tolerance value
    private void MakeTransparent(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];

        //get pixels
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = i * width + j;
                int pix = pixels[index];

                for (ColorTolerance colorTolerance : removeColorColors) {
                    int r = Color.red(pix);
                    int g = Color.green(pix);
                    int b = Color.blue(pix);
                    int a = Color.alpha(pix);

                    int red = Color.red(colorTolerance.c);
                    int green = Color.green(colorTolerance.c);
                    int blue = Color.blue(colorTolerance.c);

                    int t = (colorTolerance.t) * (colorTolerance.t);

                    int v = colorDist2(r, g, b, red, green, blue);
                    if (v <= t) {
                        int finalT = (int) (255 * ((float) v / (float) t));
                        pix = Color.argb(Math.min(finalT, a), r, g, b);
                    }
                }
                pixels[index] = pix;
            }
        }

        //set pixels
        src.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    // Weighted distance of two colors in YUV space
    private int colorDist(int r1, int g1, int b1, int r2, int g2, int b2) {
        double dr1 = r1, dg1 = g1, db1 = b1;
        int y1 = (int) (dr1 * 0.299 + dg1 * 0.587 + db1 * 0.114);
        int u1 = (int) (128.0 - dr1 * 0.169 - dg1 * 0.331 + db1 * 0.5);
        int v1 = (int) (dr1 * 0.5 + 128.0 - dg1 * 0.419 - db1 * 0.081);

        double dr2 = r2, dg2 = g2, db2 = b2;
        float dy = y1 - (int) (0.299 * dr2 + 0.587 * dg2 + 0.114 * db2);
        float du = u1 - (int) (128.0 - 0.169 * dr2 - 0.331 * dg2 + db2 * 0.5);
        double yu = 1.4F * dy * dy + 0.8F * du * du;
        double dv = v1 - (int) (dr2 * 0.5 + 128.0 - dg2 * 0.419 - db2 * 0.081);
        return (int) (yu + 0.8 * dv * dv);
    }

    // Red-mean weighted squared color distance
    private int colorDist2(int r1, int g1, int b1, int r2, int g2, int b2) {
        float r_mean = ((r1 + r2) / 2f);
        int r = r1 - r2;
        int g = g1 - g2;
        float b = b1 - b2;
        return (int) (((2 + (r_mean / 256)) * (r * r)) + (4 * (g * g)) + (((2 + ((255 - r_mean) / 256)) * (b * b))));
    }

    /**
     * Softens the edges of the color-removed image: the blurred alpha is drawn first, then the
     * original colors are drawn with SRC_IN, so color survives only where blurred alpha exists.
     */
    public Bitmap blurMask(Bitmap src, int BLUR_RADIUS) {
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setAntiAlias(true);
        p.setDither(true);

        Canvas c = new Canvas();
        c.setBitmap(dest);
        p.setMaskFilter(new BlurMaskFilter(BLUR_RADIUS, BlurMaskFilter.Blur.NORMAL));
        c.drawBitmap(src.extractAlpha(), 0, 0, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(src, 0, 0, p);
        return dest;
    }

    /**
     * Builds a rectangle clockwise and an ellipse counter-clockwise. Under the default winding
     * rule the ellipse interior cancels out, so filling the path with a clearing paint erases only
     * the corners outside the ellipse. The ellipse bounds are snapped inward to whole pixels.
     */
    Path getOvalPath(RectF bounds) {
        Path p = new Path();
        // get rect
        p.addRect(bounds, Path.Direction.CW);

        RectF ovalRects = new RectF((int) Math.ceil(bounds.left), (int) Math.ceil(bounds.top), (int) Math.floor(bounds.right), (int) Math.floor(bounds.bottom));
        p.addOval(ovalRects, Path.Direction.CCW);

        return p;
    }

    /**
     * Turns a percent crop into source pixels. For example, (10, 20, 60, 70) on a 1000 x 500 image
     * gives (100, 100, 600, 350).
     */
    Rect absolutePortion(RectF portionRect, int w, int h) {
        float wF = w, hF = h;
        Rect absRect = new Rect(
                (int) ((portionRect.left / 100f) * wF),
                (int) ((portionRect.top / 100f) * hF),
                (int) ((portionRect.right / 100f) * wF),
                (int) ((portionRect.bottom / 100f) * hF)
        );

        return absRect;
    }

    /**
     * Rotates a rectangle about its center and returns the axis-aligned bounds of the result. A
     * 300 x 100 rectangle at the origin turned 90 degrees becomes (100, -50, 200, 150).
     */
    RectF rotateRect(RectF src, int angle) {
        RectF rotated = new RectF(src);

        Matrix mx = new Matrix();
        mx.setRotate(angle, src.centerX(), src.centerY());
        mx.mapRect(rotated);

        return rotated;
    }

    /**
     * Drops every cached bitmap including the decoded source, so the next onDraw decodes and
     * rebuilds everything.
     */
    void unloadBitmaps() {
        textureBmb = null;
        bitmap_cache = null;
        bitmap_shadow = null;
        bitmap_inner_shadow = null;
        bitmap_emboss = null;
        bitmap_stroke = null;
        bitmap_3d_cache = null;
        currBitmap = null;

        need_redraw = true;
    }

    /**
     * Either rebuilds the cached layers, when need_redraw is set and no drag is active, or reuses
     * them. Drawing order is: drop shadow, 3D depth slices, stroke, main image, inner shadow, and
     * finally the selection frame outside all transforms. Two canvas saves, one for perspective
     * and one for the camera, are matched by the two restores at the end.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        updateHandlePos();
        // Depth converted to pixels with a floor of 1, so the step count below is at least 1 and
        // divideVector never divides by zero.
        final int threeDDepthFormula = Math.max(1, commonFuncs.dpToPxInt(threeDDepth));
        //<editor-fold defaultstate="collapsed" desc="Initial Vars">
        RectF _bound = new RectF(0, 0, width_f, height_f);
        canvas.save();

        if (perspectiveEnabled && !tempDisablePerspective) {
            Matrix mtx = new Matrix();

            float x1 = 0, y1 = 0,
                    x2 = width_f, y2 = 0,
                    x3 = width_f, y3 = height_f,
                    x4 = 0, y4 = height_f;

            // Maps the four corners of the box onto the perspective points scaled by the current
            // size, so the warp follows resizes.
            mtx.setPolyToPoly(new float[]{x1, y1, x2, y2, x3, y3, x4, y4}, 0,
                    new float[]{
                            perspectivePoint1.x * width_f, perspectivePoint1.y * height_f,
                            perspectivePoint2.x * width_f, perspectivePoint2.y * height_f,
                            perspectivePoint3.x * width_f, perspectivePoint3.y * height_f,
                            perspectivePoint4.x * width_f, perspectivePoint4.y * height_f
                    }, 0, 4);
            canvas.concat(mtx);
        }

        //For 3D rotation
        Camera camera = new Camera();
        camera.rotateY(clipAngle(RotationY, true));
        camera.rotateX(clipAngle(RotationX, true));

        Camera camera2 = new Camera();
        camera2.rotateY(clipAngle(RotationY, true));
        camera2.rotateX(clipAngle(RotationX, true));
        camera2.translate(0, 0, threeDDepthFormula);

        canvas.save();
        applyCamera(canvas, camera);
        final int defaultEmbossDarkColor = Color.parseColor("#000000");
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(defaultEmbossDarkColor);
//</editor-fold>

        if (need_redraw && currBitmap == null) {
            loadResources();
        }

        if (validImage(currBitmap)) {
            //<editor-fold defaultstate="collapsed" desc="Generate Actors Bitmap">
            if (need_redraw && dragID == -1) {
                // The cache is sized by the render scale, and the canvas is scaled to match, so
                // everything below can be drawn in logical units.
                bitmap_cache = Bitmap.createBitmap((int) (width_f * getRenderScaleF()), (int) (height_f * getRenderScaleF()), Bitmap.Config.ARGB_8888);
                tmpCanvas = new Canvas();
                tmpCanvas.setBitmap(bitmap_cache);
                tmpCanvas.save();

                // Scale the canvas by render scaling factor
                tmpCanvas.scale(getRenderScaleF(), getRenderScaleF());

                paint.setFilterBitmap(true);
                paint.setDither(true);

                RectF bounds = boundsToDraw = new RectF(0, 0, width_f, height_f);
                RectF prevPortion = bitmapPortion,
                        bmpTmpRegionRot = bmpRegion = rotateRect(bounds, bitmapInRotation);
                Rect bmpRegionAbsolute = absoluteRegion = absolutePortion(prevPortion, currBitmap.getWidth(), currBitmap.getHeight());

                // Draw Bitmap
                tmpCanvas.save();
                // Flip first, then rotate, both about the center, so flips act on the final
                // orientation and do not change the image position.
                tmpCanvas.scale(flipHor ? -1 : 1, flipVer ? -1 : 1, bounds.centerX(), bounds.centerY());
                tmpCanvas.rotate(bitmapInRotation, bounds.centerX(), bounds.centerY());
                paint.setColorFilter(currColorFilter);
                // Draws only the cropped source pixels into the rotated rectangle, with the color
                // adjustment filter applied just for this draw.
                tmpCanvas.drawBitmap(currBitmap, bmpRegionAbsolute, bmpTmpRegionRot, paint);
                paint.setColorFilter(null);

                Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // Add Circular Crop
                if (circularCrop) {
                    tmpCanvas.drawPath(getOvalPath(rotateRect(bounds, bitmapInRotation)), clearPaint);
                }

                // Render erase masks
                if (bmpMasks != null) {
                    tmpCanvas.save();
                    // Moves the origin to the image rectangle and scales by 100 over the portion
                    // size, shifting by the crop offset. Masks drawn over the whole image area
                    // then line up with the part that is visible after cropping.
                    tmpCanvas.translate(bmpTmpRegionRot.left, bmpTmpRegionRot.top);
                    tmpCanvas.scale(100f / prevPortion.width(), 100f / prevPortion.height());
                    tmpCanvas.translate(-1 * (prevPortion.left / 100f) * bmpTmpRegionRot.width(), -1 * (prevPortion.top / 100f) * bmpTmpRegionRot.height());
                    Paint bmpPathWrapper = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bmpPathWrapper.setStyle(Paint.Style.STROKE);
                    ImageEraseView.drawMasks(tmpCanvas, bmpPathWrapper, bmpMasks, bmpRegion, null);
                    tmpCanvas.restore();
                }
                tmpCanvas.restore();

                // Draw Bezier Masking
                // recreate path if not existing....
                if (bezierMaskEnabled) {
                    if (bezierMaskPath == null) {
                        recreateBezierMaskPath();
                    }

                    if (bezierMaskPath != null && commonFuncs.isValidRect(bezierMaskRect)) {
                        tmpCanvas.save();

                        // Maps the mask reference rectangle onto the current logical size; the
                        // outer canvas scale then adds the render scale.
                        tmpCanvas.scale(width_f / bezierMaskRect.width(), height_f / bezierMaskRect.height());
                        tmpCanvas.translate(-bezierMaskRect.left, -bezierMaskRect.top);

                        // Erase or Cut portion
                        if (bezierMaskIn) {
                            for (Path p : bezierMaskPath) {
                                tmpCanvas.drawPath(p, clearPaint);
                            }
                        } else {
                            tmpCanvas.drawPath(
                                    commonFuncs.invertPath(bezierMaskPath,
                                            bezierMaskRect.left, bezierMaskRect.top,
                                            bezierMaskRect.right, bezierMaskRect.bottom), clearPaint);
                        }

                        tmpCanvas.restore();
                    }
                }

                try {
                    // Balances the save made before the render scale was applied; an
                    // IllegalStateException from an unbalanced restore is ignored.
                    tmpCanvas.restore();
                } catch (IllegalStateException e) {
                }

                // In render mode the decoded source is released once its rendered copy is in the
                // cache, lowering peak memory during export.
                if (renderMode) {
                    // Release the original bitmap, the cache holds the rendered copy
                    currBitmap = null;
                }

                if (textureSrc.checkValid() && textureBmb == null) {
                    loadTexture();
                }

                // Draws the alpha mask of the cache through a repeating texture shader on top of
                // the cache, so the texture covers only opaque areas. The canvas is reset first so
                // the cache can be read while extracting alpha.
                if (textureBmb != null && textureSrc.checkValid()) {
                    //create alpha bitmap and release image bitmap
                    tmpCanvas.setBitmap(null);
                    tmpCanvas = new Canvas();
                    Bitmap alpha_bmp = bitmap_cache.extractAlpha();
                    BitmapShader shader = new BitmapShader(textureBmb, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    Matrix matrix = new Matrix();

                    // Updating width and height
                    float my_width = width_f;
                    float my_height = height_f;
                    // The texture is fitted to the logical size. With the aspect flag it stretches
                    // to fill both sides; without it a uniform scale fits the nearer side and the
                    // shader repeats to fill the rest.
                    float scaleX = my_width / textureBmb.getWidth();
                    float scaleY = my_height / textureBmb.getHeight();
                    if (textureMaintainAspect) {
                        matrix.preScale(scaleX, scaleY);
                    } else {
                        matrix.preScale(Math.min(scaleX, scaleY), Math.min(scaleX, scaleY));
                    }
                    float newScale = renderScaleF;
                    // The texture zoom is multiplied by the render scale because this canvas has
                    // no scale of its own. For example, textureScale 20 at render scale 2 gives a
                    // factor of 4 on top of the fit.
                    matrix.postScale(textureScale * newScale / 10f, textureScale * newScale / 10f);
                    shader.setLocalMatrix(matrix);

                    // set paint bitmap shader source
                    Paint p = new Paint(paint);
                    p.setFilterBitmap(true);
                    p.setShader(shader);

                    tmpCanvas.setBitmap(bitmap_cache);
                    tmpCanvas.drawBitmap(alpha_bmp, 0, 0, p);
                }

                // Make Transparent
                if (removeColorEnabled) {
                    // Color removal runs after texturing so it tests the final colors; a blur
                    // replaces the cache with a new bitmap, scaled so it looks the same at any
                    // render scale.
                    MakeTransparent(bitmap_cache);
                    if (removeColorBlur != 0) {
                        bitmap_cache = blurMask(bitmap_cache, (int) (removeColorBlur * getRenderScaleF()));
                    }
                }

                if (getStrokeEnabled()) {
                    // The stroke is built from the cache alpha before the overlay and emboss
                    // steps, which only change colors.
                    bitmap_stroke = updateStroke(bitmap_cache, getRenderScaleF());
                }

                if (shadow_enabled) {
                    // When a stroke exists, the shadow is cast from the stroke bitmap so the
                    // outline also throws a shadow.
                    if (getStrokeEnabled()) {
                        if (bitmap_stroke != null) {
                            bitmap_shadow = updateShadow(bitmap_stroke, getRenderScaleF());
                        } else {
                            bitmap_shadow = updateShadow(bitmap_cache, getRenderScaleF());
                        }
                    } else {
                        bitmap_shadow = updateShadow(bitmap_cache, getRenderScaleF());
                    }

                }

                if (colorOverlayEnabled) {
                    Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Rect overlayBounds = new Rect(0, 0, bitmap_cache.getWidth(), bitmap_cache.getHeight());

                    if (colorOverlayFillType == FILL_TYPE_COLOR) {
                        overlayPaint.setColor(colorOverlayColor);
                    } else if (colorOverlayFillType == FILL_TYPE_GRADIENT) {
                        overlayPaint.setShader(colorOverlayGradient.getShader(overlayBounds));
                    }

                    // SRC_ATOP paints the overlay only where the cache already has alpha and keeps
                    // that alpha, so the shape outline is unchanged.
                    overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    tmpCanvas.setBitmap(bitmap_cache);
                    tmpCanvas.drawRect(overlayBounds, overlayPaint);
                }

                if (shadow_inner_enabled) {
                    // Inner shadow, emboss and 3D are built after the overlay, so emboss and depth
                    // colors come from the overlaid image.
                    bitmap_inner_shadow = updateInnerShadow(bitmap_cache, getRenderScaleF());
                }

                if (EmbossEnabled) {
                    bitmap_emboss = EmbossImage(bitmap_cache, getRenderScaleF(), false);
                }

                if (threeDEnabled) {
                    // Re-create 3d depth cache layer
                    bitmap_3d_cache = EmbossImage(bitmap_cache, getRenderScaleF(), true);
                }

                need_redraw = false;
            }
            //</editor-fold>
            if (!hidden && validImage(bitmap_cache)) {
                paint.setFilterBitmap(true);
                paint.setDither(true);
                //Draw Shadow First
                if (shadow_enabled && dragID != DRAGGING_HANDLE_RESIZOR &&
                        dragID != DRAGGING_HANDLE_HEIGHTOR && dragID != DRAGGING_HANDLE_WIDTHOR) {
                    Paint shadow_paint = new Paint();
                    // The color filter replaces the shadow's color with the opaque shadow color,
                    // and the color's own alpha goes on the paint. Shape opacity then replaces
                    // that alpha only when the include option is on.
                    shadow_paint.setColorFilter(new PorterDuffColorFilter(solidColor(shadow_color), PorterDuff.Mode.SRC_ATOP));
                    shadow_paint.setAlpha(Color.alpha(shadow_color));
                    if (isShapeOpacityShadowInclude()) {
                        applyAlphaToPaint(shadow_paint);
                    }
                    shadow_paint.setFilterBitmap(true);
                    shadow_paint.setDither(true);
                    shadow_paint.setAntiAlias(true);

                    // With 3D on, the shadow is drawn from the back of the extrusion: through the
                    // pushed-back camera for perspective, or shifted by the full oblique vector.
                    if (threeDEnabled) {
                        canvas.restore();
                        canvas.save();
                        if (threeDViewType == threeD_TYPE_PERSPECTIVE) {
                            applyCamera(canvas, camera2);
                        } else if (threeDViewType == threeD_TYPE_OBLIQUE) {
                            double radians = Math.toRadians(threeDObliqueAngle);
                            PointF currPnt = new PointF((float) Math.cos(radians) * threeDDepthFormula,
                                    (float) Math.sin(radians) * -1 * threeDDepthFormula);
                            canvas.translate(currPnt.x, currPnt.y);
                        }
                    }

                    //Apply shadow offset and draw
                    canvas.save();
                    canvas.translate(shadow_dx, shadow_dy);
                    // The shadow bitmap was built with this margin on every side, so it is drawn
                    // into a box grown by the same amount to keep its scale.
                    int currPadding = strokeEnabled ? (shadow_padding + strokeRadius) : shadow_padding;
                    canvas.drawBitmap(bitmap_shadow, new Rect(0, 0, bitmap_shadow.getWidth(), bitmap_shadow.getHeight()),
                            new RectF(-currPadding, -currPadding, width_f + currPadding, height_f + currPadding), shadow_paint);
                    canvas.restore();

                    // Puts back the front camera so the following layers are not drawn at the back
                    // position.
                    if (threeDEnabled) {
                        canvas.restore();
                        canvas.save();
                        applyCamera(canvas, camera);
                    }
                }

                if (threeDEnabled) {
                    Paint threeDPaint = new Paint();
                    threeDPaint.setAntiAlias(true);
                    threeDPaint.setDither(true);
                    threeDPaint.setFilterBitmap(true);

                    // Darkening percentage to a black overlay alpha: 30 gives (int) (0.3 * 220) =
                    // 66, applied with SRC_ATOP on each depth slice.
                    int darkenColor = (int) ((threeDDepthDarken / 100f) * 220);
                    darkenColor = Color.argb(darkenColor, 0, 0, 0);
                    applyAlphaToPaint(threeDPaint);
                    threeDPaint.setColorFilter(new PorterDuffColorFilter(darkenColor, PorterDuff.Mode.SRC_ATOP));

                    // Get overall Depth Vector
                    final float adder = 1f / (float) Math.max(threeDQuality, 1);
                    final float diffInDepth = threeDDepthFormula;

                    int steps = (int) Math.ceil(diffInDepth / adder);
                    Rect matchedRect = new Rect(0, 0, bitmap_3d_cache.getWidth(), bitmap_3d_cache.getHeight());
                    RectF visibleRectF = new RectF(0, 0, width_f, height_f);

                    Paint strokePaint = null;
                    Rect sSrc = null;
                    RectF sDst = null;
                    if (strokeEnabled) {
                        strokePaint = new Paint();
                        strokePaint.setAlpha(Color.alpha(strokeColor));
                        applyAlphaToPaint(strokePaint);

                        strokePaint.setFilterBitmap(true);
                        strokePaint.setDither(true);
                        strokePaint.setAntiAlias(true);

                        sSrc = new Rect(new Rect(0, 0, bitmap_stroke.getWidth(), bitmap_stroke.getHeight()));
                        sDst = new RectF(-strokeRadius, -strokeRadius, width_f + strokeRadius, height_f + strokeRadius);
                    }

                    // The camera is dropped, then the pushed-back camera moves forward by one step
                    // per slice. This draws from back to front so nearer slices cover farther
                    // ones, ending close to the front face.
                    if (threeDViewType == threeD_TYPE_PERSPECTIVE) {
                        canvas.restore();
                        for (int i = 0; i < steps; i++) {
                            canvas.save();
                            camera2.translate(0, 0, -adder);
                            applyCamera(canvas, camera2);
                            // Next draw stroke
                            if (strokeEnabled && threeDStokeInclude && sDst != null) {
                                canvas.drawBitmap(bitmap_stroke, sSrc, sDst, strokePaint);
                            }

                            // Next draw back layer
                            canvas.drawBitmap(bitmap_3d_cache, matchedRect, visibleRectF, threeDPaint);
                            canvas.restore();
                        }
                        // Restores the front camera for the stroke, image and inner shadow that
                        // follow.
                        canvas.save();
                        applyCamera(canvas, camera);
                    } else if (threeDViewType == threeD_TYPE_OBLIQUE) {
                        canvas.save();
                        double radians = Math.toRadians(threeDObliqueAngle);
                        // Starts at the full oblique offset and steps back toward the front by the
                        // inverse of the offset divided by the step count, so drawing again runs
                        // from back to front.
                        PointF currPnt = new PointF((float) Math.cos(radians) * diffInDepth,
                                (float) Math.sin(radians) * -1 * diffInDepth);
                        PointF adderPoint = divideVector(currPnt, steps);
                        adderPoint = invertVector(adderPoint);
                        canvas.translate(currPnt.x, currPnt.y);
                        for (int i = 0; i < steps; i++) {
                            canvas.translate(adderPoint.x, adderPoint.y);
                            // Draw stroke if enabled
                            if (strokeEnabled && threeDStokeInclude && sDst != null) {
                                canvas.drawBitmap(bitmap_stroke, sSrc, sDst, strokePaint);
                            }

                            canvas.drawBitmap(bitmap_3d_cache, matchedRect, visibleRectF, threeDPaint);
                        }

                        canvas.restore();
                    }
                }

                // The stroke is drawn after the extrusion so it rims the front face; it is skipped
                // during resize drags, like the shadows.
                if (strokeEnabled && dragID != DRAGGING_HANDLE_RESIZOR &&
                        dragID != DRAGGING_HANDLE_HEIGHTOR
                        && dragID != DRAGGING_HANDLE_WIDTHOR) {
                    Paint stroke_paint = new Paint();
                    // At full opacity the stroke uses its own color alpha; otherwise shape opacity
                    // sets the alpha instead.
                    if (shapeOpacity == 100) {
                        stroke_paint.setAlpha(Color.alpha(strokeColor));
                    } else {
                        applyAlphaToPaint(stroke_paint);
                    }
                    stroke_paint.setFilterBitmap(true);
                    stroke_paint.setDither(true);
                    stroke_paint.setAntiAlias(true);
                    int currPadding = strokeRadius;
                    canvas.drawBitmap(bitmap_stroke, null,
                            new RectF(-currPadding, -currPadding, width_f + currPadding, height_f + currPadding), stroke_paint);
                }

                // Draw Main Image over shadow
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                Paint actorPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                actorPaint.setFilterBitmap(true);
                actorPaint.setDither(true);
                actorPaint.setAntiAlias(true);
                applyAlphaToPaint(actorPaint);
                // The emboss result replaces the cache when present; in render mode the larger
                // cache is scaled into the logical rectangle by the render-scaled canvas.
                canvas.drawBitmap(getBitmapToDraw(), null, _bound, actorPaint);

                // Inner Shadow
                if (shadow_inner_enabled && dragID != DRAGGING_HANDLE_RESIZOR &&
                        dragID != DRAGGING_HANDLE_HEIGHTOR && dragID != DRAGGING_HANDLE_WIDTHOR) {
                    Paint inner_shadow_paint = new Paint();
                    inner_shadow_paint.setColorFilter(new PorterDuffColorFilter(solidColor(shadow_inner_color), PorterDuff.Mode.SRC_ATOP));
                    inner_shadow_paint.setAlpha(Color.alpha(shadow_inner_color));
                    applyAlphaToPaint(inner_shadow_paint);
                    inner_shadow_paint.setFilterBitmap(true);
                    inner_shadow_paint.setDither(true);
                    inner_shadow_paint.setAntiAlias(true);

                    // The inner shadow bitmap matches the cache size, so it lines up with the
                    // image without extra padding.
                    canvas.drawBitmap(bitmap_inner_shadow, null, _bound, inner_shadow_paint);
                }
            }
        } else {
            // Shows a red box with a white cross when the source could not be decoded.
            if (!hidden) {
                // Placeholder for an image that could not be loaded
                Paint offscreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                offscreenPaint.setColor(Color.parseColor("#f44336"));
                canvas.drawRect(_bound, offscreenPaint);
                offscreenPaint.setColor(Color.WHITE);
                offscreenPaint.setStrokeWidth(3);
                canvas.drawLine(width_f * 0.3f, height_f * 0.3f, width_f * 0.7f, height_f * 0.7f, offscreenPaint);
                canvas.drawLine(width_f * 0.3f, height_f * 0.7f, width_f * 0.7f, height_f * 0.3f, offscreenPaint);
            }
        }

        // Restore matrix
        canvas.restore();
        canvas.restore();

        // The frame and handles are drawn after both restores, so perspective and 3D do not
        // distort them; the view's own rotation still applies.
        if (isSelected && !renderMode && !hidden) {
            canvas.drawRect(0, 0, width_f, height_f, paintSelectedBorder);
            canvas.drawRect(0, 0, width_f, height_f, paintSelected);

            drawHandles(canvas);
        }
    }

    /**
     * Scans rows upward from the bottom for the first pixel with any alpha and returns the number
     * of empty rows below it. For example, height 100 with the lowest opaque row at 89 returns 10;
     * a fully transparent bitmap returns 0.
     */
    private int getBitmapBottomPadding(Bitmap bm) {
        int pixel;
        int height = bm.getHeight();
        int width = bm.getWidth();
        int y = height - 1, x;
        int[] picarray = new int[width];

        // scan rows from the bottom
        while (y >= 0) {
            bm.getPixels(picarray, 0, width, 0, y, width, 1);

            for (x = 0; x < picarray.length; x++) {
                pixel = picarray[x];
                int color = Color.alpha(pixel);

                if (color != 0) {
                    y += 1;
                    return (height - y);
                }
            }
            y--;
        }

        return 0;
    }

    /**
     * Keeps the RGB and forces full alpha, so the color filter sets only hue while alpha comes
     * from the paint.
     */
    int solidColor(int color) {
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Returns the index of the first row from the top that has any alpha, 0 when none does;
     * EmbossImage uses it with the bottom padding to fit a gradient to the visible height.
     */
    private int getBitmapTopPadding(Bitmap bm) {
        int pixel, y = 0, x;
        int height = bm.getHeight();
        int width = bm.getWidth();
        int[] picarray = new int[width];

        // scan rows from the top
        while (y < height) {
            bm.getPixels(picarray, 0, width, 0, y, width, 1);

            for (x = 0; x < picarray.length; x++) {
                pixel = picarray[x];
                int color = Color.alpha(pixel);

                if (color != 0) {
                    return y;
                }
            }
            y++;
        }

        return 0;
    }

    /**
     * A Camera rotates about the origin, so the matrix is wrapped in translations to and from the
     * content center to turn about the middle. The halves use integer division.
     */
    void applyCamera(Canvas canvas, Camera camera) {
        camera.getMatrix(mMatrix);
        mMatrix.preTranslate(-(getWidth() - getPaddingLeft() - getPaddingRight()) / 2, -(getHeight() - getPaddingTop() - getPaddingBottom()) / 2);
        mMatrix.postTranslate((getWidth() - getPaddingLeft() - getPaddingRight()) / 2, (getHeight() - getPaddingTop() - getPaddingBottom()) / 2);
        canvas.concat(mMatrix);
    }

    PointF invertVector(PointF old) {
        return new PointF(old.x * -1, old.y * -1);
    }

    /**
     * Callers pass the step count, which is at least 1 here.
     */
    PointF divideVector(PointF old, int frac) {
        return new PointF(old.x / frac, old.y / frac);
    }

    /**
     * Returns 0 while 3D rotations are temporarily disabled, and 0 in oblique 3D mode. In
     * perspective 3D mode it clamps to plus or minus 80 degrees, so 95 becomes 80, which keeps the
     * face from turning edge-on.
     */
    private int clipAngle(int givenAng, boolean for3d) {
        if ((for3d && tempDisable3DRots) || (!for3d && tempDisableRot)) {
            return 0;
        } else {
            if (threeDEnabled) {
                if (threeDViewType == threeD_TYPE_OBLIQUE) {
                    return 0;
                } else if (threeDViewType == threeD_TYPE_PERSPECTIVE) {
                    if (givenAng > 80) {
                        givenAng = 80;
                    } else if (givenAng < -80) {
                        givenAng = -80;
                    }
                }
            }

            return givenAng;
        }
    }

    /**
     * Usable only if present, not recycled and with positive size; onDraw falls back to the
     * placeholder otherwise.
     */
    boolean validImage(Bitmap bitmap) {
        boolean cond = false;
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            cond = true;
        }
        return cond;
    }

    public int getTextRotationX() {
        return RotationX;
    }

    public int getTextRotationY() {
        return RotationY;
    }

    /**
     * Rotation angles for the camera about x and y, in degrees; clipAngle limits them when drawn.
     */
    public void rotate3d(int newRotX, int newRotY) {
        RotationX = newRotX;
        RotationY = newRotY;
        fullRedraw();
    }

    /**
     * Builds an outline by growing the shape alpha with a square max filter done as two passes,
     * then fills it with the stroke color. The vertical pass stores the column maximum in red and
     * the horizontal pass stores the row maximum of red in green; green then becomes the alpha. A
     * single opaque pixel with radius 3 grows into a 7 x 7 square.
     */
    public Bitmap updateStroke(Bitmap bmp_in, float scale) {
        int width = (int) ((width_f + (strokeRadius * 2)) * scale);
        int height = (int) ((height_f + (strokeRadius * 2)) * scale);

        final Bitmap output = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        );

        // Get input bitmap alpha
        final Bitmap alpha = bmp_in.extractAlpha();
        Canvas c = new Canvas(output);

        c.save();

        Paint p = new Paint();
        p.setDither(true);
        p.setAntiAlias(true);

        // Translate then draw
        c.translate(strokeRadius * scale, strokeRadius * scale);
        c.drawBitmap(alpha,
                new Rect(0, 0, alpha.getWidth(), alpha.getHeight()),
                new Rect(0, 0, bmp_in.getWidth(), bmp_in.getHeight()), p);

        int[] pixelArray = new int[width * height];
        output.getPixels(pixelArray, 0, width, 0, 0, width, height);

        int pixelColor;
        int pixelAlpha;

        int maxRedVal1;
        int currColor1;
        int maxAlphaVal1;
        int lastIndeUp;
        int maxAlphaValUp;
        int currColorUp;
        int lastIndexDown;
        // The scaled radius, at least 1, so even a zero-width stroke grows the shape by one pixel.
        int radius = (int) Math.max(1, (Math.min(scale, scale) * strokeRadius));

        // Expand in y: store the max alpha of the column window in the red channel
        for (int y1 = 0; y1 < height; y1++) {
            for (int currX1 = 0; currX1 < width; currX1++) {
                // set current pixel color
                currColor1 = (y1 * width) + currX1;
                pixelColor = pixelArray[currColor1];
                pixelAlpha = Color.alpha(pixelColor);

                maxAlphaVal1 = pixelAlpha;

                lastIndexDown = (int) Math.ceil(Math.max(y1 - radius, 0));
                lastIndeUp = (int) Math.ceil(Math.min(y1 + radius, (height - 1)));

                // Take the maximum alpha value
                for (int append = lastIndexDown; append <= lastIndeUp; append++) {
                    currColorUp = ((append) * width) + currX1;
                    maxAlphaValUp = Color.alpha(pixelArray[currColorUp]);
                    maxAlphaVal1 = Math.max(maxAlphaVal1, maxAlphaValUp);

                    // A window maximum cannot go past 255, so the scan stops early once it is
                    // reached.
                    if (maxAlphaVal1 == 255) {
                        break;
                    }
                }

                // Keep the original alpha and store the expanded value in red
                pixelArray[currColor1] = Color.argb(pixelAlpha, maxAlphaVal1, 255, 255);
            }
        }

        // Expand in x: store the max of the red channel in the row window in green
        for (int y2 = 0; y2 < height; y2++) {
            for (int currX2 = 0; currX2 < width; currX2++) {
                // set current pixel color
                currColor1 = (y2 * width) + currX2;
                pixelColor = pixelArray[currColor1];

                maxRedVal1 = Color.red(pixelColor);
                lastIndexDown = (int) Math.ceil(Math.max(currX2 - radius, 0));
                lastIndeUp = (int) Math.ceil(Math.min(currX2 + radius, (width - 1)));

                for (int append = lastIndexDown; append <= lastIndeUp; append++) {
                    currColorUp = ((y2) * width) + append;

                    maxAlphaValUp = Color.red(pixelArray[currColorUp]);
                    maxRedVal1 = Math.max(maxRedVal1, maxAlphaValUp);

                    if (maxRedVal1 == 255) {
                        break;
                    }
                }

                // The alpha written here is temporary; the final pass replaces every pixel using
                // the green channel as alpha.
                pixelArray[currColor1] = Color.argb(255, Color.red(pixelColor), maxRedVal1, 255);
            }
        }

        int r = Color.red(strokeColor), g = Color.green(strokeColor), b = Color.blue(strokeColor);

        // Write stroke color using the expanded value as alpha
        for (int r_write = 0; r_write < height; r_write++) {
            for (int c_write = 0; c_write < width; c_write++) {
                currColor1 = (r_write * width) + c_write;
                pixelArray[currColor1] = Color.argb(Color.green(pixelArray[currColor1]), r, g, b);
            }
        }

        // Save Back to final bitmap
        output.setPixels(pixelArray, 0, width, 0, 0, width, height);

        return output;
    }

    /**
     * Blurs the input alpha onto a bitmap padded by the shadow margin plus the stroke width when a
     * stroke is on. The pixels are the default paint color with blurred alpha; onDraw colors them
     * with a filter.
     */
    public Bitmap updateShadow(Bitmap bmp_in, float scale) {
        int padding = strokeEnabled ? shadow_padding + strokeRadius : shadow_padding;
        int width = (int) ((width_f + (padding * 2)) * scale),
                height = (int) ((height_f + (padding * 2)) * scale);

        final Bitmap output = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        );

        // Get input bitmap alpha
        final Bitmap alpha = bmp_in.extractAlpha();
        Canvas c = new Canvas(output);

        c.save();
        c.translate(shadow_padding * scale, shadow_padding * scale);

        Paint p = new Paint();

        p.setDither(true);
        p.setAntiAlias(true);

        // Blur radius must be positive
        float radius = Math.max(0.1f, shadow_radius * scale);

        // Blur the alpha channel
        BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
        p.setMaskFilter(filter);
        c.drawBitmap(alpha,
                new Rect(0, 0, alpha.getWidth(), alpha.getHeight()),
                new Rect(0, 0, bmp_in.getWidth(), bmp_in.getHeight()), p);

        return output;
    }

    /**
     * First builds a black surface with a blurred, offset hole shaped like the shape; SRC_OUT
     * keeps the black only where the blurred shape is absent. Then it draws the shape alpha,
     * scaled by the shadow color's alpha, and keeps only the parts that overlap the remaining
     * black. That leaves shading along the edges facing away from the offset.
     */
    public Bitmap updateInnerShadow(Bitmap bmp_in, float scale) {
        Bitmap alpha3, result;

        alpha3 = Bitmap.createBitmap(bmp_in.getWidth(), bmp_in.getHeight(), Bitmap.Config.ARGB_8888);
        result = Bitmap.createBitmap(bmp_in.getWidth(), bmp_in.getHeight(), Bitmap.Config.ARGB_8888);

        final Bitmap alpha1 = bmp_in.extractAlpha();
        Canvas c = new Canvas(alpha3);

        Paint p = new Paint();

        p.setDither(true);
        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        // Blur radius must be positive
        float radius = Math.max(0.1f, shadow_inner_radius * scale);

        c.drawColor(Color.BLACK);

        // Cut the blurred shape out of the black surface
        p.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // Move by provided amount
        c.translate(shadow_inner_dx * scale, shadow_inner_dy * scale);
        c.drawBitmap(alpha1,
                new Rect(0, 0, alpha1.getWidth(), alpha1.getHeight()),
                new Rect(0, 0, bmp_in.getWidth(), bmp_in.getHeight()), p);

        p.setMaskFilter(null);
        c = new Canvas(result);

        // Draw the shape alpha with the shadow color alpha
        p.setAlpha(Color.alpha(shadow_inner_color));
        c.drawBitmap(alpha1,
                new Rect(0, 0, alpha1.getWidth(), alpha1.getHeight()),
                new Rect(0, 0, bmp_in.getWidth(), bmp_in.getHeight()), p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Keep only the part covered by the shadow surface
        c.drawBitmap(alpha3,
                new Rect(0, 0, alpha3.getWidth(), alpha3.getHeight()),
                new Rect(0, 0, bmp_in.getWidth(), bmp_in.getHeight()), p);

        return result;
    }

    /**
     * Picks the emboss result only if emboss is on and a bitmap exists, falling back to the plain
     * cache.
     */
    Bitmap getBitmapToDraw() {
        if (EmbossEnabled && bitmap_emboss != null) {
            return bitmap_emboss;
        } else {
            return bitmap_cache;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Emboss and Related Functions">
    private EmbossMaskFilter getCurrEmbossEffect(float render_scale) {
        double radians = Math.toRadians(EmbossLightAngle);
        return EmbossEnabled ? new EmbossMaskFilter(
                new float[]{(float) (-1 * Math.cos(radians)), (float) Math.sin(radians), EmbossIntensity / 100f},
                EmbossAmbient / 100f, (EmbossHardness * 6f) / 100, Math.min(100, (EmbossBevel * render_scale * 25f) / 100)
        ) : null;
    }

    /**
     * Same light direction as the flat emboss. Ambient is 100 minus the shadow setting, and the
     * blur is fixed at 10; the filter is null when lighting is off.
     */
    private EmbossMaskFilter getCurr3DEmbossEffect() {
        double radians = Math.toRadians(EmbossLightAngle);
        return threeDLightingEnabled ? new EmbossMaskFilter(
                new float[]{(float) (-1 * Math.cos(radians)), (float) Math.sin(radians), threeDLightingIntensity / 100f},
                (100 - threeDLightingShadow) / 100f, (threeDLightingSpecularHardness * 6f) / 100, 10
        ) : null;
    }

    /**
     * Draws the source alpha through an emboss filter. The fill comes from the source pixels for a
     * flat emboss or for automatic 3D color; otherwise it is the chosen depth color, or a gradient
     * spanning only the rows that have content. On API 26 and later the emboss filter is dropped
     * for the gradient depth fill.
     */
    public Bitmap EmbossImage(Bitmap source, float render_scale, boolean for3d) {
        Bitmap newBmp;
        // Get current dimension of shape
        int width = source.getWidth();
        int height = source.getHeight();

        newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Bitmap mAlpha = source.extractAlpha(new Paint(Paint.ANTI_ALIAS_FLAG), null);
        Canvas c = new Canvas(newBmp);

        Paint shader = new Paint();
        shader.setMaskFilter(for3d ? getCurr3DEmbossEffect() : getCurrEmbossEffect(render_scale));

        shader.setDither(true);
        shader.setAntiAlias(true);
        shader.setFilterBitmap(true);

        if (!for3d || threeDDepthColorAutomatic) {
            shader.setShader(new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        } else {
            if (threeDDepthFillType == ShapeComponent.FILL_TYPE_COLOR) {
                shader.setColor(threeDDepthColorFill);
            } else if (threeDDepthFillType == ShapeComponent.FILL_TYPE_GRADIENT) {
                Rect boundsT = new Rect(0, getBitmapTopPadding(source), source.getWidth(), source.getHeight() - getBitmapBottomPadding(source));
                shader.setShader(threeDDepthGradientFill.getShader(boundsT));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && for3d && !threeDDepthColorAutomatic && threeDDepthFillType == ShapeComponent.FILL_TYPE_GRADIENT) {
            shader.setMaskFilter(null);
        }

        c.drawBitmap(mAlpha, 0, 0, shader);

        return newBmp;
    }

    /**
     * Screen blend per channel: 255 minus the product of the inverses over 255. For example, 100
     * and 200 give 255 - 155 * 55 / 255 = 222. The alpha of the blend bitmap is kept and both
     * bitmaps must be at least w by h.
     */
    Bitmap screenBlend(Bitmap Source, Bitmap Blend) {
        int w = Source.getWidth();
        int h = Source.getHeight();
        Bitmap blended = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[w * h];
        //<editor-fold defaultstate="collapsed" desc="For Screen">
        int fsX, fsY;
        for (fsY = 0; fsY < h; fsY++) {
            for (fsX = 0; fsX < w; fsX++) {
                int sourcePixel = Source.getPixel(fsX, fsY);
                int blendPixel = Blend.getPixel(fsX, fsY);
                int newR = 255 - ((255 - Color.red(sourcePixel)) * (255 - Color.red(blendPixel)) / 255);
                int newG = 255 - ((255 - Color.green(sourcePixel)) * (255 - Color.green(blendPixel)) / 255);
                int newB = 255 - ((255 - Color.blue(sourcePixel)) * (255 - Color.blue(blendPixel)) / 255);

                // keep the blend pixel alpha
                blendPixel = Color.argb(Color.alpha(blendPixel), newR, newG, newB);

                pixels[(fsY * w) + fsX] = blendPixel;
            }
        }


        blended.setPixels(pixels, 0, w, 0, 0, w, h);
        //</editor-fold>
        return blended;
    }

    public int getEmbossAmbient() {
        return EmbossAmbient;
    }

    public int getEmbossBevel() {
        return EmbossBevel;
    }

    public boolean isEmbossEnabled() {
        return EmbossEnabled;
    }

    public int getEmbossHardness() {
        return EmbossHardness;
    }

    public int getEmbossIntensity() {
        return EmbossIntensity;
    }

    public int getEmbossLightAngle() {
        return EmbossLightAngle;
    }

    /**
     * One call replaces every emboss parameter and triggers a rebuild; the light angle is also
     * used by the 3D lighting.
     */
    public void setEmboss(boolean enabled, int lightAngle, int intensity, int ambient, int hardness, int bevel) {
        EmbossEnabled = enabled;

        EmbossLightAngle = lightAngle;
        EmbossIntensity = intensity;
        EmbossAmbient = ambient;
        EmbossHardness = hardness;
        EmbossBevel = bevel;
        fullRedraw();
    }
    //</editor-fold>

    public boolean isEmptySticker() {
        return imgSource.checkValid() && imgSource.getPath().equals("misc/empty")
                && getShapeType() == SHAPE_TYPE_STICKER;
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    /**
     * For assets, the source path is a folder: the first non-thumbnail image whose larger side
     * reaches the needed size is chosen, else the first listed name. For example, with a required
     * 600 and images of 256, 512 and 1024 in that order, 1024 is used. In render mode the sizes
     * are first reduced by the crop fraction. Any failure, including an empty folder, leaves
     * currBitmap null.
     */
    void loadResources() {
        if (imgSource.checkValid()) {
            if (imgSource.getSourceType() == ImageSource.SourceType.assets) {
                try {
                    //get asset source
                    String[] names = getContext().getAssets().list(imgSource.getPath()),
                            chosenVal = new String[]{names[0]};
                    int minRequired = (int) (Math.max(width_f, height_f) * getRenderScaleF());

                    // pick the first non-thumbnail image large enough for the required size
                    for (String imgName : names) {
                        if (imgName.contains("thumb")) {
                            continue;
                        }

                        int[] dimensions = commonFuncs.getDimensionsFromAssets(imgSource.getPath() + "/" + imgName, getContext());
                        dimensions = new int[]{
                                ((int) (dimensions[0] * (renderMode ? (bitmapPortion.width() / 100f) : 1))),
                                ((int) (dimensions[1] * (renderMode ? (bitmapPortion.height() / 100f) : 1)))
                        };
                        int val = Math.max(dimensions[0], dimensions[1]);
                        if (val >= minRequired) {
                            // found one
                            chosenVal[0] = imgName;
                            break;
                        }
                    }

                    currBitmap = commonFuncs.loadBitmapFromAsset(getContext(), imgSource.getPath() + "/" + chosenVal[0], 1);
                } catch (Exception e) {
                    currBitmap = null;
                }
            } else if (imgSource.getSourceType() == ImageSource.SourceType.local_file) {
                try {
                    int[] dimens = commonFuncs.getDimensionsFromPath(imgSource.getPath());
                    dimens = new int[]{
                            ((int) (dimens[0] * (renderMode ? (bitmapPortion.width() / 100f) : 1))),
                            ((int) (dimens[1] * (renderMode ? (bitmapPortion.height() / 100f) : 1)))
                    };
                    // Local files are decoded with a sample size chosen from the crop-scaled file
                    // size and the target pixel size, so large photos are not decoded at full
                    // size.
                    int ss = commonFuncs.getInSampleSize(dimens[0], dimens[1],
                            (int) (width_f * getRenderScaleF()),
                            (int) (height_f * getRenderScaleF())
                    );

                    currBitmap = commonFuncs.getBitmapFromPath(imgSource.getPath(), ss);
                } catch (Exception e) {
                    currBitmap = null;
                }
            }
        } else {
            currBitmap = null;
        }

        // Notify about change
        if (layersListener != null) {
            layersListener.imageChanged(renderMode);
        }
    }

    float getRenderScaleF() {
        return renderMode ? renderScaleF : 1;
    }

    /**
     * The result stays false unless the helper's safety check passes, so the shape is left in
     * place when the container cannot be measured.
     */
    boolean isNotVisible() {
        boolean result = false;

        if (MainActivity.helperClass.safetyCheck()) {
            Rect rect2 = new Rect(0, 0, MainActivity.helperClass.getContainerWidth(), MainActivity.helperClass.getContainerHeight());
            // Positions are set through setX and setY, so the corners include the translation.
            int left = (int) getX(), top = (int) getY(), right = left + getWidth(), bottom = top + getHeight();
            Point p1 = new Point(left, top),
                    p2 = new Point(left, bottom),
                    p3 = new Point(right, top),
                    p4 = new Point(right, bottom);

            // Not visible when no corner lies inside the container
            result = rect2.contains(p1.x, p1.y) || rect2.contains(p2.x, p2.y) || rect2.contains(p3.x, p3.y) || rect2.contains(p4.x, p4.y);
            result = !result;
        }

        return result;
    }

    public void visibilityCheck() {
        if (isNotVisible()) {
            makeMeVisible();
        }
    }

    /**
     * Puts the shape at the container's top-left corner.
     */
    private void makeMeVisible() {
        setX(0);
        setY(0);
    }

    /**
     * Location fix for different screen sizes
     */
    public void rearrange(int wid2, int hih2, int wid, int hih) {
        if (hih2 != 0 && wid2 != 0 && wid != 0 && hih != 0) {
            float x = this.getX();
            float y = this.getY();

            x = (x / ((float) wid)) * wid2;
            y = (y / ((float) hih)) * hih2;

            this.setX(x);
            this.setY(y);

        }
    }

    /**
     * The rotate handle is a 120 degree arc starting at 75 degrees, drawn thick dark and then thin
     * light; the width and height handles appear only when enoughRoomWidthor and
     * enoughRoomHeightor allow them.
     */
    void drawHandles(Canvas canvas) {
        //<editor-fold defaultstate="collapsed" desc="Draw Handles">
        canvas.drawCircle(resizor.x, resizor.y, getBigRadius(), paintHandlesBorder);
        canvas.drawCircle(resizor.x, resizor.y, getBigRadius(),
                dragID == DRAGGING_HANDLE_RESIZOR ? paintHandlesHighlight : paintHandles);

        RectF boundRect = new RectF(rotator.x - getBigRadius(), rotator.y - getBigRadius(),
                rotator.x + getBigRadius(), rotator.y + getBigRadius());
        canvas.drawArc(boundRect, 75, 120, false, paintHandleRotateBorder);
        canvas.drawArc(boundRect, 75, 120, false, paintHandleRotate);

        if (enoughRoomWidthor()) {
            canvas.drawCircle(widthor.x, widthor.y, smallBallRadius, paintHandlesBorder);
            canvas.drawCircle(widthor.x, widthor.y, smallBallRadius,
                    dragID == DRAGGING_HANDLE_WIDTHOR ? paintHandlesHighlight : paintHandles);
        }
        if (enoughRoomHeightor()) {
            canvas.drawCircle(heightor.x, heightor.y, smallBallRadius, paintHandlesBorder);
            canvas.drawCircle(heightor.x, heightor.y, smallBallRadius,
                    dragID == DRAGGING_HANDLE_HEIGHTOR ? paintHandlesHighlight : paintHandles);
        }
        //</editor-fold>
    }

    //<editor-fold defaultstate="collapsed" desc="For drawing 3d like view rotation x y">
    public void tempDisableRotations(boolean disableRot, boolean disable3DRots, boolean disablePerspective) {
        tempDisablePerspective = disablePerspective;

        tempDisableRot = disableRot;
        if (tempDisableRot) {
            // Re-apply the angle so the view is drawn unrotated
            rotateShape(angle);
        }

        tempDisable3DRots = disable3DRots;
        invalidate();
    }

    /**
     * Reapplies the stored angle only if 2D rotation had been disabled, then redraws with 3D and
     * perspective back on.
     */
    public void restoreRotations() {
        // Re enable 3D rotation stuff
        tempDisable3DRots = false;
        tempDisablePerspective = false;

        // reset 2d rotation stuff
        if (tempDisableRot) {
            tempDisableRot = false;
            // Re-apply the stored angle
            rotateShape(angle);
        }

        invalidate();
    }
    //</editor-fold>

    private static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        BitmapFactory.Options opt;
        try {
            istr = assetManager.open(strName);
            opt = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            return null;
        }

        return bitmap;
    }

    /**
     * The change test uses the requested values before clamping, so a request below the minimum
     * redraws each time even if the clamped size is unchanged.
     */
    public void setDims(float width_f, float height_f) {
        if (this.width_f != width_f || this.height_f != height_f) {
            this.width_f = Math.max(min_width, width_f);
            this.height_f = Math.max(min_height, height_f);
            requestLayout();
            fullRedraw();
        }
    }

    /**
     * Keeps the decoded bitmap when the path and the asset-folder flag are unchanged, so edits
     * that keep the same image do not decode again. The masks are cleared and only the rebuild
     * flag is set, so the caller must invalidate.
     */
    void setNewImgSrc(ImageSource newImgSrc, int newShapeType) {
        ImageSource ol = imgSource.copy();

        bmpMasks = null;
        imgSource = newImgSrc;
        shapeType = newShapeType;

        if (!commonFuncs.compareStrings(ol.getPath(), newImgSrc.getPath()) ||
                ol.isAssetFolder() != newImgSrc.isAssetFolder()) {
            currBitmap = null;
        }

        //Rebuild Ui and load new objects
        need_redraw = true;
    }

    /**
     * Load new bitmap and its meta from bundle containing crop info
     */
    void setNewImgCropFromBundle(Bundle cropBundle) {
        // Reads the crop, rotation, circular flag and flips from the bundle without changing the
        // size or requesting a draw.
        CropInfo cropInfo = new CropInfo(cropBundle);

        bitmapPortion = cropInfo.getPortion();
        bitmapInRotation = cropInfo.getRot();
        circularCrop = cropInfo.isCircular();
        flipHor = cropInfo.isFlipH();
        flipVer = cropInfo.isFlipV();

        need_redraw = true;
    }

    /**
     * @deprecated for older format
     * <p>
     * Load new bitmap and its meta
     */
    @Deprecated
    void setNewImgSrc(int fileType, String src, int newShapeType) {
        // Type 1 builds the source with the two-argument constructor and true, type 2 with the
        // path alone; other types change nothing. A null or empty path clears the source and keeps
        // the current shape type.
        if (src != null && !src.isEmpty()) {
            if (fileType == 1) {
                setNewImgSrc(new ImageSource(src, true), newShapeType);
            } else if (fileType == 2) {
                setNewImgSrc(new ImageSource(src), newShapeType);
            }
        } else {
            setNewImgSrc(new ImageSource(), shapeType);
        }
    }

    /**
     * Writes only geometry plus the marker key that makes applyBundle stop after position, size
     * and rotation. Size and rotation are written as strings, and the position is truncated to
     * whole pixels.
     */
    private Bundle geometryToBundle(float oldX, float oldY, float old_width_f, float old_height_f, int old_angle) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("8PDnq", true);
        bundle.putString("shapeReference", reference);
        bundle.putString("shapeRotation", String.valueOf(old_angle));
        bundle.putInt("shapeX", (int) oldX);
        bundle.putInt("shapeY", (int) oldY);
        bundle.putString("shapeWidth", String.valueOf(old_width_f));
        bundle.putString("shapeHeight", String.valueOf(old_height_f));
        bundle.putInt("shapeOldContainerWidth", MainActivity.helperClass.getContainerWidth());
        bundle.putInt("shapeOldContainerHeight", MainActivity.helperClass.getContainerHeight());

        return bundle;
    }

    /**
     * Container size is saved alongside the geometry so applyBundle can scale position and size to
     * a different container. Hidden is saved only when it was not set by hideTemp.
     */
    public Bundle saveToBundle() {
        Bundle bundle = new Bundle();

        bundle.putString("shapeReference", reference);
        bundle.putString("shapeRotation", String.valueOf(angle));
        bundle.putInt("shapeX", (int) getX());
        bundle.putInt("shapeY", (int) getY());
        bundle.putString("shapeWidth", String.valueOf(width_f));
        bundle.putString("shapeHeight", String.valueOf(height_f));
        bundle.putInt("shapeOldContainerWidth", MainActivity.helperClass.getContainerWidth());
        bundle.putInt("shapeOldContainerHeight", MainActivity.helperClass.getContainerHeight());
        bundle.putInt("shapeImageShapeType", shapeType);
        bundle.putBoolean("objectHidden", hidden && !tmpHidden);
        bundle.putBoolean("objectLocked", locked);

        bundle.putBoolean("shapeImageSrcV2", true);
        bundle.putBundle("shapeImageSrc", imgSource.toBundle());
        bundle.putBundle("shapeImageCropInfo",
                CropInfo.makeBundle(
                        getBitmapPortion(false), getBitmapInRotation(), isBitmapCircularCrop(),
                        flipHor, flipVer
                ));

        bundle.putInt("shapeShadowColor", shadow_color);
        bundle.putString("shapeShadowRadius", String.valueOf(shadow_radius));
        bundle.putInt("shapeShadowDx", shadow_dx);
        bundle.putInt("shapeShadowDy", shadow_dy);
        bundle.putBoolean("shapeShadowEnabled", shadow_enabled);

        bundle.putInt("shapeInnerColor", shadow_inner_color);
        bundle.putInt("shapeInnerRadius", shadow_inner_radius);
        bundle.putInt("shapeInnerDx", shadow_inner_dx);
        bundle.putInt("shapeInnerDy", shadow_inner_dy);
        bundle.putBoolean("shapeInnerEnabled", shadow_inner_enabled);

        bundle.putBoolean("shapeEmbossEnabled", isEmbossEnabled());
        bundle.putInt("shapeEmbossLightAngle", getEmbossLightAngle());
        bundle.putInt("shapeEmbossIntensity", getEmbossIntensity());
        bundle.putInt("shapeEmbossAmbient", getEmbossAmbient());
        bundle.putInt("shapeEmbossHardness", getEmbossHardness());
        bundle.putInt("shapeEmbossBevel", getEmbossBevel());

        bundle.putBoolean("shapeStrokeEnabled", strokeEnabled);
        bundle.putInt("shapeStrokeWidth", strokeRadius);
        bundle.putInt("shapeStrokeColor", strokeColor);

        bundle.putBoolean("shapeColorOverlayEnabled", colorOverlayEnabled);
        bundle.putInt("shapeColorOverlayColor", colorOverlayColor);
        bundle.putInt("sCOfT", colorOverlayFillType);
        bundle.putString("sCOG", colorOverlayGradient.convertToStringV2());

        bundle.putInt("shapeRotationX", RotationX);
        bundle.putInt("shapeRotationY", RotationY);

        bundle.putBoolean("shapeRemoveColorEnabled", isRemoveColorEnabled());
        // Color and tolerance pairs flattened to strings in the order setRemoveColorOptionsPacked
        // reads back.
        ArrayList<String> ctStringList = new ArrayList<>();
        for (ColorTolerance toler :
                removeColorColors) {
            ctStringList.add(String.valueOf(toler.c));
            ctStringList.add(String.valueOf(toler.t));
        }
        bundle.putStringArrayList("shapeRemoveColorCT", ctStringList);
        bundle.putInt("shapeRemoveColorBlur", this.getRemoveColorBlur());
        bundle.putInt("shapeOpacity", getShapeOpacity());
        bundle.putBoolean("shapeOpacityShadowInclude", isShapeOpacityShadowInclude());

        bundle.putBoolean("shapePerspectiveEnabled", isPerspectiveEnabled());
        // Fractions stored as thousandths; 0.3333 becomes 333 and loads back as 0.333.
        bundle.putInt("shapePerspectiveP1X", (int) (perspectivePoint1.x * floatPrecision));
        bundle.putInt("shapePerspectiveP2X", (int) (perspectivePoint2.x * floatPrecision));
        bundle.putInt("shapePerspectiveP3X", (int) (perspectivePoint3.x * floatPrecision));
        bundle.putInt("shapePerspectiveP4X", (int) (perspectivePoint4.x * floatPrecision));
        bundle.putInt("shapePerspectiveP1Y", (int) (perspectivePoint1.y * floatPrecision));
        bundle.putInt("shapePerspectiveP2Y", (int) (perspectivePoint2.y * floatPrecision));
        bundle.putInt("shapePerspectiveP3Y", (int) (perspectivePoint3.y * floatPrecision));
        bundle.putInt("shapePerspectiveP4Y", (int) (perspectivePoint4.y * floatPrecision));

        bundle.putBoolean("shapeThreeDEnabled", isThreeDEnabled());
        bundle.putInt("shapeThreeDViewType", getThreeDViewType());
        bundle.putInt("shapeThreeDDepth", getThreeDDepth());
        bundle.putInt("shapeThreeDDepthFillType", getThreeDDepthFillType());
        bundle.putInt("shapeThreeDDepthColorFill", getThreeDDepthColorFill());
        bundle.putString("shapeThreeDDepthGradientFillV2", getThreeDDepthGradientFill().convertToStringV2());
        bundle.putBoolean("shapeThreeDDepthColorAutomatic", isThreeDDepthColorAutomatic());
        bundle.putInt("shapeThreeDDepthDarken", getThreeDDepthDarken());
        bundle.putBoolean("shapeThreeDStokeInclude", isThreeDStokeInclude());
        bundle.putInt("ShpThObAng", getThreeDObliqueAngle());

        bundle.putBoolean("shapeThreeDLightingEnabled", isThreeDLightingEnabled());
        bundle.putInt("shapeThreeDLightingIntensity", getThreeDLightingIntensity());
        bundle.putInt("shapeThreeDLightingShadow", getThreeDLightingShadow());
        bundle.putInt("shapeThreeDLightingSpecularHardness", getThreeDLightingSpecularHardness());

        bundle.putBoolean("sBmE43", bezierMaskEnabled);
        // The mask side and data are written only while the mask is on and has data, so a disabled
        // mask is not restored with its paths.
        if (bezierMaskEnabled && bezierMaskBundle != null) {
            bundle.putBoolean("sBmI9O", bezierMaskIn);
            bundle.putBundle("sBmD21", bezierMaskBundle);
        }

        if (bmpMasks != null) {
            bundle.putBundle("shapeBmpErMa", bmpMasks.toBundle());
        }

        if (bezierShapeBundle != null) {
            bundle.putBundle("DtF6Vu", bezierShapeBundle);
        }

        if (arrowDataBundle != null) {
            bundle.putBundle("cowrL", arrowDataBundle);
        }

        if (shapeDataBundle != null) {
            bundle.putBundle("qUDmYrz", shapeDataBundle);
        }

        bundle.putBundle("sDFkd3", textureSrc.toBundle());

        bundle.putBundle("J4lv1",
                CropInfo.makeBundle(
                        texturePortion, textureInRot, false, textureFlipH, textureFlipV
                ));
        bundle.putBoolean("5cAUm", isTextureMaintainAspect());
        bundle.putInt("M3XGT", getTextureScale());

        bundle.putInt("DL4VOEC", getHue());
        bundle.putInt("Erasi", getSaturation());
        bundle.putInt("wYdWdLnz", getBrightness());
        bundle.putInt("gnnMUtYI", getContrast());

        return bundle;
    }

    /**
     * Applies values from a saved bundle to this shape
     */
    public void applyBundle(Bundle bundle, boolean ignorePositionAndVisibility) {
        // Scales size and position by the ratio of new to old container size. For example, a saved
        // width of 300 in a 600 wide container becomes 450 in a 900 wide one; the minimum size
        // still applies.
        freezeFullRedraw();
        int old_cont_width = bundle.getInt("shapeOldContainerWidth");
        int old_cont_height = bundle.getInt("shapeOldContainerHeight");

        int new_cont_width = MainActivity.helperClass.getContainerWidth();
        int new_cont_height = MainActivity.helperClass.getContainerHeight();

        float size_factor_x = ((float) new_cont_width) / old_cont_width;
        float size_factor_y = ((float) new_cont_height) / old_cont_height;

        width_f = (Float.parseFloat(bundle.getString("shapeWidth")) * size_factor_x);
        width_f = Math.max(width_f, min_width);

        height_f = (Float.parseFloat(bundle.getString("shapeHeight")) * size_factor_y);
        height_f = Math.max(height_f, min_height);

        if (!ignorePositionAndVisibility) {
            setX(bundle.getInt("shapeX") * size_factor_x);
            setY(bundle.getInt("shapeY") * size_factor_y);
        }

        // The rotation is stored as a string and parsed as a float, then truncated to whole
        // degrees.
        rotateShape((int) Float.parseFloat(bundle.getString("shapeRotation")));

        // Geometry-only bundles carry no further attributes
        if (!bundle.getBoolean("8PDnq")) {
            // If loading for crop/image change then do not override visibility...
            hidden = !ignorePositionAndVisibility && bundle.getBoolean("objectHidden");
            locked = !ignorePositionAndVisibility && bundle.getBoolean("objectLocked");

            setShadow(bundle.getBoolean("shapeShadowEnabled"), Float.valueOf(bundle.getString("shapeShadowRadius")),
                    bundle.getInt("shapeShadowDx"), bundle.getInt("shapeShadowDy"), bundle.getInt("shapeShadowColor"));

            setInnerShadow(bundle.getBoolean("shapeInnerEnabled"), bundle.getInt("shapeInnerRadius"),
                    bundle.getInt("shapeInnerDx"), bundle.getInt("shapeInnerDy"), bundle.getInt("shapeInnerColor"));

            setEmboss(bundle.getBoolean("shapeEmbossEnabled", isEmbossEnabled()),
                    bundle.getInt("shapeEmbossLightAngle", getEmbossLightAngle()),
                    bundle.getInt("shapeEmbossIntensity", getEmbossIntensity()),
                    bundle.getInt("shapeEmbossAmbient", getEmbossAmbient()),
                    bundle.getInt("shapeEmbossHardness", getEmbossHardness()),
                    bundle.getInt("shapeEmbossBevel", getEmbossBevel()));

            rotate3d(bundle.getInt("shapeRotationX", 0), bundle.getInt("shapeRotationY", 0));

            setColorOverlay(bundle.getBoolean("shapeColorOverlayEnabled", false),
                    bundle.getInt("sCOfT", 1), bundle.getInt("shapeColorOverlayColor", Color.WHITE),
                    new GradientFill(bundle.getString("sCOG")));
            setStroke(bundle.getBoolean("shapeStrokeEnabled", strokeEnabled), bundle.getInt("shapeStrokeWidth", strokeRadius),
                    bundle.getInt("shapeStrokeColor", strokeColor));

            setShapeOpacity(bundle.getInt("shapeOpacity", getShapeOpacity()));
            setShapeOpacityShadowInclude(bundle.getBoolean("shapeOpacityShadowInclude", isShapeOpacityShadowInclude()));

            ArrayList<String> colorDatas;
            // Reads either the packed pair list or an older single color and tolerance pair; with
            // neither, null is passed and the loader falls back to white with tolerance 100.
            if (bundle.getIntegerArrayList("shapeRemoveColorCT") != null) {
                colorDatas = bundle.getStringArrayList("shapeRemoveColorCT");
            } else if (bundle.getInt("shapeRemoveColorColor") != 0 && bundle.getInt("shapeRemoveColorTolerance") != 0) {
                colorDatas = new ArrayList<>();
                colorDatas.add(String.valueOf(bundle.getInt("shapeRemoveColorColor")));
                colorDatas.add(String.valueOf(bundle.getInt("shapeRemoveColorTolerance")));
            } else {
                colorDatas = null;
            }
            setRemoveColorOptionsPacked(bundle.getBoolean("shapeRemoveColorEnabled", isRemoveColorEnabled()),
                    bundle.getInt("shapeRemoveColorBlur", getRemoveColorBlur()), colorDatas);

            setPerspectiveEnabled(bundle.getBoolean("shapePerspectiveEnabled", isPerspectiveEnabled()));
            // Perspective points are loaded only when perspective is enabled; missing keys keep
            // the current points.
            if (isPerspectiveEnabled()) {
                setPerspectivePoints(
                        new PointF(bundle.getInt("shapePerspectiveP1X", (int) (perspectivePoint1.x * floatPrecision)) / floatPrecision,
                                bundle.getInt("shapePerspectiveP1Y", (int) (perspectivePoint1.y * floatPrecision)) / floatPrecision),
                        new PointF(bundle.getInt("shapePerspectiveP2X", (int) (perspectivePoint2.x * floatPrecision)) / floatPrecision,
                                bundle.getInt("shapePerspectiveP2Y", (int) (perspectivePoint2.y * floatPrecision)) / floatPrecision),
                        new PointF(bundle.getInt("shapePerspectiveP3X", (int) (perspectivePoint3.x * floatPrecision)) / floatPrecision,
                                bundle.getInt("shapePerspectiveP3Y", (int) (perspectivePoint3.y * floatPrecision)) / floatPrecision),
                        new PointF(bundle.getInt("shapePerspectiveP4X", (int) (perspectivePoint4.x * floatPrecision)) / floatPrecision,
                                bundle.getInt("shapePerspectiveP4Y", (int) (perspectivePoint4.y * floatPrecision)) / floatPrecision)
                );
            }

            set3dEnabled(bundle.getBoolean("shapeThreeDEnabled", isThreeDEnabled()));
            if (isThreeDEnabled()) {
                // The 3D details are loaded only when 3D is on; quality keeps its current value
                // because it is not saved.
                set3dViewType(bundle.getInt("shapeThreeDViewType", getThreeDViewType()));
                set3dDepth(
                        bundle.getInt("shapeThreeDDepth"),
                        bundle.getInt("shapeThreeDDepthDarken", getThreeDDepthDarken()),
                        getThreeDQuality(),
                        bundle.getBoolean("shapeThreeDStokeInclude", isThreeDStokeInclude())
                );

                GradientFill loadedGradientFill;
                String loadedGradConvertedV2 = bundle.getString("shapeThreeDDepthGradientFillV2");
                if (loadedGradConvertedV2 == null) {
                    loadedGradientFill = new GradientFill(
                            bundle.getInt("shapeThreeDDepthGradientFillType", getThreeDDepthGradientFill().getType()),
                            bundle.getInt("shapeThreeDDepthGradientFillStart", getThreeDDepthGradientFill().getStartColor()),
                            bundle.getInt("shapeThreeDDepthGradientFillEnd", getThreeDDepthGradientFill().getEndColor())
                    );
                } else {
                    loadedGradientFill = new GradientFill(loadedGradConvertedV2);
                }
                set3dDepthColor(
                        bundle.getInt("shapeThreeDDepthFillType", getThreeDDepthFillType()),
                        bundle.getInt("shapeThreeDDepthColorFill", getThreeDDepthColorFill()), loadedGradientFill,
                        bundle.getBoolean("shapeThreeDDepthColorAutomatic", isThreeDDepthColorAutomatic())
                );
                set3dLighting(
                        bundle.getBoolean("shapeThreeDLightingEnabled", isThreeDLightingEnabled()),
                        bundle.getInt("shapeEmbossLightAngle", getEmbossLightAngle()),
                        bundle.getInt("shapeThreeDLightingIntensity", getThreeDLightingIntensity()),
                        bundle.getInt("shapeThreeDLightingShadow", getThreeDLightingShadow()),
                        bundle.getInt("shapeThreeDLightingSpecularHardness", getThreeDLightingSpecularHardness())
                );

                // Load angle
                int tryLoadAngle = bundle.getInt("ShpThObAng", -1);
                if (tryLoadAngle == -1) {
                    // Try turn vector into angle
                    tryLoadAngle = (int) Math.toDegrees(
                            Math.atan2(
                                    bundle.getInt("shapeThreeDOffsetX", 1),
                                    bundle.getInt("shapeThreeDOffsetY", 1)
                            ));
                }
                set3dObliqueAngle(tryLoadAngle);
            }

            // The texture is always replaced, so a bundle without texture data resets it; scale
            // and aspect are restored after setNewTextureSrc resets them.
            CropInfo textureCropInfo = new CropInfo(bundle.getBundle("J4lv1"));
            setNewTextureSrc(
                    new ImageSource(bundle.getBundle("sDFkd3")), textureCropInfo.getRot(), textureCropInfo.getPortion(),
                    textureCropInfo.isFlipH(), textureCropInfo.isFlipV()
            );
            setTextureMaintainAspect(bundle.getBoolean("5cAUm", false));
            setTextureScale(bundle.getInt("M3XGT", 10));

            // Older saves store the image source as file type and path
            boolean isComplexShapeLoading = bundle.getBoolean("shapeImageSrcV2");
            if (!isComplexShapeLoading) {
                setNewImgSrc(bundle.getInt("shapeImageFileType"), bundle.getString("shapeImageFileSrc"), bundle.getInt("shapeImageShapeType"));
            } else {
                setNewImgSrc(new ImageSource(bundle.getBundle("shapeImageSrc")), bundle.getInt("shapeImageShapeType"));
                setNewImgCropFromBundle(bundle.getBundle("shapeImageCropInfo"));
            }
            Bundle maskBundle = bundle.getBundle("shapeBmpErMa");
            setBmpPathMasks(maskBundle != null ? new BmpPathMasks(maskBundle) : null);
            setBezierShapeData(bundle.getBundle("DtF6Vu"));
            setArrowData(bundle.getBundle("cowrL"));
            setShapeData(bundle.getBundle("qUDmYrz"));

            // The enabled flag is set directly, and the path is cleared so the next rebuild parses
            // the loaded mask bundle.
            bezierMaskEnabled = bundle.getBoolean("sBmE43");
            setBezierMaskIn(bundle.getBoolean("sBmI9O", true));
            setBezierMaskBundle(bundle.getBundle("sBmD21"));
            bezierMaskPath = null;

            setEffects(bundle.getInt("DL4VOEC"), bundle.getInt("Erasi"), bundle.getInt("wYdWdLnz"), bundle.getInt("gnnMUtYI"));
        }

        // Lifts the freeze so the whole load produces one layout request and one full redraw.
        UnFreezeFullRedraw();
    }

    /**
     * Layout and invalidation requests are dropped while frozen; UnFreezeFullRedraw issues the
     * single request that covers them.
     */
    @Override
    public void requestLayout() {
        if (!frozen) {
            super.requestLayout();
        }
    }

    @Override
    public void postInvalidate() {
        if (!frozen) {
            super.postInvalidate();
        }
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (!frozen) {
            super.postInvalidate(left, top, right, bottom);
        }
    }

    /**
     * Below API 19 the parent is also invalidated; the parent must be a textContainer for the cast
     * to hold.
     */
    private void invalidateParent() {
        // Invalidate parent as well when running below API 19
        if (Build.VERSION.SDK_INT < 19 && getParent() != null) {
            ((textContainer) getParent()).invalidate();
        }
    }

    @Override
    public void invalidate() {
        if (!frozen) {
            super.invalidate();
            invalidateParent();
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        if (!frozen) {
            super.invalidate(dirty);
            invalidateParent();
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (!frozen) {
            super.invalidate(l, t, r, b);
            invalidateParent();
        }
    }

    /**
     * Callbacks to the layers panel when the source image is reloaded, with the current render
     * mode, and when selection changes.
     */
    public interface OnShapeNotifyLayers {
        void imageChanged(boolean renderMode);

        void selectionChanged(boolean isSelected);
    }

    /**
     * Callbacks for selection requests and for finished geometry changes, which carry the bundle
     * of geometry captured before the gesture.
     */
    public interface OnSelectEventListener_shape {
        void onEvent_SelectShape(int assigned_id_shape);

        void onEvent_ShapeGeometryChanged(Bundle geometry, String reference);
    }

    /**
     * One color to remove: c is compared through colorDist2, and t is squared to form the distance
     * limit.
     */
    public static class ColorTolerance {
        //c is color and t is tolerance
        public int c, t;

        public ColorTolerance(int c, int t) {
            this.c = c;
            this.t = t;
        }

        ColorTolerance copy() {
            return new ColorTolerance(c, t);
        }
    }

    /**
     * Holds a handle center point with getters and setters for its coordinates.
     */
    public class HandleBall {
        PointF center = new PointF();

        public HandleBall(int id) {
        }

        public float getX() {
            return center.x;
        }

        public float getY() {
            return center.y;
        }

        public void setX(float x) {
            center.x = x;
        }

        public void setY(float y) {
            center.y = y;
        }
    }
}
