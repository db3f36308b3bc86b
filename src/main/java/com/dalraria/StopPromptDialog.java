/*
 * A title-less confirmation dialog with two buttons that both dismiss it. Only OK sets the flag
 * first, so whatever reads isStop() after dismissal sees true only for OK; a back press or outside
 * touch leaves it false.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * Asks to confirm stopping (or cancelling) the connection; isStop tells the dismiss listener
 * which button closed it.
 */
public class StopPromptDialog extends Dialog {
    /**
     * Nothing resets this, so a reused instance stays true once OK was tapped.
     */
    private boolean stop = false;

    public StopPromptDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_stop_prompt);
        findViewById(R.id.stop_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss() so a dismiss listener already reads true.
                stop = true;
                dismiss();
            }
        });
        findViewById(R.id.stop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public boolean isStop() {
        return stop;
    }
}
