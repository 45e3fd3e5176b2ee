/*
 * Scroll view whose height is capped at a styled maximum. onMeasure rewrites only the height spec
 * before ScrollView measures itself, leaving the width spec untouched.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import jalsaro.pixellab.R;

public class AdaptableScrollView extends ScrollView {
    int maxHeight = 0;

    public AdaptableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdaptableScrollView);
        // Unset means 100 px, and 0 or less turns capping off.
        maxHeight = a.getDimensionPixelSize(R.styleable.AdaptableScrollView_asv_maxHeight, 100);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int screenWidth = MeasureSpec.getSize(heightMeasureSpec);
            int screenMode = MeasureSpec.getMode(heightMeasureSpec);
            // With maxHeight 100, an AT_MOST 300 spec becomes AT_MOST 100 and an EXACTLY 60 spec
            // stays EXACTLY 60. UNSPECIFIED becomes AT_MOST 100, so the content can grow only up
            // to the cap.
            switch (screenMode) {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(screenWidth, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(screenWidth, maxHeight), MeasureSpec.EXACTLY);
            }
        }
        // Runs with the rewritten spec, so ScrollView records the capped height as its measured
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
