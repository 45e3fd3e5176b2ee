/*
 * Builds the export dialog, which collects output pixel dimensions and an image format and exposes
 * the gallery, share and social-media buttons for the caller to wire up. The quality spinner
 * either fills the width and height fields from a preset, scaled to keep the source
 * width-to-height ratio, or reveals the custom-dimension panel for manual entry. Callers read
 * widthVal, heightVal and getSelectedFormat when a button is clicked. For non-premium users an ad
 * banner is requested and shown only after it loads.
 */
package jalsaro.pixellab;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class export_image_dialog extends AlertDialog {

    /**
     * Field initializers run after super(context) returns, so the inflater is available here. The
     * layout therefore exists before the constructor body uses it.
     */
    View dialogLayout = getLayoutInflater().inflate(R.layout.save_dialog, null);
    public EditText widthVal;
    public EditText heightVal;
    LinearLayout customDims;
    public Button gallerySaveButton, shareButton;
    Spinner format, quality;
    /**
     * width and height are the source size and serve only for the ratio. The current custom values
     * are shown only when useCustomDims is true.
     */
    public export_image_dialog(Context context,final int width,final int height,boolean useCustomDims,int currentCustomWidth,int currentCustomHeight,boolean is_png) {
        super(context);
        super.setView(dialogLayout, 0, 0, 0, 0);
        AdView mAdView = dialogLayout.findViewById(R.id.admob_banner_save);
        // Hidden up front so an empty banner takes no space. The listener below reveals it only
        // once an ad has loaded.
        mAdView.setVisibility(View.GONE);
        if (!appDefault.isPremium) {
            mAdView.loadAd(new AdRequest.Builder().build());
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    dialogLayout.findViewById(R.id.admob_banner_save).setVisibility(View.VISIBLE);
                }
            });
        }
        customDims = dialogLayout.findViewById(R.id.dimensions_panel);
        widthVal = dialogLayout.findViewById(R.id.width_val);
        heightVal = dialogLayout.findViewById(R.id.height_val);
        format=dialogLayout.findViewById(R.id.formatSpinner);
        // Format spinner position 1 stands for PNG, matching getSelectedFormat.
        if(is_png)
        format.setSelection(1);
        quality=dialogLayout.findViewById(R.id.qualiySpinner);
        quality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every preset position writes a new width and height into the fields and hides
                // the custom panel. Position 1 only shows the panel and keeps whatever numbers are
                // already in the fields.
                switch (position) {
                    case 0:
                        applyRes(appDefault.DIM_PRESET_DEFAULT, width, height);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 1:
                        customDims.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        applyRes(appDefault.DIM_PRESET_LOW, width, height);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 3:
                        applyRes(appDefault.DIM_PRESET_DEFAULT, width, height);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 4:
                        applyRes(appDefault.DIM_PRESET_HIGH, width, height);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 5:
                        applyRes(appDefault.DIM_PRESET_VERY_HIGH, width, height);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 6:
                        applyRes(appDefault.DIM_PRESET_ULTRA, width, height);
                        customDims.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Without custom dimensions the fields start at the default preset. Otherwise the saved
        // custom size is written first and the spinner is set to position 1, which leaves those
        // values as they are.
        if (!useCustomDims) {
            applyRes(appDefault.DIM_PRESET_DEFAULT, width, height);
        } else {
            setDims(currentCustomWidth, currentCustomHeight);
            customDims.setVisibility(View.VISIBLE);
            quality.setSelection(1);
        }
        gallerySaveButton = dialogLayout.findViewById(R.id.saveToGallery);
        shareButton = dialogLayout.findViewById(R.id.saveShare);
    }

    public void setOnGalleryButtonClicked(View.OnClickListener onGalleryButtonClicked) {
        gallerySaveButton.setOnClickListener(onGalleryButtonClicked);
    }
    public void setOnSocialMediaShare(View.OnClickListener onSocialMediaShareButtonClicked){
        // Attaches one listener to each ImageButton child of the holder and skips other child
        // types. The handler can tell the targets apart by the view it receives.
        final LinearLayout parent = dialogLayout.findViewById(R.id.share_buttons_holder);
        for(int index=0;index<=parent.getChildCount();index++){
            View tempView=parent.getChildAt(index);
            if(tempView instanceof ImageButton)
                tempView.setOnClickListener(onSocialMediaShareButtonClicked);
        }
    }

    public void setOnShareButtonClicked(View.OnClickListener onShareButtonClicked) {
        shareButton.setOnClickListener(onShareButtonClicked);
    }


    private void setDims(int width, int height) {
        widthVal.setText(width + "");
        heightVal.setText(height + "");
    }

    /**
     * Sets the longer source side to res and scales the other side by the same factor, truncating.
     * For w=1920, h=1080 and res=1280, height = 1080 * (1280/1920) = 720. A square source takes
     * the first branch.
     */
    private void applyRes(int res, int w, int h) {
        if (w >= h) {
            int width = res;
            // The division is done in float so the ratio is not truncated to zero before the
            // multiply.
            int height = (int) (h * (width / ((float) w)));
            widthVal.setText(width + "");
            heightVal.setText(height + "");
        } else {
            int height = res;
            int width = (int) (w * (height / ((float) h)));
            widthVal.setText(width + "");
            heightVal.setText(height + "");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // Full width but only as tall as its content, unlike the full-screen color dialog.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public Bitmap.CompressFormat getSelectedFormat() {
        // Any position other than 1 exports as JPEG.
        return (format.getSelectedItemPosition() ==1) ? Bitmap.CompressFormat.PNG :Bitmap.CompressFormat.JPEG;
    }
}
