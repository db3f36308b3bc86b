/*
 * Reads the sign-in state from the intent, checks the typed code with isValidCode and passes it to
 * verify, whose HttpClient call answers through doWithAuthResult. getLayoutId, isValidCode and
 * verify are the hooks OtpCodeVerify overrides. On success the reply's token is saved with the
 * other sign-in data, the login screen is closed and the main screen opened. Replies containing
 * 1043 or 1048 go back to the caller as a result, and other failures show as an error prompt. The
 * two static helpers are also used by other classes.
 */
package com.dalraria;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.OAuthUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds an authenticator at sign-in: shows the key the orchestrator issued and takes the first
 * 6-digit code it makes. OtpCodeVerify extends it for an authenticator already bound.
 */
public class OtpActivity extends AppCompatActivity implements DoWithAuthResult {
    /**
     * All are read from the intent in onCreate; a missing extra stays null.
     */
    protected String otpMiddleToken, user, password, url, customerId, identityProvider;
    protected EditText editCode;
    protected LoadingButton confirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId is dispatched to the subclass, so OtpCodeVerify inflates its own layout with
        // the same view ids.
        setContentView(getLayoutId());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        Intent intent = getIntent();
        otpMiddleToken = intent.getStringExtra("otpMiddleToken");
        user = intent.getStringExtra("user");
        password = intent.getStringExtra("password");
        url = intent.getStringExtra("url");
        customerId = intent.getStringExtra("customerId");
        identityProvider = intent.getStringExtra("identityProvider");
        editCode = findViewById(R.id.otp_code);
        confirmBtn = findViewById(R.id.otp_confirm);
        TextView textKey = findViewById(R.id.otp_key);
        // A layout without the key view is allowed, and the key is then simply not shown.
        if (textKey != null) {
            textKey.setText(intent.getStringExtra("otpkey"));
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmBtn.isLoading()) {
                    return;
                }
                String code = editCode.getText().toString().trim();
                if (!isValidCode(code)) {
                    TopPromptUtil.showError(OtpActivity.this, R.string.invalid_auth);
                    return;
                }
                confirmBtn.startLoading();
                verify(code);
            }
        });
    }

    protected int getLayoutId() {
        return R.layout.activity_otp;
    }

    protected boolean isValidCode(String code) {
        // Requires exactly six ASCII digits. "123456" passes, while "12345" and "12 456" fail,
        // because trim removes only the outer spaces.
        return code.matches("[0-9]{6}");
    }

    protected void verify(String code) {
        // The two flags differ from OtpCodeVerify's call, which passes false and its recovery flag
        // instead.
        new HttpClient(getApplicationContext()).otpVerify(url, customerId, user, otpMiddleToken, code, true, false, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void doWithAuthResult(AuthStep step, final int status, String cid, String pw, String username,
                                 String authUrl, final String json, final String sn) {
        // Hands the handling to the UI thread, because views may only be touched there and the
        // calling thread is not fixed here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmBtn.stopLoading();
                // The code field is cleared after every answer, whether it succeeded or failed.
                editCode.setText("");
                if (status == 0) {
                    try {
                        JSONObject jObject = new JSONObject(json);
                        String token = jObject.getString("X-LW-AUTH-HEADER");
                        // Stored under OTP_RECOVERY_CODE only when the reply has the key;
                        // otherwise any earlier value is left as it is.
                        if (jObject.has("recoveryCode")) {
                            PreferenceUtil.setValue("OTP_RECOVERY_CODE", jObject.getString("recoveryCode"));
                        }
                        LogUtil.i(getString(R.string.user_login, user));
                        // A non-empty identity provider marks the login as outer auth.
                        saveLogin(user, password, customerId, url, token, sn,
                                identityProvider != null && !identityProvider.isEmpty());
                        TopPromptUtil.closePrompt();
                        OAuthUtil.clearCache();
                        // LoginActivity is reached through its static field and finished, so back
                        // from the main screen does not lead to it.
                        if (LoginActivity.loginActivity != null) {
                            LoginActivity.loginActivity.finish();
                        }
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        LogUtil.e(getString(R.string.authentication_result) + e.getMessage());
                        TopPromptUtil.showError(OtpActivity.this, R.string.error_3008_parse_json);
                    }
                } else if (json != null && (json.contains("1043") || json.contains("1048"))) {
                    // The raw reply goes back as content with RESULT_OK, for the starting screen
                    // to handle.
                    Intent intent = new Intent();
                    intent.putExtra("content", json);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    TopPromptUtil.showError(OtpActivity.this, getErrorText(OtpActivity.this, status, json));
                }
            }
        });
    }

    /**
     * Stores what a finished sign-in leaves for the main screen and the next start.
     */
    static void saveLogin(String username, String password, String customerId, String url, String token,
                          String sn, boolean outerAuth) {
        PreferenceUtil.setValue("HAS_NEW_VERSION", "0");
        Map<String, String> data = new HashMap<>();
        data.put("USERNAME", username);
        // A null or empty password is stored as five asterisks instead.
        data.put("PASSWORD", password != null && !password.isEmpty() ? password : "*****");
        data.put("CUSTOMERID", customerId);
        data.put("AUTHURL", url);
        data.put("TOKEN", token);
        data.put("UPDATE_INTERVAL", "0");
        data.put("LAST_TIME_STAMP", "0");
        data.put("SN", sn);
        data.put("OUTERAUTH", outerAuth ? "1" : "0");
        PreferenceUtil.saveToPreference(data);
    }

    /**
     * The text for a failed request: the server's text, or the message of a transport failure.
     */
    static String getErrorText(Context context, int code, String content) {
        // Server text wins over the status code: with content "x", every code returns "x".
        if (content != null && !content.isEmpty()) {
            return content;
        }
        if (code == AuthStatus.TIMEOUT.getValue()) {
            return context.getString(R.string.error_3001_conn_timeout);
        } else if (code == AuthStatus.JSONERROR.getValue()) {
            return context.getString(R.string.error_3008_parse_json);
        } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
            return context.getString(R.string.error_3018_cannot_resolve);
        } else if (code == AuthStatus.CONNECTERROR.getValue()) {
            return context.getString(R.string.error_3020_cannot_connect);
        }
        // Any other code fills the generic format with the code and an empty second argument. For
        // example, code 500 gives that text with 500 in the first slot.
        return String.format(context.getString(R.string.error_3007_unknow_error), code, "");
    }
}
