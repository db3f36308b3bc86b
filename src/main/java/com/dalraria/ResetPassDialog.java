/*
 * A title-less dialog shows the caller's string resource and closes on OK, keeping no state for
 * its owner.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * A message about the password reset with one OK button that dismisses it.
 */
public class ResetPassDialog extends Dialog {

    /**
     * Unlike ChangePassDialog, an outside tap or a back press still closes it, since neither is
     * turned off.
     */
    public ResetPassDialog(Activity activity, int messageId) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_reset_pass);
        ((TextView) findViewById(R.id.reset_message)).setText(messageId);
        findViewById(R.id.reset_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
