/*
 * Icon button with an optional caption, configured entirely from the option_ui styleable
 * attributes when inflated from XML. The icon, a square dark background, whether the label shows,
 * the label text and an integer actionDo code are all read in the constructor. actionDo is a
 * public field for callers to read. Clicks go only to the inner ImageButton, and setClickEnabled
 * both dims the whole view and disables that button.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsaro.pixellab.R;

public class option_ui extends RelativeLayout {
    ImageButton iconShow;
    TextView labelShow;
    public int actionDo; 
    boolean square=false;
    public option_ui(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.option_ui, this);
        // Every attribute read must happen before a.recycle() at the end of the constructor,
        // because a recycled TypedArray must not be read again.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.option_ui);
        iconShow=findViewById(R.id.option_ui_icon);
        // The grey tint applies to whatever drawable is set later, including the ou_icon drawable.
        iconShow.setColorFilter(Color.parseColor("#6f6f6f"));
        labelShow=findViewById(R.id.option_ui_label);
        Drawable icon = a.getDrawable(R.styleable.option_ui_ou_icon);
       
        square=a.getBoolean(R.styleable.option_ui_ou_square,false);
         // Only when ou_square is true is the layout's own icon background replaced with the dark
         // flat button style.
         if (square)
        iconShow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_flat_button_style));        
        if (icon != null)
        {
            iconShow.setImageDrawable(icon);
        }

        // The label is hidden if noLabel is true or there is no text.
        if (!a.getBoolean(R.styleable.option_ui_ou_noLabel,false) && a.getText(R.styleable.option_ui_ou_text)!=null) {
            labelShow.setText(a.getText(R.styleable.option_ui_ou_text));
        }
        else 
        labelShow.setVisibility(GONE);

        // Defaults to 0 when ou_actionDo is absent. This widget never acts on the value itself.
        actionDo= a.getInt(R.styleable.option_ui_ou_actionDo,0);

    
        a.recycle();
    }
    /**
     * Converts dp to pixels using the display density and truncates the result, so 5dp at density
     * 2.0 gives 10.
     */
    int dpToPixels(int dp)
    {
        return (int)android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());

    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
       
        super.dispatchDraw(canvas);
    }
    public void setActionEvent(View.OnClickListener click)
    {
        iconShow.setOnClickListener(click);

    }
    /**
     * Disabling sets alpha to 0.5 and stops the icon taking clicks, but the listener stays
     * attached for when it is enabled again.
     */
    public void setClickEnabled(boolean state)
    {
        setAlpha(state?1:0.5f);
        iconShow.setEnabled(state);
    }
}
