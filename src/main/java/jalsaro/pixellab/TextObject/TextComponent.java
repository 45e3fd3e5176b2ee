/*
 * Draws and edits one text object on a canvas. relayout turns the text, its per-range fonts, size,
 * spacing, alignment and padding into a StaticLayout and sizes the view from it. onDraw paints
 * that layout in one offscreen layer: background, stroke, then a fill of colour, gradient or
 * texture, with an optional shadow and bezier mask, all under an optional perspective matrix.
 * Touch gestures move, rotate or rescale the text and report the geometry from before the gesture
 * once it ends. saveToBundle writes all state into a Bundle, and applyBundle reads it back; a
 * bundle made by geometryToBundle restores only position, size and angle.
 */
package jalsaro.pixellab.TextObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import jalsaro.pixellab.AbstractComponent;
import jalsaro.pixellab.CustomMotionEvent;
import jalsaro.pixellab.GradientMaker.GradientFill;
import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.ShapeObject.customBezier;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.functions.interval;
import jalsaro.pixellab.controls.functions.spansIntervals;
import jalsaro.pixellab.font.CustomTypefaceSpan;
import jalsaro.pixellab.font.customTypeface;

import java.util.ArrayList;

/**
 * A text on the canvas, the counterpart of ShapeComponent: its words with fonts per range, fill
 * (colour, gradient or texture), stroke, shadow, background, spacing, opacity, perspective and
 * bezier mask, moved, rotated and scaled by touch. saveToBundle and applyBundle carry all of it.
 */
public class TextComponent extends AbstractComponent {
    /**
     * Values for fillType. onDraw only tests for FILL_TYPE_GRADIENT, so any other value draws as a
     * plain colour.
     */
    public static final int FILL_TYPE_COLOR = 1;
    public static final int FILL_TYPE_GRADIENT = 2;

    public interface OnTextNotifyLayers {
        void textChanged();
    }

    public interface OnTextEventListener {
        void selectText(int assignedId);

        void geometryChanged(Bundle geometry, String reference);
    }

    /**
     * Values of dragId for the gesture in progress; -1 means none. The numbers only need to differ
     * from each other.
     */
    private static final int DRAG_RESIZE = 0, DRAG_ROTATE = 5, DRAG_WHOLE = 4;
    /**
     * Perspective fractions are saved as ints multiplied by this. For example, 0.4567 saves as 456
     * and reads back as 0.456, so three decimals survive.
     */
    private static final float floatPrecision = 1000f;

    /**
     * Passed to geometryChanged with each gesture; the constructors set it from their argument or
     * from the bundle.
     */
    public String reference = "0";
    public int angle = 0;
    /**
     * Box size in pixels, including padding on both sides. relayout sets it, and onMeasure, the
     * frame, the touch tests and the texture scale all use it.
     */
    public float textWidth = 1, textHeight = 1;
    /**
     * The saved form of the mask. bezierMaskPath is built from it lazily or set directly, and this
     * is what saveToBundle writes.
     */
    public Bundle bezierMaskBundle = null;
    public int assigned_id;

    private String text = "";
    private spansIntervals fonts = new spansIntervals();
    private float textSize = commonFuncs.spToPx(32);
    private int fillType = FILL_TYPE_COLOR, color;
    private GradientFill gradient = new GradientFill();
    private int alignment = 1;
    private float letterSpacing = 0, lineSpacing = 1;
    private int padding = 0;
    private boolean bgEnabled = false;
    private int bgColor = Color.argb(128, 0, 0, 0);
    private boolean strokeEnabled = false;
    private int strokeWidth = 4, strokeColor = Color.WHITE;
    private boolean shadowEnabled = false;
    private int shadowRadius = 8, shadowDx = 4, shadowDy = 4, shadowColor = Color.argb(160, 0, 0, 0);
    private int opacity = 100;
    private ImageSource textureSrc = new ImageSource();
    private int textureScale = 10;
    private boolean textureMaintainAspect = false;
    /**
     * Texture bitmap cache. It stays until setTexture gets a different source; null means load it
     * on the next draw.
     */
    private Bitmap textureBmp;
    private boolean perspectiveEnabled = false;
    /**
     * Fractions of the text box. The defaults are the box's own corners, so the perspective
     * mapping leaves the text unchanged.
     */
    public PointF perspectivePoint1 = new PointF(0, 0), perspectivePoint2 = new PointF(1, 0),
            perspectivePoint3 = new PointF(1, 1), perspectivePoint4 = new PointF(0, 1);
    private boolean bezierMaskEnabled = false, bezierMaskIn = true;
    private ArrayList<Path> bezierMaskPath;
    /**
     * The box the mask paths were drawn against. drawMask scales from it to the current box, so
     * the mask follows later resizes.
     */
    private RectF bezierMaskRect = new RectF();
    private boolean hidden, locked, selected = true, renderMode;
    /**
     * Temporary overrides for drawing only. angle and the perspective points are kept, so
     * restoreRotations can bring them back.
     */
    private boolean tempDisableRot, tempDisablePerspective;

    /**
     * Rebuilt by relayout after any change to text, fonts, size, spacing, alignment or padding.
     * onDraw draws it with the shared paint, once for the stroke and once for the fill.
     */
    private StaticLayout layout;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG), handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius = commonFuncs.dpToPx(10);

    private OnTextNotifyLayers layersListener;
    private OnTextEventListener eventListener;
    /**
     * The previous fields are the last raw touch, for step-by-step moves. The old fields are a
     * snapshot from touch down; they detect whether a gesture changed anything and fill the undo
     * bundle.
     */
    private int dragId = -1;
    private float previousX, previousY, oldX, oldY, oldSize;
    private int oldAngle;

    /**
     * init runs last so its relayout sees the starting colour; the text is empty until setText.
     */
    public TextComponent(Context context, int color, String reference) {
        super(context);
        this.color = color;
        this.reference = reference;
        init();
    }

    /**
     * Builds a text from saveToBundle's data; as a copy (ignorePositionAndVisibility) it keeps
     * the given reference and takes no position, hidden or locked state.
     */
    public TextComponent(Context context, Bundle bundle, boolean ignorePositionAndVisibility, String reference) {
        // init runs first so the paints and a first layout exist before applyBundle sets the
        // state.
        super(context);
        init();
        // The bundle's own reference is used only when this is not a copy and the bundle has one;
        // otherwise the argument is used.
        this.reference = !ignorePositionAndVisibility && bundle.getString("textReference") != null
                ? bundle.getString("textReference") : reference;
        applyBundle(bundle, ignorePositionAndVisibility);
    }

    private void init() {
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(commonFuncs.dpToPx(1));
        framePaint.setColor(Color.parseColor("#4db8f3"));
        handlePaint.setColor(Color.WHITE);
        handlePaint.setShadowLayer(commonFuncs.dpToPx(1), 0, 0, Color.argb(120, 0, 0, 0));
        // An initial layout, so layout is never null when onDraw first runs.
        relayout();
    }

    // --- Text and fonts ---

    public CharSequence returnText() {
        return text;
    }

    public void setText(String newText) {
        // No check for null text; new SpannableString in relayout needs a non-null string.
        text = newText;
        relayout();
        // Called after relayout, so the listener sees the new size.
        if (layersListener != null) layersListener.textChanged();
    }

    /**
     * A copy of the font ranges, so an edit that is cancelled leaves these untouched.
     */
    public spansIntervals getFonts() {
        // New interval objects with the same start, end and font object, so edits to the copy's
        // ranges don't reach fonts.
        spansIntervals copy = new spansIntervals();
        for (interval i : fonts.getIntervals())
            copy.addInterval(new interval(i.getStart(), i.getEnd(), i.getFont()));
        return copy;
    }

    public void setFonts(spansIntervals newFonts) {
        // null resets the text to having no font ranges.
        fonts = newFonts != null ? newFonts : new spansIntervals();
        relayout();
    }

    /**
     * Tries the app assets first, then a file path. If both fail, it falls back to the default
     * typeface, so a missing font never stops the text from loading.
     */
    private Typeface typefaceFromPath(String path) {
        try {
            return Typeface.createFromAsset(getContext().getAssets(), path);
        } catch (Exception e) {
            try {
                return Typeface.createFromFile(path);
            } catch (Exception e2) {
                return Typeface.DEFAULT;
            }
        }
    }

    // --- Appearance ---

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float px) {
        // A floor of 1 px means a shrinking resize drag can never bring the size to zero.
        textSize = Math.max(1, px);
        relayout();
    }

    public int getFillType() {
        return fillType;
    }

    public int getColor() {
        return color;
    }

    public GradientFill getGradient() {
        // A copy, so callers can edit it without changing this text before calling setFill.
        return gradient.copy();
    }

    public void setFill(int fillType, int color, GradientFill gradient) {
        this.fillType = fillType;
        this.color = color;
        // Stores a copy, so later edits to the caller's gradient don't reach this text; null gives
        // a default gradient.
        this.gradient = gradient != null ? gradient.copy() : new GradientFill();
        invalidate();
    }

    /**
     * 0 left, 1 centre, 2 right.
     */
    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        relayout();
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    /**
     * In ems: 0.1 adds a tenth of the text size between letters.
     */
    public void setLetterSpacing(float em) {
        letterSpacing = em;
        relayout();
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    /**
     * A multiple of the normal line height.
     */
    public void setLineSpacing(float multiplier) {
        lineSpacing = multiplier;
        relayout();
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int px) {
        // Negative values are clamped to 0, so the box is never smaller than the layout.
        padding = Math.max(0, px);
        relayout();
    }

    public boolean isBgEnabled() {
        return bgEnabled;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBackground(boolean enabled, int color) {
        bgEnabled = enabled;
        bgColor = color;
        invalidate();
    }

    public boolean getStrokeEnabled() {
        return strokeEnabled;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStroke(boolean enabled, int widthPx, int color) {
        strokeEnabled = enabled;
        // onDraw draws the stroke at twice this width. Half of a stroke lies inside the letters,
        // and the fill drawn after it covers that half.
        strokeWidth = widthPx;
        strokeColor = color;
        invalidate();
    }

    public boolean getShadowEnabled() {
        return shadowEnabled;
    }

    public int getShadowRadius() {
        return shadowRadius;
    }

    public int getShadowDx() {
        return shadowDx;
    }

    public int getShadowDy() {
        return shadowDy;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadow(boolean enabled, int radius, int dx, int dy, int color) {
        shadowEnabled = enabled;
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        invalidate();
    }

    /**
     * 0 to 100.
     */
    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
        invalidate();
    }

    public ImageSource getTextureSrc() {
        return textureSrc.copy();
    }

    public int getTextureScale() {
        return textureScale;
    }

    public boolean isTextureMaintainAspect() {
        return textureMaintainAspect;
    }

    /**
     * A texture fills the letters instead of the colour; scale 10 fits one tile to the text.
     */
    public void setTexture(ImageSource src, int scale, boolean maintainAspect) {
        // The cached bitmap is dropped only when the source differs, so changing only the scale or
        // aspect reuses it.
        if (!src.compare(textureSrc)) textureBmp = null;
        textureSrc = src;
        textureScale = scale;
        textureMaintainAspect = maintainAspect;
        invalidate();
    }

    public boolean isPerspectiveEnabled() {
        return perspectiveEnabled;
    }

    public void setPerspectiveEnabled(boolean enabled) {
        perspectiveEnabled = enabled;
        invalidate();
    }

    /**
     * Corners as fractions of the text box, clockwise from the top left.
     */
    public void setPerspectivePoints(PointF p1, PointF p2, PointF p3, PointF p4) {
        // PointF.set copies the values, so the caller's points are not kept.
        perspectivePoint1.set(p1);
        perspectivePoint2.set(p2);
        perspectivePoint3.set(p3);
        perspectivePoint4.set(p4);
        invalidate();
    }

    public void restorePerspectivePoints() {
        setPerspectivePoints(new PointF(0, 0), new PointF(1, 0), new PointF(1, 1), new PointF(0, 1));
    }

    public boolean isBezierMaskEnabled() {
        return bezierMaskEnabled;
    }

    public void setBezierMaskEnabled(boolean enabled) {
        bezierMaskEnabled = enabled;
        invalidate();
    }

    public boolean isBezierMaskIn() {
        return bezierMaskIn;
    }

    /**
     * In clears the insides of the paths, out keeps only them.
     */
    public void setBezierMaskIn(boolean in) {
        bezierMaskIn = in;
        invalidate();
    }

    public void setBezierMaskBundle(Bundle bundle) {
        bezierMaskBundle = bundle;
        // Clearing the cached paths makes drawMask rebuild them from this bundle on the next draw.
        bezierMaskPath = null;
        invalidate();
    }

    /**
     * Paths in canvas coordinates, taken against the text's box at this moment.
     */
    public void setBezierMaskPath(ArrayList<Path> paths) {
        bezierMaskPath = paths;
        // Records the current box, so drawMask can stretch the paths when the text is later
        // resized.
        bezierMaskRect.set(getBoundsRect());
        invalidate();
    }

    private void recreateBezierMaskPath() {
        // Without the box key there is nothing to scale against, so the paths stay null and no
        // mask is drawn. Every other key becomes one path; for example, the box key plus two
        // others gives two paths.
        if (bezierMaskBundle == null || bezierMaskBundle.getStringArrayList("BcR2") == null) return;
        bezierMaskPath = new ArrayList<>();
        for (String key : bezierMaskBundle.keySet()) {
            ArrayList<String> val = bezierMaskBundle.getStringArrayList(key);
            if ("BcR2".equals(key)) bezierMaskRect = commonFuncs.arrToRectF(val);
            else bezierMaskPath.add(customBezier.getPathFromStringArrayList(val));
        }
    }

    public void setRenderMode(boolean renderMode, float renderScale) {
        this.renderMode = renderMode;
        invalidate();
    }

    // --- State ---

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        invalidate();
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void toggleSelect(boolean select) {
        // Redraws only on an actual change.
        if (selected != select) {
            selected = select;
            invalidate();
        }
    }

    public void selectMe() {
        // This only asks the listener; the selected flag changes when toggleSelect is called.
        if (eventListener != null && !selected) eventListener.selectText(assigned_id);
    }

    public void setTouchEventListener(OnTextEventListener listener) {
        eventListener = listener;
    }

    public void setLayersListener(OnTextNotifyLayers listener) {
        layersListener = listener;
    }

    public RectF getBoundsRect() {
        // Built from the view's position and the unrotated box size, so rotation is not reflected
        // in it.
        return new RectF(getX(), getY(), getX() + textWidth, getY() + textHeight);
    }

    public void rotateText(int degrees) {
        rotateText(degrees, false);
    }

    private void rotateText(float degrees, boolean fromHandle) {
        // angle keeps the real value even while tempDisableRot draws the view at 0, so restoring
        // rotations returns to it.
        angle = commonFuncs.normalizeAngle(degrees);
        if (fromHandle) angle = snapAngle(angle);
        setRotation(tempDisableRot ? 0 : angle);
        // Only handle drags report through rotationListener here; programmatic rotations do not.
        if (fromHandle && rotationListener != null) rotationListener.rotated(angle);
    }

    public void tempDisableRotations(boolean disableRot, boolean disable3DRots, boolean disablePerspective) {
        tempDisableRot = disableRot;
        tempDisablePerspective = disablePerspective;
        // Reapplies the stored angle, so the view's rotation matches the new flag.
        rotateText(angle);
    }

    public void restoreRotations() {
        tempDisableRot = false;
        tempDisablePerspective = false;
        rotateText(angle);
    }

    // --- Layout and drawing ---

    private void relayout() {
        // Ranges are clipped to the current text, and empty or font-less ranges are skipped. For
        // example, on "Hello" the range 3..9 becomes 3..5, so a range left over after the text got
        // shorter never throws.
        SpannableString spanned = new SpannableString(text);
        for (interval i : fonts.getIntervals()) {
            int start = Math.max(0, i.getStart()), end = Math.min(i.getEnd(), text.length());
            if (start < end && i.getFont() != null)
                spanned.setSpan(new CustomTypefaceSpan(i.getFont().getTypeface()), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        paint.setTextSize(textSize);
        paint.setLetterSpacing(letterSpacing);
        // The width of the widest line, so the layout breaks lines only at explicit newlines. It
        // is rounded up and at least 1 so StaticLayout gets a positive width.
        int width = (int) Math.ceil(Math.max(1, Layout.getDesiredWidth(spanned, paint)));
        // Any alignment other than 0 or 2 is centred.
        Layout.Alignment align = alignment == 0 ? Layout.Alignment.ALIGN_NORMAL
                : alignment == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
        // lineSpacing is the multiplier, with no extra spacing added and no font padding included.
        layout = new StaticLayout(spanned, paint, width, align, lineSpacing, 0, false);
        textWidth = width + 2 * padding;
        // The height has a floor of 1 before padding. For example, a 120 px wide layout with
        // padding 10 gives textWidth 140.
        textHeight = Math.max(1, layout.getHeight()) + 2 * padding;
        // Needed so onMeasure runs again with the new box size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored; the view is always exactly the text box, rounded up.
        setMeasuredDimension((int) Math.ceil(textWidth), (int) Math.ceil(textHeight));
    }

    private Shader textureShader() {
        // With an invalid source there is no texture, so the fill falls back to the gradient or
        // the colour.
        if (!textureSrc.checkValid()) return null;
        if (textureBmp == null) {
            try {
                // A failed load returns null without caching, so the next draw tries again.
                textureBmp = textureSrc.getSourceType() == ImageSource.SourceType.assets
                        ? commonFuncs.loadBitmapFromAsset(getContext(), textureSrc.getPath(), 1)
                        : commonFuncs.getBitmapFromPath(textureSrc.getPath(), 1);
            } catch (Exception e) {
                return null;
            }
        }
        BitmapShader shader = new BitmapShader(textureBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        // Scale 10 fits one tile to the box. For a 200x100 bitmap on a 400x100 box, sx is 2 and sy
        // is 1; without aspect the tile is stretched to exactly fill the box, and with aspect both
        // axes use 2 so the tile covers it. Scale 20 then doubles the tile and 5 halves it.
        float sx = textWidth / textureBmp.getWidth(), sy = textHeight / textureBmp.getHeight();
        if (textureMaintainAspect) m.setScale(Math.max(sx, sy), Math.max(sx, sy));
        else m.setScale(sx, sy);
        m.postScale(textureScale / 10f, textureScale / 10f);
        shader.setLocalMatrix(m);
        return shader;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hidden) {
            canvas.save();
            // Maps the box's corners onto the four fractional points; the default points give the
            // identity matrix.
            if (perspectiveEnabled && !tempDisablePerspective) {
                Matrix mtx = new Matrix();
                mtx.setPolyToPoly(new float[]{0, 0, textWidth, 0, textWidth, textHeight, 0, textHeight}, 0,
                        new float[]{perspectivePoint1.x * textWidth, perspectivePoint1.y * textHeight,
                                perspectivePoint2.x * textWidth, perspectivePoint2.y * textHeight,
                                perspectivePoint3.x * textWidth, perspectivePoint3.y * textHeight,
                                perspectivePoint4.x * textWidth, perspectivePoint4.y * textHeight}, 0, 4);
                canvas.concat(mtx);
            }
            // The layer extends beyond the box by its larger side, so stroke, shadow and other
            // spill beyond the box survive. Opacity 0 to 100 becomes alpha 0 to 255; for example,
            // 50 gives 127.
            float margin = Math.max(textWidth, textHeight);
            canvas.saveLayerAlpha(-margin, -margin, textWidth + margin, textHeight + margin, opacity * 255 / 100);
            if (bgEnabled) {
                bgPaint.setColor(bgColor);
                canvas.drawRect(0, 0, textWidth, textHeight, bgPaint);
            }
            // The text is drawn inside the padding; this save is undone right after the fill.
            canvas.save();
            canvas.translate(padding, padding);
            if (strokeEnabled && strokeWidth > 0) {
                // The stroke pass uses no shader, so the stroke is always plain strokeColor. When
                // stroke is on, the shadow is drawn here and the fill gets none, so it is not
                // drawn twice.
                paint.setShader(null);
                paint.clearShadowLayer();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(strokeWidth * 2);
                paint.setColor(strokeColor);
                if (shadowEnabled) paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                layout.draw(canvas);
            }
            paint.setStyle(Paint.Style.FILL);
            // With a gradient, the paint colour is opaque black, so the paint's alpha doesn't fade
            // the shader.
            paint.setColor(fillType == FILL_TYPE_GRADIENT ? Color.BLACK : color);
            Shader texture = textureShader();
            // A texture takes precedence over both gradient and colour. The gradient rect is the
            // unpadded text area, because the canvas is already shifted by the padding.
            paint.setShader(texture != null ? texture : fillType == FILL_TYPE_GRADIENT
                    ? gradient.getShader(new RectF(0, 0, textWidth - 2 * padding, textHeight - 2 * padding)) : null);
            if (shadowEnabled && !strokeEnabled) paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            else paint.clearShadowLayer();
            layout.draw(canvas);
            // Leaves the shared paint with no shadow for its next use.
            paint.clearShadowLayer();
            canvas.restore();
            // Drawn inside the layer after the text, so the mask's clearing erases only this text
            // and its background. The two restores then close the layer and the perspective save.
            if (bezierMaskEnabled) drawMask(canvas);
            canvas.restore();
            canvas.restore();
        }
        // Drawn outside the layer, so opacity, perspective and the mask never affect the frame or
        // handles. The handle positions match the touch tests in OnCustomTouchEvent.
        if (selected && !renderMode && !hidden) {
            canvas.drawRect(0, 0, textWidth, textHeight, framePaint);
            canvas.drawCircle(textWidth, textHeight, handleRadius, handlePaint);
            canvas.drawCircle(-handleRadius * 0.3f, textHeight + handleRadius * 0.3f, handleRadius * 0.7f, handlePaint);
        }
    }

    private void drawMask(Canvas canvas) {
        // Rebuilds the paths lazily from the saved bundle after a load or setBezierMaskBundle.
        if (bezierMaskPath == null) recreateBezierMaskPath();
        if (bezierMaskPath == null || !commonFuncs.isValidRect(bezierMaskRect)) return;
        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.save();
        // The box the mask was drawn against is mapped onto the current one. With a reference box
        // at (50,40) of size 200x100 and the text now 400x100, the point (150,90) lands at
        // ((150-50)*2, (90-40)*1), which is (200,50).
        canvas.scale(textWidth / bezierMaskRect.width(), textHeight / bezierMaskRect.height());
        canvas.translate(-bezierMaskRect.left, -bezierMaskRect.top);
        if (bezierMaskIn) {
            for (Path p : bezierMaskPath) canvas.drawPath(p, clear);
        } else {
            // The inverted path reaches past the reference box by its larger side on every side,
            // so everything outside the paths in that area is cleared.
            float m = Math.max(bezierMaskRect.width(), bezierMaskRect.height());
            canvas.drawPath(commonFuncs.invertPath(bezierMaskPath, bezierMaskRect.left - m, bezierMaskRect.top - m,
                    bezierMaskRect.right + m, bezierMaskRect.bottom + m), clear);
        }
        canvas.restore();
    }

    // --- Touch ---

    /**
     * Like a shape: the corner handle scales the text, the handle below the left corner rotates it
     * and the body moves it. A gesture that changed the text records its geometry from before.
     */
    @Override
    public boolean OnCustomTouchEvent(CustomMotionEvent event) {
        // A locked text ignores all touches. A hidden one answers only while it is selected.
        if (locked || (hidden && !selected)) return false;
        float x = event.getRelX(), y = event.getRelY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The handles are tested before the body, and only while selected. Reach is twice
                // the handle radius, so a touch near the corner resizes even when it lies inside
                // the box. Anything else is not consumed.
                boolean inside = x >= 0 && y >= 0 && x <= textWidth && y <= textHeight;
                float reach = handleRadius * 2;
                if (selected && commonFuncs.dist(x, y, textWidth, textHeight) <= reach) dragId = DRAG_RESIZE;
                else if (selected && commonFuncs.dist(x, y, -handleRadius * 0.3f, textHeight + handleRadius * 0.3f) <= reach) dragId = DRAG_ROTATE;
                else if (inside) dragId = DRAG_WHOLE;
                else return false;
                // Raw coordinates are used because the relative ones shift as the view moves.
                previousX = event.getRawX();
                previousY = event.getRawY();
                oldX = getX();
                oldY = getY();
                oldSize = textSize;
                oldAngle = angle;
                // A first touch on an unselected text selects it, and the same gesture can go on
                // to drag it.
                if (!selected && eventListener != null) eventListener.selectText(assigned_id);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragId == DRAG_WHOLE) {
                    // Finger movement is divided by the zoom, so the text follows the finger; at
                    // zoom 2, a 40 px move shifts the text 20 units.
                    float zoom = MainActivity.helperClass.getZoomFactor();
                    float dx = (event.getRawX() - previousX) / zoom, dy = (event.getRawY() - previousY) / zoom;
                    previousX = event.getRawX();
                    previousY = event.getRawY();
                    setX(MainActivity.helperClass.snapPosX(getX() + dx, textWidth * 0.5f, true));
                    setY(MainActivity.helperClass.snapPosY(getY() + dy, textHeight * 0.5f, true));
                } else if (dragId == DRAG_ROTATE) {
                    // Measures the turn around the box centre from the rotate handle's rest
                    // position to the finger. Turns under one degree are ignored, and rotateText
                    // snaps the result.
                    float turn = commonFuncs.getAngleThreePoints(-handleRadius * 0.3f, textHeight + handleRadius * 0.3f,
                            textWidth / 2f, textHeight / 2f, x, y);
                    if (Math.abs(turn) >= 1) rotateText(angle - turn, true);
                } else if (dragId == DRAG_RESIZE) {
                    float[] pre = new float[2], post = new float[2];
                    commonFuncs.rotateAroundFloat(0, 0, textWidth * 0.5f, textHeight * 0.5f, angle, pre);
                    // The box is scaled so the corner handle follows the finger, using the smaller
                    // ratio to keep the proportions. For a 200x100 box with the finger at
                    // (300,120), the ratios are 1.5 and 1.2, so a size of 32 becomes 38.4. The max
                    // with 1 keeps the ratios positive.
                    float scale = Math.min(Math.max(1, x) / textWidth, Math.max(1, y) / textHeight);
                    setTextSize(textSize * scale);
                    commonFuncs.rotateAroundFloat(0, 0, textWidth * 0.5f, textHeight * 0.5f, angle, post);
                    // pre and post are taken from the box's half size and the angle before and
                    // after resizing. Moving X and Y by their difference keeps the rotated box
                    // anchored on screen while the view rotates about its new centre.
                    setX(getX() + pre[0] - post[0]);
                    setY(getY() + pre[1] - post[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MainActivity.helperClass.motionActionUp();
                // Reports only when something changed. A rotate gesture reports its final angle
                // through rotationListener; every other gesture sends the geometry from before it.
                if (getX() != oldX || getY() != oldY || textSize != oldSize || angle != oldAngle) {
                    if (dragId == DRAG_ROTATE && rotationListener != null) rotationListener.rotated(angle);
                    else if (eventListener != null)
                        eventListener.geometryChanged(geometryToBundle(oldX, oldY, oldSize, oldAngle), reference);
                }
                // Reset, so moves that come without a new touch down do nothing.
                dragId = -1;
                invalidate();
                break;
        }
        // Every event that got past the checks above is consumed.
        return true;
    }

    // --- Bundles ---

    /**
     * Position, size and angle only, marked so that undo applies nothing else.
     */
    private Bundle geometryToBundle(float x, float y, float size, int angle) {
        Bundle b = new Bundle();
        // Marker key that tells applyBundle to apply geometry only; saveToBundle removes it.
        b.putBoolean("8PDnq", true);
        b.putString("textReference", reference);
        // Positions are stored as whole pixels, while the size below is stored as a string to keep
        // its fraction.
        b.putInt("textX", (int) x);
        b.putInt("textY", (int) y);
        b.putString("textSize", String.valueOf(size));
        b.putInt("textRotation", angle);
        // The container size at save time, so applyBundle can rescale to the container it finds.
        b.putInt("textOldContainerWidth", MainActivity.helperClass.getContainerWidth());
        b.putInt("textOldContainerHeight", MainActivity.helperClass.getContainerHeight());
        return b;
    }

    public Bundle saveToBundle() {
        Bundle b = geometryToBundle(getX(), getY(), textSize, angle);
        b.remove("8PDnq");
        b.putString("textString", text);
        ArrayList<String> fontList = new ArrayList<>();
        for (interval i : fonts.getIntervals())
            if (i.getFont() != null) fontList.add(i.getStart() + ";" + i.getEnd() + ";" + i.getFont().getPath());
        b.putStringArrayList("textFonts", fontList);
        b.putInt("textFillType", fillType);
        b.putInt("textColor", color);
        b.putString("textGradient", gradient.convertToStringV2());
        b.putInt("textAlign", alignment);
        b.putString("textLetterSpacing", String.valueOf(letterSpacing));
        b.putString("textLineSpacing", String.valueOf(lineSpacing));
        b.putInt("textPadding", padding);
        b.putBoolean("textBgEnabled", bgEnabled);
        b.putInt("textBgColor", bgColor);
        b.putBoolean("textStrokeEnabled", strokeEnabled);
        b.putInt("textStrokeWidth", strokeWidth);
        b.putInt("textStrokeColor", strokeColor);
        b.putBoolean("textShadowEnabled", shadowEnabled);
        b.putInt("textShadowRadius", shadowRadius);
        b.putInt("textShadowDx", shadowDx);
        b.putInt("textShadowDy", shadowDy);
        b.putInt("textShadowColor", shadowColor);
        b.putInt("textOpacity", opacity);
        b.putBundle("textTextureSrc", textureSrc.toBundle());
        b.putInt("textTextureScale", textureScale);
        b.putBoolean("textTextureAspect", textureMaintainAspect);
        b.putBoolean("textPerspectiveEnabled", perspectiveEnabled);
        PointF[] points = {perspectivePoint1, perspectivePoint2, perspectivePoint3, perspectivePoint4};
        for (int i = 0; i < 4; i++) {
            // Stored in thousandths; see floatPrecision.
            b.putInt("textPerspectiveP" + (i + 1) + "X", (int) (points[i].x * floatPrecision));
            b.putInt("textPerspectiveP" + (i + 1) + "Y", (int) (points[i].y * floatPrecision));
        }
        b.putBoolean("textMaskEnabled", bezierMaskEnabled);
        b.putBoolean("textMaskIn", bezierMaskIn);
        // Written only when mask data exists; on load, a missing entry gives a null bundle.
        if (bezierMaskBundle != null) b.putBundle("textMaskData", bezierMaskBundle);
        b.putBoolean("objectHidden", hidden);
        b.putBoolean("objectLocked", locked);
        return b;
    }

    /**
     * Position and size are rescaled from the container they were saved in to the current one.
     */
    public void applyBundle(Bundle b, boolean ignorePositionAndVisibility) {
        // Ratios of the current container to the saved one. For example, saved at width 1000 and
        // loaded at 500, fx is 0.5, so x 200 becomes 100.
        float fx = (float) MainActivity.helperClass.getContainerWidth() / b.getInt("textOldContainerWidth");
        float fy = (float) MainActivity.helperClass.getContainerHeight() / b.getInt("textOldContainerHeight");
        if (!ignorePositionAndVisibility) {
            setX(b.getInt("textX") * fx);
            setY(b.getInt("textY") * fy);
        }
        // The size uses the smaller ratio, so text in a container that changed shape still fits
        // the more-shrunk side. The field is set directly, and relayout at the end applies it.
        textSize = Float.parseFloat(b.getString("textSize")) * Math.min(fx, fy);
        // The angle is applied even to copies; only position and visibility are skipped.
        rotateText(b.getInt("textRotation"));
        // A geometry-only bundle from a gesture stops here, leaving all appearance state as it is.
        if (!b.getBoolean("8PDnq")) {
            text = b.getString("textString", "");
            fonts = new spansIntervals();
            ArrayList<String> fontList = b.getStringArrayList("textFonts");
            if (fontList != null) {
                for (String f : fontList) {
                    // A limit of 3 keeps any semicolons in the path inside the third part.
                    String[] p = f.split(";", 3);
                    fonts.addInterval(new interval(Integer.parseInt(p[0]), Integer.parseInt(p[1]), new customTypeface(p[2], typefaceFromPath(p[2]))));
                }
            }
            fillType = b.getInt("textFillType", FILL_TYPE_COLOR);
            color = b.getInt("textColor");
            gradient = new GradientFill(b.getString("textGradient"));
            alignment = b.getInt("textAlign", 1);
            letterSpacing = Float.parseFloat(b.getString("textLetterSpacing", "0"));
            lineSpacing = Float.parseFloat(b.getString("textLineSpacing", "1"));
            padding = b.getInt("textPadding");
            bgEnabled = b.getBoolean("textBgEnabled");
            bgColor = b.getInt("textBgColor", bgColor);
            strokeEnabled = b.getBoolean("textStrokeEnabled");
            strokeWidth = b.getInt("textStrokeWidth", strokeWidth);
            strokeColor = b.getInt("textStrokeColor", strokeColor);
            shadowEnabled = b.getBoolean("textShadowEnabled");
            shadowRadius = b.getInt("textShadowRadius", shadowRadius);
            shadowDx = b.getInt("textShadowDx", shadowDx);
            shadowDy = b.getInt("textShadowDy", shadowDy);
            shadowColor = b.getInt("textShadowColor", shadowColor);
            opacity = b.getInt("textOpacity", 100);
            // Goes through setTexture, so the cached bitmap is dropped only when the source
            // changed.
            setTexture(new ImageSource(b.getBundle("textTextureSrc")), b.getInt("textTextureScale", 10), b.getBoolean("textTextureAspect"));
            perspectiveEnabled = b.getBoolean("textPerspectiveEnabled");
            PointF[] points = {perspectivePoint1, perspectivePoint2, perspectivePoint3, perspectivePoint4};
            for (int i = 0; i < 4; i++)
                points[i].set(b.getInt("textPerspectiveP" + (i + 1) + "X") / floatPrecision, b.getInt("textPerspectiveP" + (i + 1) + "Y") / floatPrecision);
            bezierMaskEnabled = b.getBoolean("textMaskEnabled");
            bezierMaskIn = b.getBoolean("textMaskIn", true);
            // Also clears the cached paths. A missing entry leaves the mask without paths, so
            // nothing is cleared.
            setBezierMaskBundle(b.getBundle("textMaskData"));
            // Copies are never hidden or locked.
            hidden = !ignorePositionAndVisibility && b.getBoolean("objectHidden");
            locked = !ignorePositionAndVisibility && b.getBoolean("objectLocked");
            if (layersListener != null) layersListener.textChanged();
        }
        // One relayout at the end picks up the size and every text change, even for geometry-only
        // bundles.
        relayout();
    }
}
