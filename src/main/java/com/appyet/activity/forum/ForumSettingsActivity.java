/*
 * Shows a bare screen under the settings title; no layout is set, and nothing is read or saved.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.biryani.recipes.malayalam.R;

/**
 * The forum account's settings. A plain screen: only its title so far.
 */
public class ForumSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
    }
}
