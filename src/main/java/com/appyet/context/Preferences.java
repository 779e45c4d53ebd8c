/*
 * Holds the user's settings, all in the "settings" SharedPreferences file. reload reads the list
 * settings once into fields, and the getters serve them from there. Their setters update the field
 * and write through with apply. The forum key and URL instead go straight to the file on each
 * call, under names ending in the module id, one pair per forum module.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/**
 * The user's settings, kept in the app's SharedPreferences and read again by reload().
 */
public class Preferences {
    private final SharedPreferences prefs;
    private String defaultLayout;
    private int sortOrder;
    private boolean hideRead;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Loaded in the constructor, so the getters have values from the start.
        reload();
    }

    /**
     * Re-reads every cached field from the file; keys never written take the defaults given here.
     */
    public void reload() {
        defaultLayout = prefs.getString("DefaultLayout", "CARD_FLAT");
        sortOrder = prefs.getInt("SortOrder", 0);
        hideRead = prefs.getBoolean("HideRead", false);
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    /**
     * The index of the chosen entry of sortarticleby_entries.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        // The field is set first, so getters see the new value at once while apply writes in the
        // background.
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public String getApiKey(ForumModule module) {
        // Null when this module has never been signed in. The key name is "ForumApiKey" followed
        // by the module id, for example "ForumApiKey12" for module 12.
        return prefs.getString("ForumApiKey" + module.moduleId, null);
    }

    public void setApiKey(ForumModule module, String apiKey) {
        prefs.edit().putString("ForumApiKey" + module.moduleId, apiKey).apply();
    }

    public String getApiUrl(ForumModule module) {
        // Same scheme as the key: "ForumApiUrl" plus the module id, and null if never saved.
        return prefs.getString("ForumApiUrl" + module.moduleId, null);
    }

    public void setApiUrl(ForumModule module, String apiUrl) {
        prefs.edit().putString("ForumApiUrl" + module.moduleId, apiUrl).apply();
    }
}
