/*
 * STAND-IN for the Wi-Fi plug on its soft AP (TCP port 5000 at the Wi-Fi gateway): a device, which
 * cannot be had here. Not the real firmware: it listens on 127.0.0.1:5000 only (the tests set the
 * phone's DhcpInfo gateway to 127.0.0.1), reads the app's lines and answers as the plug does. On
 * connectap it "joins" the router by registering itself with the cloud stand-in.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlugStandIn {

    public static final int PORT = 5000;

    /** 12 lowercase hex digits */
    public final String mac;
    /** soft-AP name, DWD-<model letters and 3 digits>_<last 6 of the MAC> */
    public final String ssid;
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** the info JSON the app sent (router, user, model, server), null before it */
    public volatile JsonObject info;
    public volatile int connections;

    private final String[] scan;
    private final CloudApiStandIn cloud;
    private final ServerSocket server;

    /** scan: what the plug's own AP scan finds, each "ssid:level" */
    public PlugStandIn(String mac, String model, CloudApiStandIn cloud, String... scan) throws IOException {
        this.mac = mac;
        this.ssid = "DWD-" + model.replaceFirst("^([A-Z]{1,2}[0-9]{3}).*", "$1") + "_" + mac.substring(6);
        this.cloud = cloud;
        this.scan = scan;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread(this::accept, "plug-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                connections++;
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = socket.getOutputStream();
                String line;
                while ((line = in.readLine()) != null) {
                    received.add(line);
                    String answer = answer(line);
                    if (answer != null) {
                        out.write(answer.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // the app closed the connection, or stop()
            }
        }
    }

    private String answer(String line) {
        if (line.equals("[DUT<-PC] START")) {
            return "START_OK:" + mac + "#";
        }
        if (!line.startsWith("{")) {
            return null;
        }
        JsonObject message = JsonParser.parseString(line).getAsJsonObject();
        String command = message.has("command") ? message.get("command").getAsString() : "";
        if (command.equals("apscan")) {
            StringBuilder list = new StringBuilder();
            for (String ap : scan) {
                list.append(list.length() == 0 ? "" : ",").append('"').append(ap).append('"');
            }
            return "{\"scan_result\":[" + list + "]}";
        }
        if (command.equals("connectap")) {
            if (info == null) {
                return "{\"mac\":\"" + mac + "\",\"err_code\":\"2\"}";
            }
            cloud.register("DAWONDNS-" + info.get("model").getAsString() + "-" + mac, info.get("user_id").getAsString());
            return "{\"mac\":\"" + mac + "\",\"result\":\"OK\"}";
        }
        if (!message.has("ssid") || message.get("ssid").getAsString().isEmpty()) {
            return "{\"mac\":\"" + mac + "\",\"err_code\":\"1\"}";
        }
        info = message;
        return "{\"mac\":\"" + mac + "\",\"result\":\"OK\"}";
    }
}
