/*
 * Robolectric tests that drive the editor's background and effects tabs through their option
 * buttons, dialogs and sliders. They check the resulting background state, the canvas aspect ratio
 * and rendered pixels, which native graphics mode makes real. Each test starts from a fresh editor
 * on the background tab. The helpers pick a blue gallery picture and confirm the crop dialog, or
 * open an effect and move its first slider. Undo and cancel cases check that a step returns the
 * background to its starting white square colour.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import jalsaro.pixellab.Image.BackgroundImageHolder;
import jalsaro.pixellab.ImageInfo.CurrImage;
import jalsaro.pixellab.controls.widgets.option_ui;
import jalsaro.pixellab.controls.widgets.preset_ui;
import jalsaro.pixellab.controls.widgets.presets_holder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import static jalsaro.pixellab.appActionConstants.*;

/**
 * The background and effects tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
    MainActivity a;
    BackgroundImageHolder holder;

    @Before
    public void start() throws Exception {
        Ui.freshFileProvider();
        a = Ui.editor();
        holder = a.findViewById(R.id.bg_holder);
        Ui.tab(a, R.id.bgTabButton);
    }

    float aspect() {
        // Width over height of the object container; the tests compare it with the ratio they
        // expect from the picture, crop or image size.
        return a.textContain.getWidth() / (float) a.textContain.getHeight();
    }

    void cropOk() throws Exception {
        // The crop dialog is the latest one shown; its OK button commits the picture as the
        // background.
        Dialog cropper = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        cropper.findViewById(R.id.crop_ok).performClick();
        Wait.until(() -> true);
    }

    void pictureFromGallery() throws Exception {
        Ui.option(a, ACTION_BG_GALLERY);
        ShapePanelsTest.answerImagePick(a, Color.BLUE);
        cropOk();
    }

    @Test
    public void pictureFromTheGalleryAndUndo() throws Exception {
        pictureFromGallery();
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
        // The picked picture is 4:3, so the canvas takes that ratio, and a blue centre pixel shows
        // the picture is drawn.
        assertEquals(4 / 3f, aspect(), 0.02f);
        assertEquals(Color.BLUE, TextTest.render(a.canvas).getPixel(a.canvas.getWidth() / 2, a.canvas.getHeight() / 2));
        a.findViewById(R.id.topbar_undo).performClick();
        Wait.until(() -> true);
        // One undo returns to the starting colour background with its square canvas.
        assertEquals(CurrImage.TYPE_COLOR, a.usedImage.getType());
        assertEquals(1f, aspect(), 0.02f);
    }

    @Test
    public void pictureFromTheCamera() throws Exception {
        Ui.option(a, ACTION_BG_CAMERA);
        // The camera option must start an image-capture request that carries an output Uri.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bm = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.GREEN);
        // The test writes the 20x40 green picture to that Uri itself and then returns RESULT_OK
        // with no data, so the picture has to be read from the Uri.
        try (java.io.OutputStream o = a.getContentResolver().openOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        cropOk();
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
        // 20 / 40 = 0.5, the captured picture's ratio.
        assertEquals(0.5f, aspect(), 0.02f);
    }

    @Test
    public void cropThePicture() throws Exception {
        // Cropping is disabled while the background is a plain colour.
        assertFalse(Ui.find(a.getWindow().getDecorView(), ACTION_BG_CROP).findViewById(R.id.option_ui_icon).isEnabled());
        pictureFromGallery();
        Ui.option(a, ACTION_BG_CROP);
        Dialog cropper = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        cropper.findViewById(R.id.crop_rot_cw).performClick();
        cropOk();
        // One clockwise turn sets the rotation to 90 and turns the 4:3 picture into a 3:4 canvas.
        assertEquals(90, a.usedImage.getRotation());
        assertEquals(3 / 4f, aspect(), 0.02f);
    }

    @Test
    public void theCropFollowsAResizedAndTurnedMirroredPreview() throws Exception {
        Ui.option(a, ACTION_BG_GALLERY);
        ShapePanelsTest.answerImagePick(a, Color.BLUE);
        Dialog cropper = ShadowDialog.getLatestDialog();
        View preview = cropper.findViewById(R.id.cropper_preview);
        // A small dialog window gives a small preview, so the drag below runs in known
        // coordinates; the wait lasts until the new layout is in place.
        cropper.getWindow().setLayout(160, 400);
        Wait.until(() -> preview.getWidth() < 200);
        // the 40x30 picture fills the width inside 7 px of padding; its left edge goes to the middle
        Ui.drag(preview, 7, preview.getHeight() / 2f, preview.getWidth() / 2f, preview.getHeight() / 2f);
        // the right half as shown is the picture's left half once mirrored, and stays so when turned
        cropper.findViewById(R.id.crop_flip_h).performClick();
        cropper.findViewById(R.id.crop_rot_cw).performClick();
        cropOk();
        // The crop keeps the left half across (0 to 50) and the full height down to 100, even
        // though it was chosen on the mirrored and turned preview.
        assertEquals(0, a.usedImage.getBitmapPortion().left, 0.5f);
        assertEquals(50, a.usedImage.getBitmapPortion().right, 0.5f);
        assertEquals(100, a.usedImage.getBitmapPortion().bottom, 0.5f);
    }

    @Test
    public void colorAndGradient() throws Exception {
        Ui.option(a, ACTION_BG_COLOR);
        // Sets the first colour picker of the panel to red.
        ShapePanelsTest.pickColor(a, 0, Color.RED);
        assertEquals(Color.RED, a.usedImage.getCurrColor());
        // The second child of the first colour selector switches the background to a gradient.
        ShapePanelsTest.nth(a, jalsaro.pixellab.controls.widgets.unifiedColor_selector.class, 0).getChildAt(1).performClick();
        assertEquals(CurrImage.TYPE_GRADIENT, a.usedImage.getType());
        // Closing the panel makes its changes one history step, so a single undo restores both the
        // white colour and the colour type.
        ShapePanelsTest.done(a);
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(Color.WHITE, a.usedImage.getCurrColor());
        assertEquals(CurrImage.TYPE_COLOR, a.usedImage.getType());
    }

    @Test
    public void bundledImage() throws Exception {
        Ui.option(a, ACTION_BG_IMAGE);
        // Waits until the first preset tile has its thumbnail drawable before clicking it.
        Wait.until(() -> {
            presets_holder h = EditorTest.find(a.findViewById(R.id.controls_layout), presets_holder.class);
            preset_ui tile = EditorTest.find(h, preset_ui.class);
            return tile != null && ((android.widget.ImageView) tile.findViewById(R.id.preset_imageShow)).getDrawable() != null;
        });
        EditorTest.find(a.findViewById(R.id.controls_layout), preset_ui.class).findViewById(R.id.preset_clickable).performClick();
        // Bundled backgrounds have asset paths under "bg/" and count as photos.
        assertTrue(a.usedImage.getImageSource().getPath().startsWith("bg/"));
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
    }

    @Test
    public void transparent() throws Exception {
        Ui.option(a, ACTION_BG_TRANSPARENT);
        assertTrue(holder.hasTransparency());
        // A transparent background shows the checkered view behind it.
        assertTrue(a.findViewById(R.id.checkered).isShown());
    }

    @Test
    public void imageSize() throws Exception {
        Ui.option(a, ACTION_IMAGE_SIZE);
        // Entering 1600x900 gives a 16:9 canvas and an actual image width of 1600.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.image_size_width)).setText("1600");
        ((EditText) d.findViewById(R.id.image_size_height)).setText("900");
        ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        assertEquals(16 / 9f, aspect(), 0.02f);
        assertEquals(1600, a.usedImage.getActualWidth());
    }

    @Test
    public void rotateByAQuarter() throws Exception {
        pictureFromGallery();
        Ui.tab(a, R.id.effectsTabButton);
        Ui.option(a, ACTION_EFFECT_ROTATE);
        // Rotating the 4:3 picture by a quarter turn gives a 3:4 canvas.
        assertEquals(3 / 4f, aspect(), 0.02f);
    }

    void effect(int action, int value) throws Exception {
        Ui.tab(a, R.id.effectsTabButton);
        Ui.option(a, action);
        // Slider 0 of the opened effect panel is set to the value.
        ShapePanelsTest.slide(a, 0, value);
    }

    @Test
    public void brightness() throws Exception {
        effect(ACTION_EFFECT_BRIGHTNESS, 40);
        assertEquals(40, holder.getBrightness());
        int pixel = TextTest.render(a.canvas).getPixel(5, 5);
        // Brightness 40 adds 40·255/100 = 102 to each channel, which on the white background
        // clamps, so the corner pixel stays white.
        assertEquals(Color.WHITE, pixel);
    }

    @Test
    public void contrast() throws Exception {
        effect(ACTION_EFFECT_CONTRAST, -30);
        assertEquals(-30, holder.getContrast());
    }

    @Test
    public void hue() throws Exception {
        effect(ACTION_EFFECT_HUE, 90);
        assertEquals(90, holder.getHue());
    }

    @Test
    public void saturation() throws Exception {
        effect(ACTION_EFFECT_SATURATION, -100);
        assertEquals(-100, holder.getSaturation());
        // Cancel restores the value from before the panel opened, here 0.
        a.findViewById(R.id.option_edit_cancel).performClick();
        Wait.until(() -> true);
        assertEquals(0, holder.getSaturation());
    }

    @Test
    public void grain() throws Exception {
        effect(ACTION_EFFECT_QUOTE_EFFECT, 120);
        Wait.until(() -> true);
        assertTrue(a.findViewById(R.id.noise).isShown());
        // On the white background, a red channel below 250 at the corner shows the grain layer
        // darkens pixels.
        assertTrue(Color.red(TextTest.render(a.canvas).getPixel(5, 5)) < 250);
    }

    @Test
    public void stripes() throws Exception {
        effect(ACTION_EFFECT_STRIPES, 200);
        assertTrue(a.findViewById(R.id.stripes).isShown());
        // The second slider sets how many times the stripes repeat.
        ShapePanelsTest.slide(a, 1, 5);
        assertEquals(5, ((jalsaro.pixellab.effects.stripes_bg) a.findViewById(R.id.stripes)).getNumberToRepeat());
    }
}
