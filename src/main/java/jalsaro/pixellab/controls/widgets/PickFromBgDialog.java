/*
 * Full-screen dialog for picking a colour from the canvas background or a shape. It inflates the
 * from_bg_pick layout, puts the ImageShowPick inside a zoom widget driven by a zoom button, and
 * connects the image list so a chosen item appears in the picker. Each sampled colour updates a
 * small swatch in the toolbar; Done passes the picker's current colour to the caller's listener
 * and closes, while Cancel just closes.
 */
package jalsaro.pixellab.controls.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jalsaro.pixellab.R;
import jalsaro.pixellab.ZoomWidget;
import jalsaro.pixellab.commonFuncs;

public class PickFromBgDialog extends AlertDialog {
    View dialogLayout;
    ZoomWidget zoomWidget;
    ZoomButton zoomButton;
    ImageShowPick imgShow;
    OnColorPickedBg listener;
    /**
     * Mirrors the last colour reported by the picker; its white start value also seeds the swatch.
     */
    int currColor=Color.WHITE;

    public interface OnColorPickedBg{void colorPicked(int color);}

    public PickFromBgDialog(Context context,OnColorPickedBg listener)
    {
        super(context);
        this.listener=listener;

        dialogLayout = getLayoutInflater().inflate(R.layout.from_bg_pick, null);
        // Zero spacing so the inflated layout fills the dialog.
        setView(dialogLayout,0,0,0,0);

        zoomWidget = dialogLayout.findViewById(R.id.pickBgZoom);
        zoomButton = dialogLayout.findViewById(R.id.pickBgZoomButton);
        imgShow=dialogLayout.findViewById(R.id.colorPickerBg);

        zoomWidget.setChild(imgShow);
        // The zoom button is told about zoom changes so its state follows the widget.
        zoomWidget.setNotifyOnChange(zoomButton);

        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean flag) {
                zoomWidget.toggleZoom(flag);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });

        // Swatch of 35dp with 5dp margins appended to the toolbar and repainted on every sampled
        // colour.
        colorButton currColorIndicator = new colorButton(dialogLayout.getContext(), 1,currColor,null,false);
        LinearLayout.LayoutParams currParam = new LinearLayout.LayoutParams(commonFuncs.dpToPxInt(35)
                ,commonFuncs.dpToPxInt(35));
        currParam.rightMargin=currParam.leftMargin=currParam.topMargin=currParam.bottomMargin=commonFuncs.dpToPxInt(5);
        ((LinearLayout)dialogLayout.findViewById(R.id.pickFromBgToolBar)).addView(currColorIndicator,currParam);
        imgShow.setListener(new ImageShowPick.OnColorChange() {
            @Override
            public void colorChanged(int currColor) {
                PickFromBgDialog.this.currColor=currColor;
                currColorIndicator.setDisplayColor(currColor);
            }
        });

        dialogLayout.findViewById(R.id.pickBg_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the picker's own field, so the result is black if no colour was ever
                // sampled.
                if(listener!=null)listener.colorPicked(imgShow.currColor);
                dismiss();
            }
        });

        dialogLayout.findViewById(R.id.pickBg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((ImportedImageList)dialogLayout.findViewById(R.id.image_list))
                .setSelectListener(imgShow);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(getWindow()!=null) {
            // Done in onStart, once the window exists, to stretch the dialog over the whole screen
            // and hide the status bar.
            getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.MATCH_PARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
