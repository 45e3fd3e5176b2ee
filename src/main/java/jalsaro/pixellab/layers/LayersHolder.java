/*
 * Shows one row per text or shape object in the editing canvas container, ordered so the
 * container's last child, drawn on top, is the first row, and turns drags of these rows into
 * z-order changes. populateLayers rebuilds the rows, reArrangeLayers sets each row's y from its
 * object's index, and onMeasure sizes the holder to fit the rows or fill the surrounding scroll
 * view. The container calls back when objects are added, removed or reordered, and rows report
 * drag ends, edit taps and deletions. A count change rebuilds the rows only between enable() and
 * disable().
 */
package jalsaro.pixellab.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.textContainer;
import jalsaro.pixellab.undo.History;

import java.util.ArrayList;

public class LayersHolder extends FrameLayout implements LayerObject.OnLayerAction, textContainer.OnLayersListener {
    /**
     * Row height, gap and side margin in pixels; row n sits at y = n * (height + verticalMargin) +
     * verticalMargin, and dragLayerFinish inverts the same formula.
     */
    public static final int height = commonFuncs.dpToPxInt(74);
    public static final int verticalMargin = commonFuncs.dpToPxInt(4);
    public static final int horizontalMargin = commonFuncs.dpToPxInt(6);
    OnButtonsListener buttonsListener;
    /**
     * selectionMode is handed to each row to show its check state, and Enabled gates the rebuild
     * on count changes.
     */
    private boolean selectionMode = false, Enabled;

    public LayersHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Pushes the new mode to existing rows; rows created later get it through the LayerObject
     * constructor in addLayerObject.
     */
    public void toggleSelectionMode() {
        selectionMode = !selectionMode;
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof LayerObject)
                ((LayerObject) getChildAt(i)).setSelectionMode(selectionMode);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns the references of checked rows in this holder's child order, which follows the
     * container's child order from the last rebuild.
     */
    public ArrayList<String> getSelectedReferences() {
        ArrayList<String> selectedRefs = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LayerObject) {
                LayerObject layerObject = (LayerObject) getChildAt(i);
                if (layerObject.isChecked())
                    selectedRefs.add(layerObject.reference);
            }
        }

        return selectedRefs;
    }

    public void setButtonsListener(OnButtonsListener layersUtil) {
        this.buttonsListener = layersUtil;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    void populateLayers() {
        // Children that are neither TextComponent nor ShapeComponent get no row.
        removeAllViews();
        textContainer textContain = MainActivity.helperClass.getTextContain();
        if (textContain == null) {
            return;
        }
        for (int i = 0; i < textContain.getChildCount(); i++) {
            String ref = null;
            History.ComponentType cType = null;
            if (textContain.getChildAt(i) instanceof TextComponent) {
                cType = History.ComponentType.text;
                ref = ((TextComponent) textContain.getChildAt(i)).reference;
            } else if (textContain.getChildAt(i) instanceof ShapeComponent) {
                cType = History.ComponentType.shape;
                ref = ((ShapeComponent) textContain.getChildAt(i)).reference;
            }
            if (ref != null)
                addLayerObject(ref, cType);
        }
        // Every new row is added at the FrameLayout's default position, so all rows are placed
        // right away without animation.
        reArrangeLayers(false);
    }

    void reArrangeLayers(boolean animate) {
        textContainer textContain = MainActivity.helperClass.getTextContain();
        if (textContain == null || textContain.getChildCount() == 0)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LayerObject) {
                LayerObject layerObject = (LayerObject) getChildAt(i);
                if (layerObject.referencedText != null) {
                    // The index is reversed so the container's top object is row 0, e.g. with 3
                    // objects child 2 lands at y = verticalMargin and child 0 at y = 2 * (height +
                    // verticalMargin) + verticalMargin.
                    int index = textContain.getChildCount() - 1 - textContain.indexOfChild(layerObject.referencedText);
                    if (index < 0)
                        continue;
                    float dstY = index * (height + verticalMargin) + verticalMargin;
                    // A row already in place is left alone, so a running animation isn't
                    // restarted.
                    if (layerObject.getY() != dstY) {
                        if (animate)
                            layerObject.animate().y(dstY).setDuration(200).start();
                        else
                            layerObject.setY(dstY);
                    }
                } else if (layerObject.referencedShape != null) {
                    int index = textContain.getChildCount() - 1 - textContain.indexOfChild(layerObject.referencedShape);
                    if (index < 0)
                        continue;
                    float dstY = index * (height + verticalMargin) + verticalMargin;
                    if (layerObject.getY() != dstY) {
                        if (animate)
                            layerObject.animate().y(dstY).setDuration(200).start();
                        else
                            layerObject.setY(dstY);
                    }
                }
            }
        }
    }

    void addLayerObject(String reference, History.ComponentType cType) {
        LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        lParams.gravity = Gravity.CENTER_HORIZONTAL;
        lParams.leftMargin = horizontalMargin;
        lParams.rightMargin = horizontalMargin;
        LayerObject layerObject = new LayerObject(getContext(), reference, cType, selectionMode);
        layerObject.setLayerActionListener(this);
        addView(layerObject, lParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (isInEditMode())
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            else {
                ScrollView mScrollView = MainActivity.helperClass.getLayerHolderScroll();
                // The height is the rows' total, e.g. 3 rows give 3 * (height + verticalMargin) +
                // verticalMargin, but never less than the scroll view's height, so the holder
                // fills the visible area. Any exception falls back to the default measure.
                setMeasuredDimension(widthMeasureSpec, Math.max(getChildCount() * (height + verticalMargin) + verticalMargin, (mScrollView != null ? mScrollView.getHeight() : 0)));
            }
        } catch (Exception ignored) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void dragLayerFinish(LayerObject layerObject) {
        textContainer textContain = MainActivity.helperClass.getTextContain();
        int count = textContain.getChildCount() - 1;
        float y = layerObject.getY();
        // Turns the drop position into the nearest row index by adding 0.5 before the floor; count
        // - calculatedIndex then turns that back into a container index, with a floor of 0 for
        // rows dropped past the last slot.
        int calculatedIndex = (int) Math.floor((y - verticalMargin) / (height + verticalMargin) + .5f);
        int toMove = Math.max(0, count - calculatedIndex);
        textContain.setObjectIdInLayout(layerObject.reference, layerObject.referencedText != null ? layerObject.referencedText : layerObject.referencedShape, toMove, true);
    }

    @Override
    public void clickedEditButton(LayerObject layerObject, History.ComponentType cType, Rect sourceBounds) {
        if (buttonsListener != null)
            buttonsListener.clickedQuickEditLayers(layerObject, cType, sourceBounds);
    }

    @Override
    public void deleteMyView(View child) {
        // The remaining rows are packed again at once, without animation.
        removeView(child);
        reArrangeLayers(false);
    }

    @Override
    public void objectCountChanged() {
        // Rows are rebuilt only while enabled, so a disabled holder stays empty.
        if (Enabled)
            populateLayers();
    }

    @Override
    public void objectZChange() {
        // A z-order change only animates existing rows to their new slots, with no rebuild.
        reArrangeLayers(true);
    }

    public void enable() {
        // Selection mode is reset before the rebuild, so every new row starts out of selection
        // mode.
        selectionMode = false;
        Enabled = true;
        populateLayers();
    }

    /**
     * All rows are dropped, so a disabled holder holds no rows until enable() rebuilds them.
     */
    public void disable() {
        selectionMode = false;
        removeAllViews();
        Enabled = false;
    }

    public interface OnButtonsListener {
        void clickedQuickEditLayers(View v, History.ComponentType cType, Rect sourceBounds);
    }
}
