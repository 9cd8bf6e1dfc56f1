// Stand-in for zhusx core _LooperViewPager: a banner ViewPager that moves to the next page every 3 seconds
// while attached, wrapping from the last page to the first.
package com.zhusx.core.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class _LooperViewPager extends ViewPager {
    private static final long DELAY = 3000;
    private final Runnable next = new Runnable() {
        public void run() {
            PagerAdapter a = getAdapter();
            if (a != null && a.getCount() > 1) setCurrentItem((getCurrentItem() + 1) % a.getCount(), true);
            postDelayed(this, DELAY);
        }
    };

    public _LooperViewPager(Context context) {
        super(context);
    }

    public _LooperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _LooperViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(next);
        postDelayed(next, DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
