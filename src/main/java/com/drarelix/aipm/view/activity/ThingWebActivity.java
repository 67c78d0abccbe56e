/*
 * Hosts a full-screen WebView for one task and closes itself once the page reports back through
 * the AndroidApp bridge. onCreate enables JavaScript and DOM storage, installs the bridge and then
 * loads getStartUrl(), which subclasses override to pick their page. loginGoogle stores the
 * signed-in account in the preferences and returns RESULT_OK. setWidgetDevice stores the widget's
 * device list and sends DevicePowerWidget an update. Both of them finish the activity.
 */
package com.drarelix.aipm.view.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarelix.aipm.R;
import com.drarelix.aipm.config.PreferenceConfig;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.util.Logging;
import com.drarelix.aipm.widget.DevicePowerWidget;

/**
 * Web screen opened for a single task; its page reports back through the "AndroidApp" bridge.
 * With url_event "google_login" it shows Google's sign-in for the given client_id, which returns
 * to the web login page.
 */
public class ThingWebActivity extends Activity {

    private static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";

    private WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        mWebview = findViewById(R.id.full_webview);

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps every navigation inside this WebView instead of handing
        // links to a browser.
        mWebview.setWebViewClient(new WebViewClient());
        // The bridge is added before loadUrl, so the first page already has window.AndroidApp.
        mWebview.addJavascriptInterface(new JavascriptManager(), "AndroidApp");

        mWebview.loadUrl(getStartUrl());
    }

    protected String getStartUrl() {
        // Calling equals on the literal copes with a missing extra: without url_event, the web
        // login page loads.
        if ("google_login".equals(getIntent().getStringExtra("url_event"))) {
            // Example: with client_id abc, the result is the Google endpoint followed by
            // ?client_id=abc&redirect_uri=(the encoded web login
            // URL)&response_type=code&scope=openid%20email%20profile.
            return Uri.parse(GOOGLE_AUTH_URL).buildUpon()
                    .appendQueryParameter("client_id", getIntent().getStringExtra("client_id"))
                    .appendQueryParameter("redirect_uri", ServerConfig.getWebLoginUrl())
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", "openid email profile")
                    .build().toString();
        }
        return ServerConfig.getWebLoginUrl();
    }

    /**
     * Its methods run on the WebView's JavaScript bridge thread, not on the main thread.
     */
    class JavascriptManager {

        // 구글 로그인 결과 저장
        @JavascriptInterface
        public void loginGoogle(String _id, String _token, String _email, String _name, String _site) {
            Logging.i("Check in loginGoogle : " + _id + ", " + _email + ", " + _name + ", " + _site);

            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_ID, _id);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_EMAIL, _email);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_NAME, _name);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_KEY_AUTHORIZATION, _token);
            // The site is stored with a _login suffix, so google becomes google_login.
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_KEY_Site, _site + "_login");

            // The activity that started this one for a result receives RESULT_OK before the screen
            // closes.
            setResult(RESULT_OK);
            finish();
        }

        // 위젯에 표시할 기기 저장 후 위젯 갱신
        @JavascriptInterface
        public void setWidgetDevice(String ids) {
            // The list is saved first, so it is already in the preferences when DevicePowerWidget
            // receives the update.
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_DEVICE_LIST, ids);

            // The intent is explicit, so the update broadcast reaches DevicePowerWidget itself.
            Intent intent = new Intent(ThingWebActivity.this, DevicePowerWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            sendBroadcast(intent);

            finish();
        }
    }
}
