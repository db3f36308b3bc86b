/*
 * Reads the log once through LogUtil.readLog in onCreate and puts it into a single TextView. The
 * toolbar's up arrow finishes the screen.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.util.LogUtil;

/**
 * Shows the app's log file as it is when the screen opens.
 */
public class LogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        Toolbar toolbar = findViewById(R.id.log_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        TextView logText = findViewById(R.id.log_text);
        logText.setText(LogUtil.readLog());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every item returns true and counts as handled, but only home does anything.
        if (menuItem.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
