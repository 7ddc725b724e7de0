package com.prilatia.android.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.prilatia.android.R;

/**
 * Started over the store page after a good rating: a hint to scroll down to the reviews. A tap
 * closes it.
 */
public class ScrollDownActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scroll_down);
        findViewById(R.id.scroll_down_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
