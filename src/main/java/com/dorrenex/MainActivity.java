/*
 * Acts as the entry screen: on creation it stores itself in a static context and at once opens
 * BrainHomeDBActivity for a result. When that screen returns RESULT_OK, it shows the returned DB
 * file name in a toast.
 */
package com.dorrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class MainActivity extends Activity {

    /**
     * Null until the first onCreate, then the latest MainActivity instance.
     */
    public static Context mContext;

    private static final int REQUEST_DB_FILE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        startActivityForResult(new Intent(this, BrainHomeDBActivity.class), REQUEST_DB_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result is ignored, and data is read only in the RESULT_OK case.
        if (requestCode == REQUEST_DB_FILE && resultCode == RESULT_OK) {
            Toast.makeText(this, data.getStringExtra("DB_FILE_NAME"), Toast.LENGTH_LONG).show();
        }
    }
}
