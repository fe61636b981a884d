/*
 * Pages through five CalendarWeekFragment pages, each given its page index under the "position"
 * argument. The static map keeps the latest fragment for each index, filled both when getItem
 * builds a page and when instantiateItem returns one, so code outside the pager can reach a page's
 * fragment.
 */
package com.EvreTra.TimeSheet.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.EvreTra.TimeSheet.calendar.CalendarWeekFragment;

import java.util.HashMap;
import java.util.Map;

public class RecordsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Replaced on every getItem call, so it holds only the bundle given to the page built last.
     */
    private Bundle fragmentArgs;
    /**
     * Static, so every instance shares it, and each new adapter replaces it with an empty map;
     * keys run from 0 to 4.
     */
    public static Map<Integer, Fragment> fragments;

    public RecordsPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {
        CalendarWeekFragment weekFragment = new CalendarWeekFragment();
        fragmentArgs = new Bundle();
        // Positions wrap around the five pages
        fragmentArgs.putInt("position", position % 5);
        weekFragment.setArguments(fragmentArgs);
        fragments.put(fragmentArgs.getInt("position"), weekFragment);
        return weekFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page the fragment manager restored, e.g. after rotation, never reaches getItem, so
        // every page shown is keyed here.
        Fragment weekFragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position % 5, weekFragment);
        return weekFragment;
    }

    @Override
    public int getCount() {
        // A fixed count of five pages, matching the index range used as map keys.
        return 5;
    }
}
