/*
 * Hosts an editable set of Bezier paths that the user builds and reshapes by touch, either as free
 * shapes or as a mask over a shape or text object. Touch input is rotated into the masked object's
 * frame, and then, depending on the current mode, adds points, drags one point or moves a whole
 * path. Selection is held inside each path object and found by scanning the list. Tool-panel
 * callbacks act on the selected path and report back through OnBezierPanelAction. Path edits are
 * pushed to the masked object immediately, or once at finger-up when they happen during a move
 * gesture.
 */
package jalsaro.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.ZoomWidget;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.widgets.BezierTools;
import jalsaro.pixellab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;

public class BezierPanel extends View implements customBezier.OnBezierListener, BezierTools.OnBezierToolsAction, ZoomWidget.OnZoomListener {

    /**
     * Step size in pixels for staggering new paths: default presets shift by it, copies shift by
     * twice it, and mask presets shift by it times maskOffsetCounter.
     */
    float defaultOffset = commonFuncs.dpToPx(5);
    /**
     * Set only by initiateMaskMode and cleared by clearMe; while true, removeSelected does nothing
     * on a path with fewer than 3 points.
     */
    boolean maskMode = false;
    /**
     * Recomputed on every touch event; pathChanged reads it to delay the mask update until the
     * gesture ends.
     */
    boolean isMotionMove = false;

    //rotation of the masked object, applied while drawing and touching
    float objectAngle = 0f;
    /**
     * Centre of the masked object, used as the pivot when drawing rotates the canvas and when
     * touch points are rotated back.
     */
    PointF objectPivot = new PointF();
    ShapeComponent shapeReference;
    TextComponent textReference;
    /**
     * When true, onDraw draws only the paths and skips the point handles; getBitmapFromBezierPanel
     * switches it on only for its own draw call.
     */
    private boolean renderMode = false;
    /**
     * Current zoom factor, passed to point hit-testing and handle drawing.
     */
    float zoomF = 1f;
    /**
     * Shape whose stored bezier data seeds startNewDefault(true); clearMe calls unhideTemp on it
     * and drops it.
     */
    public ShapeComponent editShapeReference = null;

    /**
     * Touch behaviour on ACTION_DOWN: addP appends a point (or starts a new path), dragP picks and
     * drags the nearest point, moveB drags a whole path and may switch the selection to another
     * path.
     */
    public enum BezierMode {
        addP,
        dragP,
        moveB
    }

    BezierMode currMode = BezierMode.addP;

    OnBezierPanelAction listener = null;

    /**
     * A path counts as selected when its selected field is non-null; lookups take the first such
     * path in list order.
     */
    public ArrayList<customBezier> customBeziers = new ArrayList<>();

    //Coords
    float prevX = 0f, prevY = 0f, dx = 0f, dy = 0f;

    //drawing tools
    Paint pntBezier = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntBezierSelected;

    public BezierPanel(Context con) {
        super(con);
        pntBezier.setColor(Color.WHITE);
        pntBezier.setStrokeWidth(commonFuncs.dpToPx(1));
        pntBezier.setStyle(Paint.Style.STROKE);

        pntBezierSelected = new Paint(pntBezier);
        pntBezierSelected.setColor(Color.BLACK);

        // Software layer, so drawing runs through the software renderer rather than the hardware
        // one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    //renders the panel into a bitmap at the given scale
    public Bitmap getBitmapFromBezierPanel(int scale) {
        Rect cropRect = new Rect(0, 0, getWidth(), getHeight());
        Bitmap source = Bitmap.createBitmap(cropRect.width() * scale, cropRect.height() * scale, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(source);
        cv.scale(scale, scale);
        cv.translate(cropRect.left * -1, cropRect.top * -1);
        //draw without the control points
        toggleRenderMode(true);
        draw(cv);
        toggleRenderMode(false);
        return source;
    }

    /**
     * Enters mask mode for one object and returns early if both arguments are null. If both are
     * given, angle and pivot end up taken from the text, because it is handled second, while
     * bounds and saved mask data come from the shape.
     */
    public void initiateMaskMode(TextComponent text, ShapeComponent shape) {
        if (text == null && shape == null) return;

        objectAngle = 0f;
        objectPivot.set(0, 0);
        setVisibility(VISIBLE);

        shapeReference = shape;
        textReference = text;
        if (shape != null) {
            shape.tempDisableRotations(false, true, true);
            objectAngle = shapeReference.angle;
            // Pivot is the object centre, for example x 100 and width 40 give pivot x 120.
            objectPivot.set(shape.getX() + shape.width_f * 0.5f, shape.getY() + shape.height_f * 0.5f);
        }
        if (text != null) {
            text.tempDisableRotations(false, true, true);
            objectAngle = text.angle;
            objectPivot.set(text.getX() + text.textWidth * 0.5f, text.getY() + text.textHeight * 0.5f);
        }

        currMode = BezierMode.dragP;
        maskMode = true;

        // Rect that saved mask coordinates are rescaled into, so a mask saved at one size follows
        // the object's current bounds.
        RectF usedRect = shape != null ? shape.getBoundsRect() : text.getBoundsRect();
        Bundle sourceBundle = shape != null ? shape.bezierMaskBundle : text.bezierMaskBundle;
        // Falls back to a default mask when nothing usable was saved. A usable bundle needs the
        // BcR2 source rect plus at least one more entry.
        if (sourceBundle == null || sourceBundle.getStringArrayList("BcR2") == null || sourceBundle.size() < 2)
            startNewDefaultForMask(usedRect);
        else {
            RectF sourceRect = commonFuncs.arrToRectF(sourceBundle.getStringArrayList("BcR2"));
            // Every key other than BcR2 and the style keys ending in st holds one path; no style
            // is passed, so addFromStringArrayList applies the mask style.
            for (String key : sourceBundle.keySet()) {
                if (!"BcR2".equals(key) && !key.endsWith("st"))
                    addFromStringArrayList(sourceBundle.getStringArrayList(key), sourceRect, usedRect, null);
            }
        }
        // New paths are added through startEmpty, so the first one is selected explicitly
        // afterwards.
        if (!customBeziers.isEmpty()) selectBezier(customBeziers.get(0));
    }

    /**
     * Resets rotation and shows the panel. The default path is posted to run later on the UI
     * thread, because startNewDefault reads getWidth and getHeight.
     */
    public void initiate() {
        objectAngle = 0f;
        objectPivot.set(0, 0);
        setVisibility(VISIBLE);
        this.post(new Runnable() {
            @Override
            public void run() {
                startNewDefault(true);
            }
        });
    }

    public void toggleRenderMode(boolean mode) {
        renderMode = mode;
    }

    @Override
    public void zoomChanged(float newZoom) {
        zoomF = newZoom;
        invalidate();
    }

    public void prepareEdit(ShapeComponent shape) {
        editShapeReference = shape;
    }

    /**
     * Clears all paths, the mode, the listener and the mask state. Objects put into a temporary
     * state by initiateMaskMode or prepareEdit get restoreRotations or unhideTemp before their
     * references are dropped. maskOffsetCounter goes back to 0, so the next mask preset starts
     * unshifted.
     */
    public void clearMe() {
        customBeziers.clear();
        maskOffsetCounter = 0;
        currMode = BezierMode.addP;
        maskMode = false;
        listener = null;
        //restore any objects reference
        if (textReference != null) textReference.restoreRotations();
        if (shapeReference != null) shapeReference.restoreRotations();

        shapeReference = null;
        textReference = null;

        if (editShapeReference != null) editShapeReference.unhideTemp();
        editShapeReference = null;
        objectAngle = 0f;
        objectPivot.set(0, 0);
    }

    public void restoreOptions() {
        clearMe();
    }

    public void setListener(OnBezierPanelAction listener) {
        this.listener = listener;
    }

    private customBezier getSelectedBezier() {
        return getSelectedBezierAndDo(null);
    }

    interface SelectedBezierAction {
        void doOnBezier(customBezier bz);
    }

    /**
     * Returns the first path with a non-null selected field, or null. The action runs only when a
     * path was found.
     */
    private customBezier getSelectedBezierAndDo(SelectedBezierAction action) {
        customBezier target = null;
        for (customBezier b : customBeziers)
            if (b.selected != null) {
                target = b;
                break;
            }
        if (target != null && action != null) action.doOnBezier(target);
        return target;
    }

    /**
     * Does nothing in three cases: there is no selection, a mask path has fewer than 3 points, or
     * the only path has fewer than 2 actions. It first tries to delete the selected node. If the
     * path reports no node was removed, the whole path is dropped and the last remaining path
     * becomes selected.
     */
    public void removeSelected() {
        customBezier selectedBezier = getSelectedBezier();
        if (selectedBezier == null) return;//cancel operation early
        if (maskMode && selectedBezier.getCount() < 3) return;//not attempting to delete more
        if (customBeziers.size() < 2 && selectedBezier.actions.count() < 2) return;
        //1st try to remove node
        boolean deleteHasDone = selectedBezier.removeSelected();
        if (!deleteHasDone) {
            customBeziers.remove(selectedBezier);
            if (!customBeziers.isEmpty()) selectBezier(customBeziers.get(customBeziers.size() - 1));
            notifySelectionChanged();
            invalidate();
        }
    }

    public void addAfterSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.addPointAfterSelected();
            }
        });
    }

    public boolean isCurrBezierClosed() {
        customBezier selectedBezier = getSelectedBezier();
        return selectedBezier != null && selectedBezier.closedContour;
    }

    public void defaultOnSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                // Resets the selected path to the default preset, centred in the view and sized
                // from the view width.
                bz.doDefaultPreset(new PointF(getWidth() * 0.5f, getHeight() * 0.5f), getWidth());
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rotating the canvas by the object's angle draws the paths in the masked object's frame;
        // onTouchEvent applies the inverse rotation to touches so hits line up.
        if (objectAngle != 0) {
            canvas.save();
            canvas.rotate(objectAngle, objectPivot.x, objectPivot.y);
        }
        for (customBezier b : customBeziers) {
            b.drawPath(canvas);
            // Point handles are drawn in two passes, with the third argument false and then true,
            // so the second pass paints over the first.
            if (!renderMode)
                b.drawPathPoints(canvas, currMode == BezierMode.dragP, false, zoomF);
            if (!renderMode)
                b.drawPathPoints(canvas, currMode == BezierMode.dragP, true, zoomF);
        }
        if (objectAngle != 0) {
            canvas.restore();
        }
    }

    /**
     * Clears selection on every other path and calls selectMe on the given one, leaving exactly
     * one selected if it is in the list.
     */
    void selectBezier(customBezier selection) {
        for (customBezier b : customBeziers)
            if (b != selection)
                b.selected = null;
            else
                b.selectMe();
    }

    /**
     * Reused for each touch, but replaced by the PointF returned from rotateAroundDegrees when the
     * object is rotated.
     */
    PointF fingerPos = new PointF();

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        isMotionMove = me.getActionMasked() == MotionEvent.ACTION_MOVE;
        fingerPos.set(me.getX(), me.getY());
        // Rotating by minus the object angle undoes the canvas rotation used in onDraw, so
        // coordinates are in the same frame as the path points.
        if (objectAngle != 0f)
            fingerPos = commonFuncs.rotateAroundDegrees(fingerPos, objectPivot, objectAngle * -1f);

        float x = fingerPos.x, y = fingerPos.y;
        // An empty panel gets a new path at the first touch, so a selected path normally exists
        // below.
        if (customBeziers.isEmpty())
            startNew(x, y);

        customBezier selectedBezier = getSelectedBezier();
        if (selectedBezier == null) return true;

        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Hit-tests paths in list order. The first path other than the current one whose
                // selectPoint returns true takes over the selection and the listener gets its
                // index. Otherwise the current path stays and is dragged whole.
                if (currMode == BezierMode.moveB) {
                    customBezier foundSelected = selectedBezier;
                    for (customBezier b : customBeziers)
                        if (b.selectPoint(x, y, zoomF) && b != foundSelected) {
                            selectedBezier.selected = null;
                            //customBezier swap done
                            if (listener != null)
                                listener.selectionChanged(customBeziers.indexOf(b));
                            foundSelected = b;
                            //break loop after finding new bezier;
                            break;
                        }
                    foundSelected.setDragWhole();

                } else if (currMode == BezierMode.dragP) {
                    // Picks the point under the finger and makes it the drag target, then reports
                    // counts and state to the tool panel.
                    selectedBezier.selectPoint(x, y, zoomF);
                    selectedBezier.setDragTarget(x, y, zoomF);
                    reportActionability();
                } else {
                    // When the selected path refuses the new point, a new path is started at the
                    // touch instead.
                    if (selectedBezier.addPointLast(new PointF(x, y)))
                        reportActionability();
                    else
                        startNew(x, y);

                    // Looked up again because startNew may have changed which path is selected;
                    // the new last point then follows the finger.
                    getSelectedBezier().setDragTarget(customBezier.DragTarget.currP);
                }

                // Resets the reference point so the first move delta is measured from this touch.
                prevX = x;
                prevY = y;
                dx = 0;
                dy = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are per event, for example prevX 100 and x 104 give dx 4, and are applied
                // incrementally to the drag target.
                dx = x - prevX;
                dy = y - prevY;
                prevX = x;
                prevY = y;
                selectedBezier.dragCurrent(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Moves the view back to the origin.
                setX(0);
                setY(0);
                selectedBezier.resetDragTarget();
                MainActivity.helperClass.motionActionUp();
                // Flushes a mask update that pathChanged put off during the move.
                if (needNotifyMaskedObject) notifyMaskedObject();
                break;
        }
        return true;
    }

    /**
     * Returns null when there are no paths. Otherwise path i is stored under the key "i" and, with
     * useStyle, its style under "ist", which is the naming the loaders in this class skip or look
     * up.
     */
    public Bundle pathsToBundle(boolean useStyle) {
        if (customBeziers == null || customBeziers.isEmpty()) return null;
        Bundle result = new Bundle(customBeziers.size());
        int bezierIndex = 0;
        for (customBezier bz : customBeziers) {
            ArrayList<String> dataAsStringList = new ArrayList<>();
            bz.addToArrayList(dataAsStringList, useStyle);
            if (useStyle) result.putBundle(String.valueOf(bezierIndex) + "st", bz.styleToBundle());
            result.putStringArrayList(String.valueOf(bezierIndex++), dataAsStringList);
        }
        return result;
    }

    /**
     * Deselects every existing path before appending the new one.
     */
    private customBezier startEmpty() {
        for (customBezier c : customBeziers) c.selected = null;
        customBezier result = new customBezier(this);
        customBeziers.add(result);
        return result;
    }

    private void startNew(float x, float y) {
        startEmpty().addPointLast(new PointF(x, y));
        notifySelectionChanged();
    }

    /**
     * With checkTransforms and saved shape data, rebuilds the paths scaled into the container
     * rect, selects the first and tells the listener to switch to dragP. Otherwise it adds one
     * default path at a point no existing default path occupies.
     */
    public void startNewDefault(boolean checkTransforms) {
        if (checkTransforms && editShapeReference != null && editShapeReference.bezierShapeBundle != null) {
            RectF startRect = new RectF(0, 0, MainActivity.helperClass.getContainerWidth(), MainActivity.helperClass.getContainerHeight());
            Bundle sourceBundle = editShapeReference.bezierShapeBundle;
            if (sourceBundle != null && sourceBundle.getStringArrayList("BcR2") != null && sourceBundle.size() >= 2) {
                RectF sourceRect = commonFuncs.arrToRectF(sourceBundle.getStringArrayList("BcR2"));
                for (String key : sourceBundle.keySet()) {
                    if (!"BcR2".equals(key) && !key.endsWith("st"))
                        addFromStringArrayList(sourceBundle.getStringArrayList(key), sourceRect, startRect, sourceBundle.getBundle(key + "st"));
                }
                if (!customBeziers.isEmpty()) selectBezier(customBeziers.get(0));

                if (listener != null) listener.updateMode(BezierMode.dragP);
                notifySelectionChanged();
                return;
            }
        }

        int w = getWidth();
        int h = getHeight();

        boolean isPointOkay = false;
        int maxIterations = 100;
        PointF startPoint = new PointF((float) w * 0.5f, (float) h * 0.5f);
        // Up to 100 tries, each shifting the start by one offset in x and three in y, wrapped by
        // the view size. With a 1000x800 view and a 15 px offset, (500,400) becomes (515,445).
        // After 100 tries the last point is used anyway.
        while (maxIterations-- > 0 && !isPointOkay) {
            isPointOkay = true;
            for (customBezier c : customBeziers) {
                if (c.isStillDefault(startPoint, w)) {
                    isPointOkay = false;
                    //intersects
                    startPoint.set((startPoint.x + defaultOffset) % getWidth(), (startPoint.y + defaultOffset * 3) % getHeight());
                    break;
                }
            }
        }
        startEmpty().doDefaultPreset(startPoint, w);
        notifySelectionChanged();
    }

    /**
     * Ignores null or invalid rects. Points are shifted by minus the source origin, scaled by the
     * target/source size ratios and placed at the target origin; for example a 200x100 source into
     * a 400x200 target scales both axes by 2. A missing style gets the mask style.
     */
    public void addFromStringArrayList(ArrayList<String> dataAsString, RectF sourceRect, RectF targetRect, Bundle style) {
        if (dataAsString == null || sourceRect == null || targetRect == null)
            return;
        if (!commonFuncs.isValidRect(sourceRect) || !commonFuncs.isValidRect(targetRect)) return;
        customBezier newBezier = startEmpty();
        if (style != null)
            newBezier.setStyleFromBundle(style);
        else newBezier.setStyleForMask();
        newBezier.dataFromStringArrayList(dataAsString, -sourceRect.left, -sourceRect.top, targetRect.left, targetRect.top, (targetRect.width() / sourceRect.width()), (targetRect.height() / sourceRect.height()));
        notifySelectionChanged();
    }

    /**
     * Counts mask presets since the last clearMe; each new preset is shifted one more
     * defaultOffset than the previous.
     */
    int maskOffsetCounter = 0;

    public void startNewDefaultForMask(RectF boundsRect) {
        if (boundsRect == null) return;
        startEmpty().setStyleForMask().doDefaultPresetMask(boundsRect, defaultOffset * (maskOffsetCounter++));
        notifySelectionChanged();
    }

    ArrayList<Path> getAllPaths() {
        ArrayList<Path> result = new ArrayList<>(customBeziers.size());
        for (customBezier c : customBeziers)
            result.add(c.getPath());
        return result;
    }

    /**
     * Sends the full set of paths to the masked shape or text and clears the pending flag.
     */
    private void notifyMaskedObject() {
        if (shapeReference != null) shapeReference.setBezierMaskPath(getAllPaths());
        if (textReference != null) textReference.setBezierMaskPath(getAllPaths());
        needNotifyMaskedObject = false;
    }

    boolean needNotifyMaskedObject = false;

    /**
     * Called by a path on each change. During ACTION_MOVE the mask update is only flagged, so the
     * masked object is rebuilt once at ACTION_UP or ACTION_CANCEL instead of on every move event.
     */
    @Override
    public void pathChanged(customBezier who) {
        invalidate();
        if (isMotionMove) needNotifyMaskedObject = true;
        else notifyMaskedObject();
    }

    public void notifySelectionChanged() {
        customBezier target = getSelectedBezier();
        if (listener != null && target != null)
            listener.selectionChanged(customBeziers.indexOf(target));
        invalidate();
    }

    /**
     * In mask mode the new path is a mask preset inside the object's bounds; otherwise a default
     * preset, skipping the saved edit-shape data.
     */
    @Override
    public void addNew() {
        if (maskMode && (shapeReference != null || textReference != null))
            startNewDefaultForMask(shapeReference != null ? shapeReference.getBoundsRect() : textReference.getBoundsRect());
        else
            startNewDefault(false);
    }

    @Override
    public void copySelected() {
        customBezier target = getSelectedBezier();
        if (target == null) return;
        // Clone is offset by twice defaultOffset, becomes the only selected path and is appended
        // at the end of the list.
        customBezier clone = target.copy(this, defaultOffset * 2f);
        getSelectedBezier().selected = null;
        clone.selectMe();
        customBeziers.add(clone);
        clone.updatePath();
        notifySelectionChanged();
    }

    @Override
    public void selectPrevBezier() {
        boolean changed = false;
        // The loop stops at index 1, so with the first path selected nothing changes; there is no
        // wrap-around.
        for (int i = customBeziers.size() - 1; i > 0; i--)
            if (customBeziers.get(i).selected != null) {
                changed = true;
                customBeziers.get(i).selected = null;
                customBeziers.get(i - 1).selectMe();
                break;
            }
        if (changed) notifySelectionChanged();
    }

    @Override
    public void selectNextBezier() {
        boolean changed = false;
        // The loop stops before the last index, so with the last path selected nothing changes.
        for (int i = 0; i < customBeziers.size() - 1; i++)
            if (customBeziers.get(i).selected != null) {
                changed = true;
                customBeziers.get(i).selected = null;
                customBeziers.get(i + 1).selectMe();
                break;
            }
        if (changed) notifySelectionChanged();
    }

    @Override
    public void removeSelectedBezier() {
        // At least one path is always kept.
        if (customBeziers.size() < 2) return;
        int removedIndex = customBeziers.indexOf(getSelectedBezier());
        if (removedIndex == -1) return;
        //select the previous bezier, or the next one when removing the first
        int newSelection = removedIndex - 1;
        if (newSelection < 0)
            newSelection = Math.min(customBeziers.size() - 1, removedIndex + 1);
        customBeziers.get(newSelection).selectMe();
        customBeziers.remove(removedIndex);
        notifySelectionChanged();
        // The mask is refreshed right away, because removal does not go through pathChanged.
        notifyMaskedObject();
    }

    @Override
    public void setCurrMode(BezierMode newMode) {
        currMode = newMode;
        reportActionability();
        invalidate();
    }

    @Override
    public void removeSelectedPoint() {
        removeSelected();
        reportActionability();
    }

    @Override
    public void divideNext() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.addPointAfterSelected();
            }
        });
    }

    /**
     * Tells the tool panel the node count, whether the tail node is selected, whether the path is
     * closed and whether the panel is in moveB mode, so it can enable or disable its buttons.
     */
    void reportActionability() {
        customBezier target = getSelectedBezier();
        if (listener != null && target != null)
            listener.pathChanged(target.getCount(), target.selected == target.actions.tail, target.closedContour, currMode == BezierMode.moveB);
    }

    @Override
    public void closeSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.close(true);
            }
        });
        reportActionability();
        notifySelectionChanged();
    }

    @Override
    public void openSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.close(false);
            }
        });
        reportActionability();
        notifySelectionChanged();
    }

    @Override
    public void setFillOpacity(final int op) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.fillAlpha = op;
                invalidate();
            }
        });
    }

    @Override
    public void setFill(final int type, final int color, final GradientMaker.GradientFill gradient) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                if (type == unifiedColor_selector.TYPE_COLOR) bz.fillAlpha = Color.alpha(color);
                else bz.fillAlpha = 255;
                bz.getFillOptions().setFill_color(color);
                bz.getFillOptions().setFill_gradient(gradient);
                bz.getFillOptions().setFill_type(type);
                invalidate();
            }
        });
    }

    @Override
    public void setStrokeWidth(final int width) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.getFillOptions().setStroke_width(width);
                bz.updatedGeometry = true;
                invalidate();
            }
        });
    }

    @Override
    public void setStrokeOpacity(final int op) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.strokeAlpha = op;
                invalidate();
            }
        });
    }

    @Override
    public void setStroke(final int type, final int color, final GradientMaker.GradientFill gradient) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                if (type == unifiedColor_selector.TYPE_COLOR) bz.strokeAlpha = Color.alpha(color);
                else
                    bz.strokeAlpha = 255;
                bz.getFillOptions().setStroke_color(color);
                bz.getFillOptions().setStroke_gradient(gradient);
                bz.getFillOptions().setStroke_type(type);
                invalidate();
            }
        });
    }

    @Override
    public void setStrokeCap(final Paint.Cap cap) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.getFillOptions().setStroke_cap(cap);
                invalidate();
            }
        });
    }

    @Override
    public void scaleBezier(final int percent) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.scale(percent);
            }
        });
    }

    @Override
    public void rotateBezier(final int angle) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier bz) {
                bz.rotate(angle);
            }
        });
    }

    @Override
    public void commitTransform(boolean resetAfterCommit) {
        for (customBezier bz : customBeziers)
            bz.commitTransforms(resetAfterCommit);
    }

    /**
     * Callbacks to the tool panel: a new selected index, a forced mode change, and the button
     * state sent by reportActionability.
     */
    public interface OnBezierPanelAction {
        void selectionChanged(int index);

        void updateMode(BezierMode newMode);

        void pathChanged(int nodesCount, boolean lastSelected, boolean isClosed, boolean editingBezier);
    }
}
