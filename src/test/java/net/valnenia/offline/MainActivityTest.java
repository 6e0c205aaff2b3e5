/*
 * Drives MainActivity under Robolectric, with ShadowPageWebView in place of WebView's page
 * behaviour. Each test can seed the page's localStorage, fire the load-finished callback, and then
 * drain the main looper so the activity can react. The tests cover the first page load and WebView
 * settings, orientation taken from the stored preference and from the page, and the date-settings
 * request. They also cover the JavaScript alert, confirm and prompt dialogs, and the TV path,
 * which depends on the write-settings grant.
 */
package net.valnenia.offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class MainActivityTest {
    /**
     * The application the activity runs in; TV features, app-op modes and preferences are set on
     * it before start() so the activity sees them in onCreate.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the string result each time the receiver below fires; outcome() reads only the first
     * entry, so tests clear it before reusing result.
     */
    private final List<String> confirmed = new ArrayList<>();
    /**
     * One result object is passed to every JS dialog callback; its receiver records
     * getStringResult(), which stays null for alert and confirm and holds the typed text for a
     * prompt.
     */
    private final JsPromptResult result = new JsPromptResult(r -> confirmed.add(((JsPromptResult) r).getStringResult()));

    private MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so the page load
        // and any dialogs from startup have already happened on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowPageWebView page(MainActivity activity) {
        // @Config backs the activity's web view with ShadowPageWebView, so the extracted shadow
        // exposes the fake localStorage and finishLoad().
        return Shadow.extract(activity.web);
    }

    private MainActivity afterLoad(String key, String value) {
        // The value must be in localStorage before finishLoad(), since the shadow answers the
        // activity's getItem scripts from the map at evaluation time; idle() then runs whatever
        // the activity posted to the main looper.
        MainActivity activity = start();
        page(activity).localStorage.put(key, value);
        page(activity).finishLoad();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Presses the latest dialog's button, or dismisses the dialog when which is 0. */
    private AlertDialog press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (which == 0) dialog.dismiss(); else dialog.getButton(which).performClick();
        // Idling lets queued click and dismiss handlers run before the caller checks the outcome.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    private String outcome() {
        // Checked in order: any confirmation wins, else the shadow's cancel flag, else the dialog
        // is still unanswered; a prompt confirmed with text X gives "confirmed X", an alert gives
        // "confirmed null".
        return !confirmed.isEmpty() ? "confirmed " + confirmed.get(0)
                : ((ShadowJsResult) Shadow.extract(result)).wasCancelled() ? "cancelled" : "open";
    }

    private WebChromeClient chrome(MainActivity activity) {
        return page(activity).getWebChromeClient();
    }

    private void becomeTv(boolean granted) {
        // FEATURE_TELEVISION turns on the activity's TV branch; when granted is false,
        // WRITE_SETTINGS is set to MODE_ERRORED for this uid and package so the grant looks
        // missing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
        if (!granted) shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void startShowsThePageFullScreen() throws Exception {
        MainActivity activity = start();
        // With no stored preference the page is expected with an empty query after "?"; the last
        // check reads the first byte of the bundled page, which is -1 for an empty asset.
        assertEquals("file:///android_asset/index.html?", page(activity).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(activity.web.getSettings().getDomStorageEnabled());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getAssets().open("index.html").read() > 0);
    }

    @Test
    public void startOrientationComesFromTheStoredPreference() {
        // With no stored Orientation preference the activity asks for portrait; writing "H" under
        // that key in the "Valnenia" file gives landscape, and commit() makes the write finish
        // before the second start.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().getRequestedOrientation());
        app.getSharedPreferences("Valnenia", Context.MODE_PRIVATE).edit().putString("Orientation", "H").commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start().getRequestedOrientation());
    }

    @Test
    public void pageOrientationIsStoredAndApplied() {
        // A page that stores ORIENTATION=H makes the activity both request landscape and save "H"
        // into its own preference.
        MainActivity activity = afterLoad("ORIENTATION", "H");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("H", activity.pref.getString("Orientation", null));
    }

    @Test
    public void pageDateTimeChangeOpensDateSettingsOrShowsTheError() {
        MainActivity activity = afterLoad("DATETIME", "change");
        // DATETIME=change starts the date-settings screen, and the activity writes an empty string
        // back into the page's storage.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("", page(activity).localStorage.get("DATETIME"));

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // sends the activity to its "Error" dialog naming the action.
        shadowOf(app).checkActivities(true);
        afterLoad("DATETIME", "change");
        ShadowAlertDialog error = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Error", error.getTitle().toString());
        assertTrue(error.getMessage().toString().contains(Settings.ACTION_DATE_SETTINGS));
    }

    @Test
    public void alertConfirmsByButtonOrDismissal() {
        MainActivity activity = start();
        // Returning true means the activity answers the alert itself; both the Arabic OK button
        // and plain dismissal must confirm the result.
        assertTrue(chrome(activity).onJsAlert(activity.web, "", "رسالة", result));
        assertEquals("رسالة", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("موافق", press(AlertDialog.BUTTON_POSITIVE).getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("confirmed null", outcome());

        confirmed.clear();
        chrome(activity).onJsAlert(activity.web, "", "رسالة", result);
        press(0);
        assertEquals("confirmed null", outcome());
    }

    @Test
    public void confirmOnlyConfirmsByItsPositiveButton() {
        MainActivity activity = start();
        // For confirm only the positive button confirms; the negative button below cancels
        // instead.
        chrome(activity).onJsConfirm(activity.web, "", "متأكد؟", result);
        assertEquals("حسنا", press(AlertDialog.BUTTON_POSITIVE).getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("confirmed null", outcome());

        confirmed.clear();
        chrome(activity).onJsConfirm(activity.web, "", "متأكد؟", result);
        assertEquals("إلغاء", press(AlertDialog.BUTTON_NEGATIVE).getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("cancelled", outcome());
    }

    @Test
    public void promptHandsOnTheTypedText() {
        MainActivity activity = start();
        chrome(activity).onJsPrompt(activity.web, "", "الاسم", "أحمد", result);
        // The prompt's default value is pre-filled into an EditText set as the dialog's view, and
        // the text present at the positive click is what confirm receives.
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("أحمد", input.getText().toString());
        input.setText("علي");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("confirmed علي", outcome());
    }

    @Test
    public void promptCancelsWhenDismissed() {
        MainActivity activity = start();
        chrome(activity).onJsPrompt(activity.web, "", "الاسم", "", result);
        // Unlike alert, dismissing a prompt cancels rather than confirms.
        press(0);
        assertEquals("cancelled", outcome());
    }

    @Test
    public void tvWithoutTheGrantAsksOnceAndKeepsThePage() {
        becomeTv(false);
        // On a TV without the grant, the activity shows a dialog asking to modify system settings.
        // No orientation is requested and no preference is stored. The page is reloaded with H in
        // its query even though the page stored V.
        MainActivity activity = afterLoad("ORIENTATION", "V");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("تعديل إعدادات النظام"));
        assertEquals("موافق", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("file:///android_asset/index.html?H", page(activity).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertNull(activity.pref.getString("Orientation", null));

        // The neutral button stores Ignore_Edit_System=true and keeps the same web view in the
        // layout; a later start() shows no new dialog, so the latest dialog is still this one.
        assertEquals("تجاهل", press(AlertDialog.BUTTON_NEUTRAL).getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertTrue(activity.pref.getBoolean("Ignore_Edit_System", false));
        assertEquals(page(activity).web, activity.findViewById(R.id.web));
        start();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tvWithTheGrantWritesTheRotation() throws Exception {
        // With the grant in place no dialog appears, and the default portrait request goes with
        // writing ROTATION_270 into USER_ROTATION.
        becomeTv(true);
        MainActivity activity = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Surface.ROTATION_270, Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION));
    }
}
