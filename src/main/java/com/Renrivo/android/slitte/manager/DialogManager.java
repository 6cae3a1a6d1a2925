package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import com.Renrivo.android.slitte.widgets.dialogs.ChaynsDialog;

public class DialogManager {

    /**
     * Title, texts and listeners may be null, as showOkDialog passes null for the title and the
     * second button.
     */
    public static ChaynsDialog show(Activity activity, String title, String message, String positiveText, View.OnClickListener positiveListener,
                                    String negativeText, View.OnClickListener negativeListener, boolean cancelable) {
        ChaynsDialog dialog = new ChaynsDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(positiveText, positiveListener);
        dialog.setNegativeButton(negativeText, negativeListener);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * A message with an OK button (onOk may be null); the message may hold HTML.
     */
    public static ChaynsDialog showOkDialog(Activity activity, String message, View.OnClickListener onOk, boolean cancelable) {
        // No title and no second button, only OK.
        return show(activity, null, message, activity.getString(android.R.string.ok), onOk, null, null, cancelable);
    }

    /**
     * Asks for a text (a password): the callback hears the text, or null when the dialog is cancelled or closes by
     * itself after autoClose seconds (0: it stays).
     */
    public static ChaynsDialog showInputDialog(Activity activity, int title, IValueCallback<String> callback, int autoClose) {
        EditText input = new EditText(activity);
        // The password variation hides the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ChaynsDialog dialog = new ChaynsDialog(activity);
        dialog.setTitle(title);
        dialog.setView(input);
        // OK hands over the text as typed, which may be empty; only cancel and auto-close give
        // null.
        dialog.setPositiveButton(activity.getString(android.R.string.ok), v -> callback.callback(input.getText().toString()));
        dialog.setNegativeButton(activity.getString(android.R.string.cancel), v -> callback.callback(null));
        dialog.setNegativeCloseTime(autoClose);
        // Cancelling with back or outside the dialog reports null, like the cancel button.
        dialog.setOnCancelListener(d -> callback.callback(null));
        dialog.show();
        return dialog;
    }

    /**
     * A list to choose one of, checked preselected; choosing closes it and tells the listener which.
     */
    public static AlertDialog showRadioButtonDialog(Activity activity, CharSequence[] items, int checked, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity).setSingleChoiceItems(items, checked, (dialog, which) -> {
            // The dialog is closed before the listener runs. The listener gets the index of the
            // chosen item.
            dialog.dismiss();
            listener.onClick(dialog, which);
        }).show();
    }
}
