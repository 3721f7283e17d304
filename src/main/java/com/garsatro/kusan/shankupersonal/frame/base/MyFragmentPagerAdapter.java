package com.garsatro.kusan.shankupersonal.frame.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is kept as given, not copied. Changes to it appear after notifyDataSetChanged.
     */
    private ArrayList<Fragment> fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * A pager inside a page (DeliveryListMainFragment) shares the activity's FragmentManager and
     * is measured while the outer pager's transaction is running; its own transaction is then
     * already committed and runs in that same pass, so the nested executePendingTransactions call
     * is skipped.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (IllegalStateException e) {
            // Only the recursive-entry case is swallowed, matched by its exact message text. Any
            // other IllegalStateException is rethrown.
            if (!"Recursive entry to executePendingTransactions".equals(e.getMessage())) {
                throw e;
            }
        }
    }
}
