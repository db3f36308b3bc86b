/*
 * A confirm dialog whose two buttons both dismiss it. OK sets a flag first, so the owner's dismiss
 * listener can read isExit to tell a confirmed sign-out from a cancel.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * Asks to confirm the sign-out; isExit tells the dismiss listener which button closed it.
 */
public class ExitPromptDialog extends Dialog {
    /**
     * Stays false for Cancel, a back press or a tap outside, because each of these dismisses
     * without setting it.
     */
    private boolean exit = false;

    public ExitPromptDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit_prompt);
        findViewById(R.id.exit_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit = true;
                dismiss();
            }
        });
        findViewById(R.id.exit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public boolean isExit() {
        return exit;
    }
}
