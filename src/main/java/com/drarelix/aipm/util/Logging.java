/*
 * Static gate over android.util.Log: every level writes under the single tag "smartplug" with the
 * message prefixed by a name. Nothing is logged until setIsEnable(true) is called, because enabled
 * starts false.
 */
package com.drarelix.aipm.util;

import android.util.Log;

public class Logging {

    protected static boolean enabled = false;
    protected static String tag = "smartplug";

    public static void setIsEnable(boolean enable) {
        enabled = enable;
    }

    /**
     * text is joined by string concatenation, so null prints as "null", and toString runs only
     * when logging is enabled.
     */
    public static void e(String name, Object text) {
        if (enabled)
            Log.e(tag, name + ": " + text);
    }

    public static void e(Object text) {
        // The one-argument forms pass the tag as the name, so a message reads "smartplug: text"
        // under the tag "smartplug".
        e(tag, text);
    }

    public static void d(String name, Object text) {
        if (enabled)
            Log.d(tag, name + ": " + text);
    }

    public static void d(Object text) {
        d(tag, text);
    }

    public static void i(String name, Object text) {
        if (enabled)
            Log.i(tag, name + ": " + text);
    }

    public static void i(Object text) {
        i(tag, text);
    }

    public static void v(String name, Object text) {
        if (enabled)
            Log.v(tag, name + ": " + text);
    }

    public static void v(Object text) {
        v(tag, text);
    }

    public static void w(String name, Object text) {
        if (enabled)
            Log.w(tag, name + ": " + text);
    }

    public static void w(Object text) {
        w(tag, text);
    }
}
