/*
 * Starts glViewService when the use_puppy preference is on (default true), then closes itself at
 * once.
 */
package joon.pat_puppy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AppstickerActivity extends Activity {

    public static boolean puppyEnabled = false;

    private void startPuppyService() {
        Intent i = new Intent(AppstickerActivity.this, glViewService.class);
        startService(i);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_puppy", true) == true) {
            startPuppyService();
        }
        // Because finish() runs inside onCreate, the activity never stays on screen even though a
        // layout was set.
        finish();
    }


}
