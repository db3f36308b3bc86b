/*
 * Runs the app's screens under Robolectric against an orchestrator stub started for each test.
 * Each test signs a user in through the real HTTP client and then drives MainActivity,
 * LoginActivity, the log screen and the settings screen. The stub records each request as a
 * "METHOD path" string and serves answers from a JSON document the tests edit mid-run. A test
 * changes what later heartbeats or checks receive, then waits for the recorded requests or the UI
 * state to follow. Worker threads run in real time while the main looper runs only when told, so
 * every wait alternates due main-looper tasks with short real sleeps.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.widget.TextView;

import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;
import com.google.android.material.navigation.NavigationView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubs.OrchStub;

/** Heartbeat and inner-CPE mode, sign-out, refused tokens, log and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatSessionTest {
    /**
     * Path prefix for customer 1001; recorded events read "POST " + ORCH + an endpoint name.
     */
    private static final String ORCH = "/api/orch/1001/";
    private OrchStub s;
    private Application app;

    @Before
    public void setUp() throws Exception {
        s = OrchStub.start(0);
        // The app is pointed at the stub through this system property before any sign-in.
        System.setProperty("dalraria.assign.url", s.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report that no user consent is needed, so
        // no consent screen interrupts the tests.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // Threads outlive a test, so a heartbeat loop it left behind is interrupted before its
        // stub stops.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("heartbeat".equals(t.getName())) t.interrupt();
        }
        s.stop();
    }

    /**
     * Polls for up to 15 s of real time. Each round advances the main looper by 20 ms and then
     * sleeps 20 ms for worker threads, so a task posted 100 ms ahead runs on the fifth round.
     */
    private void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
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

    private long count(String event) {
        // Counts exact matches only, so a path with any suffix is a different event.
        return s.events().stream().filter(event::equals).count();
    }

    /** Signs ivan (inner CPE) in through the real HttpClient and stores what LoginActivity stores. */
    private void signIn() {
        // Holds status, auth URL, JSON body and SN from the sign-in callback; it stays null until
        // the callback fires.
        AtomicReference<String[]> res = new AtomicReference<>();
        new HttpClient(app).validateUser("1001", "Ivan#123", "ivan", "", "",
                (step, status, customerId, password, username, url, json, sn) ->
                        res.set(new String[]{String.valueOf(status), url, json, sn}),
                "", "", false, LoginUIStyle.USERNAME_ONLY_UI, true, (d, v, p, c, u) -> { }, null);
        waitFor("sign-in", () -> res.get() != null);
        // The sign-in must report status 0 before its results are stored.
        assertEquals("0", res.get()[0]);
        Map<String, String> data = new HashMap<>();
        try {
            // The token comes from the X-LW-AUTH-HEADER field of the sign-in JSON.
            data.put("TOKEN", new JSONObject(res.get()[2]).getString("X-LW-AUTH-HEADER"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        data.put("USERNAME", "ivan");
        data.put("PASSWORD", "Ivan#123");
        data.put("CUSTOMERID", "1001");
        data.put("AUTHURL", res.get()[1]);
        data.put("SN", res.get()[3]);
        // No upgrade check on resume: its dialog is not what these tests look at.
        data.put("UPDATE_INTERVAL", "100000");
        data.put("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis()));
        PreferenceUtil.saveToPreference(data);
    }

    private MainActivity connected(ActivityController<MainActivity> c) {
        MainActivity a = c.get();
        waitFor("inner-CPE connection", () -> a.getConnStatus() == ConnStatus.CONNECTION);
        return a;
    }

    /**
     * Text of the top message bar found by its id, or null when no bar is on screen.
     */
    private static String prompt(Activity a) {
        TextView bar = a.findViewById(R.id.top_prompt);
        return bar == null ? null : bar.getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Drains the started-activity queue, dropping intents for other classes, until one for cls
     * appears; the dropped ones are gone for later calls.
     */
    private Intent nextStarted(Class<?> cls) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(cls.getSimpleName() + " started", () -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found.set(i);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * Finds the heartbeat loop by its thread name only.
     */
    private static boolean heartbeatAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("heartbeat".equals(t.getName()) && t.isAlive()) return true;
        }
        return false;
    }

    private boolean receiverRegistered() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getBroadcastReceiver() instanceof InnerCPENetChangeReceiver);
    }

    /**
     * Gives the active network a /24 address; changing it later stands for the device moving to
     * another network.
     */
    private void setDeviceIp(String ip) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    /**
     * The stub's heartbeat answer for customer 1001; fields put here reach the beats sent after
     * the change.
     */
    private JSONObject heartbeatData() throws Exception {
        return s.data().getJSONObject("customers").getJSONObject("1001").getJSONObject("heartbeat");
    }

    @Test
    public void innerCpeConnectionBeatsReconnectsAndTimesOut() throws Exception {
        signIn();
        setDeviceIp("10.20.0.5");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = connected(c);
        // No bound service connection: the inner-CPE path connects without binding a service.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(receiverRegistered());
        waitFor("two heartbeats", () -> count("POST " + ORCH + "heartbeat") >= 2);
        // A change broadcast with the address unchanged must leave the connection up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnStatus.CONNECTION, a.getConnStatus());

        setDeviceIp("10.20.0.9");
        // With a new address the app disconnects and connects again, giving exactly one disconnect
        // and a second connect.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("reconnect", () -> count("POST " + ORCH + "connect") == 2
                && count("POST " + ORCH + "disconnect") == 1);
        assertEquals(1, count("POST " + ORCH + "disconnect"));
        waitFor("connected again", () -> a.getConnStatus() == ConnStatus.CONNECTION);

        // Six failed beats end the connection; 3040 shows on the next resume.
        s.stop();
        // With the stub stopped, every beat fails.
        waitFor("heartbeat timeout", () -> a.getConnStatus() == ConnStatus.DISCONNECTION);
        waitFor("heartbeat thread ends", () -> !heartbeatAlive());
        // The network-change receiver goes away with the connection.
        assertFalse(receiverRegistered());
        c.pause().resume();
        assertEquals(a.getString(R.string.error_3040_orch_timeout), prompt(a));
    }

    @Test
    public void heartbeatAnswers() throws Exception {
        signIn();
        // logfile set to true in the beat answer makes the app upload its log once; the marker
        // written just before must be in that upload.
        heartbeatData().put("logfile", true);
        LogUtil.i("heartbeat log marker");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = connected(c);
        waitFor("log asked by orchestrator", () -> s.uploadedLogs().size() == 1);
        assertTrue(s.uploadedLogs().get(0).contains("heartbeat log marker"));

        // An action of 1 makes the app disconnect, report it to the stub once and show the notify
        // prompt.
        heartbeatData().put("actions", new JSONArray().put(new JSONObject().put("action", 1)));
        waitFor("orchestrator disconnect", () -> a.getConnStatus() == ConnStatus.DISCONNECTION
                && count("POST " + ORCH + "disconnect") == 1);
        assertEquals(a.getString(R.string.disconnect_orch_notify), prompt(a));
        assertEquals(1, count("POST " + ORCH + "disconnect"));

        // Cleared so the reconnect below is not dropped again by the next beat.
        heartbeatData().put("actions", new JSONArray());
        a.findViewById(R.id.btnCtl).performClick();
        connected(c);
        // The token is revoked elsewhere: the next beat answers 401.
        String token = PreferenceUtil.getValue("TOKEN", "");
        new HttpClient(app).logout(s.baseUrl() + ORCH + "signout", token, t -> { }, false);
        // A refused beat sends the user to login flagged InvalidToken, with the stored token
        // emptied.
        Intent login = nextStarted(LoginActivity.class);
        assertTrue(login.hasExtra("InvalidToken"));
        assertEquals("", PreferenceUtil.getValue("TOKEN", ""));
    }

    @Test
    public void passwordChangedElsewhereShowsDialogThenLogin() throws Exception {
        signIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = connected(c);
        // Once the stub holds a different password, the app shows the change-password dialog and
        // is already disconnected when it appears.
        s.data().getJSONObject("customers").getJSONObject("1001").getJSONObject("users")
                .getJSONObject("ivan").put("password", "Ivan#456");
        waitFor("change-password dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangePassDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.orch_change_pass_sure), text(d, R.id.change_pass_message));
        assertEquals(ConnStatus.DISCONNECTION, a.getConnStatus());
        d.findViewById(R.id.change_pass_ok).performClick();
        // OK restarts MainActivity; feeding that intent back through newIntent leads on to login
        // flagged ChangePass, with the password cleared.
        Intent back = nextStarted(MainActivity.class);
        c.pause().newIntent(back).resume();
        Intent login = nextStarted(LoginActivity.class);
        assertTrue(login.hasExtra("ChangePass"));
        assertEquals("", PreferenceUtil.getValue("PASSWORD", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void signOutFromDrawer() throws Exception {
        signIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = connected(c);
        // The orchestrator stops answering beats: the thread still ends after sign-out.
        heartbeatData().put("delayMs", 60000);
        // Waits for a beat sent after the delay was set, so one request is hanging when sign-out
        // starts.
        long beats = count("POST " + ORCH + "heartbeat");
        waitFor("a stalled beat", () -> count("POST " + ORCH + "heartbeat") > beats);
        NavigationView nav = a.findViewById(R.id.nav_view);

        // The sign-out item opens ExitPromptDialog first.
        nav.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ExitPromptDialog);
        // Cancel leaves the connection and the token as they were.
        d.findViewById(R.id.exit_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnStatus.CONNECTION, a.getConnStatus());
        assertFalse(PreferenceUtil.getValue("TOKEN", "").isEmpty());

        nav.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_ok).performClick();
        Intent login = nextStarted(LoginActivity.class);
        // A sign-out by the user carries no InvalidToken flag, and disconnect is sent before
        // signout.
        assertFalse(login.hasExtra("InvalidToken"));
        assertTrue(s.events().indexOf("POST " + ORCH + "disconnect") < s.events().indexOf("POST " + ORCH + "signout"));
        assertEquals("", PreferenceUtil.getValue("PASSWORD", ""));
        assertEquals("", PreferenceUtil.getValue("AUTHURL", ""));
        assertEquals("", PreferenceUtil.getValue("TOKEN", ""));
        assertTrue(a.isFinishing());
        // The thread must end even with its last request still waiting on the stub.
        waitFor("heartbeat thread ends", () -> !heartbeatAlive());
    }

    @Test
    public void refusedTokenOnConnectLogsOutWith3023() {
        signIn();
        // A token the stub refuses: the connect attempt leads to one signout call, a login screen
        // flagged InvalidToken and a cleared password.
        PreferenceUtil.setValue("TOKEN", "not-a-token");
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent login = nextStarted(LoginActivity.class);
        assertTrue(login.hasExtra("InvalidToken"));
        assertEquals(1, count("POST " + ORCH + "signout"));
        assertEquals("", PreferenceUtil.getValue("PASSWORD", ""));
        // The login screen built from that intent shows the 3023 message in the top bar.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(l.getString(R.string.error_3023_login_again), prompt(l));
    }

    @Test
    public void logScreenShowsTheLog() {
        LogUtil.i("marker line for the log screen");
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.log_text)).getText().toString()
                .contains("marker line for the log screen"));
    }

    /**
     * Opens the settings screen, taps diagnosis and returns the result dialog.
     */
    private CheckResultDialog diagnose() {
        SettingTotalActivity st = Robolectric.buildActivity(SettingTotalActivity.class).setup().get();
        // Reset so the latest dialog can only be one opened by this click.
        ShadowDialog.reset();
        st.findViewById(R.id.layout_diagnosis).performClick();
        waitFor("result dialog", () -> ShadowDialog.getLatestDialog() instanceof CheckResultDialog);
        return (CheckResultDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void diagnosisFromSettingsAndRetryAfterManualStop() throws Exception {
        signIn();
        String authUrl = PreferenceUtil.getValue("AUTHURL", "");
        LogUtil.i("diagnosis marker");
        // An auth URL the stub does not serve, so the orchestrator check fails while the network
        // check passes.
        PreferenceUtil.setValue("AUTHURL", "http://127.0.0.1:1/api/orch/1001/auth");
        CheckResultDialog d = diagnose();
        assertEquals(app.getString(R.string.check_network_ok), text(d, R.id.check_network));
        assertEquals(app.getString(R.string.check_orch_fail), text(d, R.id.check_orch));
        // The failed diagnosis leaves DIAGNOSIS_FAIL at "1" and uploads nothing.
        assertEquals("1", PreferenceUtil.getValue("DIAGNOSIS_FAIL", ""));
        assertTrue(s.uploadedLogs().isEmpty());

        // The failed upload is retried after the user stops the connection.
        PreferenceUtil.setValue("AUTHURL", authUrl);
        MainActivity a = connected(Robolectric.buildActivity(MainActivity.class).setup());
        a.findViewById(R.id.btnstop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.stop_ok).performClick();
        waitFor("retried upload", () -> s.uploadedLogs().size() == 1);
        assertTrue(s.uploadedLogs().get(0).contains("diagnosis marker"));
        // The default x means an empty result proves the flag was stored as an empty string, not
        // removed.
        waitFor("flag cleared", () -> PreferenceUtil.getValue("DIAGNOSIS_FAIL", "x").isEmpty());

        d = diagnose();
        assertEquals(app.getString(R.string.check_orch_ok), text(d, R.id.check_orch));
        // A working orchestrator check uploads the log again, the second upload in total.
        assertEquals(2, s.uploadedLogs().size());

        // A refused upload: the change-password dialog takes the place of the result.
        s.data().getJSONObject("customers").getJSONObject("1001").getJSONObject("users")
                .getJSONObject("ivan").put("password", "Ivan#456");
        SettingTotalActivity st = Robolectric.buildActivity(SettingTotalActivity.class).setup().get();
        ShadowDialog.reset();
        st.findViewById(R.id.layout_diagnosis).performClick();
        // The flag is set before the refusal dialog appears.
        waitFor("flag set", () -> "1".equals(PreferenceUtil.getValue("DIAGNOSIS_FAIL", "")));
        waitFor("change-password dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangePassDialog);
        // Idles once more so a result dialog queued behind the refusal would be shown and caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(x -> x instanceof CheckResultDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.change_pass_ok).performClick();
        // OK on the dialog starts MainActivity flagged ChangePass and closes the settings screen.
        assertTrue(nextStarted(MainActivity.class).hasExtra("ChangePass"));
        assertTrue(st.isFinishing());
    }
}
