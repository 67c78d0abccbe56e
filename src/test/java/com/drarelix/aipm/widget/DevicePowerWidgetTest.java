/*
 * Drives DevicePowerWidget through Robolectric's shadow AppWidgetManager as a launcher would, and
 * reads back the views it would show. setUp resets process state and the widget's static tables,
 * and starts a loopback HTTP server (CloudApiStandIn) seeded with four devices. It then points
 * ServerConfig.Herit_main_url at that server, so every request the widget makes lands there and is
 * recorded in cloud.received. Each test saves a comma-separated id list under
 * PREF_KEY_WIDGET_DEVICE_LIST, broadcasts an update, taps or resizes the widget, and checks both
 * the views and the server's state.
 */
package com.drarelix.aipm.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarelix.aipm.R;
import com.drarelix.aipm.TestProcess;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.view.activity.IntroActivity;
import com.drarelix.aipm.view.activity.WidgetThingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import standin.CloudApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget as the launcher drives it, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicePowerWidgetTest {

    private static final String PLUG_A = "DAWONDNS-B540_W-a1";
    private static final String PLUG_B = "DAWONDNS-B540_W-b2";
    private static final String DOOR = "DAWONDNS-D100_ZB-c3";
    private static final String CLIMATE = "DAWONDNS-TH110_ZB-d4";

    private Application app;
    private CloudApiStandIn cloud;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        TestProcess.fresh();
        // These tables are static, so they outlive a test within the same JVM; clearing them keeps
        // one test's devices and responses out of the next.
        DevicePowerWidget.devTable.clear();
        DevicePowerWidget.respTable.clear();
        app = RuntimeEnvironment.getApplication();
        cloud = new CloudApiStandIn("1.2.18",
                new CloudApiStandIn.Device(PLUG_A, "kim", "거실", "plug.svg", "", true),
                new CloudApiStandIn.Device(PLUG_B, "kim", "주방", "plug.svg", "", false),
                new CloudApiStandIn.Device(DOOR, "kim", "현관문", "door.svg", "", true),
                new CloudApiStandIn.Device(CLIMATE, "kim", "온습도", "sensor-th.svg", "23.5;41.2", false));
        ServerConfig.Herit_main_url = cloud.url() + "%s";
        // The user id matches the owner of the seeded devices, and the token must be non-blank,
        // because the server answers 401 to any account whose sso_token is empty.
        PreferencesManager.getInstance().setString("sId", "kim");
        PreferencesManager.getInstance().setString("sAuth", "tok");
        // The returned id is what widget() and resize() use to address this one widget instance.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DevicePowerWidget.class, R.layout.widget_device_power);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** the widget as the launcher shows it */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    private String text(String name) {
        // Views are found by resource name, so tests can build indexed names such as
        // textViewDeviceName0 at run time.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    private int visibility(String name) {
        return widget().findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).getVisibility();
    }

    private void send(Intent intent) {
        // Setting the component makes the broadcast explicit to the widget's receiver; idling the
        // main looper runs that receiver and anything it posts before the caller asserts.
        app.sendBroadcast(intent.setComponent(new ComponentName(app, DevicePowerWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void update(String ids) {
        // The update broadcast carries no ids, so the list goes through the same preference key
        // that the settings screen writes in the last test.
        PreferencesManager.getInstance().setString("PREF_KEY_WIDGET_DEVICE_LIST", ids);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    }

    private void tap(String name) {
        widget().findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long widgetReads() {
        // Counts the widget list requests the server recorded, which shows whether a refresh tap
        // reached the network.
        return cloud.received.stream().filter(r -> r.path.equals("/api/v1/devices/widget/get")).count();
    }

    private void resize(int maxHeight) {
        // Only the maximum height is sent, so the layout rows can depend on height alone here.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    @Test
    public void updateDrawsTheSavedDevicesInTheirOrder() {
        // The server lists matches in id order (A, B, door, climate) and drops gone-id. The widget
        // therefore must restore the saved order (climate, B, door, A) and skip the unknown id,
        // filling slots 0 to 3 and leaving slot 4 invisible.
        update(CLIMATE + "," + PLUG_B + ",gone-id," + DOOR + "," + PLUG_A);

        assertEquals(View.GONE, visibility("widget_info_text"));
        assertEquals("온습도", text("textViewDeviceName0"));
        // The info "23.5;41.2" becomes 23 and 41, so the fractional parts are dropped; 23.5 does
        // not round up to 24.
        assertEquals("23℃/41%", text("textViewDeviceStatus0"));
        assertEquals("주방", text("textViewDeviceName1"));
        assertEquals("OFF", text("textViewDeviceStatus1"));
        assertEquals("현관문", text("textViewDeviceName2"));
        assertEquals("OPEN", text("textViewDeviceStatus2"));
        assertEquals("거실", text("textViewDeviceName3"));
        assertEquals("ON", text("textViewDeviceStatus3"));
        assertEquals(View.INVISIBLE, visibility("device4"));
        // The pattern accepts two digits for each field of the refresh time, for example 05/03
        // 14:07:09.
        assertTrue(text("widget_update_time").matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // An empty list shows the info text instead of the device container.
        update("");
        assertEquals(View.VISIBLE, visibility("widget_info_text"));
        assertEquals(View.GONE, visibility("widget_device_container"));
    }

    @Test
    public void tapSwitchesAPlugOnceButNeverASensor() throws Exception {
        update(PLUG_B + "," + DOOR);

        tap("frameWidgetItem0");
        // The status changes on screen at once, while the server call runs off the main thread.
        // The loop therefore polls for up to 50 × 100 ms = 5 s.
        assertEquals("ON", text("textViewDeviceStatus0"));
        for (int i = 0; i < 50 && !cloud.devices.get(PLUG_B).power; i++) Thread.sleep(100);
        assertTrue(cloud.devices.get(PLUG_B).power);

        tap("frameWidgetItem0"); // within a second: ignored
        // The status stays ON and does not flip back, so the second tap had no effect.
        assertEquals("ON", text("textViewDeviceStatus0"));

        tap("frameWidgetItem1");
        assertEquals("OPEN", text("textViewDeviceStatus1"));
        // The fixed wait gives any background request time to arrive, so the check that none was
        // made for the door sensor means something.
        Thread.sleep(500);
        assertTrue(cloud.devices.get(DOOR).power);
        assertEquals(0, cloud.received.stream().filter(r -> r.path.equals("/api/v1/devices/control/set")
                && r.body.toString().contains(DOOR)).count());
    }

    @Test
    public void refreshSettingsAndSize() {
        update(PLUG_A);
        // The baseline is taken after update(), which has already made its own read.
        long reads = widgetReads();
        tap("widget_refresh_btn");
        assertEquals(reads + 1, widgetReads());
        tap("widget_refresh_btn"); // within 5 s: not again
        assertEquals(reads + 1, widgetReads());

        // At the default size only the first row shows. A maximum height of 200 adds layer 2 but
        // not layer 3, and 120 hides layer 2 again.
        assertEquals(View.GONE, visibility("device_layer2"));
        resize(200);
        assertEquals(View.VISIBLE, visibility("device_layer2"));
        assertEquals(View.GONE, visibility("device_layer3"));
        resize(120);
        assertEquals(View.GONE, visibility("device_layer2"));

        tap("widget_setting_btn");
        // With a token saved, settings opens WidgetThingActivity; once sAuth is blank, the same
        // tap opens IntroActivity.
        assertEquals(WidgetThingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        PreferencesManager.getInstance().setString("sAuth", "");
        tap("widget_setting_btn");
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsScreenChoosesTheWidgetsDevices() throws Exception {
        update("");
        tap("widget_setting_btn");
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The screen is built from the intent the widget actually fired, so the extras it reads
        // are the widget's own.
        WidgetThingActivity screen = Robolectric.buildActivity(WidgetThingActivity.class, settings).setup().get();
        WebView page = screen.findViewById(R.id.full_webview);
        assertEquals(ServerConfig.getWebWidgetAddUrl(), shadowOf(page).getLastLoadedUrl());

        Object bridge = shadowOf(page).getJavascriptInterface("AndroidApp");
        // The bridge's class is not visible here, so its method is found by reflection and made
        // accessible before it is called.
        Method setWidgetDevice = bridge.getClass().getDeclaredMethod("setWidgetDevice", String.class);
        setWidgetDevice.setAccessible(true);
        setWidgetDevice.invoke(bridge, PLUG_A + "," + PLUG_B);
        // The bridge call's effects are checked only after the main looper is idled, so anything
        // it posts has run.
        shadowOf(Looper.getMainLooper()).idle();

        // One bridge call both saves the list and redraws the widget in saved order, then finishes
        // the settings screen.
        assertEquals(PLUG_A + "," + PLUG_B, PreferencesManager.getInstance().getString("PREF_KEY_WIDGET_DEVICE_LIST", ""));
        assertEquals("거실", text("textViewDeviceName0"));
        assertEquals("주방", text("textViewDeviceName1"));
        assertTrue(screen.isFinishing());
    }
}
