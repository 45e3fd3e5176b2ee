/*
 * Robolectric tests with native graphics that save and reopen whole canvases and text styles and
 * check the files left under pixelLab on external storage. Projects go in presets, styles in
 * textstyles, the session saved on pause in autosave, and an exported .plp in the pixelLab folder
 * itself. A test usually builds a canvas with makeSomething and snapshots it with saveCanvasState.
 * It then saves or changes the canvas through the top bar menu and the name dialogs, reopens it
 * and compares it with the snapshot in assertSameCanvas. The controller is kept as a field so
 * lifecycle calls reach the same activity.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import jalsaro.pixellab.ImageInfo.CurrImage;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.controls.widgets.preset_ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static jalsaro.pixellab.appActionConstants.*;

/**
 * Projects on the device, bundled presets, .plp files, text styles and the autosave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsTest {
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void start() throws Exception {
        a = Ui.laidOut(controller = Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Returns a folder under pixelLab on external storage; an empty name gives the pixelLab folder
     * itself, which is where .plp files land.
     */
    static File storage(String folder) {
        return new File(Environment.getExternalStorageDirectory(), "pixelLab/" + folder);
    }

    void menu(int item) throws Exception {
        a.findViewById(R.id.topbar_menu).performClick();
        Ui.menuItem(a.getString(item));
    }

    /**
     * Types into the first EditText of the newest dialog, which must be a support AlertDialog, and
     * confirms with the positive button.
     */
    void answerName(String name) throws Exception {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = EditorTest.find(d.getWindow().getDecorView(), EditText.class);
        field.setText(name);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
    }

    /**
     * A sticker, a gallery picture, a text and a coloured background.
     */
    void makeSomething() throws Exception {
        ShapeComponent sticker = EditorTest.addSticker(a);
        sticker.setX(10);
        // A tap at the canvas corner clears the selection before the gallery picture is added.
        Ui.tap(a.textContain, 1, 1);
        Ui.option(a, ACTION_SHAPE_GALLERY_ADD);
        ShapePanelsTest.answerImagePick(a, Color.RED);
        Dialog cropper = ShadowDialog.getLatestDialog();
        Wait.until(() -> true);
        cropper.findViewById(R.id.crop_ok).performClick();
        TextTest.addText(a, "Saved");
        a.usedImage.setAsColor(Color.CYAN);
    }

    /**
     * Removes the image path and place keys from the bundle itself and returns that same bundle,
     * so the caller's bundle is changed. Of those keys only shapeX is compared, separately and
     * within 1 pixel; the others are not compared at all.
     */
    static Bundle withoutPlace(Bundle b) {
        for (String key : new String[]{"shapeImageSrc", "textX", "textY", "shapeX", "shapeY"}) b.remove(key);
        return b;
    }

    /**
     * Compares the background colour, the number of objects and, under the same key in both, each
     * object's data bundle.
     */
    void assertSameCanvas(Bundle expected) {
        Bundle now = a.saveCanvasState();
        assertEquals(expected.getBundle("bg").getInt("bgColor"), now.getBundle("bg").getInt("bgColor"));
        Bundle eo = expected.getBundle("objects"), no = now.getBundle("objects");
        assertEquals(eo.size(), no.size());
        for (String i : eo.keySet()) {
            Bundle e = eo.getBundle(i).getBundle("data"), n = no.getBundle(i).getBundle("data");
            assertEquals(e.getInt("shapeX"), n.getInt("shapeX"), 1);
            // withoutPlace runs only after shapeX has been read, because it removes that key.
            assertTrue(commonFuncs.equalBundles(withoutPlace(e), withoutPlace(n)));
        }
    }

    void openFromBrowser(String project) throws Exception {
        menu(R.string.open_project);
        Dialog browser = ShadowDialog.getLatestDialog();
        ListView list = browser.findViewById(R.id.InsertProjects);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view, and the first row whose
            // project_item_text equals the name is clicked; no match fails the test.
            View row = list.getAdapter().getView(i, null, list);
            if (project.contentEquals(((android.widget.TextView) row.findViewById(R.id.project_item_text)).getText())) {
                row.performClick();
                Wait.until(() -> true);
                return;
            }
        }
        throw new AssertionError("no project " + project);
    }

    @Test
    public void saveThenOpenGivesTheSameCanvas() throws Exception {
        makeSomething();
        Bundle saved = a.saveCanvasState();
        menu(R.string.save_project);
        // The name given in the dialog becomes the project's folder under presets.
        answerName("trip");
        File dir = new File(storage("presets"), "trip");
        assertTrue(new File(dir, "data.plab").exists() && new File(dir, "thumb").exists());
        // the gallery picture travels with the project
        assertEquals(1, dir.list((d, n) -> n.endsWith(".img")).length);

        Ui.tab(a, R.id.textTabButton);
        // Deleting the text and whitening the background make the canvas differ, so the reopened
        // project must restore both.
        Ui.option(a, ACTION_TEXT_DELETE);
        a.usedImage.setAsColor(Color.WHITE);
        openFromBrowser("trip");
        assertSameCanvas(saved);
        assertEquals(Color.CYAN, a.usedImage.getCurrColor());
    }

    @Test
    public void aBundledPresetLoads() throws Exception {
        Ui.tab(a, R.id.themeTabButton);
        Wait.until(() -> EditorTest.find(a.findViewById(R.id.assetPresets), preset_ui.class) != null);
        EditorTest.find(a.findViewById(R.id.assetPresets), preset_ui.class).findViewById(R.id.preset_clickable).performClick();
        Wait.until(() -> true);
        assertTrue(a.textContain.getChildCount() > 0);
    }

    @Test
    public void aSharedPlpOpensAsTheSameProject() throws Exception {
        makeSomething();
        Bundle saved = a.saveCanvasState();
        // saveProject writes the folder directly and reports success as a boolean.
        assertTrue(a.saveProject(new File(storage("presets"), "beach")));
        menu(R.string.open_project);
        Dialog browser = ShadowDialog.getLatestDialog();
        ListView list = browser.findViewById(R.id.InsertProjects);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Row 0 is taken to be the beach project, and its share button writes beach.plp into the
        // pixelLab folder.
        list.getAdapter().getView(0, null, list).findViewById(R.id.project_share).performClick();
        File plp = new File(storage(""), "beach.plp");
        assertTrue(plp.exists());

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // copyDirectory is given a single file here and copies the .plp into Downloads.
        commonFuncs.copyDirectory(plp, new File(downloads, "beach.plp"));
        browser.findViewById(R.id.objectBrowser_open).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView files = EditorTest.find(chooser.getWindow().getDecorView(), ListView.class);
        // Position 1 of the chooser's list is clicked, and the import is then confirmed in the
        // dialog that follows.
        files.performItemClick(null, 1, 1);
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        // beach already exists in presets, so the imported copy is stored as beach_1, and its
        // canvas must match the snapshot.
        assertTrue(new File(storage("presets"), "beach_1/data.plab").exists());
        assertSameCanvas(saved);
    }

    @Test
    public void aSavedStyleDressesAnotherText() throws Exception {
        TextComponent first = TextTest.addText(a, "Styled");
        // The magenta fill and the yellow stroke of width 3 are what the saved style must carry
        // over to another text.
        first.setFill(TextComponent.FILL_TYPE_COLOR, Color.MAGENTA, null);
        first.setStroke(true, 3, Color.YELLOW);
        Ui.option(a, ACTION_TEXT_STYLES);
        Ui.menuItem(a.getString(R.string.save_style));
        answerName("loud");
        assertTrue(new File(storage("textstyles"), "loud/data.plab").exists());

        TextComponent second = TextTest.addText(a, "Plain");
        Ui.option(a, ACTION_TEXT_STYLES);
        Ui.menuItem(a.getString(R.string.browse_styles));
        Dialog styles = ShadowDialog.getLatestDialog();
        styles.findViewById(R.id.styles_load_custom).performClick();
        Wait.until(() -> EditorTest.find(styles.findViewById(R.id.insertCustomStyles), preset_ui.class) != null);
        EditorTest.find(styles.findViewById(R.id.insertCustomStyles), preset_ui.class).findViewById(R.id.preset_clickable).performClick();
        Wait.until(() -> true);
        // The style changes only the look: the text keeps its own words while taking the colour
        // and the stroke.
        assertEquals("Plain", second.returnText().toString());
        assertEquals(Color.MAGENTA, second.getColor());
        assertTrue(second.getStrokeEnabled());
        // One undo takes the whole style back, leaving the black colour that the new text had.
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals(Color.BLACK, second.getColor());
    }

    @Test
    public void aBundledStyleApplies() throws Exception {
        TextComponent t = TextTest.addText(a, "Plain");
        Ui.option(a, ACTION_TEXT_STYLES);
        Ui.menuItem(a.getString(R.string.browse_styles));
        Dialog styles = ShadowDialog.getLatestDialog();
        Wait.until(() -> EditorTest.find(styles.findViewById(R.id.insertDefaultStyles), preset_ui.class) != null);
        int before = t.getColor();
        EditorTest.find(styles.findViewById(R.id.insertDefaultStyles), preset_ui.class).findViewById(R.id.preset_clickable).performClick();
        Wait.until(() -> true);
        // The content of the bundled style is not fixed here, so a change in colour, stroke or
        // shadow is enough.
        assertTrue(t.getColor() != before || t.getStrokeEnabled() || t.getShadowEnabled());
        assertEquals("Plain", t.returnText().toString());
    }

    @Test
    public void theLastSessionIsSavedOnPauseAndOpens() throws Exception {
        TextTest.addText(a, "Left behind");
        // Pausing is what writes autosave/data.plab; resume brings the activity back before it is
        // edited again.
        controller.pause();
        assertTrue(new File(storage("autosave"), "data.plab").exists());
        controller.resume();
        Ui.tab(a, R.id.textTabButton);
        Ui.option(a, ACTION_TEXT_DELETE);
        assertEquals(0, a.textContain.getChildCount());
        // With the canvas empty, the autosave menu item brings the text back as the first child.
        menu(R.string.autosave);
        assertEquals("Left behind", ((TextComponent) a.textContain.getChildAt(0)).returnText().toString());
    }

    @Test
    public void aRemovedProjectIsMarked() throws Exception {
        assertTrue(a.saveProject(new File(storage("presets"), "gone")));
        menu(R.string.open_project);
        Dialog browser = ShadowDialog.getLatestDialog();
        ListView list = browser.findViewById(R.id.InsertProjects);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.project_delete).performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        // Deleting asks for confirmation, and afterwards a file named deleted is expected inside
        // the project folder.
        assertTrue(new File(storage("presets"), "gone/deleted").exists());
    }
}
