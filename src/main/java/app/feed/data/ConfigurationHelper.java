package app.feed.data;

import android.app.Activity;

/**
 * (issue 6)
 */
public final class ConfigurationHelper {
    private ConfigurationHelper() {
    }

    public static void apply(Activity activity) {
    }
}
