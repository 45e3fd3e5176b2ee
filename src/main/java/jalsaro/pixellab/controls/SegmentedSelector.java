/*
 * A custom View that draws a row of equal-width segments inside one rounded outline, each showing
 * a drawable icon, an arrow head or a text label, and reports taps through OnSegmentedSelect. Its
 * size depends only on the item count. The segment geometry is laid out in updateAreas when the
 * size changes, then stepped across in onDraw and in hit testing. A touch first marks the segment
 * under the finger as hovered; only a release over that same segment selects it and notifies the
 * listener.
 */
package jalsaro.pixellab.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ArrowPanel;
import jalsaro.pixellab.commonFuncs;

import java.util.ArrayList;

public class SegmentedSelector extends View {

    /**
     * Receives the index in choices of a segment picked by touch; calls to setSelected from code
     * do not reach it.
     */
    public interface OnSegmentedSelect
    {
        void selected(int id);
    }


    OnSegmentedSelect listener = null;

    /**
     * Pixel sizes from dp. itemWidth is the icon side, and padding and additionalHorPadding add
     * space around and between items. radius rounds the outline and the filled end segments.
     */
    int itemWidth = commonFuncs.dpToPxInt(24),
            itemHeight = commonFuncs.dpToPxInt(24),
            padding = commonFuncs.dpToPxInt(8),
            additionalHorPadding = commonFuncs.dpToPxInt(8),
            radius = commonFuncs.dpToPxInt(4);
    Paint pntStroke = new Paint(Paint.ANTI_ALIAS_FLAG), pntFill, pntArrow = new Paint(Paint.ANTI_ALIAS_FLAG), pntText = new Paint(Paint.ANTI_ALIAS_FLAG);
    ArrayList<SegmentedItem> choices = new ArrayList<>();
    /**
     * The item last chosen by setSelected; it stays null until items are added.
     */
    SegmentedItem selectedItem = null;
    int selectedColor = Color.BLACK,        // 0xFF000000
            unselectedColor = Color.parseColor("#f5f3f0"),      // 0xFFf5f3f0
            hoverColor = Color.parseColor("#9d9d9d");
    /**
     * Reused rectangles: fullArea is the outline, aChoiceArea one segment and anIconArea the icon
     * square. onDraw and getItemAtPos both move aChoiceArea, so each resets it to the left edge
     * first.
     */
    RectF fullArea = new RectF(), aChoiceArea = new RectF(), anIconArea = new RectF();
    /**
     * Item under the current press, set on ACTION_DOWN and cleared on release or cancel.
     */
    SegmentedItem pressedItem = null;

    public SegmentedSelector(Context context)
    {
        super(context);
        init();
    }

    public SegmentedSelector(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public void setListener(OnSegmentedSelect newListener)
    {
        listener = newListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored. With 3 items and the dp sizes above, width = 16 × (2 + 2)
        // + 24 × 3 = 136 dp and height = 24 + 16 = 40 dp. With no items, width is 16 × 2 + 24 = 56
        // dp.
        int measuredHeight = itemHeight + padding * 2;
        int measuredWidth = (padding + additionalHorPadding) * (Math.max(choices.size() - 1, 0) + 2) + itemWidth * Math.max(1, choices.size());
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    void init()
    {
        pntStroke.setColor(ContextCompat.getColor(getContext(), R.color.blue_normal));
        pntStroke.setStyle(Paint.Style.STROKE);
        pntStroke.setStrokeWidth(commonFuncs.dpToPx(1));
        // The fill paint copies the stroke's colour and switches to fill style; selectedColor then
        // takes the same blue.
        pntFill = new Paint(pntStroke);
        pntFill.setStyle(Paint.Style.FILL);
        pntText.setTextSize(commonFuncs.spToPx(14));
        pntText.setTextAlign(Paint.Align.CENTER);
        selectedColor = ContextCompat.getColor(getContext(), R.color.blue_normal);
    }

    void updateAreas()
    {
        // Determine full View Area
        fullArea.set(0, 0, this.getWidth(), this.getHeight());
        // Inset the Selector Area by the stroke width, so that the stroke stays inside the view
        fullArea.inset(pntStroke.getStrokeWidth(), pntStroke.getStrokeWidth());
        // A choice area represents a portion of the selector area, for each choice
        aChoiceArea.set(fullArea.left, fullArea.top, fullArea.left + fullArea.width() / Math.max(1, choices.size()), fullArea.bottom);
        // The icon area is what we are using eventually to draw the icon, such that the icon is centered in the aChoiceArea
        anIconArea.set(0, 0, itemWidth, itemWidth);
        anIconArea.offset(aChoiceArea.centerX() - anIconArea.centerX(), aChoiceArea.centerY() - anIconArea.centerY());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateAreas();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The full area was computed and updated in onSizeChanged() already in updateAreas()
        //      updateAreas() was called from onSizeChanged()
        canvas.drawRoundRect(fullArea, radius, radius, pntStroke);
        // Both rectangles are rewound to the first segment because getItemAtPos may have left
        // aChoiceArea elsewhere.
        aChoiceArea.offsetTo(fullArea.left, fullArea.top);
        anIconArea.offset(aChoiceArea.centerX() - anIconArea.centerX(), aChoiceArea.centerY() - anIconArea.centerY());
        for(int i = 0; i < choices.size(); i++)
        {
            // A selected segment is filled, with rounded corners only on the outer end when it is
            // first or last. An unselected segment gets a right-hand separator unless it is the
            // last, whose right edge is the outline.
            if(choices.get(i).isSelected())
            {
                commonFuncs.drawRoundedRectCustom(aChoiceArea, radius, i == 0, i == choices.size() - 1, pntFill, canvas);
            }
            else if(i != choices.size() - 1)
            {
                // draw line separator (right)
                canvas.drawLine(aChoiceArea.right, aChoiceArea.top, aChoiceArea.right, aChoiceArea.bottom, pntStroke);
            }
            choices.get(i).drawIcon(canvas, anIconArea);
            // Step one segment to the right and re-centre the icon on it.
            aChoiceArea.offset(aChoiceArea.width(), 0);
            anIconArea.offset(aChoiceArea.centerX() - anIconArea.centerX(), aChoiceArea.centerY() - anIconArea.centerY());
        }
    }

    SegmentedItem getItemAtPos(float posX, float posY)
    {
        // Touches outside the inset outline, such as on the stroke margin, hit no item.
        if(fullArea.contains(posX, posY))
        {
            aChoiceArea.offsetTo(fullArea.left, fullArea.top);
            for(int i = 0; i < choices.size(); i++)
            {
                if(aChoiceArea.contains(posX, posY))
                    return choices.get(i);
                aChoiceArea.offset(aChoiceArea.width(), 0);
            }
        }
        return null;
    }

    private void actionClick(float posX, float posY)
    {
        if(pressedItem != null)
        {
            SegmentedItem itemClicked = getItemAtPos(posX, posY);
            // Comparing with the pressed item means that sliding onto another segment before
            // release selects nothing.
            if(itemClicked == pressedItem)
            {
                int idClicked = choices.indexOf(pressedItem);
                setSelected(idClicked);
                if(listener != null) listener.selected(idClicked);
            }
        }
    }

    private void actionPress(float posX, float posY)
    {
        SegmentedItem itemPressed = getItemAtPos(posX, posY);
        if (itemPressed != null)
        {
            // Sound and hover happen on press, before the release decides whether anything is
            // selected.
            playSoundEffect(SoundEffectConstants.CLICK);
            itemPressed.setHovered(true);
            pressedItem = itemPressed;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                actionPress(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            // Only a release selects; a cancel, like a release, clears the hover state here.
            case MotionEvent.ACTION_UP:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) actionClick(x, y);
                if(pressedItem != null) pressedItem.setHovered(false);
                pressedItem = null;
                invalidate();
                break;
        }

        // Always consuming the event keeps later events of the gesture coming to this view, even
        // after a down outside every segment.
        return true;
    }

    public void addItems(@DrawableRes int... icons)
    {
        // Items are appended to any already present; each addItems call remeasures and resets the
        // selection to the first item.
        for(int iconRes: icons){
            choices.add(new SegmentedItem(iconRes));
        }
        requestLayout();
        setSelected(0);
    }

    public void addItems(String... texts){
        for(String someText: texts)
            choices.add(new SegmentedItem(someText));
        requestLayout();
        setSelected(0);
    }

    public void addItems(ArrowPanel.ArrowHead... arrowHeads)
    {
        for(ArrowPanel.ArrowHead anArrowHead: arrowHeads)
            choices.add(new SegmentedItem(anArrowHead));
        requestLayout();
        setSelected(0);
    }

    public void setSelected(int id)
    {
        if(choices.isEmpty()) return;
        // Out-of-range ids are clamped, e.g. with 3 items -1 selects 0 and 5 selects 2; the
        // listener is not called.
        id = Math.min(choices.size() - 1, Math.max(0, id));
        selectedItem = choices.get(id);

        for(SegmentedItem anItem: choices)
            anItem.setSelected(anItem == selectedItem);
        invalidate();
    }

    public ArrowPanel.ArrowHead getArrowHeadFromId(int id)
    {
        // id must be a valid index into choices. An item made from an icon or text has no arrow
        // head, so a new ArrowHead1 is returned instead.
        ArrowPanel.ArrowHead requestedHead = choices.get(id).arrowHead;
        if(requestedHead == null)
            return new ArrowPanel.ArrowHead1();
        else
            return requestedHead;
    }


    /**
     * One segment. Each constructor sets one kind of content, and drawIcon draws iconD if present,
     * else arrowHead, else text.
     */
    private class SegmentedItem
    {
        int iconRes = 0;
        String text = null;
        Drawable iconD = null;
        ArrowPanel.ArrowHead arrowHead = null;

        SegmentedItem(int iconRes)
        {
            this.iconRes = iconRes;
            try {
                // If loading the drawable throws, iconD stays null and this segment draws nothing,
                // since it has no arrow head or text.
                iconD = ContextCompat.getDrawable(getContext(), iconRes);
            }
            catch (Exception exc){
                iconD = null;
            }
        }

        SegmentedItem(ArrowPanel.ArrowHead arrowHead)
        {
            this.arrowHead = arrowHead;
        }

        SegmentedItem(String desc)
        {
            this.text = desc;
        }

        boolean selected = false;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            if (iconD == null) return;
        }

        boolean hovered = false;

        public boolean isHovered() {
            return hovered;
        }

        public void setHovered(boolean hovered) {
            this.hovered = hovered;
        }

        public void drawIcon(Canvas canvas, RectF region)
        {
            // A selected segment uses the light unselectedColor so its content shows on the blue
            // fill. Otherwise a hovered segment is grey and the rest use selectedColor.
            int colorForIcon = !selected ? (!hovered ? selectedColor : hoverColor) : unselectedColor;
            if(iconD != null)
            {
                iconD.setBounds((int) region.left, (int) region.top, (int) region.right, (int) region.bottom);
                iconD.setColorFilter(colorForIcon, PorterDuff.Mode.SRC_ATOP);
                iconD.draw(canvas);
                iconD.setColorFilter(null);
            }
            else if(arrowHead != null)
            {
                pntArrow.setColor(colorForIcon);
                arrowHead.draw(canvas, pntArrow, new PointF(region.centerX(), region.centerY()), region.width());
                return;
            }
            else if(text != null)
            {
                pntText.setColor(colorForIcon);
                // Text height is 80% of the square, e.g. a 24 px square gives 19.2 px text.
                // Subtracting half of ascent plus descent from the centre places the baseline so
                // the glyphs are centred vertically.
                pntText.setTextSize(region.height() * 0.8f);
                canvas.drawText(text, region.centerX(), region.centerY() - 0.5f * (pntText.getFontMetrics().ascent + pntText.getFontMetrics().descent), pntText);
            }
        }

        float getTextWidth()
        {
            // Measured at pntText's current size, which drawIcon last set; icon and arrow items
            // report 0.
            if(text == null)
                return 0;
            else
                return pntText.measureText(text);
        }
    }

}
