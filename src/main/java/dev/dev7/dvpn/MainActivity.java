package dev.dev7.dvpn;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.dvpn.interfaces.ChangeFragmentListener;
import dev.dev7.dvpn.utils.ServersUtils;

public class MainActivity extends FragmentActivity implements ChangeFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The servers are loaded before any fragment, a restored one included, reads them.
        if (ServersUtils.SERVERS.length() == 0) {
            ServersUtils.LoadServers(this);
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HomeFragment(), HomeFragment.FRAGMENT_NAME)
                    .commit();
        }
    }

    /**
     * Shows next on top of current, which is hidden and comes back on Back or when next pops the
     * back stack. The flag is false at the one call and asks for nothing more.
     */
    @Override
    public void changeFragment(Fragment current, Fragment next, String tag, boolean flag) {
        getSupportFragmentManager().beginTransaction()
                .hide(current)
                .add(android.R.id.content, next, tag)
                .addToBackStack(tag)
                .commit();
    }
}
