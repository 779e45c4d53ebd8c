/*
 * Answers theme questions from the context's current resources: dark or light comes from the
 * configuration's night-mode bits, and colours come from resources. Every call reads the resources
 * afresh, so the answers follow a configuration change.
 */
package com.appyet.context;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.TextView;

import com.biryani.recipes.malayalam.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * The light or dark look, following the system's night mode as the DayNight theme does.
 */
public class ThemeManager {
    /**
     * Colours of the current theme as the screens read them (strings, "#RRGGBB").
     */
    public static class ThemeSettings {
        public String ActionBarBgColor;
    }

    private final Context context;

    public ThemeManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        // Masking keeps only the night bits; UI_MODE_NIGHT_UNDEFINED counts as light.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public ThemeSettings getThemeSettings() {
        ThemeSettings settings = new ThemeSettings();
        int color = context.getResources().getColor(R.color.action_bar);
        // Drops the alpha byte and pads to six hex digits: 0xFF1A2B3C gives "#1A2B3C".
        settings.ActionBarBgColor = String.format("#%06X", color & 0xFFFFFF);
        return settings;
    }

    public void styleSnackbar(Snackbar snackbar) {
        boolean dark = isDarkTheme();
        // Colours are swapped against the theme: on a dark theme the background takes the light
        // title colour and the text the dark one, and the reverse on a light theme.
        snackbar.getView().setBackgroundColor(context.getResources().getColor(dark ? R.color.theme_light_title : R.color.theme_dark_title));
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(context.getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
    }

    public int getBadgeBackgroundColor() {
        return context.getResources().getColor(R.color.explore_badge_bg_color);
    }

    public int getBadgeTextColor() {
        return context.getResources().getColor(R.color.explore_badge_text_color);
    }

    public int getGroupTagColor() {
        return context.getResources().getColor(R.color.group_tag);
    }
}
