package com.selsafen.sip.media.iqdialer.ui.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.g;
import androidx.fragment.app.l;

import com.app.iqdialer.R;
import com.selsafen.sip.media.iqdialer.ui.callback.OnClearListener;
import com.selsafen.sip.media.iqdialer.ui.calllog.CallHistoryFragment;
import com.selsafen.sip.media.iqdialer.ui.calllog.ContactsFragment;
import com.selsafen.sip.media.iqdialer.ui.calllog.DialpadFragment;
import com.selsafen.sip.media.iqdialer.ui.generic.PagerSlidingTabStrip;

/**
 * Supplies the three main tabs. Positions in a() and in tabIcons must keep the same order.
 */
public final class MainPagerAdapter extends l implements PagerSlidingTabStrip.IconProvider {
    /**
     * Each constructor overwrites this, so it holds the most recently created adapter.
     */
    public static MainPagerAdapter instance;
    private int[] tabIcons = {R.drawable.ic_contacts, R.drawable.ic_menu,R.drawable.ic_history};

    public MainPagerAdapter(g fm) {
        super(fm);
        instance = this;
    }

    @Override
    public final Fragment a(int position) {
        switch (position) {
            case 0:
                return new ContactsFragment();
            case 1:
                return new DialpadFragment();
            case 2:
                return new CallHistoryFragment();
            // Any position past 2 also gets a dialpad page.
            default:
                return new DialpadFragment();
        }
    }

    @Override
    public final int getPageIconResId(int position) {
        // There is no fallback here: position must be 0 to 2, or the array index throws.
        return tabIcons[position];
    }

    @Override
    public final int b(Object object) {
        // -2 makes the pager recreate pages that implement OnClearListener
        if (object instanceof OnClearListener) {
            return -2;
        }
        try {
            return super.b(object);
        } catch (Exception e) {
            return 1;
        }
    }
}
