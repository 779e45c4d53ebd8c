package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/**
 * (issue 8)
 */
public class ForumStatisticsActivity extends AppCompatActivity {
}
