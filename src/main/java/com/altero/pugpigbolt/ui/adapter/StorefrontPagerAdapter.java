/*
 * Supplies ViewPager2 pages for a list of filter-group names, with each page's fragment built by
 * the parent StorefrontGroupFragment. Each page's item id is the hash code of its filter string,
 * and getFragment finds the live fragment by the "f" + id tag that FragmentStateAdapter gives its
 * fragments. Titles and reverse lookups also go through the parent and the same list.
 */
package com.altero.pugpigbolt.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.ui.fragment.StorefrontFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;

import java.util.ArrayList;

public class StorefrontPagerAdapter extends FragmentStateAdapter {

    private final FragmentManager fragmentManager;
    private final StorefrontGroupFragment parent;
    private final ArrayList<String> filters;

    public StorefrontPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, StorefrontGroupFragment parent, ArrayList<String> filters) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.parent = parent;
        this.filters = filters;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return parent.fragmentForGroup(filters.get(position));
    }

    public String getFilterGroup(int position) {
        // Out-of-range positions give null rather than throwing.
        return (position >= 0 && position < filters.size()) ? filters.get(position) : null;
    }

    public StorefrontFragment getFragment(int position) {
        String filterGroup = getFilterGroup(position);
        // The tag must match getItemId; this returns null when the page's fragment has not been
        // created yet.
        return (StorefrontFragment) fragmentManager.findFragmentByTag("f" + (filterGroup != null ? filterGroup.hashCode() : position));
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public long getItemId(int position) {
        return this.filters.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must agree with getItemId, so ViewPager2 can tell which saved fragments still belong to
        // a current filter.
        return filters.stream().anyMatch(filter -> filter.hashCode() == itemId);
    }

    public CharSequence getPageTitle(int position) {
        return parent.titleForGroup(filters.get(position));
    }

    public int indexOfFilterGroup(String filterGroup) {
        return filters.indexOf(filterGroup);
    }
}
