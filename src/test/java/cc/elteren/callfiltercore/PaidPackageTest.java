/*
 * Runs the app with the paid build's resources: the custom runner replaces Robolectric's
 * android_resource_apk property with the path given in the paid.resource.apk system property. The
 * test then checks the package name, that the partial_match preference is enabled and that the ad
 * position holds no banner.
 */
package cc.elteren.callfiltercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

/**
 * The app as built under the paid package's name (pom.xml's resources-paid.ap_).
 */
@RunWith(PaidPackageTest.PaidPackageRunner.class)
public class PaidPackageTest {

    public static class PaidPackageRunner extends RobolectricTestRunner {
        public PaidPackageRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            // A copy: Robolectric hands every runner the same Properties object.
            Properties properties = new Properties();
            properties.putAll(super.getBuildSystemApiProperties());
            // The paid.resource.apk system property must be set: Properties rejects a null value
            // with a NullPointerException.
            properties.setProperty("android_resource_apk", System.getProperty("paid.resource.apk"));
            return properties;
        }
    }

    @Test
    public void paidPackageEnablesPartialMatchAndShowsNoBanner() {
        assertEquals("cc.elteren.CallFilter", RuntimeEnvironment.getApplication().getPackageName());
        SettingActivity activity = SettingActivityTest.launch().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preference_container);
        assertTrue(prefs.findPreference("partial_match").isEnabled());
        // The free package puts one AdView here; the paid one leaves the container empty.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_position)).getChildCount());
    }
}
