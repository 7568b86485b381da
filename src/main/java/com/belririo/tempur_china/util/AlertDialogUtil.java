/*
 * Builds AlertDialogs with one positive and one negative button. Each public method fills a
 * builder and passes it to show, which wires the two listeners to the buttons and displays the
 * dialog.
 */
package com.belririo.tempur_china.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belririo.tempur_china.R;

public class AlertDialogUtil {

    public interface OnChooseConfirmListener {
        void onClick();
    }

    public interface OnChooseCancelListener {
        void onClick();
    }

    /**
     * The privacy protocol: it can only be left by agreeing or disagreeing.
     */
    public static void showProtocol2Dialog(Context context, final OnChooseConfirmListener confirm,
                                           final OnChooseCancelListener cancel) {
        show(new AlertDialog.Builder(context)
                .setTitle(R.string.protocol_title)
                .setMessage(R.string.protocol_message)
                .setCancelable(false), R.string.agree, R.string.disagree, confirm, cancel);
    }

    public static void showUpdateDialog(Context context, String message, String title,
                                        final OnChooseConfirmListener confirm, final OnChooseCancelListener cancel) {
        // This builder stays cancelable, so the back key closes the dialog without calling either
        // listener.
        show(new AlertDialog.Builder(context).setTitle(title).setMessage(message),
                R.string.update, R.string.android_auto_update_dialog_btn_cancel, confirm, cancel);
    }

    private static void show(AlertDialog.Builder builder, int positive, int negative,
                             final OnChooseConfirmListener confirm, final OnChooseCancelListener cancel) {
        // Both listeners are called without a null check, so callers must pass both. The dialog
        // dismisses itself after either button is pressed.
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirm.onClick();
            }
        }).setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel.onClick();
            }
        }).show();
    }
}
