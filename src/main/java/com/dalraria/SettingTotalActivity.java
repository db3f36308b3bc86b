/*
 * The diagnosis row starts DiagnosisUtil.doDiagnosis with a listener object. Its callbacks either
 * show the change-password dialog, hand a token-invalid logout over to MainActivity, or show the
 * network and orchestrator result. The result is shown only while this screen is not finishing.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.util.DiagnosisUtil;
import com.dalraria.util.LogUtil;

/**
 * Settings: the place where the user starts the network diagnosis.
 */
public class SettingTotalActivity extends BaseActivity {

    /**
     * Non-static, so its callbacks can finish this screen and check isFinishing.
     */
    private class SettingDiagnosisResult extends DoWithLogResult {
        @Override
        public void doCreateChangePassDlg() {
            createChangePassDlg(SettingTotalActivity.this);
        }

        @Override
        public void doLogoutForTokenInvalid() {
            // Posts the intent and the finish to the UI thread, so they work from whichever thread
            // the diagnosis calls back on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // MainActivity logs out when it resumes with this extra.
                    Intent mainIntent = new Intent();
                    mainIntent.setClass(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtra("InvalidToken", "1");
                    startActivity(mainIntent);
                    // This screen is finished, so back from the main screen does not lead to
                    // settings.
                    finish();
                }
            });
        }

        @Override
        public void doShowDiagnosisResult(boolean isNetworkOk, boolean isOrchOk) {
            // Skipped once the screen is finishing, so no dialog opens over an activity that is
            // going away.
            if (!isFinishing()) {
                showDiagnosisResult(isNetworkOk, isOrchOk, SettingTotalActivity.this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_total);
        Toolbar toolbar = findViewById(R.id.setting_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        findViewById(R.id.layout_diagnosis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(getString(R.string.manual_diagnosis));
                // This manual run passes false as the second argument, and each tap creates a new
                // listener object.
                DiagnosisUtil.doDiagnosis(getApplicationContext(), false, new SettingDiagnosisResult());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
