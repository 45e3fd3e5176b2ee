/*
 * Lists quotes read from JSON assets under quotes/<language>/<section> and returns a tapped quote
 * to the activity that started it. onCreate calls LoadLangs, which fills the language spinner and
 * picks the device's French or the first folder, then LoadSections fills the section spinner and
 * calls LoadQuotes, which reads, shuffles and adds quote cards on a background job. Spinner
 * changes rerun the same chain, and currJob records the latest asset path so an older read stops
 * posting cards once a newer section is requested. A tap finishes with result code 12 and the
 * quote under QUOTE_EXPORTED; a long press shares the text.
 */
package jalsaro.pixellab;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import jalsaro.pixellab.controls.widgets.quoteCard;

import com.arasthel.asyncjob.AsyncJob;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class quotes_browser
        extends AppCompatActivity {

    /**
     * Asset folder names; French is the only language picked from the device locale, and English
     * is the default.
     */
    private static final String LANG_ENG = "en";
    private static final String LANG_FR = "fr";
    /**
     * selectedLangDir is the raw asset folder name and selectedLangId its position in the language
     * spinner.
     */
    String selectedLangDir = LANG_ENG;
    int selectedLangId = 0;
    /**
     * Intent extra key under which the chosen quote text is returned.
     */
    public static final String QUOTE_EXPORTED = "quoteExported";

    /**
     * One layout-params object with 10dp margins on each side, reused for every quote card.
     */
    LinearLayout.LayoutParams lpa;

    //region Views
    //Quotes container
    LinearLayout quotesHolder;
    ScrollView quotesHolderScroll;
    //spinner for language quotes
    Spinner quotesLang;
    //spinner for section quotes
    Spinner quotesSection;
    //endregion

    //spinner array for fill the spinner
    ArrayList<String> spinnerArray = null;
    ArrayList<String> sectionSpinnerArray = null;

    /**
     * Asset path of the latest requested section; null until the first load, so the first
     * LoadQuotes never returns early. Set on the UI thread and compared on the background thread.
     */
    String currJob = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //hide title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        //show in full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotes_browser);

        /*
        Activity Views
         */

        final LinearLayout adContainer = findViewById(R.id.adContainer);
        // The ad area stays hidden until an ad actually loads; premium users never request one, so
        // it stays hidden for them.
        adContainer.setVisibility(View.GONE);

        if (!appDefault.isPremium) {
            //Ad
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setVisibility(View.VISIBLE);


                }
            });
        }


        //Layout params
        lpa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //set margins
        lpa.bottomMargin = dpToPixels(10);
        // dpToPixels converts the 10dp margins to pixels for the current screen density.
        lpa.topMargin = dpToPixels(10);
        lpa.leftMargin = dpToPixels(10);
        lpa.rightMargin = dpToPixels(10);

        //Quotes Holder
        quotesHolder = findViewById(R.id.quotesHolder);
        quotesHolderScroll = findViewById(R.id.quotesScroll);
        //Quotes Language spinner
        quotesLang = findViewById(R.id.quote_lang);
        //Quotes Section spinner
        quotesSection = findViewById(R.id.quote_section);

        // LoadLangs fills both spinners and loads the first quotes before the listeners are
        // attached; if the listeners later fire for the same selection, LoadQuotes returns early
        // because the path equals currJob.
        LoadLangs();

        //region spinner listeners
        //when lang spinner changed also change section spinner
        quotesLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // spinnerArray holds raw folder names in the same order as the displayed labels,
                // so pos indexes both.
                selectedLangDir = spinnerArray.get(pos);
                selectedLangId = pos;
                LoadSections();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //when section spinner changed load new quotes
        quotesSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // LoadQuotes reads the selected section itself, so the position is not passed
                // along.
                LoadQuotes();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //endregion

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void sendQuoteToMain(String quote) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(QUOTE_EXPORTED, quote);
        // The caller receives the quote only if it checks for result code 12.
        setResult(12, returnIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * applyDimension multiplies by the screen density and the cast truncates, e.g. 10dp at density
     * 2.75 is 27.5, which becomes 27 pixels.
     */
    int dpToPixels(int dp) {
        Resources r = getResources();

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics());
    }

    private void LoadQuotes() {
        // ArrayAdapter item ids equal positions, so the selected id indexes the raw file names in
        // sectionSpinnerArray, giving e.g. "quotes/en/" followed by the file name.
        final String job = "quotes/" + selectedLangDir + "/" + sectionSpinnerArray.get((int) quotesSection.getSelectedItemId());
        // Reselecting the section already shown does nothing, so its cards are neither cleared nor
        // shuffled again.
        if (job.equals(currJob)) return;

        currJob = job;
        quotesHolder.removeAllViews();
        // The scroll reset is posted so it runs after the cleared holder has been laid out.
        quotesHolderScroll.post(new Runnable() {
            @Override
            public void run() {
                quotesHolderScroll.scrollTo(0, 0);
            }
        });

        AsyncJob.doInBackground(
                new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {

                        // Each stage re-checks that this job is still the latest and the context
                        // still exists, abandoning work once another section has been requested.
                        if (!currJob.equals(job) || getApplicationContext() == null) return;
                        AssetManager am = getAssets();
                        // try-with-resources closes the reader and the asset stream on every exit,
                        // including the early returns.
                        try (InputStream is = am.open(job); BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
                            if (!currJob.equals(job) || getApplicationContext() == null) return;
                            StringBuffer text = new StringBuffer();
                            char[] buffer = new char[1024];
                            int n;
                            // read returns -1 at the end of the stream, which ends the loop; the
                            // whole file is gathered before parsing.
                            while ((n = r.read(buffer)) > 0) {
                                text.append(buffer, 0, n);
                            }

                            try {
                                if (!currJob.equals(job) || getApplicationContext() == null) return;
                                // The asset must be a JSON object whose "quotes" member is an
                                // array of strings; anything else throws JSONException and shows
                                // the error toast.
                                JSONObject jo = new JSONObject(text.toString());
                                JSONArray quotes = jo.getJSONArray("quotes");

                                if (!currJob.equals(job) || getApplicationContext() == null) return;
                                commonFuncs.shuffleJsonArray(quotes);

                                for (int i = 0; i < quotes.length(); i++) {
                                    // Each quote is posted as its own main-thread job, so cards
                                    // appear one by one, and the check stops posting new cards
                                    // once the job is superseded.
                                    if (currJob.equals(job) && getApplicationContext() != null) {
                                        final String quoteText = quotes.getString(i);
                                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                            @Override
                                            public void doInUIThread() {
                                                quoteCard quoteItem1 = new quoteCard(
                                                        getApplicationContext(),
                                                        quoteText,
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                sendQuoteToMain(quoteText);
                                                            }
                                                        },
                                                        new View.OnLongClickListener() {
                                                            @Override
                                                            public boolean onLongClick(View view) {
                                                                Intent sendIntent = new Intent();
                                                                sendIntent.setAction(Intent.ACTION_SEND);
                                                                // FLAG_ACTIVITY_NEW_DOCUMENT and a chooser let the
                                                                // user pick a target app for the plain quote text.
                                                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                                                sendIntent.setType("text/*");
                                                                sendIntent.putExtra(Intent.EXTRA_TEXT, quoteText);
                                                                startActivity(Intent.createChooser(sendIntent, "Share the quote : "));
                                                                return true;
                                                            }
                                                        }

                                                );
                                                quotesHolder.addView(quoteItem1, lpa);

                                            }
                                        });

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The toast is posted to the UI thread because this handler runs
                                // inside the background job.
                                runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.error_quotes_load), Toast.LENGTH_SHORT).show());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.error_quotes_load), Toast.LENGTH_SHORT).show());
                        }
                    }
                }
        );
    }

    /**
     * Section labels drop everything up to the first dot of the file name, e.g. "01.Love" shows
     * "Love"; a name with no dot has indexOf -1, so the full name is shown.
     */
    private void LoadSections() {
        AssetManager am = getAssets();
        try {
            sectionSpinnerArray = new ArrayList<>(
                    Arrays.asList(
                            am.list("quotes/" + selectedLangDir)
                    )
            );
        } catch (IOException e) {
            // If listing fails, sectionSpinnerArray keeps whatever it held before.
            e.printStackTrace();
        }


        ArrayList<String> tempStr = new ArrayList<>();
        for (String section :
                sectionSpinnerArray) {
            tempStr.add(section.substring(section.indexOf(".") + 1, section.length()));
        }

        ArrayAdapter<String> sectSpinnerAdapters = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, tempStr);
        sectSpinnerAdapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quotesSection.setAdapter(sectSpinnerAdapters);

        // Called directly because setting a new adapter may leave the selected position unchanged
        // and fire no selection event.
        LoadQuotes();
    }

    /**
     * Each language folder name is looked up as a string resource of the same name for its label;
     * getIdentifier returns 0 when none exists, and the raw folder name is shown instead.
     */
    private void LoadLangs() {
        AssetManager am = getAssets();

        try {
            spinnerArray = new ArrayList<>(
                    Arrays.asList(
                            am.list("quotes")
                    )
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        ArrayList<String> tempStr = new ArrayList<>();
        int resID;
        for (String lang :
                spinnerArray) {
            resID = getResources().getIdentifier(lang, "string", getPackageName());
            if (resID == 0)
                tempStr.add(lang);
            else
                tempStr.add(getResources().getString(resID));
        }

        ArrayAdapter<String> langSpinnerAdapters = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, tempStr);
        langSpinnerAdapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quotesLang.setAdapter(langSpinnerAdapters);

        //auto select language by device language
        String lang = Locale.getDefault().getLanguage();
        // Only a French locale switches the default; any other language keeps selectedLangDir as
        // it was.
        if (lang.equals(LANG_FR)) {
            selectedLangDir = LANG_FR;
        }

        //set default language selected
        selectedLangId = Math.max(0, spinnerArray.indexOf(selectedLangDir));
        quotesLang.setSelection(selectedLangId);

        //load sections based on selected language
        LoadSections();
    }

}
