/*
 * Runs the app's web front end in a full-screen WebView and links it to native features through a
 * JavaScript object named AndroidApp, which pages use to store login and Wi-Fi data, take or pick
 * photos, share images, read device values and exit. The activity sends data back by loading
 * javascript: URLs. UriWebViewClient decides for each URL whether to keep it in the WebView or
 * pass it to another app, and UriChromeClient shows pop-up windows in a second WebView stacked in
 * the same frame. Location, terminal id and FCM token go through PreferencesManager, where the
 * bridge and page-load hooks read them back.
 */
package com.drarelix.aipm.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drarelix.aipm.R;
import com.drarelix.aipm.config.PreferenceConfig;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.control.PwmcDataManager;
import com.drarelix.aipm.dto.ResultData;
import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.util.ImageUtil;
import com.drarelix.aipm.util.Logging;
import com.drarelix.aipm.util.LogoutUtil;
import com.drarelix.aipm.view.LoadingDialog;
import com.drarelix.aipm.widget.DevicePowerWidget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WebIoTActivity extends Activity implements PwmcDataManager.OnPwmcDataCallback {
    /**
     * Requested together in onCreate under PERMISSION_FINE_LOCATION, and
     * onRequestPermissionsResult handles both entries of that single request.
     */
    private static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};
    private WebView mWebview;
    /**
     * Pop-up WebView created by onCreateWindow; null whenever no pop-up is on screen, and every
     * close path resets it to null.
     */
    private WebView mWebviewPop;
    private PwmcDataManager pwmcDataManager;
    /**
     * Application context, assigned in onCreate and used later for toasts, the pop-up WebView and
     * the custom tab menu item, so none of those may run before onCreate.
     */
    public static Context mContext;
    private FrameLayout mContainer;
    /**
     * latitude and longitude are written by mLocationListener; fcm_token and terminal_name are
     * returned to the page by the bridge getters.
     */
    private String userid, latitude, longitude, gps_check, fcm_token, terminal_name,
            ssoToken;

    /**
     * Request codes match this activity's callbacks: PERMISSION_FINE_LOCATION and
     * MY_PERMISSION_CAMERA against onRequestPermissionsResult, the two REQUEST_TAKE codes against
     * onActivityResult.
     */
    private int PERMISSION_FINE_LOCATION = 1;
    private int MY_PERMISSION_CAMERA = 24319;
    private int REQUEST_TAKE_PHOTO = 322415;
    private int REQUEST_TAKE_ALBUM = 433521;
    /**
     * True while a root page (product list, login, or the blank page after a load error) is shown,
     * so back arms the double-press exit instead of stepping the page back.
     */
    private boolean isFirstPage = false;

    /**
     * Set by the first back press on a root page and cleared by any navigation, so exit needs two
     * presses with no page change between them.
     */
    private boolean backPressedToExit = false;

    LoadingDialog loadingDialog;

    /**
     * imageUri is the EXTRA_OUTPUT target of the last camera request; buffer is only written by
     * the media-scan callback.
     */
    Uri imageUri, buffer;
    String imagePath = null;
    private Dialog GpsSettingDialog;

    LocationManager mLM;
    BroadcastReceiver mReceiver;
    private String uuidStr;

    /**
     * URL opened in a custom tab once the service connects; it starts empty here.
     */
    String google_login_url = "";

    /**
     * After connecting to the custom tabs service, opens google_login_url in a new session whose
     * navigation events are only logged.
     */
    private CustomTabsServiceConnection tabConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            CustomTabsSession session = client.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    super.onNavigationEvent(navigationEvent, extras);
                    switch (navigationEvent) {
                        case NAVIGATION_STARTED:
                            Logging.d("psbs", "NAVIGATION_STARTED");
                            break;
                        case NAVIGATION_FINISHED:
                            Logging.d("psbs", "NAVIGATION_FINISHED");
                            break;
                        case NAVIGATION_FAILED:
                            Logging.d("psbs", "NAVIGATION_FAILED");
                            break;
                        case NAVIGATION_ABORTED:
                            Logging.d("psbs", "NAVIGATION_ABORTED");
                            break;
                    }
                }
            });

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
            Intent closeIntent = new Intent(getApplicationContext(), CustomTabReceiver.class);
            // Adds a menu item to the tab whose PendingIntent starts CustomTabReceiver through the
            // application context.
            builder.addMenuItem("종료", PendingIntent.getActivity(mContext, 0, closeIntent, PendingIntent.FLAG_MUTABLE));
            CustomTabsIntent customTabsIntent = builder.build();
            // launchUrl is called with the application context, not an activity, so the intent
            // needs FLAG_ACTIVITY_NEW_TASK to start.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(getApplicationContext(), Uri.parse(google_login_url));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // From API 23 location and phone-state permissions are granted at runtime; the answer
        // comes back later in onRequestPermissionsResult, and the rest of onCreate does not wait
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(LOCATION_PERMS, PERMISSION_FINE_LOCATION);
        }

        setContentView(R.layout.activity_webview);

        mWebview = findViewById(R.id.full_webview);
        pwmcDataManager = new PwmcDataManager(this);

        mContainer = findViewById(R.id.webview_frame);

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Together with setSupportMultipleWindows, lets page scripts open windows, which the
        // WebView passes to UriChromeClient.onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        mWebview.setWebViewClient(new UriWebViewClient());
        mWebview.setWebChromeClient(new UriChromeClient());
        WebView.setWebContentsDebuggingEnabled(false);

        mWebview.loadUrl(ServerConfig.getWebLoginUrl());
        mContext = getApplicationContext();

        // Exposes JavascriptManager to page scripts as window.AndroidApp; each of its
        // @JavascriptInterface methods can be called from any page loaded here.
        mWebview.addJavascriptInterface(new JavascriptManager(this), "AndroidApp");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Text zoom comes from PreferenceConfig, using the system font scale;
            // JavascriptManager.setSystemFontSize recomputes it the same way.
            mWebview.getSettings().setTextZoom(PreferenceConfig.getWebViewTextZoom(getResources().getConfiguration().fontScale));
        }

        userid = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_ID, "");
        ssoToken = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_KEY_AUTHORIZATION, "");

        // The token arrives asynchronously; the callback stores it in preferences and overwrites
        // fcm_token, which get_fcm_token returns to the page.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        PreferencesManager.getInstance().setString(PreferenceConfig.PERF_KEY_IS_FCM_TOKEN, token);
                        fcm_token = token;

                    }
                });

        // Runs before the async callback normally fires, so until then fcm_token holds the token
        // stored by an earlier run, or "" on the first run.
        fcm_token = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_KEY_IS_FCM_TOKEN, "");
        Logging.i("FirebaseInstanceId", fcm_token);
        uuidStr = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_TERMINAL_ID, "");

        // Below API 29 the telephony device id is preferred when READ_PHONE_STATE is granted;
        // otherwise uuidStr becomes "" so the ANDROID_ID fallback below is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                uuidStr = "";
            } else {
                uuidStr = tm.getDeviceId();
            }
        }

        // On API 29 and up the id read from preferences is kept if present; only an empty or null
        // id falls back to ANDROID_ID.
        if (uuidStr == null || "".equals(uuidStr)) {
            uuidStr = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }


        // Keeps uuidStr non-null so the stored terminal id and the value given to the page are
        // never null.
        if (uuidStr == null) {
            uuidStr = "";
        }

        PreferencesManager.getInstance().setString(PreferenceConfig.PERF_TERMINAL_ID, uuidStr);

        terminal_name = Build.MODEL;

        Log.d("", "terminal_id ==> " + uuidStr);

        //위치 정보
        mLM = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // Below API 23 permissions are granted at install, so updates start here; on newer
        // versions they start from onRequestPermissionsResult once fine location is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            registerLocationUpdates();
        }

        Log.i("Check Permission", "FINE LOCATION PERMISSION - " + PreferencesManager.getInstance().getBoolean(PreferenceConfig.PERMISSION_LOCATION, false));

        // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers; the dialog is
        // offered when gps or network is missing from it.
        gps_check = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Logging.i("gps", gps_check);

        if (gps_check != null) {
            if (!gps_check.contains("gps") || !gps_check.contains("network")) {
                // Reads the flag stored by an earlier permission result, so on the first launch,
                // before the runtime dialog has been answered, the GPS dialog is not shown.
                if (PreferencesManager.getInstance().getBoolean(PreferenceConfig.PERMISSION_LOCATION, false)) {
                    chkGpsService();
                }
            }
        }


    }


    @Override
    public void onResume() {
        Logging.i("Check onResume ");

        super.onResume();

        // A forced page reload happens only when no push link is pending; with a link stored, the
        // page is left as it is so the receiver or the product-list load can act on the link.
        if (mWebview != null && PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_FCM_LINK_URL, null) == null) {
            mWebview.loadUrl("javascript:window.location.reload( true )");
        }

        // Paired with the unregister in onPause, so push broadcasts are handled only while the
        // activity is in the foreground.
        registerReceiver();
    }

    @Override
    public void onPause() {
        Logging.i("Check onPause ");

        super.onPause();

        unregisterReceiver();
    }

    @Override
    protected void onDestroy() {
        // Stops location callbacks so the listener no longer updates preferences after the
        // activity is gone.
        mLM.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    private void registerReceiver() {
        // Guard against registering twice; mReceiver is non-null exactly while a registration is
        // live.
        if (mReceiver != null)
            return;

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.drarelix.aipm.SEND_BROADCAST");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Parses a pushed link such as "...?device_id=ab12&end_alarm=7": splitting on "&"
                // and then on "=" gives device_id "ab12" and alarm "7", which open the alarm popup
                // in the page; no popup is shown when no end_alarm value is found.
                if (intent.getAction().equals("com.drarelix.aipm.SEND_BROADCAST")) {
                    String url = intent.getStringExtra("URL");

                    Logging.i("URL Check : " + url);

                    if (url != null) {
                        Logging.i("Check Receiver register", url);
                        Logging.i("URL Check ", mWebview.getUrl());

                        if (url.contains("end_alarm")) {
                            String[] urlParts = url.split("&");
                            String alarm = "", device_id = "";

                            for (int i = 0; i < urlParts.length; i++) {
                                if (urlParts[i].contains("device_id")) {
                                    device_id = urlParts[i].split("=", -1)[1];
                                } else if (urlParts[i].contains("end_alarm")) {
                                    alarm = urlParts[i].split("=", -1)[1];
                                }
                            }
                            if (!"".equals(alarm)) {
                                WebIoTActivity.this.viewPopupNoti(device_id, alarm);
                            }

                        }

                        // FCM URL에 대한 처리 완료 후에 FCM_LINK_URL 초기화
                        PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_FCM_LINK_URL, null);
                    }
                }
            }
        };
        // Registered with the action filter built above, so only that broadcast action reaches
        // onReceive.
        registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
                // Cleared only after a successful unregister; if unregister throws, the field
                // stays set and registerReceiver will not register again.
                mReceiver = null;
            } catch (IllegalArgumentException e) {
                Logging.i("Unregister Exception", e.toString());
            }
        }
    }

    /**
     * Takes "C" for camera or "A" for album; any other value does nothing. Only the storage-write
     * permission is checked to decide whether to ask; when a rationale is due for storage or
     * camera, the page's alertPermission is called instead of the system dialog.
     */
    private void checkPermissionCamera(String targetFunction) {
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Posted because this method is reached from a bridge call, and WebView calls must
                // run on the UI thread.
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:alertPermission('android');");
                    }
                });
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 33 the request lists camera plus the media-read permissions; older
                    // runtime versions ask for storage write plus camera.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Remembered so onRequestPermissionsResult can start the camera or the
                        // album once the user answers.
                        targetOpenFunction = targetFunction;
                        requestPermissions(new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_AUDIO,
                                Manifest.permission.READ_MEDIA_VIDEO}, MY_PERMISSION_CAMERA);
                    } else {
                        targetOpenFunction = targetFunction;
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        , Manifest.permission.CAMERA
                                }, MY_PERMISSION_CAMERA);
                    }
                } else {
                    if (targetFunction.equals("C")) { // Camera
                        captureCamera();
                    } else if (targetFunction.equals("A")) { // album
                        getAlbum();
                    }
                }
            }
        } else {
            if (targetFunction.equals("C")) { // Camera
                captureCamera();
            } else if (targetFunction.equals("A")) { // album
                getAlbum();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Log.i("REQUEST_TAKE_PHOTO", "OK");
                    try {
                        // imageUri is null when the activity's fields were reset while the camera
                        // app was open; the path is then taken from imagePath or from the path
                        // saved to preferences in captureCamera, and that stored key is removed
                        // after use.
                        if (imageUri == null) {
                            // Android N camera permission 에러로 처리
                            //...Permission Denial:opening provider com.android.providers.media.MediaDocumentsProvider ...
                            if (imagePath == null) {
                                imageUri = Uri.fromFile(new File(PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_BUF_PATH, "")));
                                PreferencesManager.getInstance().removeKey(PreferenceConfig.PERF_PREFIX_BUF_PATH);
                            } else {
                                imageUri = Uri.fromFile(new File(imagePath));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (imageUri != null) {
                        Log.i("REQUEST_TAKE_PHOTO", imageUri.getPath());

                        // The captured file is read and Base64-encoded, then passed to the page's
                        // setFileDataURI as a PNG data URI; a null result means nothing is sent
                        // and no toast is shown.
                        final String imageString = ImageUtil.photoId64Encoded(this, imageUri);

                        if (imageString != null) {
                            Log.i("Check dataURI", "Length : " + imageString.length());

                            mWebview.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebview.loadUrl("javascript:setFileDataURI('data:image/png;base64," + imageString + "',true);");
                                }
                            });
                        }
                    } else {
                        Toast.makeText(this, "사진을 불러올수 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("REQUEST_TAKE_PHOTO_E", e.toString());
                }

            } else {
                Toast.makeText(this, "사진찍기를 취소하였습니다.", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_TAKE_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                // A result without a data URI counts as a failed pick; a cancelled pick reaches no
                // branch and shows nothing.
                if (data.getData() != null) {
                    try {
                        final String imageString = ImageUtil.photoId64Encoded(this, data.getData());

                        if (imageString != null) {
                            mWebview.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebview.loadUrl("javascript:setFileDataURI('data:image/png;base64," + imageString + "',true);");
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("TAKE_ALBUM_E", e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "사진을 불러올수 없습니다.", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    private void captureCamera() {
        String state = Environment.getExternalStorageState();

        // A read-only mount also passes this check; when neither state holds, a toast is shown and
        // no camera is launched.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Continues only when some installed app can handle image capture; otherwise the call
            // ends with no message.
            if (intent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;

                try {
                    photoFile = createImageFile("C");
                } catch (IOException e) {
                    Log.i("captureCamera Error", e.toString());
                }

                if (photoFile != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From API 24 the file is shared through FileProvider with the package
                        // name as authority; older versions pass a plain file URI.
                        imageUri = FileProvider.getUriForFile(this, getPackageName(), photoFile);
                    } else {
                        imageUri = Uri.fromFile(photoFile);
                    }
                    imagePath = photoFile.getAbsolutePath();
                    // Android N camera permission 에러로 처리
                    //...Permission Denial:opening provider com.android.providers.media.MediaDocumentsProvider ...
                    PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_BUF_PATH, imagePath);

                    Log.i("Check ImageData", imageUri.getPath() + " : " + photoFile.getAbsolutePath());

                    // With EXTRA_OUTPUT the camera writes the picture to the given file, so
                    // onActivityResult reads that file rather than the returned intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                }
            }
        } else {
            Toast.makeText(this, "저장공간이 접근 불가능한 기기입니다", Toast.LENGTH_SHORT).show();
            return;
        }

    }

    /**
     * Returns a File named "PNG_" plus a yyyyMMdd_HHmmss timestamp and ".png", without creating it
     * on disk, and records its path in imagePath. Below API 24, mode "C" uses the external cache
     * and any other mode the public Pictures folder; from API 24 the app's own external Pictures
     * folder is always used.
     */
    public File createImageFile(String mode) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + ".png";
        File storageDir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // N이전
            if (mode.equals("C")) {
                storageDir = getExternalCacheDir();
            } else {
                storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
        } else { // N이후
            storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        Log.i("Check Dir", storageDir.getAbsolutePath());
        File image = new File(storageDir, imageFileName);

        imagePath = image.getAbsolutePath();

        return image;
    }

    private void getAlbum() {
        Log.i("getAlbum", "Call");
        // The later setType call replaces the earlier one, so the pick intent uses the last type
        // set.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.setType("vnd.android.cursor.dir/image");

        startActivityForResult(intent, REQUEST_TAKE_ALBUM);
    }

    private Uri getUriFromPath(String filePath) {

        MediaScannerConnection.scanFile(WebIoTActivity.this,
                new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                        setBuffer(uri);
                    }
                });

        return buffer;
    }

    public void setBuffer(Uri uri) {
        this.buffer = uri;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back first removes any open pop-up WebView, then either handles the double-press
            // exit on a root page or asks the page to go back.
            case KeyEvent.KEYCODE_BACK:
                if (mWebviewPop != null) {
                    mWebviewPop.setVisibility(View.GONE);
                    mContainer.removeView(mWebviewPop);
                    mWebviewPop = null;
                }

                if (isFirstPage == true) {
                    if (backPressedToExit == false) {
                        Toast.makeText(mContext, "뒤로 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
                        backPressedToExit = true;
                    } else {
                        finish();
                    }
                    // The key is reported as not consumed after the toast or finish; other keys
                    // fall through to the default handling below.
                    return false;
                }

                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calls the page's own onBackPressed if it defines one, and otherwise
                        // steps back in the page history.
                        mWebview.loadUrl("javascript:if(typeof onBackPressed == 'function'){onBackPressed();}else{history.back();}");

                    }
                });

                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hosts script-opened windows: each new window becomes a WebView laid over the main one in
     * mContainer.
     */
    class UriChromeClient extends WebChromeClient {

        /**
         * A new pop-up replaces the reference in mWebviewPop; the back key, a same-host
         * navigation, or the pop-up's own onCloseWindow removes it from the container.
         */
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(WebIoTActivity.this);
            }

            mWebviewPop = new WebView(mContext);
            // ScrollBar 설정
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            // WebViewClient 지정
            mWebviewPop.setWebViewClient(new UriWebViewClient());
            // WebView 설정
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setSavePassword(false);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mWebviewPop.getSettings().setTextZoom(PreferenceConfig.getWebViewTextZoom(getResources().getConfiguration().fontScale));
            }

            mWebviewPop.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebviewPop.getSettings().setSupportMultipleWindows(true);
            // webview 추가
            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Window.close() in the pop-up removes it from the frame, clears mWebviewPop and hides
            // the loading dialog if one exists.
            mWebviewPop.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    Log.d("===> mWebviewPop", "onCloseWindow");
                    if (loadingDialog != null) {
                        loadingDialog.hide();
                    }
                    mContainer.removeView(window);
                    mWebviewPop = null;
                }
            });

            mContainer.addView(mWebviewPop);

            // Handing the new WebView to the transport and sending the message makes the opened
            // window load into the pop-up; returning true tells the WebView a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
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
     * Decides per URL: returning false keeps the load in the WebView; returning true means the URL
     * was passed to another app or dropped.
     */
    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            String h = uri.getHost();
            Log.d("url : ===>", url);
            // Any navigation leaves the root page and disarms the double-press exit; the own-host
            // branch below sets isFirstPage again for root pages.
            isFirstPage = false;
            backPressedToExit = false;

            // Privacy and terms pages always open outside the app, whatever their host.
            if (url.indexOf("/etc/privacy.opi") > -1 || url.indexOf("/etc/term.opi") > -1) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                // The host of ServerConfig.web_login_host counts as the app's own site; its pages
                // stay in the WebView.
                String selfHost = Uri.parse(ServerConfig.web_login_host).getHost();

                // 다원이특 도메인일 경우에는 전달받은 URL를 사용하여
                if (h != null && h.equals(selfHost)) {

                    if (url.contains("/etc/privacy.opi") || url.contains("/etc/term.opi")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);

                        return true;
                    } else if (url.contains("/productList.opi") || url.contains("/login.opi")) {
                        // The product list and login pages are root pages, where back asks to
                        // exit.
                        isFirstPage = true;
                    }

                    // Navigating the main site closes any open pop-up so the page is not hidden
                    // behind it.
                    if (mWebviewPop != null) {
                        Log.i("Chck popup open", "In");
                        mWebviewPop.setVisibility(View.GONE);
                        mContainer.removeView(mWebviewPop);
                        mWebviewPop = null;
                    }

                    return false;
                } else {
                    // 소셜 로그인 관련된 주소일 경우에는 로드
                    if (h != null && (h.endsWith("kakao.com") || h.endsWith("naver.com") || h.endsWith("google.com") || h.endsWith("apple.com")
                            || h.endsWith("logins.daum.net") || h.endsWith("kauth.kakao.com")
                            || h.endsWith("accounts.kakao.com"))) {

                        // Cafe pages on that domain go to an external viewer instead of the
                        // WebView.
                        if (h.endsWith("naver.com") && url.contains("cafe")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;

                        }

                        return false;
                    } else if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(url));
                        startActivity(intent);

                        return true;
                    } else if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse(url));
                        startActivity(intent);

                        return true;
                    } else if (h != null) {
                        if (h.indexOf("dawondns.com") > -1) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } else if (h.indexOf("pmshop.co.kr") > -1) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);

                            return true;
                        } else if (h.indexOf("dwapi") < 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }

                    return true;
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("======> ", url);

            // When the login page finishes and a user id and token are stored, the stored profile
            // is pushed into the page's setUserInfo, each value escaped by toJsStringContent; the
            // site value loses its "_login" suffix, so a stored "google_login" is passed as
            // "google".
            if (url.contains("/login/login.opi?lang")) {
                String id = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_ID, "");
                String email = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_EMAIL, "");
                String name = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_NAME, "");
                String token = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_KEY_AUTHORIZATION, "");
                String site = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_KEY_Site, "");
                String iot_ssid = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_WIFI_SSID, "");

                if (!id.equals("") && !token.equals("")) {
                    String v_where = site.replace("_login", "");

                    String injection_code = "javascript:setUserInfo('" + toJsStringContent(id) + "', '" + toJsStringContent(token) + "', '" + toJsStringContent(email) + "', '" + toJsStringContent(name) + "', '" + toJsStringContent(v_where) + "')";
                    Log.d("=====> ", "setUserInfo : " + id);
                    mWebview.loadUrl(injection_code);
                } else {
                    // 로그인 정보가 없으면 FCM_LINK_URL 초기화
                    PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_FCM_LINK_URL, null);
                }

                // With a stored SSID and login, the SSID change is sent through PwmcDataManager;
                // its result comes back to onPwmcDataSuccessReceiver or onPwmcDataFailReceiver.
                if (!"".equals(iot_ssid) && !id.equals("") && !token.equals("")) {
                    pwmcDataManager.requestChangeUserSsid(id, token, uuidStr, iot_ssid);
                }
            }

            if (url.contains("/mypage/mypage.opi") || url.contains("/mypage/productApInfo.opi")) {
                String ap_ssid = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_WIFI_SSID, "");
                String ap_pass = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_WIFI_PASS, "");

                if (!ap_ssid.equals("") && !ap_pass.equals("")) {
                    // replaceAll turns each ' into \' so the values fit inside the quoted JS
                    // arguments; for example an SSID of it's is sent as it\'s.
                    String set_pass_code = "javascript:setApInfo('" + ap_ssid.replaceAll("'", "\\\\'") + "','" + ap_pass.replaceAll("'", "\\\\'") + "')";
                    mWebview.loadUrl(set_pass_code);
                }
            }

            // a page with no host (about:blank after an error) and the social-login hosts that
            // shouldOverrideUrlLoading keeps in the WebView are not opened outside
            String pageHost = Uri.parse(url).getHost();
            // Any other finished page with a host is also handed to an external viewer with
            // ACTION_VIEW, even though it has already loaded in the WebView.
            if (pageHost != null && !url.contains(ServerConfig.api_server_addr) && !url.contains("oauth") &&
                    !url.contains("https://nid.naver.com/nidlogin.login") &&
                    !url.contains("accounts.kakao.com") &&
                    !(pageHost.endsWith("kakao.com") || pageHost.endsWith("naver.com") || pageHost.endsWith("google.com")
                    || pageHost.endsWith("apple.com") || pageHost.endsWith("logins.daum.net"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            // When the product list loads, the stored location goes to the page, the page becomes
            // a root page, and any pending push link is used once and then cleared.
            if (url.contains("/product/productList.opi")) {
                String latitude = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_LATITUDE, "");
                String longitude = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_LONGITUDE, "");

                setLocationInfo(latitude, longitude);

                isFirstPage = true;

                String link_url = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_FCM_LINK_URL, null);

                if (link_url != null) {
                    // The same parsing as in the broadcast receiver: device_id and end_alarm
                    // values taken from "&"-separated pairs open the alarm popup.
                    if (link_url.contains("end_alarm")) {
                        String[] urlParts = link_url.split("&");
                        String alarm = "", device_id = "";

                        for (int i = 0; i < urlParts.length; i++) {
                            if (urlParts[i].contains("device_id")) {
                                device_id = urlParts[i].split("=", -1)[1];
                            } else if (urlParts[i].contains("end_alarm")) {
                                alarm = urlParts[i].split("=", -1)[1];
                            }
                        }
                        if (!"".equals(alarm)) {
                            WebIoTActivity.this.viewPopupNoti(device_id, alarm);
                        }

                    } else {
                        // Links without "dwapi" are opened by another app, and failures are
                        // ignored; links containing it load in the main WebView.
                        if (!link_url.contains("dwapi")) {
                            try {
                                Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
                                startActivity(newIntent);
                            } catch (Exception e) {
                            }
                        } else {
                            mWebview.loadUrl(link_url);
                        }
                    }

                    PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_FCM_LINK_URL, null);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("onReceivedError", "onReceivedError");
            Log.d("onReceivedError", "Check : " + errorCode + " - " + description + " " + failingUrl);
            Toast.makeText(mContext, R.string.toast_message_not_connect_wifi, Toast.LENGTH_SHORT).show();

            // Loading about:blank after an error makes the blank page the current root, so back
            // asks to exit rather than returning to the failed page.
            mWebview.loadUrl("about:blank");
            isFirstPage = true;

        }
    }

    /**
     * Bridge object exposed as AndroidApp; its methods run on a WebView background thread, so any
     * method that touches mWebview posts the work to the UI thread.
     */
    class JavascriptManager {
        private Context mContext;

        JavascriptManager(Context context) {
            mContext = context;
        }

        @JavascriptInterface //이 이벤트는 websetting과 별개의 event이다.
        public void setSystemFontSize(String paramValue) {
            // Boolean.valueOf treats only "true", ignoring case, as true; any other non-null text
            // turns the system font size off.
            if (paramValue != null) {
                try {
                    PreferenceConfig.setUseSystemFontSize(Boolean.valueOf(paramValue));

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mWebview.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebview.getSettings().setTextZoom(PreferenceConfig.getWebViewTextZoom(getResources().getConfiguration().fontScale));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public boolean getSystemFontSize() {
            // Reads the key by its literal name, with true when nothing is stored.
            return PreferencesManager.getInstance().getBoolean("PREF_KEY_USE_SYSTEM_FONT_SIZE", true);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void loginGoogle(String _id, String _token, String _email, String _name, String _site) {
            Logging.i("Check in loginGoogle : " + _id + ", " + _email + ", " + _name + ", " + _site);

            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_ID, _id);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_EMAIL, _email);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_NAME, _name);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_KEY_AUTHORIZATION, _token);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_KEY_Site, _site + "_login");

            finish();
        }

        @JavascriptInterface
        public void selectDeviceId(String id) {
            showToast(id);
        }

        @JavascriptInterface
        public void setUserInfo(String id, String token, String email, String name, String site) {
            Log.d("setUserInfo ====>  ", id + "/" + name + "/" + email + "/" + site);

            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_ID, id);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_EMAIL, email);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_NAME, name);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_KEY_AUTHORIZATION, token);
            PreferencesManager.getInstance().setString(PreferenceConfig.PERF_KEY_Site, site + "_login");
        }

        // 제품 등록 페이지 이동
        @JavascriptInterface
        public void productAdd() {
            // Resets the back-press state because the user leaves the current page for another
            // activity.
            isFirstPage = false;
            backPressedToExit = false;
            startActivity(new Intent(mContext, RegisterThingActivity.class));
        }

        // 구글계정 로그인
        @JavascriptInterface
        public void loginWithGoogle(String client_id) {
            try {
                Intent intent = new Intent(WebIoTActivity.this, ThingWebActivity.class);
                intent.putExtra("url_event", "google_login");
                intent.putExtra("client_id", client_id);
                // Started with request code 0, which matches neither branch of onActivityResult,
                // so any result it returns is ignored.
                startActivityForResult(intent, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setApInfo(String ssid, String pw) {
            Log.d("=====> setApInfo", ssid);
            try {
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_WIFI_SSID, ssid);
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_WIFI_PASS, pw);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 위젯에 수집기 ID 값을 전달하는 메서드
        @JavascriptInterface
        public void setWidgetDevice(String ids) {
            // Stores the id list as given, with no parsing here.
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_DEVICE_LIST, ids);
        }

        // 로그아웃 처리
        @JavascriptInterface
        public void logout() {
            try {
                LogoutUtil.logout();

                // After logout, sends ACTION_APPWIDGET_UPDATE to DevicePowerWidget through a
                // PendingIntent broadcast so the widget receives an update.
                Intent intent = new Intent(WebIoTActivity.this, DevicePowerWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(WebIoTActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                pendingIntent.send();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // 앱 종료
        @JavascriptInterface
        public void finishApp() {
            try {
                // Finishes every activity in this task, then System.exit(0) ends the process.
                finishAffinity();
                System.runFinalization();
                System.exit(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // 버전 정보 업데이트
        @JavascriptInterface
        public String get_app_version() {
            // Returns the versionName, "" when there is no package manager, or null when the
            // lookup throws.
            String version = null;

            try {

                PackageManager packageManager = WebIoTActivity.this.getPackageManager();

                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(WebIoTActivity.this.getPackageName(), 0);
                    version = packageInfo.versionName;
                } else {
                    version = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
                version = null;
            }

            return version;
        }

        // 언어 로케일 확인
        @JavascriptInterface
        public String get_locale() {
            // Returns the language code of the current locale, such as "en", or "" if reading it
            // fails.
            String language = "";

            try {

                language = WebIoTActivity.this.getResources().getConfiguration().locale.getLanguage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return language;
        }

        //new 토큰 가져오기
        @JavascriptInterface
        public String get_fcm_token() {
            // Returns the field as it stands, so a page calling early may get the token stored by
            // an earlier run before the async fetch in onCreate completes.
            return fcm_token;
        }

        // 단말 고유값 확인
        @JavascriptInterface
        public String get_terminal_id() {
            return uuidStr;
        }

        // 단말 name 확인
        @JavascriptInterface
        public String get_terminal_name() {
            return terminal_name;
        }

        // 단말 고유값 반환
        @JavascriptInterface
        public String getPosition() {
            // Returns the terminal id, the same value as get_terminal_id, not a position.
            return uuidStr;
        }

        // 사진 선택 (C: 카메라, A: 앨범)
        @JavascriptInterface
        public void move_pic_select(String requestType) {
            // Passes "C" or "A" on to the permission check, which ends in captureCamera or
            // getAlbum.
            checkPermissionCamera(requestType);
        }

        // 구글 플레이 스토어 이동
        @JavascriptInterface
        public void goStore() {
            // Opens the store app page for the package; if no app handles market: links, the web
            // store page opens instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drarelix.aipm"
                )));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drarelix.aipm"
                )));
            }

        }

        // 위치 전달
        @JavascriptInterface
        public String get_location() {
            // Returns "lat,lon" from the last stored fix, or just "," when no fix has been stored.
            String latitude = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_LATITUDE, "");
            String longitude = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_LONGITUDE, "");
            Log.i("", "Check in : " + latitude + " : " + longitude);

            return latitude + "," + longitude;
        }

        @JavascriptInterface
        public void sendImage(String data) {
            try {
                // 공유하고자 하는 이미지 String 값을 Bitmap 으로 변환합니다.
                Bitmap bitmap;
                // Strips a PNG data-URI prefix if present, then decodes the remaining Base64 into
                // a bitmap.
                byte[] decoded = Base64.decode(data.replace("data:image/png;base64,", ""), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                // 임시로 앱 내부에 파일로 저장합니다.
                File cachePath = new File(getFilesDir(), "share_image.png");
                try (FileOutputStream fos = new FileOutputStream(cachePath)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
                    fos.flush();
                }
                // 앱 내부에 저장된 파일을 공유할 수 있는 uri 형식으로 변환합니다.
                Uri shareImageFileUri;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // N이전
                    shareImageFileUri = Uri.fromFile(cachePath);
                } else { // N이후
                    // From API 24 the file is shared through FileProvider with the package name as
                    // authority, so the receiving app gets a content URI.
                    shareImageFileUri = FileProvider.getUriForFile(getBaseContext(), getPackageName(), cachePath);
                }

                share(shareImageFileUri);

            } catch (Exception e) {
                // Any failure in decoding, writing or sharing is only printed, and the page is
                // told nothing.
                e.printStackTrace();
            }
        }

        // 수집기 인증키 적용
        @JavascriptInterface
        public void openDataCollectorPage(String device_id, String api_key) {
            // For device_id "abc" the URL is admin_domain + "/meiot/device/deviceList/abc.html".
            String url = ServerConfig.admin_domain + "/meiot/device/deviceList/" + device_id + ".html";

            // 브라우저를 띄웁니다.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            Bundle headers = new Bundle();
            // Browser.EXTRA_HEADERS asks the browser to send the API key as a request header;
            // browsers that ignore this extra send no header.
            headers.putString("USER_API_KEY", api_key);
            intent.putExtra(Browser.EXTRA_HEADERS, headers);
            startActivity(intent);
        }
    }

    /**
     * Set in checkPermissionCamera to "C" or "A" and used by the camera permission result to pick
     * the action to start.
     */
    String targetOpenFunction;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.i("Check Permission result", " - " + requestCode + " : " + permissions.length + " : " + grantResults.length);

        if (requestCode == PERMISSION_FINE_LOCATION) {
            for (int index = 0; index < permissions.length; index++) {
                if (permissions[index].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The stored flag controls the GPS-settings dialog in later onCreate runs;
                    // granting also starts location updates right away.
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        PreferencesManager.getInstance().setBoolean(PreferenceConfig.PERMISSION_LOCATION, true);

                        registerLocationUpdates();
                    } else {
                        PreferencesManager.getInstance().setBoolean(PreferenceConfig.PERMISSION_LOCATION, false);
                    }
                } else if (permissions[index].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    // Once phone state is granted, the terminal id is rebuilt exactly as in
                    // onCreate and stored again.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            uuidStr = "";
                        } else {
                            uuidStr = tm.getDeviceId();
                        }
                    }

                    if (uuidStr == null || "".equals(uuidStr)) {
                        uuidStr = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                    }

                    if (uuidStr == null) {
                        uuidStr = "";
                    }

                    PreferencesManager.getInstance().setString(PreferenceConfig.PERF_TERMINAL_ID, uuidStr);
                }
            }
        } else if (requestCode == MY_PERMISSION_CAMERA) {
            for (int i = 0; i < grantResults.length; i++) {
                // 허용을 하지 않았다면
                if (grantResults[i] < 0) {
                    Toast.makeText(WebIoTActivity.this, "해당 권한을 활성화 하셔야 합니다.", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if ("C".equals(targetOpenFunction)) {
                        captureCamera();
                    } else if ("A".equals(targetOpenFunction)) {
                        getAlbum();
                    }

                    targetOpenFunction = null;
                }
            }
        }
    }

    private void registerLocationUpdates() {
        // Needs fine or coarse location; with neither granted no updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Network updates at most every 1000 ms and GPS every 3000 ms, each after at least 1 m of
        // movement; both go to the same listener.
        mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mLocationListener);
        mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, mLocationListener);

    }

    /**
     * Stores the first fix from either provider and then removes all updates, so each registration
     * yields one stored fix.
     */
    public final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (ActivityCompat.checkSelfPermission(WebIoTActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(WebIoTActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                // Formats with seven decimals; locales that use a comma as decimal mark give
                // "126,9779692", which the replace below turns into "126.9779692" so the stored
                // value and the page always see a dot.
                longitude = String.format("%3.7f", (float) (location.getLongitude()));
                latitude = String.format("%3.7f", (float) (location.getLatitude()));
                // Removing the listener after one GPS fix also stops the network updates
                // registered with the same listener.
                mLM.removeUpdates(mLocationListener);

                if (longitude.indexOf(",") > -1) {
                    longitude = longitude.replace(",", ".");
                }

                if (latitude.indexOf(",") > -1) {
                    latitude = latitude.replace(",", ".");
                }

                Logging.i("WebIotActivity", "longitude: " + longitude);
                Logging.i("WebIotActivity", "latitude: " + latitude);
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_LATITUDE, latitude);
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_LONGITUDE, longitude);
            } else {
                // A network fix is handled the same way as a GPS fix: formatted, normalised to a
                // dot and stored, with updates removed.
                longitude = String.format("%3.7f", (float) (location.getLongitude()));
                latitude = String.format("%3.7f", (float) (location.getLatitude()));

                if (longitude.indexOf(",") > -1) {
                    longitude = longitude.replace(",", ".");
                }

                if (latitude.indexOf(",") > -1) {
                    latitude = latitude.replace(",", ".");
                }

                mLM.removeUpdates(mLocationListener);

                Logging.i("WebIotActivity", "longitude: " + longitude);
                Logging.i("WebIotActivity", "latitude: " +latitude);
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_LATITUDE, latitude);
                PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_LONGITUDE, longitude);
            }
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Shows a dialog that cannot be dismissed by back or an outside tap; confirm opens the system
     * location settings, cancel just closes it.
     */
    private void chkGpsService() {
        String gps = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        Logging.i("gps dialog", gps);

        GpsSettingDialog = new Dialog(this);

        GpsSettingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GpsSettingDialog.setContentView(R.layout.popup_common);
        GpsSettingDialog.setCancelable(false);

        // Full-width dialog window whose height follows its content.
        GpsSettingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView title = GpsSettingDialog.findViewById(R.id.popup_common_title);
        TextView content = GpsSettingDialog.findViewById(R.id.popup_common_content);

        title.setText("위치 서비스 설정");
        String msg = "무선 네트워크 사용, GPS 위성 사용을 모두 체크하셔야 정확한 위치 서비스가 가능합니다.\n위치 서비스 기능을 설정하시겠습니까?";
        content.setText(msg);

        Button cancel = GpsSettingDialog.findViewById(R.id.popup_common_cancel_btn);
        Button confirm = GpsSettingDialog.findViewById(R.id.popup_common_confirm_btn);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                gpsOptionsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(gpsOptionsIntent);
                GpsSettingDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GpsSettingDialog.dismiss();
            }
        });
        GpsSettingDialog.show();
    }

    /**
     * The coordinates are inserted into the JS call without escaping and arrive as the stored
     * decimal strings.
     */
    public void setLocationInfo(String lat, String lon) {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:get_lat('" + lat + "', '" + lon + "');");
            }
        });
    }

    public void viewPopupNoti(String device_id, String target) {
        // Both values are escaped before being placed inside the quoted JS arguments of
        // alarm_info_get_share.
        final String tmp_id = toJsStringContent(device_id);
        final String tmp_target = toJsStringContent(target);
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                mWebview.loadUrl("javascript:alarm_info_get_share('" + tmp_id + "', '" + tmp_target + "');");
            }
        });
    }

    private static String toJsStringContent(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * The token argument is not used: the injected token is ssoToken, read from preferences in
     * onCreate. The status loses its "_login" suffix before it is sent.
     */
    public void setUserInfo(String id, String token, String email, String name, String status) {
        final String id_temp = id;
        final String name_temp = name;
        final String email_temp = email;
        final String status_temp = status;
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                String status = status_temp.replace("_login", "");

                String injection_code = "javascript:setUserInfo('" + toJsStringContent(id_temp) + "', '" + toJsStringContent(ssoToken) + "', '" + toJsStringContent(email_temp) + "', '" + toJsStringContent(name_temp) + "', '" + toJsStringContent(status) + "')";
                Log.d("=====> ", "setUserInfo : " + id_temp);
                mWebview.loadUrl(injection_code);
            }
        });
    }

    /**
     * FCM Push 메세지 수신 시 페이지를 새로고침한다.
     */
    public void sendPushNotification(RemoteMessage remoteMessage) {
        // Reloads the current page; the message contents are not read.
        mWebview.reload();
    }

    //공유하기
    public void share(Uri img) {
        // Sends the image straight to ACTION_SEND with no chooser; when no app can take it, the
        // exception is only printed.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, img);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPwmcDataFailReceiver(String failCode, String command, String data) {
        // Failures of PwmcDataManager requests, such as the SSID change from onPageFinished, are
        // only logged.
        Logging.i("RegisterThing.onPwmcDataFailReceiver(): loading end: " + failCode + " : " + command);
    }

    @Override
    public void onPwmcDataSuccessReceiver(ResultData resultData) throws NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // Successful PwmcDataManager results are only logged; nothing in the page is updated.
        Logging.i("PWMC SUCCESS :" + resultData.getCommand());
    }
}
