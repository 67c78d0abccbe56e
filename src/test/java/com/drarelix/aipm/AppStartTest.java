/*
 * Runs the cold-start path under Robolectric. IntroActivity hands off to WebIoTActivity, whose
 * onCreate must load the production login page and expose the AndroidApp bridge, and Firebase must
 * already be initialised by the Application.
 */
package com.drarelix.aipm;

import android.content.Intent;
import android.webkit.WebView;

import com.drarelix.aipm.view.activity.IntroActivity;
import com.drarelix.aipm.view.activity.WebIoTActivity;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher starts IntroActivity, which opens the web screen on the prod login page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensWebScreenOnLoginPage() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The intent that IntroActivity started, captured instead of being run.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(WebIoTActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // The activity is built from the captured intent and only created, so the URL checked is
        // the one that onCreate loads.
        ActivityController<WebIoTActivity> web = Robolectric.buildActivity(WebIoTActivity.class, next).create();
        WebView webView = web.get().findViewById(R.id.full_webview);
        assertEquals("https://api.iot-prod.example:18443/iot2", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidApp"));
        // The list is non-empty only if the Application's onCreate ran FirebaseApp.initializeApp.
        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());

        // Going on through start and resume must not make the screen finish itself.
        web.start().resume();
        assertFalse(web.get().isFinishing());
    }
}
