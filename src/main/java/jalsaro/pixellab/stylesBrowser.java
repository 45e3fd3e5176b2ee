/*
 * Runs a full-screen dialog that lets the user pick a text style either from bundled assets or
 * from folders on external storage, and reports the pick through stylePickEvent. onCreate inflates
 * and looks up the views, then opens the asset tab. Each tab builds its thumbnail grid only on its
 * first visit, tracked by loadedDefault and loadedCustom; later visits only switch visibility.
 * Whenever the grid being shown is empty, a warning view replaces both holders. Custom styles can
 * also be deleted after a confirmation, with the file removal delegated to the callback and the
 * tile removed from the grid here.
 */
package jalsaro.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import jalsaro.pixellab.controls.widgets.preset_ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class stylesBrowser extends AlertDialog
{
    Button loadDefault, loadCustom;
    View rootView, warningText,defaultHolder,customHolder;
    GridLayout defaultSpace, customSpace;
    stylePickEvent styleEvent;
    /**
     * Once set, these flags stay true for the dialog's lifetime, so each grid is filled at most
     * once per dialog instance.
     */
    boolean loadedCustom = false, loadedDefault = false;
    /**
     * Shared by every tile in both grids; it is only created in onCreate, so neither load method
     * may run before onCreate.
     */
    FrameLayout.LayoutParams param;

    public stylesBrowser(Context context, stylePickEvent sp)
    {
        super(context);
        styleEvent = sp;
    }

    /**
     * Keeps only the subdirectories of dir, sorted by File's natural path order; if listFiles
     * returns null, for example when dir does not exist, the result is an empty list.
     */
    private List<File> getDirLists(File dir, boolean ignoreDeleted)
    {
        List<File> dl = new ArrayList<>();
        File[] fl = dir.listFiles();
        if(fl != null)
        {
            Arrays.sort(fl);
            for (File f : fl)
                if (f.isDirectory())
                {
                    dl.add(f);
                }
        }
        return dl;
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // A transparent window background, together with the MATCH_PARENT size and fullscreen
        // flag, leaves the inflated layout as the only visible surface.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.text_styles_browser,null);
        setContentView(rootView);

        defaultSpace = rootView.findViewById(R.id.insertDefaultStyles);
        customSpace = rootView.findViewById(R.id.insertCustomStyles);
        defaultHolder = rootView.findViewById(R.id.default_styles_holder);
        customHolder = rootView.findViewById(R.id.custom_styles_holder);
        warningText = rootView.findViewById(R.id.text_styles_warning);

        View ok = rootView.findViewById(R.id.styles_ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        int padding = commonFuncs.dpToPxInt(5);
        param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Every tile gets the same 5dp margin on all four sides.
        param.leftMargin = param.topMargin =  param.bottomMargin = param.rightMargin = padding;

        loadCustom = rootView.findViewById(R.id.styles_load_custom);
        loadDefault = rootView.findViewById(R.id.styles_load_default);

        loadCustom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadCustomStyles();
            }
        });

        loadDefault.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loadDefaultStyles();
            }
        });

        // The asset tab is always the one shown when the dialog opens.
        loadDefaultStyles();
    }

    private void loadDefaultStyles()
    {
        // Tab selection and holder visibility are switched before the loaded check, so a revisit
        // just reveals the grid that was already built.
        loadDefault.setSelected(true);
        loadCustom.setSelected(false);
        warningText.setVisibility(View.GONE);
        customHolder.setVisibility(View.GONE);
        defaultHolder.setVisibility(View.VISIBLE);
        if(!loadedDefault)
        {
            AssetManager assetManager = rootView.getContext().getAssets();
            // Starting from an empty array means that if listing throws, the length check below
            // skips the loop instead of hitting null.
            String[] styles = new String[0];
            try
            {
                // Each entry name directly under the textstyles asset folder is treated as a style
                // folder expected to contain a file named thumb.
                styles = assetManager.list("textstyles");
            }
            catch (IOException e) {e.printStackTrace();}

            if(styles.length > 0)
            {
                // Sorting puts the tiles in ascending name order.
                Arrays.sort(styles);
                for (final String style : styles)
                {
                    final preset_ui sp = new preset_ui(getContext(), commonFuncs.dpToPxInt(100), commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(6), false);
                    sp.ForStyle();
                    // The tile is added before its thumbnail is read, so a missing thumb still
                    // leaves a tile; open failure leaves is null, decodeStream then yields null,
                    // and that null is passed to setContent.
                    defaultSpace.addView(sp, param);
                    String fname = "textstyles/" + style + "/thumb";
                    Bitmap thumb = null;
                    InputStream is = null;
                    try
                    {
                        is = assetManager.open(fname);
                    }
                    catch (IOException e) {e.printStackTrace();}

                    thumb = BitmapFactory.decodeStream(is);
                    try { if (is != null) is.close(); } catch (IOException e) {e.printStackTrace();}
                    sp.setContent(thumb, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The asset-relative path together with true tells the callback the
                            // style lives in the app's assets.
                            styleEvent.loadStyle("textstyles/" + style,true);
                            stylesBrowser.this.dismiss();
                        }
                    });
                }
            }
        }

        // Set even when listing failed, so the assets are not listed again on later visits.
        loadedDefault = true;
        // Runs after the visibility switch above so an empty grid is replaced by the warning.
        if(defaultSpace.getChildCount() < 1)
        {
            customHolder.setVisibility(View.GONE);
            defaultHolder.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
        }
    }

    private void loadCustomStyles()
    {
        loadDefault.setSelected(false);
        loadCustom.setSelected(true);
        warningText.setVisibility(View.GONE);
        defaultHolder.setVisibility(View.GONE);
        customHolder.setVisibility(View.VISIBLE);
        if(!loadedCustom)
        {
            final File root = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/pixelLab/textstyles");
            List<File> dl = getDirLists(root, false);
            // Walks the sorted list backwards, so tiles appear in descending name order: folders
            // a, b, c show as c, b, a.
            for (int i = dl.size() - 1; i >= 0; --i)
            {
                final File style = dl.get(i);
                // A folder is shown only if it has no marker file named deleted and does contain
                // data.plab.
                if (style.isDirectory())
                    if (!new File(style, "deleted").exists())
                    {
                        File params = new File(style, "data.plab");
                        if (params.exists())
                        {
                            final preset_ui ch = new preset_ui(getContext(), commonFuncs.dpToPxInt(100), commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(6), false);
                            ch.ForStyle();
                            customSpace.addView(ch, param);
                            // decodeFile yields null when thumb is absent or cannot be decoded,
                            // and that null goes to setContent.
                            Bitmap bm = BitmapFactory.decodeFile(new File(style, "thumb").getAbsolutePath());
                            ch.setContent(bm, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // The absolute folder path together with false tells the
                                    // callback the style is file-based.
                                    styleEvent.loadStyle(style.getAbsolutePath(), false);
                                    stylesBrowser.this.dismiss();
                                }
                            });
                            // Deletion asks for confirmation first; the negative button has no
                            // listener, so choosing it just closes the prompt.
                            ch.setDeleteAction(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String message = getContext().getString(R.string.preset_delete_confirm);
                                    AlertDialog.Builder bldr = new AlertDialog.Builder(getContext());
                                    bldr.setTitle(getContext().getString(R.string.confirm_operation));
                                    bldr.setMessage(message);
                                    bldr.setNegativeButton(android.R.string.no, null);
                                    bldr.setPositiveButton(getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            // The callback removes the style from storage while
                                            // only the tile is removed here; when it was the last
                                            // tile, the warning replaces both holders.
                                            styleEvent.removeStyle(style.getAbsolutePath());
                                            customSpace.removeView(ch);
                                            if (customSpace.getChildCount() == 0)
                                            {
                                                customHolder.setVisibility(View.GONE);
                                                defaultHolder.setVisibility(View.GONE);
                                                warningText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                    bldr.show();

                                }
                            });
                        }
                    }
            }
        }
        loadedCustom = true;
        // Same empty check as the asset tab, covering folders that held no usable styles.
        if(customSpace.getChildCount() < 1)
        {
            customHolder.setVisibility(View.GONE);
            defaultHolder.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
        }
    }

    public interface stylePickEvent
    {
        public void loadStyle(String path, boolean assets);
        public void removeStyle(String path);
    }
}
