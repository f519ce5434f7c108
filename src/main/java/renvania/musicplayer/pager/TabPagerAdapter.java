/*
 * Serves a fixed set of prebuilt views to a ViewPager. instantiateItem attaches the view for a
 * position and returns that view as the page key, isViewFromObject matches keys by identity, and
 * destroyItem detaches the view again. pageCount, titles and pages are all indexed by the same
 * position.
 */
package renvania.musicplayer.pager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class TabPagerAdapter extends PagerAdapter
{
    /**
     * Not derived from the arrays. If it exceeds titles.length or pages.length, getPageTitle or
     * getPage throws ArrayIndexOutOfBoundsException.
     */
    int pageCount;
    String[] titles;
    View[] pages;

    public TabPagerAdapter(int pageCount, String[] titles, View[] pages)
    {
        this.pageCount = pageCount;
        this.titles = titles;
        this.pages = pages;
    }

    public View getPage(int position)
    {
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = getPage(position);
        ((ViewPager) container).addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == ((View) object);
    }
}
