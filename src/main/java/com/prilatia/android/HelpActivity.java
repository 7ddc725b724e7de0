package com.prilatia.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the help for one advanced setting. The extra "screen_to_display" picks it: 1 multi-object,
 * 2 objects on edge, 3 auto selfie, 4 symmetry guidance.
 */
public class HelpActivity extends Activity {

    public static final String EXTRA_SCREEN_TO_DISPLAY = "screen_to_display";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // The arrays hold the four topics in the order of the extra's values.
        int index = getIntent().getIntExtra(EXTRA_SCREEN_TO_DISPLAY, 1) - 1;
        ((TextView) findViewById(R.id.help_title)).setText(getResources().getStringArray(R.array.help_titles)[index]);
        ((TextView) findViewById(R.id.help_text)).setText(getResources().getStringArray(R.array.help_texts)[index]);
    }
}
