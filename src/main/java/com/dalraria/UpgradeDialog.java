/*
 * Shows a new-version prompt, downloads the package on a worker thread when Upgrade is tapped, and
 * on success opens the system installer through a FileProvider URI. The constructor only stores
 * its arguments; views are bound in onCreate. download posts progress and its final result back
 * through runOnUiThread because it must not touch views itself. show() records the version as
 * popped up, and GetVersionCheckParam reads that record to decide whether to pop it again.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.ToolUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Offers the new version, downloads it to apkPath and hands the file to the installer. A forced
 * upgrade has no Later button and cannot be cancelled.
 */
public class UpgradeDialog extends Dialog {
    private final Activity activity;
    private final int layoutId;
    private final boolean forceUpgrade;
    private final String description;
    private final String newVersion;
    private final String apkPath;
    private TextView textProgress;
    private Button btnUpgrade;

    public UpgradeDialog(Activity activity, int layoutId, boolean forceUpgrade, String description, String newVersion, String apkPath) {
        super(activity);
        this.activity = activity;
        this.layoutId = layoutId;
        this.forceUpgrade = forceUpgrade;
        this.description = description;
        this.newVersion = newVersion;
        this.apkPath = apkPath;
        // A forced upgrade can't be closed by back or an outside touch, and with Later hidden in
        // onCreate the user can only tap Upgrade.
        setCancelable(!forceUpgrade);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects a window feature request once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);

        TextView textVersion = findViewById(R.id.textUpgradeVersion);
        textVersion.setText(activity.getString(R.string.version_value, newVersion));
        TextView textDes = findViewById(R.id.textUpgradeDes);
        textDes.setText(description);
        textProgress = findViewById(R.id.textUpgradeProgress);
        textProgress.setVisibility(View.GONE);

        btnUpgrade = findViewById(R.id.buttonUpgrade);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap can't start a parallel download into the same file; the
                // final UI runnable in download enables it again.
                btnUpgrade.setEnabled(false);
                textProgress.setVisibility(View.VISIBLE);
                textProgress.setText(activity.getString(R.string.upgrade_dlg_progress, 0));
                // Network I/O stays off the main thread; the URL is read at tap time, and download
                // treats a null or empty one as a failed download.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download(HttpClient.getUpgradeUrl());
                    }
                }).start();
            }
        });

        Button btnLater = findViewById(R.id.buttonLater);
        if (forceUpgrade) {
            btnLater.setVisibility(View.GONE);
        }
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // GetVersionCheckParam pops a version up only once unless the upgrade is forced.
        PreferenceUtil.setValue("POPUP_VERSION", newVersion);
    }

    /**
     * Runs on a background thread: saves the apk to apkPath, reporting progress in percent.
     */
    private void download(String url) {
        // Set only after the whole body has been read; any IOException leaves it false, so the
        // failure text is shown.
        boolean done = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (url == null || url.isEmpty()) {
                throw new IOException("no download url");
            }
            BasicHttpParams params = new BasicHttpParams();
            // 5 s to connect and 30 s of silence on a read before it throws, which counts as a
            // failed download.
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(url));
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200 is a failure, so an error page is never written to
            // apkPath.
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            HttpEntity entity = response.getEntity();
            // -1 when the server sends no length; then no percentages are posted and the text
            // stays at the 0 set on tap until success sets 100.
            long total = entity.getContentLength();
            in = entity.getContent();
            // Truncates and overwrites any earlier file at apkPath.
            out = new FileOutputStream(new File(apkPath));
            byte[] buf = new byte[8192];
            long count = 0;
            int lastPercent = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                count += n;
                // Posts only when the whole percent changes, so there are at most about 100 UI
                // posts whatever the size. Example: total 10,000,000 and count 8192 gives 0, so
                // nothing is posted; at count 106,496 it gives 1 and posts. Doing count*100 in
                // long keeps large files from overflowing.
                if (total > 0 && (int) (count * 100 / total) != lastPercent) {
                    lastPercent = (int) (count * 100 / total);
                    showProgress(activity.getString(R.string.upgrade_dlg_progress, lastPercent));
                }
            }
            done = true;
        } catch (IOException e) {
            LogUtil.e(activity.getString(R.string.upgrade_dlg_failed) + " " + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                LogUtil.e(e.getMessage());
            }
        }

        // Copied into a final local so the anonymous runnable can capture it.
        final boolean success = done;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    textProgress.setText(activity.getString(R.string.upgrade_dlg_progress, 100));
                    install();
                    // A forced upgrade stays open after handing off to the installer, so Upgrade
                    // remains the only way on.
                    if (!forceUpgrade) {
                        dismiss();
                    }
                } else {
                    textProgress.setText(R.string.upgrade_dlg_failed);
                }
                // Enabled on both paths so a failed download can be retried.
                btnUpgrade.setEnabled(true);
            }
        });
    }

    private void showProgress(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textProgress.setText(text);
            }
        });
    }

    private void install() {
        // The authority must match a FileProvider declared in the manifest whose paths cover
        // apkPath; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // READ_URI lets the installer open the content URI; NEW_TASK lets it start in its own
        // task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(activity.getString(R.string.upgrade_dlg_failed) + " " + e.getMessage());
        }
    }

    /**
     * ShowNewVersion and ShowYellowDot: newVersion is newer than the installed one. PopupDlg: it is
     * newer and either forced or not popped up before. An empty or unreadable version is not newer.
     */
    public static Map<String, Boolean> GetVersionCheckParam(String newVersion, boolean forceUpgrade) {
        boolean newer = false;
        if (newVersion != null && !newVersion.isEmpty()) {
            try {
                newer = ToolUtil.compareVersion(newVersion, BuildConfig.VERSION_NAME) > 0;
            } catch (NumberFormatException e) {
                LogUtil.e(e.getMessage());
            }
        }
        // newer is true only for a non-empty newVersion, so equals never runs on null. Example: if
        // 2.1.0 is newer and POPUP_VERSION already holds 2.1.0, popup is false unless the upgrade
        // is forced.
        boolean popup = newer && (forceUpgrade || !newVersion.equals(PreferenceUtil.getValue("POPUP_VERSION", "")));
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        result.put("ShowNewVersion", newer);
        result.put("ShowYellowDot", newer);
        result.put("PopupDlg", popup);
        return result;
    }
}
