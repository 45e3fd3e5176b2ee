/*
 * Robolectric tests of the quotes browser activity. It starts in English with four quotes and a
 * section list whose second entry is Work, and switching the language spinner to its second entry
 * shows three quotes. Tapping a quote finishes the activity with result code 12 and the quote text
 * under quoteExported. A shadow of AssetManager makes the English quote assets fail to open, and
 * the browser must then report this with a toast.
 */
package jalsaro.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class QuotesBrowserTest {

    @Test
    public void listsQuotesOfBothLanguagesAndReturnsTheOneTapped() throws Exception {
        quotes_browser a = Robolectric.buildActivity(quotes_browser.class).setup().get();
        final LinearLayout holder = a.findViewById(R.id.quotesHolder);
        Spinner lang = a.findViewById(R.id.quote_lang);
        assertEquals("English", lang.getSelectedItem());
        Wait.until(() -> holder.getChildCount() == 4);

        Spinner section = a.findViewById(R.id.quote_section);
        assertEquals("Work", section.getAdapter().getItem(1));

        lang.setSelection(1);
        // Both the count and the words must match, so the wait ends only once the second
        // language's rows are shown.
        Wait.until(() -> holder.getChildCount() == 3
                && ((TextView) holder.getChildAt(0).findViewById(R.id.quoteText)).getText().toString().matches(".*(jour|oiseau|choses).*"));

        String quote = ((TextView) holder.getChildAt(0).findViewById(R.id.quoteText)).getText().toString();
        holder.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
        assertEquals(12, shadowOf(a).getResultCode());
        assertEquals(quote, shadowOf(a).getResultIntent().getStringExtra("quoteExported"));
    }

    /**
     * The quotes of a section cannot be opened.
     */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class UnreadableQuotes extends AssetListShadow {
        /**
         * Only names under quotes/en/ fail, with FileNotFoundException, and every other asset is
         * opened by ShadowArscAssetManager10 as usual; the shadow applies from SDK 34 upward.
         */
        @Implementation
        protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
            if (name.startsWith("quotes/en/")) throw new FileNotFoundException(name);
            return ShadowArscAssetManager10.nativeOpenAsset(ptr, name, mode);
        }
    }

    @Test
    @Config(shadows = UnreadableQuotes.class)
    public void aSectionThatCannotBeReadIsReported() throws Exception {
        quotes_browser a = Robolectric.buildActivity(quotes_browser.class).setup().get();
        // The toast is checked only after setup, so the test waits for one before reading its
        // text.
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.error_quotes_load), ShadowToast.getTextOfLatestToast());
    }
}
