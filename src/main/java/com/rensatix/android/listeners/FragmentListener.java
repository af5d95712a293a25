package com.rensatix.android.listeners;

import androidx.fragment.app.Fragment;

/**
 * Implemented by a host that can display the given fragment.
 */
public interface FragmentListener {
    void showFragment(Fragment fragment);
}
