package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.m;

import com.ixdarel.um.activities.MessageListFragment;
import com.ixdarel.um.activities.SettingsFragment;

/**
 * Two pages, with the message list at 0 and settings at 1. Each call to c creates a new fragment.
 */
public class MainPagerAdapter extends m {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int a() {
        return(2);
    }

    @Override
    public Fragment c(int pos) {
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
