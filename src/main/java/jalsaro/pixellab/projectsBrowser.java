/*
 * Shows a full-screen dialog listing project folders found under pixelLab/presets on external
 * storage, with one row per folder drawn by the inner ArrayAdapter. onCreate wires the buttons,
 * fills the adapter through updateUserPresets and sorts it with ProjectsCompare, which reads
 * currentSort each time it runs. Row clicks, shares and deletes go to a ProjectAdapterListener,
 * which forwards loads and removals to the caller's projectPickEvent. A .plp file chosen in the
 * file picker is unzipped by openPLP into a new presets folder and loaded; if the user picks "open
 * only", removeProject is then called for that folder.
 */
package jalsaro.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jalsaro.pixellab.controls.filePicker.FileChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * All views, the adapter and the listeners are created in onCreate, so adapter and holder stay
 * null until the dialog is first shown.
 */
public class projectsBrowser extends AlertDialog {

    View v;

    ListView holder;

    ProjectListAdapter adapter;

    /**
     * Receives every load and remove request, and is called without a null check, so it must be
     * non-null.
     */
    projectPickEvent projectEvent;

    /**
     * These values double as option positions in the sort dialog, so their order must match the
     * four strings built in the sort click handler.
     */
    static final int SORT_DATE_DESC = 0;
    static final int SORT_DATE_ASC = 1;
    static final int SORT_NAME_DESC = 2;
    static final int SORT_NAME_ASC = 3;

    /**
     * Starts as newest-first; ProjectsCompare reads it on each compare, so a new value takes
     * effect at the next adapter.sort call.
     */
    int currentSort = SORT_DATE_DESC;

    /**
     * When true, onCreate opens the .plp file picker as soon as the list is built.
     */
    private final boolean pickPLP;

    /**
     * Only stores the flag and listener; nothing is inflated until onCreate runs.
     */
    public projectsBrowser(Context context,boolean pickplp,FragmentManager fragmentManager, projectPickEvent projectEvent)
    {
        super(context);
        this.projectEvent=projectEvent;
        this.pickPLP=pickplp;
    }

    /**
     * Returns only the direct subdirectories; listFiles gives null for a missing or non-directory
     * path, so a missing presets folder yields an empty list instead of an exception.
     */
    private List<File> getDirLists(File dirs) {
        ArrayList<File> list = new ArrayList<>();
        File[] pub = dirs.listFiles();
        if (pub != null) {
            for (File dir : pub) {
                if (dir.isDirectory()) list.add(dir);
            }
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Full-size layout, a transparent window background and the fullscreen flag let the
        // inflated layout cover the whole screen with its own background.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        v = LayoutInflater.from(this.getContext()).inflate(R.layout.projects_browser, null);

        setContentView(v);
        holder = v.findViewById(R.id.InsertProjects);
        // Dividers are turned off so rows sit directly against one another.
        holder.setDivider(null);
        holder.setDividerHeight(0);
        //ok button listener
        v.findViewById(R.id.objectBrowser_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Opens a single-choice dialog pre-checked at currentSort; the choice is applied only when
        // OK is pressed, and cancel leaves the order unchanged.
        v.findViewById(R.id.objectBrowser_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String[] sortOp = {
                        getContext().getString(R.string.date_desc),
                        getContext().getString(R.string.date_asc),
                        getContext().getString(R.string.name_desc),
                        getContext().getString(R.string.name_asc)
                };
                //Set Radio buttons
                AlertDialog.Builder dialogSingle = builder.setSingleChoiceItems(sortOp, currentSort, null);
                //if ok pressed
                dialogSingle.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog a = (AlertDialog) dialog;
                        // Because the dialog starts with currentSort checked, a position from 0 to
                        // 3 is returned and maps straight onto the SORT constants, e.g. picking
                        // the third option gives 2, SORT_NAME_DESC.
                        int checked = a.getListView().getCheckedItemPosition();
                        currentSort = checked;

                        // A new comparator is enough, since it reads the updated currentSort;
                        // notifyDataSetChanged redraws the rows in the new order.
                        adapter.sort(new ProjectsCompare());
                        adapter.notifyDataSetChanged();

                    }
                });
                //if cancel
                dialogSingle.setNegativeButton(android.R.string.cancel, null);
                dialogSingle.show();
            }
        });
        adapter = new ProjectListAdapter(
                v.getContext(),
                new ProjectAdapterListener() {
                    @Override
                    public void projectClicked(String project) {
                        // The clicked folder's absolute path is handed to the caller before the
                        // dialog closes.
                        projectEvent.loadProject(project);
                        dismiss();
                    }

                    @Override
                    public void projectShare(File projectDir) {
                        // The project folder is zipped to a .plp file named after the folder in
                        // the pixelLab directory, with the final file chosen by
                        // returnAvailableFile.
                        File sharedProject = commonFuncs.returnAvailableFile(
                                new File(Environment.getExternalStorageDirectory() + File.separator + "pixelLab"),
                                projectDir.getName() + ".plp"
                        );

                        // The toast with the saved path and the share intent happen only when
                        // zipFolder reports success; otherwise only the saving_failed toast is
                        // shown.
                        if (commonFuncs.zipFolder(projectDir.getAbsolutePath(), sharedProject.getAbsolutePath())) {
                            Toast.makeText(getContext(), getContext().getString(R.string.saved_as) + sharedProject.getAbsolutePath(), Toast.LENGTH_LONG).show();
                            try {
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                                sharingIntent.setType("application/zip");
                                // A file URI of the zip goes out as the stream; any exception from
                                // starting the share, such as no app handling it, is only logged,
                                // and the dialog stays open.
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedProject));

                                getContext().startActivity(sharingIntent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.saving_failed, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void projectDelete(String projectDir, boolean lastone) {
                        // lastone is true when the removed row was the only one, so the dialog
                        // closes instead of showing an empty list.
                        projectEvent.removeProject(projectDir);
                        if (lastone) dismiss();
                    }
                }
        );
        // The adapter is filled and sorted before it is attached to the ListView.
        updateUserPresets(adapter);
        holder.setAdapter(adapter);
        v.findViewById(R.id.objectBrowser_open).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPLPPicker();
                    }
                }
        );

        // The picker opens on top of the freshly built list; any exception while opening it is
        // only logged, so the list dialog still appears.
        if (pickPLP) {
            try {
                showPLPPicker();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rebuilds the list from scratch: a folder is kept only when it has no "deleted" marker file
     * and holds a data.plab file, then the list is sorted by currentSort.
     */
    private void updateUserPresets(ProjectListAdapter adapterf) {

        adapterf.clear();
        File appRootDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/pixelLab/presets");
        List<File> listDir = getDirLists(appRootDir);
        for (File presetDir : listDir) {
            // A folder holding a file named "deleted" is skipped even when its data.plab is still
            // present.
            if (presetDir.isDirectory() && !new File(presetDir, "deleted").exists()) {
                File dataFile = new File(presetDir, "data.plab");
                if (dataFile.exists()) {

                    adapterf.add(new ProjectItem(presetDir));
                }
            }
        }
        adapterf.sort(new ProjectsCompare());
    }

    /**
     * Opens the file chooser in the public Downloads folder with the plp extension filter;
     * choosing a file asks whether to also keep the project in the list or only open it.
     */
    private void showPLPPicker() {
        new FileChooserDialog(
                this.getContext(),
                FileChooserDialog.ChooserType.FILE_CHOOSER,
                getContext().getString(R.string.open_plp_file),
                null,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                new String[]{"plp"},
                R.drawable.ic_plab_file,
                R.drawable.file_picker_folder,
                new FileChooserDialog.ChooserListener() {
                    @Override
                    public void onFileSelected(final File file) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.also_add)
                                .setTitle("opening project : " + file.getName())
                                .setPositiveButton(getContext().getString(R.string.open_add), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "Open and add" keeps the unzipped folder among the
                                        // presets.
                                        openPLP(file, true);
                                    }
                                })
                                .setNegativeButton(R.string.open_only, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "Open only" loads the unzipped folder and then asks the
                                        // caller to remove it again.
                                        openPLP(file, false);
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onSelectFiles(String dirPath, ArrayList<File> files) {

                    }
                }
        ).show();
    }


    /**
     * The target folder is derived from the file name without its extension, placed under
     * pixelLab/presets, and chosen by returnAvailableFile before unzipping.
     */
    private void openPLP(final File file, boolean add) {
        //add a project directory for unzip files
        final File projectDir = commonFuncs.returnAvailableFile(
                new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/pixelLab/presets"),
                commonFuncs.getFileNameNoExtension(file)
        );
        //unzip to project directory
        commonFuncs.unzipFile(file, projectDir);
        //then open the project
        projectEvent.loadProject(
                projectDir.getAbsolutePath()
        );

        // The load request is sent before the removal, so the caller gets the folder to open
        // before it is told to drop it.
        if (!add) projectEvent.removeProject(projectDir.getAbsolutePath());
        dismiss();

    }

    /**
     * Row actions from the adapter; the dialog's implementation turns them into projectPickEvent
     * calls.
     */
    interface ProjectAdapterListener {
        void projectClicked(String projectDir);

        void projectShare(File projectDir);

        void projectDelete(String projectDir, boolean lastone);
    }

    /**
     * Implemented by the code that opens this dialog; both methods receive absolute folder paths.
     */
    interface projectPickEvent {
        void loadProject(String projectDir);

        void removeProject(String projectDir);
    }

    /**
     * Passes resource 0 to the superclass because getView inflates project_item itself and never
     * uses the default row view.
     */
    class ProjectListAdapter extends ArrayAdapter<ProjectItem> {

        ProjectAdapterListener listener;

        public ProjectListAdapter(Context context, ProjectAdapterListener listener) {
            super(context, 0);
            this.listener = listener;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Recycled rows are reused, so the text, thumbnail and all three click listeners are
            // set again on every call to match the current item.
            final ProjectItem item = getItem(position);
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.project_item, parent, false);
            if (item != null) {
                ((TextView) convertView.findViewById(R.id.project_item_text)).setText(item.projectDir.getName());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.projectClicked(item.projectDir.getAbsolutePath());
                    }
                });

                convertView.findViewById(R.id.project_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.projectShare(item.projectDir);
                    }
                });

                convertView.findViewById(R.id.project_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            String messageToSend = getContext().getString(R.string.preset_delete_confirm);
                            //Create dialog
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setTitle(getContext().getString(R.string.confirm_operation));
                            dialog.setMessage(messageToSend);
                            dialog.setNegativeButton(android.R.string.no, null);
                            dialog.setPositiveButton(getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // getCount() is read before remove(item), so it is 1 exactly
                                    // when this row is the last; e.g. one row left gives true and
                                    // the dialog closes.
                                    listener.projectDelete(item.projectDir.getAbsolutePath(),getCount() == 1);
                                    remove(item);
                                    notifyDataSetChanged();
                                }
                            });
                            dialog.show();
                        }
                    }
                });

                // A missing or undecodable "thumb" file decodes to null, and the image view is
                // then cleared, so a recycled row shows no other project's picture.
                Bitmap tempB = BitmapFactory.decodeFile(new File(item.projectDir, "thumb").getAbsolutePath());

                ((ImageView) convertView.findViewById(R.id.project_thumb)).setImageBitmap(tempB != null && tempB.getWidth() > 0 && tempB.getHeight() > 0 ? tempB : null);

            }
            return convertView;
        }
    }

    /**
     * Wraps one project folder; rows show its name and its thumb file.
     */
    class ProjectItem {
        File projectDir;

        public ProjectItem(File projectDir) {
            this.projectDir = projectDir;
        }
    }

    /**
     * Date orders compare the folder's own lastModified time; e.g. if A changed after B, r becomes
     * 1 and SORT_DATE_DESC flips it to -1, putting A first. Any value other than the two date
     * codes uses the name branch, descending unless it is SORT_NAME_ASC.
     */
    private class ProjectsCompare implements Comparator<ProjectItem> {
        @Override
        public int compare(ProjectItem f1, ProjectItem f2) {
            int r = -1;
            if (currentSort == SORT_DATE_ASC || currentSort == SORT_DATE_DESC) {
                int dir = currentSort == SORT_DATE_ASC ? 1 : -1;

                if (f1.projectDir.lastModified() > f2.projectDir.lastModified()) r = 1;
                else if (f1.projectDir.lastModified() < f2.projectDir.lastModified()) r = -1;
                else r = 0;

                r *= dir;
            } else {
                int dir = currentSort == SORT_NAME_ASC ? 1 : -1;

                // signum reduces String.compareTo to -1, 0 or 1 before the direction is applied;
                // names compare case-sensitively, e.g. "a" vs "b" gives -1, which descending turns
                // to 1.
                r = (int) Math.signum(f1.projectDir.getName().compareTo(f2.projectDir.getName())) * dir;

            }
            return r;
        }
    }
}
