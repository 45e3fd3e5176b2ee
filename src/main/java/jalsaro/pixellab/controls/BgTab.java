/*
 * Fragment for the background tab. It inflates its layout and gives each option_ui child of the
 * bg_controls group a click action. That action forwards the child's actionDo to
 * MainActivity.doActionFor with the bg component type. It also lets its owner enable or disable
 * the crop option.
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

public class BgTab extends Fragment {
    /**
     * Root view from onCreateView; it stays null until then, which toggleCropButton checks.
     */
    View view;


    public BgTab() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_bg_tab, container, false);


        // Set click-listeners for the option controls of the view.
        addClickListenersTo(view.findViewById(R.id.bg_controls));

        return view;
    }

    /**
     * Only direct children are scanned, so option_ui controls nested deeper in the group get no
     * action.
     */
    void addClickListenersTo(ViewGroup parentContainer) {
        for (int index = 0; index < parentContainer.getChildCount(); index++) {
            View child = parentContainer.getChildAt(index);
            if (child instanceof option_ui) {
                final option_ui childOptionUi = (option_ui) child;
                childOptionUi.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The activity is looked up when the click happens, not when the listener
                        // is made.
                        MainActivity activity = (MainActivity) getActivity();
                        activity.doActionFor(childOptionUi.actionDo, History.ComponentType.bg);
                    }
                });
            }
        }
    }

    public void toggleCropButton(boolean enable)
    {
        if(view != null)
        {
            option_ui ui = (option_ui) view.findViewById(R.id.ui_bg_crop);
            if(ui != null)
            {
                ui.setClickEnabled(enable);
            }
        }
    }


}
