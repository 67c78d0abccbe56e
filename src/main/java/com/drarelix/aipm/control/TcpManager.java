/*
 * Keeps a TCP connection to the gateway of the current Wi-Fi network open on its own thread,
 * passes every read to OnTcpCallBackListener and reconnects until close is called. run tries
 * connect up to three times, sends a greeting line, then loops on blocking reads. End of stream or
 * an error drops to the finally block, and the outer loop connects again. sendMessage writes
 * through the same stream from other threads, and the get_softap and go_test helpers only build
 * strings to send.
 */
package com.drarelix.aipm.control;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.config.TcpConfig;
import com.drarelix.aipm.util.Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class TcpManager extends Thread {

    /**
     * Volatile so that close, called from another thread, is seen by the run loops; it is the only
     * exit from the do-while.
     */
    private volatile boolean isFinish = false;

    private OnTcpCallBackListener onTcpCallBackListener;
    private Socket socket;
    private DataInputStream bufferedReader;
    private DataOutputStream bufferedWriter;
    private Context context;
    /**
     * Counts failed connect attempts within one pass and is reset to 0 before each pass.
     */
    private int connectRepeatCount = 0;
    private int port = ServerConfig.TCP_PORT;

    public TcpManager(Context context, OnTcpCallBackListener onTcpCallBackListener) {
        this.onTcpCallBackListener = onTcpCallBackListener;
        this.context = context;
    }

    @Override
    public void run() {
        // reconnect until close() is called
        do {

            String readStr =null;
            Logging.i("tcp start");

            connectRepeatCount = 0;
            try {
                while (!isFinish) {

                    // The short-circuit gives up to three attempts; a failure sleeps
                    // CONNECT_FAIL_REFEAT_SLEEP_TIME only while connectRepeatCount is below
                    // CONNECT_FAIL_REFEAT_COUNT, so later failures retry with no delay.
                    if (connect(port) || connect(port) || connect(port)) {


                        bufferedReader = new DataInputStream(socket.getInputStream());
                        bufferedWriter = new DataOutputStream(socket.getOutputStream());
                        // The listener receives the SUCCESS_CONNECT constant through the same
                        // method that later carries the data that is read.
                        onTcpCallBackListener.onTcpResponseReceiver(TcpConfig.SUCCESS_CONNECT);
                        Logging.i("tcp SUCCESS_CONNECT1");

                        PrintWriter wr        = new PrintWriter(bufferedWriter, true);
                        wr.println("hello tcp SUCCESS_CONNECT");

                        while (true) {

                            int status = 0;

                            // A fresh zeroed buffer is used for each read, so bytes past what was
                            // read stay 0.
                            byte[] readBuffer = new byte[14096];
                            Logging.i("Check Reader Status : " +  socket.getReceiveBufferSize());

                            try {
                                // Blocks until data arrives, the 10 second SO_TIMEOUT expires or
                                // the peer closes the connection, in which case status is -1.
                                status = bufferedReader.read(readBuffer);
                                String result = new String(readBuffer, 0, 14096);
                                Logging.i("Check Case 1 = " +status +" : " + result.trim()); // 결과

                            }catch(Exception e)
                            {
                                e.printStackTrace();
                                // After a timeout or error the stream is wrapped again and read
                                // once more; a second failure leaves this loop and goes to the
                                // outer catch.
                                bufferedReader = new DataInputStream(socket.getInputStream());
                                status = bufferedReader.read(readBuffer);

                            }

                            // Decodes the whole buffer, and trim drops the trailing zero bytes
                            // because they sort below space; a 5-byte read of hello gives "hello".
                            // At end of stream the buffer is all zeros, so "" reaches the listener
                            // before the loop breaks.
                            readStr = new String(readBuffer).trim();


                            Logging.i("tcp SUCCESS_CONNECT2",readStr);
                            onTcpCallBackListener.onTcpResponseReceiver(readStr);

                            if (status != -1) {
                                continue;
                            }else
                            {

                                break;
                            }

                        }

                    } else {
                        // After three failed attempts the listener gets FAIL_CODE_CONNECT; break
                        // ends this pass, but the do-while starts another unless close was called.
                        onTcpCallBackListener.onTcpFailReceiver(TcpConfig.FAIL_CODE_CONNECT);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // When close caused the exception by closing the socket, no disconnect is
                // reported.
                if (!isFinish) {
                    Logging.i("tcp getMessage :" +  "" + e.getMessage());
                    onTcpCallBackListener.onTcpFailReceiver(TcpConfig.FAIL_CODE_DISCONNECT);
                }
            } finally {
                // Closing either stream also closes the socket it came from.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Logging.w( e.getMessage());
                    }
                }
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        Logging.w( e.getMessage());
                    }
                }
                Logging.i( "tcp getMessage : socket.isClosed");

            }
        } while (!isFinish);
    }

    public boolean connect(int port) throws InterruptedException {
        try {

            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The gateway int holds the first octet in its lowest byte, so 0x0101A8C0 formats as
            // 192.168.1.1.
            int ip = wm.getDhcpInfo().gateway;
            String addr = String.format("%d.%d.%d.%d",ip&0xff,ip >> 8 & 0xff,ip >> 16 & 0xff,ip >> 24 & 0xff);
            Logging.i( "TcpManager connect :", addr );
            Logging.i( "TcpManager connect :", port );


            socket = new Socket(addr, port);    // gateway of the connected Wi-Fi
            socket.setKeepAlive(true);
            socket.setSoLinger(true, 3);
            socket.setSoTimeout(10 * 1000);				//이 시간 후 timeout 발생
            socket.setOOBInline(true);
            socket.setReceiveBufferSize(1024);
            socket.setReuseAddress(true);

            // Returns true once the socket is connected and configured; any exception, a refused
            // connection included, returns false.
            return true;
        } catch (Exception e) {
            if (connectRepeatCount < TcpConfig.CONNECT_FAIL_REFEAT_COUNT) {
                Logging.i( "connectRepeatCount :", connectRepeatCount);
                sleep(TcpConfig.CONNECT_FAIL_REFEAT_SLEEP_TIME);
                connectRepeatCount++;
            }
            Logging.i( "connect :" ,  e.getMessage());

        }
        return false;
    }

    /**
     * Does nothing before the first successful connect; println adds a line separator and the
     * auto-flushing PrintWriter sends the line at once.
     */
    public void sendMessage(String message)
    {
        if (bufferedWriter != null) {
            Logging.i( "sendMessage", "sending message");
            PrintWriter wr        = new PrintWriter(bufferedWriter, true);
            wr.println(message);
        }

    }


    /**
     * Clears the stop flag that close sets.
     */
    public void startflag()
    {
        isFinish = false;
    }


    /**
     * The flag is set before the socket is closed, so the blocking read in run fails with isFinish
     * already true and the thread exits without a disconnect callback.
     */
    public void close() {
        isFinish = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logging.w(e.getMessage());
            }
        }
    }

    /**
     * Builds the provisioning JSON by hand: caller values go through jsonEscape, the api server
     * address and port come unescaped from ServerConfig, and longi is written under the key long.
     */
    public String get_softap_data(String mac, String server_addr, String server_port, String ssl_support,
                                  String ssid, String pass, String user_id, String company, String model, String lati,
                                  String longi, String topic) {
        return String
                .format("{\"mac\":\"%s\",\"api_server_addr\":\"%s\",\"api_server_port\":\"%s\",\"server_addr\":\"%s\",\"server_port\":\"%s\",\"ssl_support\":\"%s\",\"ssid\":\"%s\",\"pass\":\"%s\",\"user_id\":\"%s\",\"company\":\"%s\",\"model\":\"%s\",\"lati\":\"%s\",\"long\":\"%s\",\"topic\":\"%s\"}",
                        jsonEscape(mac), ServerConfig.api_server_addr, ServerConfig.api_server_port, jsonEscape(server_addr),
                        jsonEscape(server_port), jsonEscape(ssl_support), jsonEscape(ssid), jsonEscape(pass), jsonEscape(user_id),
                        jsonEscape(company), jsonEscape(model), jsonEscape(lati), jsonEscape(longi), jsonEscape(topic));
    }

    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Both softap command builders produce a mac and command object with a fixed command word.
     */
    public String get_softap_apscan(String mac)
    {
        return String.format(
                "{\"mac\":\"%s\",\"command\":\"%s\"}",
                jsonEscape(mac), "apscan");
    }

    public String get_softap_connectap(String mac)
    {
        return String.format(
                "{\"mac\":\"%s\",\"command\":\"%s\"}",
                jsonEscape(mac), "connectap");
    }



    /**
     * Returns the fixed line with no JSON wrapping.
     */
    public String go_test_start()
    {
        return String.format(
                "[DUT<-PC] START");
    }

    /**
     * Both methods are called on the TcpManager thread.
     */
    public interface OnTcpCallBackListener {
        void onTcpResponseReceiver(String data);
        void onTcpFailReceiver(String failCode);
    }
}
