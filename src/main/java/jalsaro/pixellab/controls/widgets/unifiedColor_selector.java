/*
 * Holds a type, a colour and a gradient, and shows either the single colour swatch or the
 * gradient's start and end swatches. Mode buttons and picker results go through choose, which
 * stores the values with setParamsQuietly and then calls the listener. Callers use
 * setParamsQuietly directly to display values without a callback. A colour picked for one swatch
 * changes only that part; the type and the other part stay as held.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jalsaro.pixellab.GradientMaker;
import jalsaro.pixellab.R;
import jalsaro.pixellab.colorPickerDialog;
import jalsaro.pixellab.commonFuncs;

/**
 * Chooses a colour or, when gradients are allowed, a two-colour gradient. Each swatch opens the
 * colour picker; every choice made here is reported to the listener, while setParamsQuietly only
 * shows the values it is given.
 */
public class unifiedColor_selector extends LinearLayout {
    public static final int TYPE_COLOR = 1;
    public static final int TYPE_GRADIENT = 2;

    public interface onColorChangeListener {
        void colorChanged(int type, int color, GradientMaker.GradientFill grad);
    }

    /**
     * The current type, TYPE_COLOR or TYPE_GRADIENT, and the single colour.
     */
    private int type, color;
    private GradientMaker.GradientFill gradient;
    private onColorChangeListener listener;
    private final Button colorMode, gradientMode;
    private final colorButton colorSwatch, startSwatch, endSwatch;

    public unifiedColor_selector(Context context, boolean gradientAllowed, int type, int color, GradientMaker.GradientFill gradient) {
        super(context);
        setOrientation(HORIZONTAL);
        int size = commonFuncs.dpToPxInt(40), margin = commonFuncs.dpToPxInt(4);
        colorMode = new Button(context);
        colorMode.setText(R.string.type_color);
        gradientMode = new Button(context);
        gradientMode.setText(R.string.type_gradient);
        // Swatches get no notify listener, so their display updates report nothing.
        colorSwatch = new colorButton(context, 1, color, null, false);
        startSwatch = new colorButton(context, 1, 0, null, false);
        endSwatch = new colorButton(context, 1, 0, null, false);
        // Without gradients the mode buttons are never added, though setParamsQuietly still
        // updates them.
        if (gradientAllowed) {
            addView(colorMode);
            addView(gradientMode);
        }
        for (View v : new View[]{colorSwatch, startSwatch, endSwatch}) {
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            addView(v, lp);
        }
        colorMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching mode keeps the held colour and gradient and reports them under the new
                // type.
                choose(TYPE_COLOR, unifiedColor_selector.this.color, unifiedColor_selector.this.gradient);
            }
        });
        gradientMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the held gradient even if its colours have never been picked.
                choose(TYPE_GRADIENT, unifiedColor_selector.this.color, unifiedColor_selector.this.gradient);
            }
        });
        pickOnClick(colorSwatch, 0);
        pickOnClick(startSwatch, 1);
        pickOnClick(endSwatch, 2);
        setParamsQuietly(type, color, gradient);
    }

    /**
     * Which 0 sets the colour, 1 the gradient's start and 2 its end.
     */
    private void pickOnClick(final colorButton swatch, final int which) {
        swatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new colorPickerDialog(getContext(), swatch.getDisplayColor(), new colorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int picked) {
                        GradientMaker.GradientFill g = gradient;
                        // Builds a new gradient with the picked start colour, keeping its type and
                        // end colour; 2 does the same for the end.
                        if (which == 1) g = new GradientMaker.GradientFill(g.getType(), picked, g.getEndColor());
                        if (which == 2) g = new GradientMaker.GradientFill(g.getType(), g.getStartColor(), picked);
                        // The current type is kept, so picking a colour never changes the mode.
                        choose(type, which == 0 ? picked : color, g);
                    }
                }).show();
            }
        });
    }

    private void choose(int type, int color, GradientMaker.GradientFill gradient) {
        setParamsQuietly(type, color, gradient);
        // The listener receives gradient.copy(), not the object this selector holds.
        if (listener != null) listener.colorChanged(type, color, gradient.copy());
    }

    public void setParamsQuietly(int type, int color, GradientMaker.GradientFill gradient) {
        this.type = type;
        this.color = color;
        // A null gradient is replaced by a default GradientFill, so later getters never see null.
        this.gradient = gradient != null ? gradient.copy() : new GradientMaker.GradientFill();
        colorSwatch.setDisplayColor(color);
        startSwatch.setDisplayColor(this.gradient.getStartColor());
        endSwatch.setDisplayColor(this.gradient.getEndColor());
        // Only the swatches for the current type are shown; the hidden ones keep their colours.
        colorSwatch.setVisibility(type == TYPE_GRADIENT ? GONE : VISIBLE);
        startSwatch.setVisibility(type == TYPE_GRADIENT ? VISIBLE : GONE);
        endSwatch.setVisibility(type == TYPE_GRADIENT ? VISIBLE : GONE);
        colorMode.setSelected(type != TYPE_GRADIENT);
        gradientMode.setSelected(type == TYPE_GRADIENT);
    }

    public void setOnColorChangeListener(onColorChangeListener listener) {
        this.listener = listener;
    }
}
