/*
 * Fragment hosting the editor's tab strip: a ViewPager of five tab fragments (themes, text,
 * shapes, background, effects) and a row of five image buttons in the same order, so a button's
 * position in buttonArrayList is also its page index. Clicking a button moves the pager, and each
 * later page change tints the matching button and refreshes that tab's panels from the activity's
 * current text, shape or background state. The activity is held only while attached, and the
 * inform methods let it push selection changes to tabs that exist only once onCreateView has built
 * them.
 */
package jalsaro.pixellab.controls;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.R;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.textContainer;

import java.util.ArrayList;
import java.util.List;

public class ControlsHolder extends Fragment implements View.OnClickListener {

    // Common
    private MainActivity callback;

    // Fragment Tabs
    TabsAdapter pageAdapter;
    /**
     * The pager and the five buttons are set in onCreateView; getTab and onClick read pager, so
     * they need the view built first.
     */
    ViewPager pager;
    ImageButton themesButton;
    ImageButton textButton;
    ImageButton shapeButton;
    ImageButton bgButton;
    ImageButton effectsButton;
    /**
     * Buttons in page order: index i here is page i of pageAdapter, which onClick and
     * onPageSelected rely on.
     */
    ArrayList<ImageButton> buttonArrayList;
    // Tab Fragments
    ThemesTab themesTab;
    TextTab texttab;
    ShapesTab shapestab;
    BgTab bgtab;
    /**
     * The current tab's button is tinted selectedColor, all others unselectedColor.
     */
    int unselectedColor = Color.parseColor("#b6b6b6");
    int selectedColor = Color.parseColor("#0079ff");
    public ControlsHolder() {
    }

    /**
     * Each inform method does nothing until getFragments has created the tab it targets.
     */
    public void informTextSelectionChanged(boolean anythingSelected)
    {
        if(texttab != null)
            texttab.togglePanels(anythingSelected);
    }

    public Rect getTextStylesButtonRegion()
    {
        if(texttab != null)
        {
            return texttab.getTextStylesButtonRegion();
        }
        return null;
    }

    public void informShapeSelectionChanged(boolean anythingSelected, int shapeId)
    {
        if(shapestab != null)
            shapestab.togglePanels(anythingSelected, shapeId);
    }

    public void informBgTypeChanged(boolean hasGraphic)
    {
        if(bgtab != null)
        {
            bgtab.toggleCropButton(hasGraphic);
        }
    }

    /**
     * Index of the visible page, which by the order in getFragments is 0 themes, 1 text, 2 shapes,
     * 3 background, 4 effects.
     */
    public int getTab()
    {
        return pager.getCurrentItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the arguments passed to fragment: default current tab
        int currtab = getArguments().getInt("currTab", 0);

        // The fragment needs an arguments bundle; currTab defaults to 0 and must be 0 to 4, since
        // it also indexes buttonArrayList below.
        View view = inflater.inflate(R.layout.fragment_controls_holder, container, false);

        // getFragments also stores the tab references used by the inform methods; the child
        // fragment manager is used because the tabs live inside this fragment.
        List<Fragment> fragments = getFragments();
        pageAdapter = new TabsAdapter(getChildFragmentManager(), fragments);
        pager = view.findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);

        // This runs before initTabsLogic attaches the page-change listener, so it does not trigger
        // onPageSelected; the button is highlighted by hand below instead.
        pager.setCurrentItem(currtab);

        // Store all tab buttons
        themesButton =  view.findViewById(R.id.themeTabButton);
        textButton =  view.findViewById(R.id.textTabButton);
        shapeButton =  view.findViewById(R.id.shapeTabButton);
        bgButton =  view.findViewById(R.id.bgTabButton);
        effectsButton =  view.findViewById(R.id.effectsTabButton);
        // Filled in the same order as the fragments in getFragments.
        buttonArrayList = new ArrayList<>();
        buttonArrayList.add(themesButton);
        buttonArrayList.add(textButton);
        buttonArrayList.add(shapeButton);
        buttonArrayList.add(bgButton);
        buttonArrayList.add(effectsButton);

        initTabsLogic(view);

        // Highlight the tab button corresponding to the current tab
        underLineTab(buttonArrayList.get(currtab));
        return view;
    }


    private void initTabsLogic(View view) {

        // Click Logic for tab buttons: click-listeners
        themesButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        shapeButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);
        effectsButton.setOnClickListener(this);

        // Only onPageSelected does work; the scroll callbacks are left empty.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Highlight the tab button corresponding to the current page
                underLineTab(buttonArrayList.get(position));

                // After setting current item visible, these are additional housekeeping operations

                // Update the panels of the selected tab to match the current selection
                if (position == buttonArrayList.indexOf(shapeButton))
                {
                    // Runs only when a shape is selected, since getSelectedShape returns null
                    // while curr_id_shape is -1. The tab is given the selected shape's type.
                    if(shapestab != null && getSelectedShape() != null && getTextContainer() != null)
                    {
                        int shapeId = getTextContainer().curr_id_shape;
                        boolean anythingSelected = shapeId != -1;
                        shapestab.togglePanels(anythingSelected, getSelectedShape().getShapeType());
                    }
                }
                else if (position == buttonArrayList.indexOf(textButton)) {

                    if (texttab != null && getTextContainer() != null) {
                        // A curr_id of -1 means no text is selected.
                        texttab.togglePanels(getTextContainer().curr_id != -1);
                    }
                }
                else if (position == buttonArrayList.indexOf(bgButton)){

                    // Crop is enabled only when the activity reports a bitmap background.
                    if(bgtab != null && callback != null)
                        bgtab.toggleCropButton(callback.hasBitmapBg());
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    // Tint the selected button and reset the rest.
    public void underLineTab(ImageButton button) {
        // Comparing against each field picks one button for selectedColor; passing any other view
        // leaves all five grey.
        themesButton.setColorFilter(button.equals(themesButton) ? selectedColor : unselectedColor);
        textButton.setColorFilter(button.equals(textButton) ? selectedColor : unselectedColor);
        shapeButton.setColorFilter(button.equals(shapeButton) ? selectedColor : unselectedColor);
        bgButton.setColorFilter(button.equals(bgButton) ? selectedColor : unselectedColor);
        effectsButton.setColorFilter(button.equals(effectsButton) ? selectedColor : unselectedColor);
    }

    private List<Fragment> getFragments() {
        List<Fragment> fragmentList = new ArrayList<Fragment>();
        // Initialize fragments

        texttab = new TextTab();
        shapestab = new ShapesTab();
        themesTab = new ThemesTab();
        bgtab = new BgTab();

        fragmentList.add(themesTab);
        fragmentList.add(texttab);
        fragmentList.add(shapestab);
        fragmentList.add(bgtab);
        fragmentList.add(new EffectsTab());

        return fragmentList;
    }

    @Override
    public void onClick(View view)
    {
        // Only the five tab buttons register this listener, and each one's list index is its page
        // index.
        pager.setCurrentItem(buttonArrayList.indexOf(view));
    }

    public void informPresetsChanged()
    {
        if(themesTab != null)
        {
            // Lets the themes tab show or hide its custom projects after the activity's presets
            // change.
            themesTab.updateCustomProjectsVisibility();
        }
    }


    @Override
    public void onAttach(Activity activity)
    {
        // callback is null when the host is not a MainActivity, and each use of it in this class
        // checks for that.
        callback = MainActivity.class.isAssignableFrom(activity.getClass()) ? (MainActivity) activity : null;
        super.onAttach(activity);
    }


    @Override
    public void onDetach()
    {
        // Cleared on detach so the fragment holds no reference to an activity it is no longer
        // attached to.
        callback = null;
        super.onDetach();
    }

    private ShapeComponent getSelectedShape()
    {
        // Looks the shape up by curr_id_shape; -1 means nothing is selected and gives null.
        return callback != null && callback.textContain.curr_id_shape != -1 ?
         callback.textContain.shapes.get(callback.textContain.curr_id_shape) : null;
    }

    private textContainer getTextContainer()
    {
        return callback != null ? callback.textContain : null;
    }
}
