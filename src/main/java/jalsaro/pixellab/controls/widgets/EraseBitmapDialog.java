/*
 * A full-screen dialog that hosts an ImageEraseView for erasing parts of a bitmap, and wires its
 * buttons, seek bars and zoom controls to that view. The erase view reports the mask count, the
 * selection shape and the free selection count through OnMaskChange. Those callbacks enable or
 * disable undo and decide which selection buttons are visible. Button taps go through one onClick
 * switch keyed on view id, which also swaps between the erase and select panels. Pressing OK hands
 * the view's current masks to the supplied EraseBitmapInterface and closes the dialog; no other
 * path in this class calls it.
 */
package jalsaro.pixellab.controls.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.BmpPathMasks;
import jalsaro.pixellab.ZoomWidget;
import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.commonFuncs;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EraseBitmapDialog extends AlertDialog implements View.OnClickListener {
    EraseBitmapInterface OnEraseBitmapDone;

    View dialogLayout;
    View eraserButton, selectButton, undoButton;
    View remSelectionButton, remInvertButton;
    View selDelL; // Delete last
    View selTypeFree, selTypeSquare, selTypeCircle;
    View SelectMode_Panel, EraseMode_Panel1, EraseMode_Panel2;
    SeekBar eraserStrokeSeeker, eraserBlurSeeker, eraserSizeUnder;
    ImageEraseView eraseView;
    ImageErasePreviewer previewerView;
    ZoomWidget zoomWidget;
    ZoomButton zoomButton;

    /**
     * masks may be null or empty, in which case undo starts disabled. bmp goes to the erase view,
     * and eraseBitmapDone receives the masks when OK is pressed.
     */
    public EraseBitmapDialog(final Context context, BmpPathMasks masks, Bitmap bmp,
                             final EraseBitmapInterface eraseBitmapDone) {
        super(context);
        this.OnEraseBitmapDone = eraseBitmapDone;
        LayoutInflater inflater = getLayoutInflater();

        dialogLayout = inflater.inflate(R.layout.erase_bmp, null);
        // Zero spacing on every side, so the inflated layout fills the dialog edge to edge.
        this.setView(dialogLayout, 0, 0, 0, 0);

        // Ad
        final AdView adView = dialogLayout.findViewById(R.id.adView_erase);
        // The ad starts hidden and is shown only once a load succeeds. Premium users never request
        // an ad, and a layout without the ad view skips this block entirely.
        if (adView != null) {
            adView.setVisibility(View.GONE);
            if (!appDefault.isPremium) {
                adView.loadAd(new AdRequest.Builder().build());
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        undoButton = dialogLayout.findViewById(R.id.erase_bmp_undo);
        // Undo starts greyed out at half alpha when there are no masks yet; masksCountChanged
        // re-enables it once the count becomes non-zero.
        if (masks == null || masks.isEmpty()) {
            undoButton.setEnabled(false);
            undoButton.setAlpha(0.5f);
        }

        selTypeFree = dialogLayout.findViewById(R.id.sel_type_free);
        selTypeSquare = dialogLayout.findViewById(R.id.sel_type_square);
        selTypeCircle = dialogLayout.findViewById(R.id.sel_type_circle);
        // Free-hand is the initial selection shape; selTypeChanged later marks only the button for
        // the current shape.
        selTypeFree.setSelected(true);

        selDelL = dialogLayout.findViewById(R.id.sel_free_delL);

        remSelectionButton = dialogLayout.findViewById(R.id.sel_remove_selection);
        remInvertButton =  dialogLayout.findViewById(R.id.sel_remove_invert);

        eraseView = new ImageEraseView(context, bmp, new ImageEraseView.OnMaskChange() {
            @Override
            public void masksCountChanged(int masksCount) {
                // Fades between enabled at alpha 1 and disabled at alpha 0.5 over 200 ms, instead
                // of jumping.
                if (masksCount != 0) {
                    undoButton.setEnabled(true);
                    undoButton.animate().alpha(1f).setDuration(200).start();
                } else {
                    undoButton.setEnabled(false);
                    undoButton.animate().alpha(0.5f).setDuration(200).start();
                }
            }

            @Override
            public void selTypeChanged(ImageEraseView.SelectionShape type) {
                selTypeFree.setSelected(type == ImageEraseView.SelectionShape.free);
                selTypeSquare.setSelected(type == ImageEraseView.SelectionShape.square);
                selTypeCircle.setSelected(type == ImageEraseView.SelectionShape.circle);

                // Delete-last hides on every shape change; freeSelCountChanged can show it again
                // while in free-hand mode.
                selDelL.setVisibility(View.GONE);
                // Square and circle always show the remove and invert buttons. Free-hand hides
                // them until freeSelCountChanged reports more than one path.
                if (type == ImageEraseView.SelectionShape.square || type == ImageEraseView.SelectionShape.circle) {
                    remSelectionButton.setVisibility(View.VISIBLE);
                    remInvertButton.setVisibility(View.VISIBLE);
                } else {
                    remSelectionButton.setVisibility(View.GONE);
                    remInvertButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void freeSelCountChanged(int freeSelCount) {
                // Ignored outside free-hand, so square and circle keep their buttons. With 0 free
                // paths all three buttons are hidden; with 1, only delete-last shows; with 2 or
                // more, remove and invert show as well.
                if (eraseView.currSelectionShape == ImageEraseView.SelectionShape.free) {
                    selDelL.setVisibility(freeSelCount > 0 ? View.VISIBLE : View.GONE);
                    remSelectionButton.setVisibility(freeSelCount > 1 ? View.VISIBLE : View.GONE);
                    remInvertButton.setVisibility(freeSelCount > 1 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void imgAreaUpdated(Rect imgArea) {
            }
        });

        final ViewGroup eraseBmpContent = dialogLayout.findViewById(R.id.erase_bmp_content);
        // Inserted at child index 1 of the content group, right after the first child defined in
        // the layout.
        eraseBmpContent.addView(eraseView, 1);

        dialogLayout.findViewById(R.id.erase_bmp_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the erase view's masks field as it stands at the moment of the tap.
                eraseBitmapDone.OnDoneErase(eraseView.masks);
                EraseBitmapDialog.this.dismiss();
            }
        });

        zoomWidget = dialogLayout.findViewById(R.id.erase_zoomWidget);
        zoomButton = dialogLayout.findViewById(R.id.erase_zoomButton);
        // The zoom widget scales the same content group that holds the erase view, and the zoom
        // button is registered to be notified when the zoom changes.
        zoomWidget.setChild(dialogLayout.findViewById(R.id.erase_bmp_content));
        zoomWidget.setNotifyOnChange(zoomButton);

        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean zoomIn) {
                zoomWidget.toggleZoom(zoomIn);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });

        SelectMode_Panel = dialogLayout.findViewById(R.id.erase_sel_panel);

        EraseMode_Panel1 = dialogLayout.findViewById(R.id.erase_panel1);
        // The dialog opens in erase mode: both erase panels are visible and the selection panel is
        // hidden, which matches eraserButton being selected further down.
        EraseMode_Panel1.setVisibility(View.VISIBLE);

        EraseMode_Panel2 = dialogLayout.findViewById(R.id.erase_panel2);
        // Panel2 is null-checked here and in onClick, so a layout may leave it out.
        if (EraseMode_Panel2 != null) EraseMode_Panel2.setVisibility(View.VISIBLE);

        SelectMode_Panel.setVisibility(View.GONE);

        eraserStrokeSeeker = dialogLayout.findViewById(R.id.erase_radius);
        eraserSizeUnder = dialogLayout.findViewById(R.id.erase_size_under);
        eraserBlurSeeker = dialogLayout.findViewById(R.id.erase_blur);

        RadiusIndicator rInd = dialogLayout.findViewById(R.id.erase_radius_ind);
        // The indicator shows half the eraser radius, the same half-scale the stroke seek bar
        // uses.
        rInd.setRadius(eraseView.getCurrentEraserRadius() * 0.5f);

        // Seek bar units are half the stroke. At 2x density, 40dp is 80px, so max is 40 and a full
        // bar gives an eraser radius of 80.
        eraserStrokeSeeker.setMax((int) ((commonFuncs.dpToPx(40)) / 2));
        eraserStrokeSeeker.setProgress((int) (eraseView.currStrokeWidth * 0.5f));

        eraserSizeUnder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Size-under progress is passed through without scaling.
                eraseView.setSizeUnder(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        eraserStrokeSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is raised to 1, so the eraser never gets zero size. For example,
                // progress 0 gives an indicator radius of 1 and an eraser radius of 2.
                if (progress <= 0) progress = 1;
                RadiusIndicator rInd = dialogLayout.findViewById(R.id.erase_radius_ind);
                rInd.setRadius(progress);
                eraseView.setCurrentEraserRadius(progress * 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        eraserBlurSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Blur goes to both the erase view and the indicator without scaling, so they stay
                // in step.
                eraseView.setCurrStrokeBlur(progress);
                RadiusIndicator indicator = dialogLayout.findViewById(R.id.erase_radius_ind);
                indicator.setBlur(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        eraserButton = dialogLayout.findViewById(R.id.erase_erase);
        selectButton = dialogLayout.findViewById(R.id.erase_sel);

        selDelL.setOnClickListener(this);

        selTypeFree.setOnClickListener(this);
        selTypeSquare.setOnClickListener(this);
        selTypeCircle.setOnClickListener(this);

        eraserButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        remSelectionButton.setOnClickListener(this);
        remInvertButton.setOnClickListener(this);

        this.undoButton.setOnClickListener(this);
        // A long press offers a full reset behind a yes/no confirmation; a short press undoes one
        // step through onClick.
        this.undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogLayout.getContext());
                builder.setMessage(R.string.reset_image);
                builder.setNegativeButton(android.R.string.no, null);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eraseView.undoAll();
                    }
                });
                builder.show();
                return true;
            }
        });

        eraserButton.setSelected(true);

        // Masks are set after the OnMaskChange listener exists, so the view has its callbacks in
        // place before it receives them.
        eraseView.setMasks(masks);

        // Initiating preview view
        previewerView = dialogLayout.findViewById(R.id.erase_content);
        // The previewer from the layout receives update and disable calls from the erase view,
        // which drive its magnifier.
        eraseView.setPreviewListener(previewerView);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; ids not listed here fall through and are ignored.
        switch (view.getId()) {
            case R.id.erase_bmp_undo:
                eraseView.undoOp();
                break;

            case R.id.erase_erase:
                // Nothing happens when erase mode is already active, so repeated taps leave the
                // panels and buttons unchanged.
                if (eraseView.currEraserMode != ImageEraseView.EraserMode.erase) {
                    eraserButton.setSelected(true);
                    selectButton.setSelected(false);

                    eraseView.setMode(ImageEraseView.EraserMode.erase);

                    SelectMode_Panel.setVisibility(View.GONE);

                    EraseMode_Panel1.setVisibility(View.VISIBLE);
                    if (EraseMode_Panel2 != null) EraseMode_Panel2.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.erase_sel:
                if (eraseView.currEraserMode != ImageEraseView.EraserMode.select) {
                    eraserButton.setSelected(false);
                    selectButton.setSelected(true);

                    // Entering select mode marks free-hand as the chosen shape on the buttons.
                    selTypeFree.setSelected(true);
                    selTypeSquare.setSelected(false);
                    selTypeCircle.setSelected(false);

                    eraseView.setMode(ImageEraseView.EraserMode.select);

                    SelectMode_Panel.setVisibility(View.VISIBLE);

                    EraseMode_Panel1.setVisibility(View.GONE);
                    if (EraseMode_Panel2 != null) EraseMode_Panel2.setVisibility(View.GONE);
                }
                break;

            case R.id.sel_remove_selection:
                // The flag is false for the remove button and true for the invert button.
                eraseView.removeFreeSelection(false);
                break;

            case R.id.sel_remove_invert:
                eraseView.removeFreeSelection(true);
                break;

            case R.id.sel_type_free:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.free);
                break;

            case R.id.sel_type_square:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.square);
                break;

            case R.id.sel_type_circle:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.circle);
                break;

            case R.id.sel_free_delL:
                eraseView.delLastFreeSelection();
                break;
        }
    }

    @Override
    public void onStart() {
        // Each time the dialog starts, this stretches the window to the whole screen and sets the
        // fullscreen flag; getWindow is checked for null first.
        super.onStart();

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Callback that receives the masks when OK is pressed.
     */
    public interface EraseBitmapInterface {
        void OnDoneErase(BmpPathMasks maskPaths);
    }
}
