package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.view.View;

import com.Renrivo.android.slitte.widgets.dialogs.ChaynsDialog;

public class DialogManager {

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
}
