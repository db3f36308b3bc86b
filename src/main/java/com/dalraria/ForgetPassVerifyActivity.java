/*
 * Takes a user name and phone number, checks them locally and sends them to HttpClient with the
 * customer ID from the intent. The answer comes back as a message on the handler, which either
 * opens ResetPasswordActivity with the url, the identifiers and smsId, or shows an error. While a
 * request is pending, the button's loading state blocks a second one, and the handler always ends
 * that state.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

/**
 * First step of a forgotten password: the orchestrator checks user name and phone number and
 * sends a code; the reset screen takes it from there.
 */
public class ForgetPassVerifyActivity extends AppCompatActivity {
    private EditText editUser, editPhone;
    private LoadingButton nextBtn;
    private String customerId = "";
    /**
     * Captured at click time, so the handler forwards the values that were sent even if the fields
     * are edited while the request is pending.
     */
    private String username, phoneNumber;
    /**
     * Created during construction on the main thread, so it binds to the main looper and its
     * replies run on the UI thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            nextBtn.stopLoading();
            // Only messages whose what is 12288 are handled; any other message just stops the
            // loading.
            if (message.what == 12288) {
                Bundle data = message.getData();
                int code = data.getInt("code");
                // A 200 answer of another type is ignored: the button stops loading but nothing is
                // shown.
                if (code == 200 && "CHECK_USER".equals(data.getString("type"))) {
                    LogUtil.d("check user ok, smsId:" + data.getString("smsId"));
                    Intent intent = new Intent();
                    intent.putExtra("url", data.getString("url"));
                    intent.putExtra("customerId", customerId);
                    intent.putExtra("user", username);
                    intent.putExtra("phoneNumber", phoneNumber);
                    intent.putExtra("smsId", data.getString("smsId"));
                    intent.setClass(getApplicationContext(), ResetPasswordActivity.class);
                    startActivity(intent);
                    finish();
                } else if (code != 200) {
                    // getErrorText prefers the server's content and falls back to a text for the
                    // status code.
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this,
                            OtpActivity.getErrorText(ForgetPassVerifyActivity.this, code, data.getString("content")));
                }
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass_verify);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // LoginActivity puts the customer ID as the CharSequence of its read-only field.
        CharSequence cid = getIntent().getCharSequenceExtra("customerId");
        // Without the extra, the customer ID stays empty and is sent as an empty string.
        if (cid != null) {
            customerId = cid.toString().trim();
        }
        editUser = findViewById(R.id.forget_user);
        editPhone = findViewById(R.id.forget_phone);
        nextBtn = findViewById(R.id.forget_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request is in flight.
                if (nextBtn.isLoading()) {
                    return;
                }
                username = editUser.getText().toString().trim();
                phoneNumber = editPhone.getText().toString().trim();
                if (username.isEmpty() || phoneNumber.isEmpty()) {
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this, R.string.forget_need_info);
                    return;
                }
                // A username over 64 characters is refused before any request, with the
                // invalid-username text.
                if (username.length() > 64) {
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this, R.string.error_3005_invalid_username);
                    return;
                }
                nextBtn.startLoading();
                new HttpClient(getApplicationContext()).resetPassCheckUser(customerId, username, phoneNumber, handler, false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu event reaches the default handling.
        return true;
    }
}
