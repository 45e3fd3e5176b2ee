/*
 * A full-screen crop dialog for one image source. Once the preview view has been laid out, it
 * decodes a downsampled bitmap sized to that view and gives it to the preview, which owns the crop
 * rectangle, rotation, flip and circle state. The rotate, flip, circle, lock, maximize and
 * preset-aspect buttons change that preview state, and each toggle button mirrors the preview's
 * flag through its selected state. The preview reports the crop size in percent, and the dialog
 * converts it to source pixels for the size indicator. On OK, the preview's bounds and flags go to
 * the registered listener, and the dialog then closes.
 */
package jalsaro.pixellab.Image;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ZoomWidget;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.controls.widgets.ZoomButton;
import jalsaro.pixellab.controls.widgets.aspectButton;

import com.crashlytics.android.Crashlytics;

public class ImageCropperDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Width and height in source pixels of the current crop, recomputed on every preview size
     * callback; cropDone receives this same array rather than a copy, so it holds whatever the
     * last callback wrote.
     */
    int[] actualImSizeCropped = new int[2];

    ZoomButton zoomButton;
    private Bitmap image;

    AppCompatCheckBox useNewDims;
    private ZoomWidget zoomWidget;
    private TextView sizeIndicator;

    private View dialogLayout;
    private ImageCropPreview imagePreview;
    private LinearLayout aspectButtonsHolder;
    private LinearLayout.LayoutParams lParamsAspectButtons;
    private ImageButton rotateCWButton, rotateCCWButton, flipHButton,flipVButton,
            okButton, cancelButton, maximizeButton, lockButton, circleButton;
    /**
     * Full source dimensions read in loadImage; it stays null when the source is invalid or of
     * another type, and while null the size indicator is never updated.
     */
    int[] actualImSize;

    public interface OnCropEventListener {
        void cropDone(RectF bounds, int rotation, boolean circularCrop, boolean flipH,
                      boolean flipV, int[] actualImSizeCropped);
    }

    OnCropEventListener cropListener = null;

    public ImageCropperDialog(Context context, final ImageSource source,final RectF portion,
                              final int rotation, boolean circular, final boolean useExisitngPortion,
                              boolean flipH,boolean flipV, boolean showSizeInfo)  {
        super(context);
        final ImageCropperDialog dialog = this;
        dialogLayout = getLayoutInflater().inflate(R.layout.image_cropper_dialog, null);
        this.setView(dialogLayout);
        imagePreview = dialogLayout.findViewById(R.id.cropper_preview);
        // Posted so it runs after layout, when the preview's width and height are known and can
        // bound the decode size; read any earlier, both could still be 0.
        imagePreview.post(new Runnable() {
            @Override
            public void run() {
                loadImage(source, imagePreview.getWidth(), imagePreview.getHeight());
                if (image != null) {
                    // Without an existing portion the crop starts as the whole image, 0 to 100
                    // percent on each axis.
                    imagePreview.setImage(image, useExisitngPortion ? portion : new RectF(0, 0, 100, 100), rotation, circular, flipH, flipV);
                }
            }
        });
        rotateCWButton = dialogLayout.findViewById(R.id.crop_rot_cw);
        rotateCWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.rotateImg(true);
            }
        });
        rotateCCWButton = dialogLayout.findViewById(R.id.crop_rot_ccw);
        rotateCCWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.rotateImg(false);
            }
        });
        okButton = dialogLayout.findViewById(R.id.crop_ok);
        lockButton = dialogLayout.findViewById(R.id.crop_lock);
        circleButton = dialogLayout.findViewById(R.id.crop_circle);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the preview's lock first, then reads the result back, so the button always
                // shows the preview's real state.
                imagePreview.toggleLockAspect(!imagePreview.lockAspect);
                lockButton.setSelected(imagePreview.lockAspect);
            }
        });
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.circularCrop = !imagePreview.circularCrop;
                imagePreview.invalidate();
                circleButton.setSelected(imagePreview.circularCrop);
            }
        });
        circleButton.setSelected(circular);
        cancelButton = dialogLayout.findViewById(R.id.crop_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        maximizeButton = dialogLayout.findViewById(R.id.crop_all);
        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.maximize();
            }
        });

        flipHButton = dialogLayout.findViewById(R.id.crop_flip_h);
        flipVButton = dialogLayout.findViewById(R.id.crop_flip_v);

        flipHButton.setSelected(flipH);
        flipVButton.setSelected(flipV);

        flipHButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.flipH = !imagePreview.flipH;
                imagePreview.invalidate();
                flipHButton.setSelected(imagePreview.flipH);
            }
        });
        flipVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.flipV = !imagePreview.flipV;
                imagePreview.invalidate();
                flipVButton.setSelected(imagePreview.flipV);
            }
        });
        aspectButtonsHolder = dialogLayout.findViewById(R.id.aspect_buttons_holder);
        // A single 40dp-square LayoutParams with 2dp margins, shared by every button that
        // addAspect adds.
        lParamsAspectButtons = new LinearLayout.LayoutParams(commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(40));
        int margin = commonFuncs.dpToPxInt(2);
        lParamsAspectButtons.topMargin = lParamsAspectButtons.leftMargin =
                lParamsAspectButtons.bottomMargin = lParamsAspectButtons.rightMargin = margin;

        // Each preset makes a button whose clicks come back to this dialog's onClick, which
        // applies that ratio and locks it.
        addAspect(1, 1);
        addAspect(16,9);
        addAspect(4,3);
        addAspect(3, 2);
        addAspect(9, 16);
        addAspect(3, 4);
        addAspect(2, 3);
        addAspect(4, 6);
        addAspect(6, 8);
        sizeIndicator = dialogLayout.findViewById(R.id.newsize_indicator);
        // The preview reports the crop as percentages of its displayed image; when aspectSwapped
        // is set, percentW is measured against the source height. For a 4000x3000 source at 50% by
        // 50%, this gives 2000x1500 when not swapped and 1500x2000 when swapped; the int cast
        // truncates fractions.
        imagePreview.setListener((percentW, percentH, aspectSwapped) -> {
            if (actualImSize != null) {
                actualImSizeCropped[0] = (int) (percentW / 100f * actualImSize[aspectSwapped ? 1 : 0]);
                actualImSizeCropped[1] = (int) (percentH / 100f * actualImSize[!aspectSwapped ? 1 : 0]);
                sizeIndicator.setText(actualImSizeCropped[0] + "x" + actualImSizeCropped[1]);
            }
        });
        zoomWidget = dialogLayout.findViewById(R.id.cropper_zoomWidget);
        zoomWidget.setChild(imagePreview);
        imagePreview.setZoomWidget(zoomWidget);
        zoomButton = dialogLayout.findViewById(R.id.cropper_zoomButton);
        // Lets the zoom widget notify the zoom button whenever the zoom changes.
        zoomWidget.setNotifyOnChange(zoomButton);
        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean isZooming) {
                zoomWidget.toggleZoom(isZooming);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });
        useNewDims = dialogLayout.findViewById(R.id.cropper_use_newdims);

        // With size info off, both the pixel readout and the checkbox that would pass it to
        // cropDone are hidden.
        if(!showSizeInfo) {
            sizeIndicator.setVisibility(View.GONE);
            useNewDims.setVisibility(View.GONE);
        }

        // The result is reported only when a listener is set and the bounds are non-null with
        // positive width and height; the dialog is dismissed in every case, so an empty crop
        // closes without a callback.
        okButton.setOnClickListener(view -> {
            if (cropListener != null) {
                final RectF bounds = imagePreview.getCropBounds();
                if (bounds != null && bounds.width() > 0 && bounds.height() > 0) {
                    cropListener.cropDone(bounds, imagePreview.getImageRotation(), imagePreview.circularCrop,
                            imagePreview.flipH, imagePreview.flipV,
                            useNewDims.isChecked() ? actualImSizeCropped : null);
                }
            }
            dismiss();
        });

    }

    /**
     * Handles clicks from the aspect preset buttons only; any other view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof aspectButton) {
            aspectButton acb = (aspectButton) view;
            if (imagePreview != null) {
                imagePreview.setAspectAndLock(acb.aspectX, acb.aspectY);
                lockButton.setSelected(imagePreview.lockAspect);
            }
        }
    }

    /**
     * The call is queued on the preview's message queue behind the constructor's load runnable, so
     * the ratio applies after setImage; the lock button is marked selected at once, before the
     * queued call runs.
     */
    public void setAspectAndLock(final int x, final int y) {
        if (imagePreview != null) {
            imagePreview.post(new Runnable() {
                @Override
                public void run() {
                    imagePreview.setAspectAndLock(x, y);
                }
            });
            lockButton.setSelected(true);
        }
    }

    /**
     * Queued the same way as setAspectAndLock; the button reflects the requested state
     * immediately.
     */
    public void lockAspect(final boolean toggle) {
        if (imagePreview != null) {
            imagePreview.post(new Runnable() {
                @Override
                public void run() {
                    imagePreview.toggleLockAspect(toggle);
                }
            });
            lockButton.setSelected(toggle);
        }
    }

    public void setCircularSupported(boolean enabled) {
        circleButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setCropListener(OnCropEventListener cropListener) {
        this.cropListener = cropListener;
    }

    /**
     * Builds one preset button for the ratio x:y and appends it to the holder using the shared
     * layout params.
     */
    private void addAspect(int x, int y) {
        aspectButton aspB = new aspectButton(dialogLayout.getContext(), x, y, this);
        aspB.setBackgroundDrawable(dialogLayout.getResources().getDrawable(R.drawable.crop_button));
        aspectButtonsHolder.addView(aspB, lParamsAspectButtons);
    }

    /**
     * The window is resized and made fullscreen after super.onCreate; the null check skips this
     * when no window exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getWindow() != null) {
            this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Decodes the source with a sample size from getInSampleSize, using the full dimensions and
     * the preview's size as limits. An invalid source returns early and leaves image null, so the
     * posted runnable skips setImage. Any exception is logged to Crashlytics, shown as a toast and
     * closes the dialog.
     */
    void loadImage(ImageSource source, int maxW, int maxH) {
        try {
            if(!source.checkValid()) return;
            if (source.getSourceType() == ImageSource.SourceType.local_file) {
                actualImSize = commonFuncs.getDimensionsFromPath(source.getPath());
                int sample = commonFuncs.getInSampleSize(actualImSize[0], actualImSize[1], maxW, maxH);
                image = commonFuncs.getBitmapFromPath(source.getPath(), sample);
            } else if (source.getSourceType() == ImageSource.SourceType.assets) {
                String path = source.getPath();
                // For an asset folder, the first listed file is used; an empty folder makes
                // files_list[0] throw, and the catch below handles it.
                if (source.isAssetFolder()) {
                    String[] files_list = getContext().getAssets().list(source.getPath());
                    path += "/" + files_list[0];
                }
                actualImSize = commonFuncs.getDimensionsFromAssets(path, dialogLayout.getContext());
                int sample = commonFuncs.getInSampleSize(actualImSize[0], actualImSize[1], maxW, maxH);
                image = commonFuncs.loadBitmapFromAsset(dialogLayout.getContext(), path, sample);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Toast.makeText(dialogLayout.getContext(), "Error loading image", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

}
