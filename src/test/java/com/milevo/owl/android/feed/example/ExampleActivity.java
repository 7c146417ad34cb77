package com.milevo.owl.android.feed.example;

import android.app.Activity;
import android.os.Bundle;

import com.milevo.owl.android.feed.Feeds;

/**
 * The embedding app's part: its first activity starts the library.
 */
public class ExampleActivity extends Activity {

    static final String APP_KEY = "example-app-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Feeds.sharedInstance().simpleInit(this, APP_KEY);
    }
}
