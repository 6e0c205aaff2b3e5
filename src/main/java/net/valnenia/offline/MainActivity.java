/*
 * Shows a local HTML page in a full-screen WebView and keeps the screen orientation in step with
 * values the page stores. onCreate first works out whether the device is an Android 10+ TV that
 * needs permission to write system settings, and shows a blocking prompt if that grant is missing.
 * It then loads the page with a one-letter query hint and forces portrait or landscape. After each
 * page load, the page's localStorage is read: 'ORIENTATION' goes to CheckOrientation, which saves
 * and reapplies it, and 'DATETIME' goes to DemandDateTime, which may open the date settings
 * screen.
 */
package net.valnenia.offline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Surface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    WebView web;
    /**
     * Holds "V" for portrait; any other value means landscape. It is loaded from preferences in
     * onCreate and replaced by CheckOrientation.
     */
    String Orientation;
    /**
     * Allow_Edit_System can only be true when Require_Edit_System is, because it is computed from
     * it.
     */
    Boolean Allow_Edit_System = false, Require_Edit_System = false;
    SharedPreferences pref;
    private static final int SYSTEM_SETTINGS_REQUEST = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "Valnenia" preferences keep the saved orientation and the flag that hides the
        // permission prompt, so both survive restarts.
        pref = getSharedPreferences("Valnenia", Context.MODE_PRIVATE);

        // Only TVs on API 29 or later must be granted write access to system settings; phones skip
        // both the prompt and the rotation writes.
        Require_Edit_System = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        Allow_Edit_System = Require_Edit_System && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Settings.System.canWrite(this);

        // The page is set first, so that it stands behind the grant dialog.
        setContentView(R.layout.activity_main);
        // The prompt appears only when the grant is needed, missing and not yet ignored. It cannot
        // be cancelled, so the user must either close the app to go grant it, or choose to ignore,
        // which saves the flag and hides the prompt for good.
        if(Require_Edit_System && !Allow_Edit_System && !pref.getBoolean("Ignore_Edit_System", false)) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("لتشغيل تطبيق أوقات الصلاة يجب منحه الإذن لتغيير إعدادات النظام كما يلي :\n> الإعدادات\n> التطبيقات أو الخصوصية\n> وصول خاص إلى التطبيقات\n> تعديل إعدادات النظام\nسيظهر تطبيق أوقات الصلاة ضمن القائمة ، أنتقل إليه و فعل الخيار الخاص به ، ثم أعد فتح التطبيق")
                    .setPositiveButton("موافق", (dialog, which) -> {
                        finish();
                        System.exit(0);
                    }).setNeutralButton("تجاهل", (dialog, which) -> {
                        pref.edit().putBoolean("Ignore_Edit_System", true).apply();
                    })
                    .setCancelable(false)
                    .create().show();
        }

        // Defaults to portrait when nothing has been saved.
        Orientation = pref.getString("Orientation", "V");
        // Hides the status bar and keeps the layout stable, so the page fills the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        web = findViewById(R.id.web);
        // The page relies on script and localStorage, which onPageFinished reads back.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app handles the dialog, so the JsResult must be
                // settled. Both the button and dismissal confirm it, so the page's alert() always
                // returns.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("موافق",
                        (dialog, which) -> result.confirm()
                        )
                        .setOnDismissListener(
                                dialog -> result.confirm()
                        )
                        .create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Dismissing counts as cancel, so closing the dialog any other way makes confirm()
                // return false.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("حسنا",
                        (dialog, which) -> result.confirm()
                        )
                        .setNegativeButton("إلغاء",
                        (dialog, which) -> result.cancel()
                        )
                        .setOnDismissListener(
                                dialog -> result.cancel()
                        )
                        .create().show();
                return true;
            }


            @Override
            public boolean onJsPrompt(WebView view, String url, String message, final String defaultValue, final JsPromptResult result) {
                // The field starts with the page's default text. Only the positive button passes
                // the typed text back; every other path cancels.
                final EditText input = new EditText(view.getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton("حسنا",
                        (dialog, which) -> result.confirm(input.getText().toString())
                        )
                        .setNegativeButton("إلغاء",
                        (dialog, which) -> result.cancel()
                        )
                        .setOnDismissListener(
                                dialog -> result.cancel()
                        )
                        .create().show();
                return true;
            }


        });
        web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // evaluateJavascript hands back JSON, so a stored "H" arrives wrapped in quotes and the
        // quotes are stripped. A missing key arrives as the text null.
        web.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //Checking Orientation
                web.evaluateJavascript("window.localStorage.getItem('ORIENTATION')", value -> {CheckOrientation(value.replace("\"", ""));});
                //Checking DateTime
                web.evaluateJavascript("window.localStorage.getItem('DATETIME')", value -> {DemandDateTime(value);});
            }
        });
        // Builds the query hint. It is "H" while the TV grant is missing; otherwise "V" or "H" if
        // the app name contains " V" or " H" after its first character, else empty. For example,
        // an app name "X V" gives indexOf 1, so the URL ends in "?V".
        web.loadUrl("file:///android_asset/index.html?"+(Require_Edit_System && !Allow_Edit_System? "H" : getString(R.string.app_name).indexOf(" V") > 0? "V" : getString(R.string.app_name).indexOf(" H") > 0? "H" : ""));
        // Without the grant, no orientation is forced at all.
        if(Require_Edit_System && !Allow_Edit_System){
            //Cancel Rotation
            return;
        } 
        //Force to orientation of App in Mobile/Tv Version
        if(getString(R.string.app_name).indexOf(" V") > 0){
            // The app name wins over the saved preference. The system rotation is written only
            // when the grant exists, and ROTATION_270 is paired with portrait.
            if(Require_Edit_System && Allow_Edit_System) Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_270);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if(getString(R.string.app_name).indexOf(" H") > 0){
            if(Require_Edit_System && Allow_Edit_System) Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(Orientation.equals("V")) {
            // With no orientation letter in the name, the saved preference decides.
            if(Require_Edit_System && Allow_Edit_System) Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_270);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            if(Require_Edit_System && Allow_Edit_System) Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The page asks for the date screen by storing a value that contains "change". The raw quoted
     * JSON is checked, and the quotes do not affect contains.
     */
    void DemandDateTime(String d){
        if(d.contains("change"))
            try {
                // The flag is cleared before the date screen opens, so the next page load does not
                // open it again.
                web.evaluateJavascript("window.localStorage.setItem('DATETIME','')", null);
                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
            } catch (Exception e) {
                    // If the settings screen cannot be started, the exception message is shown in
                    // a plain dismissable dialog instead.
                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this);

                    dlgAlert.setMessage(e.getMessage());
                    dlgAlert.setTitle("Error");
                    dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                    //dismiss the dialog
                        }
                    });
                    dlgAlert.setCancelable(true);
                    dlgAlert.create().show();
            }
    }

    /**
     * Returns without change when the write grant is missing and either v is the same String
     * object as Orientation or the device needs the grant.
     */
    void CheckOrientation(String v){
        if((Orientation == v || Require_Edit_System) && !Allow_Edit_System) return;
        Orientation = v;
        // The value is saved before the name check, so it persists even in builds whose
        // orientation is fixed.
        pref.edit().putString("Orientation", Orientation).apply();
        //Force to orientation of App in Mobile/Tv Version
        if(getString(R.string.app_name).indexOf(" V") > 0 || getString(R.string.app_name).indexOf(" H") > 0){
            // Builds named with " V" or " H" keep the orientation set in onCreate.
            return;
        } 
        // Any value other than "V" means landscape. For example, a missing key arrives as null and
        // is saved as "null", which selects landscape.
        if(Orientation.equals("V")) {
            if(Require_Edit_System || Allow_Edit_System) Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_270);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            if(Require_Edit_System || Allow_Edit_System) Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

}
