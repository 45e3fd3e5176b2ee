/*
 * Wraps a SwitchCompat and a text label, both inflated from the option_toggle layout, and forwards
 * state, listener and label calls to them. The listener passed to the constructor is attached
 * after the initial state is set.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsaro.pixellab.R;

public class option_toggle extends LinearLayout {
    SwitchCompat handle;
    TextView toggleLabel;

    public option_toggle(Context context, boolean checkState, CompoundButton.OnCheckedChangeListener onChange) {
        super(context);
        inflate(getContext(), R.layout.option_toggle, this);
        handle = findViewById(R.id.toggle_handle);
        toggleLabel = findViewById(R.id.toggle_action_label);
        // The checked state is applied before any listener is attached, so the starting value does
        // not fire onChange.
        handle.setChecked(checkState);
        if (onChange != null)
            handle.setOnCheckedChangeListener(onChange);
    }

    /**
     * Replaces any listener set by the constructor, and passing null removes it.
     */
    public void setOnCheckedChange(CompoundButton.OnCheckedChangeListener onCheckedChange)
    {
        handle.setOnCheckedChangeListener(onCheckedChange);
    }
    /**
     * Unlike the constructor, this runs while a listener may be attached, so it fires that
     * listener when the state actually changes.
     */
    public void toggle(boolean state)
    {
        handle.setChecked(state);
        
    }
    public boolean getState()
    {
        return handle.isChecked();
    }
    public void setToggleLabel(String lbl)
    {
        toggleLabel.setText(lbl);
    }
}
