/*
 * Resets a password by SMS code: the user enters a new password twice plus a six-digit code, and
 * can request codes with a cooldown. onCreate reads the account extras, disables the send-code
 * button and calls HttpClient.querySMS; the Send and Confirm buttons call resetPassCheckUser and
 * resetPassword. Each reply arrives as a Message on handler, where HandlerCallback ends the
 * loading state, starts the 60-second TimeCount after a sent code, shows the success dialog, or
 * maps errors to prompts. Dismissing either dialog opens LoginActivity and finishes; certain
 * errors instead return RESULT_OK with the content to the caller.
 */
package com.dalraria;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ResetPassPromptType;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

public class ResetPasswordActivity extends AppCompatActivity {

    private EditText editNewPass, editNewPassAgain, editAuthCode;
    private LoadingButton confirmBtn;
    private TextView sendCodeBtn;
    /**
     * All HttpClient requests report back through this handler; built in a field initializer, it
     * binds to the looper of the thread constructing the activity, the main thread for activities,
     * so the callback can touch views.
     */
    private final Handler handler = new Handler(new HandlerCallback());
    private final int WAIT_TIMES = 60;//sms cd times
    /**
     * Running cooldown, or null; cancelTime stops and clears it so only one countdown updates the
     * button at a time.
     */
    private TimeCount count;
    private String url = "";
    /**
     * Filled from the intent in onCreate and read later by both button listeners and by the
     * initial querySMS call.
     */
    private String customerId, username, phoneNumber, smsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        editNewPass = findViewById(R.id.editTextPassword);
        editNewPassAgain = findViewById(R.id.editTextPassword2);
        editAuthCode = findViewById(R.id.editAuthCode);
        confirmBtn = findViewById(R.id.submit);
        sendCodeBtn = findViewById(R.id.sendcode);
        // Each field's change only repaints the confirm button through updateBtnStatus.
        editNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnStatus();
            }
        });
        editNewPassAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnStatus();
            }
        });
        editAuthCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnStatus();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A request is already pending; stopLoading in HandlerCallback clears this state,
                // which blocks double submission.
                if (confirmBtn.isLoading()) {
                    return;
                }
                String newPass = editNewPass.getText().toString().trim();
                String newPassAgain = editNewPassAgain.getText().toString().trim();
                String authCode = editAuthCode.getText().toString().trim();
                // Empty fields return silently, since updateBtnStatus only greys the button and
                // does not disable it.
                if (newPass.isEmpty() || newPassAgain.isEmpty() || authCode.isEmpty()) {
                    return;
                }
                // Checked before equality, so an entry over 64 characters shows the
                // invalid-password message even when the two entries differ.
                if (newPass.length() > 64 || newPassAgain.length() > 64) {
                    TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3006_invalid_password);
                    return;
                }
                if (!newPass.equals(newPassAgain)) {
                    TopPromptUtil.showError(ResetPasswordActivity.this, R.string.pass_not_match);
                    return;
                }
                // The code must be exactly six ASCII digits, e.g. "12a456" passes the length check
                // but fails the loop at index 2.
                if (authCode.length() != 6) {
                    TopPromptUtil.showError(ResetPasswordActivity.this, R.string.invalid_auth);
                    return;
                }
                for (int i = 0; i < authCode.length(); i++) {
                    char ch = authCode.charAt(i);
                    if (ch < '0' || ch > '9') {
                        TopPromptUtil.showError(ResetPasswordActivity.this, R.string.invalid_auth);
                        return;
                    }
                }
                // Loading starts only after every local check passes; the handler stops it when
                // any reply arrives, and the trimmed password is what gets sent.
                confirmBtn.startLoading();
                HttpClient httpClient = new HttpClient(getApplicationContext());
                httpClient.resetPassword(url, phoneNumber, customerId, username, newPass, authCode, handler);
            }
        });

        sendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps send nothing more until the handler re-enables
                // it on an error or the countdown ends.
                enableCodeBtn(false);
                HttpClient httpClient = new HttpClient(getApplicationContext());
                httpClient.resetPassCheckUser(customerId, username, phoneNumber, handler, true);
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            customerId = intent.getStringExtra("customerId");
            username = intent.getStringExtra("user");
            phoneNumber = intent.getStringExtra("phoneNumber");
            smsId = intent.getStringExtra("smsId");
            LogUtil.d("url:" + url + " username:" + username + " smsId:" + smsId);
        }
        // The button stays disabled until querySMS replies; the extras must be read first because
        // url and smsId are passed here.
        enableCodeBtn(false);
        HttpClient httpClient = new HttpClient(getApplicationContext());
        httpClient.querySMS(url, smsId, handler);
        // Sets the initial greyed look, since all three fields start empty.
        updateBtnStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Only swaps the background drawable; the button stays clickable and its click handler repeats
     * the emptiness check.
     */
    private void updateBtnStatus() {
        String newPass = editNewPass.getText().toString().trim();
        String newPassAgain = editNewPassAgain.getText().toString().trim();
        String authCode = editAuthCode.getText().toString().trim();
        if (newPass.isEmpty() || newPassAgain.isEmpty() || authCode.isEmpty()) {
            confirmBtn.setBackground(getDrawable(R.drawable.ic_gradient_round_disable_btn));
        } else {
            confirmBtn.setBackground(getDrawable(R.drawable.ic_gradient_round_btn));
        }
    }

    class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message message) {
            // Runs for every message, even one with another what value, so the loading state ends
            // and the typed code is cleared after any reply.
            confirmBtn.stopLoading();
            editAuthCode.setText("");
            // Replies carry code and content in their Bundle and, on success, a type naming the
            // request that succeeded.
            if (message.what == 12288) {
                Bundle data = message.getData();
                int code = data.getInt("code");
                String content = data.getString("content");
                if (code == 200) {
                    String type = data.getString("type");
                    if ("SEND_SMS".equals(type)) {
                        LogUtil.d(getString(R.string.sms_password_ok));
                        // Any earlier countdown is cancelled before a new 60 s timer with 1 s
                        // ticks starts, so two timers never write the button text.
                        cancelTime();
                        count = new TimeCount(60000, 1000);
                        count.start();
                        TopPromptUtil.showSuccess(ResetPasswordActivity.this, R.string.sms_password_ok);
                    } else if ("RESET_PASSWORD".equals(type)) {
                        LogUtil.d(getString(R.string.reset_pass_ok_log));
                        showDlg(ResetPassPromptType.RESET_SUCCESS);
                    }
                } else {
                    // Any failure re-enables the send button, which also cancels a running
                    // countdown.
                    enableCodeBtn(true);
                    Context context = getApplicationContext();
                    if (null != content && !content.isEmpty()) {
                        // Content containing 1043 or 1048 is handed back to the calling activity
                        // as RESULT_OK with a content extra, and this screen closes.
                        if (content.contains("1043") || content.contains("1048")) {
                            Intent intent = new Intent();
                            intent.putExtra("content", content);
                            ResetPasswordActivity.this.setResult(RESULT_OK, intent);
                            ResetPasswordActivity.this.finish();
                        } else if (content.contains("3012")) {
                            showDlg(ResetPassPromptType.SMS_lIMIT);
                        } else {
                            TopPromptUtil.showError(ResetPasswordActivity.this, content);
                        }
                    } else {
                        // With no content, the numeric code picks a message through AuthStatus;
                        // unmatched codes are formatted into the unknown-error string with an
                        // empty second argument.
                        if (code == AuthStatus.TIMEOUT.getValue()) {
                            TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3001_conn_timeout);
                        } else if (code == AuthStatus.JSONERROR.getValue()) {
                            TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3008_parse_json);
                        } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                            TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3018_cannot_resolve);
                        } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                            TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3020_cannot_connect);
                        } else {
                            String tmpStr = context.getResources().getString(R.string.error_3007_unknow_error);
                            TopPromptUtil.showError(ResetPasswordActivity.this, String.format(tmpStr, code, ""));
                        }
                    }
                }
            }
            return true;
        }
    }


    /**
     * Enabling cancels the countdown first so a pending tick cannot overwrite the restored
     * send_code text; disabling leaves the current text as it is.
     */
    private void enableCodeBtn(boolean enabled) {
        if (enabled) {
            cancelTime();
            sendCodeBtn.setClickable(true);
            sendCodeBtn.setTextColor(getResources().getColor(R.color.mainColor));
            sendCodeBtn.setText(R.string.send_code);
        } else {
            sendCodeBtn.setClickable(false);
            sendCodeBtn.setTextColor(getResources().getColor(R.color.versionTitle));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its callbacks do not update views after the activity is gone.
        cancelTime();
        super.onDestroy();
    }

    private void cancelTime() {
        if (count != null) {
            count.cancel();
            count = null;
        }
    }

    /**
     * Cooldown for the send-code button: each tick updates its label and finishing re-enables it.
     */
    class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            enableCodeBtn(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division, e.g. 59400 ms left shows 59; the time_s > 0.1 check means only
            // whole seconds of 1 or more are shown, so a tick with under 1000 ms left keeps the
            // previous label until onFinish.
            long time_s = millisUntilFinished / 1000;
            if (time_s > 0.1) {
                String tmp = getString(R.string.send_code_time, time_s);
                sendCodeBtn.setText(tmp);
            }
        }
    }

    private void showDlg(ResetPassPromptType event) {
        ResetPassDialog dialog;
        if (event == ResetPassPromptType.RESET_SUCCESS) {
            dialog = new ResetPassDialog(this, R.string.reset_pass_ok);

        } else {
            dialog = new ResetPassDialog(this, R.string.sms_limit);
        }
        Window dialogWin = dialog.getWindow();
        if (dialogWin != null) {
            WindowManager.LayoutParams layoutParams = dialogWin.getAttributes();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The dialog takes 85% of the screen width, e.g. 918 px on a 1080 px screen.
            layoutParams.width = (int) (displayMetrics.widthPixels * 0.85);
            dialogWin.setGravity(Gravity.CENTER);
            dialogWin.setAttributes(layoutParams);
        }
        // Skips showing while the activity is finishing, and logs instead of crashing if the
        // window token is no longer valid.
        if (!isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                LogUtil.e(getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
        // Registered for both dialog types, so closing either the success or the SMS-limit dialog
        // opens a fresh LoginActivity and ends this screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

}
