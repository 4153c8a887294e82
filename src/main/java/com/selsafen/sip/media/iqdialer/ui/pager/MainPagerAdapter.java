/*
 * Supplies the pager's three tab pages and their icons, and lets pages be rebuilt on demand. The
 * constructor stores itself in the static instance field, so a later adapter replaces an earlier
 * one there. refresh() makes the pager call getItemPosition for each live page. Pages that
 * implement OnClearListener are then dropped and recreated through getItem.
 */
package com.selsafen.sip.media.iqdialer.ui.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.app.iqdialer.R;
import com.selsafen.sip.media.iqdialer.ui.callback.OnClearListener;
import com.selsafen.sip.media.iqdialer.ui.calllog.CallHistoryFragment;
import com.selsafen.sip.media.iqdialer.ui.calllog.ContactsFragment;
import com.selsafen.sip.media.iqdialer.ui.calllog.DialpadFragment;
import com.selsafen.sip.media.iqdialer.ui.generic.PagerSlidingTabStrip;

/**
 * Supplies the three main tabs. Positions in getItem() and in tabIcons must keep the same order.
 */
public final class MainPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconProvider {
    /**
     * Holds the most recently constructed adapter; null before any is built.
     */
    public static MainPagerAdapter instance;
    private int[] tabIcons = {R.drawable.ic_contacts, R.drawable.ic_menu,R.drawable.ic_history};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        instance = this;
    }

    @Override
    public final Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ContactsFragment();
            case 1:
                return new DialpadFragment();
            case 2:
                return new CallHistoryFragment();
            default:
                // Positions beyond 2 fall back to a dial pad page, though getCount keeps positions
                // within 0 to 2.
                return new DialpadFragment();
        }
    }

    @Override
    public final int getCount() {
        // The page count follows the icon array, so adding a page needs both a new icon and a new
        // case in getItem.
        return tabIcons.length;
    }

    /**
     * Rebuilds the pages that implement OnClearListener (see getItemPosition).
     */
    public final void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public final int getPageIconResId(int position) {
        return tabIcons[position];
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate pages that implement OnClearListener
        if (object instanceof OnClearListener) {
            return POSITION_NONE;
        }
        try {
            // Other pages keep their place, since FragmentStatePagerAdapter's default reports them
            // as unchanged.
            return super.getItemPosition(object);
        } catch (Exception e) {
            return 1;
        }
    }
}
