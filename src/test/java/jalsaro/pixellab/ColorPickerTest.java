/*
 * Robolectric tests, drawn with native graphics, that open the colour picker from the first colour
 * selector of the stroke option on a freshly added sticker. They check that a colour reaches the
 * sticker's stroke after the picker's positive button, whether it was chosen on the hue strip and
 * sliders, typed as a code or taken from the picture. The @Before builds the activity, sticker and
 * dialog that the tests share, and each test passes through ok() before it reads getStrokeColor.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.EditText;

import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.controls.widgets.ImageShowPick;
import jalsaro.pixellab.controls.widgets.colorButton;
import jalsaro.pixellab.controls.widgets.unifiedColor_selector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static jalsaro.pixellab.appActionConstants.*;

/**
 * The colour picker's ways to a colour: the hue strip with its sliders, a code, and the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {
    MainActivity a;
    ShapeComponent s;
    colorPickerDialog picker;

    @Before
    public void openPicker() throws Exception {
        a = Ui.editor();
        // The background is made plain blue before the sticker exists, so aColourFromThePicture
        // can expect Color.BLUE from a tap near the picture's corner.
        a.usedImage.setAsColor(Color.BLUE);
        s = EditorTest.addSticker(a);
        Ui.option(a, ACTION_SHAPE_STROKE);
        unifiedColor_selector selector = ShapePanelsTest.nth(a, unifiedColor_selector.class, 0);
        selector.getChildAt(0).performClick();
        // The newest dialog is taken to be the picker that the swatch click opened; any other
        // dialog type fails this cast.
        picker = (colorPickerDialog) ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
    }

    void ok() throws Exception {
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
    }

    @Test
    public void hueStripAndValueSlider() throws Exception {
        ColorPicker hue = picker.findViewById(R.id.color_picker_view);
        // Starting from white at full alpha means the taps below decide the colour.
        hue.setColor(Color.WHITE, 255);
        // If the hue runs from 0 to 360 across the strip, a third of the width falls on 120°,
        // which the first assertion expects within 6°.
        Ui.tap(hue, hue.getWidth() / 3f, hue.getHeight() * 0.8f);
        ColorPickerSlider saturation = picker.findViewById(R.id.saturation_control);
        // width - 1 is the last pixel inside the slider, its far end, and this is where the
        // asserted saturation of 1 comes from.
        Ui.tap(saturation, saturation.getWidth() - 1, saturation.getHeight() / 2f);
        ColorPickerSlider value = picker.findViewById(R.id.value_control);
        Ui.tap(value, value.getWidth() / 2f, value.getHeight() / 2f);
        ok();
        float[] hsv = new float[3];
        Color.colorToHSV(s.getStrokeColor(), hsv);
        assertEquals(120, hsv[0], 6);
        assertEquals(1, hsv[1], 0.02f);
        assertEquals(0.5f, hsv[2], 0.02f);
    }

    @Test
    public void theColourCodeReadsOnOneLineAndBothButtonsShow() {
        assertEquals(1, ((android.widget.TextView) picker.findViewById(R.id.color_info_text)).getLineCount());
        android.view.View advanced = picker.findViewById(R.id.color_advanced);
        assertTrue(picker.findViewById(R.id.pickFromBg).isShown() && advanced.isShown());
        assertTrue(advanced.getRight() <= ((android.view.View) advanced.getParent()).getWidth());
    }

    @Test
    public void aColourCode() throws Exception {
        picker.findViewById(R.id.color_advanced).performClick();
        android.app.AlertDialog advanced = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) advanced.findViewById(R.id.hexVal)).setText("12AB34");
        // The code is accepted inside the small dialog, that dialog is closed with its positive
        // button, and only then is the picker itself confirmed through ok().
        advanced.findViewById(R.id.acceptHex).performClick();
        advanced.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        ok();
        assertEquals(Color.rgb(0x12, 0xAB, 0x34), s.getStrokeColor());
    }

    @Test
    public void aColourFromThePicture() throws Exception {
        picker.findViewById(R.id.pickFromBg).performClick();
        Dialog fromImage = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        ImageShowPick show = fromImage.findViewById(R.id.colorPickerBg);
        Ui.tap(show, 3, 3);
        fromImage.findViewById(R.id.pickBg_done).performClick();
        ok();
        assertEquals(Color.BLUE, s.getStrokeColor());
    }
}
