/*
 * Callers reach the four views through the public fields and set their own text and listeners
 * after construction, because the dialog is already showing when the constructor returns.
 */
package com.elsario.expressalimos;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** A dialog, shown at once, with a message, an input field and two buttons. */
public class CustomAlert {

    public Dialog dialog;
    public TextView tvAlert;
    public EditText etAlert;
    public Button btLeft, btRight;

    public CustomAlert(Context context) {
        dialog = new Dialog(context);
        // The findViewById calls below only find these views once the layout is set here.
        dialog.setContentView(R.layout.custom_alert);
        tvAlert = dialog.findViewById(R.id.tvAlert);
        etAlert = dialog.findViewById(R.id.etAlert);
        btLeft = dialog.findViewById(R.id.btLeft);
        btRight = dialog.findViewById(R.id.btRight);
        dialog.show();
    }
}
