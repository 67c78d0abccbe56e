/*
 * Runs the device registration screen as a state machine. Page changes from the single
 * RegisterWebViewFragment arrive through nextPage and prevPage, which set product_code,
 * REGISTER_WORKING_TYPE and the softap state. Once registration starts, a worker thread chosen by
 * that type ticks once a second and posts each tick to the UI thread, where a switch on softap
 * drives the next step. Replies from the device's soft-AP socket arrive through the TcpManager
 * callbacks, and replies from the registration server through the PwmcDataManager callbacks; both
 * move softap forward, set flags the worker polls, or call redirectFailPage. The worker, the
 * delayed handlers and the callbacks all share the activity's mutable fields, so initializeView
 * has to reset them before each new attempt.
 */
package com.drarelix.aipm.view.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.drarelix.aipm.R;
import com.drarelix.aipm.config.PreferenceConfig;
import com.drarelix.aipm.config.PwmcDataConfig;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.config.TcpConfig;
import com.drarelix.aipm.control.PwmcDataManager;
import com.drarelix.aipm.control.TcpManager;
import com.drarelix.aipm.dto.ResultData;
import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.util.Logging;
import com.drarelix.aipm.view.LoadingDialog;
import com.drarelix.aipm.view.fragment.RegisterWebViewFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Passes itself to TcpManager and PwmcDataManager as the listener, so onTcpResponseReceiver,
 * onTcpFailReceiver and the two onPwmcData callbacks below are where socket and server replies
 * land.
 */
public final class RegisterThingActivity extends AppCompatActivity implements TcpManager.OnTcpCallBackListener, PwmcDataManager.OnPwmcDataCallback {

    /**
     * Fragment step
     */
    //수동
    public static final int FRAGMENT_STEP_ONE = 1;
    public static final int FRAGMENT_STEP_TWO = 2;
    public static final int FRAGMENT_STEP_THREE = 3;
    public static final int FRAGMENT_STEP_FOUR = 4;

    //네트워크파워미니
    public static final int FRAGMENT_STEP_ONE_NET = 11;
    public static final int FRAGMENT_STEP_TWO_NET = 12;
    public static final int FRAGMENT_STEP_THREE_NET = 13;

    //NB
    public static final int FRAGMENT_STEP_ONE_NB = 21;
    public static final int FRAGMENT_STEP_TWO_NB = 22;
    public static final int FRAGMENT_STEP_THREE_NB = 23;

    //ZB
    public static final int FRAGMENT_STEP_ONE_ZB = 31;
    public static final int FRAGMENT_STEP_TWO_ZB = 32;
    public static final int FRAGMENT_STEP_THREE_ZB = 33;
    public static final int FRAGMENT_STEP_FOUR_ZB = 34;


    //공통
    public static final int FRAGMENT_STEP_TRY_REGISTER = 5;
    /**
     * Shared steps reached from every flow: nextPage starts the matching worker on
     * FRAGMENT_STEP_TRY_REGISTER, and changeRegisterThingSuccess moves currentPage to
     * FRAGMENT_STEP_RESULT_COMPLETE.
     */
    public static final int FRAGMENT_STEP_RESULT_COMPLETE = 6;
    public static final int FRAGMENT_STEP_RESULT_FAILURE = 7;
    public static final int FRAGMENT_STEP_RESULT_REGISTER = 8;

    /**
     * Static and mutable, so the value outlives a single activity instance. initializeView and
     * prevPage back to FRAGMENT_STEP_ONE reset it to REGISTER_WORKING_TYPE_NONE, and the
     * FRAGMENT_STEP_THREE_* pages set it. FRAGMENT_STEP_TRY_REGISTER in nextPage uses it to choose
     * which worker to start, with NONE meaning the soft-AP flow.
     */
    public static int REGISTER_WORKING_TYPE = 100;
    public static final int REGISTER_WORKING_TYPE_NONE = 100;
    public static final int REGISTER_WORKING_TYPE_NORMAL = 101;
    public static final int REGISTER_WORKING_TYPE_NB = 102;
    public static final int REGISTER_WORKING_TYPE_NET = 103;
    public static final int REGISTER_WORKING_TYPE_ZB = 104;
    public static final int REGISTER_WORKING_TYPE_ZW = 105;
    /**
     * Package name that checkOllehWiFiApp looks for among the installed packages to decide whether
     * the Wi-Fi setting dialog is shown.
     */
    private static final String OLLEH_WIFI_PACKAGE_NAME = "com.kt.wificm";

    private static final String TAG = "RegisterThingActivity";

    // Local
    private Fragment currentFragment;
    /**
     * Last step number passed to nextPage or prevPage. onBackPressed and the QR branches of
     * onActivityResult read it to know which page is showing.
     */
    private int currentPage;
    private String select_product_id, networkName, networkPassword, powerManagerDeviceId, nbDeviceId;
    private String deviceID;
    /**
     * AP name read from the fragment at FRAGMENT_STEP_FOUR. The soft-AP worker tests the phone's
     * current SSID against it with contains to tell whether the phone is still joined to the
     * device.
     */
    private String product_ssid;
    /**
     * State of the running worker, read once per tick by its switch. In the soft-AP flow it climbs
     * from 0 to 9, and 20 means the failure dialog of checkAPConnection is up. The NET, NB, ZB and
     * ZW workers use 0, 1, 2 and 9. Handlers, dialogs and server callbacks also write it, so any
     * new value must be handled by the switch of the worker that is running.
     */
    private int softap = 0;
    /**
     * Set true by every worker constructor and cleared only on the success and timeout paths;
     * stoprefThread does not clear it.
     */
    private boolean runthread = false;
    /**
     * One-shot flag for the first registration-check tick: that tick resets threadcount and sends
     * checkRegSuccess, and later ticks poll on a modulo of threadcount.
     */
    private boolean sendControlCheck = false;
    /**
     * Reused one-shot flag. In the soft-AP worker it means the router dialog was already shown; in
     * the other workers it means the initial server request was already sent.
     */
    private boolean STApass = false;
    /**
     * Set when a registration check fails with NOT REGISTERED. If regi34case2 is still false at
     * the state-8 timeout, the soft-AP worker adds an extra error toast.
     */
    private boolean regi34case1 = false;
    /**
     * Set when a registration-check reply carries a non-empty status list, which suppresses the
     * extra toast tied to regi34case1.
     */
    private boolean regi34case2 = false;

    /**
     * Collects socket chunks that carry no device ID, until a chunk ending in a closing brace
     * completes the AP list.
     */
    private String resultMessage = "";

    /**
     * Progress value sent to the fragment. It is 0 until the first device OK or the
     * mSendInfoHandler timer, 2 after that, and 3 once the connect-AP step is reached.
     * onTcpResponseReceiver acts on OK replies only while it is 0.
     */
    private int registerProcess = 0;
    private boolean hasOllehWiFiApp = false;
    private Dialog wiFiSettingDialog;

    private boolean isFinish = false;
    /**
     * Ensures callconnectap is sent only once per attempt while the soft-AP worker sits in state
     * 5.
     */
    private boolean callconnectAP = false;
    /**
     * SSID the phone was on at FRAGMENT_STEP_TWO; state 1 of the soft-AP worker waits until the
     * current SSID differs from it.
     */
    private String oldssid;

    /**
     * Static reference to the latest instance, also used as the LoadingDialog context.
     */
    public static Context mcontext;
    /**
     * Current worker. Every startrefThread* method replaces it and stoprefThread signals it, so
     * only the most recently started worker can be stopped through this field.
     */
    IotThread softapThread;
    /**
     * True while a phone-side Wi-Fi scan is pending. The socket AP-list parser in
     * onTcpResponseReceiver runs only while it is false, so the device's own scan list is used
     * only when the phone scan could not start.
     */
    private boolean checkScanRun = false;

    private String uuidStr;
    WifiInfo wInfo;
    WifiManager wManager;
    WifiManager wifiM = null;
    /**
     * True from the SUCCESS_CONNECT socket reply until a failure callback or an err_code of 0 to
     * 3. Soft-AP states 2 to 5 check it before touching the socket.
     */
    private boolean tcp_connect_status = false;
    /**
     * Gate for success: state 9 finishes only when it is true in the soft-AP and NET workers. It
     * is set by a positive registration check or when a pairing dialog opens, and the ZB worker
     * opens its pairing dialog only while it is false.
     */
    private boolean isOkCall = false;
    /**
     * Tick counter of the worker, incremented at the start of each posted tick and reset by many
     * states. The timeouts compare against it, so at one tick per second a limit of 120 is about
     * two minutes.
     */
    private int threadcount = 0;
    /**
     * When true, redirectFailPage restarts the whole screen through initializeView instead of
     * showing the failure page.
     */
    private boolean isCancel = false;
    /**
     * Set once the soft-AP worker reaches state 3 with the socket connected; setCallApscan lets
     * callers clear it.
     */
    private boolean isCallApscan = false;
    /**
     * One-shot flag. In soft-AP state 4 it marks the device info as sent and arms the 31-tick
     * timeout; in the NET flow showNetSetDialog sets it so the dialog opens only once.
     */
    private boolean isSendMessage = false;
    /**
     * Counts failed or empty registration checks; the value is passed to the fragment with sub
     * messages 432 and 433.
     */
    private int checkRegiCount = 0;


    /**
     * Kept as strings because they go straight into the server and socket requests. An empty
     * latitude makes state 0 of each worker request location updates.
     */
    private String latitude;
    private String longitude;
    /**
     * Sent with every inclusion check. It becomes "1" after a PAIRING reply, which makes the ZB
     * worker open its pairing dialog.
     */
    private String zigbee_register_status = "0";

    LocationManager mLM;
    /**
     * Comma-separated list of enabled location providers, read in onCreate; it may be null, which
     * the code checks before use.
     */
    private String gps_check;


    /**
     * Takes the first fix from either provider, stores it as strings and unregisters itself. The
     * same listener is registered for both providers, so removeUpdates stops both after a single
     * fix.
     */
    public final LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // Same permission test as registerLocationUpdates: the update is ignored only when
            // neither fine nor coarse location is granted.
            if (ActivityCompat.checkSelfPermission(RegisterThingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(RegisterThingActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Both branches store the fix the same way; they differ only in the log text.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                double gps_longitude1 = location.getLongitude();
                double gps_latitude1 = location.getLatitude();

                longitude = String.valueOf(location.getLongitude());
                latitude = String.valueOf(location.getLatitude());

                Logging.i("FRAGMENT_STEP_TWO", "gps: " + gps_longitude1 + "");
                Logging.i("FRAGMENT_STEP_TWO", "gps: " + gps_latitude1 + "");
                mLM.removeUpdates(mLocationListener);


            } else {

                double gps_longitude1 = location.getLongitude();
                double gps_latitude1 = location.getLatitude();

                Logging.i("FRAGMENT_STEP_TWO", "Network_gps: " + gps_longitude1 + "");
                Logging.i("FRAGMENT_STEP_TWO", "Network_gps: " + gps_latitude1 + "");
                longitude = String.valueOf(location.getLongitude());
                latitude = String.valueOf(location.getLatitude());
                mLM.removeUpdates(mLocationListener);

            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };


    //Loading Dialog
    private LoadingDialog loadingDialog;
    /**
     * Recreated by initializeView for every attempt after the previous one is closed. The soft-AP
     * worker starts it in state 2 and closes it in state 6.
     */
    private TcpManager tcpManager;
    private Dialog GpsSettingDialog;
    private Dialog WifiSettingDialog;
    private Dialog networkRegDialog;
    /**
     * Shared by makeZigbeeDevicePairing and makeZwaveDevicePairing, so a SUCCESS inclusion-check
     * reply can dismiss whichever pairing dialog is open.
     */
    private Dialog ShowZigbeePairing;
    private PwmcDataManager pwmcDataManager;
    private String product_code;
    /**
     * AP names parsed from the device's socket scan reply; the fragment reads them through
     * getAplistArr.
     */
    private String[] aplistArr;

    private String userid, ssoToken, hub_device_id;
    private Vector accessPoints;
    /**
     * Product table parsed by setDeviceListJson. Keys are product IDs, and each value is an array
     * of objects with product_ssid and product_code, read at FRAGMENT_STEP_FOUR.
     */
    private JsonObject devicesDic;
    private IntentIntegrator qrScan;

    /**
     * Hides the loading dialog when a delayed message fires, so callApscan and getMacbyTestMode
     * never leave it on screen longer than their timeouts. removeMessages drops any other pending
     * timeout, so one firing ends them all.
     */
    private final Handler mLoadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (loadingDialog != null && loadingDialog.isLoading()) {
                    loadingDialog.hide();
                }
                mLoadingHandler.removeMessages(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fallback after the device info is sent: sendInfoMessage is followed by a 3 s delayed
     * message. If no OK reply has moved softap past 4 by then, this handler makes the same move to
     * state 5 and progress 2 itself.
     */
    private final Handler mSendInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                mSendInfoHandler.removeMessages(0);
                // State 20 means checkAPConnection has already failed the attempt, so a late timer
                // must not resume the flow.
                if (getSoftap() == 20) {
                    return;
                }
                if (getSoftap() == 4) {
                    setSoftap(5);
                    registerProcess = 2;
                    updateProgressBar(registerProcess);
                    setSubMessage(42, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Posted on every tick while softap is 5. The first message to fire after its 2 s delay moves
     * the worker to state 6 with progress 3, whether or not connect-AP was sent.
     */
    private final Handler mConnectApHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                mSendInfoHandler.removeMessages(0);
                if (getSoftap() == 20) {
                    return;
                }
                if (getSoftap() == 5) {
                    setSoftap(6);
                    registerProcess = 3;
                    updateProgressBar(registerProcess);
                    setSubMessage(431, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Order matters here. initializeView resets hasOllehWiFiApp, so checkOllehWiFiApp must run
     * after it. The saved coordinates are loaded last, yet still before the worker's first tick,
     * because that tick is posted to this same UI thread and runs only after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the whole registration, which includes waits of a minute or
        // more.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_capture);

        mcontext = this;


        pwmcDataManager = new PwmcDataManager(this);

        userid = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_ID, "");
        ssoToken = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_KEY_AUTHORIZATION, "");
        uuidStr = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_TERMINAL_ID, "");

        Logging.i("uuidStr", uuidStr);

        regi34case1 = false;
        regi34case2 = false;
        checkRegiCount = 0;
        // permitAll turns off every StrictMode check for this thread, so network calls made on the
        // UI thread, such as those inside the runOnUiThread blocks below, do not trigger the
        // main-thread network check.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(mcontext);
        }

        wManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        initializeView();


        // 올레 wi-fi 알리미 패키지 설치 확인, wi-fi 설정 안내 dialog 표시
        checkOllehWiFiApp();
        // Shows the dialog only if the package was found and the UI language is Korean.
        showOllehWifiSettingDialog();

        // The location-settings dialog is offered only when the provider list lacks either gps or
        // network and the stored PERMISSION_LOCATION preference is true. A null list skips the
        // check entirely.
        gps_check = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        Logging.i("gps", gps_check);
        if (gps_check != null) {
            if (!gps_check.contains("gps") || !gps_check.contains("network")) {
                boolean gps_chk = PreferencesManager.getInstance().getBoolean(PreferenceConfig.PERMISSION_LOCATION, false);

                if (gps_chk) {
                    chkGpsService();
                }
            }
        }

        // Seeds the coordinates from preferences. When these are empty, state 0 of the worker asks
        // LocationManager for a fresh fix.
        latitude = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_LATITUDE, "");
        longitude = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_LONGITUDE, "");


    }

    /**
     * Opened by state 1 of the NET worker; the title and text depend on product_code. Confirming
     * resets threadcount and moves that worker to state 2, where it starts polling the server.
     */
    public void showNetSetDialog() {


        networkRegDialog = new Dialog(this);
        networkRegDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        networkRegDialog.setContentView(R.layout.popup_common);
        networkRegDialog.setCancelable(false);

        networkRegDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv_title = networkRegDialog.findViewById(R.id.popup_common_title);
        TextView tv_content = networkRegDialog.findViewById(R.id.popup_common_content);
        RelativeLayout rl_button = networkRegDialog.findViewById(R.id.popup_common_cancel_btn_layout);
        if (product_code.equals(ServerConfig.zb_gw)) {
            tv_title.setText("Zigbee Gateway 등록 안내");
            tv_content.setText("게이트웨이를 연결해주세요");
        } else if (product_code.equals(ServerConfig.grib_zw)) {
            tv_title.setText("Girb Z-Wave Gateway 등록 안내");
            tv_content.setText("게이트웨이를 연결해주세요");
        } else {
            tv_title.setText("네트워크 파워매니저 등록 안내");
            tv_content.setText("관리자 페이지에서 등록시작 버튼을 클릭해주세요.");
        }
        tv_content.setTextSize(18.2f);
        tv_content.setTextColor(Color.parseColor("#ff7800"));
        Button bt_confirm = networkRegDialog.findViewById(R.id.popup_common_confirm_btn);
        Button bt_cancel = networkRegDialog.findViewById(R.id.popup_common_cancel_btn);


        // Hides the cancel button layout so that only confirm is offered. The dialog is also
        // non-cancelable, so the NET worker stays in state 1 until confirm is pressed.
        rl_button.setVisibility(View.GONE);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                networkRegDialog.dismiss();
                threadcount = 0;
                setSoftap(2);


            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                networkRegDialog.dismiss();

            }
        });


        // Set before show, so the next state-1 tick of the NET worker does not open a second
        // dialog.
        isSendMessage = true;

        networkRegDialog.show();

    }

    /**
     * Resets the attempt. It stops the worker, closes and recreates the socket manager, and clears
     * every flow flag and counter. It then starts the soft-AP worker through nextPage(1) and puts
     * a fresh RegisterWebViewFragment in the container. Called from onCreate, when prevPage
     * reaches step 0, and from redirectFailPage when the attempt was cancelled.
     */
    public void initializeView() {

        Logging.i("Check runThread : " + isRunthread());
        REGISTER_WORKING_TYPE = REGISTER_WORKING_TYPE_NONE;
        if (isRunthread()) {
            stoprefThread();

        }
        if (tcpManager != null) {
            tcpManager.close();
            tcpManager = null;
        }
        // 값 초기화
        select_product_id = "";
        powerManagerDeviceId = "";
        networkName = "";
        networkPassword = "";
        deviceID = "";
        product_ssid = "";
        softap = 0;
        checkRegiCount = 0;
        regi34case1 = false;
        regi34case2 = false;
        runthread = false;
        sendControlCheck = false;
        STApass = false;
        resultMessage = "";
        oldssid = "";
        registerProcess = 0;
        hasOllehWiFiApp = false;
        isFinish = false;
        callconnectAP = false;
        tcp_connect_status = false;
        isOkCall = false;
        threadcount = 0;
        isCancel = false;
        isCallApscan = false;
        isSendMessage = false;
        zigbee_register_status = "0";

        // A new TcpManager for each attempt, since the previous one was closed above.
        tcpManager = new TcpManager(this, this);
        currentPage = 1;
        // Runs before the fragment exists. Step one only resets softap and starts the soft-AP
        // worker, and neither touches currentFragment.
        nextPage(currentPage);
        RegisterWebViewFragment registerWebViewFragment = new RegisterWebViewFragment(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.register_fragment_container, registerWebViewFragment);
        fragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss does not throw when called after onSaveInstanceState, which can
        // happen when redirectFailPage restarts the screen while the activity is in the
        // background.
        fragmentTransaction.commitAllowingStateLoss();
        // This is the only assignment of currentFragment, so the casts to RegisterWebViewFragment
        // throughout the class hold once initializeView has run.
        currentFragment = registerWebViewFragment;


    }

    /**
     * Stops the worker, closes the socket, drops location updates and unregisters the scan
     * receiver. The receiver may already be unregistered, which is why IllegalArgumentException is
     * caught.
     */
    @Override
    public void onDestroy() {
        if (isRunthread()) {
            stoprefThread();
        }
        if (getTcpManager().isAlive()) {
            closeTcpManager();
        }
        if (mLM != null) {
            mLM.removeUpdates(mLocationListener);
        }
        try {
            unregisterReceiver(mWifiScanReceiver);
        } catch (IllegalArgumentException e) {
            Logging.i("Unregister Exception", e.toString());
        }
        super.onDestroy();
    }


    /**
     * Returns the current SSID without quotes. It returns an empty string when fine location is
     * not granted or the SSID is reported as <unknown ssid>, and callers test SSIDs with contains.
     */
    private String findSSIDForWifiInfo(WifiManager wifiManager) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String ssid = wifiInfo.getSSID();

        if ("<unknown ssid>".equals(ssid)) {
            ssid = "";
        }
        // strip double-quotes
        if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            // For example, "\"Home\"" becomes Home; a value of exactly two quote characters is
            // left unchanged by the length test.
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }


    /**
     * Does nothing without fine or coarse location permission. Otherwise it asks the network
     * provider for updates every 1 s and GPS every 3 s, both with a 1 m minimum distance;
     * mLocationListener removes itself after the first fix. mLM must be set before this call.
     */
    private void registerLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mLocationListener);
        mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, mLocationListener);
    }

    /**
     * Offers to open the system location settings. The dialog is non-cancelable, so only its two
     * buttons close it.
     */
    private void chkGpsService() {

        String gps = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        Logging.i("gps dialog", gps);

        GpsSettingDialog = new Dialog(this);
        GpsSettingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GpsSettingDialog.setContentView(R.layout.popup_common);
        GpsSettingDialog.setCancelable(false);

        GpsSettingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv_title = GpsSettingDialog.findViewById(R.id.popup_common_title);
        TextView tv_content = GpsSettingDialog.findViewById(R.id.popup_common_content);
        tv_title.setText("위치 서비스 설정");
        tv_content.setText("무선 네트워크 사용, GPS 위성 사용을 모두 체크하셔야 정확한 위치 서비스가 가능합니다.\n위치 서비스 기능을 설정하시겠습니까?");
        Button bt_cancel = GpsSettingDialog.findViewById(R.id.popup_common_cancel_btn);
        Button bt_confirm = GpsSettingDialog.findViewById(R.id.popup_common_confirm_btn);

        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                GpsSettingDialog.dismiss();
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GpsSettingDialog.dismiss();
            }
        });

        GpsSettingDialog.show();
    }

    /**
     * 올레 wi-fi 설정하기
     */
    private void showOllehWifiSettingDialog() {

        // show if has package installed
        if (!hasOllehWiFiApp) {
            return;
        }

        // return if locale is not ko
        String locale = null;
        // If the locale lookup throws, the language is taken as ko, so the dialog is still shown.
        try {
            locale = RegisterThingActivity.this.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
            locale = "ko";
        }

        if (!"ko".equals(locale)) {
            return;
        }

        // set dialog
        wiFiSettingDialog = new Dialog(RegisterThingActivity.this);
        wiFiSettingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wiFiSettingDialog.setContentView(R.layout.popup_wifi_setting);
        wiFiSettingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv_third = wiFiSettingDialog.findViewById(R.id.popup_wifi_setting_third);
        // The third line comes from an HTML-formatted string resource.
        tv_third.setText(Html.fromHtml(getString(R.string.wifi_setting_3)));
        Button bt_confirm = wiFiSettingDialog.findViewById(R.id.popup_wifi_setting_confirm_btn);

        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wiFiSettingDialog.dismiss();
            }
        });

        // show dialog
        wiFiSettingDialog.show();
    }

    /**
     * 올레 wi-fi 알리미 앱 설치 확인
     */
    private void checkOllehWiFiApp() {
        // Scans every installed package name for OLLEH_WIFI_PACKAGE_NAME and stops at the first
        // match. It only ever sets the flag; initializeView is what clears it.
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++) {
            if (packageInfoList.get(i).packageName.equals(OLLEH_WIFI_PACKAGE_NAME)) {
                hasOllehWiFiApp = true;
                break;
            }
        }
    }

    /**
     * 등록성공 변경
     */
    public void changeRegisterThingSuccess() {
        // Only updates currentPage. The workers call it after stopping themselves and updating the
        // progress bar.
        currentPage = FRAGMENT_STEP_RESULT_COMPLETE;
    }

    /**
     * ap 스캔 요청
     */
    public void callApscan() {
        // Requests the device's own AP scan over the socket and shows the loading dialog.
        // mLoadingHandler hides the dialog after 20 s if no list arrives, and a parsed list in
        // onTcpResponseReceiver hides it sooner. startScan uses this as its fallback when the
        // phone cannot start a scan.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tcpManager.sendMessage(tcpManager.get_softap_apscan(getPwManagerDeviceID()));
                if (loadingDialog != null && !loadingDialog.isLoading()) {

                    loadingDialog.show();

                }
                mLoadingHandler.sendEmptyMessageDelayed(0, 20 * 1000);

            }
        });
    }

    /**
     * Sends the connect-AP command for the current device ID. State 5 of the soft-AP worker calls
     * it once, guarded by callconnectAP.
     */
    public void callconnectap() {
        tcpManager.sendMessage(tcpManager.get_softap_connectap(getPwManagerDeviceID()));
    }

    /**
     * 정보전송
     */
    public void sendInfoMessage() {

        // Builds deviceID from a fixed prefix, product_code and the device ID, joined by hyphens;
        // for example, product_code P1 and ID A1 give the prefix followed by -P1-A1.
        // checkRegSuccess, sendReportChange and sendSSidServer send this value later. The socket
        // payload also carries the server address, port and SSL flag, the router credentials read
        // at TRY_REGISTER, the user ID and the coordinates.
        deviceID = "DAWONDNS-" + product_code + "-" + getPwManagerDeviceID();
        tcpManager.sendMessage(tcpManager.get_softap_data(getPwManagerDeviceID(), ServerConfig.SEND_SERVER_ADDR, ServerConfig.SEND_SERVER_PORT, ServerConfig.SEND_SSL_SUPPORT, getNetworkName(), getNetworkPassword(), userid, ServerConfig.tcp_company, product_code, getlatitude(), getlongitude(), ServerConfig.tcp_topic));

    }

    /**
     * 서브 메시지 설정
     */
    public void setSubMessage(int msg, int count) {
        ((RegisterWebViewFragment) currentFragment).setSubMessage("" + msg, "" + count);
    }

    /**
     * 프로그래스바 업데이트
     */
    public void updateProgressBar(int progress) {
        ((RegisterWebViewFragment) currentFragment).updateProgressBar("" + progress);
    }


    /**
     * Server request that starts NET registration. Its CMD_REGISTER_DEVICE reply is handled in
     * onPwmcDataSuccessReceiver and moves softap to 1.
     */
    public void sendNetReg(String deviceId, String proCode, String lon, String lat) {

        pwmcDataManager.requestNetset(userid, ssoToken, uuidStr, deviceId, proCode, lon, lat);

    }

    /**
     * Same kind of request for NB devices, sent with the ID taken from the QR code.
     */
    public void sendNbiotSet(String deviceId, String proCode, String lon, String lat) {
        pwmcDataManager.requestNbiotset(userid, ssoToken, uuidStr, deviceId, proCode, lon, lat);
    }

    /**
     * Inclusion request for a hub. The ZB and ZW workers pass the hub ID, the protocol name and
     * powerManagerDeviceId as the node.
     */
    public void sendZbInclusion(String deviceId, String protocol, String nodeId, String lon, String lat) {
        pwmcDataManager.requestInclusion(userid, ssoToken, uuidStr, deviceId, protocol, nodeId, lon, lat);
    }

    /**
     * Lets the fragment step back first. It then leaves the activity with RESULT_CANCELED when
     * currentPage is the first step of the manual, NET or NB flow.
     */
    @Override
    public void onBackPressed() {
        ((RegisterWebViewFragment) currentFragment).prevPage();    // 이전 스텝으로
        Log.d("====> currentPage : ", "" + currentPage);
        if (currentPage == FRAGMENT_STEP_ONE || currentPage == FRAGMENT_STEP_ONE_NET || currentPage == FRAGMENT_STEP_ONE_NB) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * 다음 페이지
     */
    public void nextPage(int step) {
        // Records the step and runs the side effects of entering it; steps not listed only update
        // currentPage.
        currentPage = step;
        Log.d("nextPage ==> ", "" + currentPage);


        if (currentPage == FRAGMENT_STEP_ONE) {
            try {

                // Restarts the soft-AP worker in state 0. That state only fetches a location and
                // holds threadcount at 0, so the worker idles without timing out until a later
                // step changes softap.
                softap = 0;
                startrefThread();
            } catch (Exception e) {
                Logging.i(TAG, "Exception: " + e.getMessage());
            }

        } else if (currentPage == FRAGMENT_STEP_TWO) {

            // Saves the phone's current SSID before the user joins the device AP; state 1 waits
            // for the SSID to differ from this value.
            String ssidCurrent = findSSIDForWifiInfo(wManager);
            Logging.i("Step2", ssidCurrent);

            setOldssid(ssidCurrent);

        } else if (currentPage == FRAGMENT_STEP_THREE) {

            // Prefills the router name and password saved by the previous attempt, skipping empty
            // values.
            String ap_ssid = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_WIFI_SSID, "");
            String ap_pass = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_WIFI_PASS, "");

            if (!ap_ssid.equals("")) {
                ((RegisterWebViewFragment) currentFragment).setNetworkNameAp(ap_ssid);
            }
            if (!ap_pass.equals("")) {
                ((RegisterWebViewFragment) currentFragment).setNetworkPassword(ap_pass);
            }


        } else if (currentPage == FRAGMENT_STEP_FOUR) {
            try {
                // Reads the device ID and chosen AP name, then looks up product_code in
                // devicesDic. For example, if the array for select_product_id holds {product_ssid:
                // ABC, product_code: P1} and the AP name is ABC_12ab34, contains matches and
                // product_code becomes P1. With no match, or any parsing exception, product_code
                // keeps its previous value.
                powerManagerDeviceId = ((RegisterWebViewFragment) currentFragment).getPwManagerDeviceID();


                product_ssid = ((RegisterWebViewFragment) currentFragment).getNetworkName();
                Logging.i("Check SSID : " + product_ssid + " : " + oldssid);

                Logging.i(select_product_id);
                JsonArray jsonArray = devicesDic.getAsJsonArray(select_product_id);
                int len = jsonArray.size();
                for (int i = 0; i < len; i++) {
                    JsonObject job = jsonArray.get(i).getAsJsonObject();
                    String line_product_ssid = job.get("product_ssid").getAsString();
                    if (product_ssid.contains(line_product_ssid)) {

                        product_code = job.get("product_code").getAsString();
                        break;
                    }
                }
            } catch (Exception es) {

            }
        } else if (currentPage == FRAGMENT_STEP_TRY_REGISTER) {

            Logging.i("gps", gps_check);
            Logging.i("REGISTER_WORKING_TYPE", REGISTER_WORKING_TYPE);
            // Any non-soft-AP type starts from softap 0 with a fresh counter and progress 1; the
            // soft-AP case sets its own state in the last branch.
            if (REGISTER_WORKING_TYPE != REGISTER_WORKING_TYPE_NONE) {
                threadcount = 0;
                softap = 0;
                updateProgressBar(1);
            }
            if (REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_NET) {
                startrefThreadNet();

            } else if (REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_NB) {

                startrefThreadNb();

            } else if (REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_ZB) {

                startrefThreadZb();

            }

            else if (REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_ZW) {

                startrefThreadZw();

            }
            else {

                // Soft-AP flow: the worker started at step one is still ticking, so setting softap
                // to 4 below makes it send the device info on its next tick.
                networkName = ((RegisterWebViewFragment) currentFragment).getNetworkNameAp();
                networkPassword = ((RegisterWebViewFragment) currentFragment).getNetworkPassword();

                // Stored before the placeholder test below, so the values are saved even when that
                // test ends the step.
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_WIFI_SSID, networkName);
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_WIFI_PASS, networkPassword);

                // The placeholder text means no network was picked. softap is left unchanged and
                // the user stays on this step.
                if (networkName.equals(getResources().getString(R.string.please_select_network_name))) {
                    Toast.makeText(this, getString(R.string.validation_network_name_or_password_step_four), Toast.LENGTH_SHORT).show();
                    return;
                }

                // An open network gives an empty password rather than null in the info message.
                if (networkPassword == null) {
                    networkPassword = "";
                }

                softap = 4;
                threadcount = 0;
                updateProgressBar(1);
                setSubMessage(41, 0);
            }


        } else if (currentPage == FRAGMENT_STEP_THREE_NET) {
            // Switches to the NET flow. The idle soft-AP worker is signalled to stop, and
            // product_code is chosen by comparing against the product string resources; an ID
            // matching none of them keeps the previous product_code.
            REGISTER_WORKING_TYPE = REGISTER_WORKING_TYPE_NET;
            stoprefThread();
            if (select_product_id.equals(getString(R.string.netpmanagermini))) {

                product_code = ServerConfig.network_powermanager_mini;
            } else if (select_product_id.equals(getString(R.string.gribgw))) {
                product_code = ServerConfig.grib_zw;
            } else if (select_product_id.equals(getString(R.string.zbgw))) {
                product_code = ServerConfig.zb_gw;
            } else if (select_product_id.equals(getString(R.string.datacollector))) {
                product_code = ServerConfig.datacollector;
            }

        } else if (currentPage == FRAGMENT_STEP_THREE_NB) {
            REGISTER_WORKING_TYPE = REGISTER_WORKING_TYPE_NB;
            stoprefThread();
            // Unlike the NET branch, the NB branch compares against a literal product ID.
            if (select_product_id.equals("NBIoT-Product")) {

                product_code = ServerConfig.model_nb;

            }

        } else if (currentPage == FRAGMENT_STEP_THREE_ZB) {

            // REGISTER_WORKING_TYPE changes only when the ID equals one of the two literals.
            // Otherwise it keeps its current value, and TRY_REGISTER starts whatever worker that
            // value selects.
            stoprefThread();

            if (select_product_id.equals("Zigbee Product")) {

                product_code = ServerConfig.model_zb;
                REGISTER_WORKING_TYPE = REGISTER_WORKING_TYPE_ZB;

            }else if (select_product_id.equals("ZWave Product")) {

                product_code = ServerConfig.model_zw;
                REGISTER_WORKING_TYPE = REGISTER_WORKING_TYPE_ZW;

            }

        }

    }

    /**
     * 이전 페이지
     */
    public void prevPage(int step) {
        // Step 0 resets everything through initializeView. After that the switch still runs with
        // step 0 and takes the default branch.
        currentPage = step;
        Log.d("prevPage ==> ", "" + currentPage);

        if (currentPage == 0) {
            initializeView();
        }

        switch (currentPage) {
            // Back on the first page, the next TRY_REGISTER starts the soft-AP flow again unless a
            // type page is visited first.
            case FRAGMENT_STEP_ONE:
                REGISTER_WORKING_TYPE = REGISTER_WORKING_TYPE_NONE;
                break;
            case FRAGMENT_STEP_THREE:
                softap = 0;
                break;
            // Returning to the network page drops soft-AP progress and restores the saved
            // credentials into the fields that sendInfoMessage sends.
            case FRAGMENT_STEP_FOUR:
                softap = 0;
                networkName = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_WIFI_SSID, "");
                networkPassword = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_WIFI_PASS, "");
                break;
            // Leaving a NET, NB or ZB type page signals the running worker to stop.
            case FRAGMENT_STEP_THREE_NET:
            case FRAGMENT_STEP_THREE_NB:
            case FRAGMENT_STEP_THREE_ZB:
                stoprefThread();
                break;
            default:

                break;
        }
    }

    /**
     * 현재 페이지 상태 반환
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 제품선택
     *
     * @param select_id 선택한 제품 id
     */
    public void setProduct_Id(String select_id) {
        select_product_id = select_id;
    }

    /**
     * 연결된 네트워크명 반환
     */
    public String getNetworkName() {
        return networkName;
    }

    /**
     * 연결된 네트워크 비밀번호 반환
     */
    public String getNetworkPassword() {
        return networkPassword;
    }

    /**
     * 기기명(시리얼번호) 반환
     *
     * @return 기기명(시리얼번호)
     */
    public String getPwManagerDeviceID() {
        return powerManagerDeviceId;
    }

    public String getNbDeviceId() {
        return nbDeviceId;
    }

    public void setPwManagerDeviceID(String id) {
        powerManagerDeviceId = id;
    }


    public void setNbIotDeviceID(String id) {
        nbDeviceId = id;
    }

    /**
     * 장치에서 설정한 soft ssid
     */
    public String getSoftSSID() {
        return product_ssid;
    }


    public String getlongitude() {
        return longitude;
    }

    public String getlatitude() {
        return latitude;
    }

    /**
     * QR코드 스캔 시작
     */
    public void qrCodeScannerRun() {

        // Starts the ZXing scanner with its orientation locked. The result comes back through
        // onActivityResult, where the current page decides which QR format is accepted.
        qrScan = new IntentIntegrator(this);
        qrScan.setOrientationLocked(true);
//바코드 촬영시 보여지는 프롬프트의 메세지
        qrScan.setPrompt("장치의 QR코드를 카메라로 비춰주세요.");
        qrScan.initiateScan();

    }

    /**
     * 제품 리스트
     */
    public void setDeviceListJson(String json) {
        // Parses the whole product table in one call; the cast requires the JSON root to be an
        // object.
        devicesDic = (JsonObject) new JsonParser().parse(json);

    }

    private boolean checkGateWay(int ipAddress) {

        boolean isgateway = false;

        try {
            String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));

            if (ip.startsWith("192.168.")) {
                isgateway = true;
            }
        } catch (Exception e) {
        }

        return isgateway;
    }


    /**
     * Only RESULT_OK results are parsed as scanner output; every other result code goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (resultCode == RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result.getContents() == null) {
                Toast.makeText(this, "QR코드 스캔이 취소되었습니다.", Toast.LENGTH_LONG).show();
            } else {

                Toast.makeText(this, "QR코드가 스캔되었습니다. " + result.getContents(), Toast.LENGTH_LONG).show();


                // The accepted format depends on the page: 16 hex digits on the ZB device page, 12
                // hex digits on the NET page, and the NB serial pattern on any other page. A value
                // that fails its page's test falls through to the pattern-error toast.
                if (currentPage == FRAGMENT_STEP_FOUR_ZB) {

                    String zgb_result = result.getContents();

                    // "Z:" 접두어가 붙은 경우 16자리 값만 사용
                    if (zgb_result.length() > 17 && zgb_result.startsWith("Z:")) {
                        // With the prefix, characters 2 to 17 are kept; for example,
                        // Z:00124B0001ABCDEF becomes 00124B0001ABCDEF. Requiring a length above 17
                        // keeps substring(2, 18) in range, and anything after those 16 characters
                        // is dropped.
                        zgb_result = zgb_result.substring(2, 18);
                    }
                    if (zgb_result.matches("^[a-fA-F0-9]{16}$")) {
                        ((RegisterWebViewFragment) currentFragment).setQRScanZb(zgb_result);
                        return;
                    }

                } else if (currentPage == FRAGMENT_STEP_THREE_NET) {
                    //network
                    if (result.getContents().matches("^[a-fA-F0-9]{12}$")) {

                        ((RegisterWebViewFragment) currentFragment).setQRScanGw(result.getContents());
                        return;
                    }
                } else {

                    //nb
                    if (result.getContents().matches("^[0-9]{3}[eE]?-[a-fA-F0-9]{10}$")) {

                        // NB IDs are three digits, an optional e or E, a hyphen and ten hex
                        // digits, such as 123E-0a1b2c3d4e. The value is kept here because the NB
                        // worker sends it through getNbDeviceId.
                        nbDeviceId = result.getContents();

                        ((RegisterWebViewFragment) currentFragment).setQRScan(result.getContents());
                        return;
                    }
                }


                Toast.makeText(this, "QR코드 패턴 매칭오류", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * 테스트 모드가져오기
     */
    public void getMacbyTestMode() {

        // Asks the device over the socket to start test mode; its START_OK reply carries the MAC
        // that onTcpResponseReceiver passes to the fragment. The loading dialog is hidden by that
        // reply or after 10 s.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tcpManager.sendMessage(tcpManager.go_test_start());
                if (loadingDialog != null && !loadingDialog.isLoading()) {

                    loadingDialog.show();
                }

                mLoadingHandler.sendEmptyMessageDelayed(0, 1000 * 10);

            }
        });

    }

    /**
     * 소켓 종료
     */
    public void closeTcpManager() {
        // Closes without the isAlive check used at the other close sites.
        tcpManager.close();
    }

    /**
     * 로딩 종료
     */
    public void hideloading() {

        // Posts the hide to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isLoading()) {
                    loadingDialog.hide();
                }
            }
        });


    }

    // 소켓
    @Override
    public void onTcpResponseReceiver(final String result) {

        // Dispatches each socket reply by content, tested in this order: START_OK, the exact
        // SUCCESS_CONNECT text, replies containing the current device ID, and everything else,
        // which is treated as part of the AP list. Because of this order, a START_OK reply that
        // also contains the device ID is handled only as START_OK.
        Logging.i("onTcpResponseReceiver", result + "   " + isFinish);
        // While isFinish is true, every reply just closes the socket.
        if (isFinish) {
            tcpManager.close();
        } else {

            if (result.contains("START_OK")) {

                Logging.i("Check Full Message : " + result);
                // The MAC is the text after the first colon with # removed; for example,
                // START_OK:a1b2c3d4e5f6# yields a1b2c3d4e5f6. A reply with no colon splits into
                // one element, so index 1 throws.
                String macAddress = result.split(":")[1].replace("#", "");
                ((RegisterWebViewFragment) currentFragment).setBSSID(macAddress);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null && loadingDialog.isLoading()) {
                            loadingDialog.hide();
                        }
                    }
                });

            } else if (result.equals(TcpConfig.SUCCESS_CONNECT)) {

                Logging.i("onTcpResponseReceiver", "SUCCESS_CONNECT : " + getPwManagerDeviceID());
                // Marks the socket as up. This stops state 2 from starting it again and lets
                // states 3 to 5 proceed.
                tcp_connect_status = true;

                String ssid = findSSIDForWifiInfo(wManager);

                // For SSIDs containing that model string, a fixed BSSID prefix is used; for any
                // other SSID, the MAC is requested through test mode.
                if (ssid.contains("DWD-S110")) {
                    String macAddress = TcpConfig.B400WI_BSSID_FRONT;
                    ((RegisterWebViewFragment) currentFragment).setBSSID(macAddress);

                } else {
                    getMacbyTestMode();
                }
                ((RegisterWebViewFragment) currentFragment).setTcpConnectResult(tcp_connect_status);

                // Blocks the thread delivering this callback for one second before returning.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logging.i(e.getMessage());
                }

            } else if (!getPwManagerDeviceID().isEmpty() && result.contains(getPwManagerDeviceID())) {

                // Only the first OK while registerProcess is 0 advances to state 5. Once this
                // branch or mSendInfoHandler has set registerProcess to 2, later OK replies are
                // only logged.
                if (result.contains("OK")) {// 데이터 전송 완료

                    if (registerProcess == 0) {
                        Logging.i("OK", "softap : " + softap);

                        try {

                            // Waits 2 s on the callback thread before moving the worker on.
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setSoftap(5);
                        registerProcess = 2;
                        Logging.i("OK", "softap : " + softap);

                        updateProgressBar(registerProcess);
                        setSubMessage(42, 0);

                    } else if (registerProcess == 2) {
                        Logging.i("OK", "softap : " + softap + ", registerProcess : " + registerProcess);
                    }

                } else if (result.contains("err_code")) {

                    Logging.i("error : " + result);

                    try {
                        // The reply is read as a flat JSON map of strings. A reply that does not
                        // fit throws into the empty catch, and the attempt keeps running.
                        Type type = new TypeToken<Map<String, String>>() {
                        }.getType();

                        Map<String, String> reply = new Gson().fromJson(result, type);
                        String errorcode = reply.get("err_code");

                        // Error codes 0 to 3 end the attempt: the socket flag is cleared, the
                        // worker is signalled to stop, and a live socket is closed.
                        if ("0".equals(errorcode) || "1".equals(errorcode) || "2".equals(errorcode) || "3".equals(errorcode)) {

                            tcp_connect_status = false;
                            stoprefThread();
                            if (tcpManager.isAlive()) {
                                tcpManager.close();
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            } else {
                // Chunks without the device ID are concatenated, because the AP list can arrive
                // across several replies.
                resultMessage = resultMessage + result;
                Logging.i("SCAN_AP_LIST", "SUCCESS_SCAN : " + resultMessage);
                // The list is parsed only in soft-AP state 3, while no phone-side scan is pending,
                // and only once the text ends with a closing brace.
                if (3 == softap && !checkScanRun && resultMessage.endsWith("}")) {


                    // Strips the last two characters, the first 17 characters and every double
                    // quote, then splits on commas into aplistArr.
                    resultMessage = resultMessage.substring(0, resultMessage.length() - 2);
                    resultMessage = resultMessage.substring(17);
                    resultMessage = resultMessage.replaceAll("\"", "");
                    Logging.i("SCAN_AP_LIST", "RESULT : " + resultMessage);
                    aplistArr = resultMessage.split(",");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((RegisterWebViewFragment) currentFragment).setList();

                            if (loadingDialog != null && loadingDialog.isLoading()) {
                                loadingDialog.hide();
                            }
                        }
                    });
                    // Cleared so that the next scan reply starts from empty.
                    resultMessage = "";
                }
            }
        }
    }

    /**
     * 소켓 에러
     */
    @Override
    public void onTcpFailReceiver(final String result) {

        // Every failure clears tcp_connect_status, which lets soft-AP state 2 start the socket
        // again on a later tick. A live socket is closed in every case except a
        // FAIL_CODE_DISCONNECT or FAIL_CODE_CONNECT result whose text is not 0 to 3.
        Logging.i("onTcpFailReceiver", result);
        if (result.equals(TcpConfig.FAIL_CODE_DISCONNECT) || result.equals(TcpConfig.FAIL_CODE_CONNECT)) {

            if ("0".equals(result) || "1".equals(result) || "2".equals(result) || "3".equals(result)) {
                tcp_connect_status = false;
                if (tcpManager.isAlive()) {
                    tcpManager.close();
                }
            } else {
                tcp_connect_status = false;
            }
        } else {
            tcp_connect_status = false;
            if (tcpManager.isAlive()) {
                tcpManager.close();
            }
        }
    }

    // API

    @Override
    public void onPwmcDataFailReceiver(final String resultCode, final String command, final String msg) {
        // Turns server failures into either a failure page or a retry hint. Unmatched failures are
        // ignored, and the worker keeps polling until its own timeout.
        Logging.i("RegisterThing.onPwmcDataFailReceiver(): loading end: " + resultCode + " : " + command);


        // Because of the else-if chain, a REGSUCCESS failure with code FAIL_REQUEST_NOT_SUCCESS is
        // decided here alone. It calls redirectFailPage(2) on status error, is otherwise ignored,
        // and never reaches the NOT REGISTERED branch.
        if (PwmcDataConfig.FAIL_REQUEST_NOT_SUCCESS.equals(resultCode) && PwmcDataConfig.CMD_REGSUCCESS.equals(command)) {

            if (msg.contains("status error")) {
                redirectFailPage(2);
                return;
            }
        } else if (PwmcDataConfig.CMD_REGISTER_DEVICE.equals(command)) {

            // Any message containing REGISTERED, including NOT REGISTERED, fails the
            // register-device request through redirectFailPage(2).
            if (msg.contains("REGISTERED")) {
                redirectFailPage(2);
                return;
            }
        } else if (PwmcDataConfig.CMD_REGSUCCESS.equals(command)) {

            // Not registered yet: regi34case1 is set and the count shown to the user increases,
            // while the worker polls again on its own schedule.
            if (msg.contains("NOT REGISTERED")) {

                regi34case1 = true;
                setSubMessage(432, ++checkRegiCount);
                return;
            }
        }


    }

    @Override
    public void onPwmcDataSuccessReceiver(final ResultData data) {

        // Routes server successes by command. A report-change reply triggers the SSID update, and
        // a registration check can set isOkCall and state 9. An inclusion check drives the ZB and
        // ZW pairing states, and a register-device reply either fails the attempt or moves the
        // worker to state 1 with progress 2.
        Logging.i("PWMC SUCCESS :" + data.getCommand());
        if (PwmcDataConfig.CMD_REPCHG_DEVICE.equals(data.getCommand())) {

            // Chains the SSID update after the report change sent from soft-AP state 9.
            sendSSidServer();

        } else if (PwmcDataConfig.CMD_REGSUCCESS.equals(data.getCommand())) { // 장치 등록 확인

            try {
                // A non-empty status list means the server has a record of the device. The first
                // status's msg entries are searched for the name /100/0/31, and a non-empty sv
                // value on it completes registration. A missing nested object throws into the
                // catch, leaving every field unchanged so polling continues.
                if (data.getHERIT_status_find_array().getstatus().size() != 0) {

                    regi34case2 = true;

                    for (int i = 0; i < data.getHERIT_status_find_array().getstatus().get(0).getmsg().gete().size(); i++) {
                        if ("/100/0/31".equals(data.getHERIT_status_find_array().getstatus().get(0).getmsg().gete().get(i).getn())) {
                            if (data.getHERIT_status_find_array().getstatus().get(0).getmsg().gete().get(i).getsv() != null && !"".equals(data.getHERIT_status_find_array().getstatus().get(0).getmsg().gete().get(i).getsv())) {

                                isOkCall = true;
                                softap = 9;

                            } else {

                                // Empty value: the count grows and, for product codes other than
                                // network_powermanager_mini, zb_gw, datacollector and grib_zw, the
                                // fragment shows message 433 with it.
                                checkRegiCount = checkRegiCount + 1;

                                //일반인경우
                                if (!ServerConfig.network_powermanager_mini.equals(product_code) && !ServerConfig.zb_gw.equals(product_code) && !ServerConfig.datacollector.equals(product_code) && !ServerConfig.grib_zw.equals(product_code)) {
                                    setSubMessage(433, checkRegiCount);
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (PwmcDataConfig.CMD_REGISTER_CHECK_DEVICE.equals(data.getCommand())) {
              // Inclusion-check replies. SUCCESS closes an open pairing dialog for ZB or ZW and
              // moves to state 9. PAIRING sets zigbee_register_status to 1, which is sent with the
              // next check and opens the ZB pairing dialog. FAIL and FAIL2 stop the worker with
              // fail indexes 81 and 80, and any other result changes nothing.
              if ("SUCCESS".equals(data.getHERIT_Response_single().getResult())) {

                  if (REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_ZB || REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_ZW) {
                      if (ShowZigbeePairing != null && ShowZigbeePairing.isShowing()) {
                          ShowZigbeePairing.dismiss();
                      }
                  }
                  softap = 9;
                  Logging.i("OK", "data Check : " + data.getHERIT_Response_single().getDevice_id());
              } else if ("PAIRING".equals(data.getHERIT_Response_single().getResult())) {// pairing
                  zigbee_register_status = "1";
                  Logging.i("OK", "data Check : " + data.getHERIT_Response_single().getDevice_id());
              } else if ("FAIL".equals(data.getHERIT_Response_single().getResult())) {
                  stoprefThread();
                  redirectFailPage(81);
              } else if ("FAIL2".equals(data.getHERIT_Response_single().getResult())) {
                  stoprefThread();
                  redirectFailPage(80);
              }
          } else if (PwmcDataConfig.CMD_REGISTER_DEVICE.equals(data.getCommand())) {

            // NB register-device replies: FAIL, FAIL1, FAIL2 and FAIL3 map to fail indexes 99, 97,
            // 98 and 2, and anything else counts as accepted.
            if(REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_NB) {
                if ("FAIL".equals(data.getHERIT_Response_single().getResult())) {
                    stoprefThread();
                    redirectFailPage(99);
                } else if ("FAIL1".equals(data.getHERIT_Response_single().getResult())) {
                    stoprefThread();
                    redirectFailPage(97);
                } else if ("FAIL2".equals(data.getHERIT_Response_single().getResult())) {
                    stoprefThread();
                    redirectFailPage(98);
                } else if ("FAIL3".equals(data.getHERIT_Response_single().getResult())) {
                    stoprefThread();
                    redirectFailPage(2);
                } else {
                    // Accepted: state 1 makes the NB worker reset threadcount and move into its
                    // timed wait in state 2.
                    softap = 1;
                    registerProcess = 2;
                    Logging.i("OK", "softap : " + softap);
                    updateProgressBar(registerProcess);
                }
            }else if(REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_ZB) {
                // ZB: FAIL and FAIL3 give fail index 81, FAIL2 gives 80, and anything else moves
                // to state 1.
                if ("FAIL".equals(data.getHERIT_Response_single().getResult())||"FAIL3".equals(data.getHERIT_Response_single().getResult())) {
                    stoprefThread();
                    redirectFailPage(81);
                } else if ("FAIL2".equals(data.getHERIT_Response_single().getResult())) {
                    stoprefThread();
                    redirectFailPage(80);
                } else {
                    softap = 1;
                    registerProcess = 2;
                    Logging.i("OK", "softap : " + softap);
                    updateProgressBar(registerProcess);
                }
            }
            else if (REGISTER_WORKING_TYPE == REGISTER_WORKING_TYPE_ZW) {
                if ("FAIL".equals(data.getHERIT_Response_single().getResult())||"FAIL3".equals(data.getHERIT_Response_single().getResult())) {
                    stoprefThread();
                    redirectFailPage(81);
                } else if ("FAIL2".equals(data.getHERIT_Response_single().getResult())) {
                    stoprefThread();
                    redirectFailPage(80);
                } else {
                    // Z-Wave accepted: the pairing dialog opens at once on the UI thread, whereas
                    // ZB waits for a PAIRING check reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            makeZwaveDevicePairing();
                        }
                    });
                    softap = 1;
                    registerProcess = 2;
                    Logging.i("OK", "softap : " + softap);
                    updateProgressBar(registerProcess);
                }
            }
              else {
                // Every other type, including NET and the soft-AP flow, goes to state 1; in the
                // NET worker that opens showNetSetDialog.
                softap = 1;
                registerProcess = 2;
                Logging.i("OK", "softap : " + softap);
                updateProgressBar(registerProcess);
            }
        }
    }

    /**
     * Starts a phone-side Wi-Fi scan with mWifiScanReceiver registered for the results. If the
     * scan request is refused, checkScanRun is cleared and the device's own scan is requested
     * through callApscan instead.
     */
    public void startScan() {
        wifiM = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        accessPoints = new Vector();
        if (wifiM != null) {
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(mWifiScanReceiver, intentFilter);
            checkScanRun = true;
            boolean success = wifiM.startScan();
            if (!success) {
                checkScanRun = false;
                callApscan();
            }
        }
    }


    /**
     * Builds the router list for the fragment from the latest scan results, formatting each kept
     * AP as SSID:level, for example Home:-52. The receiver is unregistered first, so one
     * registration yields one list. An empty scan shows no dialog.
     */
    public void getWIFIScanResult() {
        List<ScanResult> scanResults = new ArrayList();
        scanResults.addAll(wifiM.getScanResults());
        if (accessPoints.size() != 0) {
            accessPoints.clear();
        }

        unregisterReceiver(mWifiScanReceiver);

        ArrayList<String> aplist = new ArrayList<String>();
        if (scanResults.size() > 0) {


            for (int i = 0; i < scanResults.size(); ++i) {

                ScanResult ap = scanResults.get(i);
                Logging.i("Check ScanResult : " + ap);
                // 장치 soft AP 와 5GHz 대역은 제외
                if (!ap.SSID.matches("^DWD-[A-Z]{1,2}[0-9]{3}_[a-f0-9]{6}$")) {
                    // A frequency of 2500 MHz or less keeps 2.4 GHz channels only, and SSIDs with
                    // no text are skipped.
                    if (ap.frequency <= 2500 && !TextUtils.isEmpty(ap.SSID)) {
                        String tempss = ap.SSID + ":" + ap.level;
                        aplist.add(tempss);
                    }
                }
            }

            String tempssidlist[] = aplist.toArray(new String[aplist.size()]);
            ((RegisterWebViewFragment) currentFragment).wifi_list_Dialog(tempssidlist);


        }
    }

    /**
     * As with any Context.unregisterReceiver call, this throws IllegalArgumentException if the
     * receiver is not currently registered.
     */
    public void unRegBroadcast() {
        unregisterReceiver(mWifiScanReceiver);
    }

    public TcpManager getTcpManager() {
        return tcpManager;
    }


    /**
     * Writes the state the worker switches on; the change takes effect on the worker's next tick.
     */
    public void setSoftap(int soft) {
        softap = soft;
    }


    public int getSoftap() {
        return softap;
    }

    public String[] getAplistArr() {
        return aplistArr;
    }

    public boolean getTcpStatus() {
        return tcp_connect_status;
    }


    /**
     * Sent from soft-AP state 9 with the deviceID built by sendInfoMessage.
     */
    public void sendReportChange() {
        pwmcDataManager.requestReport(userid, ssoToken, deviceID, uuidStr);
    }

    /**
     * Sends networkName, the router chosen at TRY_REGISTER, as the device's SSID.
     */
    public void sendSSidServer() {
        pwmcDataManager.requestChangeDeviceSsid(userid, ssoToken, deviceID, uuidStr, networkName);
    }

    /**
     * Polled by soft-AP state 8 and NET state 2; the reply arrives in onPwmcDataSuccessReceiver or
     * onPwmcDataFailReceiver.
     */
    public void checkRegSuccess() {
        pwmcDataManager.requestRegSuccess(userid, ssoToken, uuidStr, deviceID);

    }

    /**
     * Polled every 5 ticks by the ZB and ZW workers. It sends the hub ID, the device ID and the
     * current zigbee_register_status.
     */
    public void checkRegSuccessZb() {
        pwmcDataManager.requestInclusionCheck(userid, ssoToken, uuidStr, hub_device_id, powerManagerDeviceId,zigbee_register_status);

    }

    public boolean isCallconnectAP() {
        return callconnectAP;
    }

    public void setCallconnectAP(boolean callconnectAP) {
        this.callconnectAP = callconnectAP;
    }

    public void setOldssid(String oldssid) {
        this.oldssid = oldssid;
    }


    /**
     * isplay is the loop's run flag. It is volatile, so the worker sees stopThread once its
     * current sleep ends.
     */
    private class IotThread extends Thread {

        public volatile boolean isplay = false;

        public void stopThread(boolean is) {
            isplay = is;
        }


    }

    /**
     * Reflects runthread, which stoprefThread does not clear; the paths that stop on success or
     * timeout clear it themselves.
     */
    public boolean isRunthread() {
        return runthread;
    }

    /**
     * On scan results it builds the list through getWIFIScanResult, which unregisters this
     * receiver, and then requests another scan. That scan's results reach this receiver only if
     * startScan registers it again. Any other action, or a missing one, just unregisters it.
     */
    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String actions = intent.getAction();

            if (actions == null) {
                Logging.i("Check in 2-3");
                unRegBroadcast();
                return;
            }
            if (actions.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Logging.i("Check in 2-1");
                checkScanRun = true;
                getWIFIScanResult();
                wifiM.startScan();
            } else {
                Logging.i("Check in 2-2");
                unRegBroadcast();


            }
        }
    };

    public void setCallApscan(boolean callApscan) {
        isCallApscan = callApscan;
    }

    public String getHub_device_id() {
        return hub_device_id;
    }

    public void setHub_device_id(String hub_device_id) {
        this.hub_device_id = hub_device_id;
    }


    /**
     * Shown once from soft-AP state 6 when the phone is not yet on the user's router. Confirming
     * opens the system Wi-Fi settings, resets threadcount and moves to state 7, which watches for
     * the phone to leave the device AP.
     */
    public void settingSTAWifi() {


        WifiSettingDialog = new Dialog(this);
        WifiSettingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiSettingDialog.setContentView(R.layout.popup_common);
        WifiSettingDialog.setCancelable(false);

        WifiSettingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv_title = WifiSettingDialog.findViewById(R.id.popup_common_title);
        TextView tv_content = WifiSettingDialog.findViewById(R.id.popup_common_content);
        RelativeLayout rl_button = WifiSettingDialog.findViewById(R.id.popup_common_cancel_btn_layout);
        tv_title.setText("사용자 공유기 설정");
        tv_content.setText("등록에 사용한 \n\"" + getNetworkName() + "\"\n공유기에 연결하세요.");
        tv_content.setTextSize(18.2f);
        tv_content.setTextColor(Color.parseColor("#ff7800"));
        Button bt_confirm = WifiSettingDialog.findViewById(R.id.popup_common_confirm_btn);
        Button bt_cancel = WifiSettingDialog.findViewById(R.id.popup_common_cancel_btn);

        rl_button.setVisibility(View.GONE);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                WifiSettingDialog.dismiss();
                threadcount = 0;
                setSoftap(7);

            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WifiSettingDialog.dismiss();

            }
        });

        WifiSettingDialog.show();
    }


    /**
     * Informational dialog whose buttons only dismiss it. Setting isOkCall stops the ZB worker
     * from reopening it on later ticks while zigbee_register_status stays 1.
     */
    public void makeZigbeeDevicePairing() {


        ShowZigbeePairing = new Dialog(this);
        ShowZigbeePairing.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ShowZigbeePairing.setContentView(R.layout.popup_common);
        ShowZigbeePairing.setCancelable(false);

        ShowZigbeePairing.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv_title = ShowZigbeePairing.findViewById(R.id.popup_common_title);
        TextView tv_content = ShowZigbeePairing.findViewById(R.id.popup_common_content);
        RelativeLayout rl_button = ShowZigbeePairing.findViewById(R.id.popup_common_cancel_btn_layout);
        tv_title.setText("장치 페어링 설정 요청");
        tv_content.setText("허브의 준비가 완료 되었습니다. \n연결하실 장치의 전원버튼을 \n7초간 눌러 페어링 모드로 변경해주세요");
        tv_content.setTextSize(18.2f);
        tv_content.setTextColor(Color.parseColor("#ff7800"));
        Button bt_confirm = ShowZigbeePairing.findViewById(R.id.popup_common_confirm_btn);
        Button bt_cancel = ShowZigbeePairing.findViewById(R.id.popup_common_cancel_btn);

        rl_button.setVisibility(View.GONE);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowZigbeePairing.dismiss();

            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowZigbeePairing.dismiss();

            }
        });


        isOkCall = true;

        ShowZigbeePairing.show();


    }

    /**
     * Same dialog for Z-Wave, opened directly when the register-device reply is accepted.
     */
    public void makeZwaveDevicePairing() {


        ShowZigbeePairing = new Dialog(this);
        ShowZigbeePairing.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ShowZigbeePairing.setContentView(R.layout.popup_common);
        ShowZigbeePairing.setCancelable(false);

        ShowZigbeePairing.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv_title = ShowZigbeePairing.findViewById(R.id.popup_common_title);
        TextView tv_content = ShowZigbeePairing.findViewById(R.id.popup_common_content);
        RelativeLayout rl_button = ShowZigbeePairing.findViewById(R.id.popup_common_cancel_btn_layout);
        tv_title.setText("장치 페어링 설정 요청");
        tv_content.setText("허브의 준비가 완료 되었습니다. \n연결하실 장치의 전원버튼을 \n7초간 눌러 페어링 모드로 변경해주세요");
        tv_content.setTextSize(18.2f);
        tv_content.setTextColor(Color.parseColor("#ff7800"));
        Button bt_confirm = ShowZigbeePairing.findViewById(R.id.popup_common_confirm_btn);
        Button bt_cancel = ShowZigbeePairing.findViewById(R.id.popup_common_cancel_btn);

        rl_button.setVisibility(View.GONE);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowZigbeePairing.dismiss();

            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowZigbeePairing.dismiss();

            }
        });


        isOkCall = true;

        ShowZigbeePairing.show();


    }

    /**
     * Runs after a failure page for soft-AP products. If the phone is not on the device AP, the
     * worker just stops. If it still is, softap becomes 20, which halts the delayed handlers, and
     * a dialog sends the user to Wi-Fi settings; state 20 then waits for the phone to leave the
     * AP, brings this activity forward and stops the worker.
     */
    public void checkAPConnection() {

        String ssidCurrent = findSSIDForWifiInfo(wManager);


        if (!ssidCurrent.contains(ServerConfig.SOFT_AP_SSID)) {
            if (runthread) {
                stoprefThread();
            }
            return;
        }
        setSoftap(20);
        WifiSettingDialog = new Dialog(this);
        WifiSettingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiSettingDialog.setContentView(R.layout.popup_common);
        WifiSettingDialog.setCancelable(false);

        WifiSettingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv_title = WifiSettingDialog.findViewById(R.id.popup_common_title);
        TextView tv_content = WifiSettingDialog.findViewById(R.id.popup_common_content);
        RelativeLayout rl_button = WifiSettingDialog.findViewById(R.id.popup_common_cancel_btn_layout);
        tv_title.setText("등록 실패");
        tv_content.setText("장치에 연결되어 있습니다.\n무선 공유기에 연결 후 다시 등록 바랍니다");
        tv_content.setTextSize(18.2f);
        tv_content.setTextColor(Color.parseColor("#ff7800"));
        Button bt_confirm = WifiSettingDialog.findViewById(R.id.popup_common_confirm_btn);
        Button bt_cancel = WifiSettingDialog.findViewById(R.id.popup_common_cancel_btn);

        rl_button.setVisibility(View.GONE);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                WifiSettingDialog.dismiss();

            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WifiSettingDialog.dismiss();
            }
        });

        WifiSettingDialog.show();


    }


    /**
     * Always posts to the UI thread. Without a pending cancel, it shows failure page idx and, when
     * product_code is none of the seven listed codes, checks whether the phone is still on the
     * device AP. With isCancel set, it clears the flag and restarts the screen instead. It never
     * stops the worker itself.
     */
    private void redirectFailPage(final int idx) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isCancel) {
                    ((RegisterWebViewFragment) currentFragment).showFailPage(idx);

                    // soft AP 방식 제품만 장치 AP 연결 상태를 확인
                    if (!ServerConfig.network_powermanager_mini.equals(product_code) && !ServerConfig.zb_gw.equals(product_code) && !ServerConfig.datacollector.equals(product_code) && !ServerConfig.model_nb.equals(product_code) && !ServerConfig.model_zb.equals(product_code) && !ServerConfig.grib_zw.equals(product_code) && !ServerConfig.model_zw.equals(product_code)) {
                        checkAPConnection();
                    }
                } else {
                    isCancel = false;
                    initializeView();
                }

            }
        });


    }


    /**
     * Signals any previous worker to stop before starting a new soft-AP worker in its place.
     */
    public void startrefThread() {
        Logging.i("startrefThread");
        if (softapThread != null) {
            stoprefThread();
        }
        softapThread = new softapThread(true);
        softapThread.start();
    }

    /**
     * Only clears the worker's isplay flag. The loop ends at its next check: after the current
     * sleep, or sooner if an already posted tick interrupts it.
     */
    public void stoprefThread() {
        softapThread.stopThread(false);
    }

    /**
     * Unlike startrefThread, these start a worker without stopping the previous one. Stopping the
     * idle soft-AP worker happens earlier, when nextPage enters a FRAGMENT_STEP_THREE_* page.
     */
    public void startrefThreadNet() {
        softapThread = new softapThreadNet(true);
        softapThread.start();
    }

    public void startrefThreadNb() {

        softapThread = new softapThreadNb(true);
        softapThread.start();
    }

    public void startrefThreadZb() {

        softapThread = new softapThreadZb(true);
        softapThread.start();
    }


    public void startrefThreadZw() {

        softapThread = new softapThreadZw(true);
        softapThread.start();
    }

    // soft AP 등록
    private class softapThread extends IotThread {

        /**
         * Every worker constructor sets isplay before start and also sets the shared runthread
         * flag.
         */
        public softapThread(boolean b) {
            super();
            isplay = b;
            runthread = b;
        }


        /**
         * Each iteration posts one tick to the UI thread, checks the 500-tick limit and sleeps one
         * second. The limit is checked right after posting, so it may still see the count from the
         * previous tick.
         */
        public void run() {
            try {
                while (isplay) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Handles a tick that runs after stopThread. interrupt() refers to the
                            // enclosing worker thread, whose sleep then throws, and the outer
                            // catch ends run.
                            if (!isplay) {
                                interrupt();
                            }
                            threadcount++;
                            Logging.i("softapThread", "softapThread :" + softap + " : " + threadcount);
                            switch (softap) {
                                // Idle state after step one. It fetches a location if none is
                                // stored and holds threadcount at 0, so waiting here never reaches
                                // the 500-tick limit.
                                case 0:
                                    if (latitude == null || "".equals(latitude)) {
                                        mLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        registerLocationUpdates();
                                        Logging.i("gps", "long:" + getlongitude() + ", lati:" + getlatitude());
                                    }
                                    threadcount = 0;
                                    break;
                                // Waits for the socket. The first tick with it connected sets
                                // isCallApscan and restarts the counter.
                                case 3:
                                    if (!isCallApscan && tcp_connect_status) {
                                        isCallApscan = true;
                                        threadcount = 0;
                                    }
                                    break;
                                // Waits for the phone to leave oldssid. Once the DHCP gateway is
                                // non-zero, this activity is brought back to the front and the
                                // worker moves to state 2.
                                case 1: // ssid 변경 대기

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            String ssidCurrent = findSSIDForWifiInfo(wManager);
                                            if (!ssidCurrent.equals(oldssid)) {
                                                Logging.i("SOFT_AP_SSID", "Connect : ok");

                                                int ipAddress = ((WifiManager) getSystemService(WIFI_SERVICE)).getDhcpInfo().gateway;
                                                Logging.i("connect :", ipAddress);
                                                String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                                                Logging.i("connect :", ip);
                                                if (!ip.equals("0.0.0.0")) {
                                                    // REORDER_TO_FRONT with this activity's component
                                                    // brings the existing instance back in front of
                                                    // whatever is showing, such as the system Wi-Fi
                                                    // settings.
                                                    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                    ComponentName myActivity = new ComponentName("com.drarelix.aipm", "com.drarelix.aipm.view.activity.RegisterThingActivity");
                                                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                    mainIntent.setComponent(myActivity);
                                                    startActivity(mainIntent);
                                                    setSoftap(2);

                                                }

                                            }

                                        }
                                    });


                                    threadcount = 0;
                                    break;
                                // Starts the socket once the phone is on an SSID containing
                                // SOFT_AP_SSID, with a 192.168 gateway and no connection yet. The
                                // SUCCESS_CONNECT reply sets tcp_connect_status, which stops
                                // further starts. Start failures are swallowed, so the state
                                // retries on the next tick.
                                case 2: // ap 연결
                                    String ssidCurrent = findSSIDForWifiInfo(wManager);

                                    if (ssidCurrent.contains(ServerConfig.SOFT_AP_SSID)) {
                                        int ipAddress = ((WifiManager) getSystemService(WIFI_SERVICE)).getDhcpInfo().gateway;
                                        if (ssidCurrent.contains(ServerConfig.SOFT_AP_SSID) && checkGateWay(ipAddress) && !getTcpStatus()) {
                                            try {
                                                tcpManager.startflag();
                                                tcpManager.start();
                                            } catch (Exception e) {


                                            }
                                        }
                                    }
                                    break;


                                // Sends the device info once the socket is up, setting threadcount
                                // to 1. mSendInfoHandler moves the worker to state 5 after 3 s. If
                                // the state is still 4 when threadcount passes 31, about 31 s
                                // later, redirectFailPage(1) is called.
                                case 4: // 시리얼번호 서버정보 전송

                                    if (!isSendMessage && tcp_connect_status) {
                                        sendInfoMessage();
                                        threadcount = 1;
                                        isSendMessage = true;
                                        mSendInfoHandler.sendEmptyMessageDelayed(0, 1000 * 3);
                                    }


                                    if (isSendMessage) {  //send Message

                                        if (threadcount > 31) {
                                            redirectFailPage(1);
                                        }
                                    }
                                    break;
                                // While the phone is still on the device AP and the socket is up,
                                // connect-AP is sent once. The handler posted on every tick moves
                                // the worker to state 6 about 2 s after its first tick here.
                                case 5: // 사용자 네트워크 스레드 대기
                                    String ssidCurrent5 = findSSIDForWifiInfo(wManager);

                                    Logging.i(ssidCurrent5 + " : " + getSoftSSID());
                                    if (ssidCurrent5.contains(getSoftSSID())) {
                                        int ipAddress5 = ((WifiManager) getSystemService(WIFI_SERVICE)).getDhcpInfo().gateway;
                                        if (ssidCurrent5.contains(getSoftSSID()) && checkGateWay(ipAddress5) && !isCallconnectAP() && tcp_connect_status) {
                                            callconnectap();
                                            setCallconnectAP(true);
                                        }
                                    }

                                    mConnectApHandler.sendEmptyMessageDelayed(0, 2000);


                                    break;
                                // Closes the socket on every tick. When the phone is off the
                                // device AP and on an SSID containing the chosen network name, the
                                // worker moves to state 8; otherwise the router dialog is shown
                                // once, guarded by STApass.
                                case 6: // 장치 공유기 연결

                                    getTcpManager().close();
                                    String ssid = findSSIDForWifiInfo(wManager);
                                    Logging.i("Check Softap 6 : " + ssid + " : " + getNetworkName() + " : " + getSoftSSID());
                                    if (!ssid.contains(getSoftSSID()) && ssid.contains(getNetworkName())) {

                                        int ipAddress = ((WifiManager) getSystemService(WIFI_SERVICE)).getDhcpInfo().gateway;
                                        if (ssid.contains(getSoftSSID()) && checkGateWay(ipAddress)) {

                                        } else {

                                            setSoftap(8);
                                        }

                                    } else {

                                        if (!STApass) {
                                            STApass = true;
                                            settingSTAWifi();// 공유기 접속하라하고
                                        }
                                    }
                                    break;
                                // After the router dialog, leaving the device AP, or losing its
                                // 192.168 gateway, brings the activity forward and moves to state
                                // 8. If the phone is still on the AP after 20 ticks, STApass is
                                // cleared and state 6 shows the dialog again.
                                case 7: // 사용자 공유기 접속 확인

                                    String ssid7 = findSSIDForWifiInfo(wManager);
                                    Logging.i("Check Softap 6 : " + ssid7 + " : " + getNetworkName());
                                    if (!ssid7.contains(getSoftSSID())) {

                                        Intent mainIntent7 = new Intent(Intent.ACTION_MAIN);
                                        mainIntent7.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        ComponentName myActivity7 = new ComponentName("com.drarelix.aipm", "com.drarelix.aipm.view.activity.RegisterThingActivity");
                                        mainIntent7.addCategory(Intent.CATEGORY_LAUNCHER);
                                        mainIntent7.setComponent(myActivity7);
                                        startActivity(mainIntent7);
                                        setSoftap(8);
                                        threadcount = 0;
                                    } else {
                                        int ipAddress7 = ((WifiManager) getSystemService(WIFI_SERVICE)).getDhcpInfo().gateway;
                                        String ssidCur = findSSIDForWifiInfo(wManager);
                                        if (!ssidCur.contains(getSoftSSID()) || !checkGateWay(ipAddress7)) {

                                            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            ComponentName myActivity = new ComponentName("com.drarelix.aipm", "com.drarelix.aipm.view.activity.RegisterThingActivity");
                                            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                            mainIntent.setComponent(myActivity);
                                            startActivity(mainIntent);
                                            setSoftap(8);
                                            threadcount = 0;
                                        } else {

                                            if (threadcount > 20) {
                                                STApass = false;
                                                setSoftap(6);//장치 공유기 연결
                                            }

                                        }
                                    }
                                    break;
                                // Polls the server until state 9 or failure. Trace: on the first
                                // tick, threadcount is reset to 0 and a check is sent, and since 0
                                // % 4 is 0 the same tick sends a second one. Ticks 4, 8, up to 60
                                // each send a check, and at 61 redirectFailPage(1) is called.
                                // Returning to the device AP goes back to state 6.
                                case 8: // 장치 등록 확인 요청

                                    String ssidCurrent8 = findSSIDForWifiInfo(wManager);
                                    Logging.i("Check Softap 8 : " + ssidCurrent8 + " : " + getSoftSSID());
                                    if (!ssidCurrent8.contains(getSoftSSID())) {

                                        int ipAddress8 = ((WifiManager) getSystemService(WIFI_SERVICE)).getDhcpInfo().gateway;
                                        if (ssidCurrent8.contains(getSoftSSID()) && checkGateWay(ipAddress8)) {

                                        } else {


                                            if (!sendControlCheck) {
                                                threadcount = 0;
                                                checkRegSuccess();//pwmc_0220
                                                sendControlCheck = true;
                                            }

                                            if (threadcount % 4 == 0) {
                                                if (threadcount < 120) {
                                                    checkRegSuccess();//pwmc_0220
                                                }
                                            }


                                            if (threadcount > 60) {

                                                // The server answered NOT REGISTERED but never
                                                // returned a status list, so an extra error toast
                                                // precedes the failure page.
                                                if (regi34case1 && !regi34case2) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(RegisterThingActivity.this, getText(R.string.register_error_5), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                                redirectFailPage(1);
                                            }
                                        }
                                    } else {
                                        STApass = false;
                                        setSoftap(6);//장치 공유기 연결
                                    }
                                    break;

                                // Completes only after isOkCall is set. It stops the worker, sends
                                // the report change that chains the SSID update, and sets progress
                                // 4.
                                case 9:

                                    if (isOkCall) {
                                        runthread = false;
                                        stoprefThread();
                                        sendReportChange();
                                        updateProgressBar(4);
                                        setSubMessage(44, 0);
                                        changeRegisterThingSuccess();
                                    }


                                    break;

                                // Set by checkAPConnection. Once the phone leaves the device AP,
                                // the activity is brought forward and the worker stops.
                                case 20:
                                    String ssidCurrent20 = findSSIDForWifiInfo(wManager);
                                    if (!ssidCurrent20.contains(getSoftSSID())) {
                                        int ipAddress = ((WifiManager) getSystemService(WIFI_SERVICE)).getDhcpInfo().gateway;
                                        if (!ssidCurrent20.contains(getSoftSSID()) || !checkGateWay(ipAddress)) {
                                            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            ComponentName myActivity = new ComponentName("com.drarelix.aipm", "com.drarelix.aipm.view.activity.RegisterThingActivity");
                                            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                            mainIntent.setComponent(myActivity);
                                            startActivity(mainIntent);
                                            stoprefThread();
                                        }
                                    }

                                    break;
                            }
                        }
                    });
                    // Global limit of 500 ticks, about eight minutes unless a state keeps
                    // resetting the counter. Reaching it cancels the attempt, closes the socket
                    // and calls redirectFailPage(1).
                    if (threadcount >= 500) {
                        runthread = false;
                        stoprefThread();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (loadingDialog != null && loadingDialog.isLoading()) {
                                    loadingDialog.dismiss();
                                }
                                isCancel = false;
                                Toast.makeText(RegisterThingActivity.this, "등록이 취소되었습니다.", Toast.LENGTH_SHORT).show();


                            }
                        });
                        tcpManager.close();
                        redirectFailPage(1);// socket error
                    }

                    // One tick per second; every limit above counts these ticks.
                    sleep(1 * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Worker for network devices: state 0 sends the register request once, 1 waits for the user to
     * confirm on the device, 2 polls the server and 9 finishes.
     */
    private class softapThreadNet extends IotThread {

        public softapThreadNet(boolean b) {
            super();
            isplay = b;
            runthread = b;
        }
        public void run() {
            try {

                while (isplay) {


                    runOnUiThread(new Runnable() {
                        public void run() {
                            threadcount++;
                            Logging.i("softapThreadNet", "softapThreadNet :" + softap + " : " + threadcount);


                            switch (softap) {
                                case 0:
                                    if (latitude == null || "".equals(latitude)) {
                                        mLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        registerLocationUpdates();
                                        Logging.i("gps", "long:" + getlongitude() + ", lati:" + getlatitude());
                                    }
                                    // The register request is sent once, and its reply moves
                                    // softap to 1. deviceID is rebuilt on every tick so it is
                                    // ready for the checks in state 2.
                                    if (!STApass) {
                                        sendNetReg(getPwManagerDeviceID(), product_code, getlongitude(), getlatitude());
                                        STApass = true;
                                    }

                                    deviceID = "DAWONDNS-" + product_code + "-" + getPwManagerDeviceID();
                                    break;

                                case 1:

                                    // Opens showNetSetDialog once; zb_gw skips the dialog and goes
                                    // straight to state 2. threadcount is zeroed on every tick
                                    // here, so the outer 120-tick limit never fires while the
                                    // dialog waits.
                                    if (!isSendMessage && !ServerConfig.zb_gw.equals(product_code)) {
                                        showNetSetDialog();
                                    } else if (ServerConfig.zb_gw.equals(product_code)) {
                                        threadcount = 0;
                                        isSendMessage = true;
                                        softap = 2;
                                    }
                                    threadcount = 0;

                                    break;
                                // Trace: the first tick resets threadcount to 0 and sends two
                                // checks, ticks 4, 8, up to 116 send one each, and at 121
                                // redirectFailPage(1) is called. A positive check reply sets state
                                // 9 before that.
                                case 2:

                                    if (!sendControlCheck) {
                                        threadcount = 0;
                                        checkRegSuccess();//pwmc_0220
                                        sendControlCheck = true;
                                    }

                                    if (threadcount % 4 == 0) {
                                        if (threadcount < 120) {
                                            checkRegSuccess();//pwmc_0220
                                        }
                                    }


                                    if (threadcount > 120) {
                                        runthread = false;
                                        stoprefThread();
                                        redirectFailPage(1);
                                    }

                                    break;

                                // Finishes only when a positive check has set isOkCall, and sets
                                // progress 3.
                                case 9:

                                    if (isOkCall) {
                                        runthread = false;
                                        stoprefThread();
                                        updateProgressBar(3);
                                        changeRegisterThingSuccess();
                                    }


                                    break;


                            }
                        }
                    });
                    // Outside state 2, which has its own limit, more than 120 ticks without
                    // progress cancels the attempt. This covers a state 0 whose server request
                    // never gets a reply.
                    if (softap != 2) {

                        if (threadcount > 120) {

                            runthread = false;
                            stoprefThread();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (loadingDialog != null && loadingDialog.isLoading()) {
                                        loadingDialog.dismiss();
                                    }
                                    isCancel = false;
                                    Toast.makeText(RegisterThingActivity.this, "등록이 취소되었습니다.", Toast.LENGTH_SHORT).show();

                                }
                            });
                            redirectFailPage(1);


                        }

                    }
                    sleep(1 * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // nb iot

    private class softapThreadNb extends IotThread {

        /**
         * Worker for NB devices. State 0 sends the NB set request once, and an accepted reply sets
         * state 1. State 1 restarts the counter into state 2, and after 60 ticks there the worker
         * moves to 9 and finishes without any further server check.
         */
        public softapThreadNb(boolean b) {
            super();
            isplay = b;
            runthread = b;
        }
        public void run() {
            try {

                while (isplay) {


                    runOnUiThread(new Runnable() {
                        public void run() {
                            threadcount++;
                            Logging.i("softapThreadNet", "softapThreadNet :" + softap + " : " + threadcount);


                            switch (softap) {
                                case 0:
                                    if (latitude == null || "".equals(latitude)) {
                                        mLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        registerLocationUpdates();
                                        Logging.i("gps", "long:" + getlongitude() + ", lati:" + getlatitude());
                                    }
                                    // Sends the ID stored from the NB QR code in onActivityResult.
                                    if (!STApass) {
                                        sendNbiotSet(getNbDeviceId(), product_code, getlongitude(), getlatitude());
                                        STApass = true;
                                    }
                                    break;

                                case 1:

                                    threadcount = 0;
                                    softap = 2;

                                    break;
                                case 2:

                                    // A fixed wait of about 60 s with no polling.
                                    if (threadcount > 60) {
                                        softap = 9;
                                    }

                                    break;

                                case 9:

                                    // Unlike the soft-AP and NET workers, state 9 here does not
                                    // check isOkCall.
                                    runthread = false;
                                    stoprefThread();
                                    updateProgressBar(3);
                                    changeRegisterThingSuccess();
                                    break;


                            }
                        }
                    });
                    // Same 120-tick limit outside state 2 as the NET worker; state 2 ends on its
                    // own after 60 ticks.
                    if (softap != 2) {

                        if (threadcount > 120) {

                            runthread = false;
                            stoprefThread();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (loadingDialog != null && loadingDialog.isLoading()) {
                                        loadingDialog.dismiss();
                                    }
                                    isCancel = false;
                                    Toast.makeText(RegisterThingActivity.this, "등록이 취소되었습니다.", Toast.LENGTH_SHORT).show();

                                }
                            });
                            redirectFailPage(1);


                        }

                    }
                    sleep(1 * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Zigbee
    private class softapThreadZb extends IotThread {

        /**
         * Worker for Zigbee devices behind a hub. State 0 sends the inclusion request, and an
         * accepted reply sets state 1. State 2 polls the inclusion check and opens the pairing
         * dialog after a PAIRING reply, and a SUCCESS reply sets state 9.
         */
        public softapThreadZb(boolean b) {
            super();
            isplay = b;
            runthread = b;
        }

        public void run() {
            try {

                while (isplay) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            threadcount++;
                            Logging.i("softapThreadZigbee", "softapThreadZigbee :" + softap + " : " + threadcount);


                            switch (softap) {
                                case 0:
                                    if (latitude == null || "".equals(latitude)) {
                                        mLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        registerLocationUpdates();
                                        Logging.i("gps", "long:" + getlongitude() + ", lati:" + getlatitude());
                                    }
                                    if (!STApass) {
                                        sendZbInclusion(getHub_device_id(), "zigbee", powerManagerDeviceId, longitude, latitude);
                                        STApass = true;
                                    }
                                    break;

                                case 1:

                                    // Starts state 2 at 3, so the first check goes out two ticks
                                    // later, when threadcount reaches 5. Later checks follow every
                                    // 5 ticks up to 115.
                                    threadcount = 3;
                                    softap = 2;

                                    break;
                                case 2:


                                    if (threadcount % 5 == 0) {
                                        if (threadcount < 120) {
                                            checkRegSuccessZb();
                                        }
                                    }
                                    // After a PAIRING reply, the dialog opens once;
                                    // makeZigbeeDevicePairing sets isOkCall, which keeps it from
                                    // reopening.
                                    if ("1".equals(zigbee_register_status)) {
                                        if (!isOkCall) {
                                            makeZigbeeDevicePairing();
                                        }
                                    }


                                    // At 121 ticks the attempt fails through redirectFailPage(99),
                                    // even if pairing is still in progress.
                                    if (threadcount > 120) {
                                        runthread = false;
                                        stoprefThread();
                                        redirectFailPage(99);
                                    }

                                    break;

                                case 9:
                                    runthread = false;
                                    stoprefThread();
                                    updateProgressBar(3);
                                    changeRegisterThingSuccess();

                                    break;


                            }
                        }
                    });
                    if (softap != 2) {

                        if (threadcount > 120) {

                            runthread = false;
                            stoprefThread();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (loadingDialog != null && loadingDialog.isLoading()) {
                                        loadingDialog.dismiss();
                                    }
                                    isCancel = false;
                                    Toast.makeText(RegisterThingActivity.this, "등록이 취소되었습니다.", Toast.LENGTH_SHORT).show();

                                }
                            });
                            redirectFailPage(1);


                        }

                    }
                    sleep(1 * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // Z-Wave
    private class softapThreadZw extends IotThread {

        /**
         * Z-Wave worker with the same states as the ZB one, except that the register-device reply
         * opens the pairing dialog and state 2 allows more time.
         */
        public softapThreadZw(boolean b) {
            super();
            isplay = b;
            runthread = b;
        }

        public void run() {
            try {

                while (isplay) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            threadcount++;
                            Logging.i("softapThreadZwave", "softapThreadZwave :" + softap + " : " + threadcount);


                            switch (softap) {
                                case 0:
                                    if (latitude == null || "".equals(latitude)) {
                                        mLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        registerLocationUpdates();
                                        Logging.i("gps", "long:" + getlongitude() + ", lati:" + getlatitude());
                                    }
                                    if (!STApass) {
                                        sendZbInclusion(getHub_device_id(), "zwave", powerManagerDeviceId, longitude, latitude);
                                        STApass = true;
                                    }
                                    break;

                                case 1:

                                    // Starts state 2 at 0, so checks go out at 5, 10, up to 115.
                                    // The failure above 150 leaves 36 ticks after the last check
                                    // for its reply.
                                    threadcount = 0;
                                    softap = 2;

                                    break;
                                case 2:

                                    if (threadcount % 5 == 0) {
                                        if (threadcount < 120) {
                                            checkRegSuccessZb();
                                        }
                                    }

                                    if (threadcount > 150) {
                                        runthread = false;
                                        stoprefThread();
                                        redirectFailPage(99);
                                    }

                                    break;

                                case 9:
                                    runthread = false;
                                    stoprefThread();
                                    updateProgressBar(3);
                                    changeRegisterThingSuccess();

                                    break;


                            }
                        }
                    });
                    if (softap != 2) {

                        // This worker's outer limit triggers at 120 or more, one tick earlier than
                        // in the other workers.
                        if (threadcount >= 120) {

                            runthread = false;
                            stoprefThread();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (loadingDialog != null && loadingDialog.isLoading()) {
                                        loadingDialog.dismiss();
                                    }
                                    isCancel = false;
                                    Toast.makeText(RegisterThingActivity.this, "등록이 취소되었습니다.", Toast.LENGTH_SHORT).show();

                                }
                            });
                            redirectFailPage(1);


                        }

                    }
                    sleep(1 * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
