package com.elsario.expressalimos;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

/** The licence text in a dialog, shown at once, with its Accept button. */
public class LicenseAgreement {

    public Dialog dialog;
    public Button btAccept;

    public LicenseAgreement(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.license_agreement);
        btAccept = dialog.findViewById(R.id.btAccept);
        dialog.show();
    }
}
