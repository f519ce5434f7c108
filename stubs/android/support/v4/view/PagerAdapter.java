// Stand-in for android.support.v4.view.PagerAdapter (Android Support Library), which no registry serves.
// Gives ViewPager its pages: how many, their titles, and the objects made and destroyed in the pager.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Here the item methods are abstract, while the library's defaults throw if they are not
 * overridden.
 */
public abstract class PagerAdapter
{
    public abstract int getCount();

    //make the page at position, adding its view to container; returns the key object of the page:
    public abstract Object instantiateItem(ViewGroup container, int position);

    //remove the page made by instantiateItem from container:
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    //whether view is the view of the page with key object:
    public abstract boolean isViewFromObject(View view, Object object);

    public CharSequence getPageTitle(int position)
    {
        return null;
    }
}
