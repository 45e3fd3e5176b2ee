/*
 * Slider built from a DiscreteSeekBar with plus and minus buttons that move it by a configurable
 * step. The code constructor sets range and initial value, while the XML constructor leaves the
 * bar's own defaults. Both share init, which finds the views, tints the buttons and disables the
 * value bubble. The remaining methods pass straight through to the bar.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jalsaro.pixellab.R;
import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.controls.SeekBar.DiscreteSeekBar;

public class slider_ui extends LinearLayout {

    ImageButton   plus, minus;
    DiscreteSeekBar seekBar;

    /**
     * Amount each plus or minus tap adds or subtracts; with step 5 and progress 20, plus gives 25
     * and minus gives 15.
     */
    private int step = 1 ;

    public slider_ui(Context ctx, int min, int max, int iVal) {
        super(ctx);
        init();

        seekBar.setMax(max);
        seekBar.setMin(min);
        // Applied only after max and min are set.
        seekBar.setProgress(iVal);
    }

    public slider_ui (Context ctx, AttributeSet atsr) {
        super(ctx, atsr);
        init();
    }

    /**
     * GONE removes the buttons from the layout, so the bar can take their space.
     */
    void toggleStepControls(boolean newState)
    {
        plus.setVisibility(newState?VISIBLE:GONE);
        minus.setVisibility(newState?VISIBLE:GONE);
    }

    public int getMax()
    {
        return this.seekBar.getMax();
    }

    public int getMin()
    {
        return this.seekBar.getMin();
    }



    private void init() {
        inflate(getContext(), R.layout.slider_ui, this);
        plus = findViewById(R.id.value_plus);
        minus = findViewById(R.id.value_minus);
        seekBar = findViewById(R.id.seekbar_value);

        plus.setColorFilter(appDefault.blueHighlightColor);
        minus.setColorFilter(appDefault.blueHighlightColor);

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the user-style setter, not setProgress, so button taps go through the same
                // path as dragging the bar.
                seekBar.setProgressAsIfTheUserHadDoneSo(seekBar.getProgress() + step);
            }
        });

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBar.setProgressAsIfTheUserHadDoneSo(seekBar.getProgress() - step);
            }
        });

        // Every slider starts with the bubble off; call toggleBubble(true) afterwards to show it.
        toggleBubble(false);

    }

    public void toggleBubble(Boolean newState) {
        seekBar.setBubbleEnabled(newState);
    }

    /**
     * Calls the bar's plain setProgress, unlike setValueFromUser, which uses the same path as the
     * plus and minus buttons.
     */
    public void setBarValue(int value) {
        seekBar.setProgress(value);
    }

    public void setValueFromUser(int value) {
        seekBar.setProgressAsIfTheUserHadDoneSo(value);
    }


    public void setBarMax(int maxValue) {
        seekBar.setMax(maxValue);
    }

    public void setBarMin(int minValue) {
        seekBar.setMin(minValue);
    }

    public void setNotifyValueChange(DiscreteSeekBar.OnProgressChangeListener listener)
    {
        seekBar.setOnProgressChangeListener(listener);
    }

    public void setNotifyButtonAsStopTrack(boolean value)
    {
        seekBar.setNotifyButtonAsStopTrack(value);
    }

    /**
     * Takes effect on the next button tap; the bar's own range and progress are not touched here.
     */
    public void setStep(int s){
        this.step = s;
    }

    public int getBarValue() {
        return seekBar.getProgress();
    }
}
