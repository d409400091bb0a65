/*
 * Backs the panel's ViewPager with three fixed PanelView pages at positions 0 to 2. The pages are
 * created once in the constructor and reused, so adding them to the pager or removing them never
 * rebuilds a page or loses its state.
 */
package com.talvelor.adaptar;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.talvelor.services.MAccessibilityService;
import com.talvelor.views.PanelView;

/** The panel's three pages, all made up front so the service can reach each one at any time. */
public class ControlViewPagerAdapter extends PagerAdapter {

    public final PanelView mPanelViewOne;
    public final PanelView mPanelViewTwo;
    public final PanelView mPanelViewThree;

    public ControlViewPagerAdapter(MAccessibilityService service) {
        mPanelViewOne = new PanelView(service, 0);
        mPanelViewTwo = new PanelView(service, 1);
        mPanelViewThree = new PanelView(service, 2);
    }

    private PanelView getPage(int position) {
        // Any position other than 0 or 1 maps to the third page.
        return position == 0 ? mPanelViewOne : position == 1 ? mPanelViewTwo : mPanelViewThree;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(getPage(position));
        // The page itself is the key object, which is why isViewFromObject can compare by
        // identity.
        return getPage(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
