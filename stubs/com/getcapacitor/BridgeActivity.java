/*
 * Stand-in for Capacitor's BridgeActivity, the activity that hosts the web app in a WebView.
 * Maven Central does not serve Capacitor's Android library, and the web app is not in this
 * repository: this is a plain Activity on which MainActivity's overrides run.
 */
package com.getcapacitor;

import android.app.Activity;

/**
 * Unlike Capacitor's BridgeActivity, whose onCreate builds the bridge and its WebView, creating
 * this activity loads nothing.
 */
public class BridgeActivity extends Activity {
}
