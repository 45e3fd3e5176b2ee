/*
 * Supplies the font dialog's three tabs. Each position becomes a fontFragment whose section number
 * is that position, and all pages share one textSelector, so a font picked in any tab goes to the
 * same preview text.
 */
package jalsaro.pixellab.font;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import jalsaro.pixellab.R;
import jalsaro.pixellab.controls.widgets.textSelector;

public class FontDialogPagerAdapter extends FragmentPagerAdapter
{
    private Context context;
    private final textSelector refToText;

    FontDialogPagerAdapter(FragmentManager fm, Context context,textSelector refToText)
    {
        super(fm);
        this.context = context;
        this.refToText = refToText;
    }

    @Override
    public Fragment getItem(int position)
    {
        // A page is built with its position as its section number; FragmentPagerAdapter calls this
        // only when it holds no fragment yet for that position.
        return fontFragment.newInstance(position,refToText);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (position)
        {
            case 0:
                return context.getString(R.string.title_section1);
            case 1:
                return context.getString(R.string.title_section3);
            case 2:
                return context.getString(R.string.recent);// recently used fonts
        }
        return "null";
    }

    @Override
    public int getCount()
    {
        return 3;
    }
}
