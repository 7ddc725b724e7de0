/*
 * Inflates the about layout and fills the version text with this package's versionName, formatted
 * through the about_version string; if the lookup fails, the text stays as the layout set it.
 */
package com.prilatia.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        try {
            // Flags 0 asks for no extra package details, since only versionName is read.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
    }
}
