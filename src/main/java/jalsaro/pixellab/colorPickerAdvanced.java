/*
 * A dialog that lets the user set a color through three decimal channel fields and a hex field,
 * kept in step with each other and with a preview swatch. The int fields currRedVal, currGreenVal
 * and currBlueVal hold the working color; each channel watcher clamps its text to 0–255, stores it
 * and rewrites the hex field, while hex edits only take effect when the accept button is tapped.
 * The justifiedEdit flag tells the hex watcher whether a change came from code or from typing.
 * Pressing OK reports the opaque color built from the three channels to the listener.
 */
package jalsaro.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import jalsaro.pixellab.controls.widgets.colorButton;

/**
 * A dialog which allows the user to enter a color as RGB values or as hex.
 *
 */
public class colorPickerAdvanced extends AlertDialog {
    /**
     * Set just before code rewrites the hex field, so the hex watcher can tell that change apart
     * from typing; the watcher clears it on the next text change.
     */
    boolean justifiedEdit = false;
    /**
     * Working channel values, each kept in 0–255; getCurrentColor and the preview swatch are built
     * from these, not from the field texts.
     */
    int currRedVal = 0, currGreenVal = 0, currBlueVal = 0;
    /**
     * The callback used to indicate the user has selected a new color.
     */
    private final ColorPickedListener onColorSelectedListener;
    View dialogLayout;
    /**
     * Cancel dismisses explicitly; OK hands getCurrentColor() to the listener, and AlertDialog
     * closes itself after a button click.
     */
    private android.content.DialogInterface.OnClickListener onClickListener =
            new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The reported color always has alpha 255, since Color.rgb builds it
                            // from the three channels only.
                            int selected = getCurrentColor();
                            onColorSelectedListener.colorPicked(selected);
                    }
                }
            };


    EditText hexValue, rValue, gValue, bValue;
    colorButton newColorButton;
    ImageButton acceptHex;

    /**
     * Watchers are attached before setRGBFields runs, which is harmless because setRGBFields
     * stores the channels before setting texts. The preview button must exist before the final
     * updateHexField call, which paints it.
     */
    protected colorPickerAdvanced(Context context, int currentColor, ColorPickedListener onColorSelectedListener) {
        super(context);
        this.onColorSelectedListener = onColorSelectedListener;
        dialogLayout = getLayoutInflater().inflate(R.layout.color_picker_advanced, null);
        setView(dialogLayout);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);

        rValue = dialogLayout.findViewById(R.id.rValue);
        gValue = dialogLayout.findViewById(R.id.gValue);
        bValue = dialogLayout.findViewById(R.id.bValue);
        hexValue = dialogLayout.findViewById(R.id.hexVal);

        acceptHex = dialogLayout.findViewById(R.id.acceptHex);

        rValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // commitEditTextValue may rewrite an out-of-range text, firing this watcher again
                // with the clamped value; the inequality check lets only one pass update the hex
                // field. Typing 300 stores 255, and the hex red pair becomes FF.
                int newVal = commitEditTextValue(rValue);
                if (currRedVal != newVal) {
                    currRedVal = newVal;
                    updateHexField();
                }
            }
        });
        gValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same flow as the red watcher, for green.
                int newVal = commitEditTextValue(gValue);
                if (currGreenVal != newVal) {
                    currGreenVal = newVal;
                    updateHexField();
                }
            }
        });
        bValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same flow as the red watcher, for blue.
                int newVal = commitEditTextValue(bValue);
                if (currBlueVal != newVal) {
                    currBlueVal = newVal;
                    updateHexField();
                }
            }
        });

        hexValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only typing shows the accept button; a setText from updateHexField arrives with
                // justifiedEdit set, which is consumed here.
                if (!justifiedEdit)
                    acceptHex.setVisibility(View.VISIBLE);
                else
                    justifiedEdit = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        acceptHex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rgb = hexValue.getText().toString();
                int c = 0;
                try {
                    // Color.parseColor needs a leading '#', so one is added when missing; "ff8800"
                    // becomes "#ff8800", giving red 255, green 136, blue 0.
                    c = Color.parseColor(rgb.startsWith("#") ? rgb : "#" + rgb);
                } catch (IllegalArgumentException iae) {
                    //failed	
                    c = getCurrentColor();
                    Toast.makeText(getContext(), R.string.invalid_color, Toast.LENGTH_SHORT).show();
                }
                // Channels are stored first so updateHexField paints the preview from the new
                // values; alpha digits in an eight-digit entry are dropped.
                setRGBFields(c);
                acceptHex.setVisibility(View.GONE);
                updateHexField(c);
            }
        });
        LinearLayout previewLayout = dialogLayout.findViewById(R.id.color_preview_layout);
        // The swatch is a 40 dp square with 3 dp margins on every side, inserted at index 0 ahead
        // of the layout's other children.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(dpToPixels(40), dpToPixels(40));
        int padding = dpToPixels(3);
        parms.rightMargin = padding;
        parms.leftMargin = padding;
        parms.topMargin = padding;
        parms.bottomMargin = padding;
        parms.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        newColorButton = new colorButton(dialogLayout.getContext(), 1, currentColor, null, false);
        previewLayout.addView(newColorButton, 0, parms);

        setRGBFields(currentColor);
        updateHexField(currentColor); //changes new color including Hex box.

    }

    private void updateHexField(int c) {
        justifiedEdit = true;
        String hexVal = null;
        try {
            // Masks off alpha and zero-pads to six uppercase hex digits; 0xFF00FF00 becomes
            // "00FF00" and 0x0000000A becomes "00000A".
            hexVal = String.format("%06X", (0xFFFFFF & c));
        } catch (Exception e) {
        }
        if (null != hexVal) {
            hexValue.setText(hexVal);
            hexValue.setSelection(hexValue.getText().length());
        }

        // The swatch uses the stored channels rather than c, so callers set those first; in each
        // call shown, c's red, green and blue already match them.
        newColorButton.setDisplayColor(Color.rgb(currRedVal, currGreenVal, currBlueVal));
    }

    // helper to convert dp value to pixels:
    int dpToPixels(int dp) {
        // Converts using the screen density and truncates; 40 dp at a density of 2.0 gives 80 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, dialogLayout.getResources().getDisplayMetrics());
    }

    void updateHexField() {
        updateHexField(getCurrentColor());
    }


    /**
     * Stores all three channels before any setText, so each watcher finds its parsed value
     * unchanged and skips the hex update; the caller refreshes the hex field once afterwards.
     */
    void setRGBFields(int newColor) {
        currRedVal = Color.red(newColor);
        currGreenVal = Color.green(newColor);
        currBlueVal = Color.blue(newColor);
        gValue.setText(String.valueOf(currGreenVal));
        bValue.setText(String.valueOf(currBlueVal));
        rValue.setText(String.valueOf(currRedVal));
    }

    /**
     * Returns the field's value clamped to 0–255, rewriting the text when it is out of range or
     * not a number: "-5" and "abc" or an empty field become 0, "999" becomes 255. A null field or
     * text yields 0 with nothing rewritten.
     */
    int commitEditTextValue(EditText edit) {
        if (edit != null && edit.getText() != null) {
            int val = 0;
            boolean valid = true;
            try {
                val = Integer.parseInt(edit.getText().toString());
            } catch (Exception e) {
                valid = false;
            }
            if (!valid || (val < 0 || val > 255)) {
                // An unparsable text leaves val at 0, which passes both clamps unchanged.
                val = Math.min(val, 255);
                val = Math.max(val, 0);
                edit.setText(String.valueOf(val));
                // Puts the cursor after the corrected value so further typing appends to it.
                edit.setSelection(edit.getText().length());
            }
            return val;
        }
        return 0;
    }

    /**
     * Returns the currently selected color
     *
     * @return the int value for the currently selected color, in pixel format.
     */
    private int getCurrentColor() {
        return Color.rgb(
                currRedVal, currGreenVal, currBlueVal);
    }

    /**
     * The interface that must be implemented by owners of this widget in order
     * to receive notifications when a new color has been selected.
     */
    public interface ColorPickedListener {
        /**
         * Called when the user confirms the selected color.
         *
         * @param color int containing the pixel representation of the selected color
         */
        void colorPicked(int color);
    }


}
