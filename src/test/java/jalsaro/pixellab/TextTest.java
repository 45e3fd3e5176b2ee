/*
 * Tests add a text through the same dialog path a user takes, then inspect it through rendered
 * pixels, saved bundles and drags sent to the text container. The step-wise drag helper and the
 * pixel helpers are also used by TextActionsTest and ToolsTest. A fresh editor is built before
 * each test, so nothing is shared between tests.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.EditText;

import jalsaro.pixellab.GradientMaker.GradientFill;
import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static jalsaro.pixellab.appActionConstants.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {
    MainActivity a;

    @Before
    public void start() throws Exception {
        a = Ui.editor();
    }

    /**
     * Adds a text from the text tab: add text, type, OK.
     */
    public static TextComponent addText(MainActivity a, String words) throws Exception {
        // The text tab must be open first, so that ACTION_TEXT_ADD is offered.
        Ui.tab(a, R.id.textTabButton);
        Ui.option(a, ACTION_TEXT_ADD);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.text_editor_dialog)).setText(words);
        d.findViewById(R.id.Edit_text_Ok).performClick();
        Wait.until(() -> true);
        // The new text is returned as the container's current text, which holds because adding a
        // text selects it.
        return a.textContain.getCurrentText();
    }

    static Bitmap render(android.view.View v) {
        // The bitmap matches the view's laid-out size and uses ARGB_8888, so pixels can be
        // compared with exact Color values.
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }

    static int darkPixels(Bitmap bm, RectF area) {
        int n = 0;
        // The bounds are clipped to the bitmap, so an area reaching past an edge, such as left =
        // -5, starts at 0 instead of reading outside.
        for (int x = (int) Math.max(0, area.left); x < Math.min(bm.getWidth(), area.right); x++)
            for (int y = (int) Math.max(0, area.top); y < Math.min(bm.getHeight(), area.bottom); y++)
                if (Color.red(bm.getPixel(x, y)) < 100 && Color.alpha(bm.getPixel(x, y)) > 200) n++;
        return n;
    }

    @Test
    public void anAddedTextDrawsOnTheCanvas() throws Exception {
        TextComponent t = addText(a, "Hello");
        assertEquals("Hello", t.returnText().toString());
        // A new text comes out selected, and its selected panel is shown.
        assertTrue(t.isSelected());
        assertTrue(a.findViewById(R.id.text_selected).isShown());
        // The tap at the corner comes before the render, so the capture holds the text alone.
        Ui.tap(a.textContain, 1, 1);
        Bitmap canvas = render(a.canvas);
        assertTrue(darkPixels(canvas, t.getBoundsRect()) > 20);
        // Nothing dark may lie left of the text, with a 2 px margin for antialiased edges.
        assertEquals(0, darkPixels(canvas, new RectF(0, 0, t.getX() - 2, a.canvas.getHeight())));
        StartEditor.screenshot(a, "target/text.png");
    }

    @Test
    public void aCopyCarriesEveryPropertyAndUndoRemovesIt() throws Exception {
        TextComponent t = addText(a, "Two\nlines");
        // Almost every property is set to a value other than its default, so the bundle comparison
        // fails if the copy drops any of them.
        t.setFill(TextComponent.FILL_TYPE_GRADIENT, Color.RED, new GradientFill(2, Color.BLUE, Color.GREEN));
        t.setTextSize(44);
        t.rotateText(30);
        t.setAlignment(2);
        t.setLetterSpacing(0.2f);
        t.setLineSpacing(1.5f);
        t.setPadding(6);
        t.setBackground(true, Color.YELLOW);
        t.setStroke(true, 3, Color.MAGENTA);
        t.setShadow(true, 5, 2, 3, Color.GRAY);
        t.setOpacity(70);
        t.setTexture(new ImageSource("bg/sky/sky.png", false), 20, true);
        t.setPerspectiveEnabled(true);
        t.setPerspectivePoints(new PointF(0.1f, 0), new PointF(1, 0.2f), new PointF(0.9f, 1), new PointF(0, 0.8f));
        Bundle mask = new Bundle();
        // The mask outline under "BcR2" is the text's own bounds, stored as strings by
        // commonFuncs.rectFToArr.
        mask.putStringArrayList("BcR2", commonFuncs.rectFToArr(t.getBoundsRect()));
        t.setBezierMaskBundle(mask);
        t.setBezierMaskEnabled(true);
        t.setBezierMaskIn(false);

        Ui.option(a, ACTION_TEXT_COPY);
        TextComponent copy = a.textContain.getCurrentText();
        assertTrue(copy != t);
        Bundle original = t.saveToBundle(), copied = copy.saveToBundle();
        // The reference and position keys are taken out because a copy gets its own reference and
        // is placed at another spot; every other saved value must match.
        for (String key : new String[]{"textReference", "textX", "textY"}) {
            original.remove(key);
            copied.remove(key);
        }
        assertTrue(commonFuncs.equalBundles(original, copied));
        assertEquals(t.textWidth, copy.textWidth, 0.01f);

        a.findViewById(R.id.topbar_undo).performClick();
        // Undo removes only the copy, leaving the one original text.
        assertEquals(1, a.textContain.getChildCount());
    }

    @Test
    public void theCornerHandleScalesAndALockedTextIgnoresTouch() throws Exception {
        TextComponent t = addText(a, "Hi");
        float size = t.getTextSize(), w = t.textWidth;
        RectF b = t.getBoundsRect();
        // The drag starts on the bottom-right corner handle and pulls it out by one full text
        // width and height in two steps.
        Ui.drag(a.textContain, b.right, b.bottom, b.right + w / 2, b.bottom + t.textHeight / 2, b.right + w, b.bottom + t.textHeight);
        assertTrue(t.getTextSize() > size * 1.5f);
        // The right edge of the bounds still equals x plus the text width after scaling, so the
        // box follows the new size.
        assertEquals(t.getX() + t.textWidth, t.getBoundsRect().right, 0.01f);
        a.findViewById(R.id.topbar_undo).performClick();
        // Undo restores the size within half a unit.
        assertEquals(size, t.getTextSize(), 0.5f);

        t.setLocked(true);
        float x = t.getX();
        RectF c = t.getBoundsRect();
        // Dragging a locked text from its centre by 30 px leaves x unchanged and does not select
        // it.
        Ui.drag(a.textContain, c.centerX(), c.centerY(), c.centerX() + 30, c.centerY());
        assertEquals(x, t.getX(), 0.01f);
        assertFalse(t.isSelected());
    }

    /**
     * A drag from (x, y) by dx in steps of 3 px, as a finger sends them.
     */
    static void slowDrag(android.view.View v, float x, float y, float dx) {
        // Steps is |dx| / 3 rounded down. For dx = 45 that gives 15 steps and 16 points, each 3 px
        // apart; the array keeps x and y in turn.
        int steps = (int) Math.abs(dx / 3);
        float[] xy = new float[2 * steps + 2];
        for (int i = 0; i <= steps; i++) {
            xy[2 * i] = x + dx * i / steps;
            xy[2 * i + 1] = y;
        }
        Ui.drag(v, xy);
    }

    @Test
    public void aSlowDragMovesOffASnapLineAndSnapsBackNearIt() throws Exception {
        ShapeComponent s = EditorTest.addSticker(a);
        float x = s.getX();
        // A drag of 45 px from the sticker's centre lands it 45 px right, within half a pixel.
        slowDrag(a.textContain, x + s.width_f / 2, s.getY() + s.height_f / 2, 45);
        assertEquals(x + 45, s.getX(), 0.5f);
        // Going back by 42 leaves it 3 px short of the start, yet the test expects the exact
        // start, so the sticker snaps there.
        slowDrag(a.textContain, s.getX() + s.width_f / 2, s.getY() + s.height_f / 2, -42);
        assertEquals(x, s.getX(), 0.01f);
        TextComponent t = addText(a, "Hi");
        float tx = t.getX();
        // The text moves the full 45 px to the left in 3 px steps.
        slowDrag(a.textContain, tx + t.textWidth / 2, t.getY() + t.textHeight / 2, -45);
        assertEquals(tx - 45, t.getX(), 0.5f);
    }
}
