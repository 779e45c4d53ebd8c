/*
 * Copies the activity's configuration and display metrics onto the application's resources.
 */
package app.feed.data;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Keeps the app's resources in step with the activity's configuration after a change the activity
 * handled itself, so what reads them through the application (ThemeManager's dark check, dp sizes,
 * the lists' layout managers) sees the same night mode, orientation and density as the screen.
 */
public final class ConfigurationHelper {
    private ConfigurationHelper() {
    }

    public static void apply(Activity activity) {
        Resources app = activity.getApplicationContext().getResources();
        // The metrics travel with the configuration because dp conversions read the density from
        // them. Called before the activity's own resources have changed, this would copy the old
        // values.
        app.updateConfiguration(activity.getResources().getConfiguration(), activity.getResources().getDisplayMetrics());
    }
}
