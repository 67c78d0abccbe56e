/*
 * Runs TcpManager against a plug on loopback port 5000, with the phone's DHCP gateway set to
 * 127.0.0.1. The listener turns every event into a string on one queue: responses as they arrive
 * and failures as "fail" plus the code. The tests cover the whole soft-AP exchange, a clean close
 * without reconnecting, retries when connections are reset, and the failure when nothing listens.
 */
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
            // Empty responses are dropped, so only real answers are queued.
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
        // Closed after each test, so no manager thread keeps running into the next test.
        tcp.close();
    }

    private String next() throws InterruptedException {
        // Gives null after 15 s without an event, which fails the equals check that follows.
        return heard.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void talksToThePlugAndClosesWithoutReconnect() throws Exception {
        CloudApiStandIn cloud = new CloudApiStandIn("1.2.18");
        // The plug has MAC a1b2c3d4e5f6 and model code B540, and it reports two networks when it
        // scans.
        PlugStandIn plug = new PlugStandIn("a1b2c3d4e5f6", "B540", cloud, "Home:-40", "Office:-70");
        try {
            tcp.start();
            // TCP_CONNECT is the manager's own event once the socket is up, before any command is
            // sent.
            assertEquals("TCP_CONNECT", next());

            tcp.sendMessage(tcp.go_test_start());
            // The answer to go_test_start carries the MAC between START_OK: and #.
            assertEquals("START_OK:a1b2c3d4e5f6#", next());

            tcp.sendMessage(tcp.get_softap_apscan(""));
            assertEquals("{\"scan_result\":[\"Home:-40\",\"Office:-70\"]}", next());

            // The SSID contains quotes, and the plug must read back exactly Home "5G".
            tcp.sendMessage(tcp.get_softap_data("a1b2c3d4e5f6", "mqtt", "8883", "yes", "Home \"5G\"", "pw", "kim",
                    "DAWONDNS", "B540_W", "37.5", "127.0", "dwd"));
            assertEquals("{\"mac\":\"a1b2c3d4e5f6\",\"result\":\"OK\"}", next());
            assertEquals("Home \"5G\"", plug.info.get("ssid").getAsString());

            tcp.sendMessage(tcp.get_softap_connectap("a1b2c3d4e5f6"));
            assertEquals("{\"mac\":\"a1b2c3d4e5f6\",\"result\":\"OK\"}", next());
            // After connectap, the server holds the plug as company-model-MAC:
            // DAWONDNS-B540_W-a1b2c3d4e5f6.
            assertTrue(cloud.devices.containsKey("DAWONDNS-B540_W-a1b2c3d4e5f6"));

            // After close, the thread must end within 5 s, the plug must have seen only one
            // connection, and no further event may arrive.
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
    public void aPlugThatResetsEachConnectionIsRetriedAtTheSameStackDepth() throws Exception {
        // Records the thread's stack depth at each TCP_CONNECT. If a retry called connect again
        // from inside the failed attempt, the depth would grow.
        List<Integer> depths = new CopyOnWriteArrayList<>();
        tcp = new TcpManager(context, new TcpManager.OnTcpCallBackListener() {
            @Override
            public void onTcpResponseReceiver(String data) {
                if ("TCP_CONNECT".equals(data)) depths.add(Thread.currentThread().getStackTrace().length);
            }

            @Override
            public void onTcpFailReceiver(String failCode) {
            }
        });
        try (ServerSocket plug = new ServerSocket()) {
            plug.setReuseAddress(true);
            plug.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5000));
            new Thread(() -> {
                try {
                    while (true) {
                        Socket connection = plug.accept();
                        // SO_LINGER with timeout 0 makes close send a reset instead of a normal
                        // FIN.
                        connection.setSoLinger(true, 0); // the close resets the connection
                        connection.close();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            tcp.start();
            // Polls for up to 10 s until 20 connections have been seen.
            for (int i = 0; i < 100 && depths.size() < 20; i++) Thread.sleep(100);
        }
        assertTrue(depths.toString(), depths.size() >= 20);
        // The 1st and the 20th connect happen at the same depth, so the retries loop instead of
        // nesting.
        assertEquals(depths.toString(), depths.get(0), depths.get(19));
    }

    @Test
    public void nothingListeningGivesConnectFailure() throws Exception {
        // Nothing listens on port 5000 in this test, so the connect fails with code 100.
        tcp.start();
        assertEquals("fail 100", next());
    }
}
