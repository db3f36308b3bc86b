/*
 * Keeps all request data in an SMSDlgParam and drives two HttpClient calls. smsSend answers on the
 * main-looper handler, which turns resend back on, and smsVerify answers through doWithAuthResult.
 * Back presses and outside taps are blocked, so the dialog closes only by the close button, a
 * successful sign-in or a binding answer, and each of these first marks the param as closed
 * normally. A successful answer saves the login through OtpActivity.saveLogin.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalraria.entity.SMSDlgParam;
import com.dalraria.enums.AuthStep;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the SMS code of the second sign-in factor. A finished verification calls cancel(), whose
 * listener opens the main screen; a device-binding answer dismisses it with isShowDeviceBindDlg().
 */
public class SmsAuthDialog extends Dialog implements DoWithAuthResult {
    private final Activity activity;
    /**
     * Exposed through getParam, so the owner can build a new dialog from the same values and
     * flags.
     */
    private final SMSDlgParam param;
    /**
     * Set only by a device-binding answer, just before dismiss, and read through
     * isShowDeviceBindDlg.
     */
    private boolean showDeviceBindDlg = false;
    private TextView textPrompt;
    private TextView textResend;
    private EditText editCode;
    private Button btnOk;
    /**
     * Bound to the main looper explicitly, so its replies run on the UI thread wherever smsSend
     * posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            if (message.what == 12288) {
                Bundle data = message.getData();
                // Resend is turned back on for every 12288 reply, whether it succeeded or failed.
                enableResend(true);
                if (data.getInt("code") == 200) {
                    showPrompt(activity.getString(R.string.sms_password_ok), false);
                } else {
                    showPrompt(OtpActivity.getErrorText(activity, data.getInt("code"), data.getString("content")), true);
                }
            }
            return true;
        }
    });

    public SmsAuthDialog(Activity activity, String phoneNumber, String customerId, String username, String url,
                         String password, String middleToken, boolean codeSent) {
        this(activity, new SMSDlgParam(phoneNumber, customerId, username, url, password, middleToken, codeSent));
    }

    public SmsAuthDialog(final Activity activity, final SMSDlgParam param) {
        super(activity);
        this.activity = activity;
        this.param = param;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sms_auth);
        // Together these two calls stop back presses and outside taps from closing the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.sms_phone)).setText(activity.getString(R.string.sms_sent_to, param.getPhoneNumber()));
        textPrompt = findViewById(R.id.sms_prompt);
        textResend = findViewById(R.id.sms_resend);
        editCode = findViewById(R.id.sms_code);
        btnOk = findViewById(R.id.sms_ok);
        textResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editCode.getText().toString().trim();
                // An empty code is refused locally and nothing is sent.
                if (code.isEmpty()) {
                    showPrompt(activity.getString(R.string.sms_code_empty), true);
                    return;
                }
                // Stays disabled until the verify answer comes back, and every outcome enables it
                // again.
                btnOk.setEnabled(false);
                new HttpClient(activity.getApplicationContext()).smsVerify(param.getUrl(), param.getCustomerId(),
                        param.getUsername(), param.getPassword(), param.getMiddleToken(), code, SmsAuthDialog.this);
            }
        });
        findViewById(R.id.sms_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked as a normal close before dismiss, like the other two ways out.
                param.setClosedNormal(true);
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sign-in answer that opens this dialog has already sent a code; otherwise it goes
        // out once here, not again when the dialog is rebuilt from its parameters.
        if (!param.isCodeSent()) {
            param.setCodeSent(true);
            sendCode();
        }
    }

    public SMSDlgParam getParam() {
        return param;
    }

    public boolean isShowDeviceBindDlg() {
        return showDeviceBindDlg;
    }

    private void sendCode() {
        // Resend is turned off first and stays off until the handler gets a reply.
        enableResend(false);
        new HttpClient(activity.getApplicationContext()).smsSend(param.getUrl(), param.getCustomerId(),
                param.getUsername(), param.getMiddleToken(), handler);
    }

    private void enableResend(boolean enabled) {
        textResend.setClickable(enabled);
        // The color only marks the state, mainColor when tappable and versionTitle when not;
        // setClickable does the actual blocking.
        textResend.setTextColor(activity.getResources().getColor(enabled ? R.color.mainColor : R.color.versionTitle));
    }

    private void showPrompt(String text, boolean error) {
        // Red for errors and green for the success line.
        textPrompt.setTextColor(error ? Color.rgb(0xC6, 0x28, 0x28) : Color.rgb(0x2E, 0x7D, 0x32));
        textPrompt.setText(text);
        textPrompt.setVisibility(View.VISIBLE);
    }

    @Override
    public void doWithAuthResult(AuthStep step, final int status, final String customerId, final String password,
                                 final String username, final String url, final String json, final String sn) {
        // View work is posted to the activity's UI thread, as in OtpActivity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnOk.setEnabled(true);
                // The field is emptied after every answer.
                editCode.setText("");
                if (status == 0) {
                    try {
                        JSONObject jObject = new JSONObject(json);
                        LogUtil.i(activity.getString(R.string.user_login, param.getUsername()));
                        OtpActivity.saveLogin(param.getUsername(), param.getPassword(), param.getCustomerId(),
                                param.getUrl(), jObject.getString("X-LW-AUTH-HEADER"), sn, false);
                        param.setClosedNormal(true);
                        // cancel also dismisses, so both cancel and dismiss listeners run here,
                        // while the binding and close paths fire only dismiss.
                        cancel();
                    } catch (JSONException e) {
                        LogUtil.e(activity.getString(R.string.authentication_result) + e.getMessage());
                        showPrompt(activity.getString(R.string.error_3008_parse_json), true);
                    }
                } else if (json != null && json.contains("401") && json.contains("binding")) {
                    // A binding answer is recognized when both "401" and "binding" appear anywhere
                    // in the reply text.
                    showDeviceBindDlg = true;
                    param.setClosedNormal(true);
                    dismiss();
                } else {
                    // Other failures keep the dialog open with the error, so the user can type a
                    // new code.
                    showPrompt(OtpActivity.getErrorText(activity, status, json), true);
                }
            }
        });
    }
}
