/*
 * Starts a native agent binary as a child process and controls it only through command lines. run
 * builds the launch arguments from the stored TOKEN and SN preferences, the device MTU and a DNS
 * list reordered by live probing. It then blocks, draining the agent's output until the agent
 * exits. closeProcess, resetMTU and resetDNS each run the same binary again with a -D option to
 * steer the running agent. sendMessage reports DNS trouble to the service through the callback's
 * Handler, and the mtu field keeps the last value sent, by run or resetMTU, for getMtu.
 */
package com.dalraria.thread;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dalraria.R;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;
import com.dalraria.service.ServiceCallback;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DnsServersDetector;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AgentRunable implements Runnable {
    /**
     * Last MTU passed to the agent; it stays 0 until run or resetMTU sets it.
     */
    private int mtu = 0;
    private final RttService rttService;
    private final ServiceCallback serviceCallback;

    public AgentRunable(RttService rttService, ServiceCallback serviceCallback) {
        this.rttService = rttService;
        this.serviceCallback = serviceCallback;
    }

    /**
     * Meant for its own thread, since it returns only after the agent's stdout closes or an
     * exception has been logged.
     */
    public void run() {
        try {
            LogUtil.i(rttService.getString(R.string.start_dp));
            String[] dnsServers = DnsServersDetector.getServers(rttService.getApplicationContext());
            Map<String, String> clientParams = PreferenceUtil.loadFromPreference();
            // A missing TOKEN or SN falls back to an empty string. Because Runtime.exec(String)
            // splits on whitespace, an empty value leaves -T directly followed by -S in the
            // argument list.
            String token = "";
            if (clientParams.containsKey("TOKEN")) {
                token = clientParams.get("TOKEN");
            }
            String sn = "";
            if (clientParams.containsKey("SN")) {
                sn = clientParams.get("SN");
            }
            String dpPath;
            // From API 29 on, the binary is run from the app's native library directory as
            // libdp.so; older releases use the copy in the files directory. closeProcess, resetMTU
            // and resetDNS repeat this same choice, so all four must stay in step.
            if(Build.VERSION.SDK_INT >=29){
                dpPath = rttService.getApplicationInfo().nativeLibraryDir + "/libdp.so";
            }else{
                dpPath = rttService.getFilesDir().getAbsolutePath() + "/lightwanap";
            }
            String parameters = " -p " + rttService.getFilesDir().getAbsolutePath() + " -t Lightwan";
            parameters = parameters + " -T " + token;
            parameters = parameters + " -S " + sn;
            String dns = "";
            // Joins the detected servers with commas, e.g. [A, B] gives "A,B,", and the trailing
            // comma is trimmed below; with no servers the string stays empty.
            for (String dnsServer : dnsServers) {
                dns = dns + dnsServer + ",";
            }
            if (dns.endsWith(",")) {
                dns = dns.substring(0, dns.length() - 1);
            }
            this.mtu = DeviceUtil.getMtu(rttService.getApplicationContext(), true);
            parameters = parameters + " -m " + this.mtu;
            LogUtil.i(rttService.getString(R.string.get_dns, dns));
            // Every server is probed before launch, which takes up to 3 s per server and may post
            // ALL_DNS_FAIL.
            parameters = parameters + " -r " + getAvailDnsServer(dns);

            // The token is masked so it never reaches the log
            LogUtil.d(dpPath + parameters.replace(" -T " + token, " -T ***"));
            Process proc = Runtime.getRuntime().exec(dpPath + parameters);
            InputStream stderr = proc.getErrorStream();
            InputStreamReader isrOut = new InputStreamReader(proc.getInputStream());
            InputStreamReader isr = new InputStreamReader(stderr);
            BufferedReader errorBr = new BufferedReader(isr);
            BufferedReader outBr = new BufferedReader(isrOut);

            // stderr is read on its own thread, so a full stderr pipe cannot block the agent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String errorLine;
                        while ((errorLine = errorBr.readLine()) != null) {
                            LogUtil.e(errorLine);
                        }
                    } catch (IOException e) {
                        LogUtil.e(e.getMessage());
                    }
                }
            }).start();

            String outLine = null;
            // stdout is read until the agent closes it, so this thread stays here for the agent's
            // whole lifetime.
            while ((outLine = outBr.readLine()) != null) {
                LogUtil.e(outLine);
            }
            LogUtil.i(rttService.getString(R.string.wait_agent_config));
            // stdout is already closed at this point, so waitFor only collects the exit, and the
            // exit code is not looked at.
            proc.waitFor();
            errorBr.close();
            outBr.close();
        } catch (Exception e) {
            // Any failure, such as exec not finding the binary, is only logged; run then returns
            // and no message is posted.
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Posts the enum's int value as Message.what to the service Handler, and does nothing if the
     * callback or its Handler is null.
     */
    public void sendMessage(MessageValue messageValue) {
        if (serviceCallback != null) {
            Handler handler = serviceCallback.getHandler();
            if (handler != null) {
                Message message = new Message();
                message.what = messageValue.getValue();
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Asks the agent to quit by running the binary again with -D quit. It neither waits for that
     * command nor touches the process started in run, whose read loop ends once the agent closes
     * its stdout.
     */
    public void closeProcess() {
        try {
            LogUtil.i(rttService.getString(R.string.stop_dp));

            String dpPath;
            if(Build.VERSION.SDK_INT >=29){
                dpPath = rttService.getApplicationInfo().nativeLibraryDir + "/libdp.so";
            }else{
                dpPath = rttService.getFilesDir().getAbsolutePath() + "/lightwanap";
            }
            Runtime.getRuntime().exec(dpPath + " -D quit");
        } catch (Exception e) {
            LogUtil.e(rttService.getString(R.string.stop_dp_exception) + e.getMessage());
        }
    }

    /**
     * Probes each comma-separated server and joins them again, responsive ones first in their
     * original order, then unresponsive ones; e.g. "A,B,C" where only B times out gives "A,C,B".
     */
    private String getAvailDnsServer(String dnsServer) {
        String[] dnsServers = dnsServer.split(",");
        String[] dnsTestUrl = new String[]{
                "www.java.com", "www.bing.com", "pool.ntp.org", "www.bing.com", "www.office.com",
                "www.weather.com", "www.whois.com", "www.github.com", "www.apache.org"
        };
        // split drops trailing empty strings, so this branch is taken only for input made of
        // commas, such as ","; an empty string splits into one empty entry, which is then probed.
        if (dnsServers.length == 0) {
            return dnsServer;
        } else {
            List<String> availServerList = new ArrayList<>();
            List<String> failServerList = new ArrayList<>();
            Random random = new Random();

            // Servers are tried one after another, so the whole probe can take up to 3 s times the
            // number of servers.
            for (String server : dnsServers) {
                CountDownLatch countDownLatch = new CountDownLatch(1);

                // Resolve random test hosts through this server; the latch opens on the first answer
                for (int j = 0; j < 3; ++j) {
                    int index = random.nextInt(dnsTestUrl.length);
                    DnsQueryRunable dnsQueryRunable = new DnsQueryRunable(dnsTestUrl[index], server, countDownLatch);
                    new Thread(dnsQueryRunable).start();
                }

                try {
                    if (countDownLatch.await(3000L, TimeUnit.MILLISECONDS)) {
                        availServerList.add(server);
                    } else {
                        failServerList.add(server);
                    }
                } catch (InterruptedException e) {
                    LogUtil.e("getAvailDnsServer" + e.getMessage());
                }
            }

            if (!failServerList.isEmpty()) {
                LogUtil.w(rttService.getApplicationContext().getString(R.string.failed_dns, failServerList.toString()));
                // ALL_DNS_FAIL is posted only when every probed server timed out.
                if (failServerList.size() == dnsServers.length) {
                    this.sendMessage(MessageValue.ALL_DNS_FAIL);
                }
            }

            // Working servers first, failed ones kept at the end
            availServerList.addAll(failServerList);
            StringBuilder sb = new StringBuilder();
            for (String ip : availServerList) {
                sb.append(ip);
                sb.append(",");
            }

            // Removes the comma the loop appends after the last entry.
            if (sb.charAt(sb.length() - 1) == ',') {
                dnsServer = sb.substring(0, sb.length() - 1);
            } else {
                dnsServer = sb.toString();
            }

            LogUtil.i(rttService.getString(R.string.set_dns, dnsServer));
            return dnsServer;
        }
    }

    /**
     * Sends a new MTU to the running agent after a fixed 3 s pause. The value is stored in mtu
     * before the command runs, so getMtu reports it even if the command fails.
     */
    public void resetMTU(Context context, int mtu) {
        LogUtil.i(rttService.getString(R.string.reset_mtu));
        try {
            String dpPath;
            if(Build.VERSION.SDK_INT >=29){
                dpPath = context.getApplicationInfo().nativeLibraryDir + "/libdp.so";
            }else{
                dpPath = context.getFilesDir().getAbsolutePath() + "/lightwanap";
            }
            this.mtu = mtu;
            String parameters = " -D mtu=" + this.mtu;

            Thread.sleep(3000);
            Process proc = Runtime.getRuntime().exec(dpPath + parameters);
            InputStreamReader isrOut = new InputStreamReader(proc.getInputStream());
            InputStreamReader isr = new InputStreamReader(proc.getErrorStream());
            BufferedReader errorBr = new BufferedReader(isr);
            BufferedReader outBr = new BufferedReader(isrOut);
            String errorLine = "";
            String outLine = "";
            while ((outLine = outBr.readLine()) != null) {
                LogUtil.e(outLine);
            }
            while ((errorLine = errorBr.readLine()) != null) {
                LogUtil.e(errorLine);
            }
            // The command's output is only logged, and its exit code is not used, unlike in
            // resetDNS.
            proc.waitFor();
            errorBr.close();
            outBr.close();
        } catch (Exception e) {
            LogUtil.e("Reset MTU exception:" + e.getMessage());
        }
    }

    /**
     * Reorders the given servers with getAvailDnsServer, then hands them to the running agent as
     * dnsRelay. Returns true only if that command exits with 0, and false on a non-zero exit or
     * any exception.
     */
    public boolean resetDNS(Context context, String dnsServer) {
        boolean reset = false;
        try {
            String dpPath;
            if(Build.VERSION.SDK_INT >=29){
                dpPath = context.getApplicationInfo().nativeLibraryDir + "/libdp.so";
            }else{
                dpPath = context.getFilesDir().getAbsolutePath() + "/lightwanap";
            }
            // With tryTimes at 1 the loop runs once; raising it would retry, with a 3 s pause
            // before each attempt, until one attempt exits with 0.
            int tryTimes = 1;
            String parameters = " -D dnsRelay=" + getAvailDnsServer(dnsServer);
            for (int i = 1; i <= tryTimes; i++) {
                Thread.sleep(3000);
                Process proc = Runtime.getRuntime().exec(dpPath + parameters);
                InputStreamReader isrOut = new InputStreamReader(proc.getInputStream());
                InputStreamReader isr = new InputStreamReader(proc.getErrorStream());
                BufferedReader errorBr = new BufferedReader(isr);
                BufferedReader outBr = new BufferedReader(isrOut);
                String errorLine = "";
                String outLine = "";
                while ((outLine = outBr.readLine()) != null) {
                    LogUtil.e(outLine);
                }
                while ((errorLine = errorBr.readLine()) != null) {
                    LogUtil.e(errorLine);
                }
                proc.waitFor();
                errorBr.close();
                outBr.close();
                if (proc.exitValue() == 0) {
                    reset = true;
                } else {
                    reset = false;
                }
                if (reset) {
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.e("Reset DNS exception:" + e.getMessage());
        }
        return reset;
    }

    public int getMtu() {
        return mtu;
    }
}
