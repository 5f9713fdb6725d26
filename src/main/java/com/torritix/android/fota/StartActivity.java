/*
 * Shows the start screen: onCreate calls the superclass first, inflates the activity_start layout,
 * then logs a debug line; the activity holds no other state.
 */
package com.torritix.android.fota;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {

    private static final String TAG = StartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Log.d(TAG, "onCreateStartActivity");
    }
}
