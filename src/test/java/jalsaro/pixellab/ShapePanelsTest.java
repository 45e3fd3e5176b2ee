/*
 * Robolectric tests of the shape option panels. The setup adds a sticker through
 * EditorTest.addSticker, and each test opens one option with Ui.option, drives its sliders,
 * toggles, swatches or buttons, and asserts the sticker's matching property. Controls are found by
 * class and position under controls_layout, so slider and toggle indexes follow the panel's view
 * order. The helpers are static and are also used by other test classes, the faked gallery answer
 * among them.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.controls.SegmentedSelector;
import jalsaro.pixellab.controls.widgets.SeekArc;
import jalsaro.pixellab.controls.widgets.option_toggle;
import jalsaro.pixellab.controls.widgets.slider_ui;
import jalsaro.pixellab.controls.widgets.unifiedColor_selector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static jalsaro.pixellab.appActionConstants.*;

@RunWith(RobolectricTestRunner.class)
public class ShapePanelsTest {
    MainActivity a;
    ShapeComponent s;

    @Before
    public void start() throws Exception {
        a = Ui.editor();
        s = EditorTest.addSticker(a);
    }

    /**
     * Collects every view of class c under controls_layout in depth-first order, parents before
     * children, and returns the n-th; when there are n matches or fewer, get throws
     * IndexOutOfBoundsException.
     */
    public static <T> T nth(MainActivity a, Class<T> c, int n) {
        ArrayList<T> found = new ArrayList<>();
        collect(a.findViewById(R.id.controls_layout), c, found);
        return found.get(n);
    }

    static <T> void collect(View v, Class<T> c, ArrayList<T> out) {
        // Unlike EditorTest.find, this keeps searching inside a match, so nested controls of the
        // same class are all counted.
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), c, out);
    }

    public static void slide(MainActivity a, int n, int value) {
        nth(a, slider_ui.class, n).setValueFromUser(value);
    }

    static void toggle(MainActivity a, int n) {
        option_toggle t = nth(a, option_toggle.class, n);
        // Flips the toggle from its current state, so calling it twice brings back the first
        // state.
        t.toggle(!t.getState());
    }

    public static void done(MainActivity a) throws Exception {
        a.findViewById(R.id.option_edit_done).performClick();
        Wait.until(() -> true);
    }

    /**
     * Picks a colour in the colour picker that the n-th colour selector's swatch opens.
     */
    static void pickColor(MainActivity a, int n, int color) throws Exception {
        unifiedColor_selector selector = nth(a, unifiedColor_selector.class, n);
        // Only the first shown colorButton child is clicked, since the loop passes over hidden
        // children and other view types.
        for (int i = 0; i < selector.getChildCount(); i++)
            if (selector.getChildAt(i).isShown() && selector.getChildAt(i) instanceof jalsaro.pixellab.controls.widgets.colorButton) {
                selector.getChildAt(i).performClick();
                break;
            }
        colorPickerDialog d = (colorPickerDialog) ShadowDialog.getLatestDialog();
        ((ColorPicker) d.findViewById(R.id.color_picker_view)).setColor(color, 255);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
    }

    /**
     * A small PNG file as the gallery's answer to the next image request.
     */
    static void answerImagePick(MainActivity a, int color) throws Exception {
        File f = File.createTempFile("pick", ".png");
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Must follow the click that asks for an image: the pending request is taken, checked to
        // be ACTION_GET_CONTENT and answered with RESULT_OK and the file's Uri.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Wait.until(() -> true);
    }

    @Test
    public void rotate() throws Exception {
        Ui.option(a, ACTION_SHAPE_ROTATE);
        SeekArc arc = nth(a, SeekArc.class, 0);
        // A tap at the right edge, halfway down, sets 90°, and done keeps that angle.
        Ui.tap(arc, arc.getWidth(), arc.getHeight() / 2f);
        assertEquals(90, s.angle);
        done(a);
        assertEquals(90, s.angle);
    }

    @Test
    public void shadow() throws Exception {
        Ui.option(a, ACTION_SHAPE_SHADOW);
        // Moving the radius slider alone is enough to turn the shadow on.
        slide(a, 0, 20);
        assertTrue(s.getShadowEnabled());
        assertEquals(20, s.getShadow_radius());
        pickColor(a, 0, Color.RED);
        assertEquals(Color.RED, s.getShadowColor());
    }

    @Test
    public void colourCorrection() throws Exception {
        Ui.option(a, ACTION_SHAPE_COLOR_CORRECTION);
        slide(a, 0, 30);
        assertEquals(30, s.getHue());
        // with the panel open, a tap on the empty canvas leaves no shape selected; the slider still moves
        Ui.tap(a.textContain, 1, 1);
        slide(a, 1, 20);
        assertEquals(20, nth(a, slider_ui.class, 1).getBarValue());
    }

    @Test
    public void colorOverlay() throws Exception {
        Ui.option(a, ACTION_SHAPE_COLOR_OVERLAY);
        pickColor(a, 0, Color.BLUE);
        assertTrue(s.isColorOverlayEnabled());
        assertEquals(Color.BLUE, s.getColorOverlayColor());
        toggle(a, 0);
        assertFalse(s.isColorOverlayEnabled());
    }

    @Test
    public void position() throws Exception {
        float x = s.getX(), y = s.getY();
        // a shape put wholly outside the canvas is brought back
        s.setX(-1000);
        s.visibilityCheck();
        assertEquals(0, s.getX(), 0);
        s.setX(x);
        s.setY(y);
        Ui.option(a, ACTION_OBJECT_POS);
        // The sliders act as offsets from where the shape was when the panel opened: 15 on the
        // first moves it right by 15, and -10 on the second moves it up by 10.
        slide(a, 0, 15);
        slide(a, 1, -10);
        assertEquals(x + 15, s.getX(), 0.01f);
        assertEquals(y - 10, s.getY(), 0.01f);
    }

    @Test
    public void relativePosition() throws Exception {
        Ui.option(a, ACTION_OBJECT_RELATIVE_POS);
        SegmentedSelector h = nth(a, SegmentedSelector.class, 0), v = nth(a, SegmentedSelector.class, 1);
        // The taps land 4 pixels inside the selectors' ends. The right end of the first puts the
        // shape's right side on the canvas edge, x = canvas width - shape width, and the left end
        // of the second puts the shape at the top, y 0.
        Ui.tap(h, h.getWidth() - 4, h.getHeight() / 2f);
        Ui.tap(v, 4, v.getHeight() / 2f);
        assertEquals(a.textContain.getWidth() - s.getShapeWidth(), s.getX(), 0.01f);
        assertEquals(0, s.getY(), 0.01f);
    }

    @Test
    public void size() throws Exception {
        float w = s.getShapeWidth();
        Ui.option(a, ACTION_OBJECT_RELATIVE_SIZE);
        slide(a, 0, 40);
        // A slider value of 40 is expected to give 2.2 times the starting width, within half a
        // pixel.
        assertEquals(w * 2.2f, s.getShapeWidth(), 0.5f);
    }

    @Test
    public void rotation3d() throws Exception {
        Ui.option(a, ACTION_SHAPE_3D_ROTATE);
        slide(a, 0, 30);
        slide(a, 1, -20);
        assertEquals(30, s.getTextRotationX());
        assertEquals(-20, s.getTextRotationY());
    }

    @Test
    public void opacityWithCancelDoneAndUndo() throws Exception {
        Ui.option(a, ACTION_SHAPE_OPACITY);
        slide(a, 0, 50);
        assertEquals(50, s.getShapeOpacity());
        // Cancel restores the opacity of 100 and closes the panel; steps is counted only
        // afterwards, so the done that follows must add exactly one step.
        a.findViewById(R.id.option_edit_cancel).performClick();
        Wait.until(() -> true);
        assertEquals(100, s.getShapeOpacity());
        assertFalse(a.isOptionExpandOpen());
        int steps = a.history.getCount();

        Ui.option(a, ACTION_SHAPE_OPACITY);
        slide(a, 0, 40);
        done(a);
        assertEquals(40, s.getShapeOpacity());
        assertEquals(steps + 1, a.history.getCount());
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(100, s.getShapeOpacity());
    }

    @Test
    public void stroke() throws Exception {
        Ui.option(a, ACTION_SHAPE_STROKE);
        toggle(a, 0);
        slide(a, 0, 7);
        assertTrue(s.getStrokeEnabled());
        assertEquals(7, s.getStrokeRadius());
    }

    @Test
    public void emboss() throws Exception {
        Ui.option(a, ACTION_SHAPE_EMBOSS);
        // In this panel the intensity is the second slider, index 1.
        slide(a, 1, 33);
        assertTrue(s.isEmbossEnabled());
        assertEquals(33, s.getEmbossIntensity());
    }

    @Test
    public void innerShadow() throws Exception {
        Ui.option(a, ACTION_SHAPE_INNER);
        // dx is the second slider of the inner shadow panel, and moving it turns the inner shadow
        // on.
        slide(a, 1, 6);
        assertTrue(s.getInnerShadowEnabled());
        assertEquals(6, s.getInnerShadow_dx());
    }

    @Test
    public void threeD() throws Exception {
        Ui.option(a, ACTION_SHAPE_3D);
        slide(a, 0, 12);
        assertTrue(s.isThreeDEnabled());
        assertEquals(12, s.getThreeDDepth());
    }

    @Test
    public void colorCorrectionAndReset() throws Exception {
        Ui.option(a, ACTION_SHAPE_COLOR_CORRECTION);
        slide(a, 0, 45);
        slide(a, 2, -30);
        assertEquals(45, s.getHue());
        assertEquals(-30, s.getBrightness());
        // Reset returns both the hue and the brightness to 0.
        a.findViewById(R.id.option_edit_reset).performClick();
        assertEquals(0, s.getHue());
        assertEquals(0, s.getBrightness());
    }

    @Test
    public void textureFromTheGallery() throws Exception {
        Ui.option(a, ACTION_SHAPE_TEXTURE);
        // The texture button asks the faked gallery for a green picture, which must be accepted in
        // the cropper before the texture source becomes valid and its file exists.
        a.findViewById(R.id.textureSelect).performClick();
        answerImagePick(a, Color.GREEN);
        Dialog cropper = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        cropper.findViewById(R.id.crop_ok).performClick();
        assertTrue(s.getTextureSrc().checkValid());
        assertTrue(new File(s.getTextureSrc().getPath()).exists());
        // Deleting the texture leaves its source object in place but no longer valid.
        a.findViewById(R.id.textureDelete).performClick();
        assertFalse(s.getTextureSrc().checkValid());
    }
}
