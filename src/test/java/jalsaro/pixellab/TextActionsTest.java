/*
 * Each test starts from a fresh editor holding one selected text, "Hello", made through
 * TextTest.addText. It picks one action of the text tab with Ui.option, drives the panel or dialog
 * that opens, and then reads the changed property back from the text. Several tests also press
 * undo or cancel and expect the earlier value again. Slider and picker moves go through the
 * helpers of ShapePanelsTest, so the numbers asserted are what those controls are expected to
 * store.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.controls.SegmentedSelector;
import jalsaro.pixellab.controls.widgets.SeekArc;
import jalsaro.pixellab.font.CustomTypefaceSpan;
import jalsaro.pixellab.font.fontDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static jalsaro.pixellab.appActionConstants.*;

/**
 * The actions of the text tab on a selected text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextActionsTest {
    /**
     * Both fields are set again before every test, so no state carries over between tests.
     */
    MainActivity a;
    TextComponent t;

    /**
     * The text is added through the dialog, as a user would add it, so every action below works on
     * a text that is already selected and current.
     */
    @Before
    public void start() throws Exception {
        a = Ui.editor();
        t = TextTest.addText(a, "Hello");
    }

    @Test
    public void quoteBecomesAText() throws Exception {
        // The tap at the canvas corner comes before the quote browser is asked for.
        Ui.tap(a.textContain, 1, 1);
        Ui.option(a, ACTION_BROWSE_QUOTES);
        // Robolectric records the started activity instead of opening it, so the test inspects the
        // request and answers it itself.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(quotes_browser.class.getName(), request.getComponent().getClassName());
        // The reply carries the quote under quotes_browser.QUOTE_EXPORTED, and the editor's
        // current text is expected to hold those words afterwards.
        shadowOf(a).receiveResult(request, 12, new Intent().putExtra(quotes_browser.QUOTE_EXPORTED, "A quote"));
        assertEquals("A quote", a.textContain.getCurrentText().returnText().toString());
    }

    @Test
    public void editTheWordsAndUndo() throws Exception {
        Ui.option(a, ACTION_TEXT_EDIT);
        Dialog d = ShadowDialog.getLatestDialog();
        // The edit dialog opens already filled with the current words.
        assertEquals("Hello", ((EditText) d.findViewById(R.id.text_editor_dialog)).getText().toString());
        ((EditText) d.findViewById(R.id.text_editor_dialog)).setText("Bye");
        d.findViewById(R.id.Edit_text_Ok).performClick();
        assertEquals("Bye", t.returnText().toString());
        // One undo is expected to take back the whole edit done through the dialog.
        a.findViewById(R.id.topbar_undo).performClick();
        assertEquals("Hello", t.returnText().toString());
    }

    @Test
    public void deleteAndUndo() throws Exception {
        Ui.option(a, ACTION_TEXT_DELETE);
        // After the delete, a lookup by the same reference finds nothing, and undo brings the text
        // back under that reference.
        assertNull(a.textContain.getTextByRef(t.reference));
        // With no text selected, the text tab shows its unselected panel.
        assertTrue(a.findViewById(R.id.text_unselected).isShown());
        a.findViewById(R.id.topbar_undo).performClick();
        assertNotNull(a.textContain.getTextByRef(t.reference));
    }

    @Test
    public void frontAndBack() throws Exception {
        // The sticker is added after the text, so the text sits at child index 0 and the sticker
        // becomes current.
        EditorTest.addSticker(a);
        Ui.tab(a, R.id.textTabButton);
        // Tapping 2 px inside the text's top-left corner selects the text again, so the next
        // actions apply to it and not to the sticker.
        Ui.tap(a.textContain, t.getX() + 2, t.getY() + 2);
        Ui.option(a, ACTION_TEXT_TO_FRONT);
        // With two children, front means the last index, 1, and back means index 0.
        assertEquals(1, a.textContain.indexOfChild(t));
        Ui.option(a, ACTION_TEXT_TO_BACK);
        assertEquals(0, a.textContain.indexOfChild(t));
    }

    @Test
    public void fontForTheWholeText() throws Exception {
        float width = t.textWidth;
        Ui.option(a, ACTION_TEXT_FONT);
        fontDialogFragment f = (fontDialogFragment) a.getSupportFragmentManager().findFragmentByTag("fonts");
        // The font rows load after the dialog opens, so the test waits until the list inside the
        // pager holds more than two rows.
        Wait.until(() -> f.getDialog() != null && EditorTest.find(f.getDialog().findViewById(R.id.fonts_pager), ListView.class) != null
                && EditorTest.find(f.getDialog().findViewById(R.id.fonts_pager), ListView.class).getChildCount() > 2);
        jalsaro.pixellab.controls.widgets.textSelector selector = f.getDialog().findViewById(R.id.textFont);
        // Characters 0 to 5 cover all of "Hello", so the chosen font should apply to the whole
        // text.
        selector.setSelection(0, 5);
        Wait.until(() -> true);
        ListView fonts = EditorTest.find(f.getDialog().findViewById(R.id.fonts_pager), ListView.class);
        // rows: the Sans header and its two fonts, then the Serif header and its font
        fonts.getAdapter().getView(4, null, fonts).performClick();
        // the dialog settles: the main looper runs out of tasks, and the preview keeps the font
        org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        // At most 500 tasks are run, so a task that keeps posting more cannot hang the test; the
        // next assertion then fails instead.
        for (int i = 0; i < 500 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());
        // The preview in the selector holds exactly one font span over the selected range.
        assertEquals(1, ((android.text.Spanned) selector.getText()).getSpans(0, 5, CustomTypefaceSpan.class).length);
        f.getDialog().findViewById(R.id.font_dialog_ok).performClick();
        Wait.until(() -> true);
        // After OK, the text has one font interval that ends at 5, the length of "Hello".
        assertEquals(1, t.getFonts().getIntervals().size());
        assertEquals("fonts/Serif/DejaVuSerif.ttf", t.getFonts().getIntervals().get(0).getFont().getPath());
        assertEquals(5, t.getFonts().getIntervals().get(0).getEnd());
        // The serif font is wider here, so the text is expected to grow by more than 5 px.
        assertTrue(t.textWidth > width + 5);
    }

    @Test
    public void colorAndCancel() throws Exception {
        Ui.option(a, ACTION_TEXT_COLOR);
        ShapePanelsTest.pickColor(a, 0, Color.RED);
        assertEquals(Color.RED, t.getColor());
        a.findViewById(R.id.option_edit_cancel).performClick();
        Wait.until(() -> true);
        // Cancel restores black, the colour a new text starts with.
        assertEquals(Color.BLACK, t.getColor());
    }

    @Test
    public void rotate() throws Exception {
        Ui.option(a, ACTION_TEXT_ROTATE);
        SeekArc arc = ShapePanelsTest.nth(a, SeekArc.class, 0);
        // A tap on the arc's left edge at half its height sets the angle to -90.
        Ui.tap(arc, 0, arc.getHeight() / 2f);
        assertEquals(-90, t.angle);
    }

    @Test
    public void size() throws Exception {
        Ui.option(a, ACTION_TEXT_SCALE);
        ShapePanelsTest.slide(a, 0, 100);
        // A slider value of 100 is expected to give a text size of 180.
        assertEquals(180, t.getTextSize(), 0.01f);
    }

    @Test
    public void background() throws Exception {
        Ui.option(a, ACTION_TEXT_BG);
        ShapePanelsTest.pickColor(a, 0, Color.YELLOW);
        assertTrue(t.isBgEnabled());
        assertEquals(Color.YELLOW, t.getBgColor());
    }

    @Test
    public void align() throws Exception {
        Ui.option(a, ACTION_TEXT_ALIGN);
        SegmentedSelector align = ShapePanelsTest.nth(a, SegmentedSelector.class, 0);
        Ui.tap(align, 4, align.getHeight() / 2f);
        // A tap 4 px from the selector's left end picks alignment 0.
        assertEquals(0, t.getAlignment());
    }

    @Test
    public void letterSpacing() throws Exception {
        float w = t.textWidth;
        Ui.option(a, ACTION_TEXT_LETTER_SPACING);
        ShapePanelsTest.slide(a, 0, 50);
        // The slider value is divided by 100, so 50 gives 0.5, and the wider spacing makes the
        // text wider.
        assertEquals(0.5f, t.getLetterSpacing(), 0.001f);
        assertTrue(t.textWidth > w);
    }

    @Test
    public void lineSpacing() throws Exception {
        Ui.option(a, ACTION_TEXT_LINE_SPACING);
        ShapePanelsTest.slide(a, 0, 200);
        // Here too the value is divided by 100, so 200 gives spacing 2.
        assertEquals(2f, t.getLineSpacing(), 0.001f);
    }

    @Test
    public void stroke() throws Exception {
        Ui.option(a, ACTION_TEXT_STROKE);
        ShapePanelsTest.slide(a, 0, 5);
        assertTrue(t.getStrokeEnabled());
        // Moving the stroke slider turns the stroke on as well as setting its width.
        assertEquals(5, t.getStrokeWidth());
    }

    @Test
    public void shadow() throws Exception {
        Ui.option(a, ACTION_TEXT_SHADOW);
        ShapePanelsTest.slide(a, 1, -7);
        assertTrue(t.getShadowEnabled());
        // Slider 1 of the shadow panel sets the horizontal offset, and moving it turns the shadow
        // on.
        assertEquals(-7, t.getShadowDx());
    }

    @Test
    public void position() throws Exception {
        float x = t.getX();
        Ui.option(a, ACTION_OBJECT_POS);
        ShapePanelsTest.slide(a, 0, -9);
        // The position slider moves the text by the value itself, so -9 shifts x left by 9 px.
        assertEquals(x - 9, t.getX(), 0.01f);
    }

    @Test
    public void alignOnTheCanvas() throws Exception {
        Ui.option(a, ACTION_OBJECT_RELATIVE_POS);
        SegmentedSelector v = ShapePanelsTest.nth(a, SegmentedSelector.class, 1);
        // A tap near the right end of the second selector puts the text flush with the bottom of
        // the container, so y equals the container height minus the text height.
        Ui.tap(v, v.getWidth() - 4, v.getHeight() / 2f);
        // The text height is subtracted so that the text's bottom edge, not its top, meets the
        // container's bottom.
        assertEquals(a.textContain.getHeight() - t.textHeight, t.getY(), 0.01f);
    }

    @Test
    public void opacity() throws Exception {
        Ui.option(a, ACTION_TEXT_OPACITY);
        ShapePanelsTest.slide(a, 0, 30);
        assertEquals(30, t.getOpacity());
    }

    @Test
    public void padding() throws Exception {
        float w = t.textWidth;
        Ui.option(a, ACTION_TEXT_PADDING);
        ShapePanelsTest.slide(a, 0, 10);
        // Padding 10 widens the text by 20, twice the slider value.
        assertEquals(w + 20, t.textWidth, 0.01f);
    }

    @Test
    public void textureFromTheGallery() throws Exception {
        Ui.option(a, ACTION_TEXT_TEXTURE);
        a.findViewById(R.id.textureSelect).performClick();
        ShapePanelsTest.answerImagePick(a, Color.GREEN);
        assertTrue(t.getTextureSrc().checkValid());
        // The corner tap comes before the render, so the text is drawn without its selection
        // frame.
        Ui.tap(a.textContain, 1, 1);
        int green = 0;
        android.graphics.Bitmap bm = TextTest.render(a.canvas);
        // Only pixels inside the text's box are counted; more than 20 pure green ones show that
        // the picked texture fills the letters.
        for (int x = (int) t.getX(); x < t.getX() + t.textWidth; x++)
            for (int y = (int) t.getY(); y < t.getY() + t.textHeight; y++)
                if (bm.getPixel(x, y) == Color.GREEN) green++;
        assertTrue(green > 20);
    }

    @Test
    public void perspective() throws Exception {
        Ui.option(a, ACTION_TEXT_PERSPECTIVE);
        // The drag starts at the text's bottom-right corner and moves 10 px up and left in two
        // steps.
        float x = t.getX() + t.textWidth, y = t.getY() + t.textHeight;
        Ui.drag(a.perspectiveTool, x, y, x - 5, y - 5, x - 10, y - 10);
        assertTrue(t.isPerspectiveEnabled());
        // The third point starts at the right edge, 1 as a fraction of the box as in TextTest, so
        // an x below 1 shows the corner moved inward.
        assertTrue(t.perspectivePoint3.x < 1);
    }

    @Test
    public void mask() throws Exception {
        Ui.option(a, ACTION_TEXT_MASK);
        // The mask action opens the bezier panel with one outline already in it.
        assertEquals(1, a.bezierPanel.customBeziers.size());
        ShapePanelsTest.done(a);
        assertTrue(t.isBezierMaskEnabled());
        assertNotNull(t.bezierMaskBundle);
        // Undo turns the mask off again.
        a.findViewById(R.id.topbar_undo).performClick();
        assertFalse(t.isBezierMaskEnabled());
    }
}
