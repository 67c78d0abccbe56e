/*
 * Constants for a TCP connection: status strings for connect and failure results, sleep times of
 * 1000, a repeat count of 20 and a BSSID prefix string.
 */
package com.drarelix.aipm.config;

public class TcpConfig {
    public static final String SUCCESS_CONNECT = "TCP_CONNECT";
    public static final String FAIL_CODE_CONNECT = "100";
    public static final String FAIL_CODE_DISCONNECT = "102";
    public static final int REQUEST_SLEEP_TIME = 1000;
    public static final int CONNECT_FAIL_REFEAT_COUNT = 20;
    public static final int CONNECT_FAIL_REFEAT_SLEEP_TIME = 1000;

    public static final String B400WI_BSSID_FRONT = "847207";
}
