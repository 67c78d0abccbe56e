package com.drarelix.aipm.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher's entry: opens the main web screen and closes itself.
 */
public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, WebIoTActivity.class));
        // Finished at once, so back from the web screen leaves the app instead of landing here.
        finish();
    }
}
