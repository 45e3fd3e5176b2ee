/*
 * Builds the font picker list for one of three modes: bundled asset fonts, font files found in
 * user-chosen directories, and recently used fonts. The list is a flat run of section header rows
 * and font rows, shown by a pinned-section list. generateContentFor appends the rows and records
 * the mode in adapter_section. getView then draws each row, loads its typeface from assets or else
 * from a file, and on a tap updates that mode's recent list in TinyDB before handing the path to
 * the AdapterCallback. Deleting a user font edits TinyDB in place, while removing a directory
 * section asks the OnContentChangeListener to rebuild.
 */
package jalsaro.pixellab.font;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import jalsaro.pixellab.PinnedSectionListView;
import jalsaro.pixellab.R;
import jalsaro.pixellab.TinyDB;
import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.commonFuncs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

class fontListAdapter extends ArrayAdapter<fontItem> implements PinnedSectionListView.PinnedSectionListAdapter, Filterable {

    /**
     * Set true only when a font row is added, never for a header alone, and reset by clear(). An
     * asset category folder with no files still adds its header, so this flag, not getCount(),
     * tells whether any font is listed.
     */
    boolean hasActualItems = false;
    OnContentChangeListener changeListener;
    /**
     * The mode last passed to generateContentFor, read by the row click handler to choose which
     * recent list to update; it holds Java's default 0 until that call.
     */
    private int adapter_section;
    private AdapterCallback mAdapterCallback;

    public fontListAdapter(final Context context, final int resource, AdapterCallback callback, OnContentChangeListener changeListener) {
        super(context, resource);
        this.mAdapterCallback = callback;
        this.changeListener = changeListener;
    }

    /**
     * Also resets hasActualItems, so the next generateContentFor starts from an empty state.
     */
    public void clear() {
        super.clear();
        hasActualItems = false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final fontItem item = getItem(position);
        // Inflate only when no recycled view is given; because getItemViewType returns item.type,
        // a recycled view already has the layout for this row's type.
        if (convertView == null) {
            if (item.type == fontItem.SECTION)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.font_item_section, parent, false);
            else if (item.type == fontItem.ITEM)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.font_item, parent, false);
        }
        if (item.type == fontItem.SECTION) {
            ((TextView) convertView.findViewById(R.id.section_title)).setText(item.category_name);
            View deleteSection = convertView.findViewById(R.id.deleteSection);
            // User-directory headers are built deletable, but the main font directory never gets a
            // delete button, so it stays in USER_FONT_DIRS.
            if (item.deletable && !item.category_name.equals(appDefault.mainFontDir)) {
                deleteSection.setVisibility(View.VISIBLE);
                // The listener is set again on every bind, because a recycled header view may have
                // shown another section.
                deleteSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeSection(item);
                    }
                });
            } else {
                deleteSection.setVisibility(View.GONE);
            }
        } else if (item.type == fontItem.ITEM) {
            TextView fontName = convertView.findViewById(R.id.tvName);
            fontName.setSingleLine(true);
            fontName.setText(item.font_name);
            try {
                fontName.setTypeface(Typeface.createFromAsset(getContext().getAssets(), item.font_path));
            } catch (Exception e) {
                try {
                    fontName.setTypeface(Typeface.createFromFile(item.font_path));
                } catch (Exception ifd) {
                }
            }
            if (item.deletable) {
                ImageButton deleteFont = convertView.findViewById(R.id.delete_item);
                deleteFont.setVisibility(View.VISIBLE);
                deleteFont.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getContext().getString(R.string.operation_confirmation));
                        builder.setMessage(R.string.question_delete_font);
                        builder.setPositiveButton(R.string.delete_font, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file is removed from disk first; only when that succeeds is
                                // its path dropped from the recent user-font list and its row
                                // removed, otherwise only a failure toast is shown.
                                Boolean delFont = new File(item.font_path).delete();
                                if (delFont){
                                    // a deleted font leaves the recent list too
                                    TinyDB tinyDB = new TinyDB(getContext());
                                    ArrayList<String> recent = tinyDB.getList(fontFragment.LAST_USED_USER_FONT);
                                    recent.remove(item.font_path);
                                    tinyDB.putList(fontFragment.LAST_USED_USER_FONT, recent);
                                    Toast.makeText(getContext(),R.string.font_deleted,Toast.LENGTH_SHORT).show();
                                    remove(item);
                                    notifyDataSetChanged();
                                }else {
                                    Toast.makeText(getContext(),R.string.font_delete_fail,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel,null);
                        builder.show();
                    }
                });
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the asset and user-font modes record recents; tapping a row in the
                    // recent mode leaves both lists unchanged.
                    if (adapter_section == fontFragment.SECTION_FONTS || adapter_section == fontFragment.SECTION_USER_FONTS) {

                        TinyDB tinyDB = new TinyDB(fontListAdapter.this.getContext());
                        ArrayList<String> lastUsedFonts = tinyDB.getList((adapter_section == fontFragment.SECTION_FONTS ? fontFragment.LAST_USED_FONT : fontFragment.LAST_USED_USER_FONT));

                        // Removing before inserting at the front moves an existing entry to the
                        // top rather than duplicating it, e.g. [a, b, c] with c tapped becomes [c,
                        // a, b].
                        lastUsedFonts.remove(item.font_path);
                        lastUsedFonts.add(0, item.font_path);

                        // Caps the list at 10 by trimming from the end, so the least recently
                        // tapped entry is the one dropped, e.g. 11 entries after the insert lose
                        // the last one.
                        while (lastUsedFonts.size() > 10)
                            lastUsedFonts.remove(lastUsedFonts.size() - 1);

                        tinyDB.putList((adapter_section == fontFragment.SECTION_FONTS ? fontFragment.LAST_USED_FONT : fontFragment.LAST_USED_USER_FONT), lastUsedFonts);

                    }

                    // The recent list is saved even when no callback is set.
                    if (mAdapterCallback != null) {
                        mAdapterCallback.onFontClicked(item.font_path);
                    }

                }
            });
        }
        return convertView;
    }

    /**
     * Removes only the directory's entry from the saved USER_FONT_DIRS list, without touching the
     * files on disk, then calls changeListener so the owner rebuilds the list; changeListener is
     * used without a null check.
     */
    private void removeSection(final fontItem sectionItem) {
        new AlertDialog.Builder(getContext())
                .setMessage(getContext().getString(R.string.confirm_removal) + sectionItem.category_name)
                .setTitle(R.string.confirm_operation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TinyDB tinyDB = new TinyDB(getContext());
                        ArrayList<String> fontDirs = tinyDB.getList(fontFragment.USER_FONT_DIRS);
                        fontDirs.remove(sectionItem.category_name);
                        tinyDB.putList(fontFragment.USER_FONT_DIRS, fontDirs, true);
                        changeListener.contentInvalidated();
                    }
                })
                .show();
    }

    /**
     * Replaces any stored directory list with two entries: the public Downloads folder and
     * appDefault.mainFontDir.
     */
    static void putDefaultCustomFontDirs(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> defaultUserDirs = new ArrayList<>();
        defaultUserDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        defaultUserDirs.add(appDefault.mainFontDir);
        tinyDB.putList(fontFragment.USER_FONT_DIRS, defaultUserDirs, true);
    }

    /**
     * An empty saved list is reseeded with the defaults before returning, so on a first run the
     * user-font mode scans those two folders.
     */
    static ArrayList<String> getDirsImportFonts(Context context){
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> dirs = tinyDB.getList(fontFragment.USER_FONT_DIRS);
        if (dirs.size() == 0) {
            putDefaultCustomFontDirs(context);
            dirs = tinyDB.getList(fontFragment.USER_FONT_DIRS);
        }
        return dirs;
    }

    /**
     * Rows are appended with add() and nothing is cleared here, so calling it twice without
     * clear() lists everything twice.
     */
    void generateContentFor(int type) {
        if (type == fontFragment.SECTION_USER_FONTS) {
            adapter_section = fontFragment.SECTION_USER_FONTS;
            for (String directoryPath : getDirsImportFonts(getContext())){
                File mainDir = new File(directoryPath);
                // A missing directory is created first; if that fails listFiles returns null, and
                // the null check below skips the directory.
                if (!mainDir.exists())
                    mainDir.mkdirs();
                File[] fontDirs = mainDir.listFiles();
                // The header is added only together with the first matching font, so a directory
                // with no ttf or otf files gets no header at all.
                boolean addedMethod = false;
                fontItem section = new fontItem(fontItem.SECTION, directoryPath, null, null, true);
                // Every user directory header uses sectionPosition 0, unlike the asset mode, which
                // counts sections upward.
                section.listPosition = 0;
                section.sectionPosition = 0;
                // positions restart for every directory
                int pos = 1;
                if (fontDirs != null) {
                    for (File file : fontDirs) {
                        String extension = commonFuncs.getFileExtension(file);
                        String name = commonFuncs.getFileNameNoExtension(file);
                        // A file counts as a font only when both its base name and its extension
                        // are non-empty and the extension is "ttf" or "otf".
                        if (name.length() > 0 && extension.length() > 0 && (extension.equals("ttf") || extension.equals("otf"))) {
                            if (!addedMethod) {
                                add(section);
                                addedMethod = true;
                            }
                            fontItem font = new fontItem(fontItem.ITEM, null, name, file.getPath(), true);
                            font.sectionPosition = 0;
                            font.listPosition = pos;
                            ++pos;
                            add(font);
                            hasActualItems = true;
                        }
                    }
                }
            }
        } else if (type == fontFragment.SECTION_FONTS) {
            adapter_section = fontFragment.SECTION_FONTS;
            AssetManager assetManager = getContext().getAssets();
            try {
                // The asset "fonts/list" holds category folder names separated by semicolons.
                // names is replaced on each line read, so only the last line's categories are
                // used, e.g. "A;B" gives the sections "A" and "B".
                InputStream is = assetManager.open("fonts/list");
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                String[] names = null;
                while ((line = br.readLine()) != null) {
                    names = line.split(";");
                }
                br.close();
                if (names != null) {
                    int sectionPos = 0;
                    int pos = 0;
                    for (String name : names) {
                        String path = "fonts/" + name;
                        // Each category name is also a folder under "fonts/", and every file in it
                        // becomes a font row.
                        String[] items = assetManager.list(path);
                        fontItem section = new fontItem(fontItem.SECTION, name, null, null, false);
                        section.listPosition = pos;
                        section.sectionPosition = sectionPos;
                        // pos runs across all categories while sectionPos counts categories, e.g.
                        // a first category with 3 fonts gives header 0, fonts 1 to 3, then the
                        // next header at 4 with sectionPos 1.
                        ++pos;
                        add(section);
                        for (String fileName : items) {
                            // The row name is the file name up to its last dot, e.g. "Bold.ttf"
                            // gives "Bold".
                            String fontName = fileName.substring(0, fileName.lastIndexOf("."));
                            // Names starting with "{" carry a script tag: "{a}-", "{t}-" and
                            // "{u}-" are replaced by localized sample text, so the row shows that
                            // script in its own font. Other "{" names keep the raw name.
                            if (fontName.startsWith("{")) {
                                if (fontName.contains("{a}-"))
                                    fontName = getContext().getString(R.string.sample_arabic);
                                else if (fontName.contains("{t}-"))
                                    fontName = getContext().getString(R.string.sample_tamil);
                                else if (fontName.contains("{u}-"))
                                    fontName = getContext().getString(R.string.sample_urdu);
                            }
                            fontItem font = new fontItem(fontItem.ITEM, null, fontName, path + "/" + fileName, false);
                            font.sectionPosition = sectionPos;
                            font.listPosition = pos;
                            add(font);
                            ++pos;
                            hasActualItems = true;
                        }
                        ++sectionPos;
                    }
                }
            } catch (IOException e) {
                // An IOException ends the listing here, and rows already added stay in the
                // adapter.
                e.printStackTrace();
            }
        } else if (type == fontFragment.SECTION_RECENT) {
            // Bundled recents come first with no header at sectionPosition 0, followed by a titled
            // header and the user recents at sectionPosition 1.
            adapter_section = fontFragment.SECTION_RECENT;
            int pos = 0;
            TinyDB tinyDB = new TinyDB(getContext());
            ArrayList<String> lastUsedFonts = tinyDB.getList(fontFragment.LAST_USED_FONT);
            ArrayList<String> lastUsedUserFonts = tinyDB.getList(fontFragment.LAST_USED_USER_FONT);
            if (!lastUsedFonts.isEmpty()) {
                for (String path : lastUsedFonts) {
                    // The name runs from after the last "/" to before the last ".", e.g.
                    // "fonts/Latin/Bold.ttf" gives "Bold".
                    String fontName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                    if (fontName.startsWith("{")) {
                        if (fontName.contains("{a}-"))
                            fontName = getContext().getString(R.string.sample_arabic);
                        else if (fontName.contains("{t}-"))
                            fontName = getContext().getString(R.string.sample_tamil);
                        else if (fontName.contains("{u}-"))
                            fontName = getContext().getString(R.string.sample_urdu);
                    }
                    // Recent rows are built non-deletable, so they never show a delete button.
                    fontItem font = new fontItem(fontItem.ITEM, null, fontName, path, false);
                    font.sectionPosition = 0;
                    font.listPosition = pos;
                    ++pos;
                    add(font);
                    hasActualItems = true;
                }
            }
            int userFontSection = 1;
            if (!lastUsedUserFonts.isEmpty()) {
                // The header is added only when user recents exist, and the loop below adds
                // nothing for an empty list, so an empty header can't appear.
                fontItem section = new fontItem(fontItem.SECTION, getContext().getString(R.string.title_section3), null, null, false);
                section.listPosition = pos;
                section.sectionPosition = userFontSection;
                ++pos;
                add(section);
            }
            for (String path : lastUsedUserFonts) {
                String fontName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                // User font names get no "{" tag substitution, unlike bundled fonts.
                fontItem font = new fontItem(fontItem.ITEM, null, fontName, path, false);
                font.sectionPosition = userFontSection;
                font.listPosition = pos;
                ++pos;
                add(font);
                hasActualItems = true;
            }
        }
    }

    protected void prepareSections(int type) {
    }

    protected void onSectionAdded(fontItem section, int sectionPosition) {
    }

    /**
     * ListView expects view types from 0 to getViewTypeCount() - 1, so fontItem.SECTION and
     * fontItem.ITEM have to fit in 0..1.
     */
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only header rows stay pinned at the top while the list scrolls.
     */
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == fontItem.SECTION;
    }

    /**
     * Receives the chosen font's path, which is asset-relative for bundled fonts and a file path
     * for user fonts.
     */
    interface AdapterCallback {
        void onFontClicked(String font_path);
    }

    /**
     * Called after a directory is removed from USER_FONT_DIRS, so the owner can regenerate the
     * list.
     */
    public interface OnContentChangeListener {
        void contentInvalidated();
    }
}
