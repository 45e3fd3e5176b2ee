/*
 * Robolectric tests, with native graphics, of what leaves the app: saved exports, the share intent
 * and the contact mail. The setup adds a 40×30 red picture through a faked gallery answer, accepts
 * its cropper and puts it at the canvas origin. exportDialog fills in the export dialog, and
 * exported saves to the gallery, expects exactly one file in Pictures/PixelLab, then decodes and
 * deletes it so that the next export in the same test again finds one file.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import jalsaro.pixellab.ShapeObject.ShapeComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static jalsaro.pixellab.appActionConstants.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    MainActivity a;
    ShapeComponent red;

    @Before
    public void start() throws Exception {
        Ui.freshFileProvider();
        a = Ui.editor();
        Ui.tab(a, R.id.shapeTabButton);
        Ui.option(a, ACTION_SHAPE_GALLERY_ADD);
        ShapePanelsTest.answerImagePick(a, Color.RED);
        Dialog cropper = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        cropper.findViewById(R.id.crop_ok).performClick();
        red = a.textContain.getCurrentShape();
        // At the origin, the picture starts at an export's top-left corner, which the pixel
        // positions below rely on.
        red.setX(0);
        red.setY(0);
    }

    /**
     * Opens the export dialog, chooses quality entry 1 and the given format entry (1 gives .png
     * and 0 gives .jpg in these tests) and types the size. It returns the dialog without saving,
     * so the caller presses saveToGallery or saveShare.
     */
    android.support.v7.app.AlertDialog exportDialog(int width, int height, int format) throws Exception {
        a.findViewById(R.id.topbar_export).performClick();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        ((Spinner) d.findViewById(R.id.qualiySpinner)).setSelection(1);
        ((Spinner) d.findViewById(R.id.formatSpinner)).setSelection(format);
        Wait.until(() -> true);
        ((EditText) d.findViewById(R.id.width_val)).setText(String.valueOf(width));
        ((EditText) d.findViewById(R.id.height_val)).setText(String.valueOf(height));
        return d;
    }

    Bitmap exported(int width, int height, int format, String extension) throws Exception {
        exportDialog(width, height, format).findViewById(R.id.saveToGallery).performClick();
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PixelLab").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(extension));
        Bitmap bm = BitmapFactory.decodeFile(files[0].getAbsolutePath());
        files[0].delete();
        return bm;
    }

    @Test
    public void exportsAtTheChosenSizesAndFormats() throws Exception {
        // share is the picture's fraction of the canvas width, so in a 1000-wide export the
        // picture spans 1000*share pixels. The point (500*share, 300*share) lies halfway across
        // the picture and, if the picture keeps its 40:30 shape, above its 750*share height. For
        // share 0.2 that is pixel (100, 60) inside a 200×150 red block.
        float share = red.getShapeWidth() / a.textContain.getWidth();
        Bitmap png = exported(1000, 1000, 1, ".png");
        assertEquals(1000, png.getWidth());
        assertEquals(1000, png.getHeight());
        assertEquals(Color.RED, png.getPixel((int) (500 * share), (int) (300 * share)));
        // The far corner lies outside the picture and shows the white canvas.
        assertEquals(Color.WHITE, png.getPixel(990, 990));

        Bitmap jpg = exported(300, 200, 0, ".jpg");
        assertEquals(300, jpg.getWidth());
        assertEquals(200, jpg.getHeight());
        int c = jpg.getPixel((int) (150 * share), (int) (60 * share));
        // JPEG is lossy, so the colour is checked by ranges instead of being compared with
        // Color.RED.
        assertTrue(Color.red(c) > 200 && Color.green(c) < 60);
    }

    @Test
    public void shareSendsThePicture() throws Exception {
        exportDialog(400, 400, 1).findViewById(R.id.saveShare).performClick();
        // Share starts a chooser around an ACTION_SEND intent, and the image is read back from its
        // stream Uri through the content resolver.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = a.getContentResolver().openInputStream(image)) {
            assertEquals(400, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void contactSendsAMail() throws Exception {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "Mail";
        // A fake activity is registered for mailto: ACTION_SENDTO intents before the contact
        // dialog is used.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        a.findViewById(R.id.topbar_menu).performClick();
        Ui.menuItem(a.getString(R.string.contact));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.contact_dialog_content)).setText("The export works very well.");
        d.findViewById(R.id.contact_dialog_ok).performClick();
        // The mail intent is taken from the application's started activities, not from the
        // activity's.
        Intent mail = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("The export works very well."));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android"));
    }
}
