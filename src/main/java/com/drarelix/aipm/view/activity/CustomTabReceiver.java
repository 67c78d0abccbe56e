package com.drarelix.aipm.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the custom tab's "종료" menu item: brings WebIoTActivity back to the front, which
 * closes the tab, and finishes.
 */
public class CustomTabReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, WebIoTActivity.class);
        // REORDER_TO_FRONT brings the existing WebIoTActivity forward instead of stacking a new
        // one, so its page stays.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
