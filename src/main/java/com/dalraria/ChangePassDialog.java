/*
 * A title-less dialog shows one message, picked by the caller's string resource id. Its OK button
 * only dismisses it, and what happens next is left to the listener the owner sets.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Tells the user to sign in again; the owner's dismiss listener does the logout.
 */
public class ChangePassDialog extends Dialog {

    public ChangePassDialog(Activity activity, int messageId) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_pass);
        // A tap outside cannot close it, so the user has to press OK.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.change_pass_message)).setText(messageId);
        findViewById(R.id.change_pass_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
