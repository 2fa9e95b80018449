/*
 * A horizontal strip of text tabs kept in step with a ViewPager. setViewPager fills the inner
 * LinearLayout with one TextView per adapter page and subscribes to page changes. Both that
 * listener and a tab click end in select, which records the index, dims the other tabs, centres
 * the tab by scrolling and asks for a redraw. The strip's own dispatchDraw reads the shared
 * selected field to paint the underline.
 */
package com.aldevex.myworld.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs for a ViewPager, one per page, titled by the adapter's page titles. The current
 * tab is underlined; clicking a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    /**
     * This is the index of the underlined tab. It is read in the strip's dispatchDraw, so it has
     * to be set before the strip is invalidated.
     */
    private int selected;

    public SlidingTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // This is 3 dp in pixels, for example 9 px at density 3.0; the cast drops any fraction.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);

        strip = new LinearLayout(context)
        {
            @Override
            protected void dispatchDraw(Canvas canvas)
            {
                // Drawing after super puts the underline on top of the child tabs.
                super.dispatchDraw(canvas);
                final TextView tab = (TextView) getChildAt(selected);
                if (tab != null)
                {
                    // The underline takes the tab's current text colour, so it follows any colour
                    // state list tied to the selected state.
                    indicatorPaint.setColor(tab.getCurrentTextColor());
                    // The underline spans the tab's full width along the bottom indicatorHeight
                    // pixels of the strip.
                    canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
                }
            }
        };
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(final ViewPager viewPager)
    {
        // Clearing first means a second call replaces the tabs instead of adding duplicates.
        strip.removeAllViews();
        // The pager must already have its adapter when this is called.
        final PagerAdapter adapter = viewPager.getAdapter();
        final int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // This is a copy of i, because the click listener needs a value that does not change.
            final int position = i;
            final TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typefaces.get(getContext(), "Delicious-Bold"));
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    viewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with WRAP_CONTENT splits spare width evenly when all tabs fit, since
            // setFillViewport stretches the strip. Otherwise the tabs keep their text width and
            // the row scrolls.
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                select(position);
            }
        });
        // This marks the current page at once, because the listener only reports later changes.
        select(viewPager.getCurrentItem());
    }

    /**
     * Marks the tab as current (other tabs are dimmed) and scrolls it into the middle.
     */
    private void select(int position)
    {
        selected = position;
        for (int i = 0; i < strip.getChildCount(); i++)
        {
            final View tab = strip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
        final View tab = strip.getChildAt(position);
        if (tab != null)
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        // The redraw is what makes dispatchDraw move the underline to the new selection.
        strip.invalidate();
    }
}
