/*
 * Robolectric tests of the editor canvas: adding a sticker from the shapes tab, moving, scaling
 * and rotating it by touch, selecting it, and copying, restacking and deleting it. Objects,
 * background and history must also survive activity recreation, and topbar_undo is checked after
 * most changes. The static helpers addSticker, tile and find are shared with other test classes,
 * which use addSticker to get a selected sticker to work on.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.controls.widgets.preset_ui;
import jalsaro.pixellab.controls.widgets.presets_holder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static jalsaro.pixellab.appActionConstants.*;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    MainActivity a;

    @Before
    public void start() throws Exception {
        a = Ui.editor();
    }

    /**
     * Adds a sticker from the shapes tab, as a user does: stickers, the first tile, done.
     */
    public static ShapeComponent addSticker(MainActivity a) throws Exception {
        Ui.tab(a, R.id.shapeTabButton);
        // A tap near the top-left corner of the canvas, where the tap test shows that nothing gets
        // selected, comes before the sticker option is chosen.
        Ui.tap(a.textContain, 1, 1);
        Ui.option(a, ACTION_SHAPE_STICKER_ADD);
        // The tiles can lack their picture at first, so this polls until tile() finds one whose
        // image is shown.
        Wait.until(() -> tile(a) != null);
        tile(a).findViewById(R.id.preset_clickable).performClick();
        a.findViewById(R.id.option_edit_done).performClick();
        Wait.until(() -> true);
        // The sticker just added is the current shape, and that shape is what gets returned.
        return a.textContain.getCurrentShape();
    }

    /**
     * Returns the first preset_ui inside the first presets_holder of controls_layout. It returns
     * null while either is missing or while the tile's preset_imageShow is hidden or has no
     * drawable, and that null keeps Wait.until in addSticker polling.
     */
    static preset_ui tile(MainActivity a) {
        View holder = find(a.findViewById(R.id.controls_layout), presets_holder.class);
        if (holder == null) return null;
        preset_ui tile = find(holder, preset_ui.class);
        return tile != null && tile.findViewById(R.id.preset_imageShow).getVisibility() == View.VISIBLE
                && ((android.widget.ImageView) tile.findViewById(R.id.preset_imageShow)).getDrawable() != null ? tile : null;
    }

    /**
     * Depth-first search in child order that returns v itself when it matches, otherwise the first
     * match among its descendants; a null view or no match gives null, and the unchecked cast is
     * guarded by isInstance.
     */
    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> c) {
        if (v == null) return null;
        if (c.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T f = find(((android.view.ViewGroup) v).getChildAt(i), c);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void startsWithAWhiteSquareCanvasAndTheTabs() {
        assertEquals(a.textContain.getWidth(), a.textContain.getHeight());
        assertTrue(a.findViewById(R.id.viewpager).isShown());
        // Undo starts disabled because nothing has been recorded yet.
        assertFalse(a.findViewById(R.id.topbar_undo).isEnabled());
    }

    @Test
    public void aStickerIsAddedAndOneUndoTakesItBack() throws Exception {
        ShapeComponent s = addSticker(a);
        assertNotNull(s);
        assertFalse(s.isEmptySticker());
        assertTrue(s.getImageSource().getPath().startsWith("stickers/"));
        assertTrue(a.findViewById(R.id.topbar_undo).isEnabled());
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(0, a.textContain.getChildCount());
        // One undo both removes the sticker and empties the history, so adding it counted as a
        // single step.
        assertFalse(a.history.hasHistory());
    }

    @Test
    public void aStickerPanelClosedWithoutATileLeavesNoShapeAndNoStep() throws Exception {
        Ui.tab(a, R.id.shapeTabButton);
        // Done and cancel are tried in turn, each after reopening the sticker panel, and neither
        // may add a child or a history step.
        for (int button : new int[]{R.id.option_edit_done, R.id.option_edit_cancel}) {
            Ui.option(a, ACTION_SHAPE_STICKER_ADD);
            a.findViewById(button).performClick();
            Wait.until(() -> true);
            assertEquals(0, a.textContain.getChildCount());
            assertFalse(a.history.hasHistory());
        }
    }

    @Test
    public void aShapeIsMovedRotatedAndScaledByTouchAndEachStepUndone() throws Exception {
        ShapeComponent s = addSticker(a);
        // w stands for the height too, so the drags aim at the centre and the corner of a square
        // sticker.
        float x = s.getX(), y = s.getY(), w = s.width_f;
        // move by the body
        Ui.drag(a.textContain, x + w / 2, y + w / 2, x + w / 2 + 20, y + w / 2 + 30, x + w / 2 + 40, y + w / 2 + 30);
        assertEquals(x + 40, s.getX(), 0.5f);
        assertEquals(y + 30, s.getY(), 0.5f);
        // scale by the corner handle
        float nx = s.getX(), ny = s.getY();
        // Starting on the bottom-right corner and ending at 1.5w from the top-left should make the
        // new width 1.5w, within a pixel.
        Ui.drag(a.textContain, nx + w, ny + w, nx + w * 1.25f, ny + w * 1.25f, nx + w * 1.5f, ny + w * 1.5f);
        assertEquals(w * 1.5f, s.width_f, 1f);
        // rotate by the handle under the left corner, a quarter turn around the centre
        float cx = s.getX() + s.width_f / 2, cy = s.getY() + s.height_f / 2;
        float hx = s.getX() - 3, hy = s.getY() + s.height_f + 3;
        // The path sweeps from the handle round the centre; only a non-zero angle is asserted, so
        // the end point needs no precision.
        Ui.drag(a.textContain, hx, hy, cx + (cx - hx) * 0.3f, cy - (hy - cy), cx + (hy - cy), cy + (cx - hx) * 0 - (hy - cy));
        assertTrue(s.angle != 0);

        // Three undos take the gestures back newest first, rotation, then size, then place, so
        // each drag must have recorded exactly one step.
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(0, s.angle);
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(w, s.width_f, 0.5f);
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(x, s.getX(), 1f);
    }

    @Test
    public void aTapOnEmptyCanvasDeselectsAndATapOnAShapeSelectsIt() throws Exception {
        ShapeComponent s = addSticker(a);
        Ui.tap(a.textContain, 2, 2);
        assertNull(a.textContain.getCurrentShape());
        assertFalse(s.isSelected());
        Ui.tap(a.textContain, s.getX() + s.width_f / 2, s.getY() + s.height_f / 2);
        assertEquals(s, a.textContain.getCurrentShape());
        assertTrue(a.findViewById(R.id.shape_selected).isShown());
    }

    @Test
    public void objectsBackgroundAndHistorySurviveRecreation() throws Exception {
        // This test needs its own controller because it calls recreate() on it; the activity from
        // @Before is not used.
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = Ui.laidOut(c);
        ShapeComponent s = addSticker(first);
        first.usedImage.setAsColor(android.graphics.Color.YELLOW);
        String path = s.getImageSource().getPath();
        c.recreate();
        MainActivity second = c.get();
        // After recreate the controller holds a new activity, and this waits until that activity's
        // canvas has its one restored sticker.
        Wait.until(() -> second.textContain.getChildCount() == 1);
        assertEquals(path, ((ShapeComponent) second.textContain.getChildAt(0)).getImageSource().getPath());
        assertEquals(android.graphics.Color.YELLOW, second.usedImage.getCurrColor());
        // The history comes back too: an undo on the new activity still removes the restored
        // sticker.
        assertTrue(second.history.hasHistory());
        second.findViewById(R.id.topbar_undo).performClick();
        assertEquals(0, second.textContain.getChildCount());
    }

    @Test
    public void shapeCopyFrontBackAndDeleteWithUndo() throws Exception {
        ShapeComponent first = addSticker(a);
        Ui.option(a, ACTION_SHAPE_COPY);
        ShapeComponent copy = a.textContain.getCurrentShape();
        assertTrue(copy != first && !copy.reference.equals(first.reference));
        assertEquals(1, a.textContain.indexOfChild(copy));

        Ui.option(a, ACTION_SHAPE_TO_BACK);
        assertEquals(0, a.textContain.indexOfChild(copy));
        Ui.option(a, ACTION_SHAPE_TO_FRONT);
        assertEquals(1, a.textContain.indexOfChild(copy));

        Ui.option(a, ACTION_SHAPE_DELETE);
        assertEquals(1, a.textContain.getChildCount());
        assertNull(a.textContain.getShapeByRef(copy.reference));
        a.findViewById(R.id.topbar_undo).performClick();
        // The first undo brings the deleted copy back, and the second takes back the copying
        // itself, leaving only the original.
        assertEquals(2, a.textContain.getChildCount());
        assertNotNull(a.textContain.getShapeByRef(copy.reference));
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(1, a.textContain.getChildCount());
    }
}
