/*
 * Reuses OtpActivity's flow with its own layout and adds a lost-phone link that switches between
 * authenticator mode and recovery mode. The recovery flag changes the prompts, the accepted format
 * and the value passed to the verify request.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalraria.util.HttpClient;

/**
 * Takes the code of an authenticator already bound or, where the lost-phone way shows, one of the
 * recovery codes given at binding.
 */
public class OtpCodeVerify extends OtpActivity {
    private boolean recovery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView title = findViewById(R.id.otp_title);
        final TextView lostPhone = findViewById(R.id.otp_lost_phone);
        // The link is hidden unless the caller passes false, and a missing extra also counts as
        // hidden.
        if (getIntent().getBooleanExtra("hiddenLostPhone", true)) {
            lostPhone.setVisibility(View.GONE);
        }
        lostPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recovery = !recovery;
                // The typed text is cleared on each switch, so a code of one kind is not sent as
                // the other.
                editCode.setText("");
                title.setText(recovery ? R.string.otp_enter_recovery : R.string.otp_enter_code);
                editCode.setHint(recovery ? R.string.otp_recovery_hint : R.string.otp_code_hint);
                lostPhone.setText(recovery ? R.string.otp_use_authenticator : R.string.otp_lost_phone);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_otp_code_verify;
    }

    @Override
    protected boolean isValidCode(String code) {
        // In recovery mode a code is 1 to 64 letters or digits, so "Ab12" passes and "ab-12"
        // fails; otherwise the parent's six-digit rule applies.
        return recovery ? code.matches("[0-9A-Za-z]{1,64}") : super.isValidCode(code);
    }

    @Override
    protected void verify(String code) {
        new HttpClient(getApplicationContext()).otpVerify(url, customerId, user, otpMiddleToken, code, false, recovery, this);
    }
}
