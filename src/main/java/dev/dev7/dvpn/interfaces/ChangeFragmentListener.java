/*
 * Lets a fragment have its host show another fragment over it.
 */
package dev.dev7.dvpn.interfaces;

import androidx.fragment.app.Fragment;

public interface ChangeFragmentListener {
    void changeFragment(Fragment current, Fragment next, String tag, boolean flag);
}
