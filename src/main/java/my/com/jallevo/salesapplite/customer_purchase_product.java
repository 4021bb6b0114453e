/*
 * Shows the products a customer has purchased, loaded from the cloud server, and lets the user
 * scan a product code to record a new purchase. onCreate reads the stored user id and token from
 * the local SQLite table t_setting and the customer id from the intent extras, then runs
 * get_purchase_async to fill the list. The scan button opens the camera activity with request code
 * 1. onActivityResult stores the returned code and runs add_purchase_async, which sends it to the
 * server and, on success, starts a fresh get_purchase_async to reload the list. Both tasks read a
 * "session" array from the JSON reply, and a parsed status other than "YES" clears the stored
 * login and opens the login screen.
 */
package my.com.jallevo.salesapplite;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class customer_purchase_product extends Activity {

    ListView listview_main;
    /**
     * Both values come from the first row of t_setting and go out as the u and t query parameters
     * of every request; they stay empty if the table has no row.
     */
    String current_user_id = "";
    String current_token ="";
    /**
     * Filled from the "id" extra and sent as the id parameter to both endpoints; it stays empty
     * when the activity is started without extras.
     */
    String this_customer_id ="";
    String this_customer_name="";
    String this_customer_code= "";
    /**
     * Set in onActivityResult just before add_purchase_async starts, and read by that task on its
     * background thread to build the request.
     */
    String scanned_code= "";
    /**
     * Handle shared by onCreate, both tasks' onPostExecute (which run on the UI thread) and
     * onDestroy, which closes it.
     */
    SQLiteDatabase myDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_purchase_product);

        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);
        // Only the first row is read, and String.valueOf turns a null column value into the text
        // "null", not an empty string.
        Cursor cursor_active = myDB.rawQuery("select * from t_setting     ", null);
        if (cursor_active != null)
            if (cursor_active.moveToFirst()) {
                current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
                current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
            }
        cursor_active.close();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this_customer_id = extras.getString("id");
            this_customer_code = extras.getString("code");
            this_customer_name = extras.getString("name");
        }

        final Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Purchased Item Product");
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The handle is closed and opened again. The reopened handle is the one the tasks write to
        // on logout and the one onDestroy closes.
        myDB.close();
        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);
        listview_main = findViewById(R.id.listview_main);


// Item Click Listener for the listview
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> container, View view, int position, long id) {
            }
        };
// Setting the item click listener for the listview
        listview_main.setOnItemClickListener(itemClickListener);


        FloatingActionButton myFab = findViewById(R.id.fab_scan);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(customer_purchase_product.this, camera.class);
                i.putExtra("TITLE", "Scan to Purchase");
                i.putExtra("MODE", "PURCHASE_PRODUCT");
                i.putExtra("INSTRUCTION", "Please scan the Product QR/Barcode Code");
                // Request code 1 must match the case in onActivityResult, or the scan result is
                // ignored.
                startActivityForResult(i, 1);
            }
        });


        // The list is loaded once on creation and loaded again only after a successful add.
        new get_purchase_async().execute();
    }

    @Override
    protected void onDestroy() {
        myDB.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only request code 1 is handled. A cancelled or failed scan (any result other than
        // RESULT_OK) leaves scanned_code unchanged and sends nothing.
        switch (requestCode) {
            case (1): {
                if (resultCode == Activity.RESULT_OK) {
                    scanned_code = data.getStringExtra("scanned_code");
                    new add_purchase_async().execute();

                }
                break;
            }
        }
    }


    /**
     * Sends scanned_code for this_customer_id to the add endpoint, then reports the outcome or
     * triggers a list reload. Each instance can execute only once, so every scan creates a new
     * one.
     */
    public class add_purchase_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        /**
         * Set only after a "session" entry with a readable status has been parsed, so it means the
         * server sent a readable reply, not merely that a socket opened. These flags are written
         * in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the UI
         * thread.
         */
        boolean connection_ok = false; //connection success status
        boolean valid_session = false; //user login token from server error
        boolean server_action_success = false;
        String server_message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(customer_purchase_product.this);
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
            // Each value is passed through Uri.encode so that spaces or '&' in a token or scanned
            // code cannot split the query. For example, the code "A B&1" is sent as "A%20B%261".
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/add_customer_purchase_product.php?u="
                    + Uri.encode(current_user_id) + "&t="
                    + Uri.encode(current_token)
                    + "&id=" + Uri.encode(this_customer_id)
                    + "&code=" +  Uri.encode(scanned_code);

            try {
                Log.d("GetDocument", "Start");
            } catch (Exception q) {
                Log.e("GetDocument", "Connection Fail: ", q);
                return null;
            }
            try {
                // the link carries the session token, so only the endpoint is logged
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/add_customer_purchase_product.php");
                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // 5000 ms limits making the connection and 10000 ms each read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                // For an HTTP error status, HttpURLConnection throws IOException here. The
                // IOException catch below handles it, connection_ok stays false, and the
                // connection-failure toast is shown.
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d("GetDocument", "Connected");

                StringBuilder sb = new StringBuilder();
                String json_string;
                // readLine drops line breaks, so the lines are joined with no separator. This does
                // not change the JSON, because a valid JSON string cannot contain a raw newline.
                while ((json_string = br.readLine()) != null) {
                    sb.append(json_string);
                }
                json_string = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());
                Log.d("GetDocument", "Content Return: " + json_string);
                // A reply that is not a JSON object throws JSONException. The final Exception
                // catch handles it, and all flags stay false.
                JSONObject jObject = new JSONObject(json_string);
                //================================================================================================
                //Session Valid
                //================================================================================================
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                // If "session" is missing, getJSONArray throws and nothing after it is parsed. Any
                // entry with status "YES" makes the session valid, and later entries cannot clear
                // it; for [{"status":"NO"},{"status":"YES"}] the session counts as valid. An entry
                // without "status" is logged and skipped before connection_ok is set.
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        if (oneObject.getString("status").equals("YES")) {
                            valid_session = true;
                        }
                        //connection ok
                        connection_ok = true;
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }

                //================================================================================================
                //Add Purchase Result
                //================================================================================================
                JSONArray jArray_content_document = jObject.getJSONArray("add_purchase");
                // Any "YES" entry marks success. Each other entry overwrites server_message, so
                // the message of the last failing entry is kept. If "add_purchase" is missing,
                // success stays false and the message stays empty.
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        if (oneObject.getString("status").equals("YES")) {
                            server_action_success = true;
                        }else{

                            server_message = oneObject.getString("message");
                        }

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }

                }


            } catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("GetDocument", "Exception ", e);
                e.printStackTrace();
            }
            try {
                Log.d("GetDocument", "Done");
            } catch (Exception q) {
                Log.e("GetDocument", "Connection Fail: ", q);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            pDialog.dismiss();
            // Only a parsed session entry other than "YES" clears the stored login and opens the
            // login screen; an unreachable server, an unreadable reply or a missing "session"
            // array keeps it.
            if (connection_ok && !valid_session) {
                // Blanks the user name, id and token in every row of t_setting, so the next screen
                // that reads them finds empty strings.
                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }
            // No readable session entry arrived, so the server address is shown to the user.
            if (!connection_ok) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // This check is independent of the connection check above. When the server is
            // unreachable, both toasts appear, and this one reads "Fail: " with an empty message.
            if (server_action_success){
                // A new task instance is required, because an AsyncTask cannot be executed twice.
                new get_purchase_async().execute();
            }else{
                Toast toast = Toast.makeText(getApplicationContext(), "Fail: " + server_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }





        }

    }


    /**
     * Loads this customer's purchases into mylist in the background, then binds that list to
     * listview_main through a SimpleAdapter.
     */
    public class get_purchase_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        boolean connection_ok = false; //connection success status
        boolean valid_session = false; //user login token from server error
        boolean server_info_success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(customer_purchase_product.this);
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
            // This request matches the add request except that it has no code parameter.
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/get_customer_purchase_product.php?u="
                    + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id="  + Uri.encode(this_customer_id);

            try {
                Log.d("GetDocument", "Start");
            } catch (Exception q) {
                Log.e("GetDocument", "Connection Fail: ", q);
                return null;
            }
            try {
                // the link carries the session token, so only the endpoint is logged
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/get_customer_purchase_product.php");
                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The limits are the same as in add_purchase_async: 5000 ms to connect and 10000
                // ms for each read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d("GetDocument", "Connected");

                StringBuilder sb = new StringBuilder();
                String json_string;
                while ((json_string = br.readLine()) != null) {
                    sb.append(json_string);
                }
                json_string = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());
                Log.d("GetDocument", "Content Return: " + json_string);
                JSONObject jObject = new JSONObject(json_string);
                //================================================================================================
                //Session Valid
                //================================================================================================
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        if (oneObject.getString("status").equals("YES")) {
                            valid_session = true;
                        }
                        //connection ok
                        connection_ok = true;
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }

                //================================================================================================
                //Purchase List
                //================================================================================================
                JSONArray jArray_content_document = jObject.getJSONArray("purchase_list");
                // Each entry becomes one row. All four keys are read before the row is added, so
                // an entry missing any key throws, is logged and is skipped whole, with no partial
                // row left in mylist.
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);
                        // A new map per entry is needed because mylist holds references; reusing
                        // one map would make every row show the last entry's values.
                        map = new HashMap<String, String>();

                        map.put("name", oneObject.getString("name"));
                        map.put("code", oneObject.getString("code"));
                        map.put("status", oneObject.getString("status"));
                        map.put("id", oneObject.getString("id"));
                        mylist.add(map);
                        server_info_success = true;
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }

                }


            } catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("GetDocument", "Exception ", e);
                e.printStackTrace();
            }
            try {
                Log.d("GetDocument", "Done");
            } catch (Exception q) {
                Log.e("GetDocument", "Connection Fail: ", q);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            pDialog.dismiss();
            // As in add_purchase_async, only a parsed invalid session logs out. The adapter is
            // then still set below on an activity that is finishing.
            if (connection_ok && !valid_session) {
                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }
            if (!connection_ok) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // Keys and view ids pair by position: "id" goes to textView_id, "code" to
            // textView_code, "name" to textView_name and "status" to textView_status. After a
            // failed request, mylist is empty and the adapter still replaces the current one, so
            // previously shown rows disappear.
            SimpleAdapter productListAdapter = new SimpleAdapter(customer_purchase_product.this, mylist,
                    R.layout.row_item,
                    new String[]{"id", "code", "name", "status"}, new int[]{R.id.textView_id, R.id.textView_code, R.id.textView_name, R.id.textView_status});
            listview_main.setAdapter(productListAdapter);

        }

    }
}
