/*
 * Draws and handles touch for one row of a layers list, tied by a reference string to a text or
 * shape object in the shared text container. The constructor looks up that object and registers as
 * its listener, so its text, image or selection changes schedule a redraw. onSizeChanged splits
 * the row into a drag handle, a content preview and a square of four buttons (or one checkbox in
 * selection mode), and onDraw and updateTouchMode both rely on those rectangles, so no drawing or
 * touch handling happens before the first size change. Dragging moves the row inside the scrolling
 * holder, auto-scrolling at its edges and reporting the drop to the OnLayerAction listener.
 */
package jalsaro.pixellab.layers;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.textContainer;
import jalsaro.pixellab.undo.History;

/**
 * Receives change callbacks from the referenced text or shape; only one of referencedText and
 * referencedShape is set, chosen by type, and the other stays null.
 */
public class LayerObject extends View implements TextComponent.OnTextNotifyLayers, ShapeComponent.OnShapeNotifyLayers {

    /**
     * Auto-scroll speed in pixels per second, used by durationFromDistance to turn a scroll or
     * move distance into an animation length.
     */
    static final float autoScrollVelocity = commonFuncs.dpToPxInt(150);
    /**
     * Paint for the shape preview bitmap; alpha 230 of 255 leaves the preview slightly see-through
     * over the row background.
     */
    Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint bmpBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Whole row area, set in onSizeChanged; null until then, which onDraw uses as the sign that
     * layout has not happened yet.
     */
    RectF bounds;
    RectF dragArea;
    RectF buttonsArea;
    RectF editButton;
    RectF lockButton;
    RectF deleteButton;
    RectF hideButton;

    RectF selectButton;
    PointF selectButtonCenter;
    float selectButtonRadius;

    /**
     * Middle area between the drag handle and the buttons, where the text or shape preview is
     * drawn.
     */
    RectF contentArea;

    OnLayerAction layerActionListener;

    TextComponent referencedText = null;
    ShapeComponent referencedShape = null;
    /**
     * Key used to look the object up in the text container and to remove it there on delete.
     */
    public String reference = null;
    History.ComponentType type = null;

    /**
     * Inset applied to the drag handle area; paddingBg is cut from the bottom of bounds, leaving a
     * strip outside the drawn background.
     */
    int padding = commonFuncs.dpToPxInt(3);
    int paddingBg = commonFuncs.dpToPxInt(4);
    /**
     * Dot spacing and size for the drag handle; recomputed as one eighteenth of the drag area
     * height on each size change.
     */
    private float dragCirclesRadii = 1;

    /**
     * Off-screen TextView used only to lay out and draw the text preview; rebuilt by initTextView
     * when textViewNeedsRedraw is set.
     */
    TextView textView;


    public LayerObject(Context context, String reference, History.ComponentType type, boolean selectionMode) {

        super(context);

        this.reference = reference;
        this.type = type;
        this.selectionMode = selectionMode;

        // If the container is missing, neither reference is filled and the row has no object to
        // show or act on.
        textContainer textContain = MainActivity.helperClass.getTextContain();
        if (textContain != null) {

            if (type == History.ComponentType.shape) {
                referencedShape = textContain.getShapeByRef(reference);
                // Registering as listener makes the shape call imageChanged and selectionChanged
                // on this row.
                referencedShape.setLayersListener(this);
            } else if (type == History.ComponentType.text) {
                referencedText = textContain.getTextByRef(reference);
                referencedText.setLayersListener(this);
            }
        }


        // Filtering and dithering smooth the bitmap when drawShapeBmp scales it down to the
        // preview size.
        bmpPaint.setFilterBitmap(true);
        bmpPaint.setDither(true);
        bmpPaint.setAlpha(230);

        bmpBorderPaint.setColor(Color.parseColor("#aa000000"));
        bmpBorderPaint.setStyle(Paint.Style.STROKE);
        bmpBorderPaint.setStrokeWidth(commonFuncs.dpToPx(1));

        checkers = ContextCompat.getDrawable(getContext(), R.drawable.checkered_bg);
        editDrawable = ContextCompat.getDrawable(getContext(), R.drawable.layers_edit);
        deleteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.layers_delete);
        hideDrawable = ContextCompat.getDrawable(getContext(), R.drawable.layers_hide);
        lockDrawable = ContextCompat.getDrawable(getContext(), R.drawable.layers_lock);

        // Only edit and delete get a fixed tint here; hide and lock are tinted on every onDraw
        // according to the object's state.
        editDrawable.setColorFilter(buttonsColorFilter);
        deleteDrawable.setColorFilter(buttonsColorFilter);


        // Colors for the background, pressed button, drag dots, separators and the selection
        // checkbox, set once since they never change later.
        pntBg.setColor(Color.parseColor("#f4f4f4"));
        pntButtonsBg.setColor(Color.parseColor("#cfcfcf"));
        pntDrag.setColor(Color.parseColor("#918d91"));
        pntSeparator.setColor(Color.parseColor("#d1d1d1"));
        pntSeparator.setStrokeWidth(commonFuncs.dpToPx(1));

        pntSelectBorder.setStrokeWidth(commonFuncs.dpToPx(3));
        pntSelectBorder.setColor(Color.parseColor("#6d6d6d"));
        pntSelectBorder.setStyle(Paint.Style.STROKE);

        pntSelectBg.setColor(Color.parseColor("#dddddd"));
        pntSelectCheck.setColor(Color.parseColor("#2d939c"));
        pntSelectCheck.setStrokeWidth(commonFuncs.dpToPx(3));
        pntSelectCheck.setStyle(Paint.Style.STROKE);

    }

    /**
     * Called when the referenced text changes; marks the cached preview stale and posts a redraw,
     * which may come from a non-UI thread.
     */
    @Override
    public void textChanged() {
        textViewNeedsRedraw = true;
        postInvalidate();
    }

    /**
     * Builds the text preview view only when none exists or the text changed, so repeated onDraw
     * calls reuse the same laid-out view.
     */
    void initTextView() {

        // Skipping here keeps onDraw from allocating a new TextView each frame.
        if (!textViewNeedsRedraw && textView != null)
            return;

        // Create a TextView
        textView = new TextView(getContext());

        // Define the text and text style
        textView.setText(referencedText != null ? referencedText.returnText() : "empty");

        // Limiting width to the content area makes long text wrap within the preview instead of
        // running under the buttons.
        if (contentArea != null)
            textView.setMaxWidth((int) contentArea.width());

        // At most two lines, with an ellipsis at the end when the text is longer.
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // Lay out the TextView and measure it with no size limit
        textView.layout(0, 0, (int) contentArea.width(), (int) contentArea.height());
        // The measured height is what onDraw uses to center the text vertically in the content
        // area.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Cleared only after a full rebuild, so a new textChanged call sets it again for the next
        // draw.
        textViewNeedsRedraw = false;
    }


    /**
     * Selection changes only affect the blue highlight, so a redraw is enough.
     */
    @Override
    public void selectionChanged(boolean select) {
        postInvalidate();
    }

    /**
     * A redraw is posted only when newShape is false; for a new shape no redraw is requested here.
     */
    @Override
    public void imageChanged(boolean newShape) {
        if (!newShape)
            postInvalidate();
    }

    Drawable checkers;
    Paint pntBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntButtonsBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntDrag = new Paint(Paint.ANTI_ALIAS_FLAG);

    Drawable editDrawable;
    Drawable deleteDrawable;
    Drawable hideDrawable;
    Drawable lockDrawable;

    Paint pntSeparator = new Paint(Paint.ANTI_ALIAS_FLAG);

    Paint pntSelectBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntSelectBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntSelectCheck = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * SRC_ATOP colors only the opaque pixels of each icon, so the icon shape stays and only its
     * color changes; the second filter marks hide or lock as active.
     */
    ColorFilter buttonsColorFilter = new PorterDuffColorFilter(Color.parseColor("#68768a"), PorterDuff.Mode.SRC_ATOP);
    ColorFilter buttonsActiveColorFilter = new PorterDuffColorFilter(Color.parseColor("#e37b7b"), PorterDuff.Mode.SRC_ATOP);

    /**
     * In selection mode the four buttons are replaced by one checkbox, and a tap on the button
     * square toggles checked instead of acting on the object.
     */
    boolean selectionMode = false;
    boolean checked = false;

    /**
     * Check mark outline, rebuilt in onSizeChanged from the select button's size.
     */
    Path checkMarkPath = new Path();
    /**
     * Switching modes always clears the checkbox, so a row never carries a check from an earlier
     * selection.
     */
    public void setSelectionMode(boolean selectionMode) {
        checked = false; // uncheck on switch modes
        this.selectionMode = selectionMode;
        invalidate();
    }

    /**
     * Lets callers see which rows the user ticked while in selection mode.
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Starts true so the first onDraw builds the text preview.
     */
    boolean textViewNeedsRedraw = true;

    /**
     * Callbacks the row sends to its owner: edit button tapped with the button's window rectangle,
     * delete confirmed so the owner can remove this view, and drag finished.
     */
    public interface OnLayerAction {
        void clickedEditButton(LayerObject sender, History.ComponentType type, Rect bounds);

        void deleteMyView(View view);

        void dragLayerFinish(LayerObject viewToSelect);
    }

    public void setLayerActionListener(OnLayerAction onLayerAction) {
        layerActionListener = onLayerAction;
    }

    /**
     * Converts pixels to whole dp by dividing by display density and truncating, for example 45 px
     * at density 2 gives 22.
     */
    public static int pxToDp(float px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Fixed 30 dp square that setDrawableBounds recenters on each button; offset keeps its size,
     * so reusing one instance for all buttons is fine.
     */
    RectF drawableBounds = new RectF(0, 0, commonFuncs.dpToPxInt(30), commonFuncs.dpToPxInt(30));

    /**
     * Vertical drag state in raw screen coordinates, since the view itself moves and its own
     * coordinates would shift under the finger.
     */
    float dY;
    float previousY;
    RectF checkMarkBounds;

    /**
     * Running auto-scroll started by setConfinedY; kept so the next move or the finger release can
     * cancel it.
     */
    AnimatorSet scrollAnimation;

    /**
     * Time in ms for a distance in pixels: under 2 px gives 0, otherwise the distance divided by
     * the speed, truncated to whole seconds, times 1000, with at least 200. For example, at 450
     * px/s, 300 px gives 0 seconds and so 200 ms, and 1000 px gives 2 seconds and so 2000 ms.
     */
    long durationFromDistance(int distance) {
        final float velocity = autoScrollVelocity;
        if (distance < 2) return 0;
        return Math.max(200, 1000 * (long) (distance / velocity));
    }

    /**
     * Reads state from whichever object the type points to; any other type counts as not selected.
     */
    boolean isObjectSelected() {
        if (type == History.ComponentType.text) {
            return referencedText.isSelected();
        } else if (type == History.ComponentType.shape) {
            return referencedShape.isSelected();
        }
        return false;
    }

    /**
     * Same dispatch by type as isObjectSelected, reading the lock flag.
     */
    boolean isObjectLocked() {
        if (type == History.ComponentType.text) {
            return referencedText.isLocked();
        } else if (type == History.ComponentType.shape) {
            return referencedShape.isLocked();
        }
        return false;
    }

    /**
     * Same dispatch by type, reading the hidden flag; onDraw uses it to pick the hide icon tint.
     */
    boolean isObjectHidden() {

        if (type == History.ComponentType.text) {
            return referencedText.isHidden();
        } else if (type == History.ComponentType.shape) {
            return referencedShape.isHidden();
        }
        return false;
    }

    /**
     * Skips icons whose drawable could not be loaded.
     */
    void drawDrawable(Drawable drawable, Canvas canvas) {
        if (drawable != null)
            drawable.draw(canvas);
    }

    /**
     * Layers, in order: optional selection fill, background, drag dots, buttons or checkbox,
     * separators, then the preview on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first onSizeChanged none of the rectangles exist, so nothing is drawn.
        if (bounds == null)
            return;

        // The fill covers the whole canvas, but the background drawn next covers bounds, so only
        // the paddingBg strip at the bottom shows the highlight.
        if (isObjectSelected()) {
            // highlight selected object
            canvas.drawColor(Color.parseColor("#2196f3"));
        }
        canvas.drawRect(bounds, pntBg);
        drawDragArea(canvas);
        // The pressed button gets a grey fill, set from touchMode on ACTION_DOWN and cleared when
        // touchMode resets on release.
        if (!selectionMode) {
            switch (touchMode) {
                case click_edit:
                    canvas.drawRect(editButton, pntButtonsBg);
                    break;
                case click_hide:
                    canvas.drawRect(hideButton, pntButtonsBg);
                    break;
                case click_lock:
                    canvas.drawRect(lockButton, pntButtonsBg);
                    break;
                case click_delete:
                    canvas.drawRect(deleteButton, pntButtonsBg);
                    break;
                default:
                    break;
            }

            drawDrawable(editDrawable, canvas);
            drawDrawable(deleteDrawable, canvas);
            // set on-off color
            if (isObjectHidden())
                hideDrawable.setColorFilter(buttonsActiveColorFilter);
            else
                hideDrawable.setColorFilter(buttonsColorFilter);
            // The tint is set just before drawing so a lock toggled by clickLock or from elsewhere
            // shows on the next redraw.
            if (isObjectLocked())
                lockDrawable.setColorFilter(buttonsActiveColorFilter);
            else
                lockDrawable.setColorFilter(buttonsColorFilter);

            drawDrawable(hideDrawable, canvas);
            drawDrawable(lockDrawable, canvas);
        } else {
            // draw select mode buttons
            float cornerRadius = selectButton.width() * 0.2f;
            // The circle behind the checkbox only appears while a finger is down on the button
            // square.
            if (touchMode == TouchMode.click_select) {
                canvas.drawCircle(selectButtonCenter.x, selectButtonCenter.y, selectButtonRadius, pntSelectBg);
            }
            canvas.drawRoundRect(selectButton, cornerRadius, cornerRadius, pntSelectBorder);

            if (checked) {
                canvas.drawPath(checkMarkPath, pntSelectCheck);
            }
        }
        drawSeparator(canvas);

        // The shape preview is drawn only when the shape has a current bitmap; otherwise the
        // content area stays empty.
        if (type == History.ComponentType.shape) {
            if (referencedShape.getCurrBitmap() != null)
                drawShapeBmp(canvas, referencedShape.getCurrBitmap(), contentArea);
        } else if (type == History.ComponentType.text) {

            // Rebuilds the TextView if needed, then shifts the canvas so its measured height is
            // centered on the content area's middle.
            initTextView();
            float drawAreaHalfHeight = textView.getMeasuredHeight() * 0.5f;
            canvas.save();
            canvas.translate(contentArea.left, contentArea.centerY() - drawAreaHalfHeight);
            // Draw the text view vertically centered in the content area
            textView.draw(canvas);
            canvas.restore();
        }


    }

    /**
     * Scales a source size to fit inside the container while keeping its aspect ratio, then aligns
     * it. For example, a 200x100 bitmap in a 400x80 container gives ratios 2 and 0.8, the smaller
     * 0.8 wins, and the result is 160x80.
     */
    RectF fitRect(int srcWidth, int srcHeight, RectF containerRect, boolean alignCenterX, boolean alignCenterY) {

        float widthDif = containerRect.width() / srcWidth;
        float heightDif = containerRect.height() / srcHeight;

        float resizeRatio = Math.min(widthDif, heightDif);

        // Offsets either center the result on the container's center or line its left or top edge
        // up with the container's.
        RectF fitRect = new RectF(0, 0, srcWidth * resizeRatio, srcHeight * resizeRatio);
        fitRect.offset(
                alignCenterX ? containerRect.centerX() - fitRect.centerX() : containerRect.left - fitRect.left,
                alignCenterY ? containerRect.centerY() - fitRect.centerY() : containerRect.top - fitRect.top);

        return fitRect;
    }

    /**
     * The preview is left-aligned and vertically centered in the content area.
     */
    void drawShapeBmp(Canvas canvas, Bitmap bmp, RectF drawArea) {

        RectF drawRect = fitRect(bmp.getWidth(), bmp.getHeight(), drawArea, false, true);

        // A checkerboard is drawn under bitmaps that can be transparent so empty pixels show as a
        // pattern, not as the row background.
        if (bmp.hasAlpha()) {
            // Rounding inward with ceil and floor keeps the integer checkerboard bounds inside the
            // float bitmap rectangle.
            checkers.setBounds(
                    (int) Math.ceil(drawRect.left),
                    (int) Math.ceil(drawRect.top),
                    (int) Math.floor(drawRect.right),
                    (int) Math.floor(drawRect.bottom)

            );
            checkers.draw(canvas);
        }
        canvas.drawBitmap(bmp, null, drawRect, bmpPaint);
        // A thin dark border marks the preview's edges.
        canvas.drawRect(drawRect, bmpBorderPaint);


    }

    /**
     * Draws two columns of dots, at a quarter and three quarters of the handle width, on every
     * second row of a grid spaced two radii apart. For example, a 90 px high area gives radius 5,
     * rows at 5, 15 ... 85, and dots on rows two, four, six and eight, so eight dots.
     */
    private void drawDragArea(Canvas canvas) {

        float yStart = dragArea.top + dragCirclesRadii;


        // Starts false, so the first row is skipped and dots sit away from the top edge.
        boolean alternate = false;

        for (; yStart < dragArea.bottom; yStart += 2 * dragCirclesRadii) {

            float xStart = dragArea.left + dragArea.width() * 0.25f;

            if (alternate)
                canvas.drawCircle(xStart, yStart, dragCirclesRadii / 1.5f, pntDrag);

            xStart = dragArea.left + dragArea.width() * 0.75f;

            if (alternate)
                canvas.drawCircle(xStart, yStart, dragCirclesRadii / 1.5f, pntDrag);


            alternate = !alternate;
        }


    }

    /**
     * One full-height line always splits content from the button square; in normal mode a vertical
     * and a horizontal line also split the square into four buttons.
     */
    private void drawSeparator(Canvas canvas) {

        canvas.drawLine(
                buttonsArea.left, 0 + bounds.top + bounds.height() * 0,
                buttonsArea.left, 0 + bounds.top + bounds.height() * 1,
                pntSeparator
        );
        if (!selectionMode) {
            canvas.drawLine(
                    buttonsArea.centerX(), 0 + bounds.top + bounds.height() * 0,
                    buttonsArea.centerX(), 0 + bounds.top + bounds.height() * 1,
                    pntSeparator
            );
            canvas.drawLine(
                    buttonsArea.left, buttonsArea.centerY(),
                    bounds.right, buttonsArea.centerY(),
                    pntSeparator
            );
        }
    }

    /**
     * Creates each rectangle only once, so later size changes reuse the same objects.
     */
    void initializeRect() {
        if (bounds == null)
            bounds = new RectF();
        if (dragArea == null)
            dragArea = new RectF();
        if (contentArea == null)
            contentArea = new RectF();
        if (buttonsArea == null)
            buttonsArea = new RectF();
        if (editButton == null)
            editButton = new RectF();
        if (deleteButton == null)
            deleteButton = new RectF();
        if (hideButton == null)
            hideButton = new RectF();
        if (lockButton == null)
            lockButton = new RectF();
        if (selectButton == null)
            selectButton = new RectF();
        if (checkMarkBounds == null)
            checkMarkBounds = new RectF();
    }

    /**
     * All geometry is derived from the new size. For example, w 600 and bounds height 96: the
     * button square runs from x 504 to 600, the drag handle from 0 to 72 (12 percent of width),
     * and the content area from 72 to 504.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initializeRect();

        bounds.set(0, 0, w, h);

        bounds.bottom -= paddingBg;

        buttonsArea.set(bounds);

        // The buttons area is a square as tall as the row, against the right edge.
        buttonsArea.left = bounds.left + (bounds.width() - bounds.height());

        contentArea.set(bounds);
        contentArea.right = buttonsArea.left;
        contentArea.left = (bounds.width() * 0.12f) + bounds.left;

        dragArea.set(bounds);
        dragArea.right = contentArea.left;

        editButton.set(buttonsArea);

        deleteButton.set(buttonsArea);

        lockButton.set(buttonsArea);

        hideButton.set(buttonsArea);

        // Lock takes the top-left quarter of the square and delete the bottom-right quarter.
        lockButton.right = lockButton.left + lockButton.width() * 0.5f;
        lockButton.bottom = lockButton.top + lockButton.height() * 0.5f;

        deleteButton.left = deleteButton.right - deleteButton.width() * 0.5f;
        deleteButton.top = deleteButton.bottom - deleteButton.height() * 0.5f;

        // The checkbox is the middle 30 percent of the button square; with a 96 px square it spans
        // 33.6 to 62.4 px on each axis, about 28.8 px wide.
        selectButton.set(
                buttonsArea.left + buttonsArea.width() * 0.35f,
                buttonsArea.top + buttonsArea.height() * 0.35f,
                buttonsArea.left + buttonsArea.width() * 0.65f,
                buttonsArea.top + buttonsArea.height() * 0.65f
        );
        selectButtonCenter = new PointF(selectButton.centerX(), selectButton.centerY());
        // The pressed circle is 1.1 times the checkbox width in radius, so it extends past the box
        // on each side.
        selectButtonRadius = selectButton.width() * 1.1f;


        // Edit and hide are derived from lock and delete, so these lines must come after those two
        // are sized: edit becomes the top-right quarter, hide the bottom-left.
        editButton.left = lockButton.right;
        editButton.bottom = deleteButton.top;

        hideButton.right = deleteButton.left;
        hideButton.top = lockButton.bottom;

        // Drawable bounds are set only after all four buttons have their final rectangles.
        setDrawableBounds(editDrawable, editButton);
        setDrawableBounds(hideDrawable, hideButton);
        setDrawableBounds(lockDrawable, lockButton);
        setDrawableBounds(deleteDrawable, deleteButton);


        // Inset comes after contentArea and dragArea share their edge, so the dot spacing below
        // uses the inset height.
        dragArea.inset(padding, padding);
        dragCirclesRadii = dragArea.height() / 18;

        checkMarkBounds.set(selectButton);
        checkMarkBounds.inset(commonFuncs.dpToPx(2), commonFuncs.dpToPx(2));

        checkMarkPath.reset();
        // Three points given as fractions of the inset box make a check mark that scales with the
        // button.
        checkMarkPath.moveTo(checkMarkBounds.left + checkMarkBounds.width() * 0.136f, checkMarkBounds.top + checkMarkBounds.height() * 0.421f);
        checkMarkPath.lineTo(checkMarkBounds.left + checkMarkBounds.width() * 0.415f, checkMarkBounds.top + checkMarkBounds.height() * 0.694f);
        checkMarkPath.lineTo(checkMarkBounds.left + checkMarkBounds.width() * 0.847f, checkMarkBounds.top + checkMarkBounds.height() * 0.263f);


        // The content inset is applied last so the buttons and the drag area keep their full size.
        contentArea.inset(commonFuncs.dpToPx(5), commonFuncs.dpToPx(5));

    }

    /**
     * Moves the shared 30 dp square so its center sits on the parent's center, then copies it,
     * truncated to integers, into the drawable.
     */
    void setDrawableBounds(Drawable drawable, RectF parent) {
        if (drawable != null && parent != null) {
            // correct bounds by center
            drawableBounds.offset(parent.centerX() - drawableBounds.centerX(), parent.centerY() - drawableBounds.centerY());

            drawable.setBounds((int) drawableBounds.left, (int) drawableBounds.top, (int) drawableBounds.right, (int) drawableBounds.bottom);


        }
    }


    /**
     * Current gesture region, set on ACTION_DOWN and compared again on ACTION_UP; reset to none
     * after each release.
     */
    TouchMode touchMode = TouchMode.none;

    /**
     * click_all means a tap on the row outside the drag handle and buttons, which selects the
     * object.
     */
    private enum TouchMode {
        none,
        drag,
        click_all,
        click_delete,
        click_hide,
        click_edit,
        click_lock,
        click_select,
    }

    /**
     * Sets touchMode from where the event lands and returns true when it is the same as before the
     * call. On release this tells whether the finger lifted over the same region it went down on.
     */
    boolean updateTouchMode(MotionEvent endEvent) {

        TouchMode previousTouch = touchMode;

        // detect operation
        if (bounds.contains(endEvent.getX(), endEvent.getY())) {
            // In selection mode the whole button square is one target; in normal mode each quarter
            // is checked, with delete tested before hide, lock and edit.
            if (selectionMode) {
                if (dragArea != null && dragArea.contains(endEvent.getX(), endEvent.getY()))
                    touchMode = TouchMode.drag;
                else if (buttonsArea.contains(endEvent.getX(), endEvent.getY()))
                    touchMode = TouchMode.click_select;
                else
                    touchMode = TouchMode.click_all;
            } else {
                if (dragArea != null && dragArea.contains(endEvent.getX(), endEvent.getY()))
                    touchMode = TouchMode.drag;
                else if (deleteButton.contains(endEvent.getX(), endEvent.getY()))
                    touchMode = TouchMode.click_delete;
                else if (hideButton.contains(endEvent.getX(), endEvent.getY()))
                    touchMode = TouchMode.click_hide;
                else if (lockButton.contains(endEvent.getX(), endEvent.getY()))
                    touchMode = TouchMode.click_lock;
                else if (editButton.contains(endEvent.getX(), endEvent.getY()))
                    touchMode = TouchMode.click_edit;
                else
                    touchMode = TouchMode.click_all;
            }
        } else {
            // Outside the row the mode becomes none, so a release outside never counts as a click.
            touchMode = TouchMode.none;
        }

        return previousTouch == touchMode;
    }

    /**
     * Always returns true, so this view keeps receiving the rest of every gesture it gets.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float currentY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // bringToFront keeps the dragged row drawn above the other rows while it moves.
                updateTouchMode(event);
                if (touchMode == TouchMode.drag) {
                    bringToFront();
                    previousY = currentY;
                    dY = 0;
                    // animate(hovering scaling) alpha and size
                    animate().alpha(0.7f).setDuration(200).scaleY(0.75f).setListener(null).start();
                }

                // Only button presses need a redraw to show their pressed fill; a tap on the row
                // body or the drag start changes nothing drawn here.
                if (touchMode != TouchMode.click_all && touchMode != TouchMode.drag) // because click will occur state so no update needed
                    invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.drag) {
                    // Once dragging, the scroll view is told not to take the gesture for
                    // scrolling.
                    requestNoIntercept();
                    dY = currentY - previousY;

                    // The view moves by the change in raw Y since the last event, clamped and
                    // auto-scrolled by setConfinedY.
                    setConfinedY(getY() + dY);
                    previousY = currentY;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // restore object state after drag (default = 1, and remove any alpha changes)
                animate().alpha(1f).scaleY(1f).setDuration(300).setListener(null).start();
                if (touchMode == TouchMode.drag) {
                    // Stops any edge auto-scroll before reporting the drop, so the listener sees
                    // the row's final position.
                    cancelAnimation();

                    if (layerActionListener != null)
                        layerActionListener.dragLayerFinish(this);

                }
                // A click needs ACTION_UP in the same region as ACTION_DOWN; lifting over a
                // different button does nothing.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && updateTouchMode(event)) {
                    // if touch events similar (not dragged) then handle click; a cancel clicks nothing
                    if (touchMode == TouchMode.click_delete)
                        clickDelete();
                    else if (touchMode == TouchMode.click_hide)
                        clickHide();
                    else if (touchMode == TouchMode.click_lock)
                        clickLock();
                    else if (touchMode == TouchMode.click_edit)
                        clickEdit();
                    else if (touchMode == TouchMode.click_select)
                        clickSelect();
                    else if (touchMode == TouchMode.click_all)
                        clickAll();
                }
                invalidate();
                // Falls through to default, which also returns true.
                touchMode = TouchMode.none;
            default:
                return true;
        }
        return true;
    }

    /**
     * Selecting the object first, then reporting the edit button's rectangle moved into window
     * coordinates using this view's window location. For example, a view at window (20, 300) with
     * the button at (504, 0, 552, 48) reports (524, 300, 572, 348).
     */
    private void clickEdit() {

        clickAll();

        if (layerActionListener != null) {
            int[] loc = new int[]{0, 0};
            getLocationInWindow(loc);
            Rect rect = new Rect();
            editButton.round(rect);
            rect.offset(loc[0], loc[1]);
            layerActionListener.clickedEditButton(this, type, rect);
        }
    }

    /**
     * Toggles the object's own flag; the redraw then picks the matching icon tint in onDraw.
     */
    private void clickHide() {
        // toggle hidden state of the referenced object
        if (type == History.ComponentType.text)
            referencedText.setHidden(!referencedText.isHidden());
        else if (type == History.ComponentType.shape)
            referencedShape.setHidden(!referencedShape.isHidden());

        invalidate();
    }

    /**
     * Same toggle pattern as clickHide, for the lock flag.
     */
    private void clickLock() {
        if (type == History.ComponentType.text)
            referencedText.setLocked(!referencedText.isLocked());
        else if (type == History.ComponentType.shape)
            referencedShape.setLocked(!referencedShape.isLocked());

        invalidate();
    }

    /**
     * Removes the object from the container by type and reference, then asks the listener to
     * remove this row view.
     */
    private void clickDelete() {

        textContainer textContain = MainActivity.helperClass.getTextContain();

        if (textContain != null)
            textContain.removeObjectByReference(type, reference, false);

        layerActionListener.deleteMyView(this);
    }

    /**
     * Tapping the row body makes the referenced object selected in the editor.
     */
    private void clickAll() {
        if (type == History.ComponentType.text)
            referencedText.selectMe();
        else if (type == History.ComponentType.shape)
            referencedShape.selectMe();
    }

    /**
     * Toggles only the local checkbox; the referenced object is not changed.
     */
    private void clickSelect() {
        checked = !checked;
        invalidate();
    }

    /**
     * Called before every new position and on drag end, so an older auto-scroll never keeps moving
     * the row.
     */
    void cancelAnimation() {
        if (scrollAnimation != null)
            scrollAnimation.cancel();
    }

    /**
     * Keeps the row within the visible part of the scroll view, less a margin at each end. For
     * example, scrollY 200, margin 10, view height 800 and row height 100 allow Y from 210 to 890.
     * At either limit the row is pinned there and an animation scrolls to the end of the list
     * while moving the row to the matching end.
     */
    void setConfinedY(float y) {
        cancelAnimation();
        int movableMargin = LayersHolder.verticalMargin;

        ScrollView layerHolderScroll = MainActivity.helperClass.getLayerHolderScroll();

        int topConstraint = layerHolderScroll.getScrollY() + movableMargin;
        int bottomConstraint = layerHolderScroll.getScrollY() + layerHolderScroll.getHeight() - LayersHolder.height - movableMargin;

        if (y <= topConstraint) {
            setY(topConstraint);

            final int finalMarginScroll = movableMargin;
            // Both distances here equal the current scrollY, so the scroll to the top and the move
            // to the top margin share one duration.
            final int yDistance = Math.max(0, topConstraint - finalMarginScroll);
            final int scrollDistance = Math.max(0, layerHolderScroll.getScrollY() - 0);

            final ObjectAnimator autoScroll = ObjectAnimator.ofInt(layerHolderScroll, "scrollY", 0)
                    .setDuration(durationFromDistance(scrollDistance));
            autoScroll.setInterpolator(new LinearInterpolator());

            final ObjectAnimator autoMove = ObjectAnimator.ofFloat(this, "Y", finalMarginScroll)
                    .setDuration(durationFromDistance(yDistance));
            autoMove.setInterpolator(new LinearInterpolator());

            scrollAnimation = new AnimatorSet();
            scrollAnimation.playTogether(autoScroll, autoMove);
            scrollAnimation.start();

        } else if (y >= bottomConstraint) {
            setY(bottomConstraint);

            // The destination scroll is the largest scroll offset, and the destination move puts
            // the row one margin above the holder's bottom.
            final int destinationScroll = ((LayersHolder) getParent()).getHeight() - layerHolderScroll.getHeight();
            final int destinationMove = ((LayersHolder) getParent()).getHeight() - LayersHolder.height - movableMargin;
            final int yDistance = Math.max(0, destinationMove - bottomConstraint);
            final int scrollDistance = Math.max(0, destinationScroll - layerHolderScroll.getScrollY());

            final ObjectAnimator autoScroll = ObjectAnimator.ofInt(layerHolderScroll, "scrollY", destinationScroll)
                    .setDuration(durationFromDistance(scrollDistance));
            autoScroll.setInterpolator(new LinearInterpolator());

            final ObjectAnimator autoMove = ObjectAnimator.ofFloat(this, "Y", destinationMove)
                    .setDuration(durationFromDistance(yDistance));
            autoMove.setInterpolator(new LinearInterpolator());

            scrollAnimation = new AnimatorSet();
            scrollAnimation.playTogether(autoScroll, autoMove);
            scrollAnimation.start();
        } else
            setY(y);

    }

    /**
     * Without this, the ScrollView could take over the gesture as a scroll in the middle of a
     * drag.
     */
    private void requestNoIntercept() {
        ScrollView layerHolderScroll = MainActivity.helperClass.getLayerHolderScroll();
        if (layerHolderScroll != null)
            layerHolderScroll.requestDisallowInterceptTouchEvent(true);
    }
}
