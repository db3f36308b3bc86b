/*
 * Drives the sign-in second factors end to end under Robolectric against an in-process
 * orchestration stub: SMS codes and the device-binding prompt, authenticator binding and
 * verification with recovery codes, and the forgotten-password reset with its SMS limit. Each test
 * builds real activities, types into views and clicks buttons through the shared helpers, then
 * waits on the main looper until a prompt, dialog or started activity appears. Valid codes are
 * read back from the stub (lastSmsCode, data()) or computed locally by totp, and rejected variants
 * come from wrong. Preferences written by the app are checked afterwards as the visible result of
 * a sign-in.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalraria.util.DeviceUtil;
import com.dalraria.util.PreferenceUtil;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.OrchStub;

/** Second factors: SMS and device binding, one-time codes, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest {
    /**
     * Started fresh for each test; its request events, stored data and last SMS code per user are
     * what the assertions read.
     */
    private OrchStub s;
    private Application app;
    /**
     * Kept from the last login call so a test can pause and resume that same login screen.
     */
    private ActivityController<LoginActivity> loginCtl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick a free port, which baseUrl then carries; the property is set
        // before any screen is built.
        s = OrchStub.start(0);
        System.setProperty("dalraria.assign.url", s.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Customer 1001 matches the stub paths the tests assert, such as /api/orch/1001/auth.
        PreferenceUtil.clearFirstRunning();
        PreferenceUtil.setValue("CUSTOMERID", "1001");
    }

    @After
    public void tearDown() {
        s.stop();
    }

    // ---- helpers ----

    private static void waitFor(String what, BooleanSupplier cond) {
        // Polls for up to 10 s of wall time. Each round advances the main looper by 20 ms of
        // virtual time so posted callbacks and delayed UI work run, then sleeps 20 ms of real time
        // so the app's background threads can reach the stub; the AssertionError names what never
        // happened.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private Intent nextStarted(Class<?> cls) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(cls.getSimpleName(), () -> {
            Intent i;
            // Each poll removes the intent from the queue, so intents for other classes that come
            // before the match are dropped for good. Returning false keeps waiting, since the
            // wanted screen may be started by a later callback.
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (cls.getName().equals(i.getComponent().getClassName())) {
                    found.set(i);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    private static String prompt(Activity a) {
        TextView bar = a.findViewById(R.id.top_prompt);
        // An activity without a top_prompt view reads as an empty prompt, so contains checks just
        // keep waiting.
        return bar == null ? "" : bar.getText().toString();
    }

    private static void waitPrompt(Activity a, String part) {
        waitFor("prompt " + part, () -> prompt(a).contains(part));
    }

    private static void type(Object owner, int id, String text) {
        // The owner must be a Dialog or an Activity; any other object fails the cast.
        View v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        ((EditText) v).setText(text);
    }

    private static void click(Object owner, int id) {
        (owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id)).performClick();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static <T extends Dialog> T latest(Class<T> cls) {
        // Both the type and isShowing must match: a dismissed dialog of the right class, or a
        // newer dialog of another class, keeps the wait going.
        waitFor(cls.getSimpleName(), () -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    private String clipboard() {
        // Reads the first item of the primary clip as text; with nothing copied this throws and
        // the test fails.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Signs in on the login screen; returns the screen. */
    private LoginActivity login(String user, String password) {
        // Clearing the stored password and URL first means later assertions on PASSWORD and
        // AUTHURL see only what this sign-in wrote.
        PreferenceUtil.clearPasswordAndUrl();
        // setup() takes the activity through create, start and resume, so the fields exist before
        // typing.
        loginCtl = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginCtl.get();
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login, R.id.login);
        return login;
    }

    /** RFC 6238: HMAC-SHA1 over the 30 s step, 6 digits. */
    private static String totp(String base32Key) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // The key holds length*5/8 bytes: 16 characters give 80 bits, so 10 bytes.
        ByteBuffer key = ByteBuffer.allocate(base32Key.length() * 5 / 8);
        // Base32 decoding: each character adds five bits to buf, and a byte is taken from the top
        // of the waiting bits once eight or more are held; higher bits of buf fall away through
        // the byte cast.
        int buf = 0, bits = 0;
        for (char c : base32Key.toCharArray()) {
            buf = (buf << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.put((byte) (buf >> (bits - 8)));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        // The moving factor is the count of 30-second steps since the epoch, written as an 8-byte
        // big-endian long.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // Dynamic truncation: the low nibble of the last HMAC byte (0 to 15) picks where four
        // bytes are read; 15 plus 4 stays inside the 20-byte SHA-1 output.
        int o = h[h.length - 1] & 0xf;
        // Masking drops the sign bit so the value is non-negative before the modulo.
        int bin = ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff;
        // Keeps the last six decimal digits with leading zeros, e.g. 1234567 gives 234567 and 42
        // gives 000042.
        return String.format("%06d", bin % 1000000);
    }

    private static String wrong(String code) {
        // Changes only the first character, so the result keeps its length and never equals the
        // input: a leading 9 becomes 1, anything else goes up by one, e.g. 905123 gives 105123 and
        // 305123 gives 405123.
        return code.charAt(0) == '9' ? "1" + code.substring(1) : (char) (code.charAt(0) + 1) + code.substring(1);
    }

    // ---- SMS factor and device binding ----

    @Test
    public void smsCodeSignsInAndDeviceBindingPromptCopiesUserAndSerial() {
        // bob's sign-in stops at the SMS dialog, which must show his phone in masked form.
        LoginActivity login = login("bob", "Bob#123");
        SmsAuthDialog d = latest(SmsAuthDialog.class);
        assertTrue(text(d, R.id.sms_phone).contains("138****0002"));
        String first = s.lastSmsCode("bob");
        // A code that differs in its first digit reaches the stub, which answers with a prompt
        // containing 1044 while the dialog stays open for another try.
        type(d, R.id.sms_code, wrong(first));
        click(d, R.id.sms_ok);
        waitFor("wrong code", () -> text(d, R.id.sms_prompt).contains("1044"));
        assertTrue(d.isShowing());
        click(d, R.id.sms_resend);
        // Resending switches the prompt to the sent-code message, and the stub's last code for bob
        // changes, proving a new code went out.
        waitFor("resent", () -> text(d, R.id.sms_prompt).equals(app.getString(R.string.sms_password_ok)));
        String code = s.lastSmsCode("bob");
        assertNotEquals(first, code);
        // Leaving the screen and coming back rebuilds the dialog without sending another code.
        loginCtl.pause().resume();
        // A new dialog instance replaces the old one, which is dismissed, and shows the same
        // phone; after idling, the stub's last code is still the resent one, so resuming sent no
        // SMS.
        SmsAuthDialog rebuilt = latest(SmsAuthDialog.class);
        assertNotEquals(d, rebuilt);
        assertFalse(d.isShowing());
        assertEquals(text(d, R.id.sms_phone), text(rebuilt, R.id.sms_phone));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, s.lastSmsCode("bob"));
        // Only the resent code is used, and on the rebuilt dialog.
        type(rebuilt, R.id.sms_code, code);
        click(rebuilt, R.id.sms_ok);
        // Success opens the main screen, finishes login and stores the token, the typed
        // credentials, the stub's auth URL for customer 1001 and OUTERAUTH 0.
        nextStarted(MainActivity.class);
        assertTrue(login.isFinishing());
        assertFalse(PreferenceUtil.getValue("TOKEN", "").isEmpty());
        assertEquals("bob", PreferenceUtil.getValue("USERNAME", ""));
        assertEquals("Bob#123", PreferenceUtil.getValue("PASSWORD", ""));
        assertEquals(s.baseUrl() + "/api/orch/1001/auth", PreferenceUtil.getValue("AUTHURL", ""));
        assertEquals("0", PreferenceUtil.getValue("OUTERAUTH", ""));

        // erin passes the SMS step too but then gets the binding prompt instead of the main
        // screen, with the SMS dialog dismissed.
        login("erin", "Erin#123");
        SmsAuthDialog e = latest(SmsAuthDialog.class);
        type(e, R.id.sms_code, s.lastSmsCode("erin"));
        click(e, R.id.sms_ok);
        BindPromptDialog b = latest(BindPromptDialog.class);
        assertFalse(e.isShowing());
        // The expected serial comes from DeviceUtil.getSn rather than a fixed value, so the check
        // holds on any host.
        String sn = DeviceUtil.getSn(app);
        assertTrue(text(b, R.id.bind_user).contains("erin"));
        assertTrue(text(b, R.id.bind_sn).contains(sn));
        // Copy puts user and serial on the clipboard, each followed by a newline; idling lets the
        // click's posted work run first.
        click(b, R.id.bind_copy);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("erin\n" + sn + "\n", clipboard());
    }

    // ---- one-time codes and forgotten password ----

    @Test
    public void bindingAnAuthenticatorShowsKeyThenRecoveryCodeOnceOnMain() throws Exception {
        // carol has no authenticator bound yet, so sign-in leads to OtpActivity, whose shown key
        // must equal the otpKey the stub holds for her.
        LoginActivity login = login("carol", "Carol#123");
        Intent toOtp = nextStarted(OtpActivity.class);
        // Built from the intent the login screen started, so its extras reach OtpActivity as in
        // the app.
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, toOtp).setup().get();
        String key = ((TextView) otp.findViewById(R.id.otp_key)).getText().toString();
        assertEquals(s.data().getJSONObject("customers").getJSONObject("1001").getJSONObject("users")
                .getJSONObject("carol").getString("otpKey"), key);

        // A five-digit code is refused at once with invalid_auth: the prompt is read right after
        // the click without waiting, so no request is involved.
        type(otp, R.id.otp_code, "12345");
        click(otp, R.id.otp_confirm);
        assertEquals(app.getString(R.string.invalid_auth), prompt(otp));
        // A six-digit code off by its first digit passes the local check, is refused by the stub
        // with 1044, and the screen stays open.
        type(otp, R.id.otp_code, wrong(totp(key)));
        click(otp, R.id.otp_confirm);
        waitPrompt(otp, "1044");
        assertFalse(otp.isFinishing());

        // The current TOTP for the shown key completes binding: both screens finish and carol's
        // recovery code from the stub is saved in OTP_RECOVERY_CODE.
        type(otp, R.id.otp_code, totp(key));
        click(otp, R.id.otp_confirm);
        nextStarted(MainActivity.class);
        assertTrue(otp.isFinishing());
        assertTrue(login.isFinishing());
        String recovery = PreferenceUtil.getValue("OTP_RECOVERY_CODE", "");
        assertEquals(s.data().getJSONObject("customers").getJSONObject("1001").getJSONObject("users")
                .getJSONObject("carol").getString("recoveryCode"), recovery);
        assertFalse(PreferenceUtil.getValue("TOKEN", "").isEmpty());

        // These two values are stored before the main screen is built, as VpnConnectTest's signIn
        // also does.
        PreferenceUtil.setValue("UPDATE_INTERVAL", "100000");
        PreferenceUtil.setValue("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis()));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Keeps the last OtpSaveCodeDialog among all dialogs shown; if none appeared, d stays null
        // and reading its text fails the test.
        OtpSaveCodeDialog d = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof OtpSaveCodeDialog) d = (OtpSaveCodeDialog) shown;
        }
        assertEquals(recovery, text(d, R.id.recovery_code));
        // The saved code is cleared once the dialog shows it, so it is displayed a single time.
        assertEquals("", PreferenceUtil.getValue("OTP_RECOVERY_CODE", ""));
        // Copy puts exactly the recovery code on the clipboard.
        click(d, R.id.recovery_copy);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(recovery, clipboard());
    }

    @Test
    public void boundAuthenticatorCodeOrRecoveryCodeSignsIn() throws Exception {
        // Authenticator key the test expects the stub to hold for dave; codes are computed from it
        // with totp.
        String key = "JBSWY3DPEHPK3PXP";
        login("dave", "Dave#123");
        Intent toVerify = nextStarted(OtpCodeVerify.class);
        // Defaulting to true makes a missing extra fail: dave's verify screen must be told to show
        // the lost-phone link.
        assertFalse(toVerify.getBooleanExtra("hiddenLostPhone", true));
        OtpCodeVerify v = Robolectric.buildActivity(OtpCodeVerify.class, toVerify).setup().get();
        type(v, R.id.otp_code, wrong(totp(key)));
        click(v, R.id.otp_confirm);
        // As on OtpActivity, a wrong code gets 1044 from the stub before the right one signs in.
        waitPrompt(v, "1044");
        type(v, R.id.otp_code, totp(key));
        click(v, R.id.otp_confirm);
        nextStarted(MainActivity.class);
        assertTrue(v.isFinishing());
        // Signing in with an already bound authenticator stores no recovery code.
        assertEquals("", PreferenceUtil.getValue("OTP_RECOVERY_CODE", ""));

        // The used middle token has expired: 1043 goes back to the login screen, which shows it.
        LoginActivity login2 = login("dave", "Dave#123");
        Intent toVerify2 = nextStarted(OtpCodeVerify.class);
        // Rebuilt from the first sign-in's intent, not toVerify2, so it carries the token already
        // used.
        OtpCodeVerify stale = Robolectric.buildActivity(OtpCodeVerify.class, toVerify).setup().get();
        type(stale, R.id.otp_code, totp(key));
        click(stale, R.id.otp_confirm);
        waitFor("finish", stale::isFinishing);
        // Instead of opening the main screen, it finishes with RESULT_OK and the error text in its
        // content extra.
        assertEquals(Activity.RESULT_OK, shadowOf(stale).getResultCode());
        String content = shadowOf(stale).getResultIntent().getStringExtra("content");
        assertTrue(content.contains("1043"));
        // The result is handed to the second login screen by hand, paired with the intent that
        // screen started, and its prompt shows the same text.
        shadowOf(login2).receiveResult(toVerify2, Activity.RESULT_OK, shadowOf(stale).getResultIntent());
        assertEquals(content, prompt(login2));

        // A screen built from the fresh intent shows the lost-phone link; after clicking it, an
        // eight-digit recovery code is accepted and signs in.
        OtpCodeVerify r = Robolectric.buildActivity(OtpCodeVerify.class, toVerify2).setup().get();
        TextView lost = r.findViewById(R.id.otp_lost_phone);
        assertEquals(View.VISIBLE, lost.getVisibility());
        lost.performClick();
        type(r, R.id.otp_code, "73920518");
        click(r, R.id.otp_confirm);
        nextStarted(MainActivity.class);
        assertTrue(r.isFinishing());
        assertFalse(PreferenceUtil.getValue("TOKEN", "").isEmpty());
    }

    private ResetPasswordActivity openReset(Activity verify, String user, String phone) {
        // Shared first step of the reset tests: a matching user and phone start the reset screen
        // with the user and customer id 1001 as extras.
        type(verify, R.id.forget_user, user);
        type(verify, R.id.forget_phone, phone);
        click(verify, R.id.forget_next);
        Intent toReset = nextStarted(ResetPasswordActivity.class);
        assertEquals(user, toReset.getStringExtra("user"));
        assertEquals("1001", toReset.getStringExtra("customerId"));
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, toReset).setup().get();
        TextView send = reset.findViewById(R.id.sendcode);
        // The send button counting down, e.g. "Resend in 59 s", shows a code was sent when the
        // reset screen opened; the pattern accepts any number of seconds.
        waitFor("countdown", () -> send.getText().toString().matches("Resend in \\d+ s"));
        return reset;
    }

    /**
     * Fills both password fields and the code, then submits; callers read the prompt or dialog
     * afterwards.
     */
    private void submit(Activity reset, String pass, String again, String code) {
        type(reset, R.id.editTextPassword, pass);
        type(reset, R.id.editTextPassword2, again);
        type(reset, R.id.editAuthCode, code);
        click(reset, R.id.submit);
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneSignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forgetPassword);
        Intent toVerify = nextStarted(ForgetPassVerifyActivity.class);
        ForgetPassVerifyActivity verify = Robolectric.buildActivity(ForgetPassVerifyActivity.class, toVerify).setup().get();
        // Next with both fields empty is refused locally with forget_need_info.
        click(verify, R.id.forget_next);
        assertEquals(app.getString(R.string.forget_need_info), prompt(verify));
        type(verify, R.id.forget_user, "alice");
        // A phone that doesn't match alice's gets 1046 from the stub.
        type(verify, R.id.forget_phone, "13800000009");
        click(verify, R.id.forget_next);
        waitPrompt(verify, "1046");

        ResetPasswordActivity reset = openReset(verify, "alice", "13800000001");
        // The matching phone opens the reset screen and finishes the verify screen.
        assertTrue(verify.isFinishing());
        // The new password with the code sent on opening succeeds; confirming the dialog starts a
        // login screen and finishes the reset screen.
        submit(reset, "Alice#456", "Alice#456", s.lastSmsCode("alice"));
        ResetPassDialog ok = latest(ResetPassDialog.class);
        assertEquals(app.getString(R.string.reset_pass_ok), text(ok, R.id.reset_message));
        click(ok, R.id.reset_ok);
        Intent toLogin = nextStarted(LoginActivity.class);
        assertTrue(reset.isFinishing());

        // A login screen built from that intent signs in with the new password, which is then
        // stored as PASSWORD.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        type(again, R.id.username, "alice");
        type(again, R.id.password, "Alice#456");
        click(again, R.id.login);
        nextStarted(MainActivity.class);
        assertEquals("Alice#456", PreferenceUtil.getValue("PASSWORD", ""));
    }

    @Test
    public void resetPasswordChecksWrongCodeAndSmsLimit() {
        // Built directly with customerId 1001 as an extra, which openReset then expects back on
        // the reset intent.
        ForgetPassVerifyActivity verify = Robolectric.buildActivity(ForgetPassVerifyActivity.class,
                new Intent().putExtra("customerId", (CharSequence) "1001")).setup().get();
        ResetPasswordActivity reset = openReset(verify, "bob", "13800000002");
        // Stub event count before the local checks; it must be unchanged after them, proving none
        // of the five submits sent a request.
        int requests = s.events().size();
        // An empty password leaves the prompt at the sent-code message; 65 characters are refused
        // as invalid; differing passwords, a five-digit code and a code with a letter each get
        // their own local prompt.
        submit(reset, "", "x", "123456");
        assertEquals(app.getString(R.string.sms_password_ok), prompt(reset));
        submit(reset, "a".repeat(65), "a".repeat(65), "123456");
        assertEquals(app.getString(R.string.error_3006_invalid_password), prompt(reset));
        submit(reset, "Bob#456", "Bob#457", "123456");
        assertEquals(app.getString(R.string.pass_not_match), prompt(reset));
        submit(reset, "Bob#456", "Bob#456", "12345");
        assertEquals(app.getString(R.string.invalid_auth), prompt(reset));
        submit(reset, "Bob#456", "Bob#456", "12a456");
        assertEquals(app.getString(R.string.invalid_auth), prompt(reset));
        assertEquals(requests, s.events().size());

        // A well-formed but wrong code does reach the stub and gets 1044.
        submit(reset, "Bob#456", "Bob#456", wrong(s.lastSmsCode("bob")));
        waitPrompt(reset, "1044");

        // resetSmsMax is 3: the check sent one, two resends pass, the third is refused.
        for (int i = 0; i < 2; i++) {
            // Each resend waits until the stub's last code for bob changes before the next click.
            String before = s.lastSmsCode("bob");
            click(reset, R.id.sendcode);
            waitFor("resend", () -> !before.equals(s.lastSmsCode("bob")));
        }
        // The refused resend shows sms_limit in a dialog whose OK leads back to a login screen.
        click(reset, R.id.sendcode);
        ResetPassDialog limit = latest(ResetPassDialog.class);
        assertEquals(app.getString(R.string.sms_limit), text(limit, R.id.reset_message));
        click(limit, R.id.reset_ok);
        nextStarted(LoginActivity.class);
    }
}
