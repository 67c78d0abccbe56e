/*
 * Runs the device-registration screen as a web page in a WebView and bridges it to the hosting
 * RegisterThingActivity in both directions. Page scripts call native code through the object
 * registered as "AndroidApp", which mostly forwards to the activity. Native code calls named page
 * functions by loading "javascript:" URLs posted to the WebView's UI thread, with string arguments
 * passed as escaped literals. The fragment also reads the connected Wi-Fi SSID and shows a dialog
 * for picking an access point, keeping the chosen names and password in fields that the activity
 * reads back through getters. Pop-up windows opened by the page are hosted in a second WebView
 * stacked in the same container.
 */
package com.drarelix.aipm.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drarelix.aipm.R;
import com.drarelix.aipm.adapter.WifiListAdapter;
import com.drarelix.aipm.config.PreferenceConfig;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.util.Logging;
import com.drarelix.aipm.view.LoadingDialog;
import com.drarelix.aipm.view.activity.RegisterThingActivity;

import org.json.JSONObject;

public class RegisterWebViewFragment extends Fragment {

    private static final String TAG = RegisterWebViewFragment.class.getSimpleName();

    private WebView mWebview;
    private WebView mWebviewPop;
    private FrameLayout mContainer;
    private Context mContext;

    /**
     * Set only in onResume, from the current SSID when it contains "DWD"; stays null until then.
     */
    private String selectedNetworkName;
    /**
     * Filled by the AP dialog's confirm button or setNetworkNameAp, and read back through
     * getNetworkNameAp.
     */
    private String selectedNetworkNameAp;
    /**
     * Written from three places: the AP dialog (cleared to ""), setNetworkPassword, and the page
     * through setWifiPassword.
     */
    private String selectedNetworkPassword;

    private RegisterThingActivity activity;

    private ServerConfig serverConfig;

    WifiManager wManager;
    WifiInfo wInfo;
    /**
     * Holds the first six characters given to setBSSID, used as the prefix of the id built in
     * getPwManagerDeviceID.
     */
    private String BSSID ;

    private String oldssid;
    private int selectedPosition;
    private WifiListAdapter adapter;
    private String[] ap_arr;
    private Dialog wifi_list_Dialog;
    private ListView wifi_list;
    private boolean runthread = false;

    LoadingDialog loadingDialog;

    /**
     * Kept for direct construction; the rest of the class reaches the activity through
     * getActivity() instead of this field.
     */
    public RegisterWebViewFragment(RegisterThingActivity activity) {
        this.activity = activity;
    }

    // the system re-creates a restored fragment through this one
    public RegisterWebViewFragment() {
    }

    /**
     * Returns null while the fragment is detached, so the callers below assume an attached
     * fragment.
     */
    private RegisterThingActivity getRegisterThingActivity() {
        return (RegisterThingActivity)getActivity();
    }

    // JS 문자열 리터럴로 이스케이프
    private static String jsString(String value) {
        // String.valueOf turns null into the text null before quoting, and quote adds surrounding
        // double quotes and escapes, so a"b becomes "a\"b" and the value cannot end the JS literal
        // early.
        return JSONObject.quote(String.valueOf(value));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_webview, container, false);

        mWebview = view.findViewById(R.id.full_webview);
        mContainer = view.findViewById(R.id.webview_frame);

        // Pop-up windows are allowed here and handled in UriChromeClient.onCreateWindow, which
        // hosts them in mContainer.
        WebSettings settings = mWebview.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        mWebview.setWebViewClient(new UriWebViewClient());
        mWebview.setWebChromeClient(new UriChromeClient());

        WebView.setWebContentsDebuggingEnabled(false);

        // Loading is asynchronous, so the bridge registered a few lines later is in place before
        // the page's scripts start calling it.
        mWebview.loadUrl(ServerConfig.getWebProductAddUrl());
        mContext = getRegisterThingActivity();

        mWebview.addJavascriptInterface(new JavascriptManager((RegisterThingActivity)mContext), "AndroidApp");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            float fontScale = getResources().getConfiguration().fontScale;
            // Scales page text with the system font scale so the web UI follows the user's font
            // size setting.
            mWebview.getSettings().setTextZoom(PreferenceConfig.getWebViewTextZoom(fontScale));
        }

        // The application context is used for the Wi-Fi service so the manager does not hold on to
        // the activity.
        wManager = (WifiManager) getRegisterThingActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wInfo = wManager.getConnectionInfo();

        return view;
    }

    /**
     * Gets the SSID without its surrounding quotes, for example "DWD-A123_abc123" in quotes
     * becomes DWD-A123_abc123, and gives "" when the system reports <unknown ssid>.
     */
    private String findSSIDForWifiInfo(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info.getSSID();
        if ("<unknown ssid>".equals(ssid)) {
            return "";
        }
        // The length check leaves a bare pair of quotes as it is rather than turning it into an
        // empty name.
        if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * On the step-three page this re-reads the connected network each time the user comes back,
     * for example from the system Wi-Fi settings opened by showWifiSetting.
     */
    public void onResume() {
        super.onResume();

        if (getRegisterThingActivity().getCurrentPage() == RegisterThingActivity.FRAGMENT_STEP_THREE) {
            String currentNetworkName = findSSIDForWifiInfo(wManager);
            Logging.i("Step3", currentNetworkName);
            // The current SSID is recorded even when it is not a device network, so the activity
            // always knows the last network seen.
            getRegisterThingActivity().setOldssid(currentNetworkName);
            if (currentNetworkName.contains("DWD")) {
                selectedNetworkName = currentNetworkName;
                setNetworkNameDevice(currentNetworkName);
            }
        }
    }

    /**
     * Keeps only the first six characters; a string shorter than six throws
     * StringIndexOutOfBoundsException.
     */
    public void setBSSID(String s){
        this.BSSID = s.substring(0,6);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The activity's refresh thread and TCP connection are stopped before super.onDestroy so
        // they do not outlive this screen.
        if (getRegisterThingActivity().isRunthread()) {
            getRegisterThingActivity().stoprefThread();
        }

        if (getRegisterThingActivity().getTcpManager().isAlive()) {
            getRegisterThingActivity().closeTcpManager();
        }
        super.onDestroy();
    }

    /**
     * Each setter and page call below posts its work to the WebView, so it can be called from
     * threads other than the UI thread, including the JavaScript bridge thread.
     */
    public void setNetworkNameDevice(final String networkName) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:setNetworkNameDevice(" + jsString(networkName) + ");");
            }
        });
    }

    public void setNetworkNameAp(final String networkName) {
        selectedNetworkNameAp = networkName;
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:setNetworkNameAp(" + jsString(networkName) + ");");
            }
        });
    }

    public void setNetworkPassword(final String password) {
        selectedNetworkPassword = password;
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:setNetworkPassword(" + jsString(password) + ");");
            }
        });
    }

    public void setSubMessage(final String message, final String count) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:setSubMessage(" + jsString(message) + ", " + jsString(count) + ");");
            }
        });
    }

    public void updateProgressBar(final String progress) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:updateProgressBar(" + jsString(progress) + ");");
            }
        });
    }

    public void nextPage() {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:nextPage();");
            }
        });
    }

    public void prevPage() {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:prevPage();");
            }
        });
    }

    /**
     * The number is wrapped in single quotes, so the page receives it as a string, for example
     * '3'.
     */
    public void showFailPage(int errorCode) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:showFailPage('" + errorCode + "');");
            }
        });
    }

    public void setTcpConnectResult(final boolean isConnected) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                // Sent as the string 'true' or 'false', not as a JS boolean.
                mWebview.loadUrl("javascript:setTcpConnectResult('" + String.valueOf(isConnected) + "');");
            }
        });
    }

    public void setQRScan(final String code) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:setQRScan(" + jsString(code) + ");");
            }
        });
    }

    public void setQRScanZb(final String code) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:setQRScanZb(" + jsString(code) + ");");
            }
        });
    }

    public void setQRScanGw(final String code) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:setQRScanGw(" + jsString(code) + ");");
            }
        });
    }

    public String getNetworkName() {
        return selectedNetworkName;
    }

    /**
     * Needs selectedNetworkName to be set first, normally by onResume. For DWD-AB123_a1b2c3 the
     * split on "_" yields a1b2c3, so the result is BSSID followed by a1b2c3; a name that fails the
     * pattern gives "".
     */
    public String getPwManagerDeviceID() {
        String PwManagerDeviceID = "";
        if (selectedNetworkName.matches("^DWD-[A-Z]{1,2}[0-9]{3}_[a-f0-9]{6}$")){
            String[] strSplit = selectedNetworkName.split("_");
            PwManagerDeviceID = BSSID + strSplit[1];
            Logging.i("Check Result : " + selectedNetworkName + " : true");
            Logging.i("Step32", PwManagerDeviceID);
        } else {
            Logging.i("Check Result : " + selectedNetworkName + " : false");
        }
        return PwManagerDeviceID;
    }

    /**
     * Builds a new dialog on each call over the given entries, where the part of each entry before
     * the first ":" is taken as the AP name.
     */
    public void wifi_list_Dialog(String[] aplist) {
        ap_arr = aplist;

        wifi_list_Dialog = new Dialog(getRegisterThingActivity());
        // 타이틀 바 없이 표시
        wifi_list_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifi_list_Dialog.setContentView(R.layout.dialog_register_step_two);
        wifi_list_Dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        wifi_list = wifi_list_Dialog.findViewById(R.id.network_listview);
        LayoutInflater inflater = (LayoutInflater) getRegisterThingActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerLayout = inflater.inflate(R.layout.gateway_footer_layout, wifi_list, false);
        wifi_list.addFooterView(footerLayout);
        adapter = new WifiListAdapter(wifi_list_Dialog.getContext(), ap_arr);

        wifi_list.setAdapter(adapter);

        Button research_button = wifi_list_Dialog.findViewById(R.id.select_network_research_button);
        // The button keeps its space in the layout but cannot be seen or tapped.
        research_button.setVisibility(View.INVISIBLE);
        Button confirm_button = wifi_list_Dialog.findViewById(R.id.select_network_confirm_button);

        // The button is invisible, so this listener cannot be triggered by a tap.
        research_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRegisterThingActivity().setCallApscan(false);
            }
        });

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter tracks the tapped row through setPosition_item; a negative value
                // means no row was chosen, and confirm then only closes the dialog.
                final int pos = adapter.getPosition_item();

                if (pos < 0) {
                    wifi_list_Dialog.dismiss();
                } else {

                    try {
                        Logging.i("Check Dialog selected " + ap_arr.length + " : " + pos + " : " +ap_arr[pos]);
                        String[] apname_arr = ap_arr[pos].split(":");
                        // AP 이름과 비밀번호를 Web 에 넘기기
                        selectedNetworkNameAp = apname_arr[0];
                        selectedNetworkPassword = "";
                        // The name and an empty password go both to the fields and to the page, so
                        // a password typed earlier for another AP is cleared.
                        setNetworkNameAp(selectedNetworkNameAp);
                        setNetworkPassword("");
                        wifi_list_Dialog.dismiss();
                        // Clearing the reference makes the next setList build a new dialog.
                        wifi_list_Dialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        wifi_list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning false leaves the Back key unconsumed, so the normal back handling
                // still runs after the loading indicator is hidden.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getRegisterThingActivity().hideloading();
                }
                return false;
            }
        });
        wifi_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Logging.i("onItemClick_Main", "onItemClick: " + position);
                try {
                    adapter.notifyDataSetChanged();
                    adapter.setPosition_item(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        wifi_list_Dialog.show();
    }

    /**
     * Reloads the AP list from the activity. If the dialog is showing, its adapter is notified;
     * otherwise, including after it was dismissed or cleared, a new dialog is built.
     */
    public void setList() {
        if(wifi_list_Dialog!=null && wifi_list_Dialog.isShowing()) {
            ap_arr = getRegisterThingActivity().getAplistArr();
            adapter.notifyDataSetChanged();
        }
        else if(wifi_list_Dialog==null || wifi_list_Dialog.isShowing()== false){
            ap_arr = getRegisterThingActivity().getAplistArr();
            wifi_list_Dialog(ap_arr);
        }
    }

    public String getNetworkNameAp() {
        return selectedNetworkNameAp;
    }

    public String getNetworkPassword() {
        return selectedNetworkPassword;
    }

    public WebView getWebView() {
        return mWebview;
    }

    /**
     * Hosts windows opened by the page in a second WebView stacked on top in mContainer instead of
     * replacing the main page.
     */
    class UriChromeClient extends WebChromeClient{

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (loadingDialog == null) loadingDialog = new LoadingDialog(getRegisterThingActivity());

            mWebviewPop = new WebView(mContext);
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);

            mWebviewPop.setWebViewClient(new UriWebViewClient());
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setSavePassword(false);
            mWebviewPop.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebviewPop.getSettings().setSupportMultipleWindows(true);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                float fontScale = getResources().getConfiguration().fontScale;
                mWebviewPop.getSettings().setTextZoom(PreferenceConfig.getWebViewTextZoom(fontScale));
            }

            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The pop-up's own close handler removes it from the container, because closing the
            // pop-up reaches this client, not the outer onCloseWindow.
            mWebviewPop.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onCloseWindow(WebView window) {
                    Log.d("===> mWebviewPop", "onCloseWindow");
                    if (loadingDialog != null) loadingDialog.hide();
                    mContainer.removeView(window);
                    mWebviewPop = null;
                }
            });

            // Added to the container before the transport hands it over, so the opened page
            // renders on top of the main WebView right away.
            mContainer.addView(mWebviewPop);

            // 새로운 페이지를 옵니다.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            // The transport passes the new WebView back to the page that asked for the window.
            // sendToTarget finishes that request, and returning true reports that a window was
            // created.
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.d("onCloseWindow", "called");
        }
    }

    /**
     * Shared by the main WebView and the pop-up, so links in either follow the same host rule.
     */
    private class UriWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keeps a URL in the WebView only when its host equals the host of
            // ServerConfig.web_login_host; a URL with no host, or any other host, goes to an
            // external ACTION_VIEW intent and returns true.
            Uri uri = Uri.parse(url);

            String whiteListHost = ServerConfig.web_login_host;

            String host1 = uri.getHost();
            String host2 = Uri.parse(whiteListHost).getHost();
            if (host1 != null && host1.equals(host2)) {
                // Same-host URLs containing productAdd are also sent to an external viewer, yet
                // the method still returns false, so the WebView loads them as well.
                if (url.indexOf("productAdd") != -1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                // Any navigation to the allowed host closes an open pop-up, so control returns to
                // the main page.
                if(mWebviewPop != null){
                    mWebviewPop.setVisibility(View.GONE);
                    mContainer.removeView(mWebviewPop);
                    mWebviewPop = null;
                }

                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("======> ", url);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
        }
    }

    /**
     * Its methods are called by page scripts on the WebView's bridge thread, not the UI thread,
     * which is why showApList posts its toast through runOnUiThread.
     */
    class JavascriptManager {
        private Context mContext;

        JavascriptManager(Context context) {
            this.mContext = context;
        }
        @JavascriptInterface
        public void nextPage(final String code) {
            // The page must pass a decimal integer string; anything else throws
            // NumberFormatException.
            getRegisterThingActivity().nextPage(Integer.parseInt(code));
        }
        @JavascriptInterface
        public void prevPage(final String code) {
            getRegisterThingActivity().prevPage(Integer.parseInt(code));
        }
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public void selectDeviceId(String id){
            getRegisterThingActivity().setProduct_Id(id);
        }
        @JavascriptInterface
        public void selectHubDeviceId(String id){
            getRegisterThingActivity().setHub_device_id(id);
        }
        @JavascriptInterface
        public void setNetworkPowermanagerMac(String mac){
            getRegisterThingActivity().setPwManagerDeviceID(mac);
        }
        @JavascriptInterface
        public void setNbiotMac(String mac){getRegisterThingActivity().setNbIotDeviceID(mac);}
        /**
         * Only the field is set; unlike setNetworkPassword, nothing is sent back to the page.
         */
        @JavascriptInterface
        public void setWifiPassword(String password){selectedNetworkPassword = password;}
        @JavascriptInterface
        public void showWifiSetting() {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK is set here and the softap state is marked 1 before the user
            // leaves, and onResume re-reads the SSID when they return.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getRegisterThingActivity().setSoftap(1);
        }
        @JavascriptInterface
        public void showApList() {
            // Starts the scan only while the activity reports a TCP connection to the device;
            // otherwise the user is asked to retry later.
            if(getRegisterThingActivity().getTcpStatus() == true){
                getRegisterThingActivity().startScan();
                getRegisterThingActivity().setSoftap(3);
            }else{
                getRegisterThingActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getRegisterThingActivity(), "기기와 연결중입니다 잠시 후 시도해주세요.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        @JavascriptInterface
        public void regComplete(){
            // Ends the activity with RESULT_OK; regFail below does exactly the same.
            getRegisterThingActivity().setResult(Activity.RESULT_OK);
            getRegisterThingActivity().finish();
        }
        @JavascriptInterface
        public void regFail(){
            getRegisterThingActivity().setResult(Activity.RESULT_OK);
            getRegisterThingActivity().finish();
        }
        @JavascriptInterface
        public void qrScanNbiot() { getRegisterThingActivity().qrCodeScannerRun(); }
        @JavascriptInterface
        public void setDeviceListJson(final String jsonString) {
            getRegisterThingActivity().setDeviceListJson(jsonString);
        }
    }
}
