/*
 * A text widget whose characters can be picked by dragging two on-screen handles. Each font is
 * tied to a character range in a spansIntervals collection and applied to the text as typeface
 * spans. Handle points are kept in layout-relative coordinates: onDraw shifts the canvas right by
 * the left padding, and onTouchEvent subtracts that padding from touch positions. setSelection
 * repaints the highlight at once and posts handle placement until after layout. Dragging snaps
 * each handle to the nearest character boundary and rewrites selectionStart or selectionEnd.
 * freezeRedraw drops layout and redraw requests until unfreezeRedraw.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import jalsaro.pixellab.R;
import jalsaro.pixellab.controls.functions.interval;
import jalsaro.pixellab.controls.functions.spansIntervals;
import jalsaro.pixellab.font.CustomTypefaceSpan;
import jalsaro.pixellab.font.customTypeface;

import com.crashlytics.android.Crashlytics;

public class textSelector extends AppCompatTextView {
    /**
     * handleDrawable is drawn to the right of the end point and handleDrawable1 to the left of the
     * start point.
     */
    Bitmap handleDrawable, handleDrawable1;

    /*Flags*/

    int dragId = -1;
    /**
     * dragId holds one of these two values while a handle is being dragged, and -1 when no handle
     * is being dragged.
     */
    int DRAG_HANDLE_2 = 1;
    int DRAG_HANDLE_1 = 2;
    /**
     * Added to every line-bottom y a handle snaps to. Subtracted again when probing which line a
     * handle sits on.
     */
    int handleMargin = 0;
    /*Logical Coordinates*/
    PointF handle2 = new PointF(0, 0), handle2F = new PointF(0, 0), handle1 = new PointF(0, 0), handle1F = new PointF(0, 0), previousPos = null;
    /**
     * Size of each handle bitmap, and of the side and bottom padding that leaves room for the
     * handles outside the text.
     */
    Rect handle = new Rect(0, 0, dpToPixels(25), dpToPixels(25));
    /**
     * Extra width the background box extends past the text area on each side.
     */
    int paddingSides = dpToPixels(4);
    /*Selected Text Indices*/
    public int selectionStart = 0, selectionEnd = 1;
    boolean showBackground = false;
    private int maxHeight;
    /**
     * Parent scroll view that is told to stop intercepting touches once a handle drag starts, so a
     * vertical drag is not taken over as a scroll.
     */
    ScrollView escapeTouchFor=null;
    //Won't be using Average Letter Width instead reading values exactly from screen :D
    //Using LogicalCoordinates

    spansIntervals fontsIds = new spansIntervals();
    String currText="new text";
    public textSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public textSelector(Context context) {
        super(context);
        init();
    }
    /**
     * The left padding equals the handle width, which is why drawing and touch code shift x by
     * handle.width().
     */
    public void init() {
        setGravity(Gravity.CENTER);
        setPadding(handle.width(), 0, handle.width(), handle.height() + handleMargin);
        Resources res = getResources();
        handleDrawable = BitmapFactory.decodeResource(res, R.drawable.handle_blue);
        handleDrawable1 = BitmapFactory.decodeResource(res, R.drawable.handle_r_blue);
    }

    /**
     * Records the current selection range with a typeface loaded from path, then rebuilds all font
     * spans from the collection.
     */
    public void setFontToSelected(String path){
        fontsIds.addInterval(new interval(selectionStart,selectionEnd,new customTypeface(path,createFontFromPath(path))));
        updateFonts();
    }

    public spansIntervals getFontsIds(){
        return fontsIds;
    }

    public void setParentTouchInterceptor(ScrollView parent){
        escapeTouchFor=parent;
    }

    /**
     * Removes every CustomTypefaceSpan and re-adds one per stored interval. Changing the
     * collection alone has no visible effect until this runs. The cast needs the text to have been
     * set as spannable, as updateText does.
     */
    private void updateFonts(){
        SpannableString copy=(SpannableString) getText();
        CustomTypefaceSpan[] spans = copy.getSpans(0, getText().length(), CustomTypefaceSpan.class);
        for(CustomTypefaceSpan span : spans) {
            copy. removeSpan(span);
        }
        for(interval cur:fontsIds.getIntervals()) {
            // Intervals are clamped to the text. With length 5, an interval 3..9 becomes 3..5, and
            // one starting at 5 or later is skipped entirely.
            int start=Math.max(0,cur.getStart());
            int end=Math.min(cur.getEnd(),getText().length());
            if (start<getText().length())
                copy.setSpan(new CustomTypefaceSpan(cur.getFont().getTypeface()), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        // Re-running setSelection repositions the handles, since the new typefaces change glyph
        // widths.
        setSelection(selectionStart,selectionEnd);
    }

    /**
     * Tries the app assets first, then the file system. If both throw, the default typeface is
     * returned.
     */
    public Typeface createFontFromPath(String path)
    {
        Typeface result= Typeface.DEFAULT;


        try {
            result=Typeface.createFromAsset(getContext().getAssets(), path);
        }
        catch (Exception e){
            try{
                result = Typeface.createFromFile(path);
            }
            catch (Exception e1){
            }
        }
        return result;
    }



    public void setShowBackground(boolean t){
        showBackground=t;
    }
    /**
     * Selection resets to the whole new text. Fonts are re-applied once, after the next layout,
     * since handle placement needs a laid-out text.
     */
    public void updateText(String text){
        // SPANNABLE is required because updateSelection and updateFonts cast getText() to
        // SpannableString and change its spans in place.
        setText(text, BufferType.SPANNABLE);
        updateBackgroundColor();


        selectionStart=0;
        selectionEnd=getText().length();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the fonts are re-applied only after this one
                // layout pass.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateFonts();
            }
        });


    }
    /**
     * Does nothing when showBackground is false. An already-set background is not removed.
     */
    public void updateBackgroundColor() {
        if (showBackground) {
            setBackgroundDrawable(new Drawable() {
                @Override
                public void draw(@NonNull Canvas canvas) {


                    Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                    stroke.setStyle(Paint.Style.STROKE);
                    stroke.setStrokeWidth(dpToPixels(1));
                    stroke.setColor(Color.rgb(141, 139, 141));
                    // The box spans the text area widened by paddingSides on each side. Its top is
                    // pushed down by the stroke width, and it stops above the bottom padding
                    // reserved for handles.
                    RectF background = new RectF(
                            getPaddingLeft() - paddingSides
                            , getPaddingTop() + stroke.getStrokeWidth()
                            , getWidth() - getPaddingRight() + paddingSides
                            , getHeight() - getPaddingBottom()
                    );
                    Paint strokeTop = new Paint();

                    if (showBackground)
                        canvas.drawRect(background, stroke);
                    strokeTop.setColor(Color.WHITE);

                    // strokeTop has the default fill style, so the box is filled white over the
                    // same rectangle the gray outline uses.
                    canvas.drawRect(background, strokeTop);

                }

                @Override
                public void setAlpha(int alpha) {

                }

                @Override
                public void setColorFilter(ColorFilter cf) {

                }

                @Override
                public int getOpacity() {
                    return 0;
                }
            });
        }
    }

    /*Utility Functions*/

    public void setSelection(final int a, final int b) {
        // Arguments may come in either order. For example, setSelection(7, 2) stores start 2 and
        // end 7.
        selectionStart = Math.min(a, b);
        selectionEnd = Math.max(a, b);
        updateSelection();
        // Handle positions need a Layout, which may not exist until the pending layout pass. So
        // they are computed in a posted runnable.
        post(new Runnable() {
            @Override
            public void run() {
                if (getLayout() != null) {
                    try {
                        // Each handle sits at the x of its character boundary and at the bottom of
                        // that character's line.
                        handle2.set(
                                getLayout().getPrimaryHorizontal(selectionEnd),
                                getLayout().getLineBottom(getLayout().getLineForOffset(selectionEnd))
                        );
                        handle1.set(
                                getLayout().getPrimaryHorizontal(selectionStart),
                                getLayout().getLineBottom(getLayout().getLineForOffset(selectionStart))
                        );
                    }catch (Exception e){
                        Crashlytics.logException(e);
                    }
                }
                postInvalidate();
            }
        });
    }

    /**
     * Euclidean distance between two points.
     */
    float dist(PointF a, PointF b) {
        PointF delta = new PointF(b.x - a.x, b.y - a.y);
        return (float) Math.sqrt(delta.x * delta.x + delta.y * delta.y);
    }

    /**
     * The handle box hangs right of and below the point; used for the end handle.
     */
    private RectF getRectToRight(PointF a) {
        RectF rect = new RectF(handle);
        rect.offsetTo(a.x, a.y);
        return rect;
    }

    /**
     * The handle box hangs left of and below the point; used for the start handle.
     */
    private RectF getRectToLeft(PointF a) {
        RectF rect = new RectF(handle);
        rect.offsetTo(a.x - handle.width(), a.y);
        return rect;
    }

    /*Touch Controls*/

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Converts view x to layout-relative x by removing the left padding, matching handle1 and
        // handle2.
        PointF p = new PointF(event.getX() - handle.width(), event.getY());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RectF t_2 = getRectToRight(handle2);
                // The hit area grows up by one line height and by 10dp on each side, so touching
                // the selected text just above a handle also grabs it.
                t_2.top -= getLineHeight();
                t_2.right += dpToPixels(10);
                t_2.left -= dpToPixels(10);
                RectF t_1 = getRectToLeft(handle1);
                t_1.top -= getLineHeight();
                t_1.left -= dpToPixels(10);
                t_1.right += dpToPixels(10);
                if (t_1.contains(p.x, p.y)) {
                    dragId = DRAG_HANDLE_1;
                    previousPos = new PointF(p.x, p.y);
                    if(escapeTouchFor!=null){
                        escapeTouchFor.requestDisallowInterceptTouchEvent(true);
                    }
                }
                // Checked after the start handle, so where the two hit areas overlap the end
                // handle wins.
                if (t_2.contains(p.x, p.y)) {
                    dragId = DRAG_HANDLE_2;
                    previousPos = new PointF(p.x, p.y);
                    if(escapeTouchFor!=null){
                        escapeTouchFor.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (dragId == DRAG_HANDLE_2) {
                    // The raw handle point follows the finger by the delta since the last event.
                    PointF delta = new PointF((p.x - previousPos.x), (p.y - previousPos.y));
                    handle2.offset(delta.x, delta.y);
                    // Probes half a line above the handle's y, so the line found is the one the
                    // handle sits under.
                    handle2F = new PointF(handle2.x, handle2.y - handleMargin - getLineHeight() / 2);
                    int line = getLayout().getLineForVertical((int) handle2F.y);
                    float newLineY = getLayout().getLineBottom(line) + handleMargin;
                    float newX = getLayout().getPrimaryHorizontal(
                            getLayout().getOffsetForHorizontal(line, handle2F.x)
                    );
                    // Snaps to the nearest character boundary on that line.
                    selectionEnd = getLayout().getOffsetForHorizontal(line, newX);
                    if (selectionEnd > selectionStart) {
                        updateSelection();
                        // previousPos is shifted by the snap distance, so the next delta is
                        // measured from the unsnapped point. The handle therefore keeps tracking
                        // the finger exactly instead of building up snapping error.
                        PointF offsetDif = new PointF(newX - handle2.x, newLineY - handle2.y);
                        handle2.set(newX, newLineY);
                        previousPos = new PointF(p.x, p.y);
                        previousPos.offset(offsetDif.x, offsetDif.y);
                    } else {
                        // The end handle has reached or passed the start, so it is kept on or
                        // below the start handle's line and no further left than the start
                        // handle's x.
                        int line2 = Math.max(line, getLayout().getLineForVertical((int) handle1.y - handleMargin - getLineHeight() / 2));
                        float newLineY1 = getLayout().getLineBottom(line2) + handleMargin;
                        float newX1 = Math.max(handle1.x, handle2.x);
                        selectionEnd = getLayout().getOffsetForHorizontal(line2, newX1);
                        // Keeps at least one character selected. For example, start 3 and a
                        // computed end 3 become end 4, with the handle moved to offset 4.
                        if (selectionEnd == selectionStart) {
                            selectionEnd++;
                            newX1 = getLayout().getPrimaryHorizontal(selectionEnd);
                        }
                        updateSelection();
                        PointF offsetDif = new PointF(newX1 - handle2.x, newLineY1 - handle2.y);
                        handle2.set(newX1, newLineY1);
                        previousPos = new PointF(p.x, p.y);
                        previousPos.offset(offsetDif.x, offsetDif.y);
                    }
                } else if (dragId == DRAG_HANDLE_1) {
                    PointF delta = new PointF((p.x - previousPos.x), (p.y - previousPos.y));
                    handle1.offset(delta.x, delta.y);
                    handle1F = new PointF(handle1.x, handle1.y - handleMargin - getLineHeight() / 2);
                    int line = getLayout().getLineForVertical((int) handle1F.y);
                    float newLineY = getLayout().getLineBottom(line) + handleMargin;
                    float newX = getLayout().getPrimaryHorizontal(
                            getLayout().getOffsetForHorizontal(line, handle1F.x)
                    );
                    // Mirrors the end-handle logic, with min in place of max.
                    selectionStart = getLayout().getOffsetForHorizontal(line, newX);
                    if (selectionStart < selectionEnd) {
                        updateSelection();
                        PointF offsetDif = new PointF(newX - handle1.x, newLineY - handle1.y);
                        handle1.set(newX, newLineY);
                        previousPos = new PointF(p.x, p.y);
                        previousPos.offset(offsetDif.x, offsetDif.y);
                    } else {
                        // The start handle has reached or passed the end, so it is clamped to the
                        // end handle's line or above it.
                        int line2 = Math.min(line, getLayout().getLineForVertical((int) handle2.y - handleMargin - getLineHeight() / 2));
                        float newLineY1 = getLayout().getLineBottom(line2) + handleMargin;
                        float newX1 = Math.min(handle1.x, handle2.x);
                        selectionStart = getLayout().getOffsetForHorizontal(line2, newX1);
                        if (selectionStart == selectionEnd) {
                            // Keeps at least one character selected. For example, end 6 and a
                            // computed start 6 become start 5.
                            selectionStart--;
                            newX1 = getLayout().getPrimaryHorizontal(selectionStart);
                        }
                        updateSelection();
                        PointF offsetDif = new PointF(newX1 - handle1.x, newLineY1 - handle1.y);
                        handle1.set(newX1, newLineY1);
                        previousPos = new PointF(p.x, p.y);
                        previousPos.offset(offsetDif.x, offsetDif.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing or cancelling the gesture ends the drag, so later moves are ignored
                // until a new ACTION_DOWN hits a handle.
                dragId = -1;
                previousPos = null;
                break;
        }
        invalidate();
        // Always consumes the event, so this view keeps getting the rest of the gesture even when
        // no handle was hit.
        return true;
    }

    /**
     * A circle held as a center point and radius. The Rect constructor uses the rectangle's center
     * and half its diagonal.
     */
    class circle {
        PointF center = new PointF(0, 0);
        float rad = 0;

        public circle(PointF center, float rad) {
            this.center = center;
            this.rad = rad;
        }

        public circle(Rect req) {
            this.center = new PointF(req.centerX(), req.centerY());
            this.rad = rectRad(req);
        }

        circle offsetCopy(float dx, float dy) {
            PointF nCenter = new PointF(center.x, center.y);
            nCenter.offset(dx, dy);
            return new circle(nCenter, rad);
        }

        void offset(float dx, float dy) {
            center.offset(dx, dy);
        }

        public PointF getCenter() {
            return center;
        }

        public void setCenter(PointF center) {
            this.center = center;
        }

        public float getRad() {
            return rad;
        }

        public void setRad(float rad) {
            this.rad = rad;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Shifts by the left padding so the layout-relative handle points land on the text.
        canvas.translate(handle.width(), 0);
        Paint trans = new Paint();
        trans.setDither(true);
        trans.setAntiAlias(true);
        trans.setFilterBitmap(true);
        // Handles are drawn only when there is text.
        if (getText().length() != 0) {
            canvas.drawBitmap(handleDrawable1, null, getRectToLeft(handle1), trans);
            canvas.drawBitmap(handleDrawable, null, getRectToRight(handle2), trans);
        }
        canvas.restore();
    }

    /**
     * Half the diagonal, the radius of the circle through the rectangle's corners. A 30×40
     * rectangle gives 25.
     */
    public float rectRad(Rect req) {
        return (float) (Math.sqrt((req.width() * req.width() + req.height() * req.height())) / 2);
    }

    /**
     * Replaces any earlier highlight with a single span. Both ends are clamped to 0..length first,
     * so with length 10 a selection 5..20 highlights 5..10.
     */
    public void updateSelection() {
        SpannableString copy=(SpannableString) getText();
        BackgroundColorSpan[] spans = copy.getSpans(0, getText().length(), BackgroundColorSpan.class);
        for(BackgroundColorSpan span : spans) {
            copy. removeSpan(span);
        }
        int start=Math.min(Math.max(selectionStart, 0), Math.min(selectionEnd, getText().length()));
        int end=Math.max(Math.max(selectionStart, 0), Math.min(selectionEnd, getText().length()));
        copy.setSpan(new BackgroundColorSpan(Color.rgb(156,206,255)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * x and y are layout-relative. Returns -1 while there is no Layout.
     */
    public int getCharIndexFromCoordinate(float x, float y){
        int nC=-1;
        if (getLayout()!=null){
            int line = getLayout().getLineForVertical((int) (y));
            nC=getLayout().getOffsetForHorizontal(line, x);
        }
        return nC;
    }

    /**
     * The scaled pixel value is truncated toward zero by the int cast.
     */
    int dpToPixels(int dp){
        Resources r = getResources();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * A null argument becomes an empty collection. Spans are not rebuilt here; the new fonts show
     * only on the next updateFonts.
     */
    public void setFonts(spansIntervals fonts){
        if (fonts==null)
            fonts=new spansIntervals();
        fontsIds=fonts;
    }

   /**
    * While true, every requestLayout, invalidate and postInvalidate override below returns without
    * passing the request on. unfreezeRedraw then issues one layout and one redraw request.
    */
   private boolean frozen=false;

   public void freezeRedraw(){
       frozen=true;
   }

   public void unfreezeRedraw(){
       frozen=false;
       requestLayout();
       invalidate();
   }


    @Override
    public void requestLayout(){
       if (!frozen)
            super.requestLayout();
   }

    @Override
    public void postInvalidate(){
        if (!frozen)
            super.postInvalidate();
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom){
        if (!frozen)
            super.postInvalidate(left,top,right,bottom);
    }

    @Override
    public void invalidate(){
        if (!frozen)
            super.invalidate();
    }

    @Override
    public void invalidate(Rect rect){
        if (!frozen)
            super.invalidate(rect);
    }

    @Override
    public void invalidate(int left, int top, int right, int bottom){
        if (!frozen)
            super.invalidate(left,top,right,bottom);
    }
}
