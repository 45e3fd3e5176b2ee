/*
 * Builds a horizontal row with a grey caption, then an integer value and an optional unit suffix,
 * both in the app's blue highlight colour. The constructor turns the suffix type into its text. It
 * uses java.text.Bidi on the caption to decide whether the caption comes before or after the
 * value. After that, setValue changes only the number and setDisplayText changes only the caption.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsaro.pixellab.appDefault;

import java.text.Bidi;

public class option_label extends LinearLayout{
    TextView label,value,valueSuffix;
    slider_ui associatedSlider=null;
    /**
     * Suffix type codes. Any value other than 1, 2 or 5 gives empty suffix text, but only
     * SUFFIX_TYPE_NOTHING (3) also hides the suffix view.
     */
    public final static int SUFFIX_TYPE_DEGREE=1;
    public final static int SUFFIX_TYPE_PERCENTAGE=2;
    public final static int SUFFIX_TYPE_PX=5;
    public final static int SUFFIX_TYPE_NOTHING=3;

    public option_label(Context context, String labelText, boolean showValue, int _value, int valueSuffixType) {
        super(context);
        label=new TextView(context);
        value=new TextView(context);
        valueSuffix=new TextView(context);
label.setTextColor(Color.parseColor("#757575"));
        value.setTextColor(appDefault.blueHighlightColor);
        valueSuffix.setTextColor(appDefault.blueHighlightColor);

        value.setVisibility(showValue?VISIBLE:GONE);
        // The suffix is visible only when showValue is true and the type is not NOTHING. For
        // example, showValue true with type 5 shows "px", and with type 7 it shows an empty
        // visible view.
        valueSuffix.setVisibility(showValue?(valueSuffixType==SUFFIX_TYPE_NOTHING?GONE:VISIBLE):GONE);
        label.setText(labelText+" : ");
        value.setText(String.valueOf(_value));
        String ss="";
        if (valueSuffixType==SUFFIX_TYPE_DEGREE)
            ss="\u00b0";
        else if (valueSuffixType==SUFFIX_TYPE_PERCENTAGE)
            ss="%";
        else if (valueSuffixType==SUFFIX_TYPE_PX)
            ss="px";

        valueSuffix.setText(ss);
        setOrientation(HORIZONTAL);
        boolean ltl=false;
        // With DIRECTION_DEFAULT_LEFT_TO_RIGHT, the base direction comes from the first strong
        // character in the caption. It falls back to left-to-right when there is none, as for an
        // empty or digits-only caption.
        Bidi bidi=new Bidi(labelText,Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);


        ltl=bidi.baseIsLeftToRight();
       
        // label goes before the value for left-to-right text, after it otherwise
        if (ltl )
            addView(label);
            
        addView(value);
        addView(valueSuffix);
        if (!ltl)
        addView(label);
        
    }


    public void setValue(int _value)
    {
        value.setText(String.valueOf(_value));
    }
    /**
     * The text is used exactly as given, so the " : " separator that the constructor appended is
     * not added again here.
     */
    public void setDisplayText(String s)
    {
        label.setText(s);
    }
}
