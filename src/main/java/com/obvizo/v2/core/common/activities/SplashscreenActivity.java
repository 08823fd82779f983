package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher activity, which the notification opens with its internal link as data.
 */
public class SplashscreenActivity extends Activity {
}
