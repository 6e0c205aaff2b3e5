/*
 * Runs the real MainActivity once under Robolectric as a command-line preview. System properties
 * choose TV mode, a missing write-settings grant, and the page's ORIENTATION and DATETIME values;
 * then the page load is finished and the looper drained. It prints the loaded URL, the requested
 * orientation, each dialog still showing with its non-empty buttons, and the next activity the app
 * tried to start.
 */
package net.valnenia.offline;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the real MainActivity in Robolectric, the Android host here, and prints what a user
 * would see. Run it with: mvn -q test -Dtest=Start [-DORIENTATION=V|H] [-DDATETIME=change] [-DTV=true] [-DDENY_GRANT=true]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class Start {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the system property equals "true" ignoring case, so
        // -DTV=yes leaves TV mode off.
        if (Boolean.getBoolean("TV")) shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
        // Same setup as the test's becomeTv(false): the write-settings op is errored for this app
        // before the activity starts.
        if (Boolean.getBoolean("DENY_GRANT")) shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowPageWebView page = Shadow.extract(activity.web);
        // Only keys given on the command line are seeded; an absent key stays out of the map, and
        // the shadow answers it to the activity as JavaScript null.
        for (String key : new String[] {"ORIENTATION", "DATETIME"}) {
            if (System.getProperty(key) != null) page.localStorage.put(key, System.getProperty(key));
        }
        // Seeding has to come before finishLoad(), since the shadow answers getItem from the map
        // when the script runs; idle() then runs what the activity posted.
        page.finishLoad();
        shadowOf(getMainLooper()).idle();

        System.out.println("URL: " + page.getLastLoadedUrl());
        int orientation = activity.getRequestedOrientation();
        // Any other requested value, such as SCREEN_ORIENTATION_UNSPECIFIED on the TV path without
        // the grant, prints as "none requested".
        System.out.println("Orientation: " + (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait"
                : orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "none requested"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that were later dismissed, so only those still
            // showing are printed.
            if (!dialog.isShowing()) continue;
            CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
            System.out.println("Dialog: " + (TextUtils.isEmpty(title) ? "" : title + ": ") + shadowOf((AlertDialog) dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // A button with empty text is skipped, so only the buttons the dialog was given
                // are listed.
                if (button.getText().length() > 0) System.out.println("  [" + button.getText() + "]");
            }
        }
        // Only the first started intent is printed; getNextStartedActivity returns null when the
        // activity started nothing.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) System.out.println("Started activity: " + started.getAction());
    }
}
