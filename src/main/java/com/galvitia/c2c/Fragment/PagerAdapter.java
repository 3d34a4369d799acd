/*
 * Supplies the tab pages for a ViewPager: getCount reports the tab count given at construction,
 * and position 0 creates a new Timeline_Fragment.
 */
package com.galvitia.c2c.Fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Fixed when the adapter is built, and never changed afterwards.
	 */
	int mNumOfTabs;
	 
    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }
 
    @Override
    public Fragment getItem(int position) {
 
        switch (position) {
        case 0:
        	Timeline_Fragment tab1 = new Timeline_Fragment();
            return tab1;
        }
        return null;
    }
 
    @Override
    public int getCount() {
        return mNumOfTabs;
    }
    
}
