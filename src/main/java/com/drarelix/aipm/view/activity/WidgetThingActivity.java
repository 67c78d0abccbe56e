package com.drarelix.aipm.view.activity;

import com.drarelix.aipm.config.ServerConfig;

/**
 * The widget's settings screen: its page picks the widget's devices and calls setWidgetDevice.
 */
public class WidgetThingActivity extends ThingWebActivity {

    @Override
    protected String getStartUrl() {
        // Only the start page differs; the bridge, including setWidgetDevice, is inherited.
        return ServerConfig.getWebWidgetAddUrl();
    }
}
