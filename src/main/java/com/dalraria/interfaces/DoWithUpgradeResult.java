/*
 * Callback that shows an upgrade dialog with version, description, APK path and outcome.
 */
package com.dalraria.interfaces;

public interface DoWithUpgradeResult {
    public void showDlg(boolean forceUpgrade, String desc, String newVersion, String apkPath, boolean isDoneSuccess);
}
