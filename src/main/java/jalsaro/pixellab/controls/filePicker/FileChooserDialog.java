/*
 * Lists one folder at a time: an up row first, then visible subfolders and accepted files, each
 * group sorted. Every call to open rebuilds entries and a new adapter, and list positions index
 * straight into entries. A tap on the up row or on a folder opens it. A tap on a file ends a file
 * chooser. The positive button reports the current folder and its ticked files through
 * onSelectFiles.
 */
package jalsaro.pixellab.controls.filePicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jalsaro.pixellab.commonFuncs;

/**
 * Browses folders from a start folder (external storage when none is given) and lists the
 * subfolders and the files with one of the accepted extensions. A file chooser reports the tapped
 * file; a files chooser reports the ticked files of the current folder; a directory chooser
 * reports the current folder. The first row goes up a level.
 */
public class FileChooserDialog extends AlertDialog {

    public enum ChooserType {FILE_CHOOSER, FILES_CHOOSER, DIRECTORY_CHOOSER}

    public interface ChooserListener {
        void onFileSelected(File file);

        void onSelectFiles(String dirPath, ArrayList<File> files);
    }

    private final ChooserType type;
    private final String title;
    private final String[] extensions;
    private final int fileIcon, folderIcon;
    private final ChooserListener listener;
    private final ListView list;
    /**
     * Row 0 is the parent folder, or the folder itself at the root, followed by folders and then
     * files.
     */
    private final ArrayList<File> entries = new ArrayList<>();
    /**
     * The folder being shown; the positive button reports its path.
     */
    private File current;

    public FileChooserDialog(Context context, ChooserType type, String title, String buttonText, String startDir,
                             String[] extensions, int fileIcon, int folderIcon, ChooserListener listener) {
        super(context);
        this.type = type;
        this.title = title;
        this.extensions = extensions;
        this.fileIcon = fileIcon;
        this.folderIcon = folderIcon;
        this.listener = listener;
        list = new ListView(context);
        // Only the files chooser lets rows be ticked; the other types tick nothing.
        list.setChoiceMode(type == ChooserType.FILES_CHOOSER ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        setView(list);
        // A file chooser never gets this button, because it answers on a tap.
        if (buttonText != null && type != ChooserType.FILE_CHOOSER) {
            setButton(BUTTON_POSITIVE, buttonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<File> chosen = new ArrayList<>();
                    // Starts at 1 to skip the up row and keeps only ticked files. A directory
                    // chooser has nothing ticked, so it gets an empty list and the folder path is
                    // the answer.
                    for (int i = 1; i < entries.size(); i++)
                        if (list.isItemChecked(i) && entries.get(i).isFile()) chosen.add(entries.get(i));
                    FileChooserDialog.this.listener.onSelectFiles(current.getAbsolutePath(), chosen);
                }
            });
        }
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = entries.get(position);
                // Position 0 is checked first because at the root row 0 is the current folder
                // itself, which reopens it.
                if (position == 0 || f.isDirectory()) {
                    open(f);
                } else if (FileChooserDialog.this.type == ChooserType.FILE_CHOOSER) {
                    // Dismisses before the callback, so the dialog is already closing when the
                    // listener runs.
                    dismiss();
                    FileChooserDialog.this.listener.onFileSelected(f);
                }
            }
        });
        // The folder is listed during construction, before the dialog is shown.
        open(startDir != null ? new File(startDir) : Environment.getExternalStorageDirectory());
    }

    private boolean accepted(File f) {
        // Folders always pass; with null extensions every file passes; otherwise the file's
        // extension must equal one of the array entries exactly.
        return f.isDirectory() || extensions == null || Arrays.asList(extensions).contains(commonFuncs.getFileExtension(f));
    }

    private void open(File dir) {
        current = dir;
        setTitle(title != null ? title : dir.getAbsolutePath());
        entries.clear();
        // getParentFile is null at the root, so the up row then points back to the same folder.
        entries.add(dir.getParentFile() != null ? dir.getParentFile() : dir);
        // listFiles returns null for an unreadable folder, which leaves only the up row.
        File[] children = dir.listFiles();
        ArrayList<File> folders = new ArrayList<>(), files = new ArrayList<>();
        if (children != null)
            for (File f : children)
                if (!f.isHidden() && accepted(f)) (f.isDirectory() ? folders : files).add(f);
        // Uses File's natural order, which compares path names.
        Collections.sort(folders);
        Collections.sort(files);
        entries.addAll(folders);
        entries.addAll(files);
        // Ticks from the previous folder are cleared because positions now refer to new entries.
        list.clearChoices();
        int row = type == ChooserType.FILES_CHOOSER ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1;
        list.setAdapter(new ArrayAdapter<File>(getContext(), row, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                File f = getItem(position);
                // Row 0 is labelled as the up row whatever folder it holds; other rows show only
                // the name.
                row.setText(position == 0 ? ".." : f.getName());
                row.setCompoundDrawablesWithIntrinsicBounds(position == 0 || f.isDirectory() ? folderIcon : fileIcon, 0, 0, 0);
                return row;
            }
        });
    }
}
