/*
 * Stores the last screen type passed to setCurrentScreen, replacing the one before.
 */
package com.appyet.context;

import app.feed.model.Types;

/**
 * The kind of screen the user has in front of them.
 */
public class ScreenManager {
    private Types.ScreenType currentScreen;

    public void setCurrentScreen(Types.ScreenType screen) {
        currentScreen = screen;
    }
}
