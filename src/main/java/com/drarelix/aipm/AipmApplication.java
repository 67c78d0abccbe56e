package com.drarelix.aipm;

import android.app.Application;

import com.drarelix.aipm.config.ServerConfig;
import com.drarelix.aipm.preference.PreferencesManager;
import com.google.firebase.FirebaseApp;

/**
 * Runs at every process start, before any activity, the widget's broadcasts or the FCM service:
 * preferences, the server endpoints of this build, and Firebase.
 */
public class AipmApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Every later PreferencesManager.getInstance() call relies on this; TestProcess.fresh()
        // clears the instance and redoes it for each test.
        PreferencesManager.initializeInstance(this);
        // release 빌드는 운영 서버
        ServerConfig.setRealServer(!BuildConfig.DEBUG);
        FirebaseApp.initializeApp(this);
    }
}
