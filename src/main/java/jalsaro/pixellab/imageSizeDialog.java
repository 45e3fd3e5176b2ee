/*
 * Lets the user set a new image width and height, either typed in or taken from a spinner of fixed
 * presets, while showing the reduced aspect ratio as they change. Text watchers parse typed text
 * into currWidth and currHeight and refresh the ratio label. Presets go through setSize, whose
 * text updates pass through those same watchers. OK hands the current width, height and keep-crop
 * switch state to the listener. The keep-crop row is visible only when the dialog is built for
 * multiple usage.
 */
package jalsaro.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class imageSizeDialog extends AlertDialog {
    /**
     * May be null; OK then reports nothing.
     */
    imageSizeListener listener = null;
    Spinner preset_spinner;
    int currWidth = 1;
    int currHeight = 1;
    /**
     * Hold the ratio reduced by gcd; updateAspect refreshes them after every size change.
     */
    int aspectX = 1;
    int aspectY = 1;
    View dialogLayout = getLayoutInflater().inflate(R.layout.image_size_dialog, null);
    SwitchCompat keepCropSwitch;
    private final TextView text_aspect_info;
    private final EditText edit_image_width;
    private final EditText edit_image_height;

    protected imageSizeDialog(final Context context, boolean multipleUsage, int width, int height, imageSizeListener listener) {
        super(context);
        super.setView(dialogLayout);
        this.listener = listener;
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
        currWidth = width;
        currHeight = height;
        preset_spinner = ((Spinner) dialogLayout.findViewById(R.id.aspectSpinner));
        text_aspect_info = ((TextView) dialogLayout.findViewById(R.id.image_size_aspect));
        edit_image_width = ((EditText) dialogLayout.findViewById(R.id.image_size_width));
        edit_image_height = ((EditText) dialogLayout.findViewById(R.id.image_size_height));
        aspectX = currWidth;
        aspectY = currHeight;
        updateAspect();
        // Runs before the text watchers are attached, so filling the initial text does not go
        // through commitValue.
        updateTextFieldsVal();
        preset_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                applyPreset(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        edit_image_width.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The field's text is not rewritten. After clearing the field, currWidth becomes
                // 100 while the field stays empty.
                currWidth = commitValue(editable);
                updateAspect();
            }
        });
        edit_image_height.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                currHeight = commitValue(editable);
                updateAspect();
            }
        });
        keepCropSwitch = dialogLayout.findViewById(R.id.keep_crop);
        dialogLayout.findViewById(R.id.keep_crop_holder).setVisibility(multipleUsage ? View.VISIBLE : View.GONE);

    }

    /**
     * ensures entered values are not invalid
     *
     * @param editable value entered in textfield
     * @return valid value
     */
    int commitValue(Editable editable) {
        // Empty, non-numeric or out-of-int-range text falls back to 100, and anything below 1
        // becomes 1. So "" and "abc" give 100, while "0" and "-5" give 1.
        if (editable == null)
            return 100;
        int val = 100;
        try {
            val = Integer.parseInt(editable.toString());
        } catch (Exception e) {
        }
        return Math.max(1, val);
    }

    void updateTextFieldsVal() {
        edit_image_width.setText(String.valueOf(currWidth));
        edit_image_height.setText(String.valueOf(currHeight));
        // Moves the cursor to the end of each field so further typing appends.
        edit_image_height.setSelection(edit_image_height.getText().length());
        edit_image_width.setSelection(edit_image_width.getText().length());
    }

    /**
     * Also updates the fields. Once the watchers are attached, each setText reparses its value
     * into currWidth or currHeight, which ends with the same numbers.
     */
    void setSize(int x, int y) {
        currWidth = x;
        currHeight = y;
        edit_image_width.setText(String.valueOf(x));
        edit_image_height.setText(String.valueOf(y));
        edit_image_height.setSelection(edit_image_height.getText().length());
        edit_image_width.setSelection(edit_image_width.getText().length());
        updateAspect();
    }

    private void applyPreset(int which) {
        // Starts from the current size, so position 0 and any unlisted position keep it.
        int newWidth = currWidth, newHeight = currHeight;
        switch (which) {
            case 0:
                break;
            case 1:
            case 2:
                //square;
                newHeight = newWidth = 1024;
                break;
            case 3:
                newWidth = 2560;
                newHeight = 1440;
                break;
            case 4:
                //720p
                newWidth = 1280;
                newHeight = 720;
                break;
            case 5:
                newWidth = 981;
                newHeight = 363;
                break;
            case 6:
                newWidth = 2120;
                newHeight = 1192;
                break;
            case 7:
                newWidth = 1500;
                newHeight = 500;
                break;

        }
        // setSize runs only when the preset differs, so picking the current size makes no text
        // updates.
        if (!(newWidth == currWidth && newHeight == currHeight)) {
            setSize(newWidth, newHeight);
        }
    }

    void updateAspect() {
        // For example, 1280x720 reduces by gcd 80 to 16:9. The trace is 1280%720=560, 720%560=160,
        // 560%160=80, 160%80=0.
        int res[] = asFraction(currWidth, currHeight);
        aspectX = res[0];
        aspectY = res[1];
        String aspect = aspectX + ":" + aspectY;
        text_aspect_info.setText(aspect);
    }

    public static long gcd(long a, long b) {
        // Euclid's algorithm: gcd(1920,1080) goes to (1080,840), (840,240), (240,120), (120,0) and
        // returns 120.
        return b == 0 ? a : gcd(b, a % b);
    }

    /**
     * Divides both values by their gcd and narrows to int. For positive int arguments the
     * quotients never exceed the inputs, so the cast loses nothing.
     */
    public static int[] asFraction(long a, long b) {
        long c = gcd(a, b);
        return new int[]{(int) (a / c), (int) (b / c)};
    }

    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_POSITIVE:
                    // keepCropSwitch is read even when its row is hidden; it then reports whatever
                    // state it already has.
                    if (listener != null)
                        listener.onSizePicked(currWidth, currHeight, keepCropSwitch.isChecked());
                    break;

                case BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The fullscreen flag is set before super.onCreate. A failure is only logged and the
            // dialog still opens.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    public interface imageSizeListener {
        /**
         * keepCrop is the switch state at the moment OK was pressed.
         */
        void onSizePicked(int x, int y, boolean keepCrop);
    }
}
