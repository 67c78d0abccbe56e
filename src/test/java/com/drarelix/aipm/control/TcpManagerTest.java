package com.drarelix.aipm.control;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CloudApiStandIn;
import standin.PlugStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The soft-AP conversation with the plug, at the Wi-Fi gateway 127.0.0.1 port 5000. */
@RunWith(RobolectricTestRunner.class)
public class TcpManagerTest {

    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final TcpManager.OnTcpCallBackListener listener = new TcpManager.OnTcpCallBackListener() {
        @Override
        public void onTcpResponseReceiver(String data) {
            if (!data.isEmpty()) heard.add(data);
        }

        @Override
        public void onTcpFailReceiver(String failCode) {
            heard.add("fail " + failCode);
        }
    };
    private Context context;
    private TcpManager tcp;

    @Before
    public void gatewayIsLoopback() {
        context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, little-endian as Android gives it
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        tcp = new TcpManager(context, listener);
    }

    @After
    public void closeTcp() {
        tcp.close();
    }

    private String next() throws InterruptedException {
        return heard.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void talksToThePlugAndClosesWithoutReconnect() throws Exception {
        CloudApiStandIn cloud = new CloudApiStandIn("1.2.18");
        PlugStandIn plug = new PlugStandIn("a1b2c3d4e5f6", "B540", cloud, "Home:-40", "Office:-70");
        try {
            tcp.start();
            assertEquals("TCP_CONNECT", next());

            tcp.sendMessage(tcp.go_test_start());
            assertEquals("START_OK:a1b2c3d4e5f6#", next());

            tcp.sendMessage(tcp.get_softap_apscan(""));
            assertEquals("{\"scan_result\":[\"Home:-40\",\"Office:-70\"]}", next());

            tcp.sendMessage(tcp.get_softap_data("a1b2c3d4e5f6", "mqtt", "8883", "yes", "Home \"5G\"", "pw", "kim",
                    "DAWONDNS", "B540_W", "37.5", "127.0", "dwd"));
            assertEquals("{\"mac\":\"a1b2c3d4e5f6\",\"result\":\"OK\"}", next());
            assertEquals("Home \"5G\"", plug.info.get("ssid").getAsString());

            tcp.sendMessage(tcp.get_softap_connectap("a1b2c3d4e5f6"));
            assertEquals("{\"mac\":\"a1b2c3d4e5f6\",\"result\":\"OK\"}", next());
            assertTrue(cloud.devices.containsKey("DAWONDNS-B540_W-a1b2c3d4e5f6"));

            tcp.close();
            tcp.join(5000);
            assertFalse(tcp.isAlive());
            assertEquals(1, plug.connections);
            assertEquals(null, heard.poll(1, TimeUnit.SECONDS));
        } finally {
            plug.stop();
            cloud.stop();
        }
    }

    @Test
    public void nothingListeningGivesConnectFailure() throws Exception {
        tcp.start();
        assertEquals("fail 100", next());
    }
}
