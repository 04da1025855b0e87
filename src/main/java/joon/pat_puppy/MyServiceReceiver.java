/*
 * Restarts AppStickerService after boot and after this app is updated, when the use_puppy
 * preference is on (default true), and records in AppstickerActivity.puppyEnabled whether it did.
 */
package joon.pat_puppy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class MyServiceReceiver extends BroadcastReceiver {

    public static boolean active = true;
    String replacedPackage = null;
    private SharedPreferences prefs;

    public MyServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (intent.getAction() == null)
            return;

        // After the boot case is handled, control falls through to the version checks below, which
        // return because the action is not a package-replaced one.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            AppstickerActivity.puppyEnabled = true;
             if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_puppy", true) == true) {
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                         // From API 26, a service started from the background must be started with
                         // startForegroundService, and AppStickerService then promotes itself to
                         // the foreground.
                         context.startForegroundService(new Intent(context, AppStickerService.class));
                  } else {
                          context.startService(new Intent(context, AppStickerService.class));
                  }
            }
             else
                AppstickerActivity.puppyEnabled = false;
      }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // Below API 26, ACTION_PACKAGE_REPLACED arrives for any updated package, so the
            // package name from the intent data is compared with this app's name.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) == false)
                return;

            // For this action the data is a package: URI, whose scheme-specific part is the
            // package name.
            replacedPackage = intent.getData().getSchemeSpecificPart();

            if (context.getPackageName().endsWith(replacedPackage) == false)
                return;

            AppstickerActivity.puppyEnabled = true;
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_puppy", true) == true) {
                context.startService(new Intent(context, AppStickerService.class));
            } else
                AppstickerActivity.puppyEnabled = false;


        }else {
            // From API 26, ACTION_MY_PACKAGE_REPLACED is sent only for this app's own update, so
            // no name check is needed.
            if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) == false )
                return;

            AppstickerActivity.puppyEnabled = true;
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_puppy", true) == true) {
                context.startForegroundService(new Intent(context, AppStickerService.class));
            } else
                AppstickerActivity.puppyEnabled = false;

        }

    }
}
