/*
 * Shows one cart line fetched from a cloud server and lets the user apply a percentage discount to
 * it or delete it. On start the activity reads the user id and token from the first row of the
 * local t_setting table and the cart id from the launching intent, then runs get_cart_item_async
 * to fill four text views. Each of the three AsyncTask subclasses calls its own PHP endpoint with
 * those values as query parameters, parses a JSON object holding a "session" array and an action
 * array, and reports back on the UI thread. A session the server rejects blanks the stored
 * credentials and opens the login screen, while a successful discount or delete closes this
 * screen.
 */
package my.com.jallevo.salesapplite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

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

/**
 * Activity state is shared with the inner tasks: the identity fields and this_cart_id are read on
 * background threads, the cart_* fields are written on a background thread and read in
 * onPostExecute, and myDB is used on the UI thread by every task to clear credentials.
 */
public class cart_item extends Activity {

    /**
     * Sent as the "u" query parameter; stays empty when t_setting has no rows.
     */
    String current_user_id = "";
    /**
     * Sent as the "t" query parameter next to the user id; stays empty when t_setting has no rows.
     */
    String current_token = "";
    SQLiteDatabase myDB;

    AlertDialog.Builder builder;

    TextView textView_code;
    TextView textView_name;
    TextView textView_product_code;
    TextView textView_product_name;
    Button button_discount_cart_item;
    Button button_delete_cart_item;

    /**
     * The four cart_* fields are written by get_cart_item_async on its worker thread and copied
     * into the text views in its onPostExecute.
     */
    String cart_code = "";
    String cart_name = "";
    String cart_product_code = "";
    String cart_product_name = "";
    /**
     * Cart id from the intent extra "id", sent as the "id" parameter by all three endpoints; stays
     * empty when the screen is opened without extras.
     */
    String this_cart_id = "";

    String scanned_code = "";
    /**
     * Raw text typed in the discount dialog, assigned before apply_item_discount_async starts so
     * the worker thread sees it; no local check is made on its format.
     */
    String Percentage = "";

    /**
     * Order matters: credentials and the cart id must be loaded and the text views bound before
     * get_cart_item_async is started, because the task's URL and its onPostExecute depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // connect to db
        setContentView(R.layout.cart_item);
        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);

        // read first setting row
        Cursor cursor_active;
        // Only the first row returned is used, so with several rows the credentials come from
        // whichever row SQLite returns first.
        cursor_active = myDB.rawQuery("select * from t_setting     ", null);
        if (cursor_active != null) {
            if (cursor_active.moveToFirst()) {
                // The column names must match t_setting exactly, or getColumnIndex returns -1 and
                // getString fails.
                current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
                current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
            }
        }
        cursor_active.close();

        //get intent
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // getString returns null when the extra is missing, which Uri.encode then turns into
            // an empty value in the URLs.
            this_cart_id = extras.getString("id");
        }

        //tool bar
        final Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Cart Item");
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        // The toolbar's back arrow closes the screen without any server call.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //connect database
        myDB.close();
        // The handle opened here stays open for the life of the screen and is closed in onDestroy;
        // each task's onPostExecute uses it to blank the stored credentials.
        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);

        //text view
        textView_code = findViewById(R.id.textView_code);
        textView_name = findViewById(R.id.textView_name);
        textView_product_code = findViewById(R.id.textView_product_code);
        textView_product_name = findViewById(R.id.textView_product_name);

        //discount
        button_discount_cart_item = findViewById(R.id.button_discount_cart_item);
        // Each tap builds a new dialog; confirming it stores the typed percentage and starts the
        // discount task, cancelling just closes the dialog.
        button_discount_cart_item.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                builder = new AlertDialog.Builder(cart_item.this);

                // Set up the input
                final EditText input = new EditText(cart_item.this);

                input.setText("");
                input.setHint("Discount Percentage");

                // for email
                final EditText input2 = new EditText(cart_item.this);

                input2.setText("");
                input2.setHint("Email");

                //add edit text box
                builder.setView(input);

                builder.setTitle("Item Discount");

                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Read at confirm time, so an empty box sends an empty percentage, e.g.
                        // "&percentage=" with nothing after it.
                        Percentage = input.getText().toString();

                        new apply_item_discount_async().execute();

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();

            }
        });


        //delete
        button_delete_cart_item = findViewById(R.id.button_delete_cart_item);
        // Deletion starts straight away on tap, with no confirmation step.
        button_delete_cart_item.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {

                new delete_cart_async().execute();
            }
        });

        // The initial fetch that fills the text views; until it completes they show whatever the
        // layout defines.
        new get_cart_item_async().execute();
    }


    @Override
    protected void onDestroy() {
        // Releases the database handle opened in onCreate.
        myDB.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Sends the stored percentage for this cart line to apply_item_discount.php and closes the
     * screen when the server reports success.
     */
    public class apply_item_discount_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog ;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        /**
         * True only once at least one element of the "session" array was read, so a missing, empty
         * or unparsable "session" array counts as a failed connection.
         */
        boolean connection_ok = false;
        /**
         * True when any session element has status "YES"; stays false when none does.
         */
        boolean valid_session = false;
        /**
         * Set when any element of the "apply_item_discount" array has status "YES".
         */
        boolean server_action_success = false;
        /**
         * Holds the message of the last non-"YES" element; stays empty otherwise, giving a bare
         * "Fail: " toast.
         */
        String server_message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner cannot be cancelled, so the user cannot trigger another action until
            // onPostExecute dismisses it.
            pDialog = new ProgressDialog(cart_item.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;

        }

        @Override
        protected Void doInBackground(String... arg0) {

            String line;
            StringBuilder sb;

            // Every value is encoded before being joined in, e.g. user "7", token "ab c", id "15",
            // percentage "10" give "...?u=7&t=ab%20c&id=15&percentage=10".
            String cloud_link =
                    getString(R.string.system_cloud_server_url)
                            +"apiv1/apply_item_discount.php?u="+ Uri.encode(current_user_id)
                            +"&t="+Uri.encode(current_token)
                            +"&id="+Uri.encode(this_cart_id)
                            +"&percentage="+Uri.encode(Percentage)
                    ;


            try {
                Log.d("GetDocument","Start");
            }catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
                return null;
            }

            try {

                // log the endpoint only, the full link carries the session token
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/apply_item_discount.php" );

                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // 5000 ms to open the connection and 10000 ms for each read, so a server that
                // accepts the connection but never answers cannot keep the spinner up.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                // HttpURLConnection throws an IOException here for HTTP error statuses, which
                // skips all parsing and leaves connection_ok false.
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String json_string;

                Log.d("GetDocument", "Connected");

                sb = new StringBuilder();
                // readLine drops line breaks, which the JSON parser does not need.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                json_string = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0,sb.length());

                Log.d("GetDocument", "Content Return: "+ json_string);

                // A body that is not a JSON object, such as an HTML error page, throws here and
                // lands in the generic catch with every flag still false.
                JSONObject jObject = new JSONObject(json_string);

                // getJSONArray throws if "session" is absent, which aborts the rest of the parsing
                // including the action array.
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int i = 0; i < jArray_content_session.length(); i++) {

                    Log.d("GetDocument", "Processing Object: "+ String.valueOf(i));

                    try {

                        JSONObject oneObject = jArray_content_session.getJSONObject(i);

                        // The comparison is exact and case-sensitive: only "YES" marks a valid
                        // session.
                        if (oneObject.getString("status").equals("YES")) {
                            valid_session = true;
                        }

                        // reached this point means connect to cloud
                        connection_ok = true;


                    }catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error"+ e);
                    }
                }

                // return content
                JSONArray jArray_content_document = jObject.getJSONArray("apply_item_discount");
                for (int i = 0; i < jArray_content_document.length(); i++) {

                    Log.d("GetDocument", "Processing Object: "+ String.valueOf(i));

                    try {

                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        // With [{"status":"NO","message":"X"},{"status":"YES"}] success is true,
                        // and "X" is kept but never shown.
                        if (oneObject.getString("status").equals("YES")) {
                            server_action_success = true;
                        } else {
                            server_message = oneObject.getString("message");
                        }


                    }catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error"+ e);
                    }
                }


            }catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();
            }catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();
            }catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();
            }catch (Exception e) {
                Log.e("GetDocument", "Exception ", e);
                e.printStackTrace();
            }

            try {
                Log.d("GetDocument", "Done");
            }catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
                return null;
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void args) {

            // Dismissed first so the spinner is gone before the screen can finish or a toast
            // appears.
            pDialog.dismiss();

            // no valid session
            if (connection_ok && valid_session == false) {

                // clear all setting
                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;" );

                //close current screen
                finish();
                //Create an Intent
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                //Start the second Activity
                startActivity(act_open_entry);
            }

            // done with connection to cloud
            if (connection_ok == false) {
                // Shown when the server could not be reached or its reply could not be read,
                // naming the configured server URL.
                Toast toast_fail = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect)
                        +" "+getString(R.string.system_cloud_server_url) , Toast.LENGTH_SHORT);
                toast_fail.setGravity(Gravity.CENTER, 0, 10);
                toast_fail.show();
            }

            // done with action
            if (server_action_success == true) {
                // quit current screen
                finish();
            }else {
                // The toast appends server_message, so a failure without a server message reads
                // just "Fail: ".
                Toast toast_build_fail = Toast.makeText(getApplicationContext(), "Fail: "+server_message, Toast.LENGTH_SHORT);
                toast_build_fail.setGravity(Gravity.CENTER, 0, 10);
                toast_build_fail.show();
            }
        }
    }

    /**
     * Asks delete_cart.php to remove this cart line, using the same request, parsing and result
     * handling as the discount task but sending no percentage.
     */
    public class delete_cart_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog ;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        /**
         * These four fields follow the same rules as in apply_item_discount_async, with the action
         * array here named "delete_cart".
         */
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_action_success = false;
        String server_message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancellable spinner, dismissed only in onPostExecute.
            pDialog = new ProgressDialog(cart_item.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;

        }

        @Override
        protected Void doInBackground(String... arg0) {

            String line;
            StringBuilder sb;

            // Only the user id, token and cart id are sent, each passed through Uri.encode.
            String cloud_link =
                    getString(R.string.system_cloud_server_url)
                            +"apiv1/delete_cart.php?u="+ Uri.encode(current_user_id)
                            +"&t="+Uri.encode(current_token)
                            +"&id="+Uri.encode(this_cart_id)
                    ;


            try {
                Log.d("GetDocument","Start");
            }catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
                return null;
            }

            try {

                // log the endpoint only, the full link carries the session token
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/delete_cart.php" );

                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // Same limits as the discount task: 5000 ms to connect and 10000 ms per read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String json_string;

                Log.d("GetDocument", "Connected");

                sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                json_string = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0,sb.length());

                Log.d("GetDocument", "Content Return: "+ json_string);

                // A reply that is not a JSON object throws here, leaving every flag false.
                JSONObject jObject = new JSONObject(json_string);

                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int i = 0; i < jArray_content_session.length(); i++) {

                    Log.d("GetDocument", "Processing Object: "+ String.valueOf(i));

                    try {

                        JSONObject oneObject = jArray_content_session.getJSONObject(i);

                        // Only an exact "YES" counts as a valid session.
                        if (oneObject.getString("status").equals("YES")) {
                            valid_session = true;
                        }

                        // reached this point means connect to cloud
                        connection_ok = true;


                    }catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error"+ e);
                    }
                }

                // return content
                JSONArray jArray_content_document = jObject.getJSONArray("delete_cart");
                for (int i = 0; i < jArray_content_document.length(); i++) {

                    Log.d("GetDocument", "Processing Object: "+ String.valueOf(i));

                    try {

                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        // Any "YES" element marks the delete as done, whatever the other elements
                        // say.
                        if (oneObject.getString("status").equals("YES")) {
                            server_action_success = true;
                        } else {
                            // The last non-"YES" element's message wins when several elements
                            // fail.
                            server_message = oneObject.getString("message");
                        }


                    }catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error"+ e);
                    }
                }


            }catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();
            }catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();
            }catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();
            }catch (Exception e) {
                Log.e("GetDocument", "Exception ", e);
                e.printStackTrace();
            }

            try {
                Log.d("GetDocument", "Done");
            }catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
                return null;
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void args) {

            pDialog.dismiss();

            // no valid session
            if (connection_ok && valid_session == false) {

                // clear all setting
                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;" );

                //close current screen
                finish();
                //Create an Intent
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                //Start the second Activity
                startActivity(act_open_entry);
            }

            // done with connection to cloud
            if (connection_ok == false) {
                // Connection failure also covers replies that could not be parsed as expected.
                Toast toast_fail = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect)
                        +" "+getString(R.string.system_cloud_server_url) , Toast.LENGTH_SHORT);
                toast_fail.setGravity(Gravity.CENTER, 0, 10);
                toast_fail.show();
            }

            // done with action
            if (server_action_success == true) {
                // quit current screen
                finish();
            }else {
                Toast toast_build_fail = Toast.makeText(getApplicationContext(), "Fail: "+server_message, Toast.LENGTH_SHORT);
                toast_build_fail.setGravity(Gravity.CENTER, 0, 10);
                toast_build_fail.show();
            }
        }
    }

    /**
     * Loads this cart line from get_customer_cart_item.php and copies its code, name, product code
     * and product name into the text views.
     */
    public class get_cart_item_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog ;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        boolean connection_ok = false;
        boolean valid_session = false;
        /**
         * Set when at least one element of the "cart_item" array yielded all four fields.
         */
        boolean server_info_success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancellable spinner covering the initial load.
            pDialog = new ProgressDialog(cart_item.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;

        }

        @Override
        protected Void doInBackground(String... arg0) {

            String line;
            StringBuilder sb;

            // Built on the worker thread from fields set in onCreate before execute was called.
            String cloud_link =
                    getString(R.string.system_cloud_server_url)
                            +"apiv1/get_customer_cart_item.php?u="+ Uri.encode(current_user_id)
                            +"&t="+Uri.encode(current_token)
                            +"&id="+Uri.encode(this_cart_id)
                    ;


            try {
                Log.d("GetDocument","Start");
            }catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
                return null;
            }

            try {

                // log the endpoint only, the full link carries the session token
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/get_customer_cart_item.php" );

                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // Same 5000 ms connect and 10000 ms read limits as the other tasks.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String json_string;

                Log.d("GetDocument", "Connected");

                sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                json_string = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0,sb.length());

                Log.d("GetDocument", "Content Return: "+ json_string);

                // Reply parsing follows the same session-then-content order as the other tasks.
                JSONObject jObject = new JSONObject(json_string);

                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int i = 0; i < jArray_content_session.length(); i++) {

                    Log.d("GetDocument", "Processing Object: "+ String.valueOf(i));

                    try {

                        JSONObject oneObject = jArray_content_session.getJSONObject(i);

                        // Any element with status exactly "YES" marks the session valid.
                        if (oneObject.getString("status").equals("YES")) {
                            valid_session = true;
                        }

                        // reached this point means connect to cloud
                        connection_ok = true;


                    }catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error"+ e);
                    }
                }

                // return content
                JSONArray jArray_content_document = jObject.getJSONArray("cart_item");
                for (int i = 0; i < jArray_content_document.length(); i++) {

                    Log.d("GetDocument", "Processing Object: "+ String.valueOf(i));

                    try {

                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        // Fields are assigned one by one, so an element missing "product_code" has
                        // already overwritten code and name before the exception skips it; with
                        // several elements the last full one wins.
                        cart_code = oneObject.getString("code");
                        cart_name = oneObject.getString("name");
                        cart_product_code = oneObject.getString("product_code");
                        cart_product_name = oneObject.getString("product_name");



                        // Reached only when all four getString calls above succeeded for this
                        // element.
                        server_info_success = true;

                    }catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error"+ e);
                    }
                }


            }catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();
            }catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();
            }catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();
            }catch (Exception e) {
                Log.e("GetDocument", "Exception ", e);
                e.printStackTrace();
            }

            // The outcome is judged in onPostExecute from the flags, since null is returned on
            // every path.
            try {
                Log.d("GetDocument", "Done");
            }catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
                return null;
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void args) {

            pDialog.dismiss();

            // no valid session
            if (connection_ok && valid_session == false) {

                // clear all setting
                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;" );

                //close current screen
                finish();
                //Create an Intent
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                //Start the second Activity
                startActivity(act_open_entry);
            }

            // done with connection to cloud
            if (connection_ok == false) {
                // Shown when no session element could be read, naming the configured server URL.
                Toast toast_fail = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect)
                        +" "+getString(R.string.system_cloud_server_url) , Toast.LENGTH_SHORT);
                toast_fail.setGravity(Gravity.CENTER, 0, 10);
                toast_fail.show();
            }

            // done with action
            if (server_info_success == true) {
                // show info
                textView_code.setText(cart_code);
                textView_name.setText(cart_name);
                textView_product_code.setText(cart_product_code);
                textView_product_name.setText(cart_product_name);

            }else {
                // This task keeps no server message, so the toast always reads just "Fail: ".
                Toast toast_build_fail = Toast.makeText(getApplicationContext(), "Fail: ", Toast.LENGTH_SHORT);
                toast_build_fail.setGravity(Gravity.CENTER, 0, 10);
                toast_build_fail.show();
            }
        }
    }



}
