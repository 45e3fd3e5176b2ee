package jalsaro.pixellab.controls;

import jalsaro.pixellab.controls.SeekBar.DiscreteSeekBar;
import jalsaro.pixellab.controls.widgets.option_label;
import jalsaro.pixellab.controls.widgets.slider_ui;

/**
 * Forwards each progress change to optionExpand's handler. It passes along the label and four
 * sliders captured at construction, plus the seek bar, progress and fromUser flag.
 */
public final class _$$Lambda$optionExpand$JGWBJL3KZvSijp85zQQ4XSFuJtk implements DiscreteSeekBar.OnProgressChangeListener {
    private final optionExpand expand;
    private final option_label label;
    private final slider_ui slider1;
    private final slider_ui slider2;
    private final slider_ui slider3;
    private final slider_ui slider4;

    public _$$Lambda$optionExpand$JGWBJL3KZvSijp85zQQ4XSFuJtk(optionExpand expand, option_label label, slider_ui slider1, slider_ui slider2, slider_ui slider3, slider_ui slider4) {
        this.expand = expand;
        this.label = label;
        this.slider1 = slider1;
        this.slider2 = slider2;
        this.slider3 = slider3;
        this.slider4 = slider4;
    }

    @Override
    public final void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean fromUser) {
        this.expand.setOptionValueChanged(this.label, this.slider1, this.slider2, this.slider3, this.slider4, discreteSeekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }
}
