/*
 * Records each screen view only as an info line in the Android log, tagged Tracker.
 */
package com.appyet.context;

import android.util.Log;

/**
 * Stand-in for an analytics service: it logs the screens shown and sends nothing.
 */
public class Tracker {
    public void trackScreen(String screenName) {
        Log.i("Tracker", "screen " + screenName);
    }
}
