/*
 * Covers the privacy consent screen, the About screen's upgrade check and UpgradeDialog against
 * OrchStub. A WebView shadow records what PrivacyDetailActivity posts, so tests can check the page
 * URL and body without loading anything. Signed-in state is written straight to preferences;
 * AboutActivity and MainActivity then ask the service for a newer version, show UpgradeDialog and,
 * on confirmation, download the package and start an install intent. Stopping the service before a
 * check or download drives the failure paths, and GetVersionCheckParam's popup rules are checked
 * directly.
 */
package com.dalraria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalraria.util.PreferenceUtil;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.OrchStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrivacyAboutUpgradeTest.PostingWebView.class)
public class PrivacyAboutUpgradeTest {
    /**
     * Replaces WebView.postUrl so the URL and body are kept in posted as url|body; posted is
     * static, so tests clear it before each page they check.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            posted = url + "|" + new String(body);
        }
    }

    private OrchStub s;

    @Before
    public void setUp() throws Exception {
        s = OrchStub.start(0);
        System.setProperty("dalraria.assign.url", s.baseUrl());
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Polls c for up to 10 seconds, idling the main looper between checks so posted results reach
     * the views.
     */
    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Consumes and returns the next started intent, or null when nothing was started.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Marks first run done and stores a customer, its auth URL and a token, the state the upgrade
     * checks need to call the service.
     */
    private void storeSignedIn() {
        PreferenceUtil.setValue("FIRSTRUNNING", "0");
        PreferenceUtil.setValue("CUSTOMERID", "1001");
        PreferenceUtil.setValue("AUTHURL", s.baseUrl() + "/api/orch/1001/auth");
        PreferenceUtil.setValue("TOKEN", "tok");
    }

    /**
     * Runs in zh-rCN, so the agreement and policy pages are requested with lang=zh.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstRunPrivacyConsent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent toPrivacy = next(login);
        assertEquals(PrivacyActivity.class.getName(), toPrivacy.getComponent().getClassName());

        PrivacyActivity refused = Robolectric.buildActivity(PrivacyActivity.class, toPrivacy).setup().get();
        // Refusing finishes the screen without starting anything, leaves consent unset and keeps
        // first run pending.
        refused.findViewById(R.id.buttonRefuse).performClick();
        assertTrue(refused.isFinishing());
        assertNull(next(refused));
        assertEquals("", PreferenceUtil.getValue("ACCEPTPOLICY", ""));
        assertTrue(PreferenceUtil.IsFirstRunning());

        // The same intent builds a fresh screen, as a relaunch would.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, toPrivacy).setup().get();
        TextView content = privacy.findViewById(R.id.textContent);
        final Spanned text = (Spanned) content.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Sorted by start offset so index 0 is the agreement link and index 1 the policy link,
        // matching types and pages.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        assertEquals(2, spans.length);
        String[] types = {"agreement", "policy"};
        // Each expected value is the posted URL, a bar, then the posted body, both carrying the
        // language parameter.
        String[] pages = {"https://vendor.example/user_agreement.html?lang=zh|?lang=zh",
                "https://vendor.example/policy.html?lang=zh|?lang=zh"};
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(content);
            Intent detail = next(privacy);
            assertEquals(PrivacyDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(types[i], detail.getStringExtra("type"));
            PostingWebView.posted = null;
            // Setting up the detail activity is what posts the page, which is why posted is reset
            // just before.
            Robolectric.buildActivity(PrivacyDetailActivity.class, detail).setup();
            assertEquals(pages[i], PostingWebView.posted);
        }

        // Accepting writes consent, clears first run and stores the service's privacy version
        // before returning to LoginActivity.
        privacy.findViewById(R.id.buttonAccept).performClick();
        assertEquals("1", PreferenceUtil.getValue("ACCEPTPOLICY", ""));
        assertEquals("0", PreferenceUtil.getValue("FIRSTRUNNING", ""));
        assertEquals("newest", PreferenceUtil.getValue("PRIVACY_VER", ""));
        assertEquals(LoginActivity.class.getName(), next(privacy).getComponent().getClassName());
        assertTrue(privacy.isFinishing());
    }

    private AboutActivity about() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static String newVersionText(AboutActivity a) {
        return ((TextView) a.findViewById(R.id.textNewVersion)).getText().toString();
    }

    @Test
    public void aboutUpgradeCheck() throws Exception {
        storeSignedIn();
        final AboutActivity a = about();
        // The installed version is 5.3.44 and the service offers 5.3.45, so the new-version label
        // appears and UpgradeDialog pops up on its own.
        assertTrue(((TextView) a.findViewById(R.id.version)).getText().toString().endsWith(" 5.3.44"));
        final String expected = a.getString(R.string.version) + " 5.3.45";
        waitFor(() -> expected.equals(newVersionText(a)));
        Dialog popped = ShadowDialog.getLatestDialog();
        assertTrue(popped instanceof UpgradeDialog && popped.isShowing());
        popped.dismiss();
        // After the popup is dismissed, the update row still opens a new dialog showing the same
        // version.
        a.findViewById(R.id.layoutUpdate).performClick();
        Dialog fromRow = ShadowDialog.getLatestDialog();
        assertNotSame(popped, fromRow);
        assertTrue(fromRow instanceof UpgradeDialog && fromRow.isShowing());
        assertEquals(expected, ((TextView) fromRow.findViewById(R.id.textUpgradeVersion)).getText().toString());
        assertEquals("1", PreferenceUtil.getValue("HAS_NEW_VERSION", ""));

        a.findViewById(R.id.layoutPrivacy).performClick();
        assertEquals("policy", next(a).getStringExtra("type"));
        a.findViewById(R.id.layoutAgree).performClick();
        Intent agree = next(a);
        assertEquals(PrivacyDetailActivity.class.getName(), agree.getComponent().getClassName());
        assertEquals("agreement", agree.getStringExtra("type"));
        // The home menu item finishes AboutActivity.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());

        // Offering the installed version gives already_new_version and resets HAS_NEW_VERSION to
        // 0; with the service stopped the label reads check_failed.
        s.data().getJSONObject("upgrade").put("newVersion", "5.3.44");
        final AboutActivity same = about();
        waitFor(() -> same.getString(R.string.already_new_version).equals(newVersionText(same)));
        assertEquals("0", PreferenceUtil.getValue("HAS_NEW_VERSION", ""));

        s.stop();
        final AboutActivity failed = about();
        waitFor(() -> failed.getString(R.string.check_failed).equals(newVersionText(failed)));
    }

    @Test
    public void mainScreenCheckDownloadsAndInstalls() throws Exception {
        storeSignedIn();
        final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = m.findViewById(R.id.nav_view);
        // MainActivity runs the same check on start: the dialog appears, the About menu item gets
        // the about_new title, and buttonLater shows because the upgrade is not forced.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        UpgradeDialog dlg = (UpgradeDialog) ShadowDialog.getLatestDialog();
        assertEquals("1", PreferenceUtil.getValue("HAS_NEW_VERSION", ""));
        assertEquals(m.getString(R.string.about_new), nav.getMenu().findItem(R.id.nav_about).getTitle().toString());
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.buttonLater).getVisibility());

        dlg.findViewById(R.id.buttonUpgrade).performClick();
        final Intent[] install = new Intent[1];
        // Drains every started intent and keeps the last ACTION_VIEW, since other starts may be
        // queued ahead of the install.
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(m).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
            }
            return install[0] != null;
        });
        File apk = new File(m.getExternalFilesDir(null), "download.apk");
        byte[] served;
        try (InputStream in = new URL(s.baseUrl() + "/static/app.apk").openStream()) {
            served = in.readAllBytes();
        }
        // The saved download must match, byte for byte, what the service serves at
        // /static/app.apk.
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // The install data must be the content URI for that file under the com.sinnet.fileprovider
        // authority.
        assertEquals(FileProvider.getUriForFile(m, "com.sinnet.fileprovider", apk), install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking checks just these two flags, so any extra flags on the intent do not fail the
        // test.
        assertEquals(flags, install[0].getFlags() & flags);
        assertFalse(dlg.isShowing());
    }

    @Test
    public void versionCheckPopsUpOnceUnlessForced() {
        // An empty or null version sets none of ShowNewVersion, ShowYellowDot or PopupDlg, and an
        // older one is not new even when forced.
        Map<String, Boolean> none = UpgradeDialog.GetVersionCheckParam("", true);
        assertEquals(Arrays.asList(false, false, false),
                Arrays.asList(none.get("ShowNewVersion"), none.get("ShowYellowDot"), none.get("PopupDlg")));
        assertFalse(UpgradeDialog.GetVersionCheckParam(null, false).get("PopupDlg"));
        assertFalse(UpgradeDialog.GetVersionCheckParam("5.3.43", true).get("ShowNewVersion"));
        // Versions with fewer parts compare part by part: 5.4 is newer, 5.3 is not.
        assertTrue(UpgradeDialog.GetVersionCheckParam("5.4", false).get("ShowNewVersion"));
        assertFalse(UpgradeDialog.GetVersionCheckParam("5.3", false).get("ShowNewVersion"));
        // A newer version pops up the first time it is seen.
        assertTrue(UpgradeDialog.GetVersionCheckParam("5.3.45", false).get("PopupDlg"));

        // Once a dialog for 5.3.45 has been shown, the same version only gets the yellow dot
        // unless forced or a still newer version arrives.
        new UpgradeDialog(about(), R.layout.auto_upgrade, false, "d", "5.3.45", "unused").show();
        Map<String, Boolean> again = UpgradeDialog.GetVersionCheckParam("5.3.45", false);
        assertTrue(again.get("ShowYellowDot"));
        assertFalse(again.get("PopupDlg"));
        assertTrue(UpgradeDialog.GetVersionCheckParam("5.3.45", true).get("PopupDlg"));
        assertTrue(UpgradeDialog.GetVersionCheckParam("5.3.46", false).get("PopupDlg"));
    }

    @Test
    public void forcedUpgradeCannotBePutOffAndFailedDownloadSaysSo() throws Exception {
        AboutActivity a = about();
        // Stopping the service before the upgrade click makes the download fail.
        s.stop();
        UpgradeDialog dlg = new UpgradeDialog(a, R.layout.auto_upgrade, true, "must", "5.3.45",
                new File(a.getExternalFilesDir(null), "download.apk").getPath());
        dlg.show();
        // A forced dialog hides buttonLater and ignores back, so it stays open.
        assertEquals(View.GONE, dlg.findViewById(R.id.buttonLater).getVisibility());
        dlg.onBackPressed();
        assertTrue(dlg.isShowing());
        final TextView progress = dlg.findViewById(R.id.textUpgradeProgress);
        dlg.findViewById(R.id.buttonUpgrade).performClick();
        // A failed download writes upgrade_dlg_failed into the progress text, starts no install
        // and leaves the dialog open.
        waitFor(() -> a.getString(R.string.upgrade_dlg_failed).equals(progress.getText().toString()));
        assertNull(next(a));
        assertTrue(dlg.isShowing());
    }
}
