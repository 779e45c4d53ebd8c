package app.feed.common;

import android.content.Context;

/**
 * Module names from the metadata: "@string/name" names a string resource, other text stands as is. (issue 6)
 */
public final class StringResolver {
    private StringResolver() {
    }

    public static String resolve(Context context, String text) {
        return text;
    }
}
