/*
 * Turns the two diagnosis flags into fixed ok or fail strings, one line for the network and one
 * for the orchestrator, then waits for OK to dismiss.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Shows the network and orchestrator states found by the diagnosis.
 */
public class CheckResultDialog extends Dialog {

    public CheckResultDialog(Activity activity, boolean isNetworkOk, boolean isOrchOk) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_check_result);
        ((TextView) findViewById(R.id.check_network)).setText(isNetworkOk ? R.string.check_network_ok : R.string.check_network_fail);
        ((TextView) findViewById(R.id.check_orch)).setText(isOrchOk ? R.string.check_orch_ok : R.string.check_orch_fail);
        // OK only dismisses, and the dialog keeps no result for its owner to read.
        findViewById(R.id.check_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
