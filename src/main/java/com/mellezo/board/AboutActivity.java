/*
 * Shows a fixed about screen by inflating its layout, with no state or logic of its own.
 */
package com.mellezo.board;

import android.os.Bundle;

public class AboutActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
