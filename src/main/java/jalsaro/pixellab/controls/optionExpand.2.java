package jalsaro.pixellab.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import jalsaro.pixellab.ImageInfo.ImageSource;
import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.controls.SeekBar.DiscreteSeekBar;
import jalsaro.pixellab.controls.widgets.option_label;
import jalsaro.pixellab.controls.widgets.slider_ui;
import jalsaro.pixellab.textContainer;

public class optionExpand extends Fragment {
    View v;
    boolean cancelled=false;
    private MainActivity callback;
    ImageButton resetAbility;

    /**
     * Maps the 0..255 alpha channel to 0..100, so 255 gives 100 and 128 gives 50.
     */
    private int alphaPercentFromColor(int color) {
    return toPercent(Color.alpha(color),255);
    }


    /**
     * Returns null when there is no MainActivity host or no container, so callers must check.
     */
    private TextComponent getSelectedText() {
        return ((callback!=null)&&(callback.textContain!=null))?
                callback.textContain.getCurrentText():null;
    }

    private ShapeComponent getSelectedShape() {
        return ((callback!=null)&&(callback.textContain!=null))?
                callback.textContain.getCurrentShape():null;
    }

    private ShapeComponent createDummyShape() {
        return new ShapeComponent(v.getContext(),ShapeComponent.SHAPE_TYPE_STICKER,new ImageSource(),
                        2.0f,2.0f,"dummyS");
    }

    private TextComponent createDummyText() {
        return new TextComponent(v.getContext(),Color.BLACK,"dummyT");
    }
    
    /**
     * The result is truncated, not rounded. Example: toNum(50, 255) is 127.5, giving 127.
     */
    public int toNum(int from100, int fullRange) {
        return (int) ((((float)from100)*fullRange)/100f);
    }

    /**
     * Float division, then truncation toward zero. Example: toPercent(128, 255) is 50.19, giving
     * 50. A fullRange of 0 throws nothing: a positive num gives Integer.MAX_VALUE and 0/0 gives 0.
     */
    public int toPercent(int num, int fullRange) {
        return (int) ((((float)num)/fullRange)*100);
    }
    
    int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    /**
     * Integer math truncates: 128 * 100 / 255 = 50. Expects 0..255.
     */
    int colorToPercent(int color) {
        return (color*100)/255;
    }
    
    /**
     * Inverse of colorToPercent, also truncating: 50 * 255 / 100 = 127, so a round trip can lose
     * one step.
     */
    int percentToColor(int percent) {
        return  percent*255/100;
    }
    
    private void setLParamMargin(LinearLayout.LayoutParams params, int margin) {
        setLParamMarginHor(params, margin);
        setLParamMarginVer(params, margin);
    }

    private void setLParamMarginHor(LinearLayout.LayoutParams params, int HorMargin) {
        params.leftMargin=HorMargin;
        params.rightMargin =HorMargin;
    }

    private void setLParamMarginVer(LinearLayout.LayoutParams params, int VerMargin) {
        params.topMargin=VerMargin;
        params.bottomMargin =VerMargin;
    }

    // Slider listener: shows the new value and applies the four slider values to the selected shape
    public void setOptionValueChanged(option_label tv, slider_ui sUILeft, slider_ui sUIRight,
                                   slider_ui sUITop, slider_ui sUIBottom,
                                   DiscreteSeekBar seekBar, int value, boolean fromUser) {
        tv.setValue(value);
        getSelectedShape().setEffects(sUILeft.getBarValue(), sUIRight.getBarValue(), sUITop.getBarValue(), sUIBottom.getBarValue());
    }

    public ScrollView getScroller () {
        return (ScrollView) v.findViewById(R.id.scrollView);
    }


    @Override
    public void onAttach(Context context) {
        Activity activity;
        if (context instanceof Activity){
            activity=(Activity) context;
        }
        else activity=null;

        // callback is set only for a MainActivity host. Any other Activity clears it.
        if (activity != null) {
            if (MainActivity.class.isAssignableFrom(activity.getClass())) {
                this.callback=(MainActivity)activity;
            } else this.callback = null;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelled=true;
        // getActivity() can already be null here, hence the check.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.doneEditing();
        }
        // After this, createDummyShape, createDummyText and getScroller must not run, since they
        // read v.
        v = null;
    }

    /**
     * Unlike the getters above, this does not check callback for null. Call it only while attached
     * to a MainActivity.
     */
    private textContainer getTextContainer() {
        return this.callback.textContain;
    }

    /**
     * resetAbility must be assigned before this is called.
     */
    void setResetAbility(View.OnClickListener onClick) {
        resetAbility.setVisibility(View.VISIBLE);
        resetAbility.setOnClickListener(onClick);
    }
}
