/*
 * The ViewPager calls startUpdate, then instantiateItem, destroyItem and setPrimaryItem as pages
 * come and go, then finishUpdate. Fragment operations from one such pass are gathered into a
 * single transaction that finishUpdate commits. add and remove change the stack and call
 * notifyDataSetChanged. The pager then asks getItemPosition, and its POSITION_NONE for a removed
 * fragment makes the pager call destroyItem, which removes that fragment instead of detaching it.
 * currentPrimaryItem tracks the one fragment whose menu and user-visible hint are switched on.
 */
package com.midavel.android.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A pager adapter over a stack of given fragment instances, in the order they were added. Like
 * FragmentPagerAdapter, a page's fragment is added to the pager's container (and detached when it
 * goes off screen); a fragment removed from the stack is removed from the FragmentManager.
 */
public class FragmentStackPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * A fragment's index in this list is its page position.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Opened by the first instantiateItem or destroyItem of an update pass and shared until
     * finishUpdate commits it; null between passes.
     */
    private FragmentTransaction currentTransaction = null;
    private Fragment currentPrimaryItem = null;

    public FragmentStackPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Null when position is out of range.
     */
    public Fragment getItem(int position) {
        if (position < 0 || position >= fragments.size()) {
            return null;
        }
        return fragments.get(position);
    }

    public void add(Fragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    public void remove(Fragment fragment) {
        if (fragments.remove(fragment)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added by the container's id, so a pager without an id could not host them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Unlike getItem, this throws for a position out of range.
        final Fragment fragment = fragments.get(position);
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // A detached fragment was shown before and is reattached with its state. One never added
        // goes into the container, and one already attached needs no operation.
        if (fragment.isDetached()) {
            currentTransaction.attach(fragment);
        } else if (!fragment.isAdded()) {
            currentTransaction.add(container.getId(), fragment);
        }

        // Any page that is not the primary one starts with its menu and visibility hint off;
        // setPrimaryItem switches them on for exactly one page.
        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        if (fragments.contains(fragment)) {
            // still in the stack, only off screen
            currentTransaction.detach(fragment);
        } else {
            // It is no longer in the stack, so the FragmentManager drops it. If the same instance
            // is added again later, it is neither added nor detached and takes the add path.
            currentTransaction.remove(fragment);
        }

        // Clearing this lets a later setPrimaryItem with the same fragment switch its menu and
        // hint back on.
        if (fragment == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // The commit runs synchronously, so the fragments' views exist by the time the pager
            // matches them in isViewFromObject. Allowing state loss keeps a commit after the state
            // is saved from throwing.
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The pager pairs its child views with items through each fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    /**
     * The fragment's current index, or POSITION_NONE once it was removed from the stack.
     */
    @Override
    public int getItemPosition(Object object) {
        // With the stack [A, B, C], removing B gives C the position 1 and B POSITION_NONE.
        final int index = fragments.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }
}
