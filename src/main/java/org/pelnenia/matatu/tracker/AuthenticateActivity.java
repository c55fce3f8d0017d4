/*
 * Sign-in screen. doAuthenticate validates the login and password, rewrites phone-style logins and
 * posts them to /api/login; on a successful reply, login stores the user in preferences and the
 * database and opens MainActivity. A Google account picker can fill the login field once
 * checkPlayServices passes, with its result returned through onActivityResult. A forgot-password
 * dialog sends the typed email or phone to the public reset endpoint and shows the server's
 * message. Each HTTP callback branch dismisses the progress dialog opened by
 * RestClient.open_loader.
 */
package org.pelnenia.matatu.tracker;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Response;

import java.util.HashMap;

import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.User;
import org.pelnenia.matatu.tracker.responses.AuthenticateUserResponseJSON;
import org.pelnenia.matatu.tracker.responses.BaseJSONResponse;

public class AuthenticateActivity extends AppCompatActivity {

    private EditText etLogin, etPassword;
    /**
     * Hold the last submitted credentials; password is read again inside the login success
     * callback.
     */
    String account, password;

    /**
     * Kept so the reset request's success callback can close the dialog once the reply arrives.
     */
    AlertDialog forgot_password_dialog;

    public App app;
    ProgressDialog dialog;
    /**
     * Request codes that onActivityResult tells apart: 1 for the account chooser and 1001 for the
     * Play services recovery dialog.
     */
    final int ACCOUNT_CHOICE_REQUEST_CODE = 1;
    final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    ActionBar actionbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticate);
        app = App.getInstance();
        // Preferences are loaded before last_account_signin is read, so the login field is
        // prefilled with the last account used.
        TPref.loadPreferences(app);
        etLogin = (EditText)findViewById(R.id.etLogin);
        etPassword = (EditText)findViewById(R.id.etPassword);
        if ( TPref.last_account_signin != null ) {
            etLogin.setText(TPref.last_account_signin);
        }
    }

    public void openAccountPicker(View view) {
        if (checkPlayServices()) {
            // Limits the chooser to accounts of type com.google; the chosen name comes back in
            // onActivityResult.
            Intent account_intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(account_intent, ACCOUNT_CHOICE_REQUEST_CODE);
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        // Both failure paths return false. A recoverable error shows the Play services error
        // dialog, and anything else shows a toast and closes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this, "This device is not supported.",
                                Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Show a dialog returned by Google Play services for the
     * availability error code
     *
     * @param errorCode An error code returned from isGooglePlayServicesAvailable
     */
    void showErrorDialog(int errorCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
        dialog.show();
    }

    public void do_forgot_password(String str) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("auth", "API_AUTH_PLACEHOLDER");
        map.put("override_sitename", "SmartMatatu");
        String login = str ;
        // A login without @ is treated as a phone number, and a leading 07 becomes 2547, so
        // 0712345678 is sent as 254712345678. replaceFirst hits index 0 here because startsWith
        // has already matched there.
        if ( login.indexOf("@") == -1 ) {
            if (login.startsWith("07")) {
                login = login.replaceFirst("07", "2547");
            }
        }
        final ProgressDialog dialog = RestClient.open_loader(AuthenticateActivity.this, "Resetting password...", true);
        // A network failure and an unparseable reply both end in the same generic toast, after the
        // loader is dismissed.
        app.rest.apiPost("/api/public/forgot_password/" + login, map, new RestClient.HttpCallback() {
            @Override
            public void onFailure(Response response, Throwable error) {
                if ( dialog != null ) {
                    dialog.dismiss();
                }
                app.rest.toastToActivity("An error occurred");
            }

            @Override
            public void onSuccess(String str) {
                if ( dialog != null ) {
                    dialog.dismiss();
                }
                if ( forgot_password_dialog != null ) {
                    forgot_password_dialog.dismiss();
                }
                try {
                    BaseJSONResponse resp = app.gson.fromJson(str, BaseJSONResponse.class);
                    // Gson returns null for an empty body, so that case is sent to the same catch
                    // as malformed JSON.
                    if ( resp == null ) throw new JsonSyntaxException("Empty reply");
                    if ( resp.message != null ) {
                        app.rest.toastToActivity(resp.message);
                    }
                } catch (JsonSyntaxException e) {
                    app.rest.toastToActivity("An error occurred");
                }
            }
        });
    }

    public void show_forgot_pasword_dialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialog_view = inflater
                .inflate(R.layout.forgot_password, null);
        final EditText et = (EditText) dialog_view.findViewById(R.id.etEmailPhone);
        if ( TPref.last_account_signin != null ) {
            et.setText(TPref.last_account_signin);
        }
        builder.setView(dialog_view).setPositiveButton("Reset Password",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int id) {
                        String email_or_phone = et.getText().toString();
                        // Only non-empty input is sent; do_forgot_password rewrites phone numbers
                        // itself.
                        if ( email_or_phone.length() > 0 ){
                            do_forgot_password(email_or_phone);
                        }
                        else{
                            et.setError("Invalid email/phone");
                        }
                    }
                }
        ).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int id) {
                        dialog.dismiss();
                    }
                });
        // Saved in the field so that do_forgot_password's success callback can dismiss it.
        forgot_password_dialog = builder.create();
        forgot_password_dialog.show();
    }

    public void doAuthenticate(View view) {
        account = etLogin.getText().toString();
        password = etPassword.getText().toString();
        boolean valid = true;
        // Both checks always run, so both fields can show an error at once. The length check sees
        // the raw input, before any country-code rewrite.
        if ( account.length() < 4 ) {
            etLogin.setError("Login too short");
            valid = false;
        }
        if ( password.length() < 1 ) {
            etPassword.setError("Please type your password");
            valid = false;
        }
        //  add country code
        if ( account.indexOf("@") == -1 ) {
            if ( account.startsWith("07") ) {
                account = account.replaceFirst("07", "2547");
            }
        }
        if ( valid ) {
            // Non-printable characters are stripped before the login is saved as LAST_ACCOUNT and
            // sent, so the stored value and the sent value match.
            account = Util.stripNonprintable(account);
            TPref.setStringPreference(app, "LAST_ACCOUNT", account);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("auth", "API_AUTH_PLACEHOLDER");
            map.put("_login", account);
            map.put("_pw", password);
            map.put("custom_attrs", "rct_group,driver_phone");
            final ProgressDialog dialog = RestClient.open_loader(AuthenticateActivity.this, "Signing in...", true);
            app.rest.apiPost("/api/login", map, new RestClient.HttpCallback() {
                // A transport failure only closes the loader; no message is shown.
                @Override
                public void onFailure(Response response, Throwable error) {
                    if ( dialog != null ) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(String str) {
                    if ( dialog != null ) {
                        dialog.dismiss();
                    }
                    try {
                        AuthenticateUserResponseJSON resp = app.gson.fromJson(str, AuthenticateUserResponseJSON.class);
                        if (resp == null) throw new JsonSyntaxException("Empty reply");
                        // Sign-in goes ahead only when success is true and a user came back;
                        // otherwise the server's message is shown, if there is one.
                        if (resp.success && resp.data.user != null) {
                            login(resp.data.user, password);
                        } else {
                            if (resp.message != null) {
                                app.rest.toastToActivity(resp.message);
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        app.rest.toastToActivity("An error occurred, please try again");
                    }
                }
            });
        }
    }

    public void login(User usr, String password) {
        // LOGGED_IN_UID is the same key that App.logout clears. The typed password is attached to
        // the user before the local save, and app.user is set so later screens see the signed-in
        // user.
        TPref.setStringPreference(app, "LOGGED_IN_UID", String.valueOf(usr.id));
        usr.password = password ;
        usr.SaveToDB(AuthenticateActivity.this, app.dbHelper);
        Log.d("TRACKER", "Created: "+String.valueOf(usr.ts_created));
        app.user = usr ;
        startActivity(new Intent(AuthenticateActivity.this, MainActivity.class));
        // Finishing removes this screen, so going back from MainActivity does not return to
        // sign-in.
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A cancelled chooser or an empty account name leaves the field unchanged; a chosen name
        // fills the login and moves focus to the password.
        if ( requestCode == ACCOUNT_CHOICE_REQUEST_CODE &&
                resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // User chose an account
            if (accountName != null) {
                etLogin.setText(accountName);
                etPassword.requestFocus();
            }
        } else if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            // Backing out of the Play services recovery dialog closes the activity after a toast.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                        "Google Play Services must be installed.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    public void showAbout(){
        String text = this.getText(R.string.about_detail).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About Smart Matatu")
                .setMessage(text)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setNegativeButton("Dismiss",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.authenticate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.i_about:
                showAbout();
                return true ;
            case R.id.i_forgot:
                // The forgot-password dialog ignores its View argument, so null is passed from the
                // menu.
                show_forgot_pasword_dialog(null);
                return true ;
            case android.R.id.home:
                finish();
                return true ;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
