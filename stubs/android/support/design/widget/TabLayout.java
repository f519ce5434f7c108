// Stand-in for android.support.design.widget.TabLayout (Android Support Design Library), which no
// registry serves. A scrollable row of tabs, one per page of a ViewPager, titled by getPageTitle:
// tapping a tab turns the pager to it, and turning the pager marks its tab.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends HorizontalScrollView
{
    private final LinearLayout strip;

    public TabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Each call adds another page listener and never removes earlier ones, and the tabs are not
     * rebuilt when the adapter's data changes; the Support Library TabLayout removes its earlier
     * listener and watches the adapter. No selection indicator line is drawn either.
     */
    public void setupWithViewPager(final ViewPager viewPager)
    {
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null)
        {
            return;
        }
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++)
        {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setAllCaps(true);
            tab.setSingleLine(true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                markTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        markTab(viewPager.getCurrentItem());
    }

    //show the tab at position as the selected one:
    private void markTab(int position)
    {
        for (int i = 0; i < strip.getChildCount(); i++)
        {
            TextView tab = (TextView) strip.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(selected ? 1f : 0.6f);
            if (selected)
            {
                smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
            }
        }
    }
}
