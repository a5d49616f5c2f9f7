/*
 * Login screen that keeps the splash visible for two seconds, then requires acceptance of a
 * privacy dialog before anything else runs. Accepting calls nextFunc, which either jumps straight
 * to MainActivity when the stored login flag is "1" or runs the contacts and phone permission
 * flow, and then starts a version check. Sign-up takes credentials typed into the form or a Google
 * account picked through AccountPicker, stores them in preferences and posts them with SignUp; a
 * status of 2 can restore contacts from the server through syncContacts. Every successful path
 * ends in callMain, which starts MainActivity and finishes this screen.
 */
package torsarix.contacts.backup;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.google.android.gms.common.AccountPicker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity
{
    /**
     * Holds this activity so lambdas and the inner task classes can use it as a Context; it is set
     * in onCreate, so nothing may read it before that.
     */
    Context ctx;

    Button signUpButton, chooseAccountButton;
    EditText emailField, passwordField;
    RelativeLayout mainLayout;

    /**
     * Request codes that tell the permission result apart from the account picker result.
     */
    private static final int P_REQ_CODE = 240;
    private static final int A_REQ_CODE = 250;

    /**
     * Time of the last real permission check; checkPerm compares the current time against it to
     * spot a repeat call within 250 ms.
     */
    Long lastPermCheckMillis = 0L;

    /**
     * Read by the splash keep-on-screen condition; the delayed runnable in onCreate sets it to
     * false.
     */
    private Boolean keepSplashOnScreen = true;

    @SuppressLint({"MissingPermission", "HardwareIds", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Handle the splash screen transition.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // Keep the splash screen visible for this Activity
        splashScreen.setKeepOnScreenCondition( () -> keepSplashOnScreen );
        // The splash is installed before super.onCreate, as the splash screen library requires.
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.login);

        // Hide after some seconds
        final Handler handler = new Handler();
        // The handler posts to the thread that created it, so the flag flips on the main thread;
        // once it is false the condition lambda lets the splash dismiss.
        handler.postDelayed(() -> keepSplashOnScreen = false, 2000  );

        mainLayout = findViewById(R.id.rel1);

        emailField = findViewById(R.id.et1);
        passwordField = findViewById(R.id.et2);

        signUpButton = findViewById(R.id.b1);
        chooseAccountButton = findViewById(R.id.b2);

        signUpButton.setOnClickListener(view -> {
            // Both fields are saved before they are validated, so the stored values are replaced
            // even when the alert rejects them; SignUp later reads them back from preferences, not
            // from the fields.
            Globals.savePreferences(ctx, "email", emailField.getText().toString());
            Globals.savePreferences(ctx, "password", passwordField.getText().toString());
            // A length of 4 is rejected and 5 passes; the email check runs first, so only one
            // alert appears at a time.
            if (Globals.loadPreferences(ctx,"email").length() < 5) {
                Globals.showAlert(ctx, "Dear User!", "Username Should Contain A Minimum Of 5 Characters...");
            } else if (Globals.loadPreferences(ctx, "password").length() < 5) {
                Globals.showAlert(ctx, "Dear User!", "Password Should Contain A Minimum Of 5 Characters...");
            } else {
                new SignUp().execute();
            }

        });

        // The picker path skips the five-character checks that apply to typed input.
        chooseAccountButton.setOnClickListener(view -> {
            selectAccount();
        });

        findViewById(R.id.tvPP).setOnClickListener(view -> {
            String url = "https://cloudhost.example/privacy_e.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Privacy Policy");
        builder.setMessage(Html.fromHtml("Your contacts will be backed up to cloudhost.example. We will save them in our database and they won't share with any 3rd party. By clicking \"Yes\", you agree to our privacy policy. <a href=\"https://cloudhost.example/privacy_e.html\">https://cloudhost.example/privacy_e.html</a>", 0));
        // Not cancelable, so the dialog can only be left through Yes or No.
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", (dialog, id) -> {
            nextFunc();
        });

        builder.setNegativeButton("No", (dialog, id) -> {
            dialog.cancel();
            Toast.makeText(Login.this,"We can't proceed further without acceptance of our privacy policy.", Toast.LENGTH_LONG).show();
            finish();
        });

        AlertDialog alert = builder.create();
        alert.show();

        // Make the textview clickable. Must be called after show()
        TextView textView = alert.findViewById(android.R.id.message);
        if(textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml("Your contacts will be backed up to cloudhost.example. We will save them in our database and they won't share with any 3rd party. By clicking \"Yes\", you agree to our privacy policy. <a href=\"https://cloudhost.example/privacy_e.html\">https://cloudhost.example/privacy_e.html</a>", 0));
            textView.setLinksClickable(true);
        }
    }

    /**
     * Runs only after the privacy policy is accepted; the permission flow decides whether the
     * hidden form is revealed.
     */
    private void nextFunc(){
        if(Globals.loadPreferences(ctx, "login").equals("1")){
            callMain();
        }
        else{
            checkPerm();
        }
        // callMain has closed this screen, so the check's dialogs would have no window.
        if(!isFinishing()) new VerCheck().execute();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void startContactLookService() {
        // Starts ContactWatchService only when READ_CONTACTS is held; any exception is printed and
        // swallowed so the caller still reveals the form.
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                startService(new Intent(this, ContactWatchService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If all four permissions are already held, reveals the form and prefills the first field with
     * the stored number; otherwise asks for all four in one request, whose answer arrives in
     * onRequestPermissionsResult under P_REQ_CODE.
     */
    public void checkPerm(){
        Long now = System.currentTimeMillis();
        // A call within 250 ms of the previous one, for example a request at 1000 ms answered with
        // a denial that calls back in at 1100 ms, shows the rejection alert instead of asking
        // again, which ends the request and deny loop.
        if(now - lastPermCheckMillis < 250) {
            Globals.showAlertAndGoBack(Login.this, "Permissions Rejected!", "Please grant permissions from settings to use the app.");
            return;
        }
        // Updated only when a real check runs, so the 250 ms window always counts from the last
        // request.
        lastPermCheckMillis = now;
        int READCONTACTS_PERMISSION = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS);
        int WRITECONTACTS_PERMISSION = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CONTACTS);
        int READ_PHONE_STATE_PERMISSION = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE);
        int CALL_PHONE_PERMISSION = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE);
        if(READCONTACTS_PERMISSION== PackageManager.PERMISSION_GRANTED && WRITECONTACTS_PERMISSION== PackageManager.PERMISSION_GRANTED && READ_PHONE_STATE_PERMISSION== PackageManager.PERMISSION_GRANTED && CALL_PHONE_PERMISSION== PackageManager.PERMISSION_GRANTED) {
            mainLayout.setVisibility(View.VISIBLE);
            emailField.setText(Globals.loadPreferences(ctx, "number"));
        }
        else{
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, P_REQ_CODE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == P_REQ_CODE){
            // The results follow the order of the array requested in checkPerm, so indices 0 to 3
            // are read contacts, write contacts, phone state and call phone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    // If getLine1Number throws SecurityException, the exception is printed and the
                    // flow continues with whatever number was already stored.
                    Globals.savePreferences(this, "number", manager.getLine1Number());
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                startContactLookService();
                mainLayout.setVisibility(View.VISIBLE);
                emailField.setText(Globals.loadPreferences(ctx, "number"));
            } else {
                // Any denial goes back into checkPerm, which either asks again or, when the denial
                // came within 250 ms, shows the rejection alert.
                checkPerm();
            }
        }
    }

    public void selectAccount(){
        // Limits the picker to Google accounts, and the true flag makes it prompt even when only
        // one account exists.
        final Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
        startActivityForResult(googlePicker, A_REQ_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == A_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The account name is stored as the email with an empty password, and SignUp is
                // sent at once. Results other than RESULT_OK are ignored.
                String selectedEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Globals.savePreferences(ctx, "email", selectedEmail);
                Globals.savePreferences(ctx, "password", "");
                new SignUp().execute();
            }
        }
    }

    /**
     * Restores contacts sent by the server. Each entry's num is looked up and only missing numbers
     * are added with their name, so a repeated sync doesn't duplicate contacts already on the
     * device.
     */
    public void syncContacts(JSONArray contacts){

        class SyncContacts extends AsyncTask<String, String, String> {

            ProgressDialog pd;
            @Override
            public void onPreExecute() {
                pd = Globals.createProgressDialog(ctx);
                pd.show();
            }

            @Override
            protected String doInBackground(String... params) {
                JSONObject tempobj;
                try {
                    // A JSONException stops the loop at the failing entry and leaves earlier ones
                    // added; onPostExecute still dismisses the dialog and moves on to
                    // MainActivity.
                    for(int j=0; j < contacts.length(); j++) {
                        tempobj = contacts.getJSONObject(j);
                        if(!Globals.contactExists(Login.this, tempobj.getString("num"))) {
                            Globals.addNewContact(ctx, tempobj.getString("name"), tempobj.getString("num"));
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                return "";
            }

            @Override
            public void onPostExecute(String s) {
                super.onPostExecute(s);
                pd.dismiss();
                callMain();
            }
        }
        new SyncContacts().execute();
    }

    /**
     * Finishing after the start removes the login screen, so going back from MainActivity does not
     * return here.
     */
    public void callMain(){
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public class SignUp extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        @Override
        public void onPreExecute() {
            pd = Globals.createProgressDialog(ctx);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String,String> postDataParams = new HashMap<>();
            // Reads credentials from preferences, where both the typed form and the account picker
            // store them, along with the number saved after permissions were granted.
            postDataParams.put("email", Globals.loadPreferences(ctx,"email"));
            postDataParams.put("password",Globals.loadPreferences(ctx,"password"));
            postDataParams.put("number", Globals.loadPreferences(ctx,"number"));
            return ServerMethod.postParams(Globals.BASE_URL+"signUp.php",postDataParams);
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();
            try {
                JSONObject js = new JSONObject(s);
                // Status "1" saves the id, shows the server message and moves on.
                if(js.getString("status").equals("1")){
                    Globals.savePreferences(ctx, "id", js.getString("id"));
                    Toast.makeText(ctx, js.getString("message"), Toast.LENGTH_LONG).show();
                    callMain();
                }
                else if(js.getString("status").equals("2")){
                    Globals.savePreferences(ctx, "id", js.getString("id"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("Dear User!");
                    builder.setMessage(js.getString("message"));
                    builder.setPositiveButton("Yes",
                            (dialog, id) -> {
                                try {
                                    syncContacts(js.getJSONArray("contacts"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });
                    builder.setNegativeButton("No",
                            (dialog, id) -> callMain());
                    builder.create().show();
                }
                else{
                    // Any other status only shows an alert and leaves the user on this screen.
                    Globals.showAlert(ctx, "Sorry!", "Something Went Wrong. Please Check Your Internet (or) Contact Admin...");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Globals.showAlert(ctx,"Sorry", "Heavy Load On Server. We Will Be Back Soon. Try After Sometime...");
            }
        }
    }

    /**
     * Posts the app version prefixed with "a" to the version check URL; a status of 0 needs
     * nothing, and any other status is passed with the message to Globals.updateApp.
     */
    class VerCheck extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        @Override
        public void onPreExecute() {
            // If creating or showing the dialog fails, the error is printed and pd stays null; the
            // dismiss in onPostExecute then throws, and its own catch absorbs that.
            try {
                pd = Globals.createProgressDialog(ctx);
                pd.show();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("ver", "a"+Globals.getVersionNumber(ctx));

            return ServerMethod.postParams(Globals.VERCHECK_URL , postDataParams);
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                pd.dismiss();
            }catch(Exception e){
                e.printStackTrace();
            }
            try {
                JSONObject js = new JSONObject(s);
                // For example, status 0 leaves the screen as it is, while status 1 or 2 is handed
                // to updateApp.
                if(js.getInt("status") != 0) {
                    Globals.updateApp(js.getInt("status"), Login.this, js.getString("message"));
                }
            }catch(JSONException e){
                e.printStackTrace();
                // An unparseable reply shows an alert that goes back instead of updating.
                Globals.showAlertAndGoBack(ctx, "Sorry", "Something went wrong.");
            }
        }
    }
}
