/*
 * Runs the app's end of a local-socket link with the agent. initSocket binds the server socket;
 * run, on its own thread, accepts one connection and reads lines until EOF or setRunning(false).
 * Each line is dispatched by its first word: to open the tun and pass its descriptor back, to mark
 * the service connected, to forward traffic figures to the UI handler, or to begin disconnecting.
 * closeSocket tears down the sockets and the tun and can wake a run still blocked in accept.
 * lastTimeStamp is static and volatile so other threads can read it.
 */
package com.dalraria.thread;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.dalraria.R;
import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;
import com.dalraria.service.ServiceCallback;
import com.dalraria.util.LogUtil;
import com.dalraria.util.NetworkUtil;
import com.dalraria.util.ToolUtil;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the agent on the abstract local socket "lightwan_dp", one line per message:
 * agent "TUN address=A dns=D1,D2 mtu=M" -> app "TUN OK" carrying the tun descriptor, or "TUN FAIL";
 * agent "CONNECTED"; agent "FLOW down=bps up=bps status=N downByte=B"; agent "FAIL reason".
 */
public class LocalSocketRunable implements Runnable {
    public static final String SOCKET_NAME = "lightwan_dp";
    /**
     * Time in ms of the agent's last flow report; 0 before the first.
     */
    public static volatile long lastTimeStamp = 0;

    private final RttService rttService;
    private final ServiceCallback serviceCallback;
    /**
     * Volatile because setRunning is called from another thread; run checks it after accept and
     * before each read, and a cleared flag makes an ending connection quiet instead of setting
     * DISCONNECTING.
     */
    private volatile boolean running = false;
    private LocalServerSocket serverSocket;
    /**
     * Volatile so closeSocket on another thread sees the accepted connection and closes it rather
     * than sending a wake-up connection.
     */
    private volatile LocalSocket agentSocket;
    private ParcelFileDescriptor tun;

    public LocalSocketRunable(RttService rttService, ServiceCallback serviceCallback) {
        this.rttService = rttService;
        this.serviceCallback = serviceCallback;
    }

    /**
     * Must succeed before run is started; resets lastTimeStamp to 0 so the new session begins with
     * no flow report.
     */
    public boolean initSocket() {
        try {
            serverSocket = new LocalServerSocket(SOCKET_NAME);
            running = true;
            lastTimeStamp = 0;
            return true;
        } catch (IOException e) {
            LogUtil.e(rttService.getString(R.string.local_socket_fail, e.getMessage()));
            return false;
        }
    }

    public void run() {
        try {
            // Blocks until the agent connects; only this one connection is ever served.
            agentSocket = serverSocket.accept();
            // When a stop came while waiting, the connection that woke accept is closeSocket's
            // wake-up, so the thread just ends.
            if (!running) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(agentSocket.getInputStream()));
            OutputStream out = agentSocket.getOutputStream();
            String line;
            // readLine returns null once the agent closes its end.
            while (running && (line = reader.readLine()) != null) {
                handleLine(line.trim(), out);
            }
            // Only an unexpected end moves the service to DISCONNECTING; with running cleared the
            // stop was deliberate.
            if (running) {
                LogUtil.e(rttService.getString(R.string.agent_gone));
                rttService.setStatus(ConnStatus.DISCONNECTING);
            }
        } catch (IOException e) {
            if (running) {
                LogUtil.e(rttService.getString(R.string.local_socket_fail, e.getMessage()));
                rttService.setStatus(ConnStatus.DISCONNECTING);
            }
        }
    }

    private void handleLine(String line, OutputStream out) throws IOException {
        // The command is the first word and args are every key=value word, so FLOW down=10 up=5
        // gives FLOW and {down=10, up=5}.
        String command = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
        Map<String, String> args = parseArgs(line);
        if ("TUN".equals(command)) {
            tun = openTun(args);
            if (tun == null) {
                out.write("TUN FAIL\n".getBytes());
                out.flush();
                rttService.setStatus(ConnStatus.DISCONNECTING);
                return;
            }
            // The descriptor travels as ancillary data with the next write, so it is attached just
            // before TUN OK and cleared afterwards so later writes don't carry it.
            agentSocket.setFileDescriptorsForSend(new FileDescriptor[]{tun.getFileDescriptor()});
            out.write("TUN OK\n".getBytes());
            out.flush();
            agentSocket.setFileDescriptorsForSend(null);
        } else if ("CONNECTED".equals(command)) {
            LogUtil.i(rttService.getString(R.string.agent_connected));
            NetworkUtil.getNetworkType(rttService);
            rttService.setStatus(ConnStatus.CONNECTION);
            // The heartbeat starts only once the agent reports the tunnel up.
            rttService.startHeatbeatThread();
        } else if ("FLOW".equals(command)) {
            // Stamped before parsing, so even a malformed report counts as a sign of life.
            lastTimeStamp = System.currentTimeMillis();
            sendFlows(args);
        } else if ("FAIL".equals(command)) {
            LogUtil.e(rttService.getString(R.string.agent_failed, line.substring(command.length()).trim()));
            rttService.setStatus(ConnStatus.DISCONNECTING);
        } else {
            LogUtil.w(rttService.getString(R.string.agent_unknown, line));
        }
    }

    private static Map<String, String> parseArgs(String line) {
        Map<String, String> args = new HashMap<>();
        for (String part : line.split(" ")) {
            int eq = part.indexOf('=');
            // eq > 0 skips words with no = or starting with it; only the first = splits, and a
            // repeated key keeps its last value.
            if (eq > 0) {
                args.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return args;
    }

    /**
     * The app's own package never goes through the tun: it is added to an exclusion list and
     * taken out of an inclusion list, since the agent's tunnel runs under the app's uid.
     */
    private ParcelFileDescriptor openTun(Map<String, String> args) {
        try {
            FilterConfig filterConfig = serviceCallback.getFilterConfig();
            String ownPackage = serviceCallback.getPackageName();
            boolean include = filterConfig.isInclude();
            // Copied so the edits below never touch the FilterConfig list.
            List<String> apps = filterConfig.getApps() == null ? null : new ArrayList<>(filterConfig.getApps());
            // Example: exclude with [a] becomes [a, own]; include with [a, own] becomes [a].
            // Include with a null list passes null through unchanged.
            if (include && apps != null) {
                apps.remove(ownPackage);
            } else if (!include) {
                if (apps == null) {
                    apps = new ArrayList<>();
                }
                if (!apps.contains(ownPackage)) {
                    apps.add(ownPackage);
                }
            }
            String dns = args.get("dns");
            List<String> dnsServers = dns == null || dns.isEmpty() ? null : Arrays.asList(dns.split(","));
            // A non-numeric mtu throws NumberFormatException, caught below, so the agent gets TUN
            // FAIL.
            Integer mtu = args.containsKey("mtu") ? Integer.valueOf(args.get("mtu")) : null;
            return rttService.openTun(apps, include, dnsServers, mtu, filterConfig.getIpFilter(),
                    filterConfig.isDefaultGateway(), args.get("address"));
        } catch (Exception e) {
            LogUtil.e(rttService.getString(R.string.tun_exception) + e.getMessage());
            return null;
        }
    }

    private void sendFlows(Map<String, String> args) {
        Handler handler = serviceCallback.getHandler();
        // With no handler the report is dropped, though lastTimeStamp was already updated.
        if (handler == null) {
            return;
        }
        Bundle data = new Bundle();
        // Missing or non-numeric values count as 0; status is cut to a whole number, so 2.7
        // becomes 2.
        data.putString("down", ToolUtil.transbps(parseDouble(args.get("down"))));
        data.putString("up", ToolUtil.transbps(parseDouble(args.get("up"))));
        data.putLong("status", (long) parseDouble(args.get("status")));
        data.putDouble("downByte", parseDouble(args.get("downByte")));
        Message message = new Message();
        message.what = MessageValue.FLOWS.getValue();
        message.setData(data);
        handler.sendMessage(message);
    }

    private static double parseDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Closes the agent's connection, the server socket and the app's copy of the tun.
     */
    public void closeSocket() {
        // Any IOException skips the remaining closes and is only logged.
        try {
            // Closing the agent's socket ends a blocked readLine in run with null or an
            // IOException.
            if (agentSocket != null) {
                agentSocket.close();
            } else if (serverSocket != null) {
                // Closing the server socket does not end a pending accept(), a connection does.
                LocalSocket wake = new LocalSocket();
                wake.connect(new LocalSocketAddress(SOCKET_NAME));
                wake.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
            // Closes only the app's copy; the agent holds its own received descriptor.
            if (tun != null) {
                tun.close();
                // Nulled so a second closeSocket doesn't close it again.
                tun = null;
            }
        } catch (IOException e) {
            LogUtil.e(rttService.getString(R.string.local_socket_fail, e.getMessage()));
        }
    }
}
