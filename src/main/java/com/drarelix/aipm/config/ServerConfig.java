/*
 * Holds server endpoints as static state: fixed API paths, plus host-dependent fields that stay
 * empty until setRealServer fills them for one of two environments. Herit_main_url is a format
 * template whose %s takes a path, and each instance getter fills it with one path constant. The
 * static web getters join web_login_host, web_login_url and a page path. Every getter reads the
 * fields at call time, so setRealServer must run first, and calling it again switches all URLs at
 * once.
 */
package com.drarelix.aipm.config;

public class ServerConfig
{
    /**
     * Mirrors the argument of the last setRealServer call and is false until then.
     */
    public static boolean loginServerReal = false;
    /**
     * Once set, this is a template with a single %s right after the port, where a path beginning
     * with / is placed.
     */
    public static String Herit_main_url = "";
    public static final String Herit_inclusion_url = "/api/v1/devices/register/inclusion";
    public static final String Herit_inclusion_check_url = "/api/v1/devices/register/inclusion/check";
    public static final String Herit_netset_url = "/api/v1/devices/register/netset";
    public static final String Herit_nbiotset_url = "/api/v1/devices/register/nbiotset";
    public static String SEND_SERVER_ADDR = "";
    public static String SEND_SERVER_PORT = "";
    public static String SEND_SSL_SUPPORT = "";
    public static final int TCP_PORT = 5000;
    public static final String CLIENT_APP_ID = "com.drarelix.aipm";
    //device topic
    public static final String tcp_topic = "dwd";
    //device company
    public static final String tcp_company = "DAWONDNS";
    public static final String checkAppVersionURL = "/api/v1/device/app/version_check";
    public static final String getDevicesUrl = "/api/v1/devices/widget/get";
    /**
     * This path already carries a query string, so any further parameters added to a URL built
     * from it must start with &.
     */
    public static final String getControlUrl = "/api/v1/devices/control/set?target=mqtt";
    public static final String getStatusCheckUrl = "/api/v1/devices/control/check";
    public static final String reportChangeURL = "/api/v1/devices/control/repint";
    public static final String setUserSsidUrl = "/api/v1/accounts/put/userSsid";
    public static final String setDeviceSsidUrl = "/api/v1/devices/put/ssid";

    public static final String model_nb= "MODEL_NB";
    public static final String model_zb= "MODEL_ZB";
    public static final String model_zw= "MODEL_ZW";
    public static final String network_powermanager_mini= "P200_A";
    public static final String zb_gw = "G200_ZB";
    public static final String grib_zw = "GRIB_ZW";
    public static final String datacollector = "G200_S";
    public static final String OS = "Android";

    public static String admin_domain = "";
    public static String api_server_addr = "";
    public static String api_server_port = "";
    //softap ssid front string
    public static String SOFT_AP_SSID = "DWD";

    //web
    public static String web_login_host = "";
    public static String web_login_url = "";
    public static String web_product_add_url = "";
    public static String web_widget_add_url = "";

    public static void setRealServer( boolean nReal ) {
        // Both branches assign the same fields and differ only in host values; the MQTT port, SSL
        // flag, API port and web page paths are identical.
        if( nReal ){
            Herit_main_url = "https://api.svc-prod.example:18443%s";
            SEND_SERVER_ADDR = "mqtt.iot-prod.example";
            SEND_SERVER_PORT = "8883";
            SEND_SSL_SUPPORT = "yes";
            admin_domain = "https://iot-prod.example";
            api_server_addr = "api.iot-prod.example";
            api_server_port = "18443";
            web_login_host = "https://api.iot-prod.example:18443";
            loginServerReal = true;
            web_login_url = "/iot2";
            web_product_add_url = "/productAdd/productAdd-And2.opi";
            web_widget_add_url = "/widget/widgetList.opi";
        } else {
            Herit_main_url = "https://api.iot-stage.example:18443%s";
            SEND_SERVER_ADDR = "mqtt.iot-stage.example";
            SEND_SERVER_PORT = "8883";
            SEND_SSL_SUPPORT = "yes";
            api_server_addr = "api.iot-stage.example";
            api_server_port = "18443";
            admin_domain = "https://iot-stage.example";
            web_login_host = "https://api.iot-stage.example:18443";
            loginServerReal = false;
            web_login_url = "/iot2";
            web_product_add_url = "/productAdd/productAdd-And2.opi";
            web_widget_add_url = "/widget/widgetList.opi";
        }
    }

    public String get_report_change_url(){
        // String.format places the path constant into the template's single %s, so the result is
        // the selected host and port followed by the report-change path.
        return String.format(Herit_main_url, reportChangeURL);
    }

    public String get_Herit_netset_url(){
        return String.format(Herit_main_url, Herit_netset_url);
    }
    public String get_Herit_nbiotset_url(){
        return String.format(Herit_main_url, Herit_nbiotset_url);
    }

    public String get_Herit_inclusion_url(){
        return String.format(Herit_main_url, Herit_inclusion_url);
    }

    public String get_Herit_inclusion_check_url(){
        return String.format(Herit_main_url, Herit_inclusion_check_url);
    }

    public String getCheckAppVersionURL(){
        return String.format(Herit_main_url, checkAppVersionURL);
    }

    public String getStatusCheckUrl(){
        return String.format(Herit_main_url, getStatusCheckUrl);
    }

    public String setUserSsidUrl(){
        return String.format(Herit_main_url, setUserSsidUrl);
    }

    public String setDeviceSsidUrl(){
        return String.format(Herit_main_url, setDeviceSsidUrl);
    }

    public static String getWebLoginUrl(){
        // The host and the login path are joined with no separator added, so web_login_url must
        // begin with "/".
        return String.format("%s%s",  web_login_host, web_login_url);
    }
    public static String getWebProductAddUrl(){
        // Host, login path and product page path are concatenated as they are, in that order.
        return String.format("%s%s%s",  web_login_host, web_login_url, web_product_add_url);
    }

    public static String getWebWidgetAddUrl(){
        return String.format("%s%s%s",  web_login_host, web_login_url, web_widget_add_url);
    }

}
