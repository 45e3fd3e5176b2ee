/*
 * Builds the editing panel for one canvas action and decides what done and cancel do. newInstance
 * packs the action id, the kind of object edited and any selected references into arguments.
 * onCreateView records an undo step, then addControlsForMessage adds the matching sliders,
 * toggles, colour selectors or tool panels, each applying its change at once to the selected
 * shape, text, group or background. Two runnables shared through fields settle the outcome:
 * positiveAction runs on done and cancelAction on cancel, before the activity is told editing has
 * ended. Sticker and background grids are filled by background jobs that list asset folders and
 * post tiles to the main thread; they stop once the cancelled flag is set or the root view is
 * cleared in onDestroyView.
 */
package jalsaro.pixellab.controls;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.appActionConstants;
import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.controls.widgets.preset_ui;
import jalsaro.pixellab.controls.widgets.presets_holder;
import jalsaro.pixellab.undo.History;
import jalsaro.pixellab.undo.HistoryType;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ScrollView;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.controls.SeekBar.DiscreteSeekBar;
import jalsaro.pixellab.controls.widgets.option_label;
import jalsaro.pixellab.controls.widgets.slider_ui;
import jalsaro.pixellab.controls.widgets.option_toggle;
import jalsaro.pixellab.controls.widgets.seekArc_ui;
import jalsaro.pixellab.controls.widgets.SeekArc;
import jalsaro.pixellab.controls.widgets.textureSelector;
import jalsaro.pixellab.controls.widgets.unifiedColor_selector;
import jalsaro.pixellab.controls.functions.uniformScale;
import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.Image.ImageCropperDialog;
import android.graphics.RectF;
import android.widget.CompoundButton;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import jalsaro.pixellab.AbstractComponent;
import jalsaro.pixellab.Image.BackgroundImageHolder;
import jalsaro.pixellab.ImageInfo.CurrImage;
import jalsaro.pixellab.effects.noise_bg;
import jalsaro.pixellab.effects.stripes_bg;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.shapesPickerDialog;
import jalsaro.pixellab.ShapeObject.ArrowPanel;
import jalsaro.pixellab.ShapeObject.BezierPanel;
import jalsaro.pixellab.ShapeObject.BoundedShape;
import jalsaro.pixellab.ShapeObject.ColorPickerTool;
import jalsaro.pixellab.ShapeObject.DrawingPanel;
import jalsaro.pixellab.ShapeObject.FillInfo;
import jalsaro.pixellab.ShapeObject.PerspectiveTool;
import jalsaro.pixellab.ShapeObject.ShapesCreator;
import jalsaro.pixellab.ShapeObject.ShapesCreatorRenderer;
import jalsaro.pixellab.controls.widgets.BezierTools;
import jalsaro.pixellab.controls.widgets.ShapeChoiceId;
import jalsaro.pixellab.controls.widgets.removeColorTools;
import jalsaro.pixellab.textContainer;

import com.arasthel.asyncjob.AsyncJob;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A panel fragment that reaches its host through callback, set in onAttach. The controls it builds
 * call straight into the activity's panels, background holder and text container, so they need the
 * fragment to be attached before onCreateView runs.
 */
public class optionExpand extends Fragment {

    /**
     * Set in onAttach only when the host is a MainActivity. Many builders below dereference it
     * without a check, so those builders rely on that attachment.
     */
    private MainActivity callback;
    /**
     * Run by the done button just before doneEditing. Tool builders that must commit something set
     * it, such as turning a drawing, shape, path or arrow into a component. When it is null, done
     * only ends editing.
     */
    Runnable positiveAction;
    /**
     * Run first on the cancel path, before the history step is dropped. addControlsForMessage
     * fills it with a snapshot restore, and tool builders may replace it (restoreEdited) or wrap
     * it (stickers).
     */
    Runnable cancelAction;
    /**
     * Set in onDestroyView. The asset-listing jobs check it before each step so that they stop
     * walking folders and post no tiles into a view that is gone.
     */
    boolean cancelled = false;
    /**
     * Kept as fields so that doCancelAction can run the same path, including the confirmation
     * dialog, by clicking the cancel button.
     */
    View.OnClickListener cancelButtonListener;
    View.OnClickListener doneButtonListener;

    /**
     * Root of the inflated layout and the context source for every widget built here. It is set to
     * null in onDestroyView, and background jobs treat a null v as a signal to stop.
     */
    View v;
    ImageButton cancelAbility, resetAbility, doneAbility;
    LinearLayout controlsLayout;
    /**
     * Object references read from the arguments and used by the multiple-object actions; it may be
     * null when nothing was passed.
     */
    ArrayList<String> references;

    /**
     * Sticker kinds passed to DoStickersJob. The kinds selector maps its item index 0, 1 and 2
     * onto these values, and the pro kind is used only when premium is set.
     */
    static final int STICKER_TYPE_STICKER = 1;
    static final int STICKER_TYPE_EMOJI = 2;
    static final int STICKER_TYPE_PRO = 4;

    /**
     * Longer side, in pixels, of a sticker picked from the grid. It is set to 60 dp in
     * onCreateView, and the shorter side follows the thumbnail's proportions.
     */
    int newShapeSize;
    /**
     * The kind most recently requested. A running job whose kind differs from it stops adding
     * tiles, so switching kinds quickly does not mix two grids in the same holder.
     */
    int currentStickersJob = STICKER_TYPE_STICKER;

    /**
     * Fills presetsHolder with one tile per sub-folder of the chosen asset category. Listing and
     * decoding run off the main thread. Each tile is added to the holder first and filled with its
     * thumbnail later, and a click turns the current shape into that sticker.
     */
    public void DoStickersJob(final presets_holder presetsHolder, final int animationTime, final int stickerType)
    {
        currentStickersJob = stickerType;
        // Clearing and showing progress before the job starts means a switch of kinds never shows
        // old tiles while the new list loads.
        presetsHolder.removeAll();
        presetsHolder.startLoading();
        // Any kind other than the three, and the pro kind without premium, falls back to the plain
        // sticker folder.
        String temp = "stickers";
        switch (stickerType) {
            case STICKER_TYPE_STICKER: temp = "stickers"; break;
            case STICKER_TYPE_EMOJI: temp = "emojis"; break;
            default: {
                if(appDefault.isPremium && stickerType == STICKER_TYPE_PRO)
                    temp = "pro_stickers";
            }break;
        }
        final String cat_name = temp;

        // Taken on the calling thread while v is still set; the background code only reuses this
        // manager and never asks v for it again.
        final AssetManager assetManager = v.getContext().getAssets();

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String[] sub_stickers = new String[0];
                try {
                    // The same guard is repeated before each step: a destroyed view, a cancelled
                    // fragment or a newer kind request ends the job early. Here that leaves the
                    // list empty, so no tile is built.
                    if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                        sub_stickers = assetManager.list(cat_name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob) {
                    // Each entry of the category is a folder that holds one sticker's images.
                    for (String sticker_name : sub_stickers) {
                        if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                            continue;
                        final String path = cat_name + "/" + sticker_name;
                        String[] images = new String[0];
                        try {
                            if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                                images = assetManager.list(path);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String thumb_bitmap_path = "";
                        boolean thumb_found = false;
                        // First pass: the first file whose name contains thumb becomes the
                        // thumbnail. thumb_found makes later matches skip, so the first match in
                        // listing order wins.
                        for (String i : images) {
                            if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                                continue;
                            if(thumb_found)
                                continue;
                            if(i.contains("thumb")) {
                                thumb_found = true;
                                thumb_bitmap_path = path + "/" + i;
                            }
                        }
                        // Fallback pass: the first file whose name contains 1 is used instead. A
                        // folder with neither kind of name gets no tile.
                        if(!thumb_found) {
                            for (String i : images) {
                                if (cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                                    continue;
                                if (thumb_found)
                                    continue;
                                if (i.contains("1")) {
                                    thumb_found = true;
                                    thumb_bitmap_path = path + "/" + i;
                                }
                            }
                        }
                        if(!thumb_found || thumb_bitmap_path.isEmpty())
                            continue;
                        if(cancelled || v == null || v.getContext() == null)
                            continue;
                        // The tile is created on the worker thread with a 55 dp size but attached
                        // on the main thread below, so it shows up empty while its thumbnail
                        // decodes.
                        final preset_ui aSticker = new preset_ui(v.getContext(), dpToPixels(55), dpToPixels(55), dpToPixels(3), true);
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                                    return;
                                presetsHolder.addPreset(aSticker);
                            }
                        });

                        // If the open fails, the tile is removed again on the main thread, d stays
                        // null and the loop moves on to the next folder.
                        Bitmap d = null;
                        try {
                            if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                                try (InputStream in = assetManager.open(thumb_bitmap_path)) {
                                    d = BitmapFactory.decodeStream(in);
                                }
                        } catch (IOException e) {
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                                        return;
                                    presetsHolder.removeView(aSticker);
                                }
                            });
                        }
                        final Bitmap finalD = d;
                        // A thumbnail that decodes to nothing is skipped here, with no click
                        // action attached to its tile.
                        if(finalD == null)
                            continue;
                        // The thumbnail's dimensions fix the aspect ratio of the sticker that is
                        // created when this tile is clicked.
                        final float thumbWidth = finalD.getWidth();
                        final float thumbHeight = finalD.getHeight();
                        final String shapePath = path;
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                                    return;
                                // shapePath is the sticker's folder, not its thumbnail file, so
                                // the component receives the whole folder as its image source.
                                aSticker.setContent(finalD, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Nothing happens when the activity has no text container.
                                        if(getTextContainer() == null)
                                            return;
                                        // Both sides are scaled by the longer one. A 200 by 100
                                        // thumbnail with newShapeSize 180 gives 180 by 90; a
                                        // square thumbnail gives 180 by 180.
                                        getTextContainer().editCurrShape(ShapeComponent.SHAPE_TYPE_STICKER,
                                                new ImageSource(shapePath, true),
                                                true,
                                                (int) (newShapeSize * thumbWidth / (Math.max(thumbWidth, thumbHeight))),
                                                (int) (newShapeSize * thumbHeight / (Math.max(thumbWidth, thumbHeight))));
                                    }
                                });
                            }
                        });
                    }
                }
                // Runs after the loop, also when the job stopped early. It leaves the holder alone
                // when the kind has changed, so the newer job's progress indicator stays visible.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                            return;
                        presetsHolder.hideProgress();
                    }
                });
            }
        });

    }

    /**
     * Fills presetsHolder with background tiles from the bg asset folder. Each sub-folder gives
     * one thumbnail tile, and a click loads a full image from that same folder as the activity's
     * background.
     */
    public void DoBgImagesJob(final presets_holder presetsHolder, final int animationTime)
    {
        final AssetManager assetManager = v.getContext().getAssets();

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String[] mainBgList = new String[0];
                try {
                    if (!cancelled && v != null && v.getContext() != null)
                        mainBgList = assetManager.list("bg");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(!cancelled && v != null && v.getContext() != null) {
                    for (String mainBg : mainBgList) {
                        if (cancelled || v == null || v.getContext() == null) continue;
                        final String mainPath = "bg/" + mainBg;
                        String[] bgList = new String[0];
                        try {
                            if (!cancelled && v != null && v.getContext() != null)
                                bgList = assetManager.list(mainPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Unlike the sticker job, this pass does not stop at the first match. The
                        // last name containing thumb becomes the thumbnail, and the last other
                        // name becomes the full image.
                        String subBgPath = null;
                        String thumbBgPath = null;
                        boolean thumbFound = false;
                        for (String bg : bgList) {
                            if (cancelled || v == null || v.getContext() == null) continue;
                            if (bg.contains("thumb")) {
                                thumbBgPath = mainPath + "/" + bg;
                                thumbFound = true;
                            } else {
                                subBgPath = mainPath + "/" + bg;
                            }
                        }
                        // Fallback as in the sticker job, except that here the last name
                        // containing 1 is taken.
                        if(!thumbFound) {
                            for (String bg : bgList) {
                                if (cancelled || v == null || v.getContext() == null) continue;
                                if (bg.contains("1")) {
                                    thumbBgPath = mainPath + "/" + bg;
                                    thumbFound = true;
                                }
                            }
                        }
                        // A folder that lacks either a thumbnail or a full image gives no tile.
                        if (!thumbFound || thumbBgPath == null || subBgPath == null) continue;
                        if (cancelled || v == null || v.getContext() == null) continue;
                        final preset_ui aBG = new preset_ui(v.getContext());
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                if (cancelled || v == null || v.getContext() == null) return;
                                presetsHolder.addPreset(aBG);
                            }
                        });

                        Bitmap d = null;
                        try {
                            if (!cancelled && v != null && v.getContext() != null)
                                try (InputStream in = assetManager.open(thumbBgPath)) {
                                    d = BitmapFactory.decodeStream(in);
                                }
                        } catch (IOException e) {
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if (cancelled || v == null || v.getContext() == null) return;
                                    presetsHolder.removeView(aBG);
                                }
                            });
                        }
                        if(d == null) continue;
                        final float thumbWidth = d.getWidth();
                        final float thumbHeigh = d.getHeight();
                        final Bitmap finalD = d;
                        final String finalSubBgPath = subBgPath;
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                if (cancelled || v == null || v.getContext() == null) return;
                                aBG.setContent(finalD, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(callback != null)
                                        {
                                            try {
                                                // Loads the full image through the fragment's own
                                                // view context, because the listener's parameter
                                                // shadows v. Any exception leaves the background as
                                                // it was and shows a short error toast.
                                                callback.usedImage.setAsBitmapAssets(optionExpand.this.v.getContext(), finalSubBgPath);
                                                callback.updateBackground(true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(optionExpand.this.v.getContext(), callback.getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
                // Hides the loading indicator once the folder list has been walked or the job has
                // stopped.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        presetsHolder.hideProgress();
                    }
                });
            }
        });

    }

    /**
     * editFor selects the action and its controls. editForType tells which kind of object the
     * history step and the cancel snapshot cover. references names the objects of a multiple
     * selection.
     */
    public static optionExpand newInstance(int editFor, History.ComponentType editForType, ArrayList<String> references) {
        optionExpand fragment = new optionExpand();
        Bundle args = new Bundle(2);
        args.putInt("editFor", editFor);
        args.putSerializable("type", editForType);
        args.putStringArrayList("references", references);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_option_expand, container, false);
        // Computed here because dpToPixels needs resources, which are only available once the
        // fragment is attached.
        newShapeSize = dpToPixels(60);

        controlsLayout = v.findViewById(R.id.controls_layout);
        cancelAbility = v.findViewById(R.id.option_edit_cancel);
        resetAbility = v.findViewById(R.id.option_edit_reset);
        doneAbility = v.findViewById(R.id.option_edit_done);

        // The action id decides two things below: whether cancelling asks for confirmation
        // (negative ids) and whether a history step is recorded.
        final int editFor = getArguments().getInt("editFor");
        cancelButtonListener = new View.OnClickListener() {
            // The order matters. cancelAction restores the object first, then the history step
            // recorded in onCreateView is dropped, and only then is editing ended.
            void continueCancel() {
                if(cancelAction != null)
                    cancelAction.run();
                if(callback != null)
                {
                    callback.undoAddLastHistory();
                    callback.doneEditing();
                }
            }
            @Override
            public void onClick(View v) {
                if(editFor < 0) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(optionExpand.this.v.getContext());
                    builder.setTitle(getString(R.string.operation_confirmation));
                    builder.setMessage(R.string.confirm_stop_op);
                    builder.setPositiveButton(optionExpand.this.v.getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            continueCancel();
                        }
                    });

                    // No only closes the dialog, and the panel stays open.
                    builder.setNegativeButton(optionExpand.this.v.getContext().getString(android.R.string.no), null);
                    builder.show();
                }
                else {
                    continueCancel();
                }
            }
        };

        doneButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done runs the commit action and ends editing. It does not touch history, so the
                // step recorded on open stays in place.
                if(positiveAction != null)
                    positiveAction.run();
                if(callback != null)
                    callback.doneEditing();
            }
        };

        doneAbility.setOnClickListener(doneButtonListener);
        cancelAbility.setOnClickListener(cancelButtonListener);

        History.ComponentType editForType = (History.ComponentType)getArguments().getSerializable("type");
        references = getArguments().getStringArrayList("references");

        // A history step is recorded before any control can change anything, so the saved bundle
        // holds the state from before editing. Non-negative ids and these two negative ids record
        // one; other negative ids record none.
        if(editFor >= 0 || editFor == -16 || editFor == -83)
        {
            if(editForType == History.ComponentType.shape)
            {
                try {
                    // A failure while saving is only logged, which leaves the panel open with no
                    // history step.
                    callback.history.addAction(getSelectedShape().saveToBundle(), HistoryType.shape_action, getSelectedShape().reference);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(editForType == History.ComponentType.text)
            {
                try {
                    callback.history.addAction(
                            getSelectedText().saveToBundle(),
                            HistoryType.text_action, getSelectedText().reference);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(editForType == History.ComponentType.multiple)
            {
                if(references != null && references.size() > 0) {
                    try {
                        // One saved state per reference, taken through the activity; an empty or
                        // null list records nothing.
                        callback.saveStatesForReferences(references);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Controls are built after the history step, so the cancel snapshots taken there match the
        // recorded state.
        addControlsForMessage(editFor);

        return v;
    }

    /**
     * Builds the controls for the action being edited into controlsLayout, and what done and
     * cancel do.
     */
    void addControlsForMessage(int editFor) {
        final History.ComponentType type = (History.ComponentType) getArguments().getSerializable("type");
        // Either may be null, depending on what is selected. The cases below use the one that
        // matches the action without checking it.
        final ShapeComponent shape = getSelectedShape();
        final TextComponent text = getSelectedText();
        // the actions onCreateView takes a history step for: cancel restores that state
        boolean restorable = editFor >= 0 || editFor == appActionConstants.ACTION_SHAPE_MASK || editFor == appActionConstants.ACTION_TEXT_MASK;
        // The snapshot is taken now, before any control exists, so cancel restores exactly the
        // state shown when the panel opened. A missing object leaves cancelAction null.
        if (restorable && type == History.ComponentType.shape && shape != null) {
            final Bundle before = shape.saveToBundle();
            cancelAction = new Runnable() {
                @Override
                public void run() {
                    shape.applyBundle(before, false);
                }
            };
        } else if (restorable && type == History.ComponentType.text && text != null) {
            final Bundle before = text.saveToBundle();
            cancelAction = new Runnable() {
                @Override
                public void run() {
                    text.applyBundle(before, false);
                }
            };
        } else if (type == History.ComponentType.bg) {
            final Bundle before = callback.bgToBundle();
            cancelAction = new Runnable() {
                @Override
                public void run() {
                    callback.recreatePreviewBg(before);
                    callback.updateBackground(true);
                }
            };
        } else if (type == History.ComponentType.multiple && references != null) {
            // Bundles are kept in the same order as references and matched by index on restore. A
            // reference that names no object gets an empty bundle, so the indexes stay aligned.
            final ArrayList<Bundle> before = new ArrayList<>();
            for (String ref : references) before.add(objectBundle(ref));
            cancelAction = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < references.size(); i++) applyToObject(references.get(i), before.get(i));
                }
            };
        }
        // Each case builds its controls and, for tools, sets positiveAction and may replace
        // cancelAction. An id not listed leaves the panel with only its cancel and done buttons.
        switch (editFor) {
            case appActionConstants.ACTION_SHAPE_STICKER_ADD:
            case appActionConstants.ACTION_SHAPE_RESELECT:
                // Re-selecting shows the same grid; only an add makes done discard its own history
                // step.
                addStickersControls(editFor == appActionConstants.ACTION_SHAPE_STICKER_ADD);
                break;
            case appActionConstants.ACTION_SHAPE_ROTATE:
                addRotateControls(shape.angle, new ValueSet() {
                    public int set(int value) {
                        shape.rotateShape(value);
                        return value;
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_ROTATE:
                addRotateControls(text.angle, new ValueSet() {
                    public int set(int value) {
                        text.rotateText(value);
                        return value;
                    }
                });
                break;
            case appActionConstants.ACTION_MULTIPLE_ROTATE:
                // Starts at 0 because a group has no single angle. Each change rotates every
                // referenced object to the arc's value, not by an offset.
                addRotateControls(0, new ValueSet() {
                    public int set(int value) {
                        for (String ref : references) {
                            // A reference may name a shape or a text, so both lookups are tried.
                            if (getTextContainer().getShapeByRef(ref) != null) getTextContainer().getShapeByRef(ref).rotateShape(value);
                            if (getTextContainer().getTextByRef(ref) != null) getTextContainer().getTextByRef(ref).rotateText(value);
                        }
                        return value;
                    }
                });
                break;
            case appActionConstants.ACTION_SHAPE_SHADOW:
                addShadowControls(shape.getShadowEnabled(), shape.getShadow_radius(), shape.getShadow_dx(), shape.getShadow_dy(), shape.getShadowColor(), new ShadowSet() {
                    public void set(boolean on, int radius, int dx, int dy, int color) {
                        shape.setShadow(on, radius, dx, dy, color);
                    }
                });
                break;
            case appActionConstants.ACTION_SHAPE_INNER:
                addShadowControls(shape.getInnerShadowEnabled(), shape.getInnerShadow_radius(), shape.getInnerShadow_dx(), shape.getInnerShadow_dy(), shape.getInnerShadowColor(), new ShadowSet() {
                    public void set(boolean on, int radius, int dx, int dy, int color) {
                        shape.setInnerShadow(on, radius, dx, dy, color);
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_SHADOW:
                addShadowControls(text.getShadowEnabled(), text.getShadowRadius(), text.getShadowDx(), text.getShadowDy(), text.getShadowColor(), new ShadowSet() {
                    public void set(boolean on, int radius, int dx, int dy, int color) {
                        text.setShadow(on, radius, dx, dy, color);
                    }
                });
                break;
            case appActionConstants.ACTION_SHAPE_STROKE:
                addStrokeControls(shape.getStrokeEnabled(), shape.getStrokeRadius(), shape.getStrokeColor(), new StrokeSet() {
                    public void set(boolean on, int width, int color) {
                        shape.setStroke(on, width, color);
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_STROKE:
                addStrokeControls(text.getStrokeEnabled(), text.getStrokeWidth(), text.getStrokeColor(), new StrokeSet() {
                    public void set(boolean on, int width, int color) {
                        text.setStroke(on, width, color);
                    }
                });
                break;
            case appActionConstants.ACTION_SHAPE_OPACITY:
                addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, shape.getShapeOpacity(), new ValueSet() {
                    public int set(int value) {
                        shape.setShapeOpacity(value);
                        return value;
                    }
                });
                // Whether the opacity setting also applies to the shape's shadow.
                addToggle(R.string.label_shadow_included, shape.isShapeOpacityShadowInclude(), new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton b, boolean on) {
                        shape.setShapeOpacityShadowInclude(on);
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_OPACITY:
                addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, text.getOpacity(), new ValueSet() {
                    public int set(int value) {
                        text.setOpacity(value);
                        return value;
                    }
                });
                break;
            case appActionConstants.ACTION_SHAPE_COLOR_OVERLAY:
                final option_toggle overlayOn = addToggle(R.string.opt_color_overlay, shape.isColorOverlayEnabled(), new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton b, boolean on) {
                        shape.setColorOverlayEnabled(on);
                    }
                });
                // Picking any colour also switches the overlay on and ticks its toggle, so the
                // user does not have to enable it first.
                addColor(R.string.fill_color, true, shape.getColorOverlayFillType(), shape.getColorOverlayColor(), shape.getColorOverlayGradient(), new unifiedColor_selector.onColorChangeListener() {
                    public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                        shape.setColorOverlay(true, fillType, color, grad);
                        overlayOn.toggle(true);
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_COLOR:
                addColor(R.string.fill_color, true, text.getFillType(), text.getColor(), text.getGradient(), new unifiedColor_selector.onColorChangeListener() {
                    public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                        text.setFill(fillType, color, grad);
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_BG:
                // The toggle keeps the current background colour and only switches the background
                // on or off.
                final option_toggle bgOn = addToggle(R.string.opt_background, text.isBgEnabled(), new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton b, boolean on) {
                        text.setBackground(on, text.getBgColor());
                    }
                });
                addColor(R.string.fill_color, false, unifiedColor_selector.TYPE_COLOR, text.getBgColor(), null, new unifiedColor_selector.onColorChangeListener() {
                    public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                        text.setBackground(true, color);
                        bgOn.toggle(true);
                    }
                });
                break;
            case appActionConstants.ACTION_OBJECT_POS:
            case appActionConstants.ACTION_MULTIPLE_POS:
                // For a group the references decide which objects move; otherwise the single
                // selected text or shape does.
                addPositionControls(type == History.ComponentType.multiple ? references : null, type == History.ComponentType.text ? (View) text : shape);
                break;
            case appActionConstants.ACTION_OBJECT_RELATIVE_POS:
            case appActionConstants.ACTION_MULTIPLE_REL_POS:
                addAlignControls(type == History.ComponentType.multiple ? references : null, type == History.ComponentType.text ? (View) text : shape);
                break;
            case appActionConstants.ACTION_OBJECT_RELATIVE_SIZE: {
                // Width and height are read once, so each slider change scales from the size at
                // opening instead of compounding.
                final float w = shape.getShapeWidth(), h = shape.getShapeHeight();
                addSlider(R.string.action_resize, option_label.SUFFIX_TYPE_PERCENTAGE, 1, 70, 20, new ValueSet() {
                    public int set(int value) {
                        // The label shows the percent returned by scaleObjects, not the raw slider
                        // position.
                        int percent = uniformScale.scaleObjects(value);
                        shape.setDims(w * percent / 100f, h * percent / 100f);
                        return percent;
                    }
                });
                break;
            }
            case appActionConstants.ACTION_MULTIPLE_SCALE: {
                // Each change first restores every object to this starting state and then scales
                // it, so moving the slider back and forth never compounds: 150 then 200 percent
                // gives twice the original size, not three times.
                final ArrayList<Bundle> start = new ArrayList<>();
                for (String ref : references) start.add(objectBundle(ref));
                addSlider(R.string.action_resize, option_label.SUFFIX_TYPE_PERCENTAGE, 1, 70, 20, new ValueSet() {
                    public int set(int value) {
                        int percent = uniformScale.scaleObjects(value);
                        for (int i = 0; i < references.size(); i++) {
                            applyToObject(references.get(i), start.get(i));
                            ShapeComponent s = getTextContainer().getShapeByRef(references.get(i));
                            TextComponent t = getTextContainer().getTextByRef(references.get(i));
                            // Shapes scale from their restored size. Texts multiply their restored
                            // text size, so 50 percent turns a 40 px text into 20 px.
                            if (s != null) s.relativeScale(percent / 100f);
                            if (t != null) t.setTextSize(t.getTextSize() * percent / 100f);
                        }
                        return percent;
                    }
                });
                break;
            }
            case appActionConstants.ACTION_TEXT_SCALE:
                // The slider works in the inverse of textSize, and the label shows the text size
                // in pixels that results.
                addSlider(R.string.action_resize, option_label.SUFFIX_TYPE_PX, 1, 200, uniformScale.textSizeInverse((int) text.getTextSize()), new ValueSet() {
                    public int set(int value) {
                        text.setTextSize(uniformScale.textSize(value));
                        return (int) text.getTextSize();
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_ALIGN: {
                SegmentedSelector align = new SegmentedSelector(v.getContext());
                // Item order gives ids 0, 1 and 2, which are passed straight to setAlignment.
                align.addItems("\u2190", "\u2194", "\u2192");
                align.setSelected(text.getAlignment());
                align.setListener(new SegmentedSelector.OnSegmentedSelect() {
                    public void selected(int id) {
                        text.setAlignment(id);
                    }
                });
                controlsLayout.addView(align);
                break;
            }
            case appActionConstants.ACTION_TEXT_LETTER_SPACING:
                // The slider is in hundredths: 25 gives a spacing of 0.25, and -20 gives -0.2.
                addSlider(R.string.opt_letter_spacing, option_label.SUFFIX_TYPE_PERCENTAGE, -20, 100, (int) (text.getLetterSpacing() * 100), new ValueSet() {
                    public int set(int value) {
                        text.setLetterSpacing(value / 100f);
                        return value;
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_LINE_SPACING:
                // Same scale as letter spacing: 150 gives a line spacing of 1.5, and the range
                // runs from 0.5 to 3.
                addSlider(R.string.opt_line_spacing, option_label.SUFFIX_TYPE_PERCENTAGE, 50, 300, (int) (text.getLineSpacing() * 100), new ValueSet() {
                    public int set(int value) {
                        text.setLineSpacing(value / 100f);
                        return value;
                    }
                });
                break;
            case appActionConstants.ACTION_TEXT_PADDING:
                addSlider(R.string.opt_padding, option_label.SUFFIX_TYPE_PX, 0, 100, text.getPadding(), new ValueSet() {
                    public int set(int value) {
                        text.setPadding(value);
                        return value;
                    }
                });
                break;
            case appActionConstants.ACTION_SHAPE_3D_ROTATE: {
                // Both angles are kept in one array so each slider passes the other's current
                // value. Moving X to 30 while Y is at -10 calls rotate3d(30, -10).
                final int[] rot = {shape.getTextRotationX(), shape.getTextRotationY()};
                addSlider(R.string.label_rotation_x, option_label.SUFFIX_TYPE_DEGREE, -80, 80, rot[0], new ValueSet() {
                    public int set(int value) {
                        rot[0] = value;
                        shape.rotate3d(rot[0], rot[1]);
                        return value;
                    }
                });
                addSlider(R.string.label_rotation_y, option_label.SUFFIX_TYPE_DEGREE, -80, 80, rot[1], new ValueSet() {
                    public int set(int value) {
                        rot[1] = value;
                        shape.rotate3d(rot[0], rot[1]);
                        return value;
                    }
                });
                break;
            }
            case appActionConstants.ACTION_SHAPE_EMBOSS:
                addEmbossControls(shape);
                break;
            case appActionConstants.ACTION_SHAPE_3D:
                add3dControls(shape);
                break;
            case appActionConstants.ACTION_SHAPE_COLOR_CORRECTION:
                addColorCorrectionControls(shape);
                break;
            case appActionConstants.ACTION_SHAPE_TEXTURE:
            case appActionConstants.ACTION_TEXT_TEXTURE:
                // One builder serves both object kinds; the flag tells it which object owns the
                // texture.
                addTextureControls(shape, text, editFor == appActionConstants.ACTION_SHAPE_TEXTURE);
                break;
            case appActionConstants.ACTION_SHAPE_DRAWING_ADD:
                addDrawingControls();
                break;
            case appActionConstants.ACTION_SHAPE_SHAPES:
                addShapesControls(null);
                break;
            case appActionConstants.ACTION_SHAPE_SHAPES_EDIT:
                addShapesControls(shape);
                break;
            case appActionConstants.ACTION_SHAPE_BEZIER_ADD:
                // The three arguments choose the mode: an edited shape, a shape mask or a text
                // mask. With all three null, a new path is drawn.
                addBezierControls(null, null, null);
                break;
            case appActionConstants.ACTION_SHAPE_BEZIER_EDIT:
                addBezierControls(shape, null, null);
                break;
            case appActionConstants.ACTION_SHAPE_MASK:
                addBezierControls(null, shape, null);
                break;
            case appActionConstants.ACTION_TEXT_MASK:
                addBezierControls(null, null, text);
                break;
            case appActionConstants.ACTION_SHAPE_ARROW_ADD:
                addArrowControls(null);
                break;
            case appActionConstants.ACTION_SHAPE_ARROW_EDIT:
                addArrowControls(shape);
                break;
            case appActionConstants.ACTION_SHAPE_PERSPECTIVE:
            case appActionConstants.ACTION_TEXT_PERSPECTIVE:
                // Only the object that matches the edited type is passed; the other argument is
                // null.
                addPerspectiveControls(type == History.ComponentType.shape ? shape : null, type == History.ComponentType.text ? text : null);
                break;
            case appActionConstants.ACTION_SHAPE_REMOVE_COLOR:
                addRemoveColorControls(shape);
                break;
            case appActionConstants.ACTION_BG_COLOR: {
                final CurrImage bg = callback.usedImage;
                // A gradient background opens the selector in gradient mode; any other background
                // type opens it in colour mode.
                addColor(R.string.opt_color, true, bg.getType() == CurrImage.TYPE_GRADIENT ? unifiedColor_selector.TYPE_GRADIENT : unifiedColor_selector.TYPE_COLOR,
                        bg.getCurrColor(), bg.getCurrGradient(), new unifiedColor_selector.onColorChangeListener() {
                            public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                                if (fillType == unifiedColor_selector.TYPE_GRADIENT) bg.setAsGradient(grad);
                                else bg.setAsColor(color);
                                callback.updateBackground(false);
                            }
                        });
                break;
            }
            case appActionConstants.ACTION_BG_IMAGE: {
                presets_holder holder = new presets_holder(v.getContext());
                controlsLayout.addView(holder);
                // The holder is placed in the layout before the job starts, so tiles appear as
                // their thumbnails decode.
                DoBgImagesJob(holder, 0);
                break;
            }
            case appActionConstants.ACTION_EFFECT_BRIGHTNESS:
            case appActionConstants.ACTION_EFFECT_CONTRAST:
            case appActionConstants.ACTION_EFFECT_HUE:
            case appActionConstants.ACTION_EFFECT_SATURATION:
                // Brightness, contrast, hue and saturation share one slider builder that is keyed
                // by the id.
                addBgEffectControls(editFor);
                break;
            case appActionConstants.ACTION_EFFECT_QUOTE_EFFECT:
            case appActionConstants.ACTION_EFFECT_STRIPES:
                // Quote effect selects the grain overlay; stripes selects the stripes overlay.
                addOverlayControls(editFor == appActionConstants.ACTION_EFFECT_QUOTE_EFFECT);
                break;
        }
    }

    /**
     * Pen, eraser and their settings for drawing on the canvas; done turns the drawing into a
     * shape.
     */
    private void addDrawingControls() {
        // Every setting goes straight to the activity's drawing panel; nothing is stored in this
        // fragment.
        final DrawingPanel panel = callback.drawingPanel;
        SegmentedSelector pen = new SegmentedSelector(v.getContext());
        pen.addItems(getString(R.string.label_pen), getString(R.string.eraser));
        pen.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int id) {
                // Item 0 is the pen and item 1 is the eraser.
                panel.setCurrPenType(id == 0 ? DrawingPanel.PenType.default_pen : DrawingPanel.PenType.eraser);
            }
        });
        controlsLayout.addView(pen);
        Button undo = new Button(v.getContext());
        undo.setText(R.string.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                panel.undo();
            }
        });
        controlsLayout.addView(undo);
        addColor(R.string.fill_color, false, unifiedColor_selector.TYPE_COLOR, panel.getCurrColor(), null, new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                panel.setCurrColor(color);
            }
        });
        addSlider(R.string.option_label_stroke_width, option_label.SUFFIX_TYPE_PX, 1, 60, panel.getCurrStrokeWidth(), new ValueSet() {
            public int set(int value) {
                panel.setCurrStrokeWidth(value);
                return value;
            }
        });
        addSlider(R.string.eraser_blur, option_label.SUFFIX_TYPE_PX, 0, 25, panel.getCurrBlur(), new ValueSet() {
            public int set(int value) {
                panel.setCurrBlur(value);
                return value;
            }
        });
        addSlider(R.string.label_smoothness, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, panel.getSmoothness(), new ValueSet() {
            public int set(int value) {
                panel.setSmoothness(value);
                return value;
            }
        });
        addToggle(R.string.label_dashed, panel.isCurrDashed(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                panel.setCurrDashed(on);
            }
        });
        addToggle(R.string.label_filled, panel.isCurrFill(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                panel.setCurrFill(on);
            }
        });
        addToggle(R.string.label_neon, panel.isCurrNeon(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                panel.setCurrNeon(on);
            }
        });
        // Done renders the strokes into a bitmap and hands it to the activity as a new drawing
        // shape; an empty panel adds nothing.
        positiveAction = new Runnable() {
            public void run() {
                if (panel.drawingsEmpty()) return;
                // The bitmap is twice the panel's size and the canvas is scaled by 2, so a 500 by
                // 400 panel draws into 1000 by 800 pixels. The 2 passed on tells shapeFromDrawing
                // about that scale.
                Bitmap drawing = Bitmap.createBitmap(panel.getWidth() * 2, panel.getHeight() * 2, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(drawing);
                c.scale(2, 2);
                panel.draw(c);
                callback.shapeFromDrawing(drawing, 2, ShapeComponent.SHAPE_TYPE_DRAWING, null);
            }
        };
    }

    /**
     * The shapes tool: a shape chosen from the picker, with its fill, stroke, opacity and corners.
     */
    private void addShapesControls(final ShapeComponent editing) {
        final ShapesCreator creator = callback.shapesCreator;
        final ShapeChoiceId choice = new ShapeChoiceId(v.getContext(), BoundedShape.ShapeLabel.rect);
        controlsLayout.addView(choice, new LinearLayout.LayoutParams(dpToPixels(56), dpToPixels(56)));
        // The corners slider starts at 0. Its label is read from lastLabel right after, because
        // addSlider returns only the slider.
        final slider_ui corners = addSlider(R.string.label_corners, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, 0, new ValueSet() {
            public int set(int value) {
                creator.setBorderRadius(value);
                return value;
            }
        });
        final option_label cornersLabel = lastLabel;
        choice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new shapesPickerDialog(v.getContext(), new shapesPickerDialog.shapePickEvent() {
                    public void onShapePicked(BoundedShape.ShapeLabel label) {
                        creator.setShape(label, false, true);
                        choice.setCurrShape(label);
                        // a new kind starts with square corners, and only a rectangle has them
                        corners.setBarValue(0);
                        cornersLabel.setVisibility(label == BoundedShape.ShapeLabel.rect ? View.VISIBLE : View.GONE);
                        // The slider follows its label's visibility, so both are shown or hidden
                        // together.
                        corners.setVisibility(cornersLabel.getVisibility());
                    }
                }).show();
            }
        });
        // Opacity, fill, stroke and blur start at fixed defaults here; the creator is then handed
        // all of them below.
        slider_ui opacity = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, 100, new ValueSet() {
            public int set(int value) {
                creator.setOpacity(value);
                return value;
            }
        });
        option_label opacityLabel = lastLabel;
        unifiedColor_selector fill = addColor(R.string.fill_color, true, unifiedColor_selector.TYPE_COLOR, Color.WHITE, null, new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                if (fillType == unifiedColor_selector.TYPE_GRADIENT) creator.setFillGradient(grad);
                else creator.setFillColor(color);
            }
        });
        slider_ui strokeWidth = addSlider(R.string.option_label_stroke_width, option_label.SUFFIX_TYPE_PX, 0, 40, 0, new ValueSet() {
            public int set(int value) {
                creator.setStroke_width(value);
                return value;
            }
        });
        option_label strokeWidthLabel = lastLabel;
        slider_ui strokeOpacity = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, 100, new ValueSet() {
            public int set(int value) {
                creator.setStroke_alpha(value);
                return value;
            }
        });
        option_label strokeOpacityLabel = lastLabel;
        unifiedColor_selector stroke = addColor(R.string.stroke_fill_color, true, unifiedColor_selector.TYPE_COLOR, Color.BLACK, null, new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                if (fillType == unifiedColor_selector.TYPE_GRADIENT) creator.setStroke_gradientFill(grad);
                else creator.setStroke_colorFill(color);
            }
        });
        SegmentedSelector cap = new SegmentedSelector(v.getContext());
        cap.addItems(R.drawable.round_cap24, R.drawable.butt_cap24, R.drawable.square_cap24);
        cap.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int id) {
                creator.setStrokeCap(id == 0 ? Paint.Cap.ROUND : id == 1 ? Paint.Cap.BUTT : Paint.Cap.SQUARE);
            }
        });
        controlsLayout.addView(cap);
        slider_ui blur = addSlider(R.string.eraser_blur, option_label.SUFFIX_TYPE_PX, 0, 25, 0, new ValueSet() {
            public int set(int value) {
                creator.setStroke_blur(value);
                return value;
            }
        });
        // Hands the creator every control and label in a fixed order. At this point lastLabel is
        // the blur slider's label.
        creator.updateControlsFromBundle(choice, cornersLabel, corners, opacityLabel, opacity, fill, strokeWidthLabel, strokeWidth,
                strokeOpacityLabel, strokeOpacity, stroke, cap, lastLabel, blur);
        // Done renders the shape at twice the scale inside its bounding box; without a box nothing
        // is created.
        positiveAction = new Runnable() {
            public void run() {
                Rect box = creator.getBoundingBox();
                if (box == null) return;
                Bitmap drawing = ShapesCreatorRenderer.getBitmapFromShape(creator, 2, box);
                // The creator's settings are read before the shape is made and stored on it
                // through setShapeData.
                Bundle data = creator.toBundle();
                ShapeComponent s = callback.shapeFromDrawing(drawing, 2, ShapeComponent.SHAPE_TYPE_SHAPE, editing);
                if (s == null) return;
                // the picture was taken from the box: put it back where the box is
                s.setX(box.left + s.getX());
                s.setY(box.top + s.getY());
                s.setShapeData(data);
            }
        };
        // Editing an existing shape gets a restore. A new shape gets null, which replaces the
        // snapshot set earlier.
        cancelAction = restoreEdited(editing);
    }

    /**
     * Cancelling an edit gives the shape back its state from before it.
     */
    private Runnable restoreEdited(final ShapeComponent editing) {
        // A null shape gives a null runnable, so cancel then runs nothing extra.
        if (editing == null) return null;
        final Bundle before = editing.saveToBundle();
        return new Runnable() {
            public void run() {
                editing.applyBundle(before, false);
            }
        };
    }

    /**
     * Paths drawn with the bezier tools: a new shape, the edited shape, or in mask mode the mask of
     * the selected shape or text.
     */
    private void addBezierControls(final ShapeComponent editing, final ShapeComponent maskShape, final TextComponent maskText) {
        final BezierPanel panel = callback.bezierPanel;
        final boolean mask = maskShape != null || maskText != null;
        final BezierTools tools = new BezierTools(v.getContext(), panel, mask);
        // Panel events drive the tool strip: selection, mode and path changes update which tools
        // are shown.
        panel.setListener(new BezierPanel.OnBezierPanelAction() {
            public void selectionChanged(int index) {
                tools.updateFor(index, panel.customBeziers);
            }

            public void updateMode(BezierPanel.BezierMode newMode) {
                tools.setMode(newMode);
            }

            public void pathChanged(int nodesCount, boolean lastSelected, boolean isClosed, boolean editingBezier) {
                // The open flag is passed as the negation of isClosed, so the two are always
                // opposite.
                tools.updateActionsVisibility(nodesCount, !isClosed, isClosed, editingBezier);
            }
        });
        LinearLayout wrapper = new LinearLayout(v.getContext());
        wrapper.addView(tools);
        controlsLayout.addView(wrapper);
        // Non-mask mode creates or edits a bezier shape and returns early, skipping the mask setup
        // below.
        if (!mask) {
            panel.initiate();
            positiveAction = new Runnable() {
                public void run() {
                    // Passes true here and false in mask mode. A null bundle means there is
                    // nothing to commit, and done then only ends editing.
                    Bundle data = panel.pathsToBundle(true);
                    if (data == null) return;
                    // Adds the panel's full rectangle, from 0,0 to its width and height, under the
                    // BcR2 key before the panel is rendered at scale 2.
                    data.putStringArrayList("BcR2", commonFuncs.rectFToArr(new RectF(0, 0, panel.getWidth(), panel.getHeight())));
                    ShapeComponent s = callback.shapeFromDrawing(panel.getBitmapFromBezierPanel(2), 2, ShapeComponent.SHAPE_TYPE_BEZIER, editing);
                    if (s != null) s.setBezierShapeData(data);
                }
            };
            cancelAction = restoreEdited(editing);
            return;
        }
        panel.initiateMaskMode(maskText, maskShape);
        // A one-element array so that the toggle listener and the done action share the same
        // inside state.
        final boolean[] in = {maskShape != null ? maskShape.isBezierMaskIn() : maskText.isBezierMaskIn()};
        addToggle(R.string.label_mask_inside, in[0], new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                in[0] = on;
                if (maskShape != null) maskShape.setBezierMaskIn(on);
                else maskText.setBezierMaskIn(on);
            }
        });
        // Masking is switched on as soon as the panel opens, before done is pressed.
        if (maskShape != null) maskShape.setBezierMaskEnabled(true);
        else maskText.setBezierMaskEnabled(true);
        positiveAction = new Runnable() {
            public void run() {
                Bundle data = panel.pathsToBundle(false);
                if (data == null) return;
                // Mask mode stores the object's bounds under the same key instead of the panel's
                // rectangle.
                RectF bounds = maskShape != null ? maskShape.getBoundsRect() : maskText.getBoundsRect();
                data.putStringArrayList("BcR2", commonFuncs.rectFToArr(bounds));
                if (maskShape != null) {
                    maskShape.setBezierMaskBundle(data);
                    maskShape.setBezierMaskEnabled(true);
                    maskShape.setBezierMaskIn(in[0]);
                } else {
                    maskText.setBezierMaskBundle(data);
                    maskText.setBezierMaskEnabled(true);
                    maskText.setBezierMaskIn(in[0]);
                }
            }
        };
    }

    /**
     * The arrow tool: heads at both ends, size, fill and stroke.
     */
    private void addArrowControls(final ShapeComponent editing) {
        final ArrowPanel panel = callback.arrowPanel;
        final SegmentedSelector start = new SegmentedSelector(v.getContext()), end = new SegmentedSelector(v.getContext());
        // Both rows list the same head instances, so an item index is also an index into
        // getArrowInstances.
        start.addItems(ArrowPanel.getArrowInstances());
        end.addItems(ArrowPanel.getArrowInstances());
        start.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int id) {
                panel.setStartArrowHead(start.getArrowHeadFromId(id));
            }
        });
        end.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int id) {
                panel.setEndArrowHead(end.getArrowHeadFromId(id));
            }
        });
        HorizontalScrollView startRow = new HorizontalScrollView(v.getContext()), endRow = new HorizontalScrollView(v.getContext());
        startRow.addView(start);
        endRow.addView(end);
        controlsLayout.addView(new option_label(v.getContext(), getString(R.string.label_arrow_start), false, 0, option_label.SUFFIX_TYPE_NOTHING));
        controlsLayout.addView(startRow);
        controlsLayout.addView(new option_label(v.getContext(), getString(R.string.label_arrow_end), false, 0, option_label.SUFFIX_TYPE_NOTHING));
        controlsLayout.addView(endRow);
        // Panel callbacks move the row selection when the panel changes a head itself, using
        // headIndex to find the item.
        panel.initiate(new ArrowPanel.OnArrowListener() {
            public void startChanged(ArrowPanel.ArrowHead head) {
                start.setSelected(headIndex(head));
            }

            public void endChanged(ArrowPanel.ArrowHead head) {
                end.setSelected(headIndex(head));
            }
        });
        // the style the panel has loaded: the edited arrow's, or a new arrow's with the opacities kept
        Bundle style = panel.toBundle();
        FillInfo fill = panel.fillOptions;
        // The stored value is multiplied by the container width and rounded: 0.02 at a width of
        // 1080 gives 22.
        addSlider(R.string.action_resize, option_label.SUFFIX_TYPE_PX, 1, 40, Math.round(Float.parseFloat(style.getString("Hhkf80")) * MainActivity.helperClass.getContainerWidth()), new ValueSet() {
            public int set(int value) {
                panel.setArrowSize(value);
                return value;
            }
        });
        // Head multipliers are set in percent: 250 sets 2.5 times.
        addSlider(R.string.label_head_start, option_label.SUFFIX_TYPE_PERCENTAGE, 100, 500, style.getInt("eP5VGFx"), new ValueSet() {
            public int set(int value) {
                panel.setBeginArrowMultiplier(value / 100f);
                return value;
            }
        });
        addSlider(R.string.label_head_end, option_label.SUFFIX_TYPE_PERCENTAGE, 100, 500, style.getInt("KIo9"), new ValueSet() {
            public int set(int value) {
                panel.setEndArrowMultiplier(value / 100f);
                return value;
            }
        });
        addColor(R.string.fill_color, true, fill.getFill_type(), fill.getFill_color(), fill.getFill_gradient(), new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                panel.setFill(fillType, color, grad);
            }
        });
        addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, panel.fillAlpha, new ValueSet() {
            public int set(int value) {
                panel.setFillOpacity(value);
                return value;
            }
        });
        addSlider(R.string.option_label_stroke_width, option_label.SUFFIX_TYPE_PX, 0, 20, fill.getStroke_width(), new ValueSet() {
            public int set(int value) {
                panel.setStrokeWidth(value);
                return value;
            }
        });
        // the stroke's opacity is its colour's alpha
        int c = fill.getStroke_color();
        // strokeAlpha is a percent, scaled by 2.55 into the colour's alpha: 50 gives 127 after
        // truncating 127.5.
        addColor(R.string.stroke_fill_color, true, fill.getStroke_type(), Color.argb((int) (2.55 * panel.strokeAlpha), Color.red(c), Color.green(c), Color.blue(c)), fill.getStroke_gradient(), new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                panel.setStroke(fillType, color, grad);
            }
        });
        positiveAction = new Runnable() {
            public void run() {
                // Any failure while committing is only logged; the done path still ends editing
                // afterwards.
                try {
                    Bundle data = panel.toBundle();
                    ShapeComponent s = callback.shapeFromDrawing(panel.getBitmapFromBezierPanel(2), 2, ShapeComponent.SHAPE_TYPE_ARROW, editing);
                    if (s != null) s.setArrowData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        cancelAction = restoreEdited(editing);
    }

    /**
     * Compares classes, not references, and an unmatched head selects item 0.
     */
    private int headIndex(ArrowPanel.ArrowHead head) {
        ArrowPanel.ArrowHead[] all = ArrowPanel.getArrowInstances();
        for (int i = 0; i < all.length; i++) if (all[i].getClass() == head.getClass()) return i;
        return 0;
    }

    /**
     * Handles on the corners of a shape or a text pull them into a perspective.
     */
    private void addPerspectiveControls(final ShapeComponent shape, final TextComponent text) {
        final PerspectiveTool tool = callback.perspectiveTool;
        // The tool keeps a reference to the object being warped, and handle drags are forwarded to
        // it below.
        final AbstractComponent object = shape != null ? shape : text;
        tool.setVisibility(View.VISIBLE);
        tool.setComponentReference(object);
        RectF area = shape != null ? shape.getBoundsRect() : text.getBoundsRect();
        // Handles start at the object's stored points, placed within its current bounds.
        if (shape != null) tool.setHandles(shape.perspectivePoint1, shape.perspectivePoint2, shape.perspectivePoint3, shape.perspectivePoint4, area);
        else tool.setHandles(text.perspectivePoint1, text.perspectivePoint2, text.perspectivePoint3, text.perspectivePoint4, area);
        final option_toggle enabled = addToggle(R.string.opt_perspective, shape != null ? shape.isPerspectiveEnabled() : text.isPerspectiveEnabled(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                if (shape != null) shape.setPerspectiveEnabled(on);
                else text.setPerspectiveEnabled(on);
            }
        });
        tool.setPerspectiveToolInterface(new PerspectiveTool.PerspectiveToolInterface() {
            public void handlesDragged(PointF p1, PointF p2, PointF p3, PointF p4) {
                if (shape != null) shape.setPerspectivePoints(p1, p2, p3, p4);
                else text.setPerspectivePoints(p1, p2, p3, p4);
                // Dragging a handle also turns the perspective on and ticks the toggle.
                enabled.toggle(true);
            }
        });
        setResetAbility(new View.OnClickListener() {
            public void onClick(View view) {
                if (shape != null) shape.restorePerspectivePoints();
                else text.restorePerspectivePoints();
                // Handles go back to the unit square's corners, listed clockwise from the top left
                // on screen.
                tool.setHandles(new PointF(0, 0), new PointF(1, 0), new PointF(1, 1), new PointF(0, 1));
            }
        });
    }

    /**
     * Colours taken out of a shape's picture, each with its tolerance; a colour can be picked from
     * the shape itself.
     */
    private void addRemoveColorControls(final ShapeComponent shape) {
        // colors is edited in place by the controls, and every change pushes the whole list back
        // to the shape.
        final ArrayList<ShapeComponent.ColorTolerance> colors = shape.getRemoveColorsTolerances(false);
        final removeColorTools tools = new removeColorTools(v.getContext(), colors.get(0).c);
        final option_toggle enabled = addToggle(R.string.opt_remove_color, shape.isRemoveColorEnabled(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                shape.setRemoveColorEnabled(on);
            }
        });
        controlsLayout.addView(tools);
        final slider_ui tolerance = addSlider(R.string.label_tolerance, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                uniformScale.removeColorToleranceInverse(colors.get(0).t), new ValueSet() {
                    public int set(int value) {
                        // The slider value is converted through uniformScale before it is stored
                        // on the current entry.
                        tools.modifyCurrentTolerance(colors, uniformScale.removeColorTolerance(value));
                        apply();
                        return value;
                    }

                    void apply() {
                        shape.setRemoveColorOptions(true, shape.getRemoveColorBlur(), colors);
                        enabled.toggle(true);
                    }
                });
        addSlider(R.string.eraser_blur, option_label.SUFFIX_TYPE_PX, 0, 25, shape.getRemoveColorBlur(), new ValueSet() {
            public int set(int value) {
                shape.setRemoveColorBlur(value);
                return value;
            }
        });
        tools.setCurrIndex(colors, 0);
        tools.setListener(new removeColorTools.OnRemoveColorToolsAction() {
            public void changedColor(int newColor) {
                tools.modifyCurrentColor(colors, newColor);
                shape.setRemoveColorOptions(true, shape.getRemoveColorBlur(), colors);
                enabled.toggle(true);
            }

            public void requestAdd() {
                // New entries start white with tolerance 100 and become the shown entry; the shape
                // is only updated once that entry is changed.
                colors.add(new ShapeComponent.ColorTolerance(Color.WHITE, 100));
                show(colors.size() - 1);
            }

            public void requestRemove() {
                // The last colour cannot be removed, so the list never becomes empty here.
                if (colors.size() < 2) return;
                colors.remove(tools.getCurrIndex());
                shape.setRemoveColorOptions(shape.isRemoveColorEnabled(), shape.getRemoveColorBlur(), colors);
                // The position stays the same, clamped to the new end: removing the last of three
                // colours shows index 1.
                show(Math.min(tools.getCurrIndex(), colors.size() - 1));
            }

            public void requestNext() {
                // Wraps around: from the last of three colours it moves to index 0.
                show((tools.getCurrIndex() + 1) % colors.size());
            }

            public void requestPrev() {
                // Adding the size before the modulo avoids a negative index: from 0 with three
                // colours it gives 2.
                show((tools.getCurrIndex() + colors.size() - 1) % colors.size());
            }

            void show(int index) {
                tools.setCurrIndex(colors, index);
                // The tolerance slider is moved to match the colour now shown.
                tolerance.setBarValue(uniformScale.removeColorToleranceInverse(colors.get(index).t));
            }

            public void pickColor() {
                ColorPickerTool picker = callback.colorPickerTool;
                // The first press shows the picker over the shape's bounds; the second takes the
                // picked colour into the tools through setCurrColor and hides the picker.
                if (picker.getVisibility() != View.VISIBLE) {
                    picker.enable(shape.getBoundsRect(), shape);
                } else {
                    tools.setCurrColor(picker.getPickedColor());
                    picker.disable();
                }
            }
        });
    }

    /**
     * One slider for one of the background's picture adjustments.
     */
    private void addBgEffectControls(final int effect) {
        // Reads and writes the background holder directly. The four effects differ only in label,
        // getter and setter.
        final BackgroundImageHolder holder = callback.findViewById(R.id.bg_holder);
        int label, value;
        if (effect == appActionConstants.ACTION_EFFECT_BRIGHTNESS) {
            label = R.string.opt_brightness;
            value = holder.getBrightness();
        } else if (effect == appActionConstants.ACTION_EFFECT_CONTRAST) {
            label = R.string.opt_contrast;
            value = holder.getContrast();
        } else if (effect == appActionConstants.ACTION_EFFECT_HUE) {
            label = R.string.opt_hue;
            value = holder.getHue();
        } else {
            label = R.string.opt_saturation;
            value = holder.getSaturation();
        }
        // Hue runs from -180 to 180, the others from -100 to 100; reset moves the slider to 0.
        int range = effect == appActionConstants.ACTION_EFFECT_HUE ? 180 : 100;
        final slider_ui slider = addSlider(label, option_label.SUFFIX_TYPE_NOTHING, -range, range, value, new ValueSet() {
            public int set(int v) {
                if (effect == appActionConstants.ACTION_EFFECT_BRIGHTNESS) holder.setBrightness(v);
                else if (effect == appActionConstants.ACTION_EFFECT_CONTRAST) holder.setContrast(v);
                else if (effect == appActionConstants.ACTION_EFFECT_HUE) holder.setHue(v);
                else holder.setSaturation(v);
                return v;
            }
        });
        setResetAbility(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset goes through setValueFromUser with 0 instead of calling the holder.
                slider.setValueFromUser(0);
            }
        });
    }

    /**
     * The grain or the stripes over the background: shown or not, how strong, how fine.
     */
    private void addOverlayControls(boolean grain) {
        final View overlay = callback.findViewById(grain ? R.id.noise : R.id.stripes);
        // Exactly one of noise and stripes is set, chosen by grain, and the slider setters test
        // which one it is.
        final noise_bg noise = grain ? (noise_bg) overlay : null;
        final stripes_bg stripes = grain ? null : (stripes_bg) overlay;
        final option_toggle shown = addToggle(grain ? R.string.opt_grain : R.string.opt_stripes, overlay.getVisibility() == View.VISIBLE, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                overlay.setVisibility(on ? View.VISIBLE : View.GONE);
            }
        });
        // Grain intensity stops at 170 and stripes at 255; both repeat counts run from 1 to 40.
        addSlider(R.string.label_intensity, option_label.SUFFIX_TYPE_NOTHING, 0, grain ? 170 : 255, grain ? noise.getEffectAlpha() : stripes.getEffectAlpha(), new ValueSet() {
            public int set(int v) {
                if (noise != null) noise.setEffectAlpha(v);
                else stripes.setEffectAlpha(v);
                // Moving either slider also shows the overlay by ticking its toggle.
                shown.toggle(true);
                return v;
            }
        });
        addSlider(R.string.label_repeat, option_label.SUFFIX_TYPE_NOTHING, 1, 40, grain ? noise.getNumberToRepeat() : stripes.getNumberToRepeat(), new ValueSet() {
            public int set(int v) {
                if (noise != null) noise.setNumberToRepeat(v);
                else stripes.setNumberToRepeat(v);
                shown.toggle(true);
                return v;
            }
        });
    }

    interface ValueSet {
        /**
         * Applies a slider's value and returns what its label shows.
         */
        int set(int value);
    }

    /**
     * Receives the full shadow settings on each change, not only the part that moved.
     */
    interface ShadowSet {
        void set(boolean on, int radius, int dx, int dy, int color);
    }

    /**
     * Same as ShadowSet for a stroke: the on flag, width and colour are always passed together.
     */
    interface StrokeSet {
        void set(boolean on, int width, int color);
    }

    /**
     * A label showing the value and a slider under it; each change is applied at once.
     */
    slider_ui addSlider(int labelRes, int suffix, int min, int max, int value, final ValueSet onChange) {
        final option_label label = new option_label(v.getContext(), getString(labelRes), true, value, suffix);
        final slider_ui slider = new slider_ui(v.getContext(), min, max, value);
        slider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            public void onProgressChanged(DiscreteSeekBar seekBar, int val, boolean fromUser) {
                // The label shows what onChange returns, so a slider can display a derived value
                // such as a text size in pixels.
                label.setValue(onChange.set(val));
            }

            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        controlsLayout.addView(label);
        controlsLayout.addView(slider);
        // Recorded so that builders can reach the label of the slider they just added.
        lastLabel = label;
        return slider;
    }

    /**
     * The label of the slider added last.
     */
    private option_label lastLabel;

    /**
     * The toggle goes to the bottom of controlsLayout and is returned so other controls can switch
     * it on.
     */
    option_toggle addToggle(int labelRes, boolean state, CompoundButton.OnCheckedChangeListener onChange) {
        option_toggle toggle = new option_toggle(v.getContext(), state, onChange);
        toggle.setToggleLabel(getString(labelRes));
        controlsLayout.addView(toggle);
        return toggle;
    }

    unifiedColor_selector addColor(int labelRes, boolean gradientAllowed, int fillType, int color, GradientMaker.GradientFill gradient,
                                   unifiedColor_selector.onColorChangeListener onChange) {
        // A plain label without a value is placed above the selector, and the listener is set
        // before the selector is added.
        unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), gradientAllowed, fillType, color, gradient);
        selector.setOnColorChangeListener(onChange);
        controlsLayout.addView(new option_label(v.getContext(), getString(labelRes), false, 0, option_label.SUFFIX_TYPE_NOTHING));
        controlsLayout.addView(selector);
        return selector;
    }

    /**
     * The label shows the value onChange returns for each arc position, and the panel's scroll
     * view is handed to the arc.
     */
    private void addRotateControls(int angle, final ValueSet onChange) {
        final option_label label = new option_label(v.getContext(), getString(R.string.controls_rotate), true, angle, option_label.SUFFIX_TYPE_DEGREE);
        controlsLayout.addView(label);
        seekArc_ui arc = new seekArc_ui(v.getContext(), angle, new SeekArc.OnSeekArcChangeListener() {
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                label.setValue(onChange.set(progress));
            }

            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            public void onStopTrackingTouch(SeekArc seekArc) {
            }
        });
        arc.ignoreInterceptTouchFor(getScroller());
        controlsLayout.addView(arc);
    }

    private void addShadowControls(boolean on, int radius, int dx, int dy, int color, final ShadowSet onChange) {
        // Settings array order: on flag, radius, dx, dy, colour. shadowPart writes indexes 1 to 4.
        final int[] s = {on ? 1 : 0, radius, dx, dy, color};
        final Runnable apply = new Runnable() {
            public void run() {
                // Passes every stored setting, so changing dx alone keeps the current radius and
                // colour.
                onChange.set(s[0] == 1, s[1], s[2], s[3], s[4]);
            }
        };
        final option_toggle onOff = addToggle(R.string.opt_shadow, on, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                s[0] = checked ? 1 : 0;
                apply.run();
            }
        });
        // Radius runs from 0 to 25 px and offsets from -50 to 50 px.
        addSlider(R.string.label_radius, option_label.SUFFIX_TYPE_PX, 0, 25, radius, shadowPart(s, 1, apply, onOff));
        addSlider(R.string.label_offset_x, option_label.SUFFIX_TYPE_PX, -50, 50, dx, shadowPart(s, 2, apply, onOff));
        addSlider(R.string.label_offset_y, option_label.SUFFIX_TYPE_PX, -50, 50, dy, shadowPart(s, 3, apply, onOff));
        final ValueSet colorPart = shadowPart(s, 4, apply, onOff);
        addColor(R.string.label_shadow_color, false, unifiedColor_selector.TYPE_COLOR, color, null, new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int fillType, int c, GradientMaker.GradientFill grad) {
                // The colour goes through the same ValueSet as a slider, storing into index 4.
                colorPart.set(c);
            }
        });
    }

    /**
     * Stores a slider's value in the shared settings and applies them; turning a part on enables
     * the effect.
     */
    private ValueSet shadowPart(final int[] settings, final int index, final Runnable apply, final option_toggle onOff) {
        return new ValueSet() {
            public int set(int value) {
                settings[index] = value;
                // When the effect is off, the toggle is switched on here instead of apply being
                // called.
                if (onOff.getState()) apply.run();
                else onOff.toggle(true);
                return value;
            }
        };
    }

    private void addStrokeControls(boolean on, int width, int color, final StrokeSet onChange) {
        // Same scheme with the on flag, width and colour; shadowPart writes index 1 or 2.
        final int[] s = {on ? 1 : 0, width, color};
        final Runnable apply = new Runnable() {
            public void run() {
                onChange.set(s[0] == 1, s[1], s[2]);
            }
        };
        final option_toggle onOff = addToggle(R.string.opt_stroke, on, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                s[0] = checked ? 1 : 0;
                apply.run();
            }
        });
        // Width starts at 1, so this slider never sets a zero-width stroke.
        addSlider(R.string.option_label_stroke_width, option_label.SUFFIX_TYPE_PX, 1, 30, width, shadowPart(s, 1, apply, onOff));
        final ValueSet colorPart = shadowPart(s, 2, apply, onOff);
        addColor(R.string.stroke_fill_color, false, unifiedColor_selector.TYPE_COLOR, color, null, new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int fillType, int c, GradientMaker.GradientFill grad) {
                colorPart.set(c);
            }
        });
    }

    /**
     * A shape is looked up first. A reference that names nothing gives an empty bundle, so the
     * list keeps one entry per reference.
     */
    private Bundle objectBundle(String ref) {
        ShapeComponent s = getTextContainer().getShapeByRef(ref);
        TextComponent t = getTextContainer().getTextByRef(ref);
        return s != null ? s.saveToBundle() : t != null ? t.saveToBundle() : new Bundle();
    }

    /**
     * Restores whichever object the reference names; an unknown reference changes nothing.
     */
    private void applyToObject(String ref, Bundle data) {
        ShapeComponent s = getTextContainer().getShapeByRef(ref);
        TextComponent t = getTextContainer().getTextByRef(ref);
        if (s != null) s.applyBundle(data, false);
        if (t != null) t.applyBundle(data, false);
    }

    /**
     * The objects to move: the chosen references, or the one object.
     */
    private ArrayList<View> positioned(ArrayList<String> refs, View single) {
        ArrayList<View> views = new ArrayList<>();
        if (refs == null) {
            if (single != null) views.add(single);
            return views;
        }
        for (String ref : refs) {
            // A shape lookup wins over a text lookup, and references that name nothing are
            // dropped.
            View o = getTextContainer().getShapeByRef(ref) != null ? getTextContainer().getShapeByRef(ref) : getTextContainer().getTextByRef(ref);
            if (o != null) views.add(o);
        }
        return views;
    }

    private void addPositionControls(ArrayList<String> refs, View single) {
        final ArrayList<View> views = positioned(refs, single);
        // With no objects, no sliders are added.
        if (views.isEmpty()) return;
        final View first = views.get(0);
        // Offsets are measured from where the first object stood when the panel opened.
        final float startX = first.getX(), startY = first.getY();
        final int w = getTextContainer().getWidth(), h = getTextContainer().getHeight();
        addSlider(R.string.label_offset_x, option_label.SUFFIX_TYPE_PX, -w, w, 0, new ValueSet() {
            public int set(int value) {
                // Moves all objects by the same delta so the first one lands at startX plus the
                // slider value. With startX 100, a value of 30 moves it to 130; then 10 gives dx =
                // 100 + 10 - 130 = -20.
                float dx = startX + value - first.getX();
                for (View o : views) o.setX(o.getX() + dx);
                return value;
            }
        });
        addSlider(R.string.label_offset_y, option_label.SUFFIX_TYPE_PX, -h, h, 0, new ValueSet() {
            public int set(int value) {
                float dy = startY + value - first.getY();
                for (View o : views) o.setY(o.getY() + dy);
                return value;
            }
        });
    }

    /**
     * Puts each object at the left, centre or right, and top, middle or bottom of the canvas.
     */
    private void addAlignControls(ArrayList<String> refs, View single) {
        final ArrayList<View> views = positioned(refs, single);
        SegmentedSelector horizontal = new SegmentedSelector(v.getContext()), vertical = new SegmentedSelector(v.getContext());
        horizontal.addItems("\u21e4", "\u2194", "\u21e5");
        vertical.addItems("\u2912", "\u2195", "\u2913");
        horizontal.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int id) {
                // Id 0, 1 or 2 puts the left edge at 0, at the centre or at the right edge: a 200
                // wide object in a 1000 wide container goes to 0, 400 or 800.
                for (View o : views) o.setX((getTextContainer().getWidth() - objectWidth(o)) * id / 2f);
            }
        });
        vertical.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int id) {
                // Same rule vertically, using the container height and the object's height.
                for (View o : views) o.setY((getTextContainer().getHeight() - objectHeight(o)) * id / 2f);
            }
        });
        controlsLayout.addView(horizontal);
        controlsLayout.addView(vertical);
    }

    /**
     * Any view that is not a shape is cast to a text, so only shapes and texts may reach these two
     * methods.
     */
    private float objectWidth(View o) {
        return o instanceof ShapeComponent ? ((ShapeComponent) o).getShapeWidth() : ((TextComponent) o).textWidth;
    }

    private float objectHeight(View o) {
        return o instanceof ShapeComponent ? ((ShapeComponent) o).getShapeHeight() : ((TextComponent) o).textHeight;
    }

    private void addEmbossControls(final ShapeComponent shape) {
        // Order: on flag, light angle, intensity, ambient, hardness, bevel. The shadowPart indexes
        // 1 to 5 match it.
        final int[] e = {shape.isEmbossEnabled() ? 1 : 0, shape.getEmbossLightAngle(), shape.getEmbossIntensity(),
                shape.getEmbossAmbient(), shape.getEmbossHardness(), shape.getEmbossBevel()};
        final Runnable apply = new Runnable() {
            public void run() {
                shape.setEmboss(e[0] == 1, e[1], e[2], e[3], e[4], e[5]);
            }
        };
        final option_toggle onOff = addToggle(R.string.opt_emboss, e[0] == 1, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                e[0] = checked ? 1 : 0;
                apply.run();
            }
        });
        addSlider(R.string.label_light_angle, option_label.SUFFIX_TYPE_DEGREE, 0, 360, e[1], shadowPart(e, 1, apply, onOff));
        addSlider(R.string.label_intensity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, e[2], shadowPart(e, 2, apply, onOff));
        addSlider(R.string.label_ambient, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, e[3], shadowPart(e, 3, apply, onOff));
        addSlider(R.string.label_hardness, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, e[4], shadowPart(e, 4, apply, onOff));
        addSlider(R.string.label_bevel, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, e[5], shadowPart(e, 5, apply, onOff));
    }

    private void add3dControls(final ShapeComponent shape) {
        // The toggle only switches 3D. The view type and depth controls also switch it on; the
        // other controls do not.
        addToggle(R.string.opt_3d, shape.isThreeDEnabled(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                shape.set3dEnabled(checked);
            }
        });
        SegmentedSelector view = new SegmentedSelector(v.getContext());
        view.addItems(getString(R.string.label_3d_perspective), getString(R.string.label_3d_oblique));
        view.setSelected(shape.getThreeDViewType() == ShapeComponent.threeD_TYPE_OBLIQUE ? 1 : 0);
        view.setListener(new SegmentedSelector.OnSegmentedSelect() {
            public void selected(int id) {
                shape.set3dViewType(id == 1 ? ShapeComponent.threeD_TYPE_OBLIQUE : ShapeComponent.threeD_TYPE_PERSPECTIVE);
                shape.set3dEnabled(true);
            }
        });
        controlsLayout.addView(view);
        addSlider(R.string.label_depth, option_label.SUFFIX_TYPE_PX, 1, 100, shape.getThreeDDepth(), new ValueSet() {
            public int set(int value) {
                // Each setter passes the shape's other current depth values, so only the moved one
                // changes.
                shape.set3dDepth(value, shape.getThreeDDepthDarken(), shape.getThreeDQuality(), shape.isThreeDStokeInclude());
                shape.set3dEnabled(true);
                return value;
            }
        });
        addSlider(R.string.label_darkness, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, shape.getThreeDDepthDarken(), new ValueSet() {
            public int set(int value) {
                shape.set3dDepth(shape.getThreeDDepth(), value, shape.getThreeDQuality(), shape.isThreeDStokeInclude());
                return value;
            }
        });
        addSlider(R.string.label_light_angle, option_label.SUFFIX_TYPE_DEGREE, 0, 360, shape.getThreeDObliqueAngle(), new ValueSet() {
            public int set(int value) {
                shape.set3dObliqueAngle(value);
                return value;
            }
        });
        addToggle(R.string.label_auto_color, shape.isThreeDDepthColorAutomatic(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // The toggle keeps the current depth fill and only changes whether it is
                // automatic.
                shape.set3dDepthColor(shape.getThreeDDepthFillType(), shape.getThreeDDepthColorFill(), shape.getThreeDDepthGradientFill(), checked);
            }
        });
        addColor(R.string.label_depth_color, true, shape.getThreeDDepthFillType(), shape.getThreeDDepthColorFill(), shape.getThreeDDepthGradientFill(), new unifiedColor_selector.onColorChangeListener() {
            public void colorChanged(int fillType, int color, GradientMaker.GradientFill grad) {
                // Picking a colour turns automatic colouring off.
                shape.set3dDepthColor(fillType, color, grad, false);
            }
        });
        addToggle(R.string.label_lighting, shape.isThreeDLightingEnabled(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // Lighting reuses the emboss light angle, and so does the intensity slider below.
                shape.set3dLighting(checked, shape.getEmbossLightAngle(), shape.getThreeDLightingIntensity(), shape.getThreeDLightingShadow(), shape.getThreeDLightingSpecularHardness());
            }
        });
        addSlider(R.string.label_intensity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, shape.getThreeDLightingIntensity(), new ValueSet() {
            public int set(int value) {
                shape.set3dLighting(shape.isThreeDLightingEnabled(), shape.getEmbossLightAngle(), value, shape.getThreeDLightingShadow(), shape.getThreeDLightingSpecularHardness());
                return value;
            }
        });
    }

    private void addColorCorrectionControls(final ShapeComponent shape) {
        // One value label sits above the four sliders. Each slider gets its own listener instance,
        // built with this fragment, that label and all four sliders.
        final option_label label = new option_label(v.getContext(), getString(R.string.opt_color_correction), true, 0, option_label.SUFFIX_TYPE_NOTHING);
        final slider_ui hue = new slider_ui(v.getContext(), -180, 180, shape.getHue());
        final slider_ui saturation = new slider_ui(v.getContext(), -100, 100, shape.getSaturation());
        final slider_ui brightness = new slider_ui(v.getContext(), -100, 100, shape.getBrightness());
        final slider_ui contrast = new slider_ui(v.getContext(), -100, 100, shape.getContrast());
        controlsLayout.addView(label);
        int[] names = {R.string.opt_hue, R.string.opt_saturation, R.string.opt_brightness, R.string.opt_contrast};
        final slider_ui[] sliders = {hue, saturation, brightness, contrast};
        for (int i = 0; i < 4; i++) {
            sliders[i].setNotifyValueChange(new ColorCorrectionSliderListener(this, label, hue, saturation, brightness, contrast));
            controlsLayout.addView(new option_label(v.getContext(), getString(names[i]), false, 0, option_label.SUFFIX_TYPE_NOTHING));
            controlsLayout.addView(sliders[i]);
        }
        setResetAbility(new View.OnClickListener() {
            public void onClick(View view) {
                for (slider_ui s : sliders) s.setBarValue(0);
                // Reset zeroes the bars and also sets the shape's four effects to 0 directly.
                shape.setEffects(0, 0, 0, 0);
            }
        });
    }

    /**
     * The texture of a shape or a text: a new one is picked from the gallery (and, for a shape,
     * cropped), the old one can be removed, and its scale and proportions set.
     */
    private void addTextureControls(final ShapeComponent shape, final TextComponent text, final boolean forShape) {
        final textureSelector selector = new textureSelector(v.getContext(), forShape,
                forShape ? shape.getTextureSrc() : text.getTextureSrc(),
                forShape ? shape.isTextureMaintainAspect() : text.isTextureMaintainAspect(),
                forShape ? shape.getTextureScale() : text.getTextureScale(), new textureSelector.textureSelectorInterface() {
            public void scaleChanged(int sz) {
                // A text's texture takes all three values at once, so the two unchanged values are
                // read back from the text.
                if (forShape) shape.setTextureScale(sz);
                else text.setTexture(text.getTextureSrc(), sz, text.isTextureMaintainAspect());
            }

            public void maintainChanged(boolean t) {
                if (forShape) shape.setTextureMaintainAspect(t);
                else text.setTexture(text.getTextureSrc(), text.getTextureScale(), t);
            }
        });
        selector.setNewTextureOnClick(new View.OnClickListener() {
            public void onClick(View view) {
                callback.pickImage(new MainActivity.ImagePicked() {
                    public void picked(final String path) {
                        if (!forShape) {
                            // A text takes the picked image directly, at scale 10 with aspect not
                            // kept; a shape goes through the cropper first.
                            text.setTexture(new ImageSource(path), 10, false);
                            selector.setImagePath(text.getTextureSrc());
                            return;
                        }
                        // The cropper starts with the rectangle 0,0 to 100,100 and rotation 0.
                        ImageCropperDialog cropper = new ImageCropperDialog(v.getContext(), new ImageSource(path), new RectF(0, 0, 100, 100), 0, false, false, false, false, false);
                        cropper.setCropListener(new ImageCropperDialog.OnCropEventListener() {
                            public void cropDone(RectF bounds, int rotation, boolean circularCrop, boolean flipH, boolean flipV, int[] size) {
                                shape.setNewTextureSrc(new ImageSource(path), rotation, bounds, flipH, flipV);
                                selector.setImagePath(shape.getTextureSrc());
                            }
                        });
                        cropper.show();
                    }
                });
            }
        });
        selector.setDeleteTextureOnClick(new View.OnClickListener() {
            public void onClick(View view) {
                if (forShape) shape.removeTexture();
                else text.setTexture(new ImageSource(), 10, false);
                selector.setImagePath(new ImageSource());
            }
        });
        controlsLayout.addView(selector);
    }

    /**
     * A row of sticker kinds over the sticker tiles; a tile turns the selected shape into that
     * sticker. An added sticker keeps only its creation step, so one undo takes it back; a
     * placeholder left empty is taken away again with that step.
     */
    private void addStickersControls(final boolean adding) {
        final presets_holder holder = new presets_holder(v.getContext());
        final SegmentedSelector kinds = new SegmentedSelector(v.getContext());
        // Premium users get a third item for the pro kind; ids 0, 1 and 2 map to sticker, emoji
        // and pro.
        if (appDefault.isPremium) kinds.addItems("\u2605", "\u263a", "\u265b");
        else kinds.addItems("\u2605", "\u263a");
        kinds.setListener(new SegmentedSelector.OnSegmentedSelect() {
            @Override
            public void selected(int id) {
                // Each pick reloads the same holder, which DoStickersJob clears first.
                DoStickersJob(holder, 0, id == 0 ? STICKER_TYPE_STICKER : id == 1 ? STICKER_TYPE_EMOJI : STICKER_TYPE_PRO);
            }
        });
        controlsLayout.addView(kinds);
        controlsLayout.addView(holder);
        DoStickersJob(holder, 0, STICKER_TYPE_STICKER);
        // The snapshot restore from addControlsForMessage, captured before cancelAction is
        // replaced below.
        final Runnable restore = cancelAction;
        positiveAction = new Runnable() {
            @Override
            public void run() {
                // Re-selecting commits nothing extra on done.
                if (!adding) return;
                callback.undoAddLastHistory();
                ShapeComponent shape = getSelectedShape();
                if (shape != null && shape.isEmptySticker()) {
                    getTextContainer().undoCreateShape(shape.reference);
                    callback.history.undoneLast();
                }
            }
        };
        cancelAction = new Runnable() {
            @Override
            public void run() {
                if (restore != null) restore.run();
                // Cancel restores the snapshot first and then runs the same cleanup as done, so an
                // empty added sticker is removed either way.
                positiveAction.run();
            }
        };
    }

    /**
     * Goes through the button's listener, so a negative action id still shows the confirmation
     * dialog.
     */
    public void doCancelAction()
    {
        cancelAbility.performClick();
    }

    /**
     * An alpha of 128 gives 50, and 255 gives 100.
     */
    private int alphaPercentFromColor(int color) {
    return toPercent(Color.alpha(color),255);
    }


    /**
     * Null when there is no activity callback or the activity has no text container.
     */
    private TextComponent getSelectedText() {
        return ((callback!=null)&&(callback.textContain!=null))?
                callback.textContain.getCurrentText():null;
    }

    private ShapeComponent getSelectedShape() {
        return ((callback!=null)&&(callback.textContain!=null))?
                callback.textContain.getCurrentShape():null;
    }

    /**
     * A sticker component with an empty image source, sized 2 by 2, under the reference dummyS.
     */
    private ShapeComponent createDummyShape() {
        return new ShapeComponent(v.getContext(),ShapeComponent.SHAPE_TYPE_STICKER,new ImageSource(),
                        2.0f,2.0f,"dummyS");
    }

    private TextComponent createDummyText() {
        return new TextComponent(v.getContext(),Color.BLACK,"dummyT");
    }
    
    /**
     * Maps a percent onto a range, dropping the fraction: toNum(50, 255) computes 127.5 and
     * returns 127.
     */
    public int toNum(int from100, int fullRange) {
        return (int) ((((float)from100)*fullRange)/100f);
    }

    /**
     * The inverse of toNum, also truncated: toPercent(128, 255) computes 50.19 and returns 50.
     */
    public int toPercent(int num, int fullRange) {
        return (int) ((((float)num)/fullRange)*100);
    }
    
    /**
     * The result is cut toward zero: 55 dp at a density of 2.75 gives 151.25 and returns 151.
     */
    int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    /**
     * Integer math: 128 gives 50 and 255 gives 100.
     */
    int colorToPercent(int color) {
        return (color*100)/255;
    }
    
    /**
     * Truncates as well: 50 gives 12750 / 100 = 127.
     */
    int percentToColor(int percent) {
        return  percent*255/100;
    }
    
    /**
     * Sets the same margin on all four sides.
     */
    private void setLParamMargin(LinearLayout.LayoutParams params, int margin) {
        setLParamMarginHor(params, margin);
        setLParamMarginVer(params, margin);
    }

    private void setLParamMarginHor(LinearLayout.LayoutParams params, int HorMargin) {
        params.leftMargin=HorMargin;
        params.rightMargin =HorMargin;
    }

    private void setLParamMarginVer(LinearLayout.LayoutParams params, int VerMargin) {
        params.topMargin=VerMargin;
        params.bottomMargin =VerMargin;
    }

    // Slider listener: shows the new value and applies the four slider values to the selected shape
    public void setOptionValueChanged(option_label tv, slider_ui hue, slider_ui saturation,
                                   slider_ui brightness, slider_ui contrast,
                                   DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // The label gets the moved slider's value, while the shape gets all four bars' current
        // values, so one move never resets the others.
        tv.setValue(value);
        ShapeComponent shape = getSelectedShape();
        // Uses the shape selected now, not one captured when the panel was built.
        if (shape != null) shape.setEffects(hue.getBarValue(), saturation.getBarValue(), brightness.getBarValue(), contrast.getBarValue());
    }

    /**
     * Looked up on each call; the rotate arc receives it too.
     */
    public ScrollView getScroller () {
        return v.findViewById(R.id.scrollView);
    }


    @Override
    public void onAttach(Context context) {
        Activity activity;
        if (context instanceof Activity){
            activity=(Activity) context;
        }
        else activity=null;

        // A context that is not an Activity leaves callback unchanged. An Activity that is not a
        // MainActivity clears it.
        if (activity != null) {
            if (MainActivity.class.isAssignableFrom(activity.getClass())) {
                this.callback=(MainActivity)activity;
            } else this.callback = null;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The asset jobs stop at their next check. v is cleared below as well, so any later check
        // also fails.
        cancelled=true;
        // getActivity() can already be null here, or another activity, hence the check.
        MainActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        if (activity != null) {
            // Ending editing here also covers a panel that is removed without done or cancel.
            activity.doneEditing();
        }
        v = null;
    }

    /**
     * Assumes callback is set; it is not checked for null here.
     */
    private textContainer getTextContainer() {
        return this.callback.textContain;
    }

    /**
     * Only the perspective, background effect and colour correction builders call this.
     */
    void setResetAbility(View.OnClickListener onClick) {
        resetAbility.setVisibility(View.VISIBLE);
        resetAbility.setOnClickListener(onClick);
    }
}
