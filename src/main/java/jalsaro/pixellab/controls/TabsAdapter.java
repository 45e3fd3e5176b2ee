/*
 * Serves a fixed list of fragments to a view pager, one page per fragment in list order.
 */
package jalsaro.pixellab.controls;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over the fragments ControlsHolder hands it, in that order.
 */
public class TabsAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public TabsAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // The list is stored by reference, not copied.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must be a valid index into the list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
