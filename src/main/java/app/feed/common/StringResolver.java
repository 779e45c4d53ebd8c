/*
 * Turns a metadata name into display text, looking up string resources by name.
 */
package app.feed.common;

import android.content.Context;

/**
 * Module names from the metadata: "@string/name" names a string resource, other text stands as is.
 */
public final class StringResolver {
    private StringResolver() {
    }

    public static String resolve(Context context, String text) {
        if (text != null && text.startsWith("@string/")) {
            // 8 is the length of "@string/", so "@string/app_title" looks up a resource named
            // app_title. getIdentifier returns 0 when none exists, and the text is then returned
            // unchanged.
            int id = context.getResources().getIdentifier(text.substring(8), "string", context.getPackageName());
            if (id != 0) return context.getString(id);
        }
        return text;
    }
}
