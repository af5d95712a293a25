/*
 * Builds and shows the app's AlertDialogs: errors, feedback, notification creation and status,
 * about, change log and the forced-update prompt. Every dialog except the update prompt goes
 * through showDialog, which records it in a weakly keyed set before showing it. The two private
 * inner classes hold per-dialog state, the chosen feedback option or the chosen minute count, that
 * their listeners update as the user interacts and read when the positive button is pressed.
 * createUpdateDialog only builds its dialog, leaving the showing and lifecycle to the caller.
 */
package com.rensatix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.ServerNotificationManager;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.StopNotification;
import com.rensatix.android.visalia.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

public class DialogHelper {

    // Weakly held, so a dismissed dialog and its activity can still be collected.
    private static final Set<Dialog> openDialogs = Collections.newSetFromMap(new WeakHashMap<Dialog, Boolean>());

    /**
     * The lock guards the WeakHashMap-backed set, which is not thread-safe on its own; adding and
     * showing happen together under it.
     */
    private static void showDialog(Dialog dialog) {
        synchronized (openDialogs) {
            openDialogs.add(dialog);
            dialog.show();
        }
    }

    public static void showErrorDialog(final Context context) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.error_deleting_notification_title)
                .setMessage(R.string.error_deleting_notification_msg)
                .setIcon(R.drawable.ic_action_alerts_and_states_error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        showDialog(dialog);
    }

    /**
     * Keeps the selected option between the list click and the Continue click, since the positive
     * button listener receives no list position of its own.
     */
    private static class FeedbackDialog {

        /**
         * Starts at 0 to match the item pre-checked in setSingleChoiceItems, so pressing Continue
         * without touching the list contacts the agency.
         */
        private int selectedIndex = 0;
        private AgencyFetcher contact;
        private Context context;
        /**
         * Index 0 is the agency contact, 1 a feature request and 2 a bug report; show relies on
         * this order to pick recipients.
         */
        private final String[] options;

        public FeedbackDialog(AgencyFetcher contact, Context context) {
            this.contact = contact;
            this.context = context;
            options = new String[] {
                    context.getString(R.string.contact) + " " + contact.getContactInfo(),
                    context.getString(R.string.app_feature_request),
                    context.getString(R.string.app_bug_report), };
        }

        /**
         * Builds the prefilled email body: app name, version name if known, version code if
         * non-negative, Android release and SDK, device name and local time, then a message header
         * with blank lines so the user types below it.
         */
        private String buildDeviceInfo() {
            StringBuilder builder = new StringBuilder();
            builder.append("----- State Information -----");
            builder.append("\n\n");
            builder.append("App Name: ");
            builder.append(context.getString(R.string.app_name));
            builder.append("\n");
            String versionName = AppUtils.getVersionName(context);
            if (versionName != null) {
                builder.append("App Version Name: ");
                builder.append(versionName);
                builder.append("\n");
            }

            int versionCode = AppUtils.getVersionCode(context);
            if (versionCode >= 0) {
                builder.append("App Version Code: ");
                builder.append(versionCode);
                builder.append("\n");
            }
            builder.append("Android Release: ");
            builder.append(Build.VERSION.RELEASE);
            builder.append("\n");
            builder.append("Android SDK: ");
            builder.append(Build.VERSION.SDK_INT);

            builder.append("\n");
            builder.append("Device Name: ");
            builder.append(AppUtils.getDeviceName());

            builder.append("\n");
            builder.append("Date and Time: ");
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm:ss a", Locale.getDefault());
            builder.append(dateFormat.format(new Date(System.currentTimeMillis())));

            builder.append("\n");
            builder.append("\n");
            builder.append("\n");
            builder.append("\n");
            builder.append("----- Message -----");
            builder.append("\n");
            builder.append("\n");

            return builder.toString();
        }

        public void show() {
            Dialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.send_feedback)
                    .setIcon(R.drawable.ic_action_feedback)
                    .setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedIndex = which;
                        }
                    })
                    .setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For indices 1 and 2 the option label doubles as the subject; index 0
                            // replaces it below.
                            String subject = options[selectedIndex];
                            String message = buildDeviceInfo();
                            String[] recipients = null;

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            // The message/rfc822 type narrows the chooser to apps that handle
                            // email.
                            intent.setType("message/rfc822");

                            if (selectedIndex == 0) {
                                // Contact transit agency
                                recipients = new String[] { contact.getEmail() };
                                subject = context.getString(R.string.rider_concern);
                            } else {
                                // Contact app support
                                recipients = new String[] { "support@feedback.example" };
                            }
                            intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                            try {
                                context.startActivity(Intent
                                        .createChooser(intent,
                                                context.getString(R.string.send_mail_with_elipsis)));
                            } catch (android.content.ActivityNotFoundException ex) {
                                Toast.makeText(context, R.string.there_are_no_email_clients_installed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel,
                            null)
                    .create();

            showDialog(dialog);
        }
    }

    /**
     * Holds the minute count chosen in the picker until Create is pressed.
     */
    private static class NotificationCreationDialog {
        private Context context;
        /**
         * Must start at 5, the picker's initial value, because the change listener fires only when
         * the user moves the picker.
         */
        private int minutes = 5;

        public NotificationCreationDialog(Context context) {
            this.context = context;
        }

        public void show(final BusStop stop, final ServerNotificationManager manager,
                boolean firstBus) {
            View view = View.inflate(context, R.layout.notification_creation_dialog, null);

            final RadioButton firstBusButton = (RadioButton) view
                    .findViewById(R.id.firstBusButton);
            RadioButton secondBusButton = (RadioButton) view
                    .findViewById(R.id.secondBusButton);
            // The first-bus button is the default; toggling the second one when firstBus is false
            // makes it the checked choice.
            if (!firstBus) {
                secondBusButton.toggle();
            }

            NumberPicker numPicker = (NumberPicker) view
                    .findViewById(R.id.numMinsNumberPicker);
            // Allows 1 to 60 minutes; with wrapping off, scrolling past 60 stops there instead of
            // jumping to 1.
            numPicker.setMinValue(1);
            numPicker.setMaxValue(60);
            numPicker.setValue(5);
            numPicker.setWrapSelectorWheel(false);
            // Blocks focus on the picker's text field so the soft keyboard does not pop up for
            // direct entry.
            numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    NotificationCreationDialog.this.minutes = newVal;
                }
            });

            Dialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.create_notification)
                    .setIcon(R.drawable.ic_action_alerts_and_states_add_alarm)
                    .setView(view)
                    .setPositiveButton(R.string.create_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes true for the first bus only if its button is still checked,
                            // so choosing the second bus sends false.
                            manager.createNotification(stop,
                                    minutes,
                                    firstBusButton.isChecked());
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            showDialog(dialog);
        }
    }

    public static void showFeedbackDialog(final Context context,
            AgencyFetcher agencyContactInfo) {
        new FeedbackDialog(agencyContactInfo, context).show();
    }

    public static void showNotificationCreationDialog(final Context context,
            final BusStop stop,
            final ServerNotificationManager manager,
            boolean showFirstBus) {
        new NotificationCreationDialog(context).show(stop, manager, showFirstBus);
    }

    /**
     * Only ALREADY_EXISTS and CREATION_ERROR produce a dialog; any other result shows nothing.
     */
    public static void showScheduleResultDialog(Context context, ServerNotificationManager.CreateResult result) {
        if (result == ServerNotificationManager.CreateResult.ALREADY_EXISTS) {
            Dialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.duplicate_notification)
                    .setMessage(R.string.notifications_already_exists_msg)
                    .setIcon(R.drawable.ic_action_alerts_and_states_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            showDialog(dialog);

        } else if (result == ServerNotificationManager.CreateResult.CREATION_ERROR) {
            Dialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.error_creating_notification_msg)
                    .setMessage(R.string.error_creating_notification_text)
                    .setIcon(R.drawable.ic_action_alerts_and_states_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            showDialog(dialog);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the store listing start even when the context is not an
     * activity.
     */
    private static void openPlayStore(Context context) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.rensatix.android.visalia"));
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * When the version name cannot be read, the version line is left empty rather than showing a
     * bare label.
     */
    public static void showAboutDialog(final Context context) {
        View view = View.inflate(context, R.layout.about_dialog, null);
        TextView versionView = (TextView) view.findViewById(R.id.versionTextView);
        StringBuilder builder = new StringBuilder();
        String versionName = AppUtils.getVersionName(context);
        if (versionName != null) {
            builder.append(context.getString(R.string.version));
            builder.append(" ");
            builder.append(versionName);
        }
        versionView.setText(builder.toString());

        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.about)
                .setIcon(R.drawable.ic_action_about_light)
                .setView(view)
                .setPositiveButton(R.string.close, null).create();
        showDialog(dialog);
    }

    public static void showChangeLogDialog(final Context context) {
        View view = View.inflate(context, R.layout.activity_changelog, null);
        TextView changelog = (TextView) view.findViewById(R.id.changeLogView);
        // The change log string resource holds HTML markup, rendered into styled text for the
        // view.
        changelog.setText(Html.fromHtml(context.getResources().getString(R.string.change_log_text)));

        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.change_log)
                .setIcon(R.drawable.ic_action_about_light)
                .setView(view)
                .setPositiveButton(R.string.close, null).create();
        showDialog(dialog);
    }

    public static void showMessageDialog(Context context, String title, String message) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_action_alerts_and_states_error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        showDialog(dialog);
    }

    /**
     * Example: a notification with minutesBefore 10 gives the notification_set_for text, " 10 ",
     * then minutes_before_arrival and a period.
     */
    public static void showStopNotificationDialog(final Context context,
            final ServerNotificationManager notificationManager,
            final StopNotification notification) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.stop_notification_title)
                .setIcon(R.drawable.ic_action_device_access_alarms)
                .setMessage(context.getString(R.string.notification_set_for) + " "
                        + notification.minutesBefore
                        + " "
                        + context.getString(R.string.minutes_before_arrival) + ".")
                .setNegativeButton(R.string.cancel_notification_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel Notification deletes it through the manager; Close only
                                // dismisses, which AlertDialog does for any button press.
                                notificationManager.deleteNotification(notification);
                            }
                        })
                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        showDialog(dialog);
    }

    /**
     * Returned unshown and not added to openDialogs; declining finishes the activity, so the app
     * cannot be used further without updating.
     */
    public static Dialog createUpdateDialog(final Context context, final Activity activity) {
        return new AlertDialog.Builder(context)
                .setTitle("New version available")
                .setMessage("Please, update app to latest version to continue getting the latest transit information.")
                .setPositiveButton("Update", (dialog, which) -> {
                    openPlayStore(context);
                })
                .setNegativeButton("No, thanks", (dialog, which) -> {
                    activity.finish();
                }).create();
    }
}
