/*
 * Checks the actions that the layers panel applies to several chosen objects at once. Before each
 * test a sticker and a text are added, the panel is opened, selection mode is turned on, both rows
 * are chosen and the actions menu is opened. Each test then picks a menu item by its label text
 * through Ui.menuItem, works the panel that opens, and asserts that both objects changed alike,
 * and for some actions that one undo or a cancel restores both.
 */
package jalsaro.pixellab.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jalsaro.pixellab.EditorTest;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapePanelsTest;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.TextTest;
import jalsaro.pixellab.Ui;
import jalsaro.pixellab.Wait;
import jalsaro.pixellab.controls.SegmentedSelector;
import jalsaro.pixellab.controls.widgets.SeekArc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The actions on several objects chosen in the layers panel's selection mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MultipleTest {
    /**
     * Set anew by chooseTwo before every test, so no test sees another's edits.
     */
    MainActivity a;
    ShapeComponent s;
    TextComponent t;

    @Before
    public void chooseTwo() throws Exception {
        a = Ui.editor();
        s = EditorTest.addSticker(a);
        t = TextTest.addText(a, "Hi");
        a.findViewById(R.id.topbar_layers).performClick();
        final LayersHolder holder = a.findViewById(R.id.layers_holder);
        Wait.until(() -> holder.getChildCount() == 2 && holder.getChildAt(0).getWidth() > 0);
        a.findViewById(R.id.layers_select).performClick();
        // In selection mode a tap on a row's buttons area chooses it; the assertion below proves
        // both rows were taken.
        for (int i = 0; i < 2; i++) LayersPanelTest.tap((LayerObject) holder.getChildAt(i), ((LayerObject) holder.getChildAt(i)).buttonsArea);
        assertEquals(2, holder.getSelectedReferences().size());
        // Opens the menu whose items the tests find by text, newest window first.
        a.findViewById(R.id.layers_actions).performClick();
    }

    @Test
    public void rotateTogetherAndUndoOnce() throws Exception {
        Ui.menuItem(a.getString(R.string.opt_rotate));
        SeekArc arc = ShapePanelsTest.nth(a, SeekArc.class, 0);
        // A tap at the arc's bottom middle turns both objects to -180.
        Ui.tap(arc, arc.getWidth() / 2f, arc.getHeight());
        assertEquals(-180, s.angle);
        assertEquals(-180, t.angle);
        ShapePanelsTest.done(a);
        // A single undo brings both angles back to 0, so the rotation of two objects was recorded
        // as one step.
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(0, s.angle);
        assertEquals(0, t.angle);
    }

    @Test
    public void aCancelledRotateLeavesNoStep() throws Exception {
        // Counts the history steps before rotating, so the check after cancel can show that no
        // step was added.
        int steps = a.history.getCount();
        Ui.menuItem(a.getString(R.string.opt_rotate));
        SeekArc arc = ShapePanelsTest.nth(a, SeekArc.class, 0);
        Ui.tap(arc, arc.getWidth() / 2f, arc.getHeight());
        a.findViewById(R.id.option_edit_cancel).performClick();
        assertEquals(0, s.angle);
        assertEquals(0, t.angle);
        assertEquals(steps, a.history.getCount());
    }

    @Test
    public void scaleTogether() throws Exception {
        float w = s.getShapeWidth(), size = t.getTextSize();
        Ui.menuItem(a.getString(R.string.opt_size));
        ShapePanelsTest.slide(a, 0, 10);
        // Both the sticker's width and the text size end at half their starting value, within half
        // a unit, so one slide scales both by the same factor.
        assertEquals(w * 0.5f, s.getShapeWidth(), 0.5f);
        assertEquals(size * 0.5f, t.getTextSize(), 0.5f);
    }

    @Test
    public void lockTogether() throws Exception {
        Ui.menuItem(a.getString(R.string.label_lock));
        assertTrue(s.isLocked() && t.isLocked());
        // One undo unlocks both, so locking the pair is a single step.
        a.findViewById(R.id.topbar_undo).performClick();
        assertTrue(!s.isLocked() && !t.isLocked());
    }

    @Test
    public void hideTogether() throws Exception {
        Ui.menuItem(a.getString(R.string.label_hide));
        assertTrue(s.isHidden() && t.isHidden());
    }

    @Test
    public void moveTogether() throws Exception {
        float sx = s.getX(), tx = t.getX();
        Ui.menuItem(a.getString(R.string.opt_position));
        ShapePanelsTest.slide(a, 0, 12);
        // Both objects move right by the same 12 units, within 0.01.
        assertEquals(sx + 12, s.getX(), 0.01f);
        assertEquals(tx + 12, t.getX(), 0.01f);
    }

    @Test
    public void alignTogether() throws Exception {
        Ui.menuItem(a.getString(R.string.opt_align_canvas));
        SegmentedSelector h = ShapePanelsTest.nth(a, SegmentedSelector.class, 0);
        // A tap 4 pixels from the left of the first selector puts both objects at x 0.
        Ui.tap(h, 4, h.getHeight() / 2f);
        assertEquals(0, s.getX(), 0.01f);
        assertEquals(0, t.getX(), 0.01f);
    }
}
