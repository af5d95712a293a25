/*
 * Shows the open-source licences in an alert with a title, the licence text and a Close button.
 * Because it is hosted in a DialogFragment, the fragment manager restores it after a configuration
 * change.
 */
package com.rensatix.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.rensatix.android.visalia.R;

/**
 * The open-source licences of the libraries the app uses, in a dialog.
 */
public class LicensesDialogFragment extends DialogFragment {
    public static void showLicenses(FragmentActivity activity) {
        // The "licenses" tag lets the fragment manager find this dialog again by name.
        new LicensesDialogFragment().show(activity.getSupportFragmentManager(), "licenses");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.open_source_licenses)
                .setMessage(R.string.licenses_text)
                .setPositiveButton(R.string.close, null)
                .create();
    }
}
