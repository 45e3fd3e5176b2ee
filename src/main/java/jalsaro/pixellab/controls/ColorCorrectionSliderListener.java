package jalsaro.pixellab.controls;

import jalsaro.pixellab.controls.SeekBar.DiscreteSeekBar;
import jalsaro.pixellab.controls.widgets.option_label;
import jalsaro.pixellab.controls.widgets.slider_ui;

/**
 * Forwards each progress change to optionExpand's handler. It passes along the label and the
 * hue, saturation, brightness and contrast sliders captured at construction, plus the seek bar,
 * progress and fromUser flag.
 */
public final class ColorCorrectionSliderListener implements DiscreteSeekBar.OnProgressChangeListener {
    private final optionExpand expand;
    private final option_label label;
    private final slider_ui hue;
    private final slider_ui saturation;
    private final slider_ui brightness;
    private final slider_ui contrast;

    public ColorCorrectionSliderListener(optionExpand expand, option_label label, slider_ui hue, slider_ui saturation, slider_ui brightness, slider_ui contrast) {
        this.expand = expand;
        this.label = label;
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
        this.contrast = contrast;
    }

    @Override
    public final void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean fromUser) {
        this.expand.setOptionValueChanged(this.label, this.hue, this.saturation, this.brightness, this.contrast, discreteSeekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }
}
