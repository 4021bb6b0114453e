/*
 * Shows one coupon's code, name and status, fetched from the cloud server with the session stored
 * in the local t_setting table. onCreate reads the user id and token, takes the coupon id from the
 * intent and starts get_coupon_async. The task builds the request from those three fields and
 * parses the JSON answer on a worker thread. Back on the main thread it either fills the three
 * text views or reacts to a rejected session or a failed connection. A session the server rejects
 * is wiped locally and the user is sent to the login screen.
 */
package my.com.jallevo.salesapplite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One coupon: its code, name and status, loaded from get_coupon.php by the coupon id handed over
 * in the extra "id".
 */
public class coupon_view extends AppCompatActivity {

    /**
     * Kept open for the activity's life: onCreate reads the session from it and onPostExecute
     * clears the session in it.
     */
    SQLiteDatabase myDB;

    TextView tv_coupon_code;
    TextView tv_coupon_name;
    TextView tv_coupon_status;

    String current_user_id = "";
    String current_token = "";

    /**
     * Stays empty when the intent carries no extras, and the request then goes out with an empty
     * id.
     */
    String this_coupon_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_view);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Coupon");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);
        // Only the first row is read; if t_setting has no row, the user id and token stay empty
        // and are sent that way.
        Cursor cursor_active = myDB.rawQuery("select * from t_setting     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
        }
        cursor_active.close();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this_coupon_id = extras.getString("id");
        }

        tv_coupon_code = findViewById(R.id.textView_code);
        tv_coupon_name = findViewById(R.id.textView_name);
        tv_coupon_status = findViewById(R.id.textView_status);

        new get_coupon_async().execute();
    }

    /**
     * Loads the coupon and shows it; the session is handled as on the other screens.
     */
    public class get_coupon_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;
        String coupon_code = "";
        String coupon_name = "";
        String coupon_status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(coupon_view.this);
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
            // Each value is passed through Uri.encode, so a token holding a space or an ampersand
            // is sent as %20 or %26 and cannot split the query.
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/get_coupon.php"
                    + "?u=" + Uri.encode(current_user_id)
                    + "&t=" + Uri.encode(current_token)
                    + "&id=" + Uri.encode(this_coupon_id);
            try {
                Log.d("GetDocument", "Start");
                // the query string carries the session token, so only the endpoint is logged
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/get_coupon.php");
                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Waits at most 5 seconds to connect and 10 seconds between reads; a timeout ends
                // in the IOException branch and leaves connection_ok false.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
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
                Log.d("GetDocument", "Content Return: " + json_string);

                JSONObject jObject = new JSONObject(json_string);
                // A missing session array throws here, before connection_ok is set, so the screen
                // treats a reachable server with a malformed answer as a failed connection.
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        if (oneObject.getString("status").equals("YES")) {
                            valid_session = true;
                        }
                        // Any session entry that parses marks the server as reached, whether or
                        // not its status is YES; together with valid_session this picks the
                        // outcome in onPostExecute.
                        connection_ok = true;
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }

                // With several coupon entries the last one that parses wins; with none,
                // server_info_success stays false and the screen shows the Fail toast.
                JSONArray jArray_content_document = jObject.getJSONArray("coupon");
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);
                        coupon_code = oneObject.getString("code");
                        coupon_name = oneObject.getString("name");
                        coupon_status = oneObject.getString("status");
                        server_info_success = true;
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
            // Reached but rejected: the stored user name, id and token are blanked so login no
            // longer skips its form, then this screen closes and login opens.
            if (connection_ok && !valid_session) {
                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }
            // Example: with the server down no flag is set, so this toast names the server URL,
            // and because server_info_success is also false the Fail toast below follows it.
            if (!connection_ok) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // Runs even after a rejected session, so a sign-out also shows the Fail toast.
            if (server_info_success) {
                tv_coupon_code.setText(coupon_code);
                tv_coupon_name.setText(coupon_name);
                tv_coupon_status.setText(coupon_status);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Fail: ", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
    }

}
