package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalraria.util.DeviceUtil;

/**
 * Tells the user that the administrator must bind this device first; copyItem tells the dismiss
 * listener to put user and serial on the clipboard.
 */
public class BindPromptDialog extends Dialog {
    public boolean copyItem = false;

    public BindPromptDialog(Activity activity, String username) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bind_prompt);
        ((TextView) findViewById(R.id.bind_user)).setText(activity.getString(R.string.bind_user, username));
        ((TextView) findViewById(R.id.bind_sn)).setText(activity.getString(R.string.bind_sn, DeviceUtil.getSn(activity)));
        findViewById(R.id.bind_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyItem = true;
                dismiss();
            }
        });
        findViewById(R.id.bind_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
