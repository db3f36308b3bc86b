package com.dalraria.interfaces;

/**
 * Answers of a diagnosis or disconnect call. Called from a background thread.
 */
public abstract class DoWithLogResult {
    public abstract void doCreateChangePassDlg();

    public abstract void doLogoutForTokenInvalid();

    /**
     * The diagnosis result; only screens that show it override this.
     */
    public void doShowDiagnosisResult(boolean isNetworkOk, boolean isOrchOk) {
    }
}
