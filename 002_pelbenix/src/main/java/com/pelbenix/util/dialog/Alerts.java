/*
 * Builds and shows a two-button AlertDialog and turns its yes, no and cancel events into one
 * ClickResult for the caller's Listener. The int-message overload looks the text up with the
 * context and passes it to the String overload, which does all the building and showing.
 */
package com.pelbenix.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Yes/no dialogs that report the answer to a Listener.
 */
public class Alerts {

    /**
     * The answer handed to Listener.onClick; CANCEL covers closing the dialog without pressing
     * either button.
     */
    public enum ClickResult { YES, NO, CANCEL }

    public interface Listener {
        void onClick(ClickResult clickResult);
    }

    public static AlertDialog showYesNoDialog(Context context, int titleId, int messageId, int yesId, int noId,
                                              Listener listener, int iconId) {
        // Checked here too, because getString needs the context before the other overload's own
        // check is reached.
        if (context == null) return null;
        return showYesNoDialog(context, titleId, context.getString(messageId), yesId, noId, listener, iconId);
    }

    /**
     * Shows the dialog: the yes button gives YES, the no button NO, and back or a touch outside
     * CANCEL. An iconId of -1 means no icon. Returns null without a context.
     */
    public static AlertDialog showYesNoDialog(Context context, int titleId, String message, int yesId, int noId,
                                              final Listener listener, int iconId) {
        if (context == null) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(yesId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null listener is allowed: the button still closes the dialog but
                        // reports nothing.
                        if (listener != null) listener.onClick(ClickResult.YES);
                    }
                })
                .setNegativeButton(noId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onClick(ClickResult.NO);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) listener.onClick(ClickResult.CANCEL);
                    }
                });
        // Only -1 skips the icon; any other id, 0 included, is handed to setIcon.
        if (iconId != -1) builder.setIcon(iconId);
        AlertDialog dialog = builder.create();
        // The dialog is shown before it is returned, so the caller gets a visible dialog it can
        // dismiss.
        dialog.show();
        return dialog;
    }
}
