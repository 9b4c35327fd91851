/*
 * Supplies three intro pages to a ViewPager. Each layout is inflated on demand and the view is
 * kept in pages, so a later request for the same position reuses it. The view itself serves as the
 * page key, which is why isViewFromObject compares by identity.
 */
package com.telderen.appfetch.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telderen.appfetch.R;

public class IntroScreenAdapter extends PagerAdapter {

    int numberOfPager = 3;
    int[] layouts =
            {
                    R.layout.intro_page,
                    R.layout.intro_page_2,
                    R.layout.intro_page_3
                    };
    /**
     * pages is sized from layouts so that each layout has one slot, and getCount uses the same
     * length. Adding a layout therefore adds a page with no other changes.
     */
    View[] pages = new View[this.layouts.length];
    private final Context mContext;
    private final boolean isInHelp;

    public IntroScreenAdapter(Context c, boolean isInHelp) {
        mContext = c;
        this.isInHelp = isInHelp;
    }

    public IntroScreenAdapter(Context c) {
        this(c, false);
    }

    @Override
    public int getCount() {
        return this.layouts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view;
        // A cached page is returned without addView because it is still in the container; only
        // destroyItem removes it and clears the slot.
        if (this.pages[position] != null) {
            view = this.pages[position];
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.pages[position] = inflater.inflate(this.layouts[position],null);
            container.addView(this.pages[position]);
            view = this.pages[position];
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page leaves the pager, and clearing the slot makes the next instantiateItem for this
        // position inflate a new page.
        container.removeView((View) object);
        this.pages[position] = null;
    }
}
