/*
 * Exercises VPN mode end to end. Each test starts with the orchestration stub, an agent executable
 * copied from the app's assets into the native library directory, RttService bound through
 * Robolectric, a loopback DNS responder, an active Wi-Fi network and a signed-in user in
 * preferences. Tests build MainActivity, which connects on its own, then drive buttons, dialogs,
 * connectivity broadcasts and binder calls. Results are read from the stub's request log, the
 * agent's log and pid files, the tun settings recorded by ShadowVpnBuilder, the generated agent
 * config and the screen; tearDown tells the agent to quit and stops the stub and responder.
 */
package com.dalraria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.service.RttService;
import com.dalraria.util.DnsServersDetector;
import com.dalraria.util.HttpClient;
import com.dalraria.util.PreferenceUtil;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowVpnService;

import stubs.OrchStub;
import stubs.shadows.ShadowVpnBuilder;

/** Connecting and disconnecting in VPN mode, and network changes while connected. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    private OrchStub s;
    private Application app;
    /**
     * Service instance whose binder is handed out for bindService and used again in the revoke
     * step.
     */
    private RttService svc;
    /**
     * Temporary directory set as nativeLibraryDir; it holds libdp.so and the agent's .dp/log and
     * .dp/pid files.
     */
    private File agentDir;
    /**
     * Responder socket; closing it in tearDown ends the responder thread.
     */
    private DatagramSocket dns;

    @Before
    public void setUp() throws Exception {
        s = OrchStub.start(0);
        System.setProperty("dalraria.assign.url", s.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // A null prepare result means VPN permission is already granted, so no consent screen is
        // needed.
        ShadowVpnService.setPrepareResult(null);
        // The host's part: the agent where the installer puts native code, the service bindable.
        agentDir = Files.createTempDirectory("native").toFile();
        app.getApplicationInfo().nativeLibraryDir = agentDir.getAbsolutePath();
        File agent = new File(agentDir, "libdp.so");
        // The agent asset is copied under the name libdp.so into that directory.
        try (InputStream in = app.getAssets().open("lightwanap")) {
            Files.copy(in, agent.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The agent is run as a process (tearDown runs it too), so the copy must be executable.
        assertTrue(agent.setExecutable(true));
        svc = Robolectric.setupService(RttService.class);
        // Binding to RttService then yields this instance's binder, so the app and the test act on
        // the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RttService.class), svc.onBind(null));
        startDnsResponder();
        network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, 1500, "127.0.0.1");
        signIn();
    }

    @After
    public void tearDown() throws Exception {
        // Running the agent with -D quit stops the one left running; waiting for this command
        // keeps it from overlapping the next test.
        new ProcessBuilder(new File(agentDir, "libdp.so").getPath(), "-D", "quit").start().waitFor();
        // Threads named heartbeat are interrupted so they don't keep running into the next test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("heartbeat".equals(t.getName())) t.interrupt();
        }
        dns.close();
        s.stop();
    }

    /** Answers every A query on 127.0.0.1:53 with 10.0.0.1. */
    private void startDnsResponder() throws Exception {
        // UDP 53 on loopback, the DNS server every network set up here reports.
        dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // One buffer serves all queries, which are handled one at a time.
            byte[] buf = new byte[512];
            // Errors are ignored; once tearDown closes the socket, this condition ends the thread.
            while (!dns.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    dns.receive(p);
                    // The reply is the query copied with 16 spare bytes, a few header bytes
                    // changed, and a fixed 16-byte answer written at the query's end; queries
                    // longer than the buffer are cut to 512 bytes.
                    byte[] r = Arrays.copyOf(buf, p.getLength() + 16);
                    r[2] = (byte) 0x81;
                    r[3] = (byte) 0x80;
                    r[7] = 1;
                    byte[] answer = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 0, 0, 1};
                    System.arraycopy(answer, 0, r, p.getLength(), 16);
                    dns.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread never holds the JVM open.
        t.setDaemon(true);
        t.start();
    }

    /** Makes the given network the active one, with its MTU and DNS servers. */
    private void network(int type, int transport, int mtu, String... dnsServers) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network gets the legacy type here, then capabilities with the transport plus
        // internet, then link properties with the MTU and DNS list.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        LinkProperties lp = new LinkProperties();
        lp.setMtu(mtu);
        // With no dnsServers the DNS list stays empty, the case the DNS-failure step relies on.
        for (String d : dnsServers) lp.addDnsServer(InetAddress.getByName(d));
        shadowOf(cm).setLinkProperties(n, lp);
    }

    /** A loopback relay to the stand-in that passes on one connection only once released. */
    private int heldRelay(CountDownLatch release) throws Exception {
        // Backlog 1 on a free loopback port; only the first connection is accepted before the
        // server socket closes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = Integer.parseInt(s.baseUrl().replaceAll(".*:", ""));
        new Thread(() -> {
            try (ServerSocket ss = server; Socket in = ss.accept()) {
                // The accepted client waits here, connected but unanswered, until the latch is
                // released; only then is the stub contacted.
                release.await();
                try (Socket out = new Socket("127.0.0.1", port)) {
                    // Client-to-stub bytes go on a second thread while this one copies
                    // stub-to-client; joining waits for both directions.
                    Thread up = new Thread(() -> copy(in, out));
                    up.start();
                    copy(out, in);
                    up.join();
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    private static void copy(Socket from, Socket to) {
        try {
            // Copies until end of stream, then half-closes the target so its reader sees the end
            // while the other direction may still run; an error just stops this direction.
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    private void waitFor(String what, BooleanSupplier cond) {
        // A 20 s limit, 100 ms of virtual looper time and 25 ms of real sleep per round leave time
        // for the agent process and connect retries.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private long count(String suffix) {
        // Counts stub requests whose logged line ends with the suffix; /disconnect also matches
        // /api/orch/1001/disconnect.
        return s.events().stream().filter(e -> e.endsWith(suffix)).count();
    }

    private String agentLog() {
        try {
            // Read whole on each call; an absent or unreadable file reads as empty, so polls keep
            // waiting.
            return new String(Files.readAllBytes(new File(agentDir, ".dp/log").toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    private long quits() {
        // Counts occurrences of "D quit": n occurrences split into n+1 parts, and the -1 limit
        // keeps a trailing empty part, so a log with one quit earlier and one at its very end
        // gives 3 parts and 2 quits.
        return agentLog().split("D quit", -1).length - 1;
    }

    private void agentQuit(long quitsBefore) {
        // A quit counts only with a new "D quit" entry and the pid file gone; callers take the
        // count before the action that should stop the agent.
        waitFor("agent quit", () -> quits() > quitsBefore && !new File(agentDir, ".dp/pid").exists());
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String prompt(MainActivity a) {
        TextView bar = a.findViewById(R.id.top_prompt);
        // Unlike SecondFactorTest's helper, a missing prompt bar reads as null, which no expected
        // string equals.
        return bar == null ? null : bar.getText().toString();
    }

    private void signIn() {
        AtomicReference<String[]> res = new AtomicReference<>();
        // Signs in through HttpClient directly rather than through the login screen; the callback
        // keeps status, URL, response JSON and serial, and status 0 is required.
        new HttpClient(app).validateUser("1001", "Alice#123", "alice", "", "",
                (step, status, customerId, password, username, url, json, sn) ->
                        res.set(new String[]{String.valueOf(status), url, json, sn}),
                "", "", false, LoginUIStyle.USERNAME_ONLY_UI, true, (d, v, p, c, u) -> { }, null);
        waitFor("sign-in", () -> res.get() != null);
        assertEquals("0", res.get()[0]);
        Map<String, String> data = new HashMap<>();
        try {
            // The token is the X-LW-AUTH-HEADER value in the response JSON; a missing key fails
            // setUp.
            data.put("TOKEN", new JSONObject(res.get()[2]).getString("X-LW-AUTH-HEADER"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        data.put("USERNAME", "alice");
        data.put("CUSTOMERID", "1001");
        data.put("AUTHURL", res.get()[1]);
        data.put("SN", res.get()[3]);
        data.put("UPDATE_INTERVAL", "100000");
        data.put("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis()));
        // Stored under the same keys SecondFactorTest asserts after a login-screen sign-in, such
        // as TOKEN, USERNAME and AUTHURL.
        PreferenceUtil.saveToPreference(data);
    }

    private MainActivity start() {
        // MainActivity connects without a click once built, so this only waits for CONNECTION.
        return connected(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private MainActivity connected(MainActivity a) {
        // Checks both the state and the connected label.
        waitFor("connected", () -> a.getConnStatus() == ConnStatus.CONNECTION);
        assertEquals(a.getString(R.string.connected), text(a, R.id.connstat));
        return a;
    }

    @Test
    public void connectsThroughOrchestratorFilterServiceAndAgent() throws Exception {
        MainActivity a = start();
        // One connect request, whose answer is written to cpeagent.conf with the cpe id and both
        // gateway addresses.
        assertEquals(1, count("/api/orch/1001/connect"));
        String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "cpeagent.conf").toPath()));
        assertTrue(conf, conf.contains("cpeid=501") && conf.contains("commaddr=127.0.0.1:7443")
                && conf.contains("bakcommaddr=127.0.0.1:7444"));
        // One filter configuration fetch, and the service runs in the foreground while connected.
        assertEquals(1, count("/filter/v1/4/config"));
        assertTrue(shadowOf(svc).getLastForegroundNotification() != null);
        // The agent asked for the tun with its address (from cpe id 501), the device's DNS and MTU.
        ShadowVpnBuilder tun = ShadowVpnBuilder.last();
        assertEquals(List.of("10.255.1.245/32"), tun.addresses);
        assertEquals(List.of("10.1.0.0/16", "192.168.7.7/32", "127.0.0.1/32"), tun.routes);
        assertEquals(List.of("127.0.0.1"), tun.dnsServers);
        assertEquals(1500, tun.mtu);
        // Disallowed apps bypass the tun; the app's own package is among them.
        assertEquals(List.of("com.android.vending", app.getPackageName()), tun.disallowedApps);
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer).getVisibility());
        assertTrue(agentLog(), agentLog().contains("start sn=" + PreferenceUtil.getValue("SN", "") + " mtu=1500 dns=127.0.0.1"));

        // Traffic through the tun shows up in the flow report, credited to Wi-Fi.
        Files.write(ShadowVpnBuilder.lastTun().toPath(), new byte[250000], StandardOpenOption.APPEND);
        // 250000 bytes show as 250.0 KB, so the display divides by 1000, not 1024 (which would
        // give 244.1); mobile stays at its zero text.
        waitFor("flow report", () -> "250.0 KB".equals(text(a, R.id.text_wifi)));
        assertEquals(a.getString(R.string.mb0), text(a, R.id.text_mobile));

        // A second connect reuses the stored filter.
        a.findViewById(R.id.btnCtl).performClick();
        // btnCtl toggles: the click before this disconnects, the next connects again with a new
        // connect request but no second filter fetch.
        waitFor("disconnected", () -> a.getConnStatus() == ConnStatus.DISCONNECTION && count("/disconnect") == 1);
        a.findViewById(R.id.btnCtl).performClick();
        connected(a);
        assertEquals(2, count("/api/orch/1001/connect"));
        assertEquals(1, count("/filter/v1/4/config"));

        // Without a token: 3009 at once.
        a.findViewById(R.id.btnCtl).performClick();
        waitFor("disconnected", () -> a.getConnStatus() == ConnStatus.DISCONNECTION);
        String token = PreferenceUtil.getValue("TOKEN", "");
        PreferenceUtil.setValue("TOKEN", "");
        // With TOKEN emptied, the error is read right after the click without waiting, and the
        // state stays disconnected.
        a.findViewById(R.id.btnCtl).performClick();
        assertEquals(a.getString(R.string.error_3009_login_again), prompt(a));
        assertEquals(ConnStatus.DISCONNECTION, a.getConnStatus());

        // An orchestrator that can't be reached: one retry, then its error.
        PreferenceUtil.setValue("TOKEN", token);
        // With the stub stopped, connect ends in 3020; a new stub is started afterwards so
        // tearDown has one to stop.
        s.stop();
        a.findViewById(R.id.btnCtl).performClick();
        waitFor("error", () -> a.getString(R.string.error_3020_cannot_connect).equals(prompt(a)));
        assertEquals(ConnStatus.DISCONNECTION, a.getConnStatus());
        s = OrchStub.start(0);
    }

    @Test
    public void disconnectsByStopDialogCancelBackAndRevoke() throws Exception {
        MainActivity a = start();
        // The stop dialog's Cancel keeps the connection; Stop ends it.
        a.findViewById(R.id.btnstop).performClick();
        // Cancel in the stop dialog leaves the connection up.
        ShadowDialog.getLatestDialog().findViewById(R.id.stop_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnStatus.CONNECTION, a.getConnStatus());
        // The quit count is taken before Stop, so agentQuit waits for this quit.
        long quits = quits();
        a.findViewById(R.id.btnstop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.stop_ok).performClick();
        waitFor("disconnect", () -> count("/api/orch/1001/disconnect") == 1);
        assertEquals(ConnStatus.DISCONNECTION, a.getConnStatus());
        agentQuit(quits);
        // Stop ends with the foreground notification removed and one service connection unbound.
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // Cancelling while connecting: the orchestrator's answer, held back until then, is dropped.
        ShadowVpnBuilder before = ShadowVpnBuilder.last();
        String authUrl = PreferenceUtil.getValue("AUTHURL", "");
        CountDownLatch release = new CountDownLatch(1);
        // AUTHURL now leads to a held relay, so the connect request hangs until release while the
        // screen is CONNECTING.
        PreferenceUtil.setValue("AUTHURL", authUrl.replace(s.baseUrl(), "http://127.0.0.1:" + heldRelay(release)));
        a.findViewById(R.id.btnCtl).performClick();
        assertEquals(ConnStatus.CONNECTING, a.getConnStatus());
        // Tapping the status view while connecting opens the same stop dialog; Stop returns to
        // DISCONNECTION at once.
        a.findViewById(R.id.custom_status_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.stop_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnStatus.DISCONNECTION, a.getConnStatus());
        release.countDown();
        PreferenceUtil.setValue("AUTHURL", authUrl);
        // After release the held request reaches the stub; AUTHURL was restored first so later
        // connects go straight to the stub.
        waitFor("late request", () -> count("/api/orch/1001/connect") == 2);
        // Requests run in order: once a later one has answered, the late answer has been handed on.
        AtomicBoolean answered = new AtomicBoolean();
        // Port 1 on loopback refuses quickly, so this request ends soon; its callback firing means
        // the earlier late answer was already delivered.
        new HttpClient(app).GetAndUpdateFilterConfig("http://127.0.0.1:1/", (step, admins, netIds) -> answered.set(true));
        waitFor("late answer", answered::get);
        // Twenty idle rounds of 100 ms run whatever the late answer posted; the state stays
        // disconnected and no new tun was built.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ConnStatus.DISCONNECTION, a.getConnStatus());
        assertSame(before, ShadowVpnBuilder.last());

        // A revoked VPN goes through DISCONNECTING to disconnected.
        a.findViewById(R.id.btnCtl).performClick();
        connected(a);
        quits = quits();
        Parcel p = Parcel.obtain();
        // The LAST_CALL_TRANSACTION code on the service's binder triggers the revoke; an empty
        // parcel is enough.
        svc.onBind(null).transact(IBinder.LAST_CALL_TRANSACTION, p, null, 0);
        p.recycle();
        waitFor("disconnecting", () -> a.getConnStatus() == ConnStatus.DISCONNECTING);
        waitFor("disconnected", () -> a.getConnStatus() == ConnStatus.DISCONNECTION
                && count("/api/orch/1001/disconnect") == 1);
        agentQuit(quits);
        // The count is still 1 once the agent has quit, so the revoke path made no disconnect
        // request of its own.
        assertEquals(1, count("/api/orch/1001/disconnect"));

        // Back twice disconnects and leaves.
        a.findViewById(R.id.btnCtl).performClick();
        connected(a);
        // The first back only shows show_exit; the second disconnects and finishes the screen.
        a.onBackPressed();
        assertEquals(a.getString(R.string.show_exit), prompt(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        waitFor("disconnect", () -> count("/api/orch/1001/disconnect") == 2);
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkChangesResetMtuAndDnsOrReconnect() throws Exception {
        MainActivity a = start();
        // Same Wi-Fi, new MTU: DNS set again and the MTU reset.
        network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, 1280, "127.0.0.1");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("mtu reset", () -> agentLog().contains("applied mtu=1280"));
        assertTrue(agentLog().contains("applied dnsRelay=127.0.0.1"));
        assertEquals(ConnStatus.CONNECTION, a.getConnStatus());

        // A move to the mobile network: disconnect, then one reconnect a second later.
        network(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, 1400, "127.0.0.1");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two connects and one disconnect in total show a single reconnect.
        waitFor("reconnect", () -> count("/api/orch/1001/connect") == 2 && count("/disconnect") == 1);
        connected(a);
        // Bytes after the move count toward mobile: 3000 bytes show as 3.0 KB.
        Files.write(ShadowVpnBuilder.lastTun().toPath(), new byte[3000], StandardOpenOption.APPEND);
        waitFor("mobile bytes", () -> "3.0 KB".equals(text(a, R.id.text_mobile)));

        // A network without DNS servers: the agent refuses the empty relay, 3024 and disconnected.
        network(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, 1400);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("dns failure", () -> a.getString(R.string.error_3024_reset_dns).equals(prompt(a))
                && count("/disconnect") == 2);
        assertEquals(ConnStatus.DISCONNECTION, a.getConnStatus());

        // Without DNS servers on the network the system's are read; a malformed one is skipped.
        ShadowSystemProperties.override("net.dns1", "10..1.20");
        ShadowSystemProperties.override("net.dns2", "127.0.0.2");
        // net.dns1 is not a valid address and is left out, so only net.dns2 is returned.
        assertArrayEquals(new String[]{"127.0.0.2"}, DnsServersDetector.getServers(app));
    }

    @Test
    public void noisyAgentSpacedPrefixAndUnwritableConfig() throws Exception {
        // An agent that fills its stderr pipe before it connects, and a route prefix with a space.
        File agent = new File(agentDir, "libdp.so");
        File real = new File(agentDir, "agent.sh");
        assertTrue(agent.renameTo(real));
        // Wrapper script: unless the first argument is -D, it writes 100000 x characters to
        // stderr, then execs the real agent with the same arguments, so tearDown's quit runs
        // without the flood.
        Files.write(agent.toPath(), ("#!/bin/bash\n[ \"$1\" = -D ] || head -c 100000 /dev/zero | tr '\\0' x >&2\n"
                + "exec " + real + " \"$@\"\n").getBytes());
        assertTrue(agent.setExecutable(true));
        JSONObject customer = s.data().getJSONObject("customers").getJSONObject("1001");
        customer.getJSONObject("filter").getJSONObject("config").getJSONArray("ipFilter").put("10.3.0.0/ 24");
        MainActivity a = start();
        assertEquals(List.of("10.1.0.0/16", "192.168.7.7/32", "10.3.0.0/24", "127.0.0.1/32"), ShadowVpnBuilder.last().routes);

        // The agent's config can't be written and there are no backup gateways: one retry, then the error.
        a.findViewById(R.id.btnCtl).performClick();
        waitFor("disconnected", () -> a.getConnStatus() == ConnStatus.DISCONNECTION);
        customer.getJSONObject("connect").remove("backupGatewayList");
        File conf = new File(app.getFilesDir(), "cpeagent.conf");
        // A directory in place of the config file makes the write fail; with no backup gateways
        // this connect is tried twice, giving 3 connect requests with the first.
        assertTrue(conf.delete() && conf.mkdir());
        a.findViewById(R.id.btnCtl).performClick();
        waitFor("write error", () -> a.getString(R.string.write_config).equals(prompt(a)));
        assertEquals(3, count("/api/orch/1001/connect"));
        assertEquals(ConnStatus.DISCONNECTION, a.getConnStatus());
    }

    @Test
    public void refusedDisconnectAsksForNewPasswordAfterGc() throws Exception {
        MainActivity a = start();
        // Waits until the first heartbeat reached the stub; System.gc then runs while the
        // connection is up.
        waitFor("first beat", () -> count("/heartbeat") == 1);
        System.gc();
        // Changing alice's password in the stub makes the Stop end in ChangePassDialog.
        s.data().getJSONObject("customers").getJSONObject("1001").getJSONObject("users")
                .getJSONObject("alice").put("password", "Alice#456");
        a.findViewById(R.id.btnstop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.stop_ok).performClick();
        waitFor("change-password dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangePassDialog);
        // No second heartbeat reached the stub by the time the dialog appeared.
        assertEquals(1, count("/heartbeat"));
    }
}
