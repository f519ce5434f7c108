// Stand-in for android.support.v4.view.ViewPager (Android Support Library), which no registry serves.
// A FrameLayout that shows one page of its PagerAdapter at a time. The pages within the offscreen
// page limit of the current one are kept made (hidden), the others are destroyed. No swiping:
// pages are turned with setCurrentItem (TabLayout does so when a tab is tapped).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Shows only the current page and changes page only through setCurrentItem, with no swiping or
 * scroll animation, unlike the library's ViewPager.
 */
public class ViewPager extends FrameLayout
{
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener
    {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;
    private Object[] items = new Object[0];
    private int currentItem = 0;
    private int offscreenPageLimit = 1;
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter)
    {
        if (this.adapter != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (items[i] != null)
                {
                    this.adapter.destroyItem(this, i, items[i]);
                }
            }
        }
        this.adapter = adapter;
        currentItem = 0;
        items = new Object[adapter == null ? 0 : adapter.getCount()];
        populate();
    }

    public PagerAdapter getAdapter()
    {
        return adapter;
    }

    public void setCurrentItem(int item)
    {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll)
    {
        if (items.length == 0)
        {
            return;
        }
        item = Math.max(0, Math.min(item, items.length - 1));
        if (item == currentItem)
        {
            return;
        }
        currentItem = item;
        populate();
        ArrayList<OnPageChangeListener> copy = new ArrayList<>(listeners);
        for (OnPageChangeListener l : copy)
        {
            if (smoothScroll)
            {
                l.onPageScrollStateChanged(SCROLL_STATE_SETTLING);
            }
            l.onPageSelected(item);
            l.onPageScrolled(item, 0f, 0);
            if (smoothScroll)
            {
                l.onPageScrollStateChanged(SCROLL_STATE_IDLE);
            }
        }
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    public void setOffscreenPageLimit(int limit)
    {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener)
    {
        listeners.add(listener);
    }

    //make the pages near the current one, destroy the others, and show only the current one:
    private void populate()
    {
        if (adapter == null)
        {
            return;
        }
        // Unlike the library, this never calls startUpdate, setPrimaryItem or finishUpdate on the
        // adapter, so adapters that commit their work in finishUpdate, as the fragment adapters
        // do, never get that call.
        for (int i = 0; i < items.length; i++)
        {
            boolean keep = Math.abs(i - currentItem) <= offscreenPageLimit;
            if (keep && items[i] == null)
            {
                items[i] = adapter.instantiateItem(this, i);
            }
            else if (!keep && items[i] != null)
            {
                adapter.destroyItem(this, i, items[i]);
                items[i] = null;
            }
        }
        Object current = items.length > 0 ? items[currentItem] : null;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.setVisibility(current != null && adapter.isViewFromObject(child, current) ? View.VISIBLE : View.GONE);
        }
    }
}
