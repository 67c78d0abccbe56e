/*
 * Holds the key names used with PreferencesManager and the text-zoom rule for web views, plus two
 * static fields that widget code shares in memory. Only the system-font-size flag has accessor
 * methods here; the other keys are plain constants for callers.
 */
package com.drarelix.aipm.config;

import android.content.BroadcastReceiver;

import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.widget.DeviceItem;

import java.util.ArrayList;

public class PreferenceConfig {

    public static final String PERF_NAME = "heritPreference";
    public static final String PERF_PREFIX_FCM_LINK_URL = "FCM_LINK_URL";
    public static final String PERMISSION_LOCATION = "bPermission";
    public static final String PERF_PREFIX_BUF_PATH = "BUF_PATH";
    public static final String PERF_PREFIX_WIFI_SSID = "s_ssid";
    public static final String PERF_PREFIX_WIFI_PASS = "s_pass";
    public static final String PERF_PREFIX_LATITUDE = "latitude";
    public static final String PERF_PREFIX_LONGITUDE = "longitude";


    public static final String PERF_PREFIX_ID = "sId";
    public static final String PERF_PREFIX_NAME = "sName";
    public static final String PERF_PREFIX_EMAIL = "sEmail";
    public static final String PERF_KEY_AUTHORIZATION = "sAuth";
    public static final String PERF_KEY_Site = "sSite";

    public static final String PERF_KEY_IS_FCM_TOKEN = "is_fcm_token";

    public static final String PERF_TERMINAL_ID = "useraor";

    public static final String PREF_KEY_WIDGET_DEVICE_DATA = "PREF_KEY_WIDGET_DEVICE_DATA";

    public static final String PREF_KEY_WIDGET_DEVICE_LIST = "PREF_KEY_WIDGET_DEVICE_LIST";
    public static final String PREF_KEY_WIDGET_REFRESH_TIME = "PREF_KEY_WIDGET_REFRESH_TIME";
    public static final String PREF_KEY_WIDGET_LIST_COUNT = "PREF_KEY_WIDGET_LIST_COUNT";

    public static final String PREF_KEY_WIDGET_UPDATE_TIME = "PREF_KEY_WIDGET_UPDATE_TIME";

    //! Home Widget 크기 조절시 사용하는 구분 값
    public static final String PREF_KEY_WIDGET_MIN_HEIGHT = "PREF_KEY_WIDGET_MIN_HEIGHT";

    //! Home Widget 기본 사이즈인지 체크시 사용하는 이전 높이 저장 값
    public static final String PREF_KEY_WIDGET_OLD_HEIGHT = "PREF_KEY_WIDGET_OLD_HEIGHT";

    /**
     * Text zoom in percent; 100 leaves web text at its normal size.
     */
    private static final int PREF_DEFAULT_VALUE_WEB_VIEW_TEXT_ZOOM = 100;

    private static final String PREF_KEY_USE_SYSTEM_FONT_SIZE = "PREF_KEY_USE_SYSTEM_FONT_SIZE";

    public static void setUseSystemFontSize(boolean useSystemFontSize) {
        PreferencesManager.getInstance().setBoolean(PREF_KEY_USE_SYSTEM_FONT_SIZE, useSystemFontSize);
    }

    public static int getWebViewTextZoom(float systemFontSize) {

        // When the flag is on, or was never stored, the zoom follows the system font scale: 1.15
        // gives round(115.0) = 115, and 0.85 gives 85. When the flag is off, the result is a fixed
        // 100.
        return PreferencesManager.getInstance().getBoolean(PREF_KEY_USE_SYSTEM_FONT_SIZE, true) ? Math.round(systemFontSize * PREF_DEFAULT_VALUE_WEB_VIEW_TEXT_ZOOM) : PREF_DEFAULT_VALUE_WEB_VIEW_TEXT_ZOOM;
    }

    /**
     * Static, so one value is shared across the process; it starts null and holds whatever
     * receiver was last assigned.
     */
    public static BroadcastReceiver widgetReceiver = null;

    /**
     * 위젯 리스트
     */
    public static ArrayList<DeviceItem> widgetList = new ArrayList<DeviceItem>();
}
