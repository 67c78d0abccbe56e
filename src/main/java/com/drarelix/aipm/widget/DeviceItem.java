/*
 * Holds what one widget tile shows: a device id, a display name, the power state, an icon file
 * name and an info string. Only power can change after construction, through setPower, so a tile
 * can switch between on and off in place.
 */
package com.drarelix.aipm.widget;

/**
 * One device tile of the widget; saved in the preferences as Gson JSON, so plain fields only.
 */
public class DeviceItem {

    private String deviceId;
    private String displayName;
    private boolean power;
    private String iconFilename;
    private String info;

    public DeviceItem(String deviceId, String displayName, boolean power, String iconFilename, String info) {
        this.deviceId = deviceId;
        this.displayName = displayName;
        this.power = power;
        this.iconFilename = iconFilename;
        this.info = info;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isPower() {
        return power;
    }

    public void setPower(boolean power) {
        this.power = power;
    }

    public String getIconFilename() {
        return iconFilename;
    }

    public String getInfo() {
        return info;
    }
}
