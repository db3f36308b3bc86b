/*
 * Exercises LoginActivity's two-step sign-in against OrchStub, an HTTP service whose base URL
 * replaces the assignment endpoint through a system property. A customer ID is checked locally,
 * then assigned by the service, which decides between the user/password form and a browser sign-in
 * with state and code checks. Service error codes, network failures and locale-specific texts are
 * read back from the top prompt bar. Helpers poll the main looper because the screen changes only
 * after network calls return, and the activity controller is kept so redirect intents reach the
 * same activity.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalraria.util.PreferenceUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.OrchStub;

/** Sign-in on LoginActivity against the orchestration stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private OrchStub s;
    private ActivityController<LoginActivity> ctl;

    @Before
    public void setUp() throws Exception {
        s = OrchStub.start(0);
        // Set before any activity is built so every request the tests trigger goes to this
        // service.
        System.setProperty("dalraria.assign.url", s.baseUrl());
        // Clearing first run and marking the policy accepted keeps LoginActivity from redirecting
        // to PrivacyActivity, so each test starts on the login screen.
        PreferenceUtil.clearFirstRunning();
        PreferenceUtil.setValue("ACCEPTPOLICY", "1");
        PreferenceUtil.setValue("PRIVACY_VER", "newest");
    }

    @After
    public void tearDown() {
        // Restores the default locale because one test switches to Simplified Chinese; if that
        // test fails before switching back, later tests still run in US English.
        Locale.setDefault(Locale.US);
        s.stop();
    }

    /**
     * Polls cond for up to 15 seconds, idling the main looper each round so posted callbacks run
     * and sleeping 20 ms between rounds; a timeout fails the test through assertTrue instead of
     * returning.
     */
    private static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // waitFor declares no checked exceptions, so an interrupt is rethrown unchecked
                // and ends the test.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Keeps the controller in ctl so a test can later deliver browser redirects to this same
     * activity with newIntent.
     */
    private LoginActivity open(Intent intent) {
        ctl = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        return ctl.get();
    }

    private static String prompt(Activity a) {
        TextView bar = a.findViewById(R.id.top_prompt);
        // An absent prompt bar reads as empty text, which is what click waits to see change.
        return bar == null ? "" : bar.getText().toString();
    }

    private static String type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        return text;
    }

    /** Clicks and waits for a new prompt text (the old one is removed first). */
    private static String click(Activity a, int id) {
        View bar = a.findViewById(R.id.top_prompt);
        if (bar != null) {
            bar.performClick();
        }
        // Waits for any non-empty prompt; a click that produces none fails after the 15 second
        // timeout.
        a.findViewById(id).performClick();
        waitFor(() -> !prompt(a).isEmpty());
        return prompt(a);
    }

    private static Intent started(Activity a) {
        // peek leaves the intent queued so the wait does not consume it; getNextStartedActivity
        // then removes it, so a second call waits for a new start.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private LoginActivity openUserStep(String customer) {
        // A stored customer ID makes LoginActivity open on the user step rather than the customer
        // step.
        PreferenceUtil.setValue("CUSTOMERID", customer);
        return open(new Intent());
    }

    private static String str(int id, Object... args) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void customerStepSwitchesStyleAndRefusesBadInput() {
        LoginActivity a = open(new Intent());
        View user = a.findViewById(R.id.username);
        assertEquals(View.INVISIBLE, user.getVisibility());
        // Each pair is input and expected prompt prefix: empty gives 3035, while too long, leading
        // zero, a letter, a lone minus and 2147483648 (one above Integer.MAX_VALUE) all give 3004.
        String[][] bad = {{"", "3035"}, {"12345678901", "3004"}, {"0123", "3004"}, {"12a", "3004"},
                {"-", "3004"}, {"2147483648", "3004"}};
        for (String[] b : bad) {
            type(a, R.id.customer, b[0]);
            assertTrue(b[0], click(a, R.id.btnContinue).startsWith(b[1]));
        }
        // No rejected input produced a request, so these checks happen before any call to the
        // service.
        assertTrue(s.events().isEmpty());

        type(a, R.id.customer, "1001");
        a.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> user.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnSwitch).getVisibility());
        assertEquals("1001", ((TextView) a.findViewById(R.id.customerReadonly)).getText().toString());
        // The user step appears only after the service answered, and the first request recorded is
        // the assignment POST.
        assertEquals("POST /api/assign", s.events().get(0));

        a.findViewById(R.id.btnBack).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnContinue).getVisibility());
        type(a, R.id.customer, "1002");
        a.findViewById(R.id.btnContinue).performClick();
        // Customer 1002 is assigned browser sign-in: the switch button shows, the user fields are
        // GONE and the login button reads as SSO.
        waitFor(() -> a.findViewById(R.id.btnSwitch).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, user.getVisibility());
        assertEquals(a.getString(R.string.sso), ((TextView) a.findViewById(R.id.login)).getText().toString());

        a.findViewById(R.id.btnSwitch).performClick();
        assertEquals(View.VISIBLE, user.getVisibility());
        // Switching back to the form and pressing login with empty fields gives need_info.
        assertEquals(a.getString(R.string.need_info), click(a, R.id.login));

        type(a, R.id.username, "mia");
        type(a, R.id.password, "Mia#123");
        // Changing the customer field on the user step sends 4242 with the login, and the prompt
        // carries the service's error 1002 and its text.
        type(a, R.id.customer, "4242");
        assertTrue(click(a, R.id.login).startsWith("1002 Customer not found"));
    }

    @Test
    public void userPasswordSignInAndItsErrors() {
        LoginActivity a = openUserStep("1001");
        type(a, R.id.username, "alice");
        type(a, R.id.password, "wrong");
        // A rejected password shows the service message and empties the password field.
        assertEquals("1108 Incorrect username or password", click(a, R.id.login));
        assertEquals("", ((EditText) a.findViewById(R.id.password)).getText().toString());

        type(a, R.id.password, "Alice#123");
        // Customer IDs 1005, 1006 and 1004 are expected to yield the local unresolved-host,
        // refused-connection and timeout texts; n[0] labels the failing case.
        String[][] nets = {{"1005", str(R.string.error_3018_cannot_resolve)},
                {"1006", str(R.string.error_3020_cannot_connect)}, {"1004", str(R.string.error_3001_conn_timeout)}};
        for (String[] n : nets) {
            type(a, R.id.customer, n[0]);
            assertEquals(n[0], n[1], click(a, R.id.login));
        }

        type(a, R.id.customer, "1001");
        a.findViewById(R.id.login).performClick();
        // Success starts MainActivity, finishes LoginActivity and stores the credentials, an
        // AUTHURL built as baseUrl + /api/orch/<customer>/auth, a 48-character token and OUTERAUTH
        // 0 for password sign-in.
        Intent next = started(a);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("alice", PreferenceUtil.getValue("USERNAME", ""));
        assertEquals("Alice#123", PreferenceUtil.getValue("PASSWORD", ""));
        assertEquals(s.baseUrl() + "/api/orch/1001/auth", PreferenceUtil.getValue("AUTHURL", ""));
        assertEquals(48, PreferenceUtil.getValue("TOKEN", "").length());
        assertEquals("0", PreferenceUtil.getValue("OUTERAUTH", ""));
    }

    @Test
    public void browserSignInWithStateAndCodeChecks() throws Exception {
        LoginActivity a = openUserStep("1002");
        type(a, R.id.username, "mia");
        type(a, R.id.password, "Mia#123");
        // Customer 1002 needs browser sign-in, so the password form is refused with 3039; pressing
        // Continue re-runs the customer step to reach the switch button.
        assertEquals(a.getString(R.string.error_3039_orch_config_change), click(a, R.id.login));
        a.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> a.findViewById(R.id.btnSwitch).getVisibility() == View.VISIBLE);

        // The login button shows open_browser_prompt and fires an ACTION_VIEW whose decoded URL
        // carries the app redirect URI, a PKCE code_challenge and a state.
        assertEquals(a.getString(R.string.open_browser_prompt), click(a, R.id.login));
        Intent browser = started(a);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getData().toString();
        String plain = Uri.decode(url);
        assertTrue(plain, plain.contains("redirect_uri=com.sinnet://redirect"));
        assertTrue(plain.contains("code_challenge=") && plain.contains("state="));
        // Extracts the state value: for ...?a=1&state=xyz&b=2 the pattern captures xyz.
        String state = plain.replaceAll(".*[?&]state=([^&]*).*", "$1");

        // A redirect whose state does not match the one sent is rejected with 3038; the wait ends
        // once the prompt leaves open_browser_prompt.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.sinnet://redirect?code=abc&state=NOPE")));
        waitFor(() -> !prompt(a).equals(a.getString(R.string.open_browser_prompt)));
        assertEquals(a.getString(R.string.error_3038_invalid_state_param), prompt(a));

        click(a, R.id.login);
        // Retrying opens the identical URL, so the state captured earlier stays valid for the
        // redirects that follow.
        assertEquals(url, started(a).getData().toString());
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.sinnet://redirect?state=" + state)));
        waitFor(() -> !prompt(a).equals(a.getString(R.string.open_browser_prompt)));
        assertEquals(a.getString(R.string.error_3029_auth_code_empty), prompt(a));

        click(a, R.id.login);
        started(a);
        // browserSignIn gets a real redirect from the service; for an unknown login the service's
        // error text is wrapped in 3030.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browserSignIn(url, "nobody"))));
        waitFor(() -> !prompt(a).equals(a.getString(R.string.open_browser_prompt)));
        assertEquals(a.getString(R.string.error_3030_oauth_failed, "unknown user"), prompt(a));

        click(a, R.id.login);
        started(a);
        // A known login completes: MainActivity starts, the external user, OUTERAUTH 1 and a token
        // are stored, and the code was exchanged by a POST to the customer's oauth2 endpoint.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browserSignIn(url, "oscar"))));
        Intent next = started(a);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("oscar", PreferenceUtil.getValue("THIRD_PARTY_USER", ""));
        assertEquals("1", PreferenceUtil.getValue("OUTERAUTH", ""));
        assertFalse(PreferenceUtil.getValue("TOKEN", "").isEmpty());
        assertTrue(s.events().contains("POST /api/orch/1002/oauth2"));
    }

    /** What the browser does: opens the authorization URL and is sent back (not followed). */
    private static String browserSignIn(String url, String login) throws Exception {
        // Redirects are not followed, so the 302 Location, the app redirect URI with code and
        // state, is returned as it is.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "&login=" + login).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void newerPrivacyVersionAskedThenLoginResumes() throws Exception {
        // The service first reports privacy version 0, which a successful sign-in stores as
        // PRIVACY_VER.
        s.data().getJSONObject("privacy").put("version", "0");
        LoginActivity first = openUserStep("1001");
        type(first, R.id.username, "alice");
        type(first, R.id.password, "Alice#123");
        first.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), started(first).getComponent().getClassName());
        assertEquals("0", PreferenceUtil.getValue("PRIVACY_VER", ""));

        // Raising the version makes the next LoginActivity, which signs in from stored values,
        // stop at PrivacyActivity with the update date passed as an extra.
        s.data().getJSONObject("privacy").put("version", "1");
        LoginActivity a = open(new Intent());
        Intent privacy = started(a);
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("2026-01-01", privacy.getStringExtra("updateDate"));

        PrivacyActivity p = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals("2026-01-01", ((TextView) p.findViewById(R.id.updateDate)).getText().toString());
        p.findViewById(R.id.buttonAccept).performClick();
        // Accepting stores the new version and returns to LoginActivity with privacyReturn set,
        // after which sign-in resumes into MainActivity with the saved password kept.
        assertEquals("1", PreferenceUtil.getValue("PRIVACY_VER", ""));
        Intent back = started(p);
        assertTrue(back.getBooleanExtra("privacyReturn", false));

        LoginActivity again = open(back);
        assertEquals(MainActivity.class.getName(), started(again).getComponent().getClassName());
        assertEquals("Alice#123", PreferenceUtil.getValue("PASSWORD", ""));
    }

    @Test
    public void orchestratorErrorTextsFromTheDownloadedResource() throws Exception {
        LoginActivity a = openUserStep("1001");
        type(a, R.id.username, "alice");
        type(a, R.id.password, "bad1");
        assertEquals("1108 Incorrect username or password", click(a, R.id.login));

        // Messages come from a resource downloaded from the service and are chosen by the default
        // locale, so the same code 1108 reads in Chinese here.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        type(a, R.id.password, "bad2");
        assertEquals("1108 用户名或密码错误", click(a, R.id.login));
        Locale.setDefault(Locale.US);

        // With lockAfter 3, the third bad attempt locks the account, and even the correct password
        // then keeps getting 1019.
        s.data().put("lockAfter", 3);
        type(a, R.id.password, "bad3");
        assertEquals("1019 The account is locked, please try again in 15 minutes", click(a, R.id.login));
        type(a, R.id.password, "Alice#123");
        assertTrue(click(a, R.id.login).startsWith("1019 "));

        // Customer 1003 is expected to map to the local orch1007 text, while 1007 returns the
        // service's own 1999 message.
        type(a, R.id.customer, "1003");
        assertEquals(a.getString(R.string.orch1007), click(a, R.id.login));
        type(a, R.id.customer, "1007");
        assertEquals("1999 Service under maintenance", click(a, R.id.login));
    }
}
