/*
 * Shows the given recovery code in a dialog that cannot be cancelled, so only its two buttons
 * close it. Copy sets a flag and then dismisses, while OK just dismisses.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows the recovery code of a new authenticator binding once; isCopyItem tells the dismiss
 * listener to put it on the clipboard.
 */
public class OtpSaveCodeDialog extends Dialog {
    private boolean copyItem = false;

    public OtpSaveCodeDialog(Activity activity, String recoveryCode) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_otp_save_code);
        // Back presses and outside taps are ignored, so the user has to pick one of the buttons.
        setCancelable(false);
        ((TextView) findViewById(R.id.recovery_code)).setText(recoveryCode);
        findViewById(R.id.recovery_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss, so the flag is already true when the dismiss listener runs.
                copyItem = true;
                dismiss();
            }
        });
        findViewById(R.id.recovery_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public boolean isCopyItem() {
        return copyItem;
    }
}
