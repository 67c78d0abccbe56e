/*
 * Drives RegisterThingActivity end to end, as its page and the user would. openRegistration goes
 * through IntroActivity and WebIoTActivity's productAdd, and page() calls the AndroidApp bridge on
 * a thread of its own. until() lets the main looper and real time run together, so the activity's
 * ticking loops, the network and the plug all move forward. The checks read the JavaScript the app
 * loads into the page, the dialogs shown, the devices the server stores and the activity's soft-AP
 * state. The flows covered are the Wi-Fi plug, the network gateway, NB-IoT, and Zigbee or Z-Wave
 * through a hub, plus rotation and the loops' time limits.
 */
package com.drarelix.aipm.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarelix.aipm.R;
import com.drarelix.aipm.TestProcess;
import com.drarelix.aipm.adapter.WifiListAdapter;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.view.fragment.RegisterWebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.CloudApiStandIn;
import standin.PlugStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device registration as the page and the user drive it; the activity's loops tick once a
 * second on the main looper, the server and the plug are the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegistrationFlowTest.RecordingWebView.class)
public class RegistrationFlowTest {

    /** Keeps every URL a WebView loads, so the test sees each call the app makes on its page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every URL loaded, in order, including the javascript: calls the app makes on the page.
         */
        final List<String> loaded = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The URL is recorded before the normal shadow behaviour runs, so getLastLoadedUrl
            // keeps working.
            loaded.add(url);
            super.loadUrl(url, headers);
        }
    }

    /**
     * This hub is registered to kim on the server in setUp.
     */
    private static final String HUB = "DAWONDNS-G200_ZB-0011223344ff";
    /**
     * The MAC of the Wi-Fi plug and of the network gateway.
     */
    private static final String MAC = "a1b2c3d4e5f6";

    private Application app;
    private CloudApiStandIn cloud;
    private ActivityController<RegisterThingActivity> controller;
    private RegisterThingActivity activity;
    private RegisterWebViewFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Resets the process state and the static registration type that an earlier test left
        // behind.
        TestProcess.fresh();
        RegisterThingActivity.REGISTER_WORKING_TYPE = RegisterThingActivity.REGISTER_WORKING_TYPE_NONE;
        app = RuntimeEnvironment.getApplication();
        cloud = new CloudApiStandIn("1.2.18", new CloudApiStandIn.Device(HUB, "kim", "허브", "hub.svg", "", true));
        // Points every API call at the local server.
        ServerConfig.Herit_main_url = cloud.url() + "%s";
        // Stores the login (sId, sAuth, useraor) and the position that the registration requests
        // carry.
        PreferencesManager.getInstance().setString("sId", "kim");
        PreferencesManager.getInstance().setString("sAuth", "tok");
        PreferencesManager.getInstance().setString("useraor", "term-1");
        PreferencesManager.getInstance().setString("latitude", "37.5665000");
        PreferencesManager.getInstance().setString("longitude", "126.9780000");
    }

    @After
    public void tearDown() {
        // The activity is destroyed first and the server is stopped after it.
        closeRegistration();
        cloud.stop();
    }

    /** the web screen's productAdd, as the user opens registration */
    private void openRegistration() throws Exception {
        // Any earlier registration screen is torn down first, so only one activity at a time runs
        // its loops.
        closeRegistration();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        WebIoTActivity web = Robolectric.buildActivity(WebIoTActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        call((WebView) web.findViewById(R.id.full_webview), "productAdd");
        // RegisterThingActivity is built from the intent that WebIoTActivity started on
        // productAdd, as on the phone.
        controller = Robolectric.buildActivity(RegisterThingActivity.class, shadowOf(web).getNextStartedActivity()).setup();
        activity = controller.get();
        fragment = (RegisterWebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.register_fragment_container);
    }

    private void closeRegistration() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** calls the page's "AndroidApp" bridge as the WebView does: on a thread of its own */
    private static void call(WebView view, String name, String... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("AndroidApp");
        Method method = null;
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            // The last method with that name and argument count is the one chosen. If none
            // matches, method stays null and the test fails at setAccessible.
            if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) method = candidate;
        }
        method.setAccessible(true);
        Method found = method;
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The method is invoked off the main thread, like WebView's bridge, so work it posts to
        // the UI thread runs as it would on the phone.
        Thread javaBridge = new Thread(() -> {
            try {
                found.invoke(bridge, (Object[]) args);
            } catch (ReflectiveOperationException e) {
                failure.set(e.getCause());
            }
        });
        javaBridge.start();
        // Waits up to 10 s. An exception thrown inside the bridge method is rethrown here as an
        // AssertionError.
        javaBridge.join(10000);
        if (failure.get() != null) throw new AssertionError(failure.get());
        // Runs whatever the bridge method posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void page(String name, String... args) throws Exception {
        call(fragment.getWebView(), name, args);
    }

    private List<String> pageCalls() {
        return ((RecordingWebView) Shadow.extract(fragment.getWebView())).loaded;
    }

    /** the main looper runs while real time passes, as on the phone */
    private static void until(String what, BooleanSupplier done, int seconds) throws InterruptedException {
        // Each round advances the looper's clock by 100 ms and then sleeps 100 ms of real time, so
        // timers and background threads move together. For example, seconds=15 gives 150 rounds,
        // about 15 s of each.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    private static Dialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(R.id.popup_common_title);
            // Matches only dialogs that are showing and whose common title view has exactly that
            // text.
            if (dialog.isShowing() && view != null && title.contentEquals(view.getText())) return dialog;
        }
        return null;
    }

    private static ListView apListShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives the latest dialog's network list, or null when that dialog is closed or has no
        // such list.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.network_listview) : null;
    }

    private static WifiListAdapter rows(ListView list) {
        // The list wraps the WifiListAdapter in a HeaderViewListAdapter. Unwrapping gives the rows
        // without any headers.
        return (WifiListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** the phone's Wi-Fi: that network, its gateway this machine */
    private void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1 (little-endian)
        for (Context context : new Context[]{app, activity}) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setConnectionInfo(info);
            shadowOf(wifi).setDhcpInfo(dhcp);
        }
    }

    /**
     * Builds a scan entry with only the SSID, the signal level in dBm and the frequency in MHz
     * set.
     */
    private static ScanResult ap(String ssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    private boolean pageGot(String call) {
        return pageCalls().contains(call);
    }

    @Test
    public void wifiPlugRegistersOverItsSoftAp() throws Exception {
        // Grants location permission, which Wi-Fi scan results require.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The plug reports Kim-Router at -45 and Home at -60, and it registers with the same
        // server.
        PlugStandIn plug = new PlugStandIn(MAC, "B540", cloud, "Kim-Router:-45", "Home:-60");
        try {
            openRegistration();
            onWifi("Home");
            page("selectDeviceId", "Smart Plug");
            // The product list maps the soft-AP name B540 to the product code B540_W.
            page("setDeviceListJson", "{\"Smart Plug\":[{\"product_ssid\":\"B540\",\"product_code\":\"B540_W\"}]}");
            page("nextPage", "2");
            page("nextPage", "3");
            page("showWifiSetting");
            // showWifiSetting opens the system Wi-Fi settings.
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

            // the user joins the plug's soft AP in the settings; the loop brings the app back
            controller.pause();
            // While the activity is paused, the phone joins the plug's soft AP. The activity's
            // loop must notice this and reach state 2 within 10 s.
            onWifi(plug.ssid);
            until("the soft AP", () -> activity.getSoftap() == 2, 10);
            controller.resume();
            // state 2 on a real soft AP (a 192.168.x.x gateway) starts the activity's TcpManager
            activity.getTcpManager().startflag();
            activity.getTcpManager().start();
            // The plug's MAC reaches the fragment from its answer over TCP.
            until("the plug's MAC", () -> MAC.equals(fragment.getPwManagerDeviceID()), 15);

            // the phone's own scan: no soft APs, no 5 GHz, no hidden networks
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Of the five networks scanned, only Home and Office (named and on 2.4 GHz) are
            // listed. Cafe5G at 5180 MHz, the plug's own SSID and the empty SSID are left out.
            shadowOf(wifi).setScanResults(List.of(ap("Home", -40, 2412), ap("Cafe5G", -50, 5180),
                    ap(plug.ssid, -30, 2437), ap("", -60, 2412), ap("Office", -70, 2437)));
            page("showApList");
            until("the phone's AP list", () -> apListShowing() != null, 5);
            ListView phoneList = apListShowing();
            assertEquals(2, rows(phoneList).getCount());
            assertEquals("Office", rows(phoneList).getItem(1));
            // Confirming closes the list.
            ShadowDialog.getLatestDialog().findViewById(R.id.select_network_confirm_button).performClick();

            // the plug's own scan, when the phone's cannot start
            shadowOf(wifi).setStartScanSucceeds(false);
            shadowOf(wifi).setScanResults(List.of());
            // With the phone's scan failing, the app lists what the plug scanned instead. until
            // waits for a list dialog other than the first one.
            page("showApList");
            until("the plug's AP list", () -> apListShowing() != null && apListShowing() != phoneList, 10);
            ListView plugList = apListShowing();
            assertEquals("Kim-Router", rows(plugList).getItem(0));
            // Clicking position 1 and confirming hands Home to the page as the chosen network.
            plugList.performItemClick(null, 1, 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.select_network_confirm_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pageGot("javascript:setNetworkNameAp(\"Home\");"));
            // The password typed on the page.
            page("setWifiPassword", "pw1234");

            page("nextPage", "4");
            page("nextPage", "5");
            // Pages 4 and 5 send the settings to the plug, and state 5 follows its OK. The plug
            // then holds the router's SSID and password, the user id and the model code.
            until("the plug's OK", () -> activity.getSoftap() == 5, 15);
            assertEquals("Home", plug.info.get("ssid").getAsString());
            assertEquals("pw1234", plug.info.get("pass").getAsString());
            assertEquals("kim", plug.info.get("user_id").getAsString());
            assertEquals("B540_W", plug.info.get("model").getAsString());

            // state 5 on a real soft AP tells the plug to join the router
            activity.callconnectap();
            activity.setCallconnectAP(true);
            until("the router dialog", () -> dialogTitled("사용자 공유기 설정") != null, 15);
            // The phone is back on Home before the user confirms the router dialog.
            onWifi("Home");
            dialogTitled("사용자 공유기 설정").findViewById(R.id.popup_common_confirm_btn).performClick();

            // Success shows as progress step 4. After it, the server's device record gets Home as
            // its SSID and a repint request arrives.
            until("success", () -> pageGot("javascript:updateProgressBar(\"4\");"), 30);
            String id = "DAWONDNS-B540_W-" + MAC;
            until("the device's ssid", () -> "Home".equals(cloud.devices.get(id).ssid), 10);
            assertNotNull(cloud.last("/api/v1/devices/control/repint"));
        } finally {
            plug.stop();
        }
    }

    @Test
    public void networkGatewayRegistersOnceThenIsAlreadyRegistered() throws Exception {
        // Two rounds with the same MAC: the first registers the gateway, and the second finds it
        // already on the server and ends on fail page 2.
        for (int attempt = 0; attempt < 2; attempt++) {
            openRegistration();
            // a new screen starts with no kind of registration, whatever the last one was
            assertEquals(RegisterThingActivity.REGISTER_WORKING_TYPE_NONE, RegisterThingActivity.REGISTER_WORKING_TYPE);
            // The network gateway path is product netpmanagermini, page 11, the gateway's MAC,
            // then pages 13 and 5.
            page("selectDeviceId", app.getString(R.string.netpmanagermini));
            page("nextPage", "11");
            page("setNetworkPowermanagerMac", MAC);
            page("nextPage", "13");
            page("nextPage", "5");
            if (attempt == 0) {
                // Confirming the notice dialog starts the registration. Success shows as progress
                // step 3, and the server then holds DAWONDNS-P200_A followed by the MAC.
                until("the confirm dialog", () -> dialogTitled("네트워크 파워매니저 등록 안내") != null, 15);
                dialogTitled("네트워크 파워매니저 등록 안내").findViewById(R.id.popup_common_confirm_btn).performClick();
                until("success", () -> pageGot("javascript:updateProgressBar(\"3\");"), 20);
                assertTrue(cloud.devices.containsKey("DAWONDNS-P200_A-" + MAC));
            } else {
                until("fail page 2", () -> pageGot("javascript:showFailPage('2');"), 15);
            }
        }
    }

    @Test
    public void nbIotDeviceRegistersFromItsQrCode() throws Exception {
        openRegistration();
        page("selectDeviceId", "NBIoT-Product");
        page("nextPage", "21");

        page("qrScanNbiot");
        // The scanner's result comes back as SCAN_RESULT. NB-0001 does not match the expected
        // pattern, so only a toast follows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NB-0001"));
        assertEquals("QR코드 패턴 매칭오류", ShadowToast.getTextOfLatestToast());

        page("qrScanNbiot");
        // 123e-a1b2c3d4e5 matches and reaches the page through setQRScan.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "123e-a1b2c3d4e5"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageGot("javascript:setQRScan(\"123e-a1b2c3d4e5\");"));

        page("nextPage", "23");
        page("nextPage", "5");
        // The device is stored under DAWONDNS-MODEL_NB followed by the scanned code.
        until("registration", () -> cloud.devices.containsKey("DAWONDNS-MODEL_NB-123e-a1b2c3d4e5"), 15);
        // NB-IoT has no status to poll: the flow ends after its wait
        until("success", () -> pageGot("javascript:updateProgressBar(\"3\");"), 90);
    }

    @Test
    public void zigbeeAndZwaveDevicesPairThroughTheirHub() throws Exception {
        // Each row holds the product, the hub id, the device MAC and the expected device id. The
        // last row uses a hub the server does not have, so it expects no id.
        String[][] cases = {
                {"Zigbee Product", HUB, "00124b0001020304", "DAWONDNS-zigbee-00124b0001020304"},
                {"ZWave Product", HUB, "c0ffee01", "DAWONDNS-zwave-c0ffee01"},
                {"Zigbee Product", "DAWONDNS-G200_ZB-ffffffffffff", "00124b0001020304", null}};
        for (String[] device : cases) {
            openRegistration();
            // The hub path is product, page 31, hub id, pages 33 and 34, device MAC, then page 5.
            page("selectDeviceId", device[0]);
            page("nextPage", "31");
            page("selectHubDeviceId", device[1]);
            page("nextPage", "33");
            page("nextPage", "34");
            page("setNetworkPowermanagerMac", device[2]);
            page("nextPage", "5");
            if (device[3] != null) {
                // A pairing request dialog appears while the hub pairs. Success then shows as
                // progress step 3, with the device stored as company-protocol-MAC.
                until("the pairing dialog", () -> dialogTitled("장치 페어링 설정 요청") != null, 20);
                until("success", () -> pageGot("javascript:updateProgressBar(\"3\");"), 20);
                assertTrue(cloud.devices.containsKey(device[3]));
            } else {
                // An unknown hub ends on fail page 81.
                until("fail page 81", () -> pageGot("javascript:showFailPage('81');"), 15);
            }
        }
    }

    @Test
    public void theRegistrationPageSurvivesRotationAndClosesItsPopup() throws Exception {
        openRegistration();
        // recreate destroys and rebuilds the activity as a rotation would, and the new fragment
        // must load the product add page again.
        controller.recreate();
        activity = controller.get();
        fragment = (RegisterWebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.register_fragment_container);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServerConfig.getWebProductAddUrl(), shadowOf(fragment.getWebView()).getLastLoadedUrl());

        // the page opens a window, then closes it itself
        ViewGroup frame = fragment.getView().findViewById(R.id.webview_frame);
        // The WebViewTransport in the message is how onCreateWindow hands back the new window. The
        // chrome client must add the popup WebView as a second child of the frame.
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()));
        opened.obj = fragment.getWebView().new WebViewTransport();
        shadowOf(fragment.getWebView()).getWebChromeClient().onCreateWindow(fragment.getWebView(), false, true, opened);
        assertEquals(2, frame.getChildCount());
        WebView popup = (WebView) frame.getChildAt(1);
        // When the popup closes itself it must be removed, which leaves only the main WebView.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(1, frame.getChildCount());
    }

    private static void runFor(int seconds) throws InterruptedException {
        // Works like until, but always runs for the full time because it has nothing to wait for.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** the server stops answering in state 2; once the loop's limit has passed, one fail page and the loop ends */
    private void stuckPastTheLimit(int limit, String failPage) throws Exception {
        until("state 2", () -> activity.getSoftap() == 2, 20);
        runFor(2); // the state's first ticks
        // Setting the private threadcount to the limit puts the loop at its time limit without
        // waiting it out.
        Field threadcount = RegisterThingActivity.class.getDeclaredField("threadcount");
        threadcount.setAccessible(true);
        threadcount.setInt(activity, limit);
        until("the fail page", () -> pageGot(failPage), 10);
        runFor(3);
        // Three more seconds of ticks must not repeat the fail page, and the loop must have
        // stopped.
        assertEquals(1, pageCalls().stream().filter(failPage::equals).count());
        assertFalse(activity.isRunthread());
    }

    @Test
    public void gatewayAndHubLoopsStopAtTheirTimeLimit() throws Exception {
        openRegistration();
        page("selectDeviceId", app.getString(R.string.netpmanagermini));
        page("nextPage", "11");
        page("setNetworkPowermanagerMac", MAC);
        page("nextPage", "13");
        page("nextPage", "5");
        until("the confirm dialog", () -> dialogTitled("네트워크 파워매니저 등록 안내") != null, 15);
        // The address is switched after the dialog shows, so only the registration itself fails to
        // reach the server.
        ServerConfig.Herit_main_url = "http://127.0.0.1:9%s"; // nothing listens there
        dialogTitled("네트워크 파워매니저 등록 안내").findViewById(R.id.popup_common_confirm_btn).performClick();
        // The gateway loop has limit 120 and ends on fail page 1.
        stuckPastTheLimit(120, "javascript:showFailPage('1');");

        // Hub devices end on fail page 99 at their limit, which is 120 for Zigbee and 150 for
        // Z-Wave.
        String[][] hubDevices = {{"Zigbee Product", "120"}, {"ZWave Product", "150"}};
        for (String[] device : hubDevices) {
            // Each round restores the server address, so the flow reaches state 2 before the
            // server goes silent.
            ServerConfig.Herit_main_url = cloud.url() + "%s";
            openRegistration();
            page("selectDeviceId", device[0]);
            page("nextPage", "31");
            page("selectHubDeviceId", HUB);
            page("nextPage", "33");
            page("nextPage", "34");
            page("setNetworkPowermanagerMac", "00124b0001020304");
            page("nextPage", "5");
            until("state 2", () -> activity.getSoftap() == 2, 20);
            ServerConfig.Herit_main_url = "http://127.0.0.1:9%s";
            stuckPastTheLimit(Integer.parseInt(device[1]), "javascript:showFailPage('99');");
        }
    }
}
