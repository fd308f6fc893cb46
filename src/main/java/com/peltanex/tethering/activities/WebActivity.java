/*
 * Shows the help page bundled in the app's assets inside a WebView.
 */
package com.peltanex.tethering.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.peltanex.tethering.R;

/**
 * More help on USB tethering, opened from the help dialog. The page ships with the app, so it
 * shows without a network.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/help.html");
    }
}
