package com.rensatix.android.listeners;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host that the tab fragments tell, once their view exists, that they are there.
 */
public interface FragmentListener {
    void onFragmentAttached(Fragment fragment);
}
