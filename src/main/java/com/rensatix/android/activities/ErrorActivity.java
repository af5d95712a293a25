/*
 * Shows the splash layout with an error message and, when the launching intent carries a Google
 * Play services status that the user can resolve, Google's resolution dialog on top of it; the
 * activity finishes once that dialog is dismissed, or at once when there is no dialog to show.
 */
package com.rensatix.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.rensatix.android.visalia.R;
import com.google.android.gms.common.GoogleApiAvailability;

public class ErrorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_splash);
		TextView messageView = (TextView) findViewById(R.id.splash_message);
		messageView.setText(getString(R.string.unhappy_error));

		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		// A missing extra yields -1, which the check below treats as no status.
		int status = this.getIntent().getIntExtra("PlayServicesStatus", -1);

		Dialog dialog = null;
		if (status >= 0 && api.isUserResolvableError(status)) {
			// 900 is the request code passed with the resolution flow the dialog can start.
			dialog = api.getErrorDialog(this, status, 900);
		}

		if (dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ErrorActivity.this.finish();
                }
            });

			dialog.show();
		} else {
			this.finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
