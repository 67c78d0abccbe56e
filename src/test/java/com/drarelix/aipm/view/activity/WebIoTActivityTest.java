package com.drarelix.aipm.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.drarelix.aipm.R;
import com.drarelix.aipm.TestProcess;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.widget.DevicePowerWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import standin.CloudApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs the web page asks of WebIoTActivity through the "AndroidApp" bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebIoTActivityTest {

    private static final String HOST = "https://api.iot-prod.example:18443";

    private Application app;
    private CloudApiStandIn cloud;
    private ActivityController<WebIoTActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestProcess.fresh();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        cloud = new CloudApiStandIn("1.2.18");
        ServerConfig.Herit_main_url = cloud.url() + "%s";
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** as the launcher starts the app */
    private WebIoTActivity start() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        controller = Robolectric.buildActivity(WebIoTActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
        shadowOf(controller.get()).clearNextStartedActivities(); // the permission request of onCreate
        return controller.get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.full_webview);
    }

    private static WebIoTActivity.JavascriptManager bridge(WebIoTActivity activity) {
        return (WebIoTActivity.JavascriptManager) shadowOf(webView(activity)).getJavascriptInterface("AndroidApp");
    }

    private static String lastUrl(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static void pageFinished(WebIoTActivity activity, String path) {
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), HOST + path);
    }

    private static String pref(String key) {
        return PreferencesManager.getInstance().getString(key, "");
    }

    private static String[] answerPermissions(Activity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        for (String permission : asked) {
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(permission);
        }
        shadowOf(activity).clearNextStartedActivities();
        return asked;
    }

    @Test
    public void keepsTheLoginAndSendsTheSavedSsid() throws Exception {
        WebIoTActivity first = start();
        bridge(first).setUserInfo("kim", "tok", "kim@mail.example", "Kim's", "kakao");
        bridge(first).setApInfo("Home", "pw");
        assertEquals("kim", pref("sId"));
        assertEquals("tok", pref("sAuth"));
        assertEquals("kakao_login", pref("sSite"));
        // the same screen, right after the first login: the saved SSID goes out with the user id
        pageFinished(first, "/iot2/login/login.opi?lang=ko");
        for (int i = 0; i < 100 && cloud.userSsids.isEmpty(); i++) Thread.sleep(100);
        assertEquals("PUT", cloud.last("/api/v1/accounts/put/userSsid").method);
        assertEquals("{kim=Home}", cloud.userSsids.toString());
        controller.pause().stop().destroy();

        WebIoTActivity next = start();
        pageFinished(next, "/iot2/login/login.opi?lang=ko");

        // each value stays one string literal of the page's script, a quote in the name too
        assertEquals("javascript:setUserInfo('kim', 'tok', 'kim\\u0040mail\\u002eexample', 'Kim\\u0027s', 'kakao')", lastUrl(next));
    }

    @Test
    public void googleLoginGoesThroughThingWebActivity() {
        WebIoTActivity web = start();
        bridge(web).loginWithGoogle("client-1");

        Intent intent = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(ThingWebActivity.class.getName(), intent.getComponent().getClassName());
        ThingWebActivity login = Robolectric.buildActivity(ThingWebActivity.class, intent).setup().get();
        Uri page = Uri.parse(shadowOf(webView(login)).getLastLoadedUrl());
        assertEquals("accounts.google.com", page.getHost());
        assertEquals("client-1", page.getQueryParameter("client_id"));
        assertEquals(HOST + "/iot2", page.getQueryParameter("redirect_uri"));

        ((ThingWebActivity.JavascriptManager) shadowOf(webView(login)).getJavascriptInterface("AndroidApp"))
                .loginGoogle("kim", "tok", "kim@gmail.example", "Kim", "google");
        assertEquals("kim", pref("sId"));
        assertEquals("tok", pref("sAuth"));
        assertEquals("google_login", pref("sSite"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        controller.pause().resume();
        assertEquals("javascript:window.location.reload( true )", lastUrl(web));
    }

    @Test
    public void logoutClearsLoginAndUpdatesWidget() {
        WebIoTActivity web = start();
        bridge(web).setUserInfo("kim", "tok", "kim@mail.example", "Kim", "kakao");
        bridge(web).setWidgetDevice("a,b");
        CookieManager.getInstance().setCookie(HOST, "JSESSIONID=1");

        bridge(web).logout();

        assertEquals("", pref("sId"));
        assertEquals("", pref("sAuth"));
        assertEquals("", pref("PREF_KEY_WIDGET_DEVICE_LIST"));
        assertFalse(CookieManager.getInstance().hasCookies());
        boolean widgetTold = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            widgetTold |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && DevicePowerWidget.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(widgetTold);
    }

    @Test
    public void navigationRulesAndBackKey() {
        WebIoTActivity web = start();
        WebView view = webView(web);
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(view, HOST + "/iot2/mypage/mypage.opi"));
        assertNull(shadowOf(web).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, HOST + "/iot2/etc/privacy.opi"));
        assertEquals(Uri.parse(HOST + "/iot2/etc/privacy.opi"), shadowOf(web).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.example/item/1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@mail.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(web).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://accounts.google.com/signin"));
        assertNull(shadowOf(web).getNextStartedActivity());
        // a social-login page the WebView keeps, and the blank page after a load error, finish
        // loading in the WebView without also opening outside
        client.onPageFinished(view, "https://accounts.google.com/signin");
        client.onPageFinished(view, "about:blank");
        assertNull(shadowOf(web).getNextStartedActivity());

        // an inner page: back is the page's back
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(lastUrl(web).contains("history.back()"));
        assertFalse(web.isFinishing());

        // a first page: the second press exits
        client.shouldOverrideUrlLoading(view, HOST + "/iot2/product/productList.opi");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("뒤로 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    @Test
    public void factsForThePage() {
        PreferencesManager.getInstance().setString("useraor", "term-1");
        PreferencesManager.getInstance().setString("latitude", "37.5665000");
        PreferencesManager.getInstance().setString("longitude", "126.9780000");
        RuntimeEnvironment.setFontScale(1.3f);
        WebIoTActivity web = start();
        WebIoTActivity.JavascriptManager page = bridge(web);

        assertEquals("1.2.18", page.get_app_version());
        assertEquals("term-1", page.get_terminal_id());
        assertEquals("37.5665000,126.9780000", page.get_location());

        assertEquals(130, webView(web).getSettings().getTextZoom());
        page.setSystemFontSize("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, webView(web).getSettings().getTextZoom());
        assertFalse(page.getSystemFontSize());

        page.showToast("저장되었습니다");
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());

        page.setApInfo("Kim's AP", "pw");
        pageFinished(web, "/iot2/mypage/mypage.opi");
        assertEquals("javascript:setApInfo('Kim\\'s AP','pw')", lastUrl(web));

        page.setWidgetDevice("a,b");
        assertEquals("a,b", pref("PREF_KEY_WIDGET_DEVICE_LIST"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPhotoReachesThePageResized() throws Exception {
        WebIoTActivity web = start();
        bridge(web).move_pic_select("A");
        String[] asked = answerPermissions(web);
        web.onRequestPermissionsResult(24319, asked, new int[asked.length]);
        ShadowActivity.IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1440, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        String call = lastUrl(web);
        String prefix = "javascript:setFileDataURI('data:image/png;base64,";
        assertTrue(call, call.startsWith(prefix));
        byte[] png = Base64.decode(call.substring(prefix.length(), call.indexOf('\'', prefix.length())), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(720, sent.getWidth());
        assertEquals(450, sent.getHeight());

        // a pick that is no image still answers the page, with no data
        File note = new File(app.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(note)) {
            out.write("not an image".getBytes());
        }
        bridge(web).move_pic_select("A");
        web.onRequestPermissionsResult(24319, asked, new int[asked.length]);
        pick = shadowOf(web).getNextStartedActivityForResult();
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        assertEquals("javascript:setFileDataURI('data:image/png;base64,',true);", lastUrl(web));
    }

    @Test
    public void cameraGetsAFileProviderOutput() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        WebIoTActivity web = start();
        bridge(web).move_pic_select("C");
        String[] asked = answerPermissions(web);
        web.onRequestPermissionsResult(24319, asked, new int[asked.length]);

        Intent capture = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.drarelix.aipm", output.getAuthority());
    }

    @Test
    public void sharesAnImageThroughTheFileProvider() {
        WebIoTActivity web = start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        bridge(web).sendImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));

        Intent share = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.drarelix.aipm", stream.getAuthority());
        assertTrue(new File(app.getFilesDir(), "share_image.png").exists());
    }

    @Test
    public void leavesForOtherScreens() {
        WebIoTActivity web = start();

        bridge(web).productAdd();
        assertEquals(RegisterThingActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        bridge(web).goStore();
        assertEquals(Uri.parse("market://details?id=com.drarelix.aipm"), shadowOf(web).getNextStartedActivity().getData());

        bridge(web).openDataCollectorPage("dev1", "key-1");
        Intent page = shadowOf(web).getNextStartedActivity();
        assertEquals(Uri.parse("https://iot-prod.example/meiot/device/deviceList/dev1.html"), page.getData());
        assertEquals("key-1", page.getBundleExtra(Browser.EXTRA_HEADERS).getString("USER_API_KEY"));
    }

    @Test
    public void locationFixReachesTheProductList() {
        WebIoTActivity web = start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        web.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferencesManager.getInstance().getBoolean("bPermission", false));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        String lat = String.format("%3.7f", (float) 37.5665);
        String lon = String.format("%3.7f", (float) 126.978);
        assertEquals(lat, pref("latitude"));
        assertEquals(lon, pref("longitude"));

        pageFinished(web, "/iot2/product/productList.opi");
        assertEquals("javascript:get_lat('" + lat + "', '" + lon + "');", lastUrl(web));
    }

    @Test
    public void missingGpsProviderAsksForLocationSettings() {
        PreferencesManager.getInstance().setBoolean("bPermission", true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
        WebIoTActivity web = start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("위치 서비스 설정", ((TextView) dialog.findViewById(R.id.popup_common_title)).getText().toString());
        dialog.findViewById(R.id.popup_common_confirm_btn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
    }
}
