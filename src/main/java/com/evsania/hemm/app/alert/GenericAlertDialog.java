package com.evsania.hemm.app.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

/**
 * A plain alert with a title, a message and an OK button that closes it.
 */
public class GenericAlertDialog {

    private static final String TAG = GenericAlertDialog.class.getSimpleName();

    public void showAlert(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // A context without a window (the application context used from a service, or an
            // activity already gone) cannot show a dialog; the message is only logged then.
            Log.e(TAG, title + " : " + msg, e);
        }
    }
}
