/*
 * Keeps the canvas's text and shape objects as view children and in two id-keyed maps, with ids
 * from one counter. Adding an object wires in a listener that turns its select and geometry
 * reports into selectText or selectShape calls and into history actions. Deletion saves the
 * object's bundle and child index so that undoDelete can rebuild it at the same layer. selectText
 * and selectShape each clear the other's id. onTouchEvent hands each gesture to one target, and
 * snapObject sets guide lines that dispatchDraw paints over the objects.
 */
package jalsaro.pixellab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.undo.History;
import jalsaro.pixellab.undo.HistoryType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the text and shape objects of the canvas; child order is layer order, the last child on
 * top. It selects objects, hands canvas touches to them as CustomMotionEvents and records their
 * creation, deletion and moves in the history.
 */
public class textContainer extends FrameLayout {

    /**
     * objectCountChanged follows adds, removals and clearAll; objectZChange follows a call to
     * setObjectIdInLayout.
     */
    public interface OnLayersListener {
        void objectCountChanged();

        void objectZChange();
    }

    /**
     * Hears which object is selected: a text, a shape of the given type, or nothing (both false).
     */
    public interface OnSelectionListener {
        void selectionChanged(boolean textSelected, boolean shapeSelected, int shapeType);
    }

    /**
     * Ids of the selected text and shape, keys into texts and shapes; -1 means none.
     */
    public int curr_id = -1, curr_id_shape = -1;
    public Map<Integer, ShapeComponent> shapes = new LinkedHashMap<>();
    Map<Integer, TextComponent> texts = new LinkedHashMap<>();
    /**
     * Shared by texts and shapes and never reset, so an object restored by undo gets a fresh id
     * rather than its old one.
     */
    private int nextId = 0;
    private History history;
    private OnLayersListener layersListener;
    private OnSelectionListener selectionListener;
    /**
     * The object that took the ACTION_DOWN of the gesture in progress; while it is null, the later
     * events of that gesture go nowhere.
     */
    private AbstractComponent touchTarget;
    /**
     * Off while an option panel is open: the panel's own history step covers the moves.
     */
    public boolean recordGestures = true;
    /**
     * Guide line positions in pixels, x for the vertical line and y for the horizontal one; -1
     * hides that line.
     */
    private float guideX = -1, guideY = -1;
    private final Paint guidePaint = new Paint();

    public textContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        guidePaint.setColor(Color.parseColor("#ff4081"));
        guidePaint.setStrokeWidth(commonFuncs.dpToPx(1));
    }

    public void setHistory(History history) {
        this.history = history;
    }

    public void setLayersListener(OnLayersListener layersListener) {
        this.layersListener = layersListener;
    }

    public void setSelectionListener(OnSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    // --- Adding ---

    public void addShape(ShapeComponent shape) {
        // Places the shape on top of every layer and records its creation.
        addShape(shape, getChildCount(), true);
    }

    private void addShape(final ShapeComponent shape, int index, boolean recordCreation) {
        // The id is assigned before the map entry and the listener, which reports that same id
        // back on selection.
        shape.assigned_id_shape = nextId++;
        shapes.put(shape.assigned_id_shape, shape);
        shape.setTouchEventListener(new ShapeComponent.OnSelectEventListener_shape() {
            @Override
            public void onEvent_SelectShape(int assigned_id_shape) {
                selectShape(assigned_id_shape);
            }

            @Override
            public void onEvent_ShapeGeometryChanged(Bundle geometry, String reference) {
                // The reference tells the history which object the geometry belongs to; nothing is
                // recorded while recordGestures is off.
                if (history != null && recordGestures) history.addAction(geometry, HistoryType.shape_action, reference);
            }
        });
        // The index is clamped to the child count, so a saved layer index larger than the current
        // count puts the object on top instead of throwing.
        addView(shape, Math.min(index, getChildCount()));
        // Undoing a deletion passes false here, so restoring an object does not add a new creation
        // step.
        if (recordCreation && history != null)
            history.addObjectCreation(shape.reference, History.ComponentType.shape);
        // A new or restored object always becomes the selection, which also notifies the selection
        // listener.
        selectShape(shape.assigned_id_shape);
        countChanged();
    }

    public void addText(TextComponent text) {
        addText(text, getChildCount(), true);
    }

    private void addText(TextComponent text, int index, boolean recordCreation) {
        // Same steps as addShape, in the same order, for a text object.
        text.assigned_id = nextId++;
        texts.put(text.assigned_id, text);
        text.setTouchEventListener(new TextComponent.OnTextEventListener() {
            @Override
            public void selectText(int assignedId) {
                textContainer.this.selectText(assignedId);
            }

            @Override
            public void geometryChanged(Bundle geometry, String reference) {
                if (history != null && recordGestures) history.addAction(geometry, HistoryType.text_action, reference);
            }
        });
        addView(text, Math.min(index, getChildCount()));
        if (recordCreation && history != null)
            history.addObjectCreation(text.reference, History.ComponentType.text);
        selectText(text.assigned_id);
        countChanged();
    }

    // --- Selection ---

    public ShapeComponent getCurrentShape() {
        return curr_id_shape != -1 ? shapes.get(curr_id_shape) : null;
    }

    public TextComponent getCurrentText() {
        return curr_id != -1 ? texts.get(curr_id) : null;
    }

    public ShapeComponent getShapeByRef(String ref) {
        // Linear search in insertion order; returns the first object with that reference, or null.
        for (ShapeComponent s : shapes.values()) if (s.reference.equals(ref)) return s;
        return null;
    }

    public TextComponent getTextByRef(String ref) {
        for (TextComponent t : texts.values()) if (t.reference.equals(ref)) return t;
        return null;
    }

    void selectShape(int id) {
        // Every text is deselected and every shape is toggled, so only the chosen shape stays
        // highlighted.
        for (TextComponent t : texts.values()) t.toggleSelect(false);
        for (ShapeComponent s : shapes.values()) s.toggleSelect(s.assigned_id_shape == id);
        curr_id = -1;
        curr_id_shape = id;
        // The id must be in shapes, since its shape type is read for the listener.
        if (selectionListener != null) selectionListener.selectionChanged(false, true, shapes.get(id).getShapeType());
    }

    void selectText(int id) {
        for (ShapeComponent s : shapes.values()) s.toggleSelect(false);
        for (TextComponent t : texts.values()) t.toggleSelect(t.assigned_id == id);
        curr_id_shape = -1;
        curr_id = id;
        if (selectionListener != null) selectionListener.selectionChanged(true, false, -1);
    }

    public void deselectAll() {
        for (ShapeComponent s : shapes.values()) s.toggleSelect(false);
        for (TextComponent t : texts.values()) t.toggleSelect(false);
        curr_id = curr_id_shape = -1;
        if (selectionListener != null) selectionListener.selectionChanged(false, false, -1);
    }

    // --- Removing, restoring and ordering ---

    /**
     * Deletes an object and records the deletion, so undo brings it back at its layer. The layers
     * listener hears of it only when notifyLayers is set.
     */
    public void removeObjectByReference(History.ComponentType type, String ref, boolean notifyLayers) {
        // An unknown reference returns here without recording anything.
        AbstractComponent c = type == History.ComponentType.text ? getTextByRef(ref) : getShapeByRef(ref);
        if (c == null) return;
        if (history != null) {
            // The bundle and child index are taken before removal, so undo can rebuild the object
            // at its old place in the layer order.
            Bundle data = c instanceof TextComponent ? ((TextComponent) c).saveToBundle() : ((ShapeComponent) c).saveToBundle();
            history.addObjectDeletion(data, indexOfChild(c), ref, type);
        }
        remove(c, notifyLayers);
    }

    private void remove(AbstractComponent c, boolean notifyLayers) {
        // Checked before the map entry is removed, because getCurrentText and getCurrentShape look
        // the object up by id in those maps.
        boolean wasSelected = c == getCurrentText() || c == getCurrentShape();
        if (c instanceof TextComponent) texts.remove(((TextComponent) c).assigned_id);
        else shapes.remove(((ShapeComponent) c).assigned_id_shape);
        removeView(c);
        // Clearing the selection stops curr_id or curr_id_shape from naming an object that is
        // gone.
        if (wasSelected) deselectAll();
        if (notifyLayers) countChanged();
    }

    public void undoCreateText(String ref) {
        // The reference must name a live text object, because the result goes straight to remove.
        remove(getTextByRef(ref), true);
    }

    public void undoCreateShape(String ref) {
        remove(getShapeByRef(ref), true);
    }

    public void undoDeleteText(Bundle data, int layerIndex, String ref) {
        // Rebuilt with its original reference, so later history steps that use that reference find
        // it; it gets a new id and becomes selected.
        addText(new TextComponent(getContext(), data, false, ref), layerIndex, false);
    }

    public void undoDeleteShape(Bundle data, int layerIndex, String ref) {
        addShape(new ShapeComponent(getContext(), data, false, ref), layerIndex, false);
    }

    /**
     * Moves an object to the given place in the layer order, 0 being the bottom.
     */
    public void setObjectIdInLayout(String ref, AbstractComponent component, int index, boolean notifyLayers) {
        // When the object is null or already at that index, nothing moves, but the listener is
        // still told if notifyLayers is set.
        if (component == null || indexOfChild(component) == index) {
            if (notifyLayers && layersListener != null) layersListener.objectZChange();
            return;
        }
        // removeViewInLayout does not request a layout; the addView that follows does.
        removeViewInLayout(component);
        // Clamped after the removal. Example: with children A, B, C, moving A to 2 leaves B, C
        // (count 2), then min(2, 2) = 2 gives B, C, A; a negative index puts it at the bottom.
        addView(component, Math.max(0, Math.min(index, getChildCount())));
        if (notifyLayers && layersListener != null) layersListener.objectZChange();
    }

    public void editCurrShape(int shapeType, ImageSource src, boolean autoCalculateDimensions, int width, int height) {
        ShapeComponent s = getCurrentShape();
        // Does nothing when no shape is selected.
        if (s != null) s.editSrc(shapeType, src, autoCalculateDimensions, width, height);
    }

    private void countChanged() {
        if (layersListener != null) layersListener.objectCountChanged();
    }

    /**
     * Removes every object without recording anything, for loading a project.
     */
    public void clearAll() {
        // Views and maps are cleared together and nothing goes to the history; nextId keeps
        // counting.
        removeAllViews();
        shapes.clear();
        texts.clear();
        curr_id = curr_id_shape = -1;
        if (selectionListener != null) selectionListener.selectionChanged(false, false, -1);
        countChanged();
    }

    // --- Snapping ---

    /**
     * Snaps a position to the canvas edges and centre when within 8dp of one; the guide line is
     * shown when asked for, until the gesture ends.
     */
    float snap(float pos, boolean vertical, boolean showGuide) {
        // With a half size of 0, the point itself is snapped to 0, the centre or the far edge.
        return snapObject(pos, 0, vertical, showGuide);
    }

    /**
     * Snaps an object of the given half size by its left (top) edge, centre or right (bottom) edge.
     */
    float snapObject(float pos, float half, boolean vertical, boolean showGuide) {
        // Vertical positions are checked against the height and horizontal ones against the width;
        // the 8dp tolerance is converted to pixels.
        float limit = vertical ? getHeight() : getWidth(), tolerance = commonFuncs.dpToPx(8);
        // Each target pairs a line with the offset of the object point that must meet it: the left
        // edge (pos) with 0, the centre (pos + half) with limit/2, and the right edge (pos +
        // 2·half) with limit.
        float[][] targets = {{0, 0}, {limit / 2f, half}, {limit, 2 * half}};
        for (float[] t : targets) {
            // The targets are tried in order and the first within tolerance wins. Example: width
            // 1000, half 100, tolerance 16 px, pos 395: 395 is far from 0, but the centre 495 is 5
            // from 500, so the result is 500 − 100 = 400 with the guide at 500.
            if (Math.abs(pos + t[1] - t[0]) <= tolerance) {
                setGuide(t[0], vertical, showGuide);
                return t[0] - t[1];
            }
        }
        // With no target in range, the guide on this axis is hidden and pos comes back unchanged.
        setGuide(-1, vertical, showGuide);
        return pos;
    }

    private void setGuide(float at, boolean vertical, boolean show) {
        // When show is false the guide is neither moved nor hidden.
        if (!show) return;
        if (vertical) guideY = at;
        else guideX = at;
        invalidate();
    }

    void clearGuides() {
        guideX = guideY = -1;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the guide lines lie over the objects.
        if (guideX >= 0) canvas.drawLine(guideX, 0, guideX, getHeight(), guidePaint);
        if (guideY >= 0) canvas.drawLine(0, guideY, getWidth(), guideY, guidePaint);
    }

    // --- Touch ---

    /**
     * The point in the child's own unrotated box.
     */
    private PointF relative(View child, float x, float y) {
        // The pivot is taken as the child's centre in this container's coordinates.
        PointF pivot = new PointF(child.getX() + child.getWidth() / 2f, child.getY() + child.getHeight() / 2f);
        // Rotating by minus the child's rotation undoes it, and subtracting the child's position
        // gives box coordinates. Example: an unrotated child at (100, 50) with a touch at (130,
        // 60) gives (30, 10).
        PointF p = commonFuncs.rotateAroundDegrees(new PointF(x, y), pivot, -child.getRotation());
        return new PointF(p.x - child.getX(), p.y - child.getY());
    }

    private boolean send(AbstractComponent c, MotionEvent e) {
        PointF rel = relative(c, e.getX(), e.getY());
        // The raw screen coordinates are passed unchanged alongside the box coordinates.
        return c.OnCustomTouchEvent(new CustomMotionEvent(e.getActionMasked(), e.getRawX(), e.getRawY(), rel.x, rel.y));
    }

    /**
     * A touch goes first to the selected object, whose handles may lie outside it, then to the
     * others from the top down; the first that takes it gets the rest of the gesture. A touch that
     * no object takes clears the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchTarget = null;
            // The text is checked first; selectText and selectShape keep at most one of the two
            // set.
            AbstractComponent selected = getCurrentText() != null ? getCurrentText() : getCurrentShape();
            if (selected != null && send(selected, event)) {
                touchTarget = selected;
            } else {
                // Walks from the last child (the top layer) down and stops at the first taker,
                // skipping the selected object that was already tried.
                for (int i = getChildCount() - 1; i >= 0 && touchTarget == null; i--) {
                    View child = getChildAt(i);
                    if (child != selected && child instanceof AbstractComponent && send((AbstractComponent) child, event))
                        touchTarget = (AbstractComponent) child;
                }
            }
            // Returning true even on a miss keeps the container receiving the rest of the gesture.
            if (touchTarget == null) deselectAll();
            return true;
        }
        if (touchTarget != null) {
            // The target's answer is ignored here; it keeps the gesture until the gesture ends.
            send(touchTarget, event);
            // The target is dropped at the end, so the next ACTION_DOWN starts the search again.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                touchTarget = null;
        }
        return true;
    }
}
