/*
 * Shows a full-screen dialog for choosing an ARGB color. It starts from the caller's color and
 * reports the result to the listener when OK is pressed. The central ColorPicker view is the
 * single holder of the current color. The saturation, value and alpha sliders, the
 * pick-from-background dialog and the advanced dialog all write into it. Its change listener then
 * pushes the result back to every slider, the preview swatch and the hex/ARGB text, so each
 * display is updated from one place.
 */
package jalsaro.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsaro.pixellab.controls.widgets.PickFromBgDialog;
import jalsaro.pixellab.controls.widgets.colorButton;

public class colorPickerDialog extends AlertDialog {
    /**
     * Receives the final color only from the OK button; cancel never calls it.
     */
    private final OnColorSelectedListener onColorSelectedListener;
    View dialogLayout;
    private ColorPicker colorPickerView;

    public colorPickerDialog(Context context, int color, OnColorSelectedListener colorSelectedListener) {
        super(context);
        onColorSelectedListener = colorSelectedListener;
        // Inflated first because dpToPixels and every findViewById below read from this layout.
        dialogLayout = getLayoutInflater().inflate(R.layout.color_picker_layout, null);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
        super.setView(dialogLayout);

        colorPickerView = dialogLayout.findViewById(R.id.color_picker_view);
        // Alpha is passed separately, taken from the top byte of the same int, so a translucent
        // starting color keeps its transparency.
        colorPickerView.setColor(color, Color.alpha( color));
        LinearLayout colorPicker_layout = dialogLayout.findViewById(R.id.colorPicker_layout);
        int size = dpToPixels(40);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(dpToPixels(3), dpToPixels(3), dpToPixels(3), dpToPixels(3));
        // The preview swatch goes in at index 0 so it sits first in the row. It shows the starting
        // color until colorChange updates it.
        final colorButton newColorButton = new colorButton(dialogLayout.getContext(), 1, color, null, false);
        colorPicker_layout.addView(newColorButton, 0, params);
        final TextView textInfo = dialogLayout.findViewById(R.id.color_info_text);
        textInfo.setText(describeColor(color));

        final ColorPickerSlider saturationControl = dialogLayout.findViewById(R.id.saturation_control);
        saturationControl.initialize(color, 1);
        saturationControl.setColorListener(new ColorPickerSlider.colorSliderEvent() {
            @Override
            public void onColorChanged(float color) {
                // Each slider writes only its own channel into the picker. The picker's change
                // listener then brings the other sliders in line.
                colorPickerView.setSaturation(color);
            }
        });

        final ColorPickerSlider valueControl = dialogLayout.findViewById(R.id.value_control);
        valueControl.initialize(color, 2);
        valueControl.setColorListener(new ColorPickerSlider.colorSliderEvent() {
            @Override
            public void onColorChanged(float color) {
                colorPickerView.setValue(color);
            }
        });

        final ColorPickerSlider alphaControl = dialogLayout.findViewById(R.id.alpha_control);
        alphaControl.initialize(color, 3);
        alphaControl.setColorListener(new ColorPickerSlider.colorSliderEvent() {
            @Override
            public void onColorChanged(float color) {
                // The slider reports alpha as a float while the picker takes an int; a value of
                // 0.5 becomes 127 because the cast truncates 127.5.
                colorPickerView.setAlphaVal((int) (color * 255));
            }
        });

        dialogLayout.findViewById(R.id.pickFromBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PickFromBgDialog(dialogLayout.getContext(), new PickFromBgDialog.OnColorPickedBg() {
                    @Override
                    public void colorPicked(int pickedColor) {
                        // The background color's own alpha is carried over, as with the starting
                        // color.
                        colorPickerView.setColor(pickedColor, Color.alpha(pickedColor));
                    }
                }).show();
            }
        });

        colorPickerView.setOnColorChangedListener(new ColorPicker.ColorChangedListener() {
            @Override
            public void colorChange() {

                // Runs after any change to the picker, whether from the sliders, the background
                // picker or the advanced dialog. The sliders get alpha and HSV rather than the
                // packed int, while the swatch and text get the packed int.
                int col = colorPickerView.getColor();
                saturationControl.setColor(colorPickerView.getAlphaVal(), colorPickerView.getColorHSV());
                valueControl.setColor(colorPickerView.getAlphaVal(), colorPickerView.getColorHSV());
                alphaControl.setColor(colorPickerView.getAlphaVal(), colorPickerView.getColorHSV());
                newColorButton.setDisplayColor(col);
                textInfo.setText(describeColor(col));
            }
        });

        dialogLayout.findViewById(R.id.color_advanced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened with the current color. Its result replaces the picker's color, which in
                // turn fires colorChange.
                new colorPickerAdvanced(dialogLayout.getContext(), colorPickerView.getColor(), new colorPickerAdvanced.ColorPickedListener() {
                    @Override
                    public void colorPicked(int pickedColor) {
                        colorPickerView.setColor(pickedColor);
                    }
                }).show();
            }
        });
    }

    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_POSITIVE:
                    // The picker is read at click time, so the listener receives whatever the last
                    // slider or sub-dialog set.
                    int pickedColor = colorPickerView.getColor();
                    onColorSelectedListener.onColorSelected(pickedColor);
                    break;

                case BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Gives the RGB part as six hex digits, then the four channels in ARGB order. For 0x80FF0000
     * the text is "#FF0000 - (128,255,0,0)". If formatting throws, the text stays "error".
     */
    private String describeColor(int i) {
        String info = "error";
        try {
            // Masking with 0xFFFFFF drops the alpha byte, so the hex always has exactly six digits
            // even when the int is negative.
            info = String.format("#%06X", 0xFFFFFF & i) + " - (" + Color.alpha(i) + "," + Color.red(i) + "," + Color.green(i) + "," + Color.blue(i) + ")";
        } catch (Exception e) {
        }
        return info;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing is done after super.onStart and skipped when there is no window. The dialog then
        // fills the screen with the status bar hidden.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * Converts density-independent pixels with the display density and truncates; at density 2.0,
     * 40 dp gives 80 px. It needs dialogLayout to be inflated already.
     */
    int dpToPixels(int dp) {
        Resources r = dialogLayout.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }

}
