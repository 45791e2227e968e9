/*
 * Shows a login form, checks the input locally, and posts the credentials with the device's
 * Android ID to the server on a worker thread. ValidateLoginAsync returns the response body, or an
 * 'Error!' marker, to ValidateLoginAsyncResp, which hands the body to onLoginSuccess. That method
 * parses the session token and property fields, stores them with the entered names in the default
 * shared preferences and finishes, after which MainActivity is started. The push service later
 * reads the stored UserToken and isPushN values. A sign-up link opens a web page prefilled with
 * the form's text.
 */
package com.brabedor.brabedor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_SIGNUP = 0;
    /**
     * The views are held in static fields and reassigned by every onCreate.
     */
    private static TextView _emailText;
    private static TextView _passwordText;
    private static TextView _fnameText;
    private static TextView _lnameText;
    private static TextView _loginButton;
    private static TextView _signupText;
    /**
     * Read from Settings.Secure in each onCreate and sent unencoded with every login request.
     */
    private static String ANDROID_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ANDROID_ID = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        String username = SP.getString("Username", "");
        String fname = SP.getString("FirstName", "");
        String lname = SP.getString("LastName", "");

        _emailText = (TextView) findViewById(R.id.input_email);
        _passwordText = (TextView) findViewById(R.id.input_password);
        _fnameText = (TextView) findViewById(R.id.input_fname);
        _lnameText = (TextView) findViewById(R.id.input_lname);
        _loginButton = (TextView) findViewById(R.id.btn_login);
        _signupText = (TextView) findViewById(R.id.link_signup);

        // Prefills the form from the values saved by the last successful login; an empty string
        // means nothing was stored.
        if(!username.equals("")) _emailText.setText(username);
        if(!fname.equals("")) _fnameText.setText(fname);
        if(!lname.equals("")) _lnameText.setText(lname);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        _signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the sign-up page in the browser, prefilled with the entered data
                String queryStr = "username=" + Uri.encode(_emailText.getText().toString()) + "&first_name=" + Uri.encode(_fnameText.getText().toString()) + "&last_name=" + Uri.encode(_lnameText.getText().toString());
                // Uri.encode escapes each field, so a space or '&' in a name can't split the
                // query.
                Uri webpage = Uri.parse("https://www.residentgate.example/Residents/SignUp?" + queryStr);
                Intent openWeb = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(openWeb);
            }
        });
    }

    public void login() {
        if (!validate()) {
            onLoginFailed();
            return;
        }

        // Disabled to stop a second submit while the request runs; onLoginFailed and
        // onLoginSuccess enable it again.
        _loginButton.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        String email = _emailText.getText().toString().trim();
        // The password is not trimmed, unlike the other fields, which matches how validate checks
        // it.
        String password = _passwordText.getText().toString();
        String fname = _fnameText.getText().toString().trim();
        String lname = _lnameText.getText().toString().trim();

        String crypt_key = "YOUR_API_HASH";

        String url = "https://www.residentgate.example/admin/Crons.aspx";
        String USERDATA = "hash="+crypt_key+"&command=AndroidLogin&Username=" + Uri.encode(email) + "&Password=" + Uri.encode(password) + "&AndroidID=" + ANDROID_ID + "&FirstName=" + Uri.encode(fname) + "&LastName=" + Uri.encode(lname);

        // execute returns immediately; the result arrives later in ValidateLoginAsyncResp on the
        // main thread.
        new LoginActivity.ValidateLoginAsync().execute(url, USERDATA);

        progressDialog.dismiss();
    }

    void ValidateLoginAsyncResp(String result){
        // 'Error!' is the marker doInBackground returns on failure, so a server body of exactly
        // that text also counts as a failed login.
        if(!"Error!".equals(result)) {
            if(onLoginSuccess(result) == false) {
                onLoginFailed();
            }
            else {
                // This will cause the LoginActivity to end and go back to the MainActivity
                Intent go_to_main = new Intent(this, MainActivity.class);
                // onLoginSuccess has already called finish. Starting MainActivity here moves the
                // user on, and the second finish changes nothing.
                startActivity(go_to_main);
                this.finish();
            }
        }
        else {
            onLoginFailed();
        }
    }

    /**
     * Same POST routine as the push service's token task, except that on failure it also shows a
     * connection error dialog before returning the marker.
     */
    private class ValidateLoginAsync extends AsyncTask<String, String, String>
    {
        protected String doInBackground(String... data) {

            int respInt;
            InputStream is;
            StringBuffer buffer;
            String url = data[0];
            String USER_DATA = data[1];

            try {
                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "*/*");
                conn.setDoOutput(true);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream()));
                writer.write(USER_DATA);
                writer.close();

                conn.connect();

                is = conn.getInputStream();

                buffer = new StringBuffer();

                while ((respInt = is.read()) != -1){
                    buffer.append((char) respInt);
                }

                String data2 = buffer.toString();
                conn.disconnect();
                return data2;
            } catch (final Exception e) {

                // Dialogs must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
                        builder1.setTitle("Connection Error!");
                        builder1.setMessage("Please make sure you are connected to the internet! -- Error: " + e.getMessage());
                        builder1.setCancelable(true);

                        builder1.setNeutralButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                });

                Log.e("HttpRequest Error!", "Something with request: " + e.getMessage());
                // Returning the marker also makes ValidateLoginAsyncResp show the Login failed
                // toast on top of the dialog.
                return "Error!";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            ValidateLoginAsyncResp(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a REQUEST_SIGNUP result with RESULT_OK closes this screen; any other result is
        // ignored.
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background without finishing this activity.
     */
    @Override
    public void onBackPressed() {
        // disable going back
        moveTaskToBack(true);
    }

    /**
     * Parses the server's JSON and saves the session only if every field is present with a usable
     * type. Otherwise it shows an error dialog and returns false.
     */
    public boolean onLoginSuccess(String userDataJSON) {

        // These defaults are never stored, because any parse failure returns before the editor is
        // created.
        Integer propertyId = -1;
        Integer propertyId_2 = -1;
        Integer propertyTypeId = -1;

        String token = "";
        String propertyName = "";

        Boolean propertyAccessPlus = false;
        Boolean isAdminUser = false;
        Boolean isPushN = false;

        String email = _emailText.getText().toString().trim();
        String password = _passwordText.getText().toString();
        String fname = _fnameText.getText().toString().trim();
        String lname = _lnameText.getText().toString().trim();

        try {
            JSONObject json = new JSONObject(userDataJSON);

            // Each get throws JSONException if its key is missing or its value can't be coerced.
            // getInt accepts numeric strings such as "12".
            token = json.getString("Token");
            propertyName = json.getString("PropertyName");
            propertyId = json.getInt("PropertyID");
            propertyId_2 = json.getInt("PropertyID_2");
            propertyTypeId = json.getInt("PropertyTypeID");
            propertyAccessPlus = json.getBoolean("PropertyAccessPlus");
            isAdminUser = json.getBoolean("isAdminUser");
            isPushN = json.getBoolean("isPushN");
        }
        catch(Exception e) {

            AlertDialog.Builder builder1 = new AlertDialog.Builder(LoginActivity.this);
            builder1.setTitle("Login Error!");
            builder1.setMessage("Error: " + e.getMessage() + " -- Please contact Resident Gate.");
            builder1.setCancelable(true);

            builder1.setNeutralButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();

            return false;
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor SP_Editor = SP.edit();

        // Store the user data in the shared preferences
        SP_Editor.putString("UserToken", token);
        SP_Editor.putString("PropertyName", propertyName);
        SP_Editor.putInt("PropertyID", propertyId);
        SP_Editor.putInt("PropertyID_2", propertyId_2);
        SP_Editor.putInt("PropertyTypeID", propertyTypeId);
        SP_Editor.putBoolean("PropertyAccessPlus", propertyAccessPlus);
        SP_Editor.putBoolean("isAdminUser", isAdminUser);
        SP_Editor.putBoolean("isPushN", isPushN);
        // isPushNSetup and isNearbyNotif are set to fixed values on every login, whatever the
        // response contains.
        SP_Editor.putBoolean("isPushNSetup", false);
        SP_Editor.putBoolean("isNearbyNotif", true);
        SP_Editor.putString("Username", email);
        SP_Editor.putString("FirstName", fname);
        SP_Editor.putString("LastName", lname);
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // values can be read right after this call.
        SP_Editor.apply();

        ((TextView) findViewById(R.id.btn_login)).setEnabled(true);

        // Closes the login screen; ValidateLoginAsyncResp then starts MainActivity.
        this.finish();
        return true;
    }

    public void onLoginFailed() {
        // Used for local validation failures, request errors and parse failures alike.
        Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_LONG).show();

        ((TextView) findViewById(R.id.btn_login)).setEnabled(true);
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields show their
     * error at once. Returns true only if all four pass.
     */
    public boolean validate() {
        boolean valid = true;

        TextView emailView = (TextView) findViewById(R.id.input_email);
        TextView passwordView = (TextView) findViewById(R.id.input_password);
        TextView fnameView = (TextView) findViewById(R.id.input_fname);
        TextView lnameView = (TextView) findViewById(R.id.input_lname);

        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        String fname = fnameView.getText().toString().trim();
        String lname = lnameView.getText().toString().trim();

        // The email is trimmed first, then it must match Android's EMAIL_ADDRESS pattern.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailView.setError("Please enter a valid email address");
            valid = false;
        } else {
            // Setting null clears any error left from an earlier attempt.
            emailView.setError(null);
        }

        // Length counts untrimmed characters: 'abc12' has 5 and fails, while ' abc12', with a
        // leading space, has 6 and passes.
        if (password.isEmpty() || password.length() < 6 ) {
            passwordView.setError("Password must be at least 6 characters");
            valid = false;
        } else {
            passwordView.setError(null);
        }

        if (fname.isEmpty()){
            fnameView.setError("Please enter your first name");
            valid = false;
        } else {
            fnameView.setError(null);
        }

        if (lname.isEmpty()){
            lnameView.setError("Please enter your last name");
            valid = false;
        } else {
            lnameView.setError(null);
        }


        return valid;
    }
}
