/*
 * Home-screen widget that shows the state of up to 16 chosen devices and lets a tap switch one on
 * or off. On update, refresh or resize, initUI posts the stored comma-separated device id list to
 * a server on a worker thread and waits up to about five seconds. It then rebuilds the shared
 * PreferenceConfig.widgetList in stored id order and caches each item as JSON in numbered
 * preference slots, falling back to that cache when no answer arrives. drawWidget builds one
 * RemoteViews, shows as many rows as the stored list count, and applies it to every instance of
 * this provider. Taps return as broadcasts to onReceive, which flips an item's power, posts a
 * control request on a background thread and redraws without waiting for the answer.
 */
package com.drarelix.aipm.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.drarelix.aipm.R;
import com.drarelix.aipm.config.PreferenceConfig;
import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.preference.PreferencesManager;
import com.drarelix.aipm.util.Logging;
import com.drarelix.aipm.view.activity.IntroActivity;
import com.drarelix.aipm.view.activity.WidgetThingActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class DevicePowerWidget extends AppWidgetProvider {

    /**
     * Set at the start of onReceive and onUpdate and read by every drawing helper. The framework
     * routes options changes through onReceive and super.onReceive, so this field is set before
     * onAppWidgetOptionsChanged calls initUI.
     */
    Context context;

    /**
     * Action strings for broadcasts the widget sends to itself; onReceive matches them against the
     * incoming intent action.
     */
    private enum WidgetAction {
        ACTION_CLICK("ACTION_CLICK"),
        SETTING_CLICK("SETTING_CLICK"),
        REFRESH_CLICK("REFRESH_CLICK");

        private final String action;

        WidgetAction(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * Device id to the time in milliseconds of the last accepted tap on it; onReceive ignores a
     * second tap on the same device within 1000 ms. It is static so it outlives the provider
     * instance handling each broadcast.
     */
    static Hashtable<String, Long> devTable = new Hashtable<>();
    /**
     * Device ids with a control request in progress, each with its start time; while an id is
     * present, taps on that device are ignored. toggleOnOff's worker adds the entry and removes it
     * after the call.
     */
    static Hashtable<String, Long> respTable = new Hashtable<>();
    /**
     * Set by getDeviceData's worker thread and read by the caller after polling; both are reset at
     * the start of each fetch.
     */
    static JsonArray arrResult;
    static boolean isResp;

    /**
     * Only keeps the context; for the same update broadcast, onReceive has already called initUI
     * before dispatching here.
     */
    @Override
    public void onUpdate(Context viewcontext, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context = viewcontext;
        Logging.d("DevicePowerWidget", "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Derives the number of visible rows, from 1 to 4, by comparing the new maximum height
        // with the last stored height: growth adds one row and shrinking removes one. For example,
        // with a stored height of 100, one row and a new height of 200, the count becomes 2 and
        // 200 is stored.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int maxheight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int oldheight;
        int minheight;
        int list_size = 1;

        String strHeight = PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_OLD_HEIGHT, "");
        // Without a stored old height, the current height is saved as the minimum height and 100
        // is used as the old height, so a first report above 100 counts as growth.
        if (strHeight != null) {
            if (strHeight == "") {
                PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_MIN_HEIGHT, String.valueOf(maxheight));
                oldheight = 100;
            } else {
                oldheight = Integer.parseInt(strHeight);
            }
        } else {
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_MIN_HEIGHT, String.valueOf(maxheight));
            oldheight = 100;
        }

        // Seeds the list count with "1" when absent, so the parse below gets a number instead of
        // throwing on an empty string.
        if (PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, "") == null) {
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, "1");
        } else if (PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, "") == "") {
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, "1");
        }

        // When no minimum is stored, the current height serves as the minimum.
        String strminheight = PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_MIN_HEIGHT, String.valueOf(maxheight));
        minheight = Integer.parseInt(strminheight);
        String strlist = PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, "");
        list_size = Integer.parseInt(strlist);

        Logging.d("DevicePowerWidget", "oldHeight : " + oldheight + " / maxHeight : " + maxheight + " / minHeight : " + minheight + "  -> [" + list_size + "]");

        // Growing: one more row, capped at 4, so a widget already showing 4 rows stays at 4.
        if (oldheight < maxheight) {
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_OLD_HEIGHT, String.valueOf(maxheight));
            list_size += 1;
            if (list_size > 4) list_size = 4;
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, String.valueOf(list_size));
        } else if (oldheight > maxheight) {
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_OLD_HEIGHT, String.valueOf(maxheight));
            list_size -= 1;
            if (list_size <= 0) list_size = 1;
            if ((minheight == maxheight) || (minheight > maxheight)) {
                PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_MIN_HEIGHT, String.valueOf(maxheight));
                PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, String.valueOf(1));
                list_size = 1;
            }
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, String.valueOf(list_size));
        } else {
            // Same height: only the stored height is refreshed, and the count is reset to 1 when
            // the height is at or below the minimum.
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_OLD_HEIGHT, String.valueOf(maxheight));

            Logging.d("DevicePowerWidget", "minHeight : " + minheight + " / maxHeight : " + maxheight + "  -> [" + list_size + "]");

            if ((minheight == maxheight) || (minheight > maxheight)) {
                PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_MIN_HEIGHT, String.valueOf(maxheight));
                PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, String.valueOf(1));
            }
        }
        // Redraws with the new row count; this also fetches fresh device data from the server.
        initUI();
    }

    /**
     * Blocks the calling thread for up to about five seconds inside getDeviceData. The stored list
     * holds device ids separated by commas, in the order the user chose.
     */
    public void initUI() {
        String dlist = PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_DEVICE_LIST, "");

        // With no devices selected, the list is emptied and the time stamped, so drawWidget shows
        // the info text instead of device slots.
        if (dlist.length() != 0) {
            JsonArray deviceList = getDeviceData(dlist);

            // isResp means the server answered. deviceList can still be null when the answer was
            // "{}" or had no "result"; the current list is then kept, but the time is still
            // stamped.
            if (isResp) {
                if (deviceList != null) {
                    PreferenceConfig.widgetList.clear();
                    // Server entries are keyed by id so that the display order follows the stored
                    // id list, not the server's order. Each entry must carry all five fields, or
                    // get returns null and the call on it throws.
                    Map<String, DeviceItem> devMap = new HashMap<String, DeviceItem>();

                    for (JsonElement element : deviceList) {
                        JsonObject dev = element.getAsJsonObject();
                        DeviceItem newItem = new DeviceItem(dev.get("deviceId").getAsString(), dev.get("displayName").getAsString(), dev.get("power").getAsBoolean(), dev.get("iconFilename").getAsString(), dev.get("info").getAsString());
                        devMap.put(dev.get("deviceId").getAsString(), newItem);
                    }

                    // For a stored list "a,,b", the empty segment is skipped. An id the server did
                    // not return is dropped without advancing listId, so cached slots stay
                    // contiguous from 0.
                    String[] idArray = dlist.split(",");
                    int listId = 0;
                    DeviceItem item;
                    for (String id : idArray) {
                        if (id.length() != 0) {
                            item = devMap.get(id);
                            if (item != null) {
                                PreferenceConfig.widgetList.add(item);
                                // Slot listId caches the item for use when the server does not
                                // answer and for tap handling after the process restarts.
                                PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_DEVICE_DATA + listId,
                                        new Gson().toJson(item));
                                listId++;
                            }
                        }
                    }

                    // Blanks the remaining slots up to 16 so getSaveListData stops at the first
                    // empty one; with 3 devices, slots 3 to 15 are cleared.
                    if (listId < 16) {
                        for (int i = listId; i < 16; i++) {
                            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_DEVICE_DATA + i, "");
                        }
                    }
                }
                // The update time changes only when the server answered or nothing is selected.
                setDate();
            } else {
                // No answer: the in-memory list is kept, and it is reloaded from the cache only
                // when empty, for example in a fresh process.
                if (PreferenceConfig.widgetList.size() == 0) {
                    getSaveListData();
                }
            }
        } else {
            PreferenceConfig.widgetList.clear();
            setDate();
        }

        drawWidget();
    }

    /**
     * Appends slots 0 to 15 in order and stops at the first empty slot, so callers must start from
     * an empty list; both callers check for size 0 first.
     */
    private void getSaveListData() {
        for (int i = 0; i < 16; i++) {
            String str = PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_DEVICE_DATA + i, "");
            if (str.length() == 0) break;
            PreferenceConfig.widgetList.add(new Gson().fromJson(str, DeviceItem.class));
        }
    }

    private void drawWidget() {

        // One RemoteViews is applied to every instance of this provider, so all instances show the
        // same content.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_device_power);

        // Header shows the stored update time; the settings and refresh buttons send
        // self-broadcasts handled in onReceive.
        remoteViews.setTextViewText(R.id.widget_update_time, getDate());
        remoteViews.setOnClickPendingIntent(R.id.widget_setting_btn, getPendingSelfIntent(context, WidgetAction.SETTING_CLICK.getAction()));
        remoteViews.setOnClickPendingIntent(R.id.widget_refresh_btn, getPendingSelfIntent(context, WidgetAction.REFRESH_CLICK.getAction()));

        // With no devices, the info text is shown and also opens settings when tapped.
        if (PreferenceConfig.widgetList.size() == 0) {
            remoteViews.setViewVisibility(R.id.widget_info_text, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_device_container, View.GONE);
            remoteViews.setOnClickPendingIntent(R.id.widget_info_text, getPendingSelfIntent(context, WidgetAction.SETTING_CLICK.getAction()));
        } else {
            remoteViews.setViewVisibility(R.id.widget_info_text, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_device_container, View.VISIBLE);
            drawWidgetDeviceItem(remoteViews);
        }

        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context,
                getClass());

        // Looks up every placed instance of this provider class and pushes the same views to each.
        int[] widgetids = awm.getAppWidgetIds(cn);
        for (int gid : widgetids) {
            awm.updateAppWidget(gid, remoteViews);
        }
    }


    /**
     * Shows one to four row layers according to the stored count: "1" to "3" show that many, and
     * any other value, such as "4", shows all four. It then fills device slots 0 to 15, so items
     * past index 15 are never drawn.
     */
    private void drawWidgetDeviceItem(RemoteViews views) {
        int max = PreferenceConfig.widgetList.size();
        String list_size = PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, "");
        Logging.d("DevicePowerWidget", "drawWidgetDeviceItem list_szie" + list_size);
        // An empty count is reseeded to "1" and read back before choosing rows.
        if (list_size.equals("")) {
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, "1");
            list_size = PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_LIST_COUNT, "");
        }
        if (list_size.equals("1")) {
            views.setViewVisibility(getResourceFromString("device_layer1", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer2", "id"), View.GONE);
            views.setViewVisibility(getResourceFromString("device_layer3", "id"), View.GONE);
            views.setViewVisibility(getResourceFromString("device_layer4", "id"), View.GONE);
        } else if (list_size.equals("2")) {
            views.setViewVisibility(getResourceFromString("device_layer1", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer2", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer3", "id"), View.GONE);
            views.setViewVisibility(getResourceFromString("device_layer4", "id"), View.GONE);
        } else if (list_size.equals("3")) {
            views.setViewVisibility(getResourceFromString("device_layer1", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer2", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer3", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer4", "id"), View.GONE);
        } else {
            views.setViewVisibility(getResourceFromString("device_layer1", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer2", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer3", "id"), View.VISIBLE);
            views.setViewVisibility(getResourceFromString("device_layer4", "id"), View.VISIBLE);
        }

        // With no devices, the slot views are left alone; drawWidget already hides their container
        // in that case.
        if (max == 0) return;

        for (int i = 0; i < 16; i++) {
            // Slots past the list end are made INVISIBLE, keeping their space; with 5 devices,
            // device0 to device4 are drawn and device5 to device15 hidden.
            if (i > max - 1) {
                views.setViewVisibility(getResourceFromString("device" + i, "id"), View.INVISIBLE);
            } else {
                views.setViewVisibility(getResourceFromString("device" + i, "id"), View.VISIBLE);

                drawWidgetDeviceItemStatus(i, views);
            }
        }

    }

    /**
     * Resolves each slot's view ids by name with the slot index appended, then picks the
     * appearance by substrings of the device id; the first matching branch wins.
     */
    private void drawWidgetDeviceItemStatus(final int dpos, final RemoteViews views) {
        DeviceItem item = PreferenceConfig.widgetList.get(dpos);

        final int idIcon = getResourceFromString("imageViewDeviceIcon" + dpos, "id");
        final int idStatus = getResourceFromString("textViewDeviceStatus" + dpos, "id");
        final int idFrame = getResourceFromString("frameWidgetItem" + dpos, "id");
        final int idName = getResourceFromString("textViewDeviceName" + dpos, "id");

        // Drawable name from the icon file, for example "smart-plug.svg" becomes
        // "device_smart_plug".
        final String iconstr = "device_" + item.getIconFilename().replace(".svg", "").replace("-", "_");
        try {
            views.setTextViewText(idName, item.getDisplayName());
            String value;
            // Ids containing "-R", except the two listed, get a fixed ripple background, a fully
            // transparent tint and a hidden status. The two excluded ids also contain "-R", so
            // excluding them here sends them on to the ON/OFF branch at the end.
            if ((item.getDeviceId().indexOf("-R110_W_4-") == -1) && (item.getDeviceId().indexOf("-R210_W_4-") == -1) && (item.getDeviceId().indexOf("-R") != -1)) {
                views.setImageViewResource(idIcon, getResourceFromString(iconstr, "drawable"));
                views.setInt(idIcon, "setColorFilter", Color.argb(0, 255, 255, 255));
                views.setInt(idFrame, "setBackgroundResource", R.drawable.widget_power_ripple);
                views.setViewVisibility(idStatus, View.INVISIBLE);
            } else if ((item.getDeviceId().indexOf("-O100_ZB") > -1) || (item.getDeviceId().indexOf("-U100_ZB") > -1) || (item.getDeviceId().indexOf("-W100_ZB") > -1)) {
                views.setImageViewResource(idIcon, getResourceFromString(iconstr, "drawable"));
            } else if ((item.getDeviceId().indexOf("-TH110_ZB") > -1)) {
                views.setImageViewResource(idIcon, getResourceFromString(iconstr, "drawable"));
                views.setInt(idIcon, "setColorFilter", Color.rgb(0xff, 0xff, 0xff));
                views.setTextColor(idStatus, Color.rgb(0x20, 0x20, 0x20));

                // Info must hold two dot-decimal values separated by ';'. For "23.5;41.2" the
                // status reads "23℃/41%"; without a ';', vl[1] throws, and the catch skips the
                // rest of this slot, including its tap handler.
                String[] vl = item.getInfo().split(";");
                String[] temp = vl[0].split("\\.");
                String[] hum = vl[1].split("\\.");

                // Status text size comes from the default shared preferences key "font_size", in
                // sp, defaulting to 14.
                int sizeid = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("font_size", 14);
                views.setTextViewTextSize(idStatus, TypedValue.COMPLEX_UNIT_SP, sizeid);
                views.setTextViewText(idStatus, temp[0] + "℃/" + hum[0] + "%");
                views.setInt(idFrame, "setBackgroundResource", R.drawable.widget_power_on);
            } else if ((item.getDeviceId().indexOf("-D100_ZB") > -1) || (item.getDeviceId().indexOf("-V100_ZB") > -1)) {

                views.setImageViewResource(idIcon, getResourceFromString(iconstr, "drawable"));
                views.setViewVisibility(idStatus, View.VISIBLE);

                // Power true shows OPEN with white tint and text and the "on" background; false
                // shows CLOSE, grey text and the "off" background.
                if (item.isPower()) {
                    views.setInt(idIcon, "setColorFilter", Color.rgb(0xff, 0xff, 0xff));
                    views.setTextColor(idStatus, Color.rgb(0xff, 0xff, 0xff));
                    value = "OPEN";
                    views.setTextViewText(idStatus, value);
                    views.setInt(idFrame, "setBackgroundResource", R.drawable.widget_power_on);
                } else {
                    views.setInt(idIcon, "setColorFilter", Color.argb(0, 255, 255, 255));
                    views.setTextColor(idStatus, Color.rgb(0xa0, 0xa0, 0xa0));
                    value = "CLOSE";
                    views.setTextViewText(idStatus, value);
                    views.setInt(idFrame, "setBackgroundResource", R.drawable.widget_power_off);
                }
            } else {
                views.setImageViewResource(idIcon, getResourceFromString(iconstr, "drawable"));
                views.setViewVisibility(idStatus, View.VISIBLE);

                // Default case: the same styling as above, with ON and OFF labels.
                if (item.isPower()) {
                    views.setInt(idIcon, "setColorFilter", Color.rgb(0xff, 0xff, 0xff));
                    views.setTextColor(idStatus, Color.rgb(0xff, 0xff, 0xff));
                    value = "ON";
                    views.setTextViewText(idStatus, value);
                    views.setInt(idFrame, "setBackgroundResource", R.drawable.widget_power_on);
                } else {
                    views.setInt(idIcon, "setColorFilter", Color.argb(0, 255, 255, 255));
                    views.setTextColor(idStatus, Color.rgb(0xa0, 0xa0, 0xa0));
                    value = "OFF";
                    views.setTextViewText(idStatus, value);
                    views.setInt(idFrame, "setBackgroundResource", R.drawable.widget_power_off);
                }
            }
            // Tapping the slot sends ACTION_CLICK with the slot index, which onReceive uses to
            // index widgetList.
            Intent intent = new Intent(context, this.getClass());
            intent.setAction(WidgetAction.ACTION_CLICK.getAction());
            intent.putExtra("EXTRA_ITEM_POSITION", dpos);

            // The frame id serves as request code, giving each slot its own PendingIntent;
            // PendingIntent matching ignores extras, so a shared code would reuse one slot's
            // position for all.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idFrame, intent, PendingIntent.FLAG_MUTABLE);
            views.setOnClickPendingIntent(idFrame, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a resource id by name and type in the app's own package; getIdentifier returns 0
     * when no such resource exists, and 0 is also returned if the package context cannot be
     * created.
     */
    private int getResourceFromString(final String value, final String type) {
        Context oppContext = null;
        int id = 0;
        try {
            oppContext = context.createPackageContext(context.getPackageName(), 0);
            id = oppContext.getResources().getIdentifier(value, type, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Settings and refresh share request code 0 but differ in action, and the action takes part in
     * intent matching, so they remain separate PendingIntents.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra("", "");

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context viewcontext, Intent intent) {
        // Handles the widget's own actions and then calls super, which dispatches the standard
        // callbacks such as onUpdate and onAppWidgetOptionsChanged.
        context = viewcontext;

        final String action = intent.getAction();
        if (!AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // Registers one screen-unlock receiver, kept in a static field, on the application
            // context, because the context given to a manifest receiver refuses registerReceiver.
            if (PreferenceConfig.widgetReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);

                PreferenceConfig.widgetReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // On unlock, sends an update at most once per 5 seconds, sharing the
                            // timestamp with the refresh button; a refresh at time t blocks an
                            // unlock at t plus 3 s. A bad stored timestamp throws and is printed.
                            long old_time = Long.parseLong(PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_REFRESH_TIME, "0"));
                            if ((old_time == 0) || ((System.currentTimeMillis() - old_time) > 5000)) {
                                PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_REFRESH_TIME, String.valueOf(System.currentTimeMillis()));

                                // This update broadcast comes back to this provider's onReceive,
                                // which calls initUI.
                                Intent mintent = new Intent(context, DevicePowerWidget.class);
                                mintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                                PendingIntent pending = PendingIntent.getBroadcast(context, 0, mintent, PendingIntent.FLAG_MUTABLE);
                                pending.send();
                            }
                        } catch (Exception e) {
                            System.out.println("BroadcastReceiver onReceive Exception : " + e);
                        }
                    }
                };
                context.getApplicationContext().registerReceiver(PreferenceConfig.widgetReceiver, filter);
            }
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            initUI();
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            if (PreferenceConfig.widgetReceiver != null) {
                context.getApplicationContext().unregisterReceiver(PreferenceConfig.widgetReceiver);
                PreferenceConfig.widgetReceiver = null;
            }
        } else if (WidgetAction.ACTION_CLICK.getAction().equals(action)) {
            // After a process restart the list is empty, so it is reloaded from the cache; slot
            // order equals list order because both are written in the same loop.
            if (PreferenceConfig.widgetList.size() == 0) getSaveListData();

            if (PreferenceConfig.widgetList.size() == 0) return;
            int pos = intent.getIntExtra("EXTRA_ITEM_POSITION", 0);
            DeviceItem item = PreferenceConfig.widgetList.get(pos);
            Long odt = devTable.get(item.getDeviceId());
            // A tap is accepted only if the last accepted tap on this device was over 1000 ms ago
            // and no control request for it is in progress: taps at 0 and 1200 ms pass, while one
            // at 600 ms is dropped.
            if ((odt == null) || ((System.currentTimeMillis() - odt) > 1000)) {
                if (!respTable.containsKey(item.getDeviceId())) {
                    devTable.put(item.getDeviceId(), System.currentTimeMillis());

                    PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_DEVICE_DATA + pos, new Gson().toJson(item));

                    // sensor-type devices are not toggled
                    if ((item.getDeviceId().indexOf("-O100_ZB") <= -1) && (item.getDeviceId().indexOf("-U100_ZB") <= -1) && (item.getDeviceId().indexOf("-W100_ZB") <= -1) && (item.getDeviceId().indexOf("-D100_ZB") <= -1)
                            && (item.getDeviceId().indexOf("-TH110_ZB") <= -1) && (item.getDeviceId().indexOf("-V100_ZB") <= -1)) {
                        // The new state is shown at once by drawWidget, before the server answers;
                        // the next initUI replaces it with server data.
                        item.setPower(item.isPower() ? false : true);
                        toggleOnOff(item);
                    }
                    drawWidget();
                }
            }
        } else if (WidgetAction.REFRESH_CLICK.getAction().equals(action)) {
            // Manual refresh is limited to once per 5 seconds, sharing its timestamp with the
            // unlock handler.
            long old_time = Long.parseLong(PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_REFRESH_TIME, "0"));
            if ((old_time == 0) || ((System.currentTimeMillis() - old_time) > 5000)) {
                PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_REFRESH_TIME, String.valueOf(System.currentTimeMillis()));

                initUI();
            }
        } else if (WidgetAction.SETTING_CLICK.getAction().equals(action)) {
            String token = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_ID, "");
            String token2 = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_KEY_AUTHORIZATION, "");
            // Opens the intro screen when the stored user id or authorization is empty, otherwise
            // the device selection screen; NEW_TASK is required to start an activity from a
            // non-activity context.
            if (token.equals("") || token2.equals("")) {

                Intent mIntent = new Intent(context, IntroActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            } else {

                Intent mIntent = new Intent(context, WidgetThingActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            }
        }

        super.onReceive(context, intent);
    }

    /**
     * Posts the item's new power state, taken from isPower after the flip, as a single-entry
     * "devices" message together with the stored account values. The request runs on its own
     * thread, and its response is only logged.
     */
    private void toggleOnOff(DeviceItem item) {
        final String deviceId = item.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) return;

        String user_id = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_ID, "");
        String sso_token = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_KEY_AUTHORIZATION, "");

        // The control URL is built by formatting the base URL pattern with the control path.
        final String controlUrl = String.format(ServerConfig.Herit_main_url, ServerConfig.getControlUrl);

        final JsonObject jsoup = new JsonObject();
        JsonObject account = new JsonObject();
        account.addProperty("sso_token", sso_token);
        account.addProperty("user_id", user_id);
        jsoup.add("account", account);

        JsonArray devicesup = new JsonArray();
        JsonObject device = new JsonObject();

        JsonObject msg = new JsonObject();
        JsonArray earr = new JsonArray();
        JsonObject earritem = new JsonObject();
        earritem.addProperty("n", "/100/0/31");
        // Power is sent as the string "true" or "false", not as a JSON boolean.
        earritem.addProperty("sv", item.isPower() ? "true" : "false");
        earr.add(earritem);
        msg.add("e", earr);
        msg.addProperty("o", "e");

        device.addProperty("device_id", deviceId);
        device.add("msg", msg);
        devicesup.add(device);
        jsoup.add("devices", devicesup);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Long ort = respTable.get(deviceId);
                // Skips the call if a request for this device began within the last 3 seconds and
                // is still recorded.
                if ((ort == null) || ((System.currentTimeMillis() - ort) > 3000)) {
                    respTable.put(deviceId, System.currentTimeMillis());

                    try {
                        // generating request
                        Request.Builder builder = new Request.Builder();
                        builder.url(controlUrl);
                        builder.addHeader("Content-Type", "application/json");
                        builder.addHeader("X-HIT-Version", "1.0");
                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(jsoup));
                        builder.post(body);
                        Request request = builder.build();
                        // Each call builds a client with 5-second connect and read timeouts.
                        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                                .connectTimeout(5L, TimeUnit.SECONDS)
                                .readTimeout(5L, TimeUnit.SECONDS)
                                .build();
                        String json = okHttpClient.newCall(request).execute().body().string();
                        Log.d("sh", json);
                    } catch (Exception e) {
                        System.out.println("toggleOnOff Thread Exception : " + e);
                    }

                    // Reached whether the call succeeded or threw, so taps on the device are
                    // accepted again afterwards.
                    respTable.remove(deviceId);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the stored update time as month/day hour:minute:second; if none is stored, the
     * current time is stored and returned.
     */
    private static String getDate() {
        String str = PreferencesManager.getInstance().getString(PreferenceConfig.PREF_KEY_WIDGET_UPDATE_TIME, "");
        if (str.length() == 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
            str = dateFormat.format(new Date());
            PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_UPDATE_TIME, str);
        }
        return str;
    }

    static void setDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
        String str = dateFormat.format(new Date());
        PreferencesManager.getInstance().setString(PreferenceConfig.PREF_KEY_WIDGET_UPDATE_TIME, str);
    }

    /**
     * Posts the account and the raw id string, then polls every 200 ms, 25 times at most, for
     * about five seconds. It returns null when nothing arrived, when the answer was "{}" or when
     * it had no "result".
     */
    private JsonArray getDeviceData(final String dlist) {
        String user_id = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_PREFIX_ID, "");
        String sso_token = PreferencesManager.getInstance().getString(PreferenceConfig.PERF_KEY_AUTHORIZATION, "");

        final JsonParser parser = new JsonParser();
        final String jsu_controlUrl = String.format(ServerConfig.Herit_main_url, ServerConfig.getDevicesUrl);
        final JsonObject jsup = new JsonObject();
        JsonObject account = new JsonObject();
        account.addProperty("sso_token", sso_token);
        account.addProperty("user_id", user_id);
        jsup.add("account", account);
        jsup.addProperty("devices", dlist);
        // Reset before the worker starts so a result from an earlier call is never returned.
        arrResult = null;
        isResp = false;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("sh", jsu_controlUrl);

                    // generating request
                    Request.Builder builder = new Request.Builder();
                    builder.url(jsu_controlUrl);
                    builder.addHeader("Content-Type", "application/json");
                    builder.addHeader("X-HIT-Version", "1.0");
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(jsup));
                    builder.post(body);
                    Request request = builder.build();

                    OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                            .connectTimeout(5L, TimeUnit.SECONDS)
                            .readTimeout(5L, TimeUnit.SECONDS)
                            .build();
                    String json = okHttpClient.newCall(request).execute().body().string();
                    Log.d("sh", json);
                    // a worker that timed out was interrupted: its late answer belongs to no
                    // later refresh, which has reset the statics for its own worker
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // An answer of "{}" counts as a response with no device data: isResp becomes
                    // true while arrResult stays null.
                    if (!json.equals("{}")) {
                        JsonObject check = parser.parse(json).getAsJsonObject();
                        if (check.has("result")) {
                            arrResult = check.get("result").getAsJsonArray();
                        }
                    }
                    // Set last, after the result is stored. A network or parse exception skips it,
                    // and the caller's loop then ends when the thread dies.
                    isResp = true;
                } catch (Exception e) {
                    System.out.println("getDeviceData Thread Exception : " + e);
                }
            }
        });
        thread.start();

        // wait up to about 5 seconds for the response
        try {
            for (int i = 0; i < 25; i++) {
                Thread.sleep(200);
                // An answer after 900 ms is seen on the fifth check, at 1000 ms; a thread that
                // ended without an answer stops the wait early.
                if (isResp || !thread.isAlive()) break;
            }

            // On timeout the worker is interrupted and arrResult stays null, so initUI sees isResp
            // false and keeps the cached list. The OkHttp call may not react to the interrupt, but
            // the worker then drops its late answer.
            if (!isResp) {
                if (thread.isAlive()) {
                    thread.interrupt();
                }
            }
        } catch (Exception e) {
            System.out.println("getDeviceData Exception : " + e);
        }

        // May be null; initUI uses isResp, not this value, to tell whether the server answered.
        return arrResult;
    }
}
