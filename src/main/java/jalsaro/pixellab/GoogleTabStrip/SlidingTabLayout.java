/*
 * Builds one centred TextView per page of the ViewPager's adapter, in page order, inside a
 * horizontal row. Tapping a title turns the pager to that page. A page-change listener recolours
 * the titles so the current page's title alone is highlighted. setDistributeEvenly must be called
 * before setViewPager, because the layout params are chosen while the titles are built.
 */
package jalsaro.pixellab.GoogleTabStrip;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsaro.pixellab.appDefault;
import jalsaro.pixellab.commonFuncs;

/**
 * A row of tab titles over a ViewPager: a tap turns to that page, and the title of the current
 * page is highlighted.
 */
public class SlidingTabLayout extends LinearLayout {
    private ViewPager viewPager;
    /**
     * Read only in setViewPager, so changing it later leaves the existing titles as they are.
     */
    private boolean distributeEvenly = false;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Clears the old titles, so calling this again rebuilds the row for the pager's current
        // adapter.
        removeAllViews();
        // The pager must already have its adapter set; the page count and titles come from it.
        PagerAdapter adapter = pager.getAdapter();
        int pad = commonFuncs.dpToPxInt(12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            // A final copy of the index for the click listener to capture.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // When spread evenly, each title gets a width of 0 and a weight of 1, so all titles
            // share the row's width equally.
            addView(tab, distributeEvenly ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlight(position);
            }
        });
        // Colours the starting page at once, since onPageSelected fires only when the page
        // changes.
        highlight(pager.getCurrentItem());
    }

    private void highlight(int position) {
        // A child's index is its page index, because the children were added in page order.
        for (int i = 0; i < getChildCount(); i++)
            ((TextView) getChildAt(i)).setTextColor(i == position ? appDefault.blueHighlightColor : Color.parseColor("#757575"));
    }
}
