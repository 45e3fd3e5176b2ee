/*
 * Shows one tab of the font dialog as a filterable list of fonts. The section number in the
 * fragment arguments chooses the tab: fonts, user fonts or recent fonts. reloadFonts clears the
 * fontListAdapter and refills it for that section. This happens first in onViewCreated, and again
 * after files are imported, after a folder is added, when the adapter reports its content invalid,
 * or when the user-fonts tab resumes after a pause. A tap on a font reaches onFontClicked through
 * the adapter callback and is applied to the shared textSelector.
 */
package jalsaro.pixellab.font;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import jalsaro.pixellab.PinnedSectionListView;
import jalsaro.pixellab.R;
import jalsaro.pixellab.TinyDB;
import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.filePicker.FileChooserDialog;
import jalsaro.pixellab.controls.widgets.textSelector;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class fontFragment extends Fragment implements fontListAdapter.AdapterCallback,Serializable
{
    // Section numbers match the pager positions 0 to 2 that FontDialogPagerAdapter passes in.
    public final static transient int SECTION_FONTS       = 0;
    public final static transient int SECTION_USER_FONTS  = 1;
    public final static transient int SECTION_RECENT      = 2;

    // Storage keys. USER_FONT_DIRS names the list of user-added font folders, which the folder
    // chooser below keeps newest first.
    public final static transient String LAST_USED_FONT      = "last_fonts";
    public final static transient String LAST_USED_USER_FONT = "last_userFonts";
    public final static transient String USER_FONT_DIRS      = "userFontDirs";

    /**
     * The fragment argument representing the section number for this
     * fragment.
     */
    public static final transient String ARG_SECTION_NUMBER = "section_number";
    // Set on every pause and checked on resume so the user-fonts list is rebuilt after the app
    // returns. It starts false, so the first resume does not repeat the load already done in
    // onViewCreated.
    private transient  boolean        fontListInvalidated;
    transient PinnedSectionListView listView;
    transient fontListAdapter       listAdapter;
    transient TextView              warningUserFonts;
    transient TextView              warningFonts;
    transient View rootView;
    private transient EditText   searchBar;
    private transient View       clearSearch;
    private transient View       changeDirsButton;
    private transient View       addFontsButton;
    private transient textSelector referenceToText;


    public fontFragment()
    {

    }

    // The textSelector goes into a field, while only the section number goes into the arguments
    // Bundle; reloadFonts and onResume read the section back from there.
    public static fontFragment newInstance(int sectionNumber,textSelector refText)
    {
        fontFragment fragment = new fontFragment();
        fragment.setReferenceToText(refText);

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_font_select,container,false);

        listView = rootView.findViewById(R.id.font_listView);
        warningUserFonts = rootView.findViewById(R.id.textview_warning_no_user_fonts);
        warningFonts = rootView.findViewById(R.id.textview_warning_no_fonts);
        searchBar = rootView.findViewById(R.id.searchFontsText);
        changeDirsButton = rootView.findViewById(R.id.changeFontDirs);
        addFontsButton = rootView.findViewById(R.id.addFonts);


        // Lets the user pick .ttf or .otf files and copies them into the fonts folder on external
        // storage.
        addFontsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //copy selected fonts to default font storage and reload
                new FileChooserDialog(getActivity(), FileChooserDialog.ChooserType.FILES_CHOOSER,
                        null, getString(R.string.add_selected), null, new String[]{"ttf", "otf"},
                        R.drawable.file_picker_font, R.drawable.file_picker_folder, new
                        FileChooserDialog.ChooserListener()
                        {
                            @Override
                            public void onSelectFiles(String path, ArrayList<File> files)
                            {
                                copyFontsToStorage(files);
                            }

                            @Override
                            public void onFileSelected(File file) {}
                        }).show();
            }
        });


        changeDirsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //update list and reload fonts
                new FileChooserDialog(getActivity(), FileChooserDialog.ChooserType.DIRECTORY_CHOOSER,
                        null, getString(R.string.add_directory), null, new String[]{"ttf", "otf"},
                        R.drawable.file_picker_font, R.drawable.file_picker_folder, new
                        FileChooserDialog.ChooserListener()
                        {
                            @Override
                            public void onSelectFiles(String path, ArrayList<File> files)
                            {
                                //add at first position, skipping the main font dir
                                if(!path.equals(appDefault.mainFontDir))
                                {
                                    // The chosen folder moves to the front of the stored list, and
                                    // any earlier copy is removed so it appears once. For example,
                                    // from [A, B], choosing B gives [B, A] and choosing C gives
                                    // [C, A, B]. Choosing the main font folder does nothing.
                                    TinyDB tinydb = new TinyDB(getContext());
                                    ArrayList<String> fontList = tinydb.getList(fontFragment.USER_FONT_DIRS);
                                    fontList.remove(path);
                                    fontList.add(0,path);
                                    tinydb.putList(fontFragment.USER_FONT_DIRS,fontList,true);
                                    reloadFonts(); // refresh list
                                }
                            }

                            @Override
                            public void onFileSelected(File file) {}
                        }).show();
            }
        });
        // Held both as a final local for the TextWatcher below and in the field.
        final View clearSearch = rootView.findViewById(R.id.clearSearchFont);
        this.clearSearch = clearSearch;
        clearSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires the TextWatcher, which re-filters with empty text and
                // hides this button again.
                searchBar.getText().clear();
                hideKeyboardFrom(getActivity(),searchBar);
            }
        });


        searchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each edit re-runs the adapter's filter on the whole current text, not just the
                // changed part.
                listAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The clear button is visible only while the search bar holds text.
                if (s.length() > 0)
                {
                    clearSearch.setVisibility(View.VISIBLE);
                }
                else
                {
                    clearSearch.setVisibility(View.GONE);
                }
            }
        });

        //Hide remove and add fonts button if not on user fonts tab
        if (getArguments().getInt(ARG_SECTION_NUMBER, SECTION_FONTS) == SECTION_USER_FONTS)
            rootView.findViewById(R.id.custom_fonts_options).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.custom_fonts_options).setVisibility(View.GONE);

        // The adapter gets this fragment as its click callback. When it reports its content
        // invalid, the whole list for this section is rebuilt.
        listAdapter = new fontListAdapter(getActivity(), 0, fontFragment.this,new fontListAdapter.OnContentChangeListener() {
            @Override
            public void contentInvalidated()
            {
                reloadFonts();
            }
        });

        listView.setAdapter(listAdapter);


        return rootView;
    }

    private void copyFontsToStorage(final ArrayList<File> files)
    {
        // The target is the fonts folder at the root of external storage. Each file is copied on
        // its own; a failure is printed and the loop goes on, so the other files still arrive. The
        // list is reloaded once at the end.
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fonts";

        for (File file : files)
        {
            File destination = new File(path, file.getName());
            try
            {
                commonFuncs.copyDirectory(file, destination);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        reloadFonts();
    }

    // Static helper that closes the soft keyboard attached to the given view's window.
    public static void hideKeyboardFrom(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The first load happens here, after onCreateView has built the adapter and the warning
        // views that reloadFonts uses.
        reloadFonts();
    }

    void reloadFonts()
    {
        // The adapter is emptied first, and the section's content is then generated from scratch.
        listAdapter.clear();
        switch (getArguments().getInt(ARG_SECTION_NUMBER))
        {
            case SECTION_FONTS:
                {
                listAdapter.generateContentFor(SECTION_FONTS);
                // The warning shows when the list is empty or when the adapter's hasActualItems
                // flag is false.
                if (listAdapter.isEmpty()||!listAdapter.hasActualItems)
                {
                    warningFonts.setVisibility(View.VISIBLE);
                } else
                {
                    warningFonts.setVisibility(View.GONE);
                }
                break;
                }
            case SECTION_USER_FONTS:
                {
                listAdapter.generateContentFor(SECTION_USER_FONTS);

                if (listAdapter.isEmpty() || !listAdapter.hasActualItems)
                {
                    // The warning lists each import folder from getDirsImportFonts on its own line
                    // after a dash. With folders A and B, the text is the base message, then a
                    // line "-A" and a line "-B". setText runs first so a repeat reload does not
                    // keep the old lines.
                    ArrayList<String> dirs = fontListAdapter.getDirsImportFonts(getActivity());
                    warningUserFonts.setText(R.string.warning_no_user_fonts_text);
                    for (String dir : dirs)
                    {
                        warningUserFonts.append("\n");
                        warningUserFonts.append("-");
                        warningUserFonts.append(dir);
                    }

                    warningUserFonts.setVisibility(View.VISIBLE);
                }
                else
                {
                    warningUserFonts.setVisibility(View.GONE);
                }
                break;
                }
            // Recent fonts get no empty-list warning; any other section number leaves the list
            // empty.
            case SECTION_RECENT:
                {
                listAdapter.generateContentFor(SECTION_RECENT);
                break;
                }
            default:
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.fontListInvalidated = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only the user-fonts tab reloads, since its folders can change on disk while the app is
        // paused. The flag is cleared so a later resume without a pause skips the reload.
        if (getArguments().getInt(ARG_SECTION_NUMBER) == SECTION_USER_FONTS && this.fontListInvalidated)
        {
            //If user fonts tab is selected and activity was paused, reload as files might have changed
            reloadFonts();
            this.fontListInvalidated = false;
        }
    }


    @Override
    public void onFontClicked(String font_path)
    {
        // Called by the adapter when a row is tapped. The path goes to the textSelector shared by
        // all tabs, which the dialog reads when OK is pressed.
        referenceToText.setFontToSelected(font_path);
    }

    public void setReferenceToText(textSelector refText)
    {
        this.referenceToText = refText;
    }
}
