/*
 * Fragment for the effects tab. It inflates its layout and wires each option_ui directly inside
 * effects_controls to forward its actionDo to MainActivity.doActionFor, tagged with the bg
 * component type just as the background tab does.
 */
package jalsaro.pixellab.controls;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.controls.widgets.option_ui;
import jalsaro.pixellab.undo.History;

/**
 * A simple {@link Fragment} subclass.
 */
public class EffectsTab extends Fragment{
    /**
     * Kept from onCreateView; null before the view is created.
     */
    View view;


    public EffectsTab() {
        // Required empty public constructor
    }


    /**
     * Adds nothing to the base onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_effects_tab, container, false);


        // Set click-listeners for the option controls of the view.
        addClickListenersTo(view.findViewById(R.id.effects_controls));

        return view;
    }

    /**
     * Only direct children are scanned. The cast of getActivity at click time expects the host to
     * be a MainActivity.
     */
    void addClickListenersTo(ViewGroup parentContainer) {
        for (int index = 0; index < parentContainer.getChildCount(); index++) {
            View child = parentContainer.getChildAt(index);
            if (child instanceof option_ui) {
                final option_ui childOptionUi = (option_ui) child;
                childOptionUi.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.doActionFor(childOptionUi.actionDo, History.ComponentType.bg);
                    }
                });
            }
        }
    }

}
