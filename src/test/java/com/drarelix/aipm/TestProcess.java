package com.drarelix.aipm;

import com.drarelix.aipm.config.PreferenceConfig;
import com.drarelix.aipm.preference.PreferencesManager;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric keeps static fields from one test to the next; this gives each test the state of a
 * freshly started process (the Application has run onCreate for this test's application).
 */
public final class TestProcess {

    private TestProcess() {
    }

    public static void fresh() {
        try {
            // The singleton is dropped so that initializeInstance binds to this test's application
            // and not to the previous one's.
            Field instance = PreferencesManager.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // FileProvider caches its roots, which lie in this test's own data directory
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // If a field is renamed, every test fails loudly instead of carrying stale state over.
            throw new AssertionError(e);
        }
        PreferencesManager.initializeInstance(RuntimeEnvironment.getApplication());
        // Static widget state would otherwise carry over from the previous test.
        PreferenceConfig.widgetList.clear();
        PreferenceConfig.widgetReceiver = null;
    }
}
