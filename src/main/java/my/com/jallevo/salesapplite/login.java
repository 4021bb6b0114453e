/*
 * Decides at start whether the user is already signed in and, if not, signs them in against the
 * cloud server. onCreate reads the user id and token from the first row of t_setting, and when
 * both are non-empty it goes straight to MainActivity without showing a layout. Otherwise the
 * button checks the two fields and starts login_async. The task posts them, parses the login array
 * of the answer and, on the main thread, either stores the returned session and opens MainActivity
 * or shows a toast. The stored token is what coupon_view sends with its requests.
 */
package my.com.jallevo.salesapplite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. A session already stored in t_setting skips the form; otherwise the user id
 * and password are checked by login.php and the returned session is stored in t_setting.
 */
public class login extends Activity {

    SQLiteDatabase myDB;
    EditText userIDTextInputEditText;
    EditText passwordTextInputEditText;
    Button btn_continue;

    /**
     * Copied from the form on each tap and read later by login_async on its worker thread; the
     * form is not read again there.
     */
    String user_id = "";
    String user_password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);
        String current_user_id = "";
        String current_token = "";
        Cursor cursor_active = myDB.rawQuery("select * from t_setting     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
        }
        cursor_active.close();

        // A stored user id and token mean the user is still signed in.
        if (!current_user_id.equals("") && !current_token.equals("")) {
            open_main();
            // Returning here skips setContentView and the button wiring; the activity is already
            // finishing, so none of the views below are needed.
            return;
        }

        setContentView(R.layout.login);
        userIDTextInputEditText = findViewById(R.id.userIDTextInputEditText);
        passwordTextInputEditText = findViewById(R.id.passwordTextInputEditText);
        btn_continue = findViewById(R.id.btn_continue);
        btn_continue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                user_id = userIDTextInputEditText.getText().toString();
                user_password = passwordTextInputEditText.getText().toString();
                String error_msg = "";
                // Both checks append, so two empty fields give " User ID is empty.  Password is
                // empty. " in one toast, and any message blocks the request.
                if (user_id.equals("")) {
                    error_msg = error_msg + " User ID is empty. ";
                }
                if (user_password.equals("")) {
                    error_msg = error_msg + " Password is empty. ";
                }
                if (error_msg.equals("")) {
                    new login_async().execute();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }
            }
        });
    }

    /**
     * Calling finish after startActivity takes login off the back stack, so Back from the main
     * screen does not return to the form.
     */
    void open_main() {
        Intent act_main = new Intent(login.this, MainActivity.class);
        startActivity(act_main);
        finish();
    }

    /**
     * Sends the user id and password to login.php; on YES the returned user name, user id and
     * token are stored in t_setting with the sign-in time.
     */
    public class login_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        boolean connection_ok = false;
        boolean server_action_success = false;
        String server_message = "";
        String login_user_name = "";
        String login_user_id = "";
        String login_token = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(login.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The password goes in the POST body, so server and proxy logs do not hold it
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/login.php";
            // Uri.encode escapes each value, so a password such as a&b is sent as a%26b and is not
            // read as a second field.
            String post_data = "u=" + Uri.encode(user_id)
                    + "&pwd=" + Uri.encode(user_password);
            try {
                Log.d("GetDocument", "Start");
                Log.d("GetDocument", "Connect: " + cloud_link);
                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // setDoOutput must come before getOutputStream, and the body is written and closed
                // before getInputStream so the request is complete when the answer is read.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                // The percent-escaped text from Uri.encode is plain ASCII, so the UTF-8 bytes
                // match it one for one.
                os.write(post_data.getBytes("UTF-8"));
                os.close();
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d("GetDocument", "Connected");
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String json_string = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());

                // Invalid JSON or a missing login array throws into the catch blocks below with
                // connection_ok still false, which shows the connection toast.
                JSONObject jObject = new JSONObject(json_string);
                JSONArray jArray_content_document = jObject.getJSONArray("login");
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);
                        // Set before the status is checked, so a NO answer still counts as
                        // reaching the server and leads to the server's message rather than the
                        // connection toast.
                        connection_ok = true;
                        if (oneObject.getString("status").equals("YES")) {
                            login_user_name = oneObject.getString("user_name");
                            login_user_id = oneObject.getString("user_id");
                            login_token = oneObject.getString("token");
                            server_action_success = true;
                        } else {
                            // With several entries, later entries overwrite the fields of earlier
                            // ones, and success stays true once any entry says YES.
                            server_message = oneObject.getString("message");
                        }
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }
            } catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
            } catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
            } catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
            } catch (Exception e) {
                Log.e("GetDocument", "Exception ", e);
            }
            Log.d("GetDocument", "Done");
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            pDialog.dismiss();
            if (connection_ok == false) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            } else if (server_action_success == true) {
                // The pattern gives a 19-character local time, and Locale.US keeps the digits
                // ASCII whatever the device language is.
                String login_datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                // Bound parameters keep quotes in a user name from breaking the statement. With no
                // WHERE clause every row of t_setting is updated, and with no row nothing is
                // stored, so the next start shows the form again.
                myDB.execSQL("update t_setting   set  set_user_name = ?,  set_user_id = ?,  set_token = ?,  set_login_datetime = ? ;",
                        new Object[]{login_user_name, login_user_id, login_token, login_datetime});
                open_main();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Fail: " + server_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
    }

}
