/*
 * Base for the app's activities: pins the font scale at 1 by overriding getResources, and manages
 * two dialogs shown on the UI thread at 85% of screen width. The change-password dialog wins over
 * the diagnosis dialog: diagnosis is not shown while it is up, and creating it dismisses a showing
 * diagnosis dialog. Dismissing the change-password dialog restarts MainActivity with a
 * "ChangePass" extra.
 */
package com.dalraria;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dalraria.util.LogUtil;

public class BaseActivity extends AppCompatActivity {
    /**
     * Screen-height threshold in pixels; AboutActivity compares heightPixels against it to switch
     * to its compact layout.
     */
    protected static final int MIN_PIXEL = 320;
    protected CheckResultDialog dlg;
    protected ChangePassDialog changePassDialog;

    /**
     * Static, so one value is shared by every activity; nothing in this class changes it from
     * true.
     */
    protected static boolean isActivityVisible = true;

    // Keep the default font scale regardless of the system setting
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calling getResources runs the override below, which resets the font scale.
        if (newConfig.fontScale != 1)
            getResources();

    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // A fresh default Configuration puts fontScale back to 1 while the current display metrics
        // are kept.
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    public void showDiagnosisResult(final boolean isNetworkOk, final boolean isOrchOk, final Activity activity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A showing change-password dialog takes priority, so the diagnosis result is
                // dropped rather than stacked on top.
                if (null != changePassDialog && changePassDialog.isShowing()) {
                    LogUtil.d("The diagnostic results are not displayed because there is a password reset dialog");
                    return;
                }

                dlg = new CheckResultDialog(activity, isNetworkOk, isOrchOk);

                try {
                    Window dialogWindow = dlg.getWindow();
                    if (dialogWindow != null) {
                        WindowManager.LayoutParams p = dialogWindow.getAttributes();
                        // Dialog width is 85% of the screen, e.g. 1080 px gives 918 px.
                        p.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);

                        dialogWindow.setAttributes(p);
                        dialogWindow.setGravity(Gravity.CENTER);
                    }

                    if (dlg != null) {
                        dlg.show();
                    }
                }catch (Exception e){
                    LogUtil.e("Diagnosis dialog: " + e.getMessage());
                }
            }
        });
    }

    public static boolean isActivityVisible() {
        return isActivityVisible;
    }

    public void createChangePassDlg(final Activity activity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Clears the diagnosis dialog so only the change-password dialog is on screen.
                if (null != dlg && dlg.isShowing()) {
                    dlg.dismiss();
                }

                changePassDialog = new ChangePassDialog(activity, R.string.orch_change_pass_sure);

                Window dialogWindow = changePassDialog.getWindow();
                if (dialogWindow != null) {
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
                    // Height is three fifths of the width with integer division: 918 gives 2754 /
                    // 5 = 550 px.
                    lp.height = lp.width * 3 / 5;
                    dialogWindow.setGravity(Gravity.CENTER);
                    dialogWindow.setAttributes(lp);
                }

                if (!activity.isFinishing()) {
                    try {
                        changePassDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        LogUtil.e(getString(R.string.prompt_dlg_error) + e.getMessage());
                    }
                }

                // Any dismissal, whether by button or back key, leads to the logout path.
                changePassDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        logoutForChangePass(activity);
                    }
                });
            }
        });
    }


    /**
     * Starts MainActivity with ChangePass set to "1"; this activity is finished unless the passed
     * activity is MainActivity, which stays to receive the new intent.
     */
    private void logoutForChangePass(Activity activity) {
        LogUtil.i(getString(R.string.logout_change_pass));
        Intent mainIntent = new Intent();
        mainIntent.setClass(getApplicationContext(), MainActivity.class);
        mainIntent.putExtra("ChangePass", "1");
        startActivity(mainIntent);
        if (!(activity instanceof MainActivity)) {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the diagnosis dialog's window from outliving its
        // activity.
        if (null != dlg && dlg.isShowing()) {
            dlg.dismiss();
        }

        dlg = null;
        super.onDestroy();
    }
}
