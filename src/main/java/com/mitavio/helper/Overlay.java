/*
 * Shows status messages in a single reused AlertDialog, always on the main looper. The first
 * showMessage builds and shows the dialog. Later calls replace its text and show it again, and
 * close dismisses it while keeping it for reuse.
 */
package com.mitavio.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

public class Overlay {

    private AlertDialog alertDialog;
    private Activity activity;
    /**
     * Read only when the dialog is first built, so it must be set before the first showMessage.
     */
    private boolean isCancelable = false;

    public Overlay(Activity activity) {
        this.activity = activity;
    }

    public void showMessage(final String message) {

        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (alertDialog == null) alertDialog = createDialogue(message);
                else {
                    // The dialog is reused even after close, so a dismissed dialog reappears with
                    // the new text.
                    alertDialog.setMessage(message);
                    alertDialog.show();
                }
            }
        });
    }

    public void setCancelable(boolean isCancelable) {
        this.isCancelable = isCancelable;
    }

    public void close() {
        if (alertDialog != null) alertDialog.dismiss();
    }

    private AlertDialog createDialogue(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

        return alertDialog;
    }
}
