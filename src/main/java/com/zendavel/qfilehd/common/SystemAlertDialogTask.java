/*
 * Shows a plain notice with a custom title and a single OK button. It is built on the application
 * context and raised with a system window type, so it is not attached to an activity window. The
 * runnable needs a thread with a looper, such as the UI thread.
 */
package com.zendavel.qfilehd.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qfilehd.R;

class SystemAlertDialogTask implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    SystemAlertDialogTask(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public void run() {
        Context applicationContext = context.getApplicationContext();
        // Nothing is shown when no application context is available.
        if (applicationContext != null) {
            // The title view is inflated with the given context, but the builder uses the
            // application context. That is why the window type is set below.
            View dialogTitleView = View.inflate(context, R.layout.component_custom_dialog_title, null);
            TextView textViewTitle = (TextView) dialogTitleView.findViewById(R.id.textView_AlertTitle);
            textViewTitle.setText(title);
            AlertDialog.Builder builder = new AlertDialog.Builder(applicationContext);
            // Not cancelable, so only the OK button closes the alert.
            builder.setCancelable(false);
            // The padding uses the original context, the same one the title view was inflated
            // with.
            CommonResource.addPaddingForTitleTextView(context, textViewTitle);
            builder.setCustomTitle(dialogTitleView);
            builder.setMessage(message);
            // The button label comes from the application context's resources.
            builder.setPositiveButton(applicationContext.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // create() is used instead of show() on the builder, because the window type must be
            // set before the window is shown.
            AlertDialog alert = builder.create();
            // system alert window type, since the dialog is built on the application context
            alert.getWindow().setType(2003);
            alert.show();
        }
    }
}
