/*
 * Shows the user agreement or the privacy policy in a WebView loaded from a fixed HTTPS host.
 * onCreate picks the page path from the type extra, configures the WebView, then posts the
 * request, adding a Chinese language parameter when the device locale is zh-CN; the toolbar's up
 * arrow closes the screen.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class PrivacyDetailActivity extends BaseActivity {

    private WebView webView;
    /**
     * Page path appended to the host; it is the policy page unless the type extra is exactly
     * "agreement".
     */
    private String lastUrl = "/policy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            if ("agreement".equals(type)) {
                lastUrl = "/user_agreement.html";
            } else {
                // Any other type, including a missing extra, selects the policy page.
                lastUrl = "/policy.html";
            }
        }

        webView = findViewById(R.id.webCtl);
        // These named JavaScript interfaces are removed from the WebView before JavaScript is
        // enabled below.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setSavePassword(false);
        webView.setWebChromeClient(new WebChromeClient());
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://").append("vendor.example").append(lastUrl);
        // For zh-CN the parameter is both appended to the URL and sent as the POST body; other
        // locales post an empty body to the bare URL.
        if ("zh".equals(language) && "CN".equals(country)) {
            String paraString = "?lang=zh";
            webView.postUrl(urlBuilder.append(paraString).toString(), paraString.getBytes());
        } else {
            webView.postUrl(urlBuilder.toString(), "".getBytes());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so nothing falls through to default handling; only home
        // closes the screen.
        return true;
    }

}
