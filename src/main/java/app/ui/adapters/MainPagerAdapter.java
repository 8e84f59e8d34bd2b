package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixdarel.um.activities.MessageListFragment;
import com.ixdarel.um.activities.SettingsFragment;

/**
 * Two pages, with the message list at 0 and settings at 1. Each call to getItem creates a new fragment.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return(2);
    }

    @Override
    public Fragment getItem(int pos) {
        switch (pos) {
            case 0:
                return (new MessageListFragment());

            case 1:
                return (new SettingsFragment());
        }

        // Any other position yields null.
        return null;
    }

}
