/*
 * Shows the app's version screen with links to two documents and an update row whose state depends
 * on an asynchronous upgrade check. onCreate reads the stored customer ID and auth URL and, when
 * both and the version name are non-empty, asks HttpClient to check, spinning a loading icon
 * meanwhile. The result comes back through showDlg, which stops the spinner, fills the new-version
 * fields that the update row's click handler reads, and stores a HAS_NEW_VERSION flag. onCreate
 * also sizes margins and text from the screen height.
 */
package com.dalraria;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalraria.interfaces.DoWithUpgradeResult;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import java.util.Calendar;
import java.util.Map;

public class AboutActivity extends BaseActivity implements DoWithUpgradeResult {
    private ImageView loading;
    private TextView textViewNewVersion;
    private ImageView newVersionArrow;
    private ImageView newPicView;
    private LinearLayout layoutUpdate;
    /**
     * These four fields are written only by showDlg after a successful check that reports a new
     * version; until then the update row's click handler returns early.
     */
    private String newVersion;
    private String des;
    private boolean forceToUpgrade = false;
    private boolean hasNewVersion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        HttpClient sender = new HttpClient(this);
        Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        TextView textVersion = findViewById(R.id.version);
        textVersion.setText(textVersion.getText() + " " + getAppVersionName());

        textViewNewVersion = findViewById(R.id.textNewVersion);
        // The new-version text, yellow dot and arrow stay blank or hidden until showDlg reports a
        // result.
        textViewNewVersion.setText("");
        newPicView = findViewById(R.id.imageyellowdot);
        newPicView.setVisibility(View.INVISIBLE);
        newVersionArrow = findViewById(R.id.imageNextVersion);
        newVersionArrow.setVisibility(View.INVISIBLE);

        LinearLayout layoutPrivacy = findViewById(R.id.layoutPrivacy);
        layoutPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Both rows open the same activity and differ only in the "type" extra, "policy"
                // here and "agreement" below.
                intent.putExtra("type", "policy");
                intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout layoutAgreement = findViewById(R.id.layoutAgree);
        layoutAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("type", "agreement");
                intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                startActivity(intent);
            }
        });

        layoutUpdate = findViewById(R.id.layoutUpdate);
        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards clicks that arrive before a new version is known, or after a failed or
                // up-to-date check.
                if (!hasNewVersion) {
                    return;
                }

                String apkFileFullPath = getApplicationContext().getExternalFilesDir(null) + "/download.apk";

                // The click path builds its own APK path, while the automatic popup in showDlg
                // uses the path passed by the callback.
                UpgradeDialog dlg = new UpgradeDialog(AboutActivity.this, R.layout.auto_upgrade, forceToUpgrade, des, newVersion, apkFileFullPath);

                // BadTokenException is thrown when the activity's window is no longer valid; it is
                // logged so the tap does not crash the app.
                try {
                    dlg.show();
                } catch (WindowManager.BadTokenException e) {
                    LogUtil.e(getString(R.string.auto_upgrade, e.getMessage()));
                }
            }
        });

        // setOnClickListener makes a view clickable, so this must come after it to keep the row
        // inert until showDlg enables it.
        layoutUpdate.setClickable(false);
        Map<String, String> settings = PreferenceUtil.loadFromPreference();
        // A missing key leaves an empty string, which skips the upgrade check below.
        String customerID = "";
        String authUrl = "";
        if (settings.containsKey("CUSTOMERID")) {
            customerID = settings.get("CUSTOMERID");
        }
        if (settings.containsKey("AUTHURL")) {
            authUrl = settings.get("AUTHURL");
        }
        String currentVersion = getAppVersionName();

        loading = findViewById(R.id.imageloading);
        // If any value is empty no request is sent and the spinner is never started, so the
        // version text stays empty.
        if (!customerID.isEmpty() && !authUrl.isEmpty() && !currentVersion.isEmpty()) {
            sender.autoUpgrade(customerID, currentVersion, authUrl, this);

            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
            LinearInterpolator lin = new LinearInterpolator();
            // A linear interpolator keeps the rotation at constant speed instead of easing at each
            // turn.
            rotate.setInterpolator(lin);
            loading.setAnimation(rotate);
            loading.startAnimation(rotate);
        }


        DisplayMetrics metric = getResources().getDisplayMetrics();
        int height = metric.heightPixels;   // 屏幕高度（像素）
        ImageView imageLogo = findViewById(R.id.image_logo);
        TextView textCompany = findViewById(R.id.company);
        TextView textCopyright = findViewById(R.id.copyright);

        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String copyrightText =  textCopyright.getText().toString();
        textCopyright.setText(copyrightText.replace("2021", currentYear));

        TextView textAgree = findViewById(R.id.textAgree);
        TextView textPrivacy = findViewById(R.id.textPrivacy);
        ImageView imageNextAgree = findViewById(R.id.imageNextAgree);
        ImageView imageNext = findViewById(R.id.imageNext);

        // Upper bound of 14dp in pixels; at density 3 this is 42 px.
        int TextMaxMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metric);

        // Vertical margin is one 36th of the screen height, capped at 14dp: a 1920 px screen gives
        // 53, capped to 42 at density 3; a 1080 px screen at density 2 gives 30, capped to 28.
        int TextMarginMax = height / 36;
        if(TextMarginMax > TextMaxMargin) {
            TextMarginMax = TextMaxMargin;
        }
        // The left and right margins are raw pixels, not dp, so they do not scale with density.
        int TextMinMargin = 20;
        int TextRightMinMargin = 16;
        // These casts assume each view's parent is a LinearLayout; another parent type would throw
        // ClassCastException.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) textAgree.getLayoutParams();
        params1.setMargins(TextMinMargin, TextMarginMax, TextRightMinMargin, TextMarginMax);
        textAgree.requestLayout();

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) textPrivacy.getLayoutParams();
        params2.setMargins(TextMinMargin, TextMarginMax, TextRightMinMargin, TextMarginMax);
        textPrivacy.requestLayout();

        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) imageNextAgree.getLayoutParams();
        params3.setMargins(TextMinMargin, TextMarginMax, TextRightMinMargin, TextMarginMax);
        imageNextAgree.requestLayout();

        LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) imageNext.getLayoutParams();
        params4.setMargins(TextMinMargin, TextMarginMax, TextRightMinMargin, TextMarginMax);
        imageNext.requestLayout();

        int VersionToTopMax = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metric);
        // The version label's top margin is half the row margin, capped at 20dp, so 42 px gives 21
        // px.
        int VersionToTop = TextMarginMax / 2;
        if (VersionToTop > VersionToTopMax) {
            VersionToTop = VersionToTopMax;
        }

        // The version label sits in a ConstraintLayout, hence the different LayoutParams type.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textVersion.getLayoutParams();
        params.setMargins( 0, VersionToTop, 0, 0);
        textVersion.requestLayout();

        // Small screens, up to MIN_PIXEL in height, get smaller text and lose the company line,
        // new-version text and yellow dot.
        if (height <= MIN_PIXEL) {
            // getTextSize returns pixels, so the new size is set in pixels too; a 42 px label
            // becomes 39 px.
            textVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textVersion.getTextSize() - 3.0f);
            textViewNewVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewNewVersion.getTextSize() - 3.0f);
            textCompany.setTextSize(TypedValue.COMPLEX_UNIT_PX, textCompany.getTextSize() - 7.0f);
            textCopyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, textCopyright.getTextSize() - 3.0f);
            textAgree.setTextSize(TypedValue.COMPLEX_UNIT_PX, textAgree.getTextSize() - 3.0f);
            textPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPrivacy.getTextSize() - 3.0f);

            textCompany.setVisibility(View.GONE);
            textViewNewVersion.setVisibility(View.GONE);
            newPicView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the installed package's version name, or "" when it is null or empty or the lookup
     * throws; an empty result disables the upgrade check.
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;

            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return versionName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow closes the screen; returning true marks every menu item as
        // handled, including others.
        if (menuItem.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    public void showDlg(final boolean forceUpgrade, final String desValue, final String newVersionPara, final String apkPath, final boolean isDoneSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each of the three flags defaults to false when its key is absent from the map.
                Map<String, Boolean> checkResult = UpgradeDialog.GetVersionCheckParam(newVersionPara, forceUpgrade);
                boolean showYellowDot = false;
                if (checkResult.containsKey("ShowYellowDot")) {
                    showYellowDot = checkResult.get("ShowYellowDot");
                }

                boolean popupDlg = false;
                if (checkResult.containsKey("PopupDlg")) {
                    popupDlg = checkResult.get("PopupDlg");
                }

                boolean showNewVersion = false;
                if (checkResult.containsKey("ShowNewVersion")) {
                    showNewVersion = checkResult.get("ShowNewVersion");
                }

                // The spinner stops whatever the outcome, success or failure.
                loading.clearAnimation();
                loading.setVisibility(View.INVISIBLE);

                if (isDoneSuccess) {
                    if (showNewVersion) {
                        hasNewVersion = true;
                        // Saved so a later tap on the update row can rebuild the dialog with the
                        // same data.
                        forceToUpgrade = forceUpgrade;
                        des = desValue;
                        newVersion = newVersionPara;

                        String newVersionText = getResources().getString(R.string.version) + " " + newVersion;
                        textViewNewVersion.setText(newVersionText);
                        newPicView.setVisibility(View.VISIBLE);
                        newVersionArrow.setVisibility(View.VISIBLE);
                        // Only here does the update row become clickable.
                        layoutUpdate.setClickable(true);
                    } else {
                        hasNewVersion = false;
                        textViewNewVersion.setText(R.string.already_new_version);
                        newPicView.setVisibility(View.INVISIBLE);
                        newVersionArrow.setVisibility(View.INVISIBLE);
                        layoutUpdate.setClickable(false);
                    }

                    // The stored flag follows ShowYellowDot, not ShowNewVersion, and is written as
                    // "1" or "0".
                    if (showYellowDot) {
                        PreferenceUtil.setValue("HAS_NEW_VERSION", "1");
                    } else {
                        PreferenceUtil.setValue("HAS_NEW_VERSION", "0");
                    }

                    // An automatic popup is opened only when the check asks for it; otherwise the
                    // user must tap the update row.
                    if (popupDlg) {
                        UpgradeDialog dlg = new UpgradeDialog(AboutActivity.this, R.layout.auto_upgrade, forceUpgrade, des, newVersion, apkPath);
                        // Skips showing a dialog on an activity that is closing; BadTokenException
                        // is still caught in case the window is already gone.
                        if (!isFinishing()) {
                            try {
                                dlg.show();
                            } catch (WindowManager.BadTokenException e) {
                                LogUtil.e(getString(R.string.auto_upgrade, e.getMessage()));
                            }
                        }
                    }
                } else {
                    // On failure the row is disabled, the failed-check text is shown, and the
                    // stored flag is reset to "0".
                    hasNewVersion = false;
                    textViewNewVersion.setText(R.string.check_failed);
                    newPicView.setVisibility(View.INVISIBLE);
                    newVersionArrow.setVisibility(View.INVISIBLE);
                    layoutUpdate.setClickable(false);
                    PreferenceUtil.setValue("HAS_NEW_VERSION", "0");
                }
            }
        });
    }
}
