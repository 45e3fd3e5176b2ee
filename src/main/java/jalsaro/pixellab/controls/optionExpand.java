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
import jalsaro.pixellab.textContainer;

import com.arasthel.asyncjob.AsyncJob;
import java.io.IOException;
import java.util.ArrayList;

public class optionExpand extends Fragment {

    private MainActivity callback;
    Runnable positiveAction;
    Runnable cancelAction;
    /**
     * Background jobs read this before each asset list, decode and UI update, so pending work is
     * dropped once it is true.
     */
    boolean cancelled = false;
    View.OnClickListener cancelButtonListener;
    View.OnClickListener doneButtonListener;

    View v;
    ImageButton cancelAbility, resetAbility, doneAbility;
    LinearLayout controlsLayout;
    ArrayList<String> references;

    /**
     * Compared only by equality, never as bit flags.
     */
    static final int STICKER_TYPE_STICKER = 1;
    static final int STICKER_TYPE_EMOJI = 2;
    static final int STICKER_TYPE_PRO = 4;

    int newShapeSize;
    int currentStickersJob = STICKER_TYPE_STICKER;

    public void DoStickersJob(final presets_holder presetsHolder, final int animationTime, final int stickerType)
    {
        // Recorded before any work starts. Every background and UI step compares its own
        // stickerType with this field, so a job for an earlier tab stops adding tiles once another
        // type is requested.
        currentStickersJob = stickerType;
        presetsHolder.removeAll();
        presetsHolder.startLoading();
        String temp = "stickers";
        switch (stickerType) {
            case STICKER_TYPE_STICKER: temp = "stickers"; break;
            case STICKER_TYPE_EMOJI: temp = "emojis"; break;
            default: {
                // A PRO request without premium falls through with temp still "stickers", so it
                // lists the ordinary sticker folder.
                if(appDefault.isPremium && stickerType == STICKER_TYPE_PRO)
                    temp = "pro_stickers";
            }break;
        }
        final String cat_name = temp;

        final AssetManager assetManager = v.getContext().getAssets();

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Starts empty, so a skipped or failed listing makes the loop below run zero
                // times.
                String[] sub_stickers = new String[0];
                try {
                    if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                        sub_stickers = assetManager.list(cat_name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob) {
                    for (String sticker_name : sub_stickers) {
                        // continue rather than break, so after cancellation the rest of the list
                        // is passed over without doing any work.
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
                        // The first file whose name contains "thumb" becomes the tile image. Later
                        // matches are skipped once thumb_found is set.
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
                        // The fallback picks the first name containing "1", e.g. "1.png" when a
                        // folder has no thumb file.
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
                        // A folder with no thumb and no name containing "1" gets no tile at all.
                        if(!thumb_found || thumb_bitmap_path.isEmpty())
                            continue;
                        if(cancelled || v == null || v.getContext() == null)
                            continue;
                        // The tile is created and added before its bitmap is decoded, so an empty
                        // placeholder shows while decoding runs.
                        final preset_ui aSticker = new preset_ui(v.getContext(), dpToPixels(55), dpToPixels(55), dpToPixels(3), true);
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                                    return;
                                presetsHolder.addPreset(aSticker);
                            }
                        });

                        Bitmap d = null;
                        try {
                            if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                                d = BitmapFactory.decodeStream(assetManager.open(thumb_bitmap_path));
                        } catch (IOException e) {
                            // Only a failed open removes the placeholder, and only if this job is
                            // still current.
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
                        if(finalD == null)
                            continue;
                        // Thumbnail size is kept only to give the new sticker the same aspect
                        // ratio as its thumbnail.
                        final float thumbWidth = finalD.getWidth();
                        final float thumbHeight = finalD.getHeight();
                        final String shapePath = path;
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)
                                    return;
                                aSticker.setContent(finalD, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clicks are ignored while there is no text container.
                                        if(getTextContainer() == null)
                                            return;
                                        // The longer side is scaled to newShapeSize. With
                                        // newShapeSize 180 and a 200x100 thumbnail, the sticker is
                                        // 180x90.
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
                // Progress is hidden only for the current job. A newer job's spinner is not
                // cleared by an older one finishing.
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
                        String subBgPath = null;
                        String thumbBgPath = null;
                        boolean thumbFound = false;
                        // A name containing "thumb" marks the tile image. Any other file becomes
                        // the full background, and with several such files the last one listed
                        // wins.
                        for (String bg : bgList) {
                            if (cancelled || v == null || v.getContext() == null) continue;
                            if (bg.contains("thumb")) {
                                thumbBgPath = mainPath + "/" + bg;
                                thumbFound = true;
                            } else {
                                subBgPath = mainPath + "/" + bg;
                            }
                        }
                        // Unlike the sticker fallback, the last name containing "1" wins here. It
                        // may be the same file already chosen as subBgPath.
                        if(!thumbFound) {
                            for (String bg : bgList) {
                                if (cancelled || v == null || v.getContext() == null) continue;
                                if (bg.contains("1")) {
                                    thumbBgPath = mainPath + "/" + bg;
                                    thumbFound = true;
                                }
                            }
                        }
                        // A folder needs both a tile image and a full image, so a folder holding
                        // only a thumb is skipped.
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
                                d = BitmapFactory.decodeStream(assetManager.open(thumbBgPath));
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
                                                // Clicking loads the full asset at finalSubBgPath,
                                                // not the thumbnail. Any failure is reported with a
                                                // toast instead of being thrown.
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
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // Unlike the sticker job, this runs even after cancellation.
                        presetsHolder.hideProgress();
                    }
                });
            }
        });

    }

    /**
     * Argument keys must match those read in onCreateView: "editFor", "type" and "references".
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
        // Computed once per view. Sticker clicks read it to size new shapes.
        newShapeSize = dpToPixels(60);

        controlsLayout = (LinearLayout) v.findViewById(R.id.controls_layout);
        cancelAbility = (ImageButton) v.findViewById(R.id.option_edit_cancel);
        resetAbility = (ImageButton) v.findViewById(R.id.option_edit_reset);
        doneAbility = (ImageButton) v.findViewById(R.id.option_edit_done);

        final int editFor = getArguments().getInt("editFor");
        cancelButtonListener = new View.OnClickListener() {
            // Runs cancelAction first, then drops the history entry pushed when the fragment
            // opened, then leaves edit mode.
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
                // A negative editFor asks for confirmation before cancelling. Non-negative values
                // cancel at once.
                if(editFor < 0) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(optionExpand.this.v.getContext());
                    builder.setTitle(getString(R.string.operation_confirmation));
                    builder.setMessage(R.string.confirm_stop_op);
                    builder.setPositiveButton(optionExpand.this.v.getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            continueCancel();
                        }
                    });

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
                // positiveAction runs before doneEditing, so it still sees the editing state.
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

        // The state is saved to history when editing starts, before any control can change it.
        // continueCancel relies on this entry being the last one.
        if(editFor >= 0 || editFor == -16 || editFor == -83)
        {
            if(editForType == History.ComponentType.shape)
            {
                try {
                    // Exceptions are swallowed so the panel still opens when no shape is selected
                    // or saving fails.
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
                // A null or empty list records nothing.
                if(references != null && references.size() > 0) {
                    try {
                        callback.saveStatesForReferences(references);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Added only after the history snapshot is taken.
        addControlsForMessage(editFor);

        return v;
    }

    /**
     * Builds the controls for the action being edited into controlsLayout, and what done and
     * cancel do.
     */
    void addControlsForMessage(int editFor) {
        final History.ComponentType type = (History.ComponentType) getArguments().getSerializable("type");
        switch (editFor) {
            case appActionConstants.ACTION_SHAPE_STICKER_ADD:
            case appActionConstants.ACTION_SHAPE_RESELECT:
                addStickersControls();
                break;
        }
    }

    /**
     * A row of sticker kinds over the sticker tiles; a tile turns the selected shape into that
     * sticker. A placeholder left empty is taken away again.
     */
    private void addStickersControls() {
        final presets_holder holder = new presets_holder(v.getContext());
        final SegmentedSelector kinds = new SegmentedSelector(v.getContext());
        if (appDefault.isPremium) kinds.addItems("\u2605", "\u263a", "\u265b");
        else kinds.addItems("\u2605", "\u263a");
        kinds.setListener(new SegmentedSelector.OnSegmentedSelect() {
            @Override
            public void selected(int id) {
                DoStickersJob(holder, 0, id == 0 ? STICKER_TYPE_STICKER : id == 1 ? STICKER_TYPE_EMOJI : STICKER_TYPE_PRO);
            }
        });
        controlsLayout.addView(kinds);
        controlsLayout.addView(holder);
        DoStickersJob(holder, 0, STICKER_TYPE_STICKER);
        positiveAction = cancelAction = new Runnable() {
            @Override
            public void run() {
                ShapeComponent shape = getSelectedShape();
                if (shape != null && shape.isEmptySticker()) getTextContainer().undoCreateShape(shape.reference);
            }
        };
    }

    /**
     * Goes through the same listener as a tap, so a negative editFor still shows the confirmation
     * dialog.
     */
    public void doCancelAction()
    {
        cancelAbility.performClick();
    }

    /**
     * Maps the 0..255 alpha channel to 0..100, so 255 gives 100 and 128 gives 50.
     */
    private int alphaPercentFromColor(int color) {
    return toPercent(Color.alpha(color),255);
    }


    /**
     * Returns null when there is no MainActivity host or no container, so callers must check.
     */
    private TextComponent getSelectedText() {
        return ((callback!=null)&&(callback.textContain!=null))?
                callback.textContain.getCurrentText():null;
    }

    private ShapeComponent getSelectedShape() {
        return ((callback!=null)&&(callback.textContain!=null))?
                callback.textContain.getCurrentShape():null;
    }

    private ShapeComponent createDummyShape() {
        return new ShapeComponent(v.getContext(),ShapeComponent.SHAPE_TYPE_STICKER,new ImageSource(),
                        2.0f,2.0f,"dummyS");
    }

    private TextComponent createDummyText() {
        return new TextComponent(v.getContext(),Color.BLACK,"dummyT");
    }
    
    /**
     * The result is truncated, not rounded. Example: toNum(50, 255) is 127.5, giving 127.
     */
    public int toNum(int from100, int fullRange) {
        return (int) ((((float)from100)*fullRange)/100f);
    }

    /**
     * Float division, then truncation toward zero. Example: toPercent(128, 255) is 50.19, giving
     * 50. A fullRange of 0 throws nothing: a positive num gives Integer.MAX_VALUE and 0/0 gives 0.
     */
    public int toPercent(int num, int fullRange) {
        return (int) ((((float)num)/fullRange)*100);
    }
    
    int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    /**
     * Integer math truncates: 128 * 100 / 255 = 50. Expects 0..255.
     */
    int colorToPercent(int color) {
        return (color*100)/255;
    }
    
    /**
     * Inverse of colorToPercent, also truncating: 50 * 255 / 100 = 127, so a round trip can lose
     * one step.
     */
    int percentToColor(int percent) {
        return  percent*255/100;
    }
    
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
    public void setOptionValueChanged(option_label tv, slider_ui sUILeft, slider_ui sUIRight,
                                   slider_ui sUITop, slider_ui sUIBottom,
                                   DiscreteSeekBar seekBar, int value, boolean fromUser) {
        tv.setValue(value);
        getSelectedShape().setEffects(sUILeft.getBarValue(), sUIRight.getBarValue(), sUITop.getBarValue(), sUIBottom.getBarValue());
    }

    public ScrollView getScroller () {
        return (ScrollView) v.findViewById(R.id.scrollView);
    }


    @Override
    public void onAttach(Context context) {
        Activity activity;
        if (context instanceof Activity){
            activity=(Activity) context;
        }
        else activity=null;

        // callback is set only for a MainActivity host. Any other Activity clears it.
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
        cancelled=true;
        // getActivity() can already be null here, hence the check.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.doneEditing();
        }
        // After this, createDummyShape, createDummyText and getScroller must not run, since they
        // read v.
        v = null;
    }

    /**
     * Unlike the getters above, this does not check callback for null. Call it only while attached
     * to a MainActivity.
     */
    private textContainer getTextContainer() {
        return this.callback.textContain;
    }

    /**
     * resetAbility must be assigned before this is called.
     */
    void setResetAbility(View.OnClickListener onClick) {
        resetAbility.setVisibility(View.VISIBLE);
        resetAbility.setOnClickListener(onClick);
    }
}
