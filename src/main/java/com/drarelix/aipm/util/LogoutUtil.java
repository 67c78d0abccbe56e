/*
 * Clears stored login state: it blanks the id, email, name, authorization value and widget device
 * list through PreferencesManager, then wipes WebView cookies. PreferencesManager must already be
 * initialized, or the first call throws IllegalStateException.
 */
package com.drarelix.aipm.util;

import android.webkit.CookieManager;

import com.drarelix.aipm.config.PreferenceConfig;
import com.drarelix.aipm.preference.PreferencesManager;

public class LogoutUtil {

    public static void logout() {
        // 로그인 셋팅값 초기화
        PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_ID,"");
        // Keys are overwritten with an empty string, not removed, so isContain still reports them
        // as present after logout.
        PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_EMAIL,"");
        PreferencesManager.getInstance().setString(PreferenceConfig.PERF_PREFIX_NAME,"");
        PreferencesManager.getInstance().setString(PreferenceConfig.PERF_KEY_AUTHORIZATION,"");
        PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_DEVICE_LIST,"");

        //쿠키삭제
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }
}
