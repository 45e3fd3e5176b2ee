/*
 * Drives the layers panel as a user would and checks that each tap or drag changes the canvas
 * objects its row stands for. Two stickers are added and the panel opened; rows are then found by
 * the shape they reference, and taps land at the centre of a row's named area (content, hide,
 * lock, drag, delete, buttons). After a reorder, selection or delete, rows are looked up again
 * with row instead of reusing the earlier references.
 */
package jalsaro.pixellab.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jalsaro.pixellab.EditorTest;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.Ui;
import jalsaro.pixellab.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LayersPanelTest {

    static void tap(LayerObject row, android.graphics.RectF area) {
        Ui.tap(row, area.centerX(), area.centerY());
    }

    @Test
    public void rowsSelectHideLockReorderAndDeleteObjects() throws Exception {
        MainActivity a = Ui.editor();
        ShapeComponent bottom = EditorTest.addSticker(a);
        ShapeComponent top = EditorTest.addSticker(a);
        a.findViewById(R.id.topbar_layers).performClick();
        final LayersHolder holder = a.findViewById(R.id.layers_holder);
        // Waits for both rows and a laid-out first row, since the tap areas are only worth aiming
        // at once rows have a size.
        Wait.until(() -> holder.getChildCount() == 2 && holder.getChildAt(0).getWidth() > 0);

        LayerObject topRow = row(holder, top), bottomRow = row(holder, bottom);
        // The object added last is listed higher in the panel.
        assertTrue(topRow.getY() < bottomRow.getY());

        tap(bottomRow, bottomRow.contentArea);
        assertEquals(bottom, a.textContain.getCurrentShape());
        tap(bottomRow, bottomRow.hideButton);
        assertTrue(bottom.isHidden());
        tap(bottomRow, bottomRow.lockButton);
        assertTrue(bottom.isLocked());

        // dragging the top row below the other puts its object at the bottom
        Ui.drag(topRow, topRow.dragArea.centerX(), topRow.dragArea.centerY(),
                topRow.dragArea.centerX(), topRow.dragArea.centerY() + LayersHolder.height + LayersHolder.verticalMargin);
        // The drag moves down by one row height plus the margin, that is one slot, and the object
        // ends at child index 0 of the canvas, the bottom of the stack.
        assertEquals(0, a.textContain.indexOfChild(top));

        // In selection mode a tap on the buttons area chooses the row instead of hiding or
        // locking, so only the bottom object's reference is selected; the second toggle leaves the
        // mode.
        holder.toggleSelectionMode();
        tap(row(holder, bottom), row(holder, bottom).buttonsArea);
        assertEquals(Collections.singletonList(bottom.reference), holder.getSelectedReferences());
        holder.toggleSelectionMode();

        // a press that the list's scroll takes over deletes nothing
        Ui.cancelledPress(row(holder, top), row(holder, top).deleteButton.centerX(), row(holder, top).deleteButton.centerY());
        assertNotNull(a.textContain.getShapeByRef(top.reference));
        tap(row(holder, top), row(holder, top).deleteButton);
        assertNull(a.textContain.getShapeByRef(top.reference));
        // Removing the shape comes first; the row list catches up later on the main looper.
        Wait.until(() -> holder.getChildCount() == 1);
        a.findViewById(R.id.topbar_undo).performClick();
        assertNotNull(a.textContain.getShapeByRef(top.reference));
        // Undo puts the object back at index 0, where the drag had left it.
        assertEquals(0, a.textContain.indexOfChild(a.textContain.getShapeByRef(top.reference)));
        Wait.until(() -> holder.getChildCount() == 2);
    }

    /**
     * Matches by identity with the row's shape and gives null when no row shows it.
     */
    static LayerObject row(LayersHolder holder, ShapeComponent s) {
        for (int i = 0; i < holder.getChildCount(); i++)
            if (((LayerObject) holder.getChildAt(i)).referencedShape == s) return (LayerObject) holder.getChildAt(i);
        return null;
    }
}
