/*
 * Section header that inflates section_title_ui and shows a name in its section_name text view,
 * taken either from the code constructor or from the st_title XML attribute.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsaro.pixellab.R;

public class section_title extends LinearLayout {

    public section_title(Context ctx, String name){
        super(ctx);
        init(name);
    }

    public section_title(Context ctx, AttributeSet attrs){
        super(ctx, attrs);

        // Stays empty when the view is created without attributes.
        String name = "";

        if(attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.section_title);
            name = a.getString(R.styleable.section_title_st_title);
            // Recycled right after reading, as TypedArray requires, before the name is used.
            a.recycle();
        }

        init(name);
    }

    void init(String name){
        inflate(getContext(), R.layout.section_title_ui, this);
        TextView nameHolder =findViewById(R.id.section_name);
        nameHolder.setText(name);
    }
}
