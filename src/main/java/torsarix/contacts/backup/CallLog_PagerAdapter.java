/*
 * Supplies the call-log ViewPager with one fragment per tab. It builds a new outgoing, incoming or
 * missed fragment each time the pager asks for a page, and it reports as many pages as the tab
 * count given to the constructor.
 */
package torsarix.contacts.backup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Page i is the fragment for tab i as CallLogs adds them: outgoing, incoming, missed.
 */
public class CallLog_PagerAdapter extends FragmentStatePagerAdapter {

    int mNumOfTabs;

    public CallLog_PagerAdapter(FragmentManager fm, int numOfTabs) {
        // Only the page on screen is resumed; the other pages stay at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new CallLog_Outgoing();
            case 1:
                return new CallLog_Incoming();
            // Every position from 2 upward gives the missed-calls fragment.
            default:
                return new CallLog_missing();
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
