/*
 * Opens the shapes tab in a fresh editor before each test, then drives one shape tool per test:
 * gallery images and their cropper, sticker reselection, freehand drawing, arrows, preset shapes,
 * bezier shapes and masks, perspective, erasing and colour removal. Most tests confirm the result
 * through the current shape's type, saved bundle or image path, then press undo, which must take
 * the edit or the whole shape back. The slider and swatch helpers read a panel's controls back, so
 * tests can check that a reopened panel shows the values it stored.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;

import jalsaro.pixellab.ShapeObject.ArrowPanel;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.ShapeObject.customBezier;
import jalsaro.pixellab.controls.SegmentedSelector;
import jalsaro.pixellab.controls.widgets.ImageEraseView;
import jalsaro.pixellab.controls.widgets.ShapeChoiceId;
import jalsaro.pixellab.controls.widgets.colorButton;
import jalsaro.pixellab.controls.widgets.slider_ui;
import jalsaro.pixellab.controls.widgets.unifiedColor_selector;
import jalsaro.pixellab.controls.widgets.option_toggle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static jalsaro.pixellab.appActionConstants.*;

/**
 * The shape tools of the shapes tab, each ending in a shape on the canvas that undo takes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    /**
     * A new editor is built for every test, so each test starts from a blank canvas.
     */
    MainActivity a;

    @Before
    public void start() throws Exception {
        a = Ui.editor();
        Ui.tab(a, R.id.shapeTabButton);
    }

    /**
     * A single undo is expected to remove the shape, so a failed lookup by reference shows the add
     * was one history step.
     */
    void undoRemoves(ShapeComponent s) {
        a.findViewById(R.id.topbar_undo).performClick();
        assertNull(a.textContain.getShapeByRef(s.reference));
    }

    /**
     * The picked image opens the cropper; the wait comes before OK is pressed, and the cropped
     * result becomes the current shape.
     */
    ShapeComponent addFromGallery() throws Exception {
        Ui.option(a, ACTION_SHAPE_GALLERY_ADD);
        ShapePanelsTest.answerImagePick(a, Color.RED);
        Dialog cropper = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        cropper.findViewById(R.id.crop_ok).performClick();
        return a.textContain.getCurrentShape();
    }

    @Test
    public void imageFromTheGallery() throws Exception {
        ShapeComponent s = addFromGallery();
        assertEquals(ShapeComponent.SHAPE_TYPE_GALLERY, s.getShapeType());
        // The picked image is stored under the app's own files directory, not at the path the
        // gallery answered with.
        assertTrue(s.getImageSource().getPath().startsWith(a.getFilesDir().getAbsolutePath()));
        // 40x30 picture
        assertEquals(4 / 3f, s.getShapeWidth() / s.getShapeHeight(), 0.02f);
        // Undo after the add removes the whole shape.
        undoRemoves(s);
    }

    @Test
    public void cropAnImageShape() throws Exception {
        ShapeComponent s = addFromGallery();
        Ui.option(a, ACTION_SHAPE_CROP);
        Dialog cropper = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        // One clockwise turn in the cropper sets the bitmap's rotation to 90, and undo sets it
        // back to 0.
        cropper.findViewById(R.id.crop_rot_cw).performClick();
        cropper.findViewById(R.id.crop_ok).performClick();
        assertEquals(90, s.getBitmapInRotation());
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(0, s.getBitmapInRotation());
    }

    /**
     * The sticker tiles, once both can be tapped: each gets its listener after its picture loads.
     */
    android.view.ViewGroup bothTiles() throws Exception {
        // The wait holds until the tile's row has both children and the second tile's clickable
        // part has a listener, since tapping earlier would do nothing.
        Wait.until(() -> EditorTest.tile(a) != null && ((android.view.ViewGroup) EditorTest.tile(a).getParent()).getChildCount() == 2
                && ((android.view.ViewGroup) EditorTest.tile(a).getParent()).getChildAt(1).findViewById(R.id.preset_clickable).hasOnClickListeners());
        return (android.view.ViewGroup) EditorTest.tile(a).getParent();
    }

    @Test
    public void reselectASticker() throws Exception {
        ShapeComponent s = EditorTest.addSticker(a);
        String before = s.getImageSource().getPath();
        Ui.option(a, ACTION_SHAPE_RESELECT);
        android.view.ViewGroup tiles = bothTiles();
        // The path is read after each tap, so the two taps should leave two different pictures on
        // the sticker.
        tiles.getChildAt(0).findViewById(R.id.preset_clickable).performClick();
        String first = s.getImageSource().getPath();
        tiles.getChildAt(1).findViewById(R.id.preset_clickable).performClick();
        ShapePanelsTest.done(a);
        assertFalse(first.equals(s.getImageSource().getPath()));
        // The sticker started as one of the two tiles, so its first path equals whichever tile did
        // not change it.
        assertTrue(before.equals(first) || before.equals(s.getImageSource().getPath()));
    }

    @Test
    public void aCancelledReselectGivesBackTheStickerAndLeavesNoStep() throws Exception {
        ShapeComponent s = EditorTest.addSticker(a);
        String before = s.getImageSource().getPath();
        int steps = a.history.getCount();
        Ui.option(a, ACTION_SHAPE_RESELECT);
        android.view.ViewGroup tiles = bothTiles();
        // Tiles are tapped from index 0 until the path changes; a tile holding the same sticker
        // leaves the path alone, so the loop moves on to the next.
        for (int i = 0; before.equals(s.getImageSource().getPath()); i++) tiles.getChildAt(i).findViewById(R.id.preset_clickable).performClick();
        a.findViewById(R.id.option_edit_cancel).performClick();
        assertEquals(before, s.getImageSource().getPath());
        // Cancel restores the old picture and adds no history step, so the count before the edit
        // still holds.
        assertEquals(steps, a.history.getCount());
    }

    @Test
    public void drawing() throws Exception {
        Ui.option(a, ACTION_SHAPE_DRAWING_ADD);
        // The stroke runs from (40, 40) to (120, 90), so the shape should start near x = 40 and be
        // about 80 px wide.
        Ui.drag(a.drawingPanel, 40, 40, 80, 60, 120, 90);
        ShapePanelsTest.done(a);
        ShapeComponent s = a.textContain.getCurrentShape();
        assertEquals(ShapeComponent.SHAPE_TYPE_DRAWING, s.getShapeType());
        assertEquals(40, s.getX(), 4);
        assertEquals(80, s.getShapeWidth(), 8);
        // Done hides the drawing panel.
        assertFalse(a.drawingPanel.isShown());
        undoRemoves(s);
    }

    static int slider(MainActivity a, int n) {
        // Returns the bar value of the nth slider in the open panel.
        return ShapePanelsTest.nth(a, slider_ui.class, n).getBarValue();
    }

    static int swatch(MainActivity a, int n) {
        // Returns the colour shown by the colour button inside the nth colour selector.
        return EditorTest.find(ShapePanelsTest.nth(a, unifiedColor_selector.class, n), colorButton.class).getDisplayColor();
    }

    @Test
    public void theDrawingControlsShowThePenTheyKeep() throws Exception {
        Ui.option(a, ACTION_SHAPE_DRAWING_ADD);
        // Red pen, width 8 and toggle 0 on are set before drawing; after deselecting, the reopened
        // panel must show the same three.
        ShapePanelsTest.pickColor(a, 0, Color.RED);
        ShapePanelsTest.slide(a, 0, 8);
        ShapePanelsTest.toggle(a, 0);
        Ui.drag(a.drawingPanel, 40, 40, 80, 60, 120, 90);
        ShapePanelsTest.done(a);
        Ui.tap(a.textContain, 1, 1);
        Ui.option(a, ACTION_SHAPE_DRAWING_ADD);
        assertEquals(Color.RED, swatch(a, 0));
        assertEquals(8, slider(a, 0));
        assertTrue(ShapePanelsTest.nth(a, option_toggle.class, 0).getState());
        assertTrue(slider(a, 2) > 0);
        // The third slider shows the drawing panel's own smoothness, which is above zero.
        assertEquals(a.drawingPanel.getSmoothness(), slider(a, 2));
    }

    @Test
    public void theArrowControlsShowTheStyleItIsDrawnWith() throws Exception {
        Ui.option(a, ACTION_SHAPE_ARROW_ADD);
        Wait.until(() -> a.arrowPanel.getVisibility() == View.VISIBLE);
        // at first the stroke is drawn at half opacity
        assertEquals(127, Color.alpha(swatch(a, 1)));
        // Red, slider 0 at 12 and slider 3 at 60 are set on the new arrow, and the edit below must
        // show all three.
        ShapePanelsTest.pickColor(a, 0, Color.RED);
        ShapePanelsTest.slide(a, 0, 12);
        ShapePanelsTest.slide(a, 3, 60);
        ShapePanelsTest.done(a);
        // the edit shows the arrow's own style
        Ui.option(a, ACTION_SHAPE_ARROW_EDIT);
        Wait.until(() -> a.arrowPanel.getVisibility() == View.VISIBLE);
        assertEquals(12, slider(a, 0));
        assertEquals(60, slider(a, 3));
        assertEquals(Color.RED, swatch(a, 0));
        ShapePanelsTest.done(a);
        // a new arrow keeps the opacity, and its slider shows it
        Ui.tap(a.textContain, 1, 1);
        Ui.option(a, ACTION_SHAPE_ARROW_ADD);
        assertEquals(60, slider(a, 3));
        // A new arrow keeps the opacity at 60 but starts again with a white first colour.
        assertEquals(Color.WHITE, swatch(a, 0));
    }

    @Test
    public void theCornersFollowTheKindOfShape() throws Exception {
        Ui.option(a, ACTION_SHAPE_SHAPES);
        // The corner slider is set to 60 on the first kind, and switching to the oval and back to
        // the rectangle should reset it.
        ShapePanelsTest.slide(a, 0, 60);
        slider_ui corners = ShapePanelsTest.nth(a, slider_ui.class, 0);
        // the picker lists the kinds in order: rectangle, oval, ...
        for (int kind : new int[]{1, 0}) {
            ShapePanelsTest.nth(a, ShapeChoiceId.class, 0).performClick();
            ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.insertShapes)).getChildAt(kind).performClick();
            // The corner slider is shown only for kind 0, the rectangle.
            assertEquals(kind == 0, corners.isShown());
        }
        assertEquals(0, corners.getBarValue());
        ShapePanelsTest.done(a);
        // The value under "2Xskb7" follows slider 0, so the reset corners are saved as 0.
        assertEquals(0, a.textContain.getCurrentShape().shapeDataBundle.getInt("2Xskb7"));
    }

    @Test
    public void bezierShapeAndItsEdit() throws Exception {
        Ui.option(a, ACTION_SHAPE_BEZIER_ADD);
        Wait.until(() -> !a.bezierPanel.customBeziers.isEmpty());
        // a press on the drag mode that a scroll takes over leaves the add mode on
        SegmentedSelector modes = ShapePanelsTest.nth(a, SegmentedSelector.class, 0);
        // The press is cancelled as a scroll would cancel it, so the mode must stay unchanged and
        // the next tap adds a point.
        Ui.cancelledPress(modes, modes.getWidth() / 2f, modes.getHeight() / 2f);
        int points = a.bezierPanel.customBeziers.get(0).getCount();
        Ui.tap(a.bezierPanel, 20, 20);
        // One tap on the panel adds exactly one point to the outline.
        assertEquals(points + 1, a.bezierPanel.customBeziers.get(0).getCount());
        ShapePanelsTest.done(a);
        ShapeComponent s = a.textContain.getCurrentShape();
        assertEquals(ShapeComponent.SHAPE_TYPE_BEZIER, s.getShapeType());
        assertNotNull(s.bezierShapeBundle);
        // The path of the drawn picture is kept, so the edit can be shown to replace it and undo
        // to bring it back.
        String picture = s.getImageSource().getPath();
        Ui.option(a, ACTION_SHAPE_BEZIER_EDIT);
        // The shape is hidden while its outline is edited in the panel, and reappears on done.
        assertTrue(s.isHidden());
        assertEquals(1, a.bezierPanel.customBeziers.size());
        ShapePanelsTest.done(a);
        assertFalse(s.isHidden());
        assertFalse(picture.equals(s.getImageSource().getPath()));
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(picture, s.getImageSource().getPath());
    }

    @Test
    public void aSlowDragMovesAnArrowEndAndABezierNodeOffASnapLine() throws Exception {
        Ui.option(a, ACTION_SHAPE_ARROW_ADD);
        Wait.until(() -> a.arrowPanel.getVisibility() == View.VISIBLE);
        float w = a.textContain.getWidth(), h = a.textContain.getHeight();
        ArrayList<String> at = a.arrowPanel.toBundle().getStringArrayList("7fQv5");
        // Entries 2 and 3 of the list under "7fQv5" are read as fractions of the canvas width and
        // height, giving the point moved here in pixels.
        float y = Float.parseFloat(at.get(3)) * h;
        // onto the centre line, then off it and back near it, in small steps
        Ui.drag(a.arrowPanel, Float.parseFloat(at.get(2)) * w, y, w / 2 + 3, y);
        TextTest.slowDrag(a.arrowPanel, w / 2, y, 30);
        // A 30 px slow drag from the centre lands 30 px right, within half a pixel.
        assertEquals(w / 2 + 30, Float.parseFloat(a.arrowPanel.toBundle().getStringArrayList("7fQv5").get(2)) * w, 0.5f);
        TextTest.slowDrag(a.arrowPanel, w / 2 + 30, y, -27);
        // Coming back by 27 leaves it 3 px from the centre, but it is expected exactly at the
        // centre, so it snaps.
        assertEquals(w / 2, Float.parseFloat(a.arrowPanel.toBundle().getStringArrayList("7fQv5").get(2)) * w, 0.01f);
        ShapePanelsTest.done(a);
        Ui.tap(a.textContain, 1, 1);
        Ui.option(a, ACTION_SHAPE_BEZIER_ADD);
        Wait.until(() -> !a.bezierPanel.customBeziers.isEmpty());
        SegmentedSelector modes = ShapePanelsTest.nth(a, SegmentedSelector.class, 0);
        // A tap in the middle of the mode selector switches mode, after which the first outline
        // has a selected node.
        Ui.tap(modes, modes.getWidth() / 2f, modes.getHeight() / 2f);
        customBezier.cubicToElement node = a.bezierPanel.customBeziers.get(0).selected;
        // The selected node then goes through the same moves as the arrow end: onto the centre, 30
        // px left, and back by 27 to snap.
        Ui.drag(a.bezierPanel, node.x3, node.y3, w / 2 + 3, node.y3);
        TextTest.slowDrag(a.bezierPanel, w / 2, node.y3, -30);
        assertEquals(w / 2 - 30, node.x3, 0.5f);
        TextTest.slowDrag(a.bezierPanel, w / 2 - 30, node.y3, 27);
        assertEquals(w / 2, node.x3, 0.01f);
    }

    @Test
    public void arrowAndItsEdit() throws Exception {
        Ui.option(a, ACTION_SHAPE_ARROW_ADD);
        Wait.until(() -> a.arrowPanel.getVisibility() == View.VISIBLE);
        ShapePanelsTest.done(a);
        ShapeComponent s = a.textContain.getCurrentShape();
        assertEquals(ShapeComponent.SHAPE_TYPE_ARROW, s.getShapeType());
        assertNotNull(s.arrowDataBundle);
        float w = a.textContain.getWidth(), h = a.textContain.getHeight();
        // an edit that moves an end is undone, and the next edit drags the arrow by its middle
        Ui.option(a, ACTION_SHAPE_ARROW_EDIT);
        Wait.until(() -> a.arrowPanel.getVisibility() == View.VISIBLE);
        // The drag starts at 60 % of the width and height, where it grabs an end, and moves it;
        // undo takes this whole edit back.
        Ui.drag(a.arrowPanel, w * .6f, h * .6f, w * .9f, h * .2f);
        ShapePanelsTest.done(a);
        a.findViewById(R.id.topbar_undo).performClick();
        Ui.option(a, ACTION_SHAPE_ARROW_EDIT);
        Wait.until(() -> a.arrowPanel.getVisibility() == View.VISIBLE);
        // A 20 px drag from the canvas centre grabs the middle, so the end at entry 0 moves from
        // 0.6 w to 0.6 w + 20.
        Ui.drag(a.arrowPanel, w / 2, h / 2, w / 2 + 20, h / 2);
        assertEquals(w * .6f + 20, Float.parseFloat(a.arrowPanel.toBundle().getStringArrayList("7fQv5").get(0)) * w, 1);
        ShapePanelsTest.slide(a, 0, 20);
        Wait.until(() -> a.arrowPanel.getVisibility() == View.VISIBLE);
        ShapePanelsTest.done(a);
        // The value under "Hhkf80" is a fraction of the canvas width, so times the width it gives
        // the 20 px set on slider 0.
        assertEquals(Float.parseFloat(s.arrowDataBundle.getString("Hhkf80")) * a.textContain.getWidth(), 20, 0.5f);
        a.findViewById(R.id.topbar_undo).performClick();
        // Undo brings back ArrowPanel.defaultMiddleSize, and a further undo removes the arrow.
        assertEquals(ArrowPanel.defaultMiddleSize, Float.parseFloat(s.arrowDataBundle.getString("Hhkf80")) * a.textContain.getWidth(), 0.5f);
        undoRemoves(s);
    }

    @Test
    public void shapesAndTheirEdit() throws Exception {
        Ui.option(a, ACTION_SHAPE_SHAPES);
        ShapePanelsTest.done(a);
        ShapeComponent s = a.textContain.getCurrentShape();
        assertEquals(ShapeComponent.SHAPE_TYPE_SHAPE, s.getShapeType());
        assertNotNull(s.shapeDataBundle);
        Ui.option(a, ACTION_SHAPE_SHAPES_EDIT);
        ShapePanelsTest.slide(a, 0, 50);
        ShapePanelsTest.done(a);
        // Slider 0 of the edit is saved under "2Xskb7", and undo sets it back to 0.
        assertEquals(50, s.shapeDataBundle.getInt("2Xskb7"));
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(0, s.shapeDataBundle.getInt("2Xskb7"));
        undoRemoves(s);
    }

    @Test
    public void perspective() throws Exception {
        ShapeComponent s = EditorTest.addSticker(a);
        Ui.option(a, ACTION_SHAPE_PERSPECTIVE);
        float x = s.getX(), y = s.getY();
        // The top-left corner is dragged 20 px right and 12 px down in two steps.
        Ui.drag(a.perspectiveTool, x, y, x + 10, y + 6, x + 20, y + 12);
        assertTrue(s.isPerspectiveEnabled());
        // The first point is stored as a fraction of the shape's width, so 20 px gives 20 / width.
        assertEquals(20 / s.getShapeWidth(), s.perspectivePoint1.x, 0.05f);
        ShapePanelsTest.done(a);
        a.findViewById(R.id.topbar_undo).performClick();
        assertFalse(s.isPerspectiveEnabled());
    }

    @Test
    public void mask() throws Exception {
        ShapeComponent s = EditorTest.addSticker(a);
        Ui.option(a, ACTION_SHAPE_MASK);
        // The mask starts with one outline, and done saves it under "BcR2".
        assertEquals(1, a.bezierPanel.customBeziers.size());
        ShapePanelsTest.done(a);
        assertTrue(s.isBezierMaskEnabled());
        assertNotNull(s.bezierMaskBundle.getStringArrayList("BcR2"));
        a.findViewById(R.id.topbar_undo).performClick();
        assertFalse(s.isBezierMaskEnabled());

        Ui.option(a, ACTION_SHAPE_MASK);
        // Reopening the mask turns it on at once; cancelling and confirming the alert that follows
        // turns it off again.
        assertTrue(s.isBezierMaskEnabled());
        a.findViewById(R.id.option_edit_cancel).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        assertFalse(s.isBezierMaskEnabled());
    }

    @Test
    public void eraser() throws Exception {
        ShapeComponent s = EditorTest.addSticker(a);
        // Ui.frame runs on the canvas before the eraser opens.
        Ui.frame(a.textContain);
        Ui.option(a, ACTION_SHAPE_ERASER);
        Dialog d = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        ImageEraseView view = EditorTest.find(d.findViewById(R.id.erase_bmp_content), ImageEraseView.class);
        // A horizontal stroke across the middle, from 40 % to 60 % of the width, erases part of
        // the picture; OK stores it as path masks.
        Ui.drag(view, view.getWidth() * 0.4f, view.getHeight() * 0.5f, view.getWidth() * 0.5f, view.getHeight() * 0.5f, view.getWidth() * 0.6f, view.getHeight() * 0.5f);
        d.findViewById(R.id.erase_bmp_ok).performClick();
        assertNotNull(s.getBmpPathMasks());
        a.findViewById(R.id.topbar_undo).performClick();
        // Undo clears the masks entirely.
        assertNull(s.getBmpPathMasks());
    }

    @Test
    public void removeColor() throws Exception {
        ShapeComponent s = EditorTest.addSticker(a);
        Ui.option(a, ACTION_SHAPE_REMOVE_COLOR);
        a.findViewById(R.id.remCol_pick).performClick();
        // The first press shows the colour picker, and the second takes the colour under it and
        // turns removal on.
        assertTrue(a.colorPickerTool.isShown());
        a.findViewById(R.id.remCol_pick).performClick();
        assertTrue(s.isRemoveColorEnabled());
        // The removed colour is the one at the sticker's centre pixel.
        assertEquals(s.getColorAt((int) (s.getShapeWidth() / 2), (int) (s.getShapeHeight() / 2)), s.getRemoveColorsTolerances(false).get(0).c);
        ShapePanelsTest.slide(a, 0, 10);
        // A slider value of 10 is expected to store a tolerance of 4.
        assertEquals(4, s.getRemoveColorsTolerances(false).get(0).t);
        // an older save keeps the colour and tolerance as numbers
        android.os.Bundle saved = s.saveToBundle();
        // The combined key is taken out and the colour and tolerance are stored as separate
        // numbers, so applyBundle must read that form.
        saved.remove("shapeRemoveColorCT");
        saved.putInt("shapeRemoveColorColor", Color.RED);
        saved.putInt("shapeRemoveColorTolerance", 30);
        s.applyBundle(saved, true);
        assertEquals(Color.RED, s.getRemoveColorsTolerances(false).get(0).c);
    }

    @Test
    public void aColourOverlayShowsOverABlurredColourRemoval() throws Exception {
        ShapeComponent s = EditorTest.addSticker(a);
        Ui.option(a, ACTION_SHAPE_REMOVE_COLOR);
        ShapePanelsTest.toggle(a, 0);
        // Toggle 0 turns the blur on, and slider 1 sets it to 5 before done.
        ShapePanelsTest.slide(a, 1, 5);
        ShapePanelsTest.done(a);
        Ui.option(a, ACTION_SHAPE_COLOR_OVERLAY);
        ShapePanelsTest.pickColor(a, 0, Color.BLUE);
        Ui.frame(s);
        int centre = s.getColorAt((int) (s.getShapeWidth() / 2), (int) (s.getShapeHeight() / 2));
        // After Ui.frame the centre pixel is pure blue, so the overlay is drawn over the blurred
        // removal.
        assertEquals(Color.BLUE, centre);
    }
}
