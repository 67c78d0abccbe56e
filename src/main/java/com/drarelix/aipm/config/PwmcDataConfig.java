/*
 * Constant codes: string command identifiers for device registration, SSID changes, report changes
 * and version checks, followed by failure codes kept as strings and success codes kept as ints.
 */
package com.drarelix.aipm.config;

public class PwmcDataConfig {

    //device register
    public static final String CMD_REGISTER_DEVICE = "pwmc_0201";
    public static final String CMD_REGISTER_CHECK_DEVICE = "pwmc_02012";
    public static final String CMD_REGSUCCESS = "pwmc_0220";
    public static final String CMD_SET_DEVSSID = "pwmc_0250";
    public static final String CMD_CHG_USERSSID = "pwmc_0105";

    public static final String CMD_REPCHG_DEVICE = "pwmc_02031";

    public static final String CMD_CHECK_VERSION = "pwmc_0998";

    // HttpException
    public static final String FAIL_401_FAIL = "401";
    public static final String FAIL_404_FAIL = "404";
    public static final String FAIL_REQUEST = "100";
    public static final String FAIL_RESPONSE = "101";
    public static final String FAIL_REQUEST_NOT_SUCCESS = "102";
    public static final String FAIL_REQUEST_UNKNOWN = "103";
    /**
     * 200 and 201 match the HTTP OK and Created statuses.
     */
    public static final int SUCCESS_CODE = 200;
    public static final int CREATED_CODE = 201;
}
