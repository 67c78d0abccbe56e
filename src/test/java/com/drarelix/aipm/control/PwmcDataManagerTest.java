/*
 * Runs PwmcDataManager against a local CloudApiStandIn HTTP server. It checks what goes out
 * (method, path and JSON shape) and which callback each answer reaches. Both callbacks feed one
 * queue, so each request is followed by exactly one take through success() or failure(), in
 * request order. The fail codes checked are 100 when no connection is made, 102 for an unexpected
 * status, 103 for a 200 that cannot be parsed, and the HTTP status itself for 401 and 404.
 */
package com.drarelix.aipm.control;

import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.dto.ResultData;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CloudApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** App version check and the rules every server call rests on, against the cloud stand-in. */
public class PwmcDataManagerTest {

    /**
     * Callbacks can arrive on another thread, and a blocking queue hands them to the test thread.
     */
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /**
     * Successes arrive as ResultData. Failures arrive as a three-element array of fail code,
     * command and response body.
     */
    private final PwmcDataManager manager = new PwmcDataManager(new PwmcDataManager.OnPwmcDataCallback() {
        @Override
        public void onPwmcDataSuccessReceiver(ResultData resultData) {
            answers.add(resultData);
        }

        @Override
        public void onPwmcDataFailReceiver(String failCode, String command, String data) {
            answers.add(new String[]{failCode, command, data});
        }
    });
    private CloudApiStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        ServerConfig.setRealServer(true);
        // The server reports 1.2.19 as the latest app version and already holds one hub owned by
        // kim.
        cloud = new CloudApiStandIn("1.2.19",
                new CloudApiStandIn.Device("DAWONDNS-G200_ZB-0011223344ff", "kim", "hub", "hub.svg", "", true));
        // Herit_main_url is a format string whose %s receives each API path, for example
        // cloud.url() followed by /api/v1/device/app/version_check.
        ServerConfig.Herit_main_url = cloud.url() + "%s";
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private ResultData success() throws InterruptedException {
        // Waits at most 10 s. A timeout gives null, which fails the instanceof check and prints
        // the message.
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("expected a success, got " + answer, answer instanceof ResultData);
        return (ResultData) answer;
    }

    private String[] failure() throws InterruptedException {
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("expected a failure, got " + answer, answer instanceof String[]);
        return (String[]) answer;
    }

    @Test
    public void appVersionCheckReachesSuccessReceiver() throws Exception {
        // The version sent, 1.2.18, is below the server's 1.2.19, and the call still ends in the
        // success receiver with command pwmc_0998.
        manager.requestLastAppVersion("1.2.18");

        ResultData result = success();
        assertEquals("pwmc_0998", result.getCommand());
        assertEquals("SUCCESS", result.getHERIT_Response_single().getResult());
        CloudApiStandIn.Received request = cloud.last("/api/v1/device/app/version_check");
        assertEquals("POST", request.method);
        // The body must be a POST of {info:{os_type:Android, version:1.2.18}}.
        JsonObject info = request.body.getAsJsonObject("info");
        assertEquals("Android", info.get("os_type").getAsString());
        assertEquals("1.2.18", info.get("version").getAsString());
    }

    @Test
    public void statusCodesReachTheirReceivers() throws Exception {
        // 201 is a success
        manager.requestNetset("kim", "token", "term", "a1b2c3d4e5f6", "P200_A", "127.0", "37.5");
        // The server answers 201 here. The id expected back joins the company DAWONDNS, the model
        // P200_A and the MAC.
        assertEquals("DAWONDNS-P200_A-a1b2c3d4e5f6", success().getHERIT_Response_single().getDevice_id());

        // any status but 200/201/401/404 gives 102 with the body
        manager.requestNetset("kim", "token", "term", "a1b2c3d4e5f6", "P200_A", "127.0", "37.5");
        // The same MAC again makes the server refuse, which gives code 102 with command pwmc_0201
        // and the server's body as data.
        String[] conflict = failure();
        assertEquals("102", conflict[0]);
        assertEquals("pwmc_0201", conflict[1]);
        assertTrue(conflict[2].contains("REGISTERED"));

        // A device the server does not know gives 404.
        manager.requestRegSuccess("kim", "token", "term", "DAWONDNS-P200_A-ffffffffffff");
        String[] unknown = failure();
        assertEquals("404", unknown[0]);
        assertTrue(unknown[2].contains("NOT REGISTERED"));

        // An empty authorization token gives 401.
        manager.requestReport("kim", "", "DAWONDNS-P200_A-a1b2c3d4e5f6", "term");
        assertEquals("401", failure()[0]);

        // a 200 that getResultData does not parse
        manager.requestChangeDeviceSsid("kim", "token", "DAWONDNS-P200_A-a1b2c3d4e5f6", "term", "Home");
        // The server applies the SSID change and answers 200, but the reply does not parse: code
        // 103, command pwmc_0250.
        String[] unparsed = failure();
        assertEquals("103", unparsed[0]);
        assertEquals("pwmc_0250", unparsed[1]);
        assertEquals("Home", cloud.devices.get("DAWONDNS-P200_A-a1b2c3d4e5f6").ssid);

        // Port 1 on the loopback has nothing listening, so the request cannot connect and the code
        // is 100.
        ServerConfig.Herit_main_url = "http://127.0.0.1:1%s";
        manager.requestLastAppVersion("1.2.18");
        assertEquals("100", failure()[0]);
    }

    @Test
    public void requestsGoOutWithTheirMethodAndShape() throws Exception {
        // The user SSID change goes out as PUT and the server stores it, but the reply ends in the
        // failure receiver with command pwmc_0105.
        manager.requestChangeUserSsid("kim", "token", "term", "Home");
        assertEquals("pwmc_0105", failure()[1]);
        assertEquals("PUT", cloud.last("/api/v1/accounts/put/userSsid").method);
        assertEquals("Home", cloud.userSsids.get("kim"));

        // reg_device goes out under "device" with its own keys
        manager.requestInclusion("kim", "token", "term", "DAWONDNS-G200_ZB-0011223344ff", "zigbee", "00124b0001020304", "127.0", "37.5");
        assertEquals("SUCCESS", success().getHERIT_Response_single().getResult());
        // The device object carries hub_device_id, model_id, mac, company, longitude and latitude.
        // company is DAWONDNS even though no company argument was passed.
        JsonObject device = cloud.last("/api/v1/devices/register/inclusion").body.getAsJsonObject("device");
        assertEquals("DAWONDNS-G200_ZB-0011223344ff", device.get("hub_device_id").getAsString());
        assertEquals("zigbee", device.get("model_id").getAsString());
        assertEquals("00124b0001020304", device.get("mac").getAsString());
        assertEquals("DAWONDNS", device.get("company").getAsString());
        assertEquals("127.0", device.get("longitude").getAsString());
        assertEquals("37.5", device.get("latitude").getAsString());

        // Status 0 goes out under device.status, and the server's answer PAIRING arrives as a
        // success.
        manager.requestInclusionCheck("kim", "token", "term", "DAWONDNS-G200_ZB-0011223344ff", "00124b0001020304", "0");
        assertEquals("PAIRING", success().getHERIT_Response_single().getResult());
        CloudApiStandIn.Received check = cloud.last("/api/v1/devices/register/inclusion/check");
        assertEquals("POST", check.method);
        assertEquals("0", check.body.getAsJsonObject("device").get("status").getAsString());

        // device_arr sends the status list under "devices"
        manager.requestRegSuccess("kim", "token", "term", "DAWONDNS-G200_ZB-0011223344ff");
        // The status check posts a devices array instead of a device object. Each entry's msg
        // reads (o is r) resources such as /100/0/31, account.terminal_id is set, and there is no
        // info key. The sv of the reply's third e entry is true.
        ResultData status = success();
        assertEquals("true", status.getHERIT_status_find_array().getstatus().get(0).getmsg().gete().get(2).getsv());
        JsonObject polled = cloud.last("/api/v1/devices/control/check").body;
        assertFalse(polled.has("device"));
        JsonObject msg = polled.getAsJsonArray("devices").get(0).getAsJsonObject().getAsJsonObject("msg");
        assertEquals("r", msg.get("o").getAsString());
        assertEquals("/100/0/31", msg.getAsJsonArray("e").get(2).getAsJsonObject().get("n").getAsString());
        assertEquals("term", polled.getAsJsonObject("account").get("terminal_id").getAsString());
        assertNull(polled.get("info"));
    }
}
