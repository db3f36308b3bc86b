/*
 * Drives the main screen of a VPN client. A connect attempt gets VPN consent, posts a connect
 * request built from the stored auth URL, writes the returned gateway settings to cpeagent.conf,
 * downloads the filter configuration again when its hash or version changed, and then binds the
 * tunnel service. A single connStatus value drives every screen change through setConnStatus and
 * changeUIStatus; leaving CONNECTION with doDisconnect set also posts a disconnect request.
 * Connect, filter and upgrade results are moved onto the UI thread, and the service side reports
 * status and traffic through SelfHandler. In inner CPE mode no service is bound; a heartbeat
 * thread and a connectivity receiver run instead. A failed step retries once through reConnect
 * before an error prompt is shown.
 */
package com.dalraria;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;
import com.dalraria.interfaces.DoWithConnResult;
import com.dalraria.interfaces.DoWithFilterResult;
import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.interfaces.DoWithLogoutResult;
import com.dalraria.interfaces.DoWithUpgradeResult;
import com.dalraria.service.RttService;
import com.dalraria.service.ServiceCallback;
import com.dalraria.service.ServiceConnectionManager;
import com.dalraria.thread.HeartBeatRunable;
import com.dalraria.thread.LocalSocketRunable;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DiagnosisUtil;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.NetworkUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.ToolUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.ArcImageView;
import com.dalraria.view.CircleView;
import com.dalraria.view.CustomStatusView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One object receives the results of the connect, upgrade, filter and sign-out requests and also
 * the service callback. The connect, filter and upgrade results hop to the UI thread before they
 * touch views or connStatus.
 */
public class MainActivity extends BaseActivity implements ServiceCallback, NavigationView.OnNavigationItemSelectedListener, DoWithConnResult, DoWithUpgradeResult, DoWithFilterResult, DoWithLogoutResult {
    /**
     * While the status stays CONNECTING, a "network slow" warning appears after 40 s. The attempt
     * is abandoned after AGENT_WAIT_TIMEOUT (60 s). Any status change cancels both timers in
     * changeUIStatus.
     */
    private static final int CON_TIMEOUT_WARNING = 40 * 1000;
    private static final int AGENT_WAIT_TIMEOUT = 60 * 1000;
    //流量图的透明度
    private static final int IMG_FLOW_ALPHA = 45;

    /**
     * The first back press sets this flag, so a second press leaves the screen. setConnStatus
     * clears it, so after any status change the user must press twice again.
     */
    private boolean exitFlag = false;
    /**
     * Dispatches the status, traffic and event messages from the service side; see SelfHandler for
     * the branches on msg.what.
     */
    private final Handler handler = new SelfHandler(this);

    private Button btnStop;
    private TextView downBandText;
    private TextView upBandText;
    private TextView mobileText;
    private TextView wifiText;
    private ImageButton btnPower;
    /**
     * Written only inside changeUIStatus. On entry to CONNECTION the write is delayed by 3 s, so
     * for that time it still reads CONNECTING.
     */
    private volatile ConnStatus connStatus;
    private Chronometer chronometer;
    private ImageView imgDown;
    private ImageView imgUp;
    /**
     * Manages the binding to RttService. The connect flow binds only after the filter
     * configuration is confirmed current. Every switch to DISCONNECTION outside inner CPE mode
     * unbinds.
     */
    private ServiceConnectionManager conn;

    /**
     * These two handlers are non-null only while the status is CONNECTING. They hold the give-up
     * timer and the slow-network warning timer for that attempt.
     */
    private Handler timerOutHandler;
    private Handler timerOutWarningHandler;
    /**
     * Holds the filter rules. They are loaded from filterConfig.conf in onCreate, replaced when a
     * new filter is downloaded, and handed out through getFilterConfig.
     */
    private final FilterConfig filterConfig = new FilterConfig();

    private DrawerLayout drawer;
    private NavigationView navigationView;

    /**
     * This shared client serves the connect, filter download and upgrade requests. The disconnect
     * and sign-out requests each build their own instance.
     */
    private HttpClient httpClient;
    /**
     * Carries the 3 s delayed steps that follow a success or failure animation. It is cleared on
     * DISCONNECTION, so a pending switch to CONNECTION cannot fire after a cancel.
     */
    private Handler postDelayedHandler;
    /**
     * Downloaded byte totals for each network type. They are summed from FLOWS messages and reset
     * to zero when the connection is shown as established.
     */
    private double wifiBytesValue;
    private double mobileBytesValue;

    /**
     * In onResume, a connection whose last data-plane flow timestamp is older than 4 minutes
     * (240,000 ms) counts as dead and is closed.
     */
    private static final int TIME_OUT_MILLISECOND = 4 * 60 * 1000;
    private ArcImageView waveViewByBezier;

    private CustomStatusView customStatusView;
    private CircleView circle;
    private TextView connStatText;
    private StopPromptDialog stopPromptDialog;
    private ExitPromptDialog exitPromptDialog;
    /**
     * Stays true until the first power-button click, which onCreate triggers itself. Only later
     * clicks are logged as manual connects.
     */
    private Boolean firstAutoConnect = true;
    /**
     * Set when a FLOWS message reports status 1. While it stays set, onResume shows the
     * all-connections-down warning again.
     */
    private Boolean isAllConnectionDown = false;
    /**
     * Set when the user confirms the cancel dialog during CONNECTING. Connect and filter results
     * that arrive afterwards return without acting. startConnect clears it for the next attempt.
     */
    private boolean isCancelConnection = false;
    /**
     * Taken from the connect response. It decides whether a disconnect stops the heartbeat and
     * receiver or unbinds the service, and which counters stay visible while connected.
     */
    private boolean enableInnerCPEMode = false;
    /**
     * A HEART_BEAT_TIMEOUT message only sets this flag. The error appears on the next onResume
     * that finds the connection down, and the flag is then cleared, so it shows once.
     */
    private boolean heatBeatTimeout = false;
    /**
     * False for an attempt the user started and true for a retry. A failure while it is false
     * calls reConnect once; a failure while it is true shows the error. Failures therefore never
     * loop.
     */
    private volatile boolean isReConnecting = false;
    /**
     * Interval and URL for the heartbeat, copied from the connect response and exposed through
     * getHeartInterval and getHeartUrl. Both stay null until a connect succeeds.
     */
    private Integer heartInterval;
    private String heartUrl;
    private Thread heartThread;
    private InnerCPENetChangeReceiver innerCPENetChangeReceiver;
    /**
     * Guards logoutForTokenInvalid and createChangePassDlg. Once either has run, later
     * invalid-token notices from messages, intents or diagnosis do nothing. onDestroy resets it.
     */
    private volatile boolean exitAfterInvalidToken = false;

    /**
     * Routes diagnosis and disconnect outcomes to the activity's private handlers: the
     * change-password prompt and the invalid-token logout.
     */
    private class MyDiagnosisResult extends DoWithLogResult {
        @Override
        public void doCreateChangePassDlg() {
            createChangePassDlg();
        }

        @Override
        public void doLogoutForTokenInvalid() {
            logoutForTokenInvalid();
        }
    }

    /**
     * Diagnosis and disconnect calls receive this callback; the activity holds it strongly so a
     * garbage collection cannot drop it.
     */
    private final MyDiagnosisResult myDiagnosisResult = new MyDiagnosisResult();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogUtil.i(getString(R.string.version_value, getAppVersionName()));

        httpClient = new HttpClient(this);
        // The status starts at DISCONNECTION before any listener is set, so the first power-button
        // click takes the connect branch.
        connStatus = ConnStatus.DISCONNECTION;
        // The service manager receives this activity as its callback. No binding happens here;
        // bindToService runs only at the end of a successful connect flow.
        conn = new ServiceConnectionManager(getApplicationContext(), RttService.class, this);

        btnPower = findViewById(R.id.btnCtl);
        circle = findViewById(R.id.circle);
        connStatText = findViewById(R.id.connstat);
        downBandText = findViewById(R.id.textdown);
        upBandText = findViewById(R.id.textup);
        wifiText = findViewById(R.id.text_wifi);
        mobileText = findViewById(R.id.text_mobile);

        chronometer = findViewById(R.id.timer);

        imgDown = findViewById(R.id.image_flow_down);
        imgUp = findViewById(R.id.image_flow_up);

        btnStop = findViewById(R.id.btnstop);
        ImageButton btnMenu = findViewById(R.id.btn_menu);


        customStatusView = findViewById(R.id.custom_status_view);

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        postDelayedHandler = new Handler();

        waveViewByBezier = findViewById(R.id.imgreen);

        // The sizes below scale with the screen. For example, a 1080 x 1920 display gives margin =
        // max(1920 / 12, 40) = 160 px and WiFi and 4G icons of min(90, 160) = 90 px square.
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        ImageView imageWifi = findViewById(R.id.image_wifi);
        ImageView image4G = findViewById(R.id.image_4g);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageWifi.getLayoutParams();
        // The 40 px floor keeps a usable gap on very short screens, where height / 12 would fall
        // below it.
        int margin = Math.max(dm.heightPixels / 12, 40);
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, margin);
        //设置WiFi的icon尺寸
        layoutParams.width = Math.min(dm.widthPixels / 12, dm.heightPixels / 12);
        layoutParams.height = layoutParams.width;
        imageWifi.requestLayout();

        ConstraintLayout.LayoutParams wifiTextParams = (ConstraintLayout.LayoutParams) wifiText.getLayoutParams();
        // The network labels sit at half the icon margin, which is 80 px in the 1920-high example.
        wifiTextParams.setMargins(wifiTextParams.leftMargin, wifiTextParams.topMargin, wifiTextParams.rightMargin, margin / 2);
        wifiText.requestLayout();


        layoutParams = (ConstraintLayout.LayoutParams) image4G.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, margin);
        //设置4G的icon尺寸
        layoutParams.width = Math.min(dm.widthPixels / 12, dm.heightPixels / 12);
        layoutParams.height = layoutParams.width;
        image4G.requestLayout();

        layoutParams = (ConstraintLayout.LayoutParams) mobileText.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, margin / 2);
        mobileText.requestLayout();

        //设置下载流量的margin
        layoutParams = (ConstraintLayout.LayoutParams) downBandText.getLayoutParams();
        // The traffic labels are spaced by 1/24 of the screen height: below the download label and
        // above the upload label, 80 px each on a 1920-high display.
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, dm.heightPixels / 24);
        downBandText.requestLayout();

        //设置上行流量的margin
        layoutParams = (ConstraintLayout.LayoutParams) upBandText.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, dm.heightPixels / 24, layoutParams.rightMargin, layoutParams.bottomMargin);
        upBandText.requestLayout();

        //设置下载的箭头的尺寸
        int arrowHeight = 2 * margin / 3;
        layoutParams = (ConstraintLayout.LayoutParams) imgDown.getLayoutParams();
        layoutParams.height = arrowHeight;
        layoutParams.width = arrowHeight * 76 / 58;
        imgDown.requestLayout();

        //设置上行的箭头的尺寸
        layoutParams = (ConstraintLayout.LayoutParams) imgUp.getLayoutParams();
        layoutParams.height = arrowHeight;
        layoutParams.width = arrowHeight * 76 / 58;
        imgUp.requestLayout();

        ImageView imgDown0 = findViewById(R.id.imagedown);
        //设置下行箭头icon的尺寸
        layoutParams = (ConstraintLayout.LayoutParams) imgDown0.getLayoutParams();
        // The small arrow icons are square at half the arrow height, which is 53 px in the same
        // example.
        layoutParams.height = arrowHeight / 2;
        layoutParams.width = arrowHeight / 2;
        imgDown0.requestLayout();

        ImageView imgUp0 = findViewById(R.id.imageup);
        //设置上行箭头icon的尺寸
        layoutParams = (ConstraintLayout.LayoutParams) imgUp0.getLayoutParams();
        layoutParams.height = arrowHeight / 2;
        layoutParams.width = arrowHeight / 2;
        imgUp0.requestLayout();

        // The progress view and the circle share one radius so they overlap exactly. A 1080 x 1920
        // display gives min(180, 320) = 180 px, and each view is 360 px plus 2 dp of extra room.
        int circleRadius = Math.min(dm.widthPixels / 6, dm.heightPixels / 6);
        customStatusView.setProgressRadius(circleRadius);
        circle.setProgressRadius(circleRadius);

        layoutParams = (ConstraintLayout.LayoutParams) customStatusView.getLayoutParams();
        layoutParams.width = 2 * circleRadius + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        layoutParams.height = 2 * circleRadius + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        customStatusView.requestLayout();


        layoutParams = (ConstraintLayout.LayoutParams) circle.getLayoutParams();
        layoutParams.width = 2 * circleRadius + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        layoutParams.height = 2 * circleRadius + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        circle.requestLayout();

        layoutParams = (ConstraintLayout.LayoutParams) btnPower.getLayoutParams();
        // The power button is a third of the circle's diameter: 2 * 180 / 3 = 120 px in the
        // example.
        layoutParams.height = layoutParams.width = 2 * circleRadius / 3;
        btnPower.requestLayout();

        //分辨率太低时，移除侧边栏头部，并稍微调整下字体大小.
        if(dm.heightPixels <= 320) {
            // getTextSize returns pixels, so the new sizes are set in PX units to subtract exactly
            // 2 or 4 px.
            wifiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiText.getTextSize() - 2);
            mobileText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileText.getTextSize() - 2);
            downBandText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downBandText.getTextSize() - 4);
            upBandText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upBandText.getTextSize() - 4);
            View headerLayout = navigationView.getHeaderView(0);
            navigationView.removeHeaderView(headerLayout);
            navigationView.requestLayout();
        }

        // Cleared at each launch. The drawer shows the plain menu until an upgrade check reaches
        // showDlg and sets the flag again.
        PreferenceUtil.setValue("HAS_NEW_VERSION", "0");

        customStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a tap during CONNECTING opens the dialog, and it opens in cancel mode.
                if(connStatus == ConnStatus.CONNECTING) {
                    createDlg(true);
                }
            }
        });

        btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DISCONNECTION starts a fresh user attempt with isReConnecting false, so one
                // automatic retry is allowed. CONNECTION and CONNECTING both switch to
                // DISCONNECTION. Only leaving CONNECTION sends a disconnect request, as
                // setConnStatus decides.
                if (connStatus == ConnStatus.DISCONNECTION) {
                    if (!firstAutoConnect)
                        LogUtil.i(getString(R.string.manual_connect));
                    firstAutoConnect = false;
                    isReConnecting = false;
                    startConnect();
                } else if (connStatus == ConnStatus.CONNECTION) {
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    LogUtil.i(getString(R.string.disconnected));
                } else if(connStatus == ConnStatus.CONNECTING) {
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    LogUtil.i(getString(R.string.disconnected));
                }
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop button opens the disconnect dialog only when a connection is
                // established.
                if (connStatus == ConnStatus.CONNECTION) {
                    createDlg(false);
                }
            }
        });

        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Formats the elapsed time as hh:mm:ss. For example, 3,725,000 ms gives h = 1, m =
                // 125,000 / 60,000 = 2 and s = 5,000 / 1,000 = 5, shown as 01:02:05. Hours are not
                // capped at 24.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / (60000);
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                chronometer.setText(new StringBuilder().append(hh).append(":").append(mm).append(":").append(ss));
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.openDrawer(GravityCompat.START);
                } else {
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
        });

        // The stored filter is loaded before the first connect, so the hash check in
        // doWithConnResult compares against what is on disk.
        loadFilterConfig();

        // A pending recovery code is shown once and then cleared. In that case the automatic
        // connect waits; the dialog's dismiss listener clicks the power button instead.
        String recoveryCode = PreferenceUtil.getValue("OTP_RECOVERY_CODE", "");
        if(!recoveryCode.isEmpty()) {
            showSaveCodeDlg(recoveryCode);
            PreferenceUtil.setValue("OTP_RECOVERY_CODE", "");
        } else {
            btnPower.performClick();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so that onResume reads the InvalidToken, ChangePass or
        // ShowChangePassDlg extras of an intent delivered to the running activity.
        setIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.isActivityVisible = false;
    }

    @Override
    protected void onResume() {
        // The time is read before super.onResume, so the pause and flow-timeout checks measure up
        // to the moment of return.
        long now = System.currentTimeMillis();
        super.onResume();
        this.isActivityVisible = true;

        //如果收到Token失效的通知，或者修改密码后，回到主界面后，立即认为连接状态为断开状态
        Intent intent = getIntent();
        // Each of these extras forces DISCONNECTION without a disconnect request and returns
        // early. That skips the traffic checks and the upgrade check.
        if (intent != null && intent.hasExtra("InvalidToken")) {
            setConnStatus(ConnStatus.DISCONNECTION, false);
            logoutForTokenInvalid();
            return;
        } else if (intent != null && intent.hasExtra("ChangePass")) {
            setConnStatus(ConnStatus.DISCONNECTION, false);
            logoutForChangePass();
            return;
        } else if (intent != null && intent.hasExtra("ShowChangePassDlg")) {
            setConnStatus(ConnStatus.DISCONNECTION, false);
            createChangePassDlg();
            return;
        }

        // The menu is rebuilt on every resume from HAS_NEW_VERSION, which showDlg writes after an
        // upgrade check.
        if ("1".equals(PreferenceUtil.getValue("HAS_NEW_VERSION", "0"))) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer);
        }

        // The heartbeat timeout error is deferred to here so it appears when the user returns to a
        // disconnected screen in inner CPE mode.
        if(enableInnerCPEMode && connStatus.equals(ConnStatus.DISCONNECTION) && heatBeatTimeout) {
            heatBeatTimeout = false;
            TopPromptUtil.showError(this, R.string.error_3040_orch_timeout);
        }

        if (connStatus.equals(ConnStatus.CONNECTION) && !enableInnerCPEMode) {
            String conTimestamp = PreferenceUtil.getValue("CON_TIMESTAMP", "");
            // More than 120 s since CON_TIMESTAMP counts as a pause. A missing VPN interface or a
            // stopped RttService then means the tunnel is gone, so the connection is closed. An
            // empty timestamp skips this check.
            boolean isPause = !conTimestamp.equals("") && (now - Long.parseLong(conTimestamp)) > 120 * 1000;
            if (isPause) {
                boolean hasVPN = NetworkUtil.isHasVPN();
                boolean isRttServiceRunning = isRttServiceRunning();
                if (!hasVPN) {
                    LogUtil.i(getString(R.string.disconn_no_vpn));
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    LogUtil.i(getString(R.string.disconnected));
                    return;
                } else if (!isRttServiceRunning) {
                    LogUtil.i(getString(R.string.disconn_no_service));
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    LogUtil.i(getString(R.string.disconnected));
                    return;
                }
            }

            // A lastTimeStamp of 0 means no flow has been recorded yet, so no timeout applies.
            // Otherwise a gap above 240,000 ms, such as 300,000 ms, disconnects.
            long dpFlowTimeGap = now - LocalSocketRunable.lastTimeStamp;
            if(LocalSocketRunable.lastTimeStamp != 0 && (dpFlowTimeGap) > TIME_OUT_MILLISECOND) {
                LogUtil.i(getString(R.string.dp_flow_time_out));
                setConnStatus(ConnStatus.DISCONNECTION, true);
                LogUtil.i(getString(R.string.disconnected));
                return;
            } else if (isAllConnectionDown) {
                TopPromptUtil.showWarnOnActivity(this, R.string.error_3011_all_connection_down);
            }
        } else if (connStatus.equals(ConnStatus.DISCONNECTION)) {
            // Reapplies DISCONNECTION to reset the views and unbind. The previous status is not
            // CONNECTION, so no disconnect request is sent.
            setConnStatus(ConnStatus.DISCONNECTION, true);
        }

        Map<String, String> config = PreferenceUtil.loadFromPreference();
        String customerId = "";
        if (config.containsKey("CUSTOMERID")) {
            customerId = config.get("CUSTOMERID");
        }

        String authUrl = "";
        if (config.containsKey("AUTHURL")) {
            authUrl = config.get("AUTHURL");
        }

        String appVersion = getAppVersionName();

        // The interval is in minutes. A value of 0, or a missing value, checks on every resume.
        // Otherwise the check waits until the interval has passed since LAST_TIME_STAMP; 60
        // minutes is 3,600,000 ms.
        int updateInterval = 0;
        if (config.containsKey("UPDATE_INTERVAL")) {
            String tempValue = config.get("UPDATE_INTERVAL");
            updateInterval = Integer.parseInt(tempValue);
        }

        long lastTimeStamp = 0;
        if (config.containsKey("LAST_TIME_STAMP")) lastTimeStamp = Long.parseLong(config.get("LAST_TIME_STAMP"));

        // The upgrade check needs a non-empty customer id, auth URL and version. getAppVersionName
        // returns "" on failure, which skips the check. The result arrives in showDlg.
        if (customerId != null && authUrl != null && appVersion != null && !customerId.isEmpty() && !authUrl.isEmpty() && !appVersion.isEmpty()) {
            if (updateInterval == 0 || (now - lastTimeStamp) > updateInterval * 60 * 1000) httpClient.autoUpgrade(customerId, appVersion, authUrl, this);
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive. A
     * message that arrives after the activity is collected is dropped.
     */
    private static class SelfHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        private SelfHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = mActivity.get();
            if (activity == null) return;
            // 小于8192的消息为连接状态
            if(msg.what < MessageValue.FLOWS.getValue()) {
                // A status message carries the status itself as msg.what, which ConnStatus.fromInt
                // maps back. A switch from CONNECTION to DISCONNECTION here also sends the
                // disconnect request.
                activity.setConnStatus(ConnStatus.fromInt(msg.what), true);
            } else if(MessageValue.FLOWS.getValue().equals(msg.what) && ConnStatus.CONNECTION.equals(activity.getConnStatus())) {
                activity.getDownBandText().setText(msg.getData().getString("down"));
                activity.getUpBandText().setText(msg.getData().getString("up"));
                long status = msg.getData().getLong("status");

                // Status 1 means all links are down: it warns and remembers the outage. A negative
                // status means the data plane is abnormal, so it disconnects. Any other value
                // after an outage means the network is restored, so the warning closes.
                if(status == 1) {
                    activity.setAllConnectionDown(true);
                    TopPromptUtil.showWarn(activity, R.string.error_3011_all_connection_down);
                } else if(status < 0) {
                    LogUtil.i(activity.getString(R.string.dp_abnormal, status));
                    activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                    activity.setAllConnectionDown(false);
                } else if(activity.getAllConnectionDown()) {
                    LogUtil.n(activity.getString(R.string.network_restore));
                    activity.setAllConnectionDown(false);
                    TopPromptUtil.closePrompt();
                }

                // Each update's downByte is added to the total for the current network type. Any
                // other network type leaves both totals unchanged.
                NetworkType networkType = NetworkUtil.getCachedNetworkType(activity.getApplicationContext());
                if (NetworkType.WIFI.equals(networkType)) {
                    activity.setWifiBytesValue(activity.getWifiBytesValue() + msg.getData().getDouble("downByte"));
                    activity.getWifiText().setText(ToolUtil.transBytes(activity.getWifiBytesValue()));
                } else if (NetworkType.MOBILE.equals(networkType)) {
                    activity.setMobileBytesValue(activity.getMobileBytesValue() + msg.getData().getDouble("downByte"));
                    activity.getMobileText().setText(ToolUtil.transBytes(activity.getMobileBytesValue()));
                }

                // Checked on every traffic update: if the VPN interface has vanished, the
                // connection is closed and a disconnect is sent.
                if (!NetworkUtil.isHasVPN() && activity.getConnStatus().equals(ConnStatus.CONNECTION)) {
                    activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                }
            } else if(MessageValue.RESET_DNS_FAIL.getValue().equals(msg.what)) {
                TopPromptUtil.showError(activity, R.string.error_3024_reset_dns);
                // The status comes from msg.what, as for the plain status messages.
                activity.setConnStatus(ConnStatus.fromInt(msg.what), true);
            } else if(MessageValue.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                TopPromptUtil.showWarn(activity, R.string.error_3025_all_dns_bad);
            } else if(MessageValue.INVALID_TOKEN.getValue().equals(msg.what)) {
                // The server already rejected the token, so the screen goes to DISCONNECTION
                // without a request and then logs out once.
                activity.setConnStatus(ConnStatus.DISCONNECTION, false);
                activity.logoutForTokenInvalid();
            } else if(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                activity.setConnStatus(ConnStatus.DISCONNECTION, false);
                activity.createChangePassDlg();
            } else if(MessageValue.HEART_BEAT_TIMEOUT.getValue().equals(msg.what)) {
                activity.setHeatBeatTimeout();
            } else if(MessageValue.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                TopPromptUtil.showError(activity, R.string.disconnect_orch_notify);
                activity.setConnStatus(ConnStatus.DISCONNECTION,true);
            } else if(MessageValue.RECONNECT.getValue().equals(msg.what)) {
                TopPromptUtil.showWarn(activity, R.string.net_change);
                activity.setConnStatus(ConnStatus.DISCONNECTION,true);
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        activity.isReConnecting = true;
                        activity.startConnect();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Every status change passes through here. It clears exitFlag and sends a disconnect request
     * only on a move from CONNECTION to DISCONNECTION with doDisconnect set. Callers pass false
     * when the server side never connected or already dropped the session.
     */
    public void setConnStatus(ConnStatus connStatus, boolean doDisconnect) {
        exitFlag = false;
        if(ConnStatus.CONNECTION.equals(this.connStatus) && ConnStatus.DISCONNECTION.equals(connStatus) && doDisconnect) {
            Map<String, String> config = PreferenceUtil.loadFromPreference();
            String customerId = "";
            if (config.containsKey("CUSTOMERID")) {
                customerId = config.get("CUSTOMERID");
            }
            String authUrl = "";
            if (config.containsKey("AUTHURL")) {
                authUrl = config.get("AUTHURL");
            }
            String token = "";
            if (config.containsKey("TOKEN")) {
                token = config.get("TOKEN");
            }

            // Replaces the last path segment of the auth URL, so ".../api/login" becomes
            // ".../api/disconnect". A URL without a slash is used unchanged.
            int lastIndex = authUrl.lastIndexOf("/");
            if (lastIndex != -1) {
                authUrl = authUrl.substring(0, lastIndex);
                authUrl += "/disconnect";
            }

            HttpClient httpClient = new HttpClient(this);
            // The outcome goes to myDiagnosisResult, which may open the change-password prompt or
            // log out for an invalid token.
            httpClient.disconnt(authUrl, Integer.parseInt(customerId), token, myDiagnosisResult);
        }
        // The screen updates whether or not a request was sent.
        changeUIStatus(connStatus);
    }

    /**
     * VpnService.prepare returns null when consent is already granted; the result is then handled
     * directly as RESULT_OK. Otherwise the system consent screen opens and its result arrives in
     * onActivityResult. A refusal returns another code and leaves the status unchanged.
     */
    public void startConnect() {
        isCancelConnection = false;
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    /**
     * Marks the attempt as a retry before starting, so that its failure is reported instead of
     * retried.
     */
    public void reConnect() {
        isReConnecting = true;
        LogUtil.i(getString(R.string.reconnect));
        startConnect();
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first. Otherwise the first press warns, and a second press with
        // no status change in between disconnects and leaves.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!exitFlag) {
                TopPromptUtil.showWarn(this, R.string.show_exit);
                exitFlag = true;
            } else {
                setConnStatus(ConnStatus.DISCONNECTION, true);
                super.onBackPressed();
            }
        }
    }

    /**
     * Applies a status to the views. Every call first cancels both connect timers, so they fire
     * only during an uninterrupted CONNECTING. All views are made visible again before each branch
     * hides its own.
     */
    private void changeUIStatus(ConnStatus connStatus) {
        if(timerOutHandler!=null){
            timerOutHandler.removeCallbacksAndMessages(null); // 清除所有消息，防止内存泄漏
            timerOutHandler = null;
        }

        if(timerOutWarningHandler!=null){
            timerOutWarningHandler.removeCallbacksAndMessages(null); // 清除所有消息，防止内存泄漏
            timerOutWarningHandler = null;
        }

        downBandText.setVisibility(View.VISIBLE);
        upBandText.setVisibility(View.VISIBLE);
        imgDown.setVisibility(View.VISIBLE);
        imgUp.setVisibility(View.VISIBLE);
        ImageView imgDown0 = findViewById(R.id.imagedown);
        imgDown0.setVisibility(View.VISIBLE);
        ImageView imgUp0 = findViewById(R.id.imageup);
        imgUp0.setVisibility(View.VISIBLE);
        ImageView imgGreyLine = findViewById(R.id.greyline);
        imgGreyLine.setVisibility(View.VISIBLE);
        TextView runMode = findViewById(R.id.run_mode);
        runMode.setVisibility(View.INVISIBLE);
        ImageView imageWifi = findViewById(R.id.image_wifi);
        ImageView image4G = findViewById(R.id.image_4g);
        imageWifi.setVisibility(View.VISIBLE);
        image4G.setVisibility(View.VISIBLE);
        wifiText.setVisibility(View.VISIBLE);
        mobileText.setVisibility(View.VISIBLE);

        if (ConnStatus.DISCONNECTION.equals(connStatus)) {
            this.connStatus = connStatus;
            btnPower.setVisibility(View.VISIBLE);
            connStatText.setText(R.string.click_conn);
            circle.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
            downBandText.setText(R.string.zero_k);
            upBandText.setText(R.string.zero_k);
            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);

            imgDown.setImageAlpha(IMG_FLOW_ALPHA);
            imgUp.setImageAlpha(IMG_FLOW_ALPHA);
            chronometer.stop();
            customStatusView.setVisibility(View.INVISIBLE);
            // An inner CPE connection has no bound service. Its receiver and heartbeat are stopped
            // instead, while a normal connection is unbound.
            if(enableInnerCPEMode) {
                unRegisterReceiver();
                stopHeartBeat();
            } else {
                conn.unbindFromService();
            }
            waveViewByBezier.setEnableAnimator(false);
            // Drops pending delayed steps, such as the switch to CONNECTION after the success
            // animation, so a cancel within those 3 s stays final.
            postDelayedHandler.removeCallbacksAndMessages(null);
        } else if (ConnStatus.CONNECTING.equals(connStatus)) {
            this.connStatus = connStatus;
            btnPower.setVisibility(View.INVISIBLE);
            connStatText.setText(R.string.connecting);
            circle.setVisibility(View.INVISIBLE);
            chronometer.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
            downBandText.setText(R.string.zero_k);
            upBandText.setText(R.string.zero_k);
            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);
            imgDown.setImageAlpha(IMG_FLOW_ALPHA);
            imgUp.setImageAlpha(IMG_FLOW_ALPHA);
            customStatusView.setVisibility(View.VISIBLE);
            customStatusView.loadLoading();
            chronometer.stop();

            // Fresh handlers serve each attempt. The give-up runnable passes doDisconnect true,
            // but the status is then CONNECTING, so no disconnect request is sent.
            timerOutHandler =new Handler();
            timerOutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TopPromptUtil.showError(MainActivity.this, R.string.error_3010_conn_timeout_agent);
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                }
            }, AGENT_WAIT_TIMEOUT);

            timerOutWarningHandler =new Handler();
            timerOutWarningHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TopPromptUtil.showWarn(MainActivity.this, R.string.network_slow);
                }
            }, CON_TIMEOUT_WARNING);
        } else if(ConnStatus.CONNECTION.equals(connStatus) && !this.connStatus.equals(connStatus)) {
            TopPromptUtil.closePrompt();
            btnPower.setVisibility(View.INVISIBLE);
            connStatText.setText(R.string.connected);
            circle.setVisibility(View.VISIBLE);
            downBandText.setText(R.string.zero_k);
            upBandText.setText(R.string.zero_k);
            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);
            // In inner CPE mode the traffic and per-network counters are hidden and the run-mode
            // label is shown instead.
            if(enableInnerCPEMode) {
                downBandText.setVisibility(View.INVISIBLE);
                upBandText.setVisibility(View.INVISIBLE);
                imgDown.setVisibility(View.INVISIBLE);
                imgUp.setVisibility(View.INVISIBLE);
                imgDown0.setVisibility(View.INVISIBLE);
                imgUp0.setVisibility(View.INVISIBLE);
                imgGreyLine.setVisibility(View.INVISIBLE);
                runMode.setVisibility(View.VISIBLE);
                imageWifi.setVisibility(View.INVISIBLE);
                image4G.setVisibility(View.INVISIBLE);
                wifiText.setVisibility(View.INVISIBLE);
                mobileText.setVisibility(View.INVISIBLE);
            }

            customStatusView.loadSuccess();
            // After 3 s the runnable hides the animation and restarts the chronometer at zero. It
            // then raises the arrows to full alpha, switches to CONNECTION and resets the byte
            // totals.
            postDelayedHandler.postDelayed(new Runnable() {
                public void run() {
                    customStatusView.setVisibility(View.INVISIBLE);
                    chronometer.setBase(SystemClock.elapsedRealtime());//计时器清零
                    chronometer.setVisibility(View.VISIBLE);
                    chronometer.start();
                    btnStop.setVisibility(View.VISIBLE);
                    imgDown.setImageAlpha(255);
                    imgUp.setImageAlpha(255);

                    MainActivity.this.connStatus = ConnStatus.CONNECTION;
                    wifiBytesValue = 0;
                    mobileBytesValue = 0;
                    downBandText.setText(R.string.kbps0);
                    upBandText.setText(R.string.kbps0);
                    wifiText.setText(R.string.mb0);
                    mobileText.setText(R.string.mb0);
                }
            }, 3000);
        } else if(ConnStatus.DISCONNECTING.equals(connStatus)) {
            btnPower.setVisibility(View.INVISIBLE);
            customStatusView.setVisibility(View.VISIBLE);
            customStatusView.loadFailure();
            this.connStatus = connStatus;
            postDelayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                }
            }, 3000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // CONNECTING is set first, so the timers run while the request is in flight and the
            // progress view shows even when the attempt fails at once.
            setConnStatus(ConnStatus.CONNECTING, true);
            Map<String, String> config = PreferenceUtil.loadFromPreference();
            String token = "";
            if (config.containsKey("TOKEN")) {
                token = config.get("TOKEN");
            }
            String authUrl = "";
            if (config.containsKey("AUTHURL")) {
                authUrl = config.get("AUTHURL");
            }
            // Without a token or an auth URL no connect request can be built, so the user is asked
            // to log in again and the screen returns to disconnected.
            if (authUrl == null || "".equals(token) || "".equals(authUrl)) {
                TopPromptUtil.showError(this, R.string.error_3009_login_again);
                setConnStatus(ConnStatus.DISCONNECTION, true);
                return;
            }
            // Uses the same replacement of the last path segment, ending in /connect. The response
            // is handled in doWithConnResult.
            int lastIndex = authUrl.lastIndexOf("/");
            if(lastIndex != -1) {
                authUrl = authUrl.substring(0, lastIndex);
                authUrl += "/connect";
            }

            String appVersion = getAppVersionName();
            httpClient.connectOrch(authUrl, token, appVersion, this);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each menu item opens its screen, and sign-out asks for confirmation first. The drawer
        // closes after any selection.
        if (id == R.id.nav_about) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_log) {
            Intent intentReplace = new Intent();
            intentReplace.setClass(getApplicationContext(), LogActivity.class);
            startActivity(intentReplace);
        } else if (id == R.id.nav_setting) {
            Intent intentReplace = new Intent();
            intentReplace.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(intentReplace);
        } else if (id == R.id.nav_signout) {
            createLogoutDlg();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Runs the diagnosis again only when DIAGNOSIS_FAIL is "1". Its outcome goes to
     * myDiagnosisResult.
     */
    private void retryDiagnosisUpload() {
        String diagnosisFail = PreferenceUtil.getValue("DIAGNOSIS_FAIL", "");
        if (diagnosisFail != null && diagnosisFail.equals("1"))
            DiagnosisUtil.doDiagnosis(getApplicationContext(), false, myDiagnosisResult);
    }

    /**
     * Reads the auth URL and token before its callers call clearPasswordAndUrl, so the order
     * logout-then-clear must be kept. The sign-out URL ends in /signout, and doWithLogoutResult
     * runs when the request finishes.
     */
    private void logout(boolean tokenInvalid) {
        Map<String, String> config = PreferenceUtil.loadFromPreference();
        String authUrl = "";
        if (config.containsKey("AUTHURL")) {
            authUrl = config.get("AUTHURL");
        }
        String token = "";
        if (config.containsKey("TOKEN")) {
            token = config.get("TOKEN");
        }

        if (authUrl != null && token != null) {
            int lastIndex = authUrl.lastIndexOf("/");
            if (lastIndex != -1) {
                authUrl = authUrl.substring(0, lastIndex);
                authUrl += "/signout";
            }
            HttpClient httpClient = new HttpClient(this);
            httpClient.logout(authUrl, token, this, tokenInvalid);
        }
    }

    @Override
    public void doWithLogoutResult(boolean tokenInvalid) {
        // After sign-out, the login screen replaces this one. The InvalidToken extra is added only
        // for a token-invalid logout.
        Intent intentReplace = new Intent();
        intentReplace.setClass(getApplicationContext(), LoginActivity.class);
        if (tokenInvalid) intentReplace.putExtra("InvalidToken", "1");
        startActivity(intentReplace);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels the give-up timer, resets the invalid-token guard, stops the inner CPE parts and
        // unbinds. unRegisterReceiver and stopHeartBeat do nothing when nothing was started.
        if(timerOutHandler!=null){
            timerOutHandler.removeCallbacksAndMessages(null); // 清除所有消息，防止内存泄漏
            timerOutHandler = null;
        }
        exitAfterInvalidToken = false;
        unRegisterReceiver();
        stopHeartBeat();
        super.onDestroy();
        conn.unbindFromService();
    }

    public TextView getDownBandText() {
        return downBandText;
    }

    public TextView getUpBandText() {
        return upBandText;
    }

    public ConnStatus getConnStatus() {
        return connStatus;
    }

    public TextView getMobileText() {
        return mobileText;
    }

    public double getWifiBytesValue() {
        return wifiBytesValue;
    }

    public void setWifiBytesValue(double wifiBytesValue) {
        this.wifiBytesValue = wifiBytesValue;
    }

    public double getMobileBytesValue() {
        return mobileBytesValue;
    }

    public void setMobileBytesValue(double mobileBytesValue) {
        this.mobileBytesValue = mobileBytesValue;
    }

    public TextView getWifiText() {
        return wifiText;
    }

    /**
     * On newer Android versions getRunningServices reports only the caller's own services, which
     * is enough to find RttService. When the manager or the list is unavailable it returns true,
     * so onResume does not disconnect for lack of information.
     */
    private boolean isRttServiceRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager == null) return true;
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null) return true;
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if (serviceInfo.service.getClassName().equals(RttService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when the package has no version name or the lookup throws. The exception is only
     * logged.
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) return "";
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return versionName;
    }

    @Override
    public void showDlg(boolean forceUpdate ,String content, String newVersion, String apkPath, boolean isDoneSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Boolean> versionCheck = UpgradeDialog.GetVersionCheckParam(newVersion, forceUpdate);
                boolean showYellowDots = versionCheck.containsKey("ShowYellowDot") ? versionCheck.get("ShowYellowDot") : false;
                boolean popupDialog = versionCheck.containsKey("PopupDlg") ? versionCheck.get("PopupDlg") : false;

                if (showYellowDots) {
                    PreferenceUtil.setValue("HAS_NEW_VERSION", "1");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);

                    if (popupDialog) {
                        UpgradeDialog upgradeDialog = new UpgradeDialog(MainActivity.this, R.layout.auto_upgrade, forceUpdate, content, newVersion, apkPath);
                        // The isFinishing check and the BadTokenException catch cover a window
                        // that is gone by the time the result arrives.
                        if (!isFinishing()) {
                            try {
                                upgradeDialog.show();
                            } catch (WindowManager.BadTokenException ex) {
                                LogUtil.e(getString(R.string.auto_upgrade, ex.getMessage()));
                            }
                        }
                    }
                } else {
                    PreferenceUtil.setValue("HAS_NEW_VERSION", "0");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer);
                }
            }
        });
    }

    @Override
    public void doWithConnResult(int code, Integer customerId, String activeCom, Integer cpeId, Integer orchidId,
                                 String htmlContent, String filterConfigUrl, String heartbeatUrl, Integer heatRate,
                                 String filterVersion, Integer filterRevision, String virtualSn, JSONArray backupGatewayList, boolean hasInnerCPE) {
        // The connect result is handled on the UI thread. Code 0 is success. Every other branch
        // moves to DISCONNECTION without a request, then either retries once or shows the matching
        // error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    // The user cancelled while the request was in flight, so the success is
                    // ignored; the status is already DISCONNECTION.
                    if(isCancelConnection) {
                        return;
                    }
                    LogUtil.n(getString(R.string.connect_event));

                    enableInnerCPEMode = hasInnerCPE;
                    String user = PreferenceUtil.IsOuterAuth() ? PreferenceUtil.getValue("THIRD_PARTY_USER", "") : PreferenceUtil.getValue("USERNAME", "");
                    String customer = PreferenceUtil.getValue("CUSTOMERID", "");
                    if(hasInnerCPE) {
                        LogUtil.i(getString(R.string.conn_info_inner_cpe, user, customer, virtualSn));
                    } else {
                        LogUtil.i(getString(R.string.conn_info, user, customer, virtualSn));
                    }

                    // In inner CPE mode no agent config is written. The screen goes straight to
                    // CONNECTION without a service and starts the receiver and heartbeat. Outside
                    // that mode, any missing field is treated like a parse error.
                    if (customerId == null || activeCom == null || cpeId == null || orchidId == null || hasInnerCPE) {
                        if(hasInnerCPE) {
                            heartInterval = heatRate;
                            heartUrl = heartbeatUrl;
                            LogUtil.n(getString(R.string.connected));
                            setConnStatus(ConnStatus.CONNECTION, false);
                            registerReceiver();
                            startHeartBeat();
                        } else {
                            setConnStatus(ConnStatus.DISCONNECTION, false);
                            if(isReConnecting) {
                                TopPromptUtil.showError(MainActivity.this, R.string.error_3008_parse_json);
                            } else {
                                reConnect();
                            }
                        }
                        return;
                    }

                    heartInterval = heatRate;
                    heartUrl = heartbeatUrl;

                    // The CPE id is also kept in preferences.
                    PreferenceUtil.setValue("CPEID", String.valueOf(cpeId));

                    try {
                        String filePath = MainActivity.this.getFilesDir().getAbsolutePath();
                        // Writes key=value lines for the agent, with one bakcommaddr line per
                        // backup gateway, and replaces any earlier content. The try-with-resources
                        // closes the writer even when a write fails.
                        try (FileWriter opFile = new FileWriter(filePath + "/cpeagent.conf")) {
                            String newline = System.getProperty("line.separator");
                            opFile.write("orchid=" + String.valueOf(orchidId) + newline);
                            opFile.write("cpeid=" + String.valueOf(cpeId) + newline);
                            opFile.write("customerid=" + String.valueOf(customerId) + newline);
                            opFile.write("commaddr=" + activeCom + newline);
                            if(backupGatewayList != null && backupGatewayList.length()>0)
                            {
                                for(int i=0;i<backupGatewayList.length();i++)
                                {
                                    opFile.write("bakcommaddr=" +  backupGatewayList.get(i).toString() + newline);
                                }
                            }
                            opFile.flush();
                        }

                        LogUtil.i(getString(R.string.check_filter));

                        // The filter is downloaded again when the stored hash is empty or differs
                        // from the hash of the loaded config, or when the version is empty or
                        // differs from FILTERVERSION. The version is "/v1/4" for filterVersion
                        // "v1" and revision 4; otherwise it is parsed from the URL.
                        String saltedValue = ToolUtil.sha256(filterConfig.getRawJson());
                        String md5Salt = PreferenceUtil.getValue("MD5SALT", "");
                        String version = "";
                        if(filterVersion!=null && filterRevision!=null) {
                            version = "/" + filterVersion + "/"+String.valueOf(filterRevision);
                        } else {
                            version = parseVersionUrl(filterConfigUrl);
                        }
                        String oldVersion = PreferenceUtil.getValue("FILTERVERSION", "");

                        if (saltedValue.isEmpty() || !saltedValue.equals(md5Salt) || version == null || version.isEmpty() || !version.equals(oldVersion)) {
                            LogUtil.i(getString(R.string.loading_filter));
                            // The download result arrives in doWithFilterResult, which binds the
                            // service on success.
                            httpClient.GetAndUpdateFilterConfig(filterConfigUrl, MainActivity.this);
                        } else {
                            LogUtil.i(getString(R.string.filter_no_change));
                            if(isCancelConnection) {
                                return;
                            }
                            // The filter is current, so the service is bound directly, unless the
                            // user cancelled meanwhile.
                            conn.bindToService();
                        }
                    } catch (IOException | JSONException | ClassCastException ex) {
                        setConnStatus(ConnStatus.DISCONNECTION, false);
                        if(isReConnecting) {
                            LogUtil.e(ex.getMessage());
                            LogUtil.e(String.valueOf(backupGatewayList));
                            TopPromptUtil.showError(MainActivity.this, R.string.write_config);
                        } else {
                            reConnect();
                        }
                    }
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    // Host resolution, connection, JSON and timeout failures each follow the same
                    // pattern: disconnect, then retry once or show their own error.
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if(isReConnecting) {
                        TopPromptUtil.showError(MainActivity.this, R.string.error_3018_cannot_resolve);
                    } else {
                        reConnect();
                    }
                } else if(code == AuthStatus.CONNECTERROR.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if(isReConnecting) {
                        TopPromptUtil.showError(MainActivity.this, R.string.error_3020_cannot_connect);
                    } else {
                        reConnect();
                    }
                } else if(code == AuthStatus.JSONERROR.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if(isReConnecting) {
                        TopPromptUtil.showError(MainActivity.this, R.string.error_3008_parse_json);
                    } else {
                        reConnect();
                    }
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if(isReConnecting) {
                        TopPromptUtil.showError(MainActivity.this, R.string.error_3001_conn_timeout);
                    } else {
                        reConnect();
                    }
                } else {
                    // Any other code: an empty body gives a generic error with the code. A body
                    // containing "401" is an auth failure, handled at once without retry: with
                    // "password" it opens the change-password prompt, otherwise it logs out for an
                    // invalid token. Any other body is retried once, then shown as the error.
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if(htmlContent == null || htmlContent.length() == 0) {
                        if(isReConnecting) {
                            String error = getResources().getString(R.string.error_3007_unknow_error);
                            error = String.format(error, code, "");
                            TopPromptUtil.showError(MainActivity.this, error);
                        } else {
                            reConnect();
                        }
                        return;
                    }

                    if (htmlContent.contains("401")) {
                        if (!htmlContent.contains("password")) {
                            logoutForTokenInvalid();
                        } else {
                            createChangePassDlg();
                        }
                    } else {
                        if(isReConnecting) {
                            TopPromptUtil.showError(MainActivity.this, htmlContent);
                        } else {
                            reConnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs at most once until onDestroy resets the guard. It logs out with tokenInvalid true, then
     * clears the stored password and URL; logout has already read them at that point.
     */
    private void logoutForTokenInvalid() {
        if (!exitAfterInvalidToken) {
            exitAfterInvalidToken = true;
            LogUtil.i(getString(R.string.logout_invalid_token));
            logout(true);
            PreferenceUtil.clearPasswordAndUrl();
        }
    }

    /**
     * No sign-out request is sent here. It clears the credentials, opens the login screen with the
     * ChangePass extra and closes this screen.
     */
    private void logoutForChangePass() {
        LogUtil.i(getString(R.string.logout_change_pass));
        PreferenceUtil.clearPasswordAndUrl();
        Intent intentReplace = new Intent();
        intentReplace.putExtra("ChangePass", "1");
        intentReplace.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intentReplace);
        finish();
    }

    @Override
    public void doWithFilterResult(int resultCode, String htmlContent, String filterConfigUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isCancelConnection) {
                    return;
                }

                if (resultCode == 200 && htmlContent != null) {
                    boolean parseResult = filterConfig.parseJsonToObj(htmlContent);
                    if (parseResult) {
                        PreferenceUtil.setValue("FILTERVERSION", parseVersionUrl(filterConfigUrl));
                        PreferenceUtil.setValue("MD5SALT", ToolUtil.sha256(htmlContent));
                        saveFilterConfig(filterConfig.getRawJson());
                        conn.bindToService();
                    } else {
                        setConnStatus(ConnStatus.DISCONNECTION, false);
                        if(isReConnecting) {
                            String unrecognizeResponse = getResources().getString(R.string.unrecog_response);
                            String error = getResources().getString(R.string.error_3003_wrong_filter, unrecognizeResponse);
                            TopPromptUtil.showError(MainActivity.this, error);
                        } else {
                            reConnect();
                        }
                    }
                } else {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if(isReConnecting) {
                        // For a retried attempt the status code itself, such as 404, is shown
                        // inside the filter error message.
                        String unrecognizeResponse = String.format("%d", resultCode);
                        String error = getResources().getString(R.string.error_3003_wrong_filter, unrecognizeResponse);
                        TopPromptUtil.showError(MainActivity.this, error);
                    } else {
                        reConnect();
                    }
                }
            }
         });
    }

    /**
     * A missing file leaves filterConfig untouched. Lines are joined without separators, so any
     * line breaks in the stored JSON are dropped. An unreadable file is ignored, and empty content
     * is not parsed.
     */
    public void loadFilterConfig() {
        String dir = getFilesDir().getAbsolutePath();
        String filePath = dir + "/filterConfig.conf";
        File fc = new File(filePath);
        StringBuilder storedConfig = new StringBuilder();

        if (!fc.exists()) {
            return;
        }
        Scanner sc;
        try {
            sc = new Scanner(fc);
            while (sc.hasNextLine()) {
                storedConfig.append(sc.nextLine());
            }
            sc.close();
        } catch (FileNotFoundException ignored) { }

        if (storedConfig.length() > 0) {
            filterConfig.parseJsonToObj(storedConfig.toString());
        }
    }

    /**
     * Overwrites filterConfig.conf with the JSON encoded in the platform default charset. Failures
     * are logged, not thrown, and the in-memory configuration stays in use.
     */
    public void saveFilterConfig(String json) {
        String dir = getFilesDir().getAbsolutePath();
        String filePath = dir + "/filterConfig.conf";
        File fc = new File(filePath);
        try {
            if (!fc.exists() && !fc.createNewFile()) {
                LogUtil.e(getString(R.string.fail_create_filter));
            } else {
                try (OutputStream fo = new FileOutputStream(fc)) {
                    fo.write(json.getBytes());
                    fo.flush();
                }
            }
        } catch (Exception e) {
            LogUtil.e(getString(R.string.fail_save_filter) + e.getMessage());
        }
    }

    // e.g. https://host.example/api/agent/agent/filter/1540429207/v1/4
    public String parseVersionUrl(String versionUrl) {
        // Returns the text from the third-to-last slash up to the last slash. In the example
        // above, the last slash precedes "4", and the two cuts strip "/v1" and "/1540429207",
        // giving "/1540429207/v1". A URL with fewer than three slashes gives "".
        String md5Version = "";
        if(versionUrl == null || versionUrl.isEmpty()) {
            return md5Version;
        }
        int lastIndex = versionUrl.lastIndexOf("/");
        String tempVersion = "";
        if(lastIndex != -1) {
            tempVersion = versionUrl.substring(0, lastIndex);
        }

        int secondIndex = 0;
        for(int i = 0; i < 2; i++) {
            secondIndex = tempVersion.lastIndexOf("/");
            if(secondIndex != -1) {
                tempVersion = tempVersion.substring(0, secondIndex);
            }
        }

        if(lastIndex != -1 && secondIndex != -1 && (lastIndex > secondIndex)) {
            md5Version = versionUrl.substring(secondIndex, lastIndex);
        }

        return md5Version;
    }

    /**
     * isCancel is true for cancelling during CONNECTING and false for disconnecting an established
     * connection. The dialog is 85% of the screen width, with a height of 3/5 of that; a 1080 px
     * wide screen gives 918 x 550.
     */
    private void createDlg(boolean isCancel) {
        stopPromptDialog = new StopPromptDialog(this);
        Window window = stopPromptDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            lp.width = (int) (dm.widthPixels * 0.85);
            lp.height = lp.width * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }

        try{
            stopPromptDialog.show();
        } catch(WindowManager.BadTokenException ex) {
            LogUtil.e(getString(R.string.prompt_dlg_error) + ex.getMessage());
        }

        stopPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean clickStop = ((StopPromptDialog)dialog).isStop();
                if (clickStop) {
                    // Only a cancel sets the flag that makes in-flight connect and filter results
                    // return early; a disconnect clears it.
                    isCancelConnection = isCancel;
                    if(isCancel) {
                        LogUtil.i(getString(R.string.manual_cancel));
                    } else {
                        LogUtil.i(getString(R.string.manual_disconnect));
                    }
                    LogUtil.i(getString(R.string.disconnecting));
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    LogUtil.i(getString(R.string.disconnected));
                    // A background thread waits 3 s, so the diagnosis retry starts after the
                    // disconnect without blocking the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                LogUtil.e(e.getMessage());
                            }
                            retryDiagnosisUpload();
                        }
                    }).start();
                }
                // Cleared so that createChangePassDlg does not try to dismiss a dialog that is
                // already closed.
                stopPromptDialog = null;
            }
        });
    }

    /**
     * Uses the same sizing as the stop dialog. On confirm it disconnects, signs out and clears the
     * credentials, in that order, because logout reads them first.
     */
    private void createLogoutDlg() {
        exitPromptDialog = new ExitPromptDialog(this);
        Window window = exitPromptDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            lp.width = (int) (dm.widthPixels * 0.85);
            lp.height = lp.width * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }

        try{
            exitPromptDialog.show();
        } catch(WindowManager.BadTokenException ex) {
            LogUtil.e(getString(R.string.prompt_dlg_error) + ex.getMessage());
        }

        exitPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean clickExit = ((ExitPromptDialog)dialog).isExit();
                if (clickExit) {
                    // The sign-out revokes the token; a beat still in flight must not report it.
                    HeartBeatRunable.setDisable401(true);
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    logout(false);
                    PreferenceUtil.clearPasswordAndUrl();
                }
                exitPromptDialog = null;
            }
        });
    }

    private void createChangePassDlg() {
        // Shares the guard with logoutForTokenInvalid. Any open stop or sign-out dialog is closed
        // before the change-password prompt appears.
        if (!exitAfterInvalidToken) {
            exitAfterInvalidToken = true;
            if(stopPromptDialog != null) stopPromptDialog.dismiss();
            if(exitPromptDialog != null) exitPromptDialog.dismiss();
            createChangePassDlg(this);
        }
    }

    @Override
    public Integer getHeartInterval() {
        // Both values come from the last connect response and are null before any successful
        // connect.
        return heartInterval;
    }

    @Override
    public String getHeartUrl() {
        return heartUrl;
    }

    @Override
    public Handler getHandler(){
        return handler;
    }

    @Override
    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    public void setAllConnectionDown(Boolean flag) {
        isAllConnectionDown = flag;
    }

    public boolean getAllConnectionDown() {
        return isAllConnectionDown;
    }

    private void startHeartBeat() {
        // Runs the heartbeat on a thread named "heartbeat". It starts only after an inner CPE
        // connect, and each start overwrites heartThread with a new thread.
        HeartBeatRunable heartBeatRunable = new HeartBeatRunable(this, getApplicationContext());
        heartThread = new Thread(heartBeatRunable);
        heartThread.setName("heartbeat");
        heartThread.start();
    }

    private void stopHeartBeat() {
        // Only interrupts the thread; the reference is kept. Interrupting a finished thread has no
        // effect, so a repeated call does no harm.
        if(heartThread != null) {
            heartThread.interrupt();
        }
    }

    private void registerReceiver() {
        // Receives connectivity changes, with the device IP at connect time passed in for
        // comparison. CONNECTIVITY_ACTION still reaches receivers registered at runtime like this
        // one.
        innerCPENetChangeReceiver = new InnerCPENetChangeReceiver(this, DeviceUtil.getCurrentIp(MainActivity.this));
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(innerCPENetChangeReceiver, filter);
    }

    private void unRegisterReceiver() {
        // The reference is nulled after unregistering, because unregistering the same receiver
        // twice throws IllegalArgumentException.
        if(innerCPENetChangeReceiver != null) {
            unregisterReceiver(innerCPENetChangeReceiver);
            innerCPENetChangeReceiver = null;
        }
    }

    @Override
    public Boolean isInnerCPEMode() {
        return enableInnerCPEMode;
    }

    public void setHeatBeatTimeout() {
        heatBeatTimeout = true;
    }

    private void showSaveCodeDlg(final String recoveryCode) {
        // Only the width is set, at 85% of the screen width; the height is left to the layout.
        final OtpSaveCodeDialog otpSaveCodeDialog = new OtpSaveCodeDialog(this, recoveryCode);
        Window window = otpSaveCodeDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            lp.width = (int) (dm.widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }

        if (!isFinishing()) {
            try {
                otpSaveCodeDialog.show();
            } catch (WindowManager.BadTokenException ex) {
                LogUtil.e(getString(R.string.bind_dlg_error, ex.getMessage()));
            }
        }

        otpSaveCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The code goes to the clipboard only when the dialog reports that the copy item
                // was chosen.
                if(((OtpSaveCodeDialog)dialog).isCopyItem()) {
                    ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if(myClipboard != null) {
                        ClipData myClip = ClipData.newPlainText("Label", recoveryCode);
                        myClipboard.setPrimaryClip(myClip);
                    }
                }
                // The automatic connect that onCreate deferred happens here, on any dismissal of
                // the recovery-code dialog.
                btnPower.performClick();
            }
        });
    }
}
