/*
 * Panel inflated from presets_panel, holding a container that preset views are appended to and a
 * loading progress bar. Every view passed to addPreset is added with one shared LayoutParams: wrap
 * content, centred, with 5dp side margins and 2dp top and bottom margins. startLoading and
 * hideProgress only toggle the bar's visibility, and removeAll only empties the container.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jalsaro.pixellab.R;

public class presets_holder extends LinearLayout{
    LinearLayout space;
    LinearLayout.LayoutParams layoutParams;
    ProgressBar progress;
    public presets_holder(Context context) {
        super(context);
        inflate(getContext(), R.layout.presets_panel, this);
        space=findViewById(R.id.addingSpace);
        progress=findViewById(R.id.loading_progress);
        // This single LayoutParams instance is handed to every child added through addPreset, so
        // all presets share the same margins and gravity.
        layoutParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dpToPixels(5),dpToPixels(2),dpToPixels(5),dpToPixels(2));
        layoutParams.gravity=Gravity.CENTER;
        layoutParams.bottomMargin=dpToPixels(2);
        
    }
    public void addPreset(View preset_ui)
    {
        
        space.addView(preset_ui,layoutParams);
    }
    public void hideProgress()
    {
        progress.setVisibility(GONE);
    }
    /**
     * Clears only the added presets, and the progress bar's visibility is left as it was.
     */
    public void removeAll(){
        space.removeAllViews();
    }
    
    /**
     * Same dp-to-pixel conversion as in option_ui, truncated, so 5dp at density 3.0 gives 15.
     */
    int dpToPixels(int dp)
    {
        return (int)android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());

    }

    public void startLoading() {
        progress.setVisibility(VISIBLE);
    }
}
