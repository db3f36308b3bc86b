/*
 * Drives the sign-in screen: it validates a customer id, user name and password, hands them to
 * HttpClient.validateUser, and reacts to the outcome delivered back through doWithAuthResult. The
 * screen switches among four LoginUIStyle layouts held in m_UIStyle; ChangeLoginUICtls maps the
 * style to control visibility and EnableBtn maps it to the button that shows the loading state, so
 * both follow every style change. onCreate restores saved credentials from PreferenceUtil, copies
 * bundled assets into the files directory, picks the style and may start an automatic login. A
 * success saves the returned token and opens MainActivity; OTP, SMS and device-binding replies
 * open further screens or dialogs, and browser sign-in comes back through onNewIntent.
 */
package com.dalraria;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dalraria.entity.SMSDlgParam;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.interfaces.DoWithPrivacyVersion;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.OAuthUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.ToolUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Login activity
 *
 */
public class LoginActivity extends BaseActivity implements DoWithAuthResult, DoWithPrivacyVersion {

    /**
     * Gate for browser redirects: parseAuth2ReturnUrl acts on a returned intent only while this is
     * true and clears it before doing anything else, so each armed redirect is processed at most
     * once. Being static and volatile, its value is shared by every instance and visible across
     * threads.
     */
    public static volatile boolean m_ReceiveBrowserReturn = false;
    private EditText editCustomerId;
    private EditText editUsername;
    private EditText editPassword;
    /**
     * Milliseconds after a login request starts before a "network slow" warning is shown, unless
     * doWithAuthResult or showPrivacy cancels the pending warning first.
     */
    private final int LOGIN_TIMEOUT_WARNING = 30000;
    /**
     * Milliseconds the buttons stay in their loading state after a success or OPEN_BROWSER result
     * before EnableBtn(true) runs; while loading, the click handlers return at once, so no second
     * attempt can start during that window.
     */
    private final int BTN_ENABLE_TIMER = 5000;
    private LoadingButton btnLogin;
    private LoadingButton btnContinue;
    /**
     * The SMS verification dialog currently open, or null; both dismiss listeners reset it to
     * null, and onResume replaces it with a rebuilt copy.
     */
    private SmsAuthDialog dlg;
    /**
     * True from the moment the SMS dialog is shown until it is dismissed with
     * param.isClosedNormal(); onResume checks it together with dlg to decide whether the dialog
     * must be rebuilt.
     */
    private Boolean smsAuthDlgShow = false;
    /**
     * Marks that the password or identity no longer matches what was saved; it is passed to
     * validateUser and reset to false only after a successful login.
     */
    private boolean changePass = false;
    /**
     * Becomes true once the password field has been empty or cleared by an identity watcher, which
     * stops the customer and user-name watchers from clearing the password again.
     */
    private boolean emptyPass = false;
    /**
     * Posts the delayed EnableBtn(true) used for success and OPEN_BROWSER results.
     */
    private final Handler btnEnableHandle = new Handler();
    private HttpClient httpClient;
    /**
     * State taken from the SMS dialog on dismiss or resume, used to rebuild an equivalent dialog
     * in onResume.
     */
    private SMSDlgParam param;
    /**
     * Created anew by each login call; non-null while a slow-network warning may still be pending,
     * and nulled once doWithAuthResult or showPrivacy removes its callbacks.
     */
    private Handler timerOutWarningHandler;
    /**
     * True when the user started the attempt with a button; passed to validateUser and to
     * PrivacyActivity, and reset to false as soon as any result arrives.
     */
    private boolean m_ManualAuth = false;
    /**
     * Current layout style; ChangeLoginUICtls, EnableBtn and the validation in login all branch on
     * it.
     */
    private volatile LoginUIStyle m_UIStyle;
    /**
     * Loaded from PreferenceUtil.IsOuterAuth in onCreate; it makes SetUIStyle start in CUSTOMER_UI
     * and sends autoLogin through the Continue-button path.
     */
    private boolean m_OuterAuth;
    private ImageButton btnBack;
    private TextView forgetPass;

    private ImageView viewCustomerId;
    private TextView textCustomerId;
    private ImageButton btnSwitch;
    private ImageView viewKey;
    private TextView textBrowser;

    /**
     * Static handle to the live screen; assigned only after onCreate passes its early exits and
     * set back to null in onDestroy.
     */
    public static LoginActivity loginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before the early exits below, so findViewById works for every
        // later step.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance closes
        // before any setup and the already running task stays in front.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                != 0) {
            finish();
            return;
        }
        // Stays true only when the intent has neither InvalidToken nor ChangePass; it decides
        // whether the assets are copied further down.
        boolean initFlag = true;
        if (getIntent().hasExtra("InvalidToken")) {
            TopPromptUtil.showError(this, R.string.error_3023_login_again);
            initFlag = false;
        }
        if (getIntent().hasExtra("ChangePass")) {
            initFlag = false;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImageView imageView = findViewById(R.id.imageView);

        // The client is created before the first-run check; every later login and browser
        // notification goes through this one instance.
        httpClient = new HttpClient(this);

        // On first run the privacy screen opens and this activity finishes before any view is
        // looked up, so no listener is attached in that case.
        if (PreferenceUtil.IsFirstRunning()) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),
                    PrivacyActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        CustomApplication.initBugly(getApplicationContext());

        editCustomerId = findViewById(R.id.customer);
        editUsername = findViewById(R.id.username);
        editPassword = findViewById(R.id.password);
        btnLogin = findViewById(R.id.login);
        btnContinue = findViewById(R.id.btnContinue);
        btnBack = findViewById(R.id.btnBack);
        viewCustomerId = findViewById(R.id.imageCustomer);
        textCustomerId = findViewById(R.id.customerReadonly);
        btnSwitch = findViewById(R.id.btnSwitch);
        viewKey = findViewById(R.id.imagekey);
        textBrowser = findViewById(R.id.textBrowser);
        forgetPass = findViewById(R.id.forgetPassword);
        // On displays 320 pixels tall or less, padding and margins around the three input fields
        // are cut down so the form fits.
        if (dm.heightPixels <= 320) {
            editCustomerId.setPadding(0, 0, 0, 5);
            editPassword.setPadding(0, 0, 0, 5);
            editUsername.setPadding(0, 0, 0, 5);
            LinearLayout.LayoutParams pCustomer = (LinearLayout.LayoutParams) editCustomerId.getLayoutParams();
            pCustomer.setMargins(0, 0, 0, 0);
            LinearLayout.LayoutParams pPass = (LinearLayout.LayoutParams) editPassword.getLayoutParams();
            pPass.setMargins(0, 0, 0, 5);
            LinearLayout.LayoutParams pUser = (LinearLayout.LayoutParams) editUsername.getLayoutParams();
            pUser.setMargins(0, 0, 0, 0);
        }

        // Every field and button is three quarters of the screen width; for a 1080-pixel-wide
        // screen each becomes 810 pixels.
        editCustomerId.getLayoutParams().width = 3 * dm.widthPixels / 4;
        editPassword.getLayoutParams().width = 3 * dm.widthPixels / 4;
        editUsername.getLayoutParams().width = 3 * dm.widthPixels / 4;
        btnLogin.getLayoutParams().width = 3 * dm.widthPixels / 4;
        // Height keeps a 47:310 ratio to width; with width 810 the integer result is 47 * 810 /
        // 310 = 38070 / 310 = 122 pixels.
        btnLogin.getLayoutParams().height = 47 * btnLogin.getLayoutParams().width / 310;
        btnContinue.getLayoutParams().width = 3 * dm.widthPixels / 4;
        // Uses btnLogin's width, which was just set to the same value as btnContinue's, so both
        // buttons get the same height.
        btnContinue.getLayoutParams().height = 47 * btnLogin.getLayoutParams().width / 310;

        // The layout params were changed in place, so each view needs requestLayout for the new
        // sizes to take effect.
        editCustomerId.requestLayout();
        editPassword.requestLayout();
        editUsername.requestLayout();
        btnLogin.requestLayout();
        btnContinue.requestLayout();

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A loading button means a request is in flight; returning here prevents a second
                // concurrent login.
                if (btnLogin.isLoading())
                    return;
                EnableBtn(false);
                String customerId = editCustomerId.getText().toString().trim();
                String password = editPassword.getText().toString().trim();
                String username = editUsername.getText().toString().trim();
                String token = PreferenceUtil.getValue("TOKEN", "");
                Map<String, String> data = new HashMap<>();
                data.put("USERNAME", username);
                data.put("CUSTOMERID", customerId);
                // User name and customer id are saved before validation, so they persist even when
                // login rejects the input; this also updates the saved values the text watchers
                // compare against.
                PreferenceUtil.saveToPreference(data);
                m_ManualAuth = true;
                // A null middleToken makes this a fresh attempt, unlike autoLogin, which passes
                // the saved auth URL in that position.
                login(customerId, password, username, null, token);
            }
        });

        // Continue is the button of CUSTOMER_UI: it copies the typed customer id into the
        // read-only label used by the other layouts and hides the keyboard, but does not save
        // anything to preferences.
        btnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (btnContinue.isLoading())
                    return;
                EnableBtn(false);
                String customerId = editCustomerId.getText().toString().trim();
                String password = editPassword.getText().toString().trim();
                String username = editUsername.getText().toString().trim();
                String token = PreferenceUtil.getValue("TOKEN", "");
                textCustomerId.setText(customerId);
                m_ManualAuth = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View v = getCurrentFocus();
                    if (v != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
                }
                login(customerId, password, username, null, token);
            }
        });

        btnSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Switching while either button is loading would change which button EnableBtn
                // later stops, so the click is ignored.
                if (btnContinue.isLoading() || btnLogin.isLoading()) {
                    return;
                }
                // Toggles between the two mixed layouts; from any other style it moves to
                // MIX_THIRD_PART_UI. The icon becomes the key picture in the user-name layout and
                // the pc picture in the third-party layout.
                if (m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI) {
                    m_UIStyle = LoginUIStyle.MIX_USER_NAME_UI;
                    ChangeLoginUICtls();
                    ChangeSwitchBtnIcon(true, false);
                }
                else {
                    m_UIStyle = LoginUIStyle.MIX_THIRD_PART_UI;
                    ChangeLoginUICtls();
                    ChangeSwitchBtnIcon(false, false);
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (btnContinue.isLoading() || btnLogin.isLoading()) {
                    return;
                }
                // Clearing the fields fires their text watchers; when a password is saved this
                // sets changePass and emptyPass before the layout returns to CUSTOMER_UI.
                editUsername.setText("");
                editPassword.setText("");
                m_UIStyle = LoginUIStyle.CUSTOMER_UI;
                ChangeLoginUICtls();
            }
        });

        forgetPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (btnLogin.isLoading())
                    return;
                Intent intent = new Intent();
                // The customer id comes from the read-only label, which holds the value confirmed
                // with Continue or restored from preferences.
                intent.putExtra("customerId", textCustomerId.getText());
                intent.setClass(getApplicationContext(), ForgetPassVerifyActivity.class);
                startActivity(intent);
            }
        });

        TextView version = findViewById(R.id.version);
        // The version label is optional in the layout, hence the null check.
        if (version != null) {
            version.setText(getString(R.string.version_value, getAppVersionName()));
        }
        // The log is cleared and then initialised before the first message, so each launch starts
        // a fresh log.
        LogUtil.clearLog();
        LogUtil.init(getApplicationContext()); // init log util
        if (PreferenceUtil.IsAcceptPolicy()) {
            LogUtil.i(getString(R.string.accept_policy));
        }

        // Missing keys stay as empty strings, so the fields below never receive null from this
        // map.
        Map<String, String> map = PreferenceUtil.loadFromPreference();
        String username = "";
        if (map.containsKey("USERNAME")) {
            username = map.get("USERNAME");
        }
        String password = "";
        if (map.containsKey("PASSWORD")) {
            password = map.get("PASSWORD");
        }
        String customerId = "";
        if (map.containsKey("CUSTOMERID")) {
            customerId = map.get("CUSTOMERID");
        }
        m_OuterAuth = PreferenceUtil.IsOuterAuth();

        // These setText calls run before any watcher is attached, so restoring saved values does
        // not clear the password or set changePass.
        editCustomerId.setText(customerId);
        editUsername.setText(username);
        editPassword.setText(password);
        textCustomerId.setText(customerId);

        // When a saved password exists and emptyPass is still false, any edit that makes the
        // customer id or user name differ from the saved values clears the password and sets
        // emptyPass and changePass. Example: saved "123", user types "1234", the password field
        // empties. Edits while loading are ignored.
        editCustomerId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (btnLogin.isLoading())
                    return;
                String savedPassword = PreferenceUtil.getValue("PASSWORD", "");
                String savedCustomerId = PreferenceUtil.getValue("CUSTOMERID", "");
                String savedUsername = PreferenceUtil.getValue("USERNAME", "");

                if (!savedPassword.isEmpty() && !emptyPass) {
                    if (!savedCustomerId.equals(editCustomerId.getText().toString())
                            || !savedUsername.equals(editUsername.getText().toString())) {
                        editPassword.setText("");
                        emptyPass = true;
                        changePass = true;
                    }
                }
            }
        });

        // Same rule as the customer-id watcher, applied to user-name edits.
        editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String username = editUsername.getText().toString();
                // Newlines are stripped; setText re-enters this watcher, but the second pass finds
                // no newline, so the recursion stops after one level.
                if (username.contains("\n")) {
                    editUsername.setText(username.replace("\n", ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (btnLogin.isLoading())
                    return;
                String savedPassword = PreferenceUtil.getValue("PASSWORD", "");
                String savedCustomerId = PreferenceUtil.getValue("CUSTOMERID", "");
                String savedUsername = PreferenceUtil.getValue("USERNAME", "");

                if (!savedPassword.isEmpty() && !emptyPass) {
                    if (!savedCustomerId.equals(editCustomerId.getText().toString())
                            || !savedUsername.equals(editUsername.getText().toString())) {
                        editPassword.setText("");
                        changePass = true;
                        emptyPass = true;
                    }
                }
            }
        });

        // Keeps the password single-line, records when it becomes empty, and sets changePass once
        // it differs from the saved password.
        editPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String password = editPassword.getText().toString();
                if(password.contains("\n")) {
                    editPassword.setText(password.replace("\n", ""));
                }
                // Once the field is empty, emptyPass stops the identity watchers from clearing a
                // password the user then types.
                if(editPassword.getText().toString().isEmpty())
                {
                    emptyPass = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                    if (btnLogin.isLoading())
                        return;
                    String savedPassword = PreferenceUtil.getValue("PASSWORD", "");

                    // Example: saved "abc", typed "abcd" sets changePass; it is not set back to
                    // false here when the text matches again.
                    if (!savedPassword.equals(editPassword.getText().toString())) {
                        changePass = true;
                    }
            }
        });
        // Assigned only after every early return above has been passed.
        loginActivity = this;
        // Assets are copied on every normal launch, overwriting earlier copies, and skipped when
        // the screen was opened for an invalid token or a password change.
        if (initFlag) {
            initAssets("lightwanap");
            initAssets("engine.conf");
            initAssets("dispatch");
            createPcapPath();
        }

        // These extras match the ones showPrivacy puts on its intent, so the manual flag and style
        // survive that round trip.
        if (getIntent().hasExtra("IsManual")) {
            m_ManualAuth = getIntent().getBooleanExtra("IsManual", false);
        }

        if (getIntent().hasExtra("UIStyle")) {
            // An explicit style in the intent takes priority; otherwise SetUIStyle derives it from
            // m_OuterAuth and the saved customer id.
            m_UIStyle = LoginUIStyle.fromValue(getIntent().getIntExtra("UIStyle", 0));
        }
        else {
            SetUIStyle(customerId);
        }

        if (getIntent().hasExtra("username")) {
            // Intent values fill a field only when nothing was restored from preferences, so saved
            // values take priority.
            if (editUsername.getText().toString().length() == 0) {
                String terminalName = getIntent().getStringExtra("username");
                editUsername.setText(terminalName);
            }
        }
        if (getIntent().hasExtra("customerId")) {
            if (editCustomerId.getText().toString().length() == 0) {
                String customer = getIntent().getStringExtra("customerId");
                editCustomerId.setText(customer);
                textCustomerId.setText(customer);
            }
        }

        // Applied once the style and field contents are settled, so the first visible layout
        // matches them.
        ChangeLoginUICtls();

        boolean privacyReturn = getIntent().hasExtra("privacyReturn");
        // A password extra fills an empty field and makes autoLogin use the field instead of the
        // saved password; privacyReturn changes which autoLogin path runs.
        if (getIntent().hasExtra("password")) {
            if (editPassword.getText().toString().length() == 0) {
                String pw = getIntent().getStringExtra("password");
                editPassword.setText(pw);
                autoLogin(true, privacyReturn);
            } else {
                autoLogin(false, privacyReturn);
            }
        } else {
            autoLogin(false, privacyReturn);
        }
    }

    private void login(String customerId, String password, String username, String middleToken, String token) {
        // Checks run in a fixed order and each failure shows its message and re-enables the
        // buttons. The customer id must be non-empty, at most 10 characters, without a leading
        // zero, accepted by ToolUtil.isInteger, and no larger than Integer.MAX_VALUE: "0123" fails
        // the leading-zero test, "12345678901" the length test, and "2147483648" passes the length
        // test but fails the range test. User name and password are required only in the two
        // user-name styles.
        if ("".equals(customerId)) {
            TopPromptUtil.showError(this, R.string.error_3035_empty_customer_id);
            EnableBtn(true);
            return;
        }
        if ((m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI || m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) &&
                ("".equals(password) || "".equals(username))) {
            TopPromptUtil.showError(this, R.string.need_info);
            EnableBtn(true);
            return;
        }

        if (customerId.length() > 10) {
            TopPromptUtil.showError(this, R.string.error_3004_invalid_customer);
            EnableBtn(true);
            return;
        }

        if (customerId.startsWith("0")) {
            TopPromptUtil.showError(this, R.string.error_3004_invalid_customer);
            EnableBtn(true);
            return;
        }

        if (!ToolUtil.isInteger(customerId)) {
            TopPromptUtil.showError(this, R.string.error_3004_invalid_customer);
            EnableBtn(true);
            return;
        }
        // Long.parseLong runs only after the isInteger check, and ten digits always fit in a long,
        // so the range comparison is exact.
        if (Long.parseLong(customerId) > Integer.MAX_VALUE) {
            TopPromptUtil.showError(this, R.string.error_3004_invalid_customer);
            EnableBtn(true);
            return;
        }

        if ((m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI || m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) &&
                username.length() > 64) {
            TopPromptUtil.showError(this, R.string.error_3005_invalid_username);
            EnableBtn(true);
            return;
        }
        if ((m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI || m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) &&
                password.length() > 64) {
            TopPromptUtil.showError(this, R.string.error_3006_invalid_password);
            EnableBtn(true);
            return;
        }
        // The warning fires only if no result has cancelled it within LOGIN_TIMEOUT_WARNING
        // milliseconds.
        this.timerOutWarningHandler = new Handler();
        this.timerOutWarningHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TopPromptUtil.showWarn(LoginActivity.this, R.string.network_slow);
            }
        }, LOGIN_TIMEOUT_WARNING);
        // This activity is passed twice, and both auth results and privacy prompts come back
        // through its callbacks; changePass, the current style and the manual flag travel with the
        // request.
        httpClient.validateUser(customerId, password, username, middleToken, token, this, "", "", changePass, m_UIStyle, m_ManualAuth, this, null);
    }

    /**
     * Do with the customer authentication result
     */
    @Override
    public void doWithAuthResult(final AuthStep step, final int status, final String customerId, final String password, final String username, final String url, final String json, final String sn) {
        // All handling runs on the UI thread because it touches views and starts activities, so
        // the result may be delivered from any thread. The slow-network warning is cancelled
        // first, then the buttons are re-enabled: after BTN_ENABLE_TIMER for a success or
        // OPEN_BROWSER, immediately for every other status. The status then selects a message or a
        // follow-up screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timerOutWarningHandler != null) {
                    timerOutWarningHandler.removeCallbacksAndMessages(null);
                    timerOutWarningHandler = null;
                }

                m_ManualAuth = false;
                if (status == AuthStatus.OPEN_BROWSER.getValue() || status == 0) {
                    btnEnableHandle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EnableBtn(true);
                        }
                    }, BTN_ENABLE_TIMER);
                }
                else {
                    EnableBtn(true);
                }
                // Status 0 carries a JSON body; its keys are tested in order: an auth header means
                // login finished, otpMiddleToken opens an OTP screen, phoneNumber or middleToken
                // opens the SMS dialog, and anything else is reported as a parse error.
                if (status == 0) {
                    // The response carries the auth token, so its body is not written to the log
                    LogUtil.d("orch auth return received");
                    try {
                        // A body that is not a JSON object raises ClassCastException, which is
                        // caught below together with JSONException.
                        JSONObject jObject = (JSONObject) new JSONTokener(json).nextValue();
                        if (jObject.has("X-LW-AUTH-HEADER")) {
                            // In the customer and third-party styles the account name from the
                            // response is logged and stored as THIRD_PARTY_USER; in the user-name
                            // styles the typed user name is logged.
                            if (m_UIStyle == LoginUIStyle.CUSTOMER_UI ||
                                    m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI) {
                                String account = "";
                                if (jObject.has("accountName")) {
                                    account = jObject.getString("accountName");
                                }
                                if (!account.isEmpty()) {
                                    PreferenceUtil.setValue("THIRD_PARTY_USER", account);
                                    LogUtil.i(getString(R.string.user_login, account));
                                }
                            }
                            else {
                                LogUtil.i(getString(R.string.user_login, username));
                            }

                            PreferenceUtil.setValue("HAS_NEW_VERSION", "0");
                            Map<String, String> data = new HashMap<>();
                            data.put("USERNAME", username);
                            // Flows without a password, such as browser sign-in, store the fixed
                            // "*****" text instead of an empty value.
                            if (password != null && !password.isEmpty())
                                data.put("PASSWORD", password);
                            else
                                data.put("PASSWORD", "*****");
                            data.put("CUSTOMERID", customerId);
                            data.put("AUTHURL", url);
                            data.put("TOKEN", jObject.getString("X-LW-AUTH-HEADER"));
                            data.put("UPDATE_INTERVAL", "0");
                            data.put("LAST_TIME_STAMP", "0");
                            data.put("SN", sn);
                            // "0" records a user-name login and "1" a customer or third-party
                            // login.
                            data.put("OUTERAUTH", m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI ||
                                    m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI ? "0" : "1");

                            PreferenceUtil.saveToPreference(data);
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(),
                                    MainActivity.class);
                            // changePass is reset, the prompt closed and the OAuth cache cleared
                            // before MainActivity starts and this screen finishes.
                            changePass = false;
                            TopPromptUtil.closePrompt();
                            OAuthUtil.clearCache();
                            startActivity(intent);
                            finish();
                        }
                        else if (jObject.has("otpMiddleToken")) {
                            // Request code 10001 routes the OTP screen's reply to
                            // onActivityResult. A non-empty otpKey opens OtpActivity; otherwise
                            // OtpCodeVerify opens with hiddenLostPhone false.
                            PreferenceUtil.setValue("OTPTOKEN", "1");
                            EnableBtn(true);
                            String otpMiddleToken = jObject.getString("otpMiddleToken");
                            String otpkey = jObject.has("otpKey") ? jObject.getString("otpKey") : "";
                            String user = jObject.has("accountName") ? jObject.getString("accountName") : "";
                            Intent intent = new Intent();
                            intent.putExtra("otpMiddleToken", otpMiddleToken);
                            intent.putExtra("user", user);
                            intent.putExtra("password", password);
                            intent.putExtra("url", url);
                            intent.putExtra("customerId", customerId);
                            // For an OAUTH2 step the third-party account and OUTERAUTH "1" are
                            // stored now, and the identity provider is forwarded to the OTP
                            // screen.
                            if (step == AuthStep.OAUTH2) {
                                String account = "";
                                if (jObject.has("accountName")) {
                                    account = jObject.getString("accountName");
                                }
                                if (!account.isEmpty()) {
                                    PreferenceUtil.setValue("THIRD_PARTY_USER", account);
                                }
                                PreferenceUtil.setValue("OUTERAUTH", "1");
                                intent.putExtra("identityProvider", HttpClient.getIdentityProvider());
                            }
                            if (!otpkey.isEmpty()) {
                                intent.putExtra("otpkey", otpkey);
                                intent.setClass(getApplicationContext(),
                                        OtpActivity.class);
                                startActivityForResult(intent, 10001);
                            } else {
                                intent.putExtra("hiddenLostPhone", false);
                                intent.setClass(getApplicationContext(),
                                        OtpCodeVerify.class);
                                startActivityForResult(intent, 10001);
                            }

                        } else if (jObject.has("phoneNumber") || jObject.has("middleToken")) {
                            // Either key may be missing; a missing one becomes an empty string
                            // passed to the SMS dialog.
                            EnableBtn(true);
                            String phoneNumber = "";
                            if (jObject.has("phoneNumber")) {
                                phoneNumber = jObject.getString("phoneNumber");
                            }
                            String smsMiddleToken = "";
                            if (jObject.has("middleToken")) {
                                smsMiddleToken = jObject.getString("middleToken");
                            }
                            dlg = new SmsAuthDialog(LoginActivity.this, phoneNumber, customerId, username, url, password, smsMiddleToken, true);
                            // show can throw BadTokenException when the window is no longer valid;
                            // it is logged, and the sizing and listeners below still run.
                            try {
                                dlg.show();
                            }
                            catch (WindowManager.BadTokenException e) {
                                LogUtil.e(getString(R.string.sms_auth) + e.getMessage());
                            }

                            // The flag is set even when show failed, so onResume will try to show
                            // the dialog again.
                            smsAuthDlgShow = true;
                            Window window = dlg.getWindow();
                            if (window != null) {
                                WindowManager.LayoutParams layoutParams = window.getAttributes();
                                DisplayMetrics dm = getResources().getDisplayMetrics();
                                // The dialog is 80 percent of screen width, for example 864 pixels
                                // on a 1080-pixel screen.
                                layoutParams.width = (int) (dm.widthPixels * 0.8);
                                window.setAttributes(layoutParams);
                                window.setGravity(Gravity.CENTER);
                            }
                            // Cancelling the SMS dialog still goes on to MainActivity and closes
                            // this screen.
                            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(),
                                            MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The dialog's parameters are kept for a rebuild; the pending
                                    // flag clears only on a normal close, and a device-binding
                                    // dialog follows when the SMS dialog asks for it.
                                    SmsAuthDialog myDlg = (SmsAuthDialog) dialog;
                                    param = myDlg.getParam();
                                    if (param.isClosedNormal())
                                        smsAuthDlgShow = false;
                                    if (myDlg.isShowDeviceBindDlg())
                                    {
                                        String tmpUser = HttpClient.getTmpUser();
                                        showBindingDlg(tmpUser, DeviceUtil.getSn(LoginActivity.this));
                                    }
                                    dlg = null;
                                }
                            });
                        }
                        else {
                            // A reply with none of the expected keys is logged in full and
                            // reported as a parse error.
                            EnableBtn(true);
                            LogUtil.e(getString(R.string.authentication_result) + json);
                            TopPromptUtil.showError(LoginActivity.this, R.string.error_3008_parse_json);
                        }
                    } catch (JSONException | ClassCastException e) {
                        EnableBtn(true);
                        LogUtil.e(getString(R.string.authentication_result) + json + " " + e.getMessage());
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3008_parse_json);
                    }
                } else if (status == AuthStatus.UNKNOWNHOST.getValue()) {
                    // Network failures map to a different message per step; for OAUTH2 the json
                    // argument carries the detail inserted into the message, and a step not listed
                    // shows nothing.
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3017_cannot_resolve);
                    } else if (AuthStep.USER.equals(step) || AuthStep.KEY.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3018_cannot_resolve);
                    } else if (AuthStep.OAUTH2.equals(step)) {
                        String errStr = getApplicationContext().getString(R.string.error_3031_can_not_get_domain, json);
                        TopPromptUtil.showError(LoginActivity.this, errStr);
                    }
                } else if (status == AuthStatus.CONNECTERROR.getValue()) {
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3019_cannot_connect);
                    } else if (AuthStep.USER.equals(step) || AuthStep.KEY.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3020_cannot_connect);
                    } else if (AuthStep.OAUTH2.equals(step)) {
                        String errStr = getApplicationContext().getString(R.string.error_3033_connect_fail, json);
                        TopPromptUtil.showError(LoginActivity.this, errStr);
                    }
                } else if (status == AuthStatus.JSONERROR.getValue()) {
                    // A KEY step gets no message for a JSON error, unlike the host and connection
                    // errors above.
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3022_parse_json);
                    } else if (AuthStep.USER.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3008_parse_json);
                    } else if (AuthStep.OAUTH2.equals(step)) {
                        String errStr = getApplicationContext().getString(R.string.error_3034_json_error, json);
                        TopPromptUtil.showError(LoginActivity.this, errStr);
                    }
                } else if (status == AuthStatus.CHANGE_LOGIN_UI.getValue()) {
                    // "ORCH" selects USERNAME_ONLY_UI and "MIXED" MIX_THIRD_PART_UI; any other
                    // value keeps the current style, but the controls are refreshed either way.
                    if ("ORCH".equals(json)) {
                        m_UIStyle = LoginUIStyle.USERNAME_ONLY_UI;
                    }
                    else if ("MIXED".equals(json)) {
                        m_UIStyle = LoginUIStyle.MIX_THIRD_PART_UI;
                    }
                    ChangeLoginUICtls();
                } else if (status == AuthStatus.OPEN_BROWSER.getValue()) {
                    // Only a prompt is shown; the buttons stay busy for BTN_ENABLE_TIMER while the
                    // browser handles sign-in.
                    TopPromptUtil.showSuccess(LoginActivity.this, R.string.open_browser_prompt);
                } else if (status == AuthStatus.INVALID_CODE_LENGTH.getValue()) {
                    String errStr = getApplicationContext().getString(R.string.invalid_code_length, json);
                    TopPromptUtil.showError(LoginActivity.this, errStr);
                } else if (status == AuthStatus.OAUTH2_FAILED.getValue()) {
                    String errStr = getApplicationContext().getString(R.string.error_3030_oauth_failed, json);
                    TopPromptUtil.showError(LoginActivity.this, errStr);
                } else if (status == AuthStatus.OAUTH2_EMPTY_TOKEN.getValue()) {
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3036_oauth_empty_token);
                }  else if (status == AuthStatus.NO_RESULT_RETURN_BROWSER.getValue()) {
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3029_auth_code_empty);
                }  else if (status == AuthStatus.INVALID_CODE_CHALLENGE.getValue()) {
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3028_invalid_code_challenge);
                } else if (status == AuthStatus.INVALID_STATE_PARAM.getValue()) {
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3038_invalid_state_param);
                } else if (status == AuthStatus.ORCH_CONFIG_CHAGNE.getValue()) {
                    // The layout returns to CUSTOMER_UI so the user re-enters the customer id.
                    m_UIStyle = LoginUIStyle.CUSTOMER_UI;
                    ChangeLoginUICtls();
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3039_orch_config_change);
                }  else if (status == AuthStatus.MISSING_PARAM.getValue()) {
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3037_oath_missing_param);
                } else if (status == AuthStatus.TIMEOUT.getValue()) {
                    // Timeouts map to a message per step; a KEY step shows nothing here.
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3021_conn_timeout);
                    } else if (AuthStep.USER.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3001_conn_timeout);
                    } else if (AuthStep.OAUTH2.equals(step)) {
                        String errStr = getApplicationContext().getString(R.string.error_3032_connect_timeout, json);
                        TopPromptUtil.showError(LoginActivity.this, errStr);
                    }
                } else {
                    // Unmatched statuses are logged per step, the customer step as an error and
                    // the others at debug level, before a message is chosen.
                    if (AuthStep.CUSTOMERID.equals(step)) {
                        LogUtil.e(getString(R.string.customer_auth_result, status, username, customerId));
                    } else if (AuthStep.USER.equals(step) || AuthStep.KEY.equals(step)) {
                        LogUtil.d(getString(R.string.user_auth_result, status, username, customerId));
                        LogUtil.d(json);
                    } else if (AuthStep.OAUTH2.equals(step)) {
                        LogUtil.d(json);
                    }

                    // The unknown-error text is a format string receiving the status and the json
                    // text; an empty or null json uses the same text with an empty detail.
                    if (status == AuthStatus.UNKNOWNERROR.getValue()) {
                        String errStr = getResources().getString(R.string.error_3007_unknow_error);
                        TopPromptUtil.showError(LoginActivity.this, String.format(errStr, status, json));
                    } else {
                        if (json == null || json.length() == 0) {
                            String errStr = getResources().getString(R.string.error_3007_unknow_error);
                            TopPromptUtil.showError(LoginActivity.this, String.format(errStr, status, ""));
                        } else if (json.contains("401")) {
                            boolean isPassword = json.contains("password");
                            boolean isBinding = json.contains("binding");
                            if (isPassword) {
                                PreferenceUtil.clearPasswordAndUrl();
                                editPassword.setText("");
                                TopPromptUtil.showError(LoginActivity.this, R.string.error_3027_orch_change_pass_sure);
                            } else if (isBinding) {
                                String tmpUser = HttpClient.getTmpUser();
                                showBindingDlg(tmpUser, DeviceUtil.getSn(LoginActivity.this));
                            } else {
                                PreferenceUtil.clearPasswordAndUrl();
                                editPassword.setText("");
                                TopPromptUtil.showError(LoginActivity.this, R.string.error_3023_login_again);
                            }
                        } else if (json.contains("1108")) {
                            PreferenceUtil.clearPasswordAndUrl();
                            editPassword.setText("");
                            TopPromptUtil.showError(LoginActivity.this, json);
                        } else {
                            TopPromptUtil.showError(LoginActivity.this, json);
                        }
                    }
                }
            }
        });
    }

    private void autoLogin(boolean isPw, boolean isPrivacyReturn) {
        // Credentials come from preferences, except that isPw takes the password from the field,
        // which onCreate filled from the intent. After a privacy return, empty saved values fall
        // back to the fields and login runs whenever a customer id is known. Otherwise a non-outer
        // login needs customer id, password and user name and spins the Login button; an outer
        // login needs only customer id and password and spins Continue. Example: not outer, saved
        // "100", "u", "p" starts the Login button and login. The saved auth URL goes in the
        // middleToken position.
        Map<String, String> map = PreferenceUtil.loadFromPreference();
        String username = "";
        if (map.containsKey("USERNAME")) {
            username = map.get("USERNAME");
        }
        String password = "";
        if (map.containsKey("PASSWORD")) {
            password = map.get("PASSWORD");
        }
        if (isPw) {
            password = editPassword.getText().toString();
        }
        String customerId = "";
        if (map.containsKey("CUSTOMERID")) {
            customerId = map.get("CUSTOMERID");
        }
        String authUrl = "";
        if (map.containsKey("AUTHURL")) {
            authUrl = map.get("AUTHURL");
        }
        String token = "";
        if (map.containsKey("TOKEN")) {
            token = map.get("TOKEN");
        }
        if (isPrivacyReturn) {
            if (customerId.isEmpty())
                customerId = editCustomerId.getText().toString();
            if (username.isEmpty())
                username = editUsername.getText().toString();
            if (!customerId.isEmpty()) {
                // EnableBtn picks the loading button by style, whereas the two paths below start a
                // fixed button.
                EnableBtn(false);
                login(customerId, password, username, authUrl, token);
            }
        } else if (!m_OuterAuth && !"".equals(customerId) && !"".equals(password) && !"".equals(username)) {
            btnLogin.startLoading();
            login(customerId, password, username, authUrl, token);
        }
        else if (m_OuterAuth && !"".equals(password) && !"".equals(customerId)) {
            btnContinue.startLoading();
            login(customerId, password, username, authUrl, token);
        }
    }

    /**
     * Create pcap file path
     */
    private void createPcapPath() {
        // Creates the single directory "0" inside the app's files directory; any exception is
        // logged rather than thrown.
        File dataPath = new File(getFilesDir().getAbsolutePath() + "/0");
        try {
            if (!dataPath.exists()) {
                dataPath.mkdir();
            }
        }
        catch (Exception e) {
            LogUtil.e(getString(R.string.capture_path_exception) + e.getMessage());
        }
    }

    /**
     * Init assets
     *
     * @param name with assets name
     */
    private void initAssets(String name) {
        // Copies the named asset into the files directory, overwriting previous contents each
        // call. A newly created file is marked executable, while an existing file keeps its
        // permissions. The copy reads in chunks of up to 1000000 bytes until read returns -1 at
        // the end of the stream, then logs a message for the "lightwanap" and "engine" names. Any
        // exception, including a missing asset, is logged and the method returns.
        File cmdFile = new File(getFilesDir().getAbsolutePath() + "/" + name);
        try {
            if (!cmdFile.exists()) {
                if (cmdFile.createNewFile()) {
                    if (!cmdFile.setExecutable(true)) {
                        LogUtil.e(getString(R.string.fail_init_asset) + name);
                    }
                }
            }
            OutputStream outputStream = new FileOutputStream(cmdFile);
            InputStream inputStream = getAssets().open(name);
            byte[] buffer = new byte[1000000];
            int hasRead = inputStream.read(buffer);
            while (hasRead > 0) {
                outputStream.write(buffer, 0, hasRead);
                hasRead = inputStream.read(buffer);
            }
            outputStream.flush();
            inputStream.close();
            outputStream.close();
            if (name.contains("lightwanap")) {
                LogUtil.i(getString(R.string.dp_init));
            } else if (name.contains("engine")) {
                LogUtil.i(getString(R.string.dp_config_init));
            }
        } catch (Exception e) {
            LogUtil.e(getString(R.string.init_asset_exception) + e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here and set again in onResume, so the inherited flag tracks whether the screen
        // is shown.
        isActivityVisible = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A redirect delivered to the running instance arrives here and is checked by
        // parseAuth2ReturnUrl.
        if (intent != null)
            parseAuth2ReturnUrl(intent);
    }

    @Override
    protected void onDestroy() {
        // The static handle is cleared before super.onDestroy so it is not left pointing at a
        // destroyed activity.
        loginActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;

        // When an SMS dialog is pending, it is rebuilt from its parameters: the old one is
        // dismissed and a new one shown at 80 percent width with the same cancel behaviour. Unlike
        // the listener in doWithAuthResult, this dismiss listener does not open the binding
        // dialog.
        if (smsAuthDlgShow && dlg != null) {
            param = dlg.getParam();
            // The old dialog's dismiss listener would run after the new dialog is assigned.
            dlg.setOnDismissListener(null);
            dlg.dismiss();
            dlg = new SmsAuthDialog(this, param);
            dlg.show();
            Window window = dlg.getWindow();

            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();

                DisplayMetrics dm = getResources().getDisplayMetrics();

                layoutParams.width = (int) (dm.widthPixels * 0.8);
                window.setAttributes(layoutParams);

                window.setGravity(Gravity.CENTER);
            }

            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),
                            MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SmsAuthDialog myDlg = (SmsAuthDialog) dialog;
                    param = myDlg.getParam();
                    if (param.isClosedNormal())
                        smsAuthDlgShow = false;

                    dlg = null;
                }
            });
        }
    }

    private String getAppVersionName() {
        // Returns an empty string when the version name is null, empty or cannot be read; a lookup
        // failure is logged.
        String versionName = "";
        try {
            String pkName = getPackageName();
            versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return versionName;
    }

    @Override
    public void showPrivacy(String date, String version, String password, String customerId, String username) {
        // The pending slow-network warning is cancelled because this screen is about to close.
        if (timerOutWarningHandler != null) {
            timerOutWarningHandler.removeCallbacksAndMessages(null);
            timerOutWarningHandler = null;
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(),
                PrivacyActivity.class);
        intent.putExtra("updateDate", date);
        intent.putExtra("originalVersion", version);
        intent.putExtra("password", password);
        // The style value, manual flag and typed credentials go to PrivacyActivity, matching the
        // extras onCreate reads back.
        intent.putExtra("UIStyle", m_UIStyle.getValue());
        intent.putExtra("IsManual", m_ManualAuth);
        intent.putExtra("customerId", customerId);
        intent.putExtra("username", username);
        try {
            // The calling thread waits two seconds before PrivacyActivity starts; an interruption
            // just ends the wait early.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        startActivity(intent);
        finish();
    }

    private void parseAuth2ReturnUrl(Intent intent) {
        LogUtil.d("Received result from browser");

        // The redirect is handled only when it carries data and the gate flag is still set; the
        // flag is cleared at once so repeated intents are ignored.
        if (intent != null && intent.getData() != null && m_ReceiveBrowserReturn) {
            m_ReceiveBrowserReturn = false;
            final Uri returnUri = intent.getData();
            String pkScheme = returnUri.getScheme();
            String pkName = getPackageName();

            // The URI scheme must equal the app's package name. The typed customer id is
            // preferred, falling back to the saved one, and the full return URI goes to
            // OuterAuthNotifyOrch, whose result comes back through doWithAuthResult.
            if (pkScheme != null && pkScheme.equals(pkName)) {
                String inputCustomerId = editCustomerId.getText().toString().trim();
                String customerId = inputCustomerId.isEmpty() ? PreferenceUtil.getValue("CUSTOMERID", "") : inputCustomerId;
                EnableBtn(false);
                httpClient.OuterAuthNotifyOrch(customerId, returnUri.toString(), this);
            }
        }
    }

    private void ChangeLoginUICtls() {
        // Maps each style to control visibility. INVISIBLE keeps a view's space and GONE removes
        // it from the layout, so the two mixed styles differ by collapsing either the credential
        // fields or the key and browser hint. CUSTOMER_UI shows only the customer field and
        // Continue; the other three show the read-only customer id, Back and the Login button,
        // whose text becomes log_in or sso. A style matching none of these leaves the controls as
        // they are.
        if (m_UIStyle == LoginUIStyle.CUSTOMER_UI) {
            editPassword.setVisibility(View.INVISIBLE);
            editUsername.setVisibility(View.INVISIBLE);
            btnLogin.setVisibility(View.INVISIBLE);
            btnBack.setVisibility(View.INVISIBLE);
            viewCustomerId.setVisibility(View.INVISIBLE);
            textCustomerId.setVisibility(View.INVISIBLE);
            btnSwitch.setVisibility(View.INVISIBLE);
            viewKey.setVisibility(View.INVISIBLE);
            textBrowser.setVisibility(View.INVISIBLE);

            editCustomerId.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
            forgetPass.setVisibility(View.INVISIBLE);
        }
        else if (m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI) {
            btnLogin.setText(R.string.log_in);
            editPassword.setVisibility(View.VISIBLE);
            editUsername.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            viewCustomerId.setVisibility(View.VISIBLE);
            textCustomerId.setVisibility(View.VISIBLE);
            btnSwitch.setVisibility(View.INVISIBLE);
            viewKey.setVisibility(View.GONE);
            textBrowser.setVisibility(View.GONE);

            editCustomerId.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
            forgetPass.setVisibility(View.VISIBLE);
        }
        else if (m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI) {
            btnLogin.setText(R.string.sso);
            editPassword.setVisibility(View.GONE);
            editUsername.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            viewCustomerId.setVisibility(View.VISIBLE);
            textCustomerId.setVisibility(View.VISIBLE);
            btnSwitch.setVisibility(View.VISIBLE);
            viewKey.setVisibility(View.VISIBLE);
            textBrowser.setVisibility(View.VISIBLE);

            editCustomerId.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
            forgetPass.setVisibility(View.GONE);
        }
        else if (m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) {
            btnLogin.setText(R.string.log_in);
            editPassword.setVisibility(View.VISIBLE);
            editUsername.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            viewCustomerId.setVisibility(View.VISIBLE);
            textCustomerId.setVisibility(View.VISIBLE);
            btnSwitch.setVisibility(View.VISIBLE);
            viewKey.setVisibility(View.GONE);
            textBrowser.setVisibility(View.GONE);

            editCustomerId.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
            forgetPass.setVisibility(View.VISIBLE);
        }
    }

    void SetUIStyle(String customerId) {
        // An outer-auth user or an empty or null saved customer id starts in CUSTOMER_UI; a known
        // customer id goes straight to USERNAME_ONLY_UI. The mixed styles are reached only through
        // the server reply, the switch button or the intent.
        if (m_OuterAuth) {
            m_UIStyle = LoginUIStyle.CUSTOMER_UI;
        }
        else {
            if (customerId == null || customerId.isEmpty()) {
                m_UIStyle = LoginUIStyle.CUSTOMER_UI;
            } else {
                m_UIStyle = LoginUIStyle.USERNAME_ONLY_UI;
            }
        }
    }

    void ChangeSwitchBtnIcon(boolean theKey, boolean isGrey) {
        // theKey picks the key image over the pc image, and isGrey its grey variant shown while a
        // request is busy.
        if (theKey) {
            if (isGrey)
              btnSwitch.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_switch_key_grey, null));
            else
              btnSwitch.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_switch_key, null));
        }
        else {
            if (isGrey)
                btnSwitch.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_switch_pc_grey, null));
            else
                btnSwitch.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_switch_pc, null));
        }
    }

    void EnableBtn(boolean enabled) {
        // Enabling stops both buttons' loading state regardless of style and restores the coloured
        // switch icon in the mixed styles. Disabling starts loading only on the button visible for
        // the style, Continue in CUSTOMER_UI and Login otherwise, and greys the switch icon in the
        // mixed styles. Because the click handlers test isLoading, this loading state is what
        // blocks new attempts.
        if (enabled) {
            btnContinue.stopLoading();
            btnLogin.stopLoading();
            if (m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI)
                ChangeSwitchBtnIcon(false, false);
            else if (m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI)
                ChangeSwitchBtnIcon(true, false);
        }
        else {
            if (m_UIStyle == LoginUIStyle.CUSTOMER_UI)
                btnContinue.startLoading();
            else {
                btnLogin.startLoading();
                if (m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI)
                    ChangeSwitchBtnIcon(false, true);
                else if (m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI)
                    ChangeSwitchBtnIcon(true, true);
            }
        }
    }

    private void showBindingDlg(String username, String sn) {
        // The window is sized to 85 percent of the screen width, for example 918 pixels on a
        // 1080-pixel screen, before showing; the dialog is not shown while this activity is
        // finishing.
        final BindPromptDialog dlg = new BindPromptDialog(this, username);
        Window window = dlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            DisplayMetrics dm = getResources().getDisplayMetrics();

            layoutParams.width = (int) (dm.widthPixels * 0.85);

            window.setGravity(Gravity.CENTER);
            window.setAttributes(layoutParams);
        }
        if (!isFinishing()) {
            try {
                dlg.show();
            }
            catch (WindowManager.BadTokenException e) {
                LogUtil.e(getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }

        // The listener is attached after show but still fires on dismiss; when copyItem is set,
        // the user name and serial number are copied as two newline-terminated lines, for example
        // "u1\nS1\n".
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BindPromptDialog bpD = (BindPromptDialog) dialog;
                if (bpD.copyItem) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("Label", username + "\n" + sn + "\n");
                        clipboard.setPrimaryClip(clip);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10001 is the request code used for both OTP screens. A RESULT_OK reply carrying a
        // "content" extra clears the saved password and URL and the password field, then shows
        // that content as an error.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("content")) {
                    PreferenceUtil.clearPasswordAndUrl();
                    editPassword.setText("");
                    TopPromptUtil.showError(LoginActivity.this, data.getStringExtra("content"));
                }
            }
        }
    }
}
