/*
 * Builds a popup menu of single-line text rows inside a scrolling vertical list. Each addItem call
 * measures the new row, appends it followed by a separator, and records the widest natural width
 * seen so far. After the last item, done() must be called: it drops the trailing separator and
 * widens every plain text row to that width, capped at 300dp. Pro items get a crown icon and are
 * tracked together with their separators, so toggleProItems shows or hides both at once.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import jalsaro.pixellab.R;
import jalsaro.pixellab.commonFuncs;

import java.util.ArrayList;

public class CustomTextMenu extends PopupWindow {

    // Members
    private ScrollView popupView;
    /**
     * Rows in insertion order, alternating item and separator, so index 0 is the first item and
     * index 1 is its separator.
     */
    private LinearLayout itemsContainer;

    private Context currContext;
    /**
     * Shared params: items fill the width with 2dp above and below, and separators are 1dp tall
     * with 1dp side insets.
     */
    LinearLayout.LayoutParams lParamsText, lParamsSep;

    private final int
            horPadding = commonFuncs.dpToPxInt(13),
            verPadding = commonFuncs.dpToPxInt(3),
            maxWidth = commonFuncs.dpToPxInt(300);

    /**
     * Widest measured item so far, starting from a 30dp floor; done() clamps it to maxWidth before
     * applying it.
     */
    private int largestChildWidth = commonFuncs.dpToPxInt(30);

    /**
     * Pro items plus the separators that follow them, so they are hidden or shown as pairs.
     */
    private ArrayList<View> proItems = new ArrayList<>();

    public CustomTextMenu(Context context) {
        super(context);
        currContext = context;

        popupView = new ScrollView(context);

        itemsContainer = new LinearLayout(context);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);

        lParamsText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParamsText.topMargin = lParamsText.bottomMargin = commonFuncs.dpToPxInt(2);

        popupView.addView(itemsContainer);
        setContentView(popupView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.quick_edit_bg));
        setFocusable(true);

        lParamsSep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, commonFuncs.dpToPxInt(1));
        lParamsSep.leftMargin = lParamsSep.rightMargin = commonFuncs.dpToPxInt(1);
    }

    private View createItem(@StringRes int textRes, final Runnable clickListener, boolean pro) {
        final TextView view = new TextView(currContext);

        view.setText(textRes);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action runs first and the popup closes after it, for every item.
                clickListener.run();
                dismiss();
            }
        });

        defaultTextSettings(view);
        // Plain items are returned as the bare TextView; pro items are wrapped in a row with the
        // crown icon placed after the text.
        if (!pro) return view;

        LinearLayout container = new LinearLayout(currContext);
        container.setGravity(Gravity.CENTER_VERTICAL);
        // Taps anywhere on the row, including the crown, are forwarded to the text view, so the
        // same action and dismiss run.
        container.setOnClickListener(v -> view.performClick());
        container.addView(view);

        Drawable crownIcon = ContextCompat.getDrawable(currContext, R.drawable.crown);

        ImageView crownView = new ImageView(currContext);
        crownView.setImageDrawable(crownIcon);

        container.addView(crownView);
        return container;
    }

    private void defaultTextSettings(TextView v) {
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        v.setTextColor(Color.parseColor("#535353"));
        v.setMaxLines(1);
        v.setSingleLine(true);

        v.setMaxWidth(maxWidth);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setPadding(horPadding, verPadding, horPadding, verPadding);
        v.setBackgroundDrawable(ContextCompat.getDrawable(currContext, R.drawable.menu_item_bg));
    }

    private void addSeparator(boolean pro) {
        View sep = new View(currContext);
        sep.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e5e5e5")));
        itemsContainer.addView(sep, lParamsSep);

        if (pro) proItems.add(sep);
    }

    /**
     * Call this once, after the last addItem and before showing the menu, because it uses the
     * widths measured in addItem.
     */
    public void done() {
        View lastItem = itemsContainer
                .getChildAt(itemsContainer.getChildCount() - 1);
        // addItem always leaves a separator last, and a separator is a plain View rather than a
        // TextView, so this removes it. On an empty menu getChildAt(-1) returns null and nothing
        // is removed.
        if (lastItem != null && !(lastItem instanceof TextView))
            itemsContainer.removeView(lastItem);

        largestChildWidth = Math.min(largestChildWidth, maxWidth);
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            View child = itemsContainer.getChildAt(i);
            // Only plain TextView rows match; pro rows are LinearLayout containers and separators
            // are plain Views.
            if (child instanceof TextView) {
                child.getLayoutParams().width = largestChildWidth;
                child.requestLayout();
            }
        }
    }

    public void addItem(@StringRes int stringRes, Runnable clickListener) {
        addItem(stringRes, clickListener, false);
    }

    public void addItem(@StringRes int stringRes, final Runnable clickListener, boolean pro) {
        View item = createItem(stringRes, clickListener, pro);
        // measure(0, 0) passes UNSPECIFIED in both directions, which yields the row's natural
        // width including its 13dp side padding.
        item.measure(0, 0);
        int measuredWidth = item.getMeasuredWidth();
        if (measuredWidth > largestChildWidth)
            largestChildWidth = measuredWidth;

        itemsContainer.addView(item, lParamsText);
        addSeparator(pro);
        if (pro) proItems.add(item);
    }

    public void hideFirstItem(boolean hide) {
        // Needs at least one item. With one item, done() has already removed its separator and the
        // count is 1, so only that item changes. With two items the count is 3, so index 0 and its
        // separator at index 1 both change.
        itemsContainer.getChildAt(0).setVisibility(hide ? View.GONE : View.VISIBLE);
        if (itemsContainer.getChildCount() > 2)
            itemsContainer.getChildAt(1).setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void toggleProItems(boolean on) {
        for (View v : proItems) {
            v.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }
}
