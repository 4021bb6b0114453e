/*
 * An Android screen that builds one customer's purchase cart on a remote server and lists it with
 * a running total. It reads the stored user id and token from the local t_setting table and the
 * customer from the launching intent. A camera scan hands back a code that add_cart_async sends to
 * the server, and on success it starts get_cart_async to reload the list and total. The confirm
 * button, after a Yes/No dialog, runs confirm_cart_async, which closes the screen on success. Each
 * of the three tasks sends a GET with user, token and customer id, then reads the reply's
 * "session" array first; if the server rejects the session, the task clears the stored login and
 * opens the login screen.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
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

public class customer_purchase_cart_other extends Activity {

    /**
     * Local settings database, used in onCreate to load the login and by each task's onPostExecute
     * to clear it when the session is rejected; closed in onDestroy.
     */
    SQLiteDatabase myDB;

    ListView listview_main;
    TextView textView_total_amount;
    Button button_confirm_purchase;

    /**
     * Loaded from the first row of t_setting in onCreate; if the table has no row, the default
     * value stays and is what the server receives.
     */
    String current_user_id = "";
    String current_token = "";
    /**
     * Customer id from the intent extra "id", sent as the id parameter by all three endpoints.
     */
    String this_customer_id = "";
    String this_customer_name = "";
    String this_customer_code = "";
    /**
     * Written in onActivityResult just before add_cart_async is started, so the task's background
     * thread reads the newly scanned value.
     */
    String scanned_code = "";
    /**
     * Shared result slot: get_cart_async writes it in the background from the "summary" array and
     * shows it in onPostExecute; a reply without a summary leaves the previously fetched total in
     * place.
     */
    String cart_total_amount = "";

    FloatingActionButton myFab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_purchase_cart);

        Cursor cursor_active;

        myDB = this.openOrCreateDatabase("app_db", MODE_PRIVATE, null);

        // Only the first row of the settings table is read; any further rows are ignored.
        cursor_active = myDB.rawQuery("select * from t_setting     ", null );
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
        }
        cursor_active.close();


        //get passed over value parameters
        Bundle extras = getIntent().getExtras();

        // Without extras the customer fields keep their defaults, and requests are still sent with
        // them.
        if (extras != null) {

            this_customer_id = extras.getString("id");
            this_customer_code = extras.getString("code");
            this_customer_name = extras.getString("name");

        }


        //Setup new toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Scan Purchased Item");
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);

        // The back arrow in the toolbar just finishes this screen, the same as the system back
        // key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // The handle is reopened here and stays open for the life of the screen, because the
        // tasks' session handling writes through it until onDestroy closes it.
        myDB.close();
        myDB = this.openOrCreateDatabase("app_db", MODE_PRIVATE, null);

        listview_main = findViewById(R.id.listview_main);

        textView_total_amount = findViewById(R.id.textView_total_amount);
        // Placeholder until the first get_cart_async finishes and writes the fetched total.
        textView_total_amount.setText("0.00");

        // Reads the hidden id view of the tapped row, which the SimpleAdapter in get_cart_async
        // fills from each cart line's "id", and opens cart_item for that line.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView_id = view.findViewById(R.id.textView_id);
                TextView text_view_code = view.findViewById(R.id.textView_code);
                TextView text_view_name = view.findViewById(R.id.textView_name);

                Intent i = new Intent(customer_purchase_cart_other.this, cart_item.class);
                i.putExtra("id", textView_id.getText().toString());
                startActivity(i);

            }

        };

        listview_main.setOnItemClickListener(itemClickListener);

        myFab = findViewById(R.id.fab_scan);
        myFab.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Request code 1 here must match the check in onActivityResult, or the scanned
                // code is never sent to the cart.
                Intent i = new Intent(customer_purchase_cart_other.this, camera.class);
                i.putExtra("TITLE", "Scan to Purchase");
                i.putExtra("MODE", "PURCHASE");
                i.putExtra("INSTRUCTION", "Please scan the Coupon QR Code");
                startActivityForResult(i, 1);

            }
        });

        button_confirm_purchase = findViewById(R.id.button_confirm_purchase);
        button_confirm_purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Confirm first
                AlertDialog.Builder alert = new AlertDialog.Builder(customer_purchase_cart_other.this);
                alert.setTitle("Confirm");
                alert.setMessage("Are you sure you want to confirm the purchase?");

                // Only Yes sends the confirmation; No just closes the dialog and leaves the cart
                // as it is.
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Process Confirm Cart
                        dialog.dismiss();
                        new confirm_cart_async().execute();
                    }
                });

                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });



        // onResume also starts a load each time the screen comes to the front, including right
        // after this first start.
        new get_cart_async().execute();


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
    protected void onResume() {
        super.onResume();

        // Runs each time the screen returns, e.g. back from cart_item or the camera, so changes
        // made there show up in the list and total.
        new get_cart_async().execute();

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 1) {
            // A cancelled scan or any other result code does nothing, so the cart stays unchanged.
            if (resultCode == RESULT_OK) {
                // The scanner returns the scanned code
                scanned_code = data.getStringExtra("scanned_code");
                // The code is passed through the scanned_code field, not as a task argument.
                new add_cart_async().execute();


            }
        }
    }



    /**
     * Sends the whole cart for confirmation; the server's reply carries a status, a message and,
     * on success, a document number shown to the user.
     */
    public class confirm_cart_async extends AsyncTask<String, Integer, Void> {



        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        ProgressDialog pDialog;
        /**
         * Becomes true only once a session entry parses, so false means no readable session reply,
         * whether from network, HTTP or JSON failure.
         */
        boolean connection_ok = false;
        /**
         * True if any session entry has status "YES".
         */
        boolean valid_session = false;
        /**
         * Sticky: once any confirm_cart entry says "YES" it stays true, even if a later entry does
         * not.
         */
        boolean server_action_success = false;

        String server_message = "";
        String success_document_no = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A spinner that cannot be cancelled blocks the screen until onPostExecute dismisses
            // it, so the user cannot confirm twice while a request is pending.
            pDialog = new ProgressDialog(customer_purchase_cart_other.this);
            // Set progress dialog title
            pDialog.setTitle(R.string.dialog_loading);
            // Set progress dialog message
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            // set phases dialog style
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Show progress dialog
            pDialog.show();

            // Reset before each run so the flag only reflects this request's reply.
            connection_ok = false;


        }

        @Override
        protected Void doInBackground(String... strings) {


            // Each value is passed through Uri.encode, so a token containing "&" or "=" cannot
            // split or alter the query string.
            String cloud_link = getString(R.string.system_cloud_server_url) +"apiv1/confirm_cart.php?u="+Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id) ;

            Log.d("GetDocument", "Start");
            try {

                // Log the endpoint only, the query carries the session token
                Log.d("GetDocument", "Connect: " + cloud_link.split("\\?")[0]);

                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Both the connect phase and each read of the response have a timeout.
                connection.setConnectTimeout(5000);
                // A timed-out connect or read throws a SocketTimeoutException, which is an
                // IOException and is caught below, leaving connection_ok false.
                connection.setReadTimeout(10000);

                // For an HTTP error status (400 or above) getInputStream throws an IOException, so
                // error pages are never parsed as JSON.
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                Log.d("GetDocument", "Connected");


                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one string; this
                // does not change how the JSON is parsed.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String line1 = sb.toString();

                connection.disconnect();
                is.close();

                sb.delete(0, sb.length());

                String json_string = "";
                json_string = line1;


                Log.d("GetDocument", "Content Return: " + json_string);


                // A body that is not a JSON object with a "session" array throws here, leaving
                // connection_ok and valid_session false, so onPostExecute keeps the stored login
                // and shows the connection toast.
                JSONObject jObject = new JSONObject(json_string);

                // A missing "session" key throws here before any flag is set, ending up in the
                // generic Exception handler below.
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                //Array Looper go through every record
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        // Pulling items from the array
                        if ( oneObject.getString("status").equals("YES") ) {
                            valid_session = true;
                        }
                        // Set for each entry that parses, whatever its status; e.g.
                        // [{"status":"NO"}] gives connection_ok true and valid_session false,
                        // which triggers the logout in onPostExecute.
                        connection_ok = true;
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }


                // If "confirm_cart" is missing, this throws after the session flags are already
                // set, so the session is judged but server_action_success stays false.
                JSONArray jArray_content_document = jObject.getJSONArray("confirm_cart");
                //Array Looper go through every record
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        // Each entry overwrites server_message, so the last entry's message is the
                        // one shown.
                        if ( oneObject.getString("status").equals("YES") ) {
                            server_action_success = true;
                            server_message = oneObject.getString("message");
                            success_document_no = oneObject.getString("doc_no");

                        } else {
                            server_message = oneObject.getString("message");
                        }


                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }


            } catch (MalformedURLException e) {
                // Every handler only logs, so the task always reaches onPostExecute with whichever
                // flags were set before the failure.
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
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            // Dismissed first so the dialog does not stay on screen when the activity finishes
            // below.
            pDialog.dismiss();

            Toast toast;

            // A readable reply that rejects the session: the UPDATE has no WHERE clause, so name,
            // id and token are blanked in every t_setting row, and the user has to log in again.
            if (connection_ok && !valid_session) {
                //Invalid Session, Need to logout and login again
                //record clear
                myDB.execSQL("update t_setting   set  set_user_name = '', " +
                        " set_user_id = '', " +
                        " set_token = '' ;");

                //close
                finish();
                //open entry
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }

            // Shown when no session entry could be read; the message includes the configured
            // server URL.
            if (!connection_ok) {

                toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

            // The else branch also runs after a logout or a connection failure, because
            // server_action_success stays false in both cases.
            if (server_action_success) {
                toast = Toast.makeText(getApplicationContext(), "Confirmation Success with document no: " + success_document_no, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
                // Closes the cart screen after a successful confirmation; the toast stays visible
                // because it is shown through the application context.
                finish();
            } else {
                toast = Toast.makeText(getApplicationContext(), "Fail: " + server_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }


        }
    }



    /**
     * Adds the scanned code to this customer's cart on the server; on success it shows nothing
     * itself and reloads the cart.
     */
    public class add_cart_async extends AsyncTask<String, Integer, Void> {



        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        ProgressDialog pDialog;
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_action_success = false;

        /**
         * Filled only from entries whose status is not "YES", so it holds the server's reason for
         * refusing the code.
         */
        String server_message = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(customer_purchase_cart_other.this);
            // Set progress dialog title
            pDialog.setTitle(R.string.dialog_loading);
            // Set progress dialog message
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            // set phases dialog style
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Show progress dialog
            pDialog.show();

            // Reset before each run so a previous reply cannot mark this request as connected.
            connection_ok = false;


        }

        @Override
        protected Void doInBackground(String... strings) {


            // The item type is fixed as "emp_customer", and the scanned code is encoded like the
            // other values, so characters such as "&" or "#" in a QR payload stay inside the code
            // parameter.
            String cloud_link = getString(R.string.system_cloud_server_url) +"apiv1/add_cart.php?u="+ Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id) + "&code=" + Uri.encode(scanned_code) + "&type=" + Uri.encode("emp_customer");

            Log.d("GetDocument", "Start");
            try {

                // Log the endpoint only, the query carries the session token
                Log.d("GetDocument", "Connect: " + cloud_link.split("\\?")[0]);

                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                // Same limits as the confirm task: 5 seconds to connect and 10 seconds for each
                // read before an IOException ends the request.
                connection.setReadTimeout(10000);

                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                Log.d("GetDocument", "Connected");


                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String line1 = sb.toString();

                connection.disconnect();
                is.close();

                sb.delete(0, sb.length());

                String json_string = "";
                json_string = line1;


                Log.d("GetDocument", "Content Return: " + json_string);


                // A body that is not a JSON object throws here, leaving all flags false, so
                // onPostExecute shows the connection toast and a "Fail:" toast with an empty
                // reason.
                JSONObject jObject = new JSONObject(json_string);

                JSONArray jArray_content_session = jObject.getJSONArray("session");
                //Array Looper go through every record
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        // Pulling items from the array
                        if ( oneObject.getString("status").equals("YES") ) {
                            valid_session = true;
                        }
                        // Any parsed session entry counts as a connection, whatever its status.
                        connection_ok = true;
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }


                // A missing "add_cart" array throws after the session flags are set, so the add is
                // treated as failed.
                JSONArray jArray_content_document = jObject.getJSONArray("add_cart");
                //Array Looper go through every record
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        if ( oneObject.getString("status").equals("YES") ) {
                            // One "YES" entry is enough to mark the add as done, even if other
                            // entries refuse it.
                            server_action_success = true;

                        } else {
                            server_message = oneObject.getString("message");
                        }


                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }


            } catch (MalformedURLException e) {
                // Handlers only log, so the user sees the result through the flags in
                // onPostExecute.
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
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            pDialog.dismiss();

            Toast toast;

            // Same session rule as the other tasks: the login is cleared in every settings row and
            // the login screen is opened.
            if (connection_ok && !valid_session) {
                //Invalid Session, Need to logout and login again
                //record clear
                myDB.execSQL("update t_setting   set  set_user_name = '', " +
                        " set_user_id = '', " +
                        " set_token = '' ;");

                //close
                finish();
                //open entry
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }

            // Shown when no session entry could be read, e.g. after a timeout or an HTTP error
            // status.
            if (!connection_ok) {

                toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

            if (server_action_success) {
                // Starts a new load rather than editing the list locally, so the rows and total
                // shown always come from the server.
                new get_cart_async().execute() ;
            } else {
                // On failure the list is left as it was, and the server's message, if any,
                // explains the refusal.
                toast = Toast.makeText(getApplicationContext(), "Fail: " + server_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }


        }
    }






    /**
     * Loads this customer's cart lines and total from the server and rebuilds the list adapter
     * each time it runs.
     */
    public class get_cart_async extends AsyncTask<String, Integer, Void> {



        /**
         * A new task instance is created for each load, so this list starts empty and each refresh
         * rebuilds the rows from scratch rather than adding to old ones.
         */
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        ProgressDialog pDialog;
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(customer_purchase_cart_other.this);
            // Set progress dialog title
            pDialog.setTitle(R.string.dialog_loading);
            // Set progress dialog message
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            // set phases dialog style
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Show progress dialog
            pDialog.show();

            // Reset before the request so only this reply can mark the load as connected.
            connection_ok = false;


        }

        @Override
        protected Void doInBackground(String... strings) {


            // Only user, token and customer id are sent; the server picks the cart lines for that
            // customer.
            String cloud_link = getString(R.string.system_cloud_server_url) +"apiv1/get_customer_cart.php?u="+ Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id) ;

            Log.d("GetDocument", "Start");
            try {

                // Log the endpoint only, the query carries the session token
                Log.d("GetDocument", "Connect: " + cloud_link.split("\\?")[0]);

                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                // A server that stops responding makes this load fail after these limits instead
                // of leaving the spinner up indefinitely.
                connection.setReadTimeout(10000);

                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                Log.d("GetDocument", "Connected");


                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String line1 = sb.toString();

                connection.disconnect();
                is.close();

                sb.delete(0, sb.length());

                String json_string = "";
                json_string = line1;


                Log.d("GetDocument", "Content Return: " + json_string);


                JSONObject jObject = new JSONObject(json_string);

                JSONArray jArray_content_session = jObject.getJSONArray("session");
                //Array Looper go through every record
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        // Pulling items from the array
                        if ( oneObject.getString("status").equals("YES") ) {
                            valid_session = true;
                        }
                        // Any parsed session entry marks the reply as received, whatever its
                        // status.
                        connection_ok = true;
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }


                // A missing "cart_list" array throws here, skipping the summary too, so the list
                // is shown empty and the total keeps its last value.
                JSONArray jArray_content_document = jObject.getJSONArray("cart_list");
                //Array Looper go through every record
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        // A new map for each line, so rows do not share one map and show the same
                        // values.
                        map = new HashMap<String, String>();
                        // If any of the four keys is missing, getString throws before mylist.add,
                        // so that one line is skipped while the others are still listed.
                        map.put("name", oneObject.getString("name"));
                        map.put("code", oneObject.getString("code"));
                        map.put("amount", oneObject.getString("amount"));
                        map.put("id", oneObject.getString("id"));

                        mylist.add(map);
                        server_info_success = true;

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }


                // Read after the lines; if this array is missing, the lines already parsed are
                // still shown.
                JSONArray jArray_content_summary = jObject.getJSONArray("summary");
                //Array Looper go through every record
                for (int i = 0; i < jArray_content_summary.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_summary.getJSONObject(i);

                        // Each entry overwrites the total, so with several summary entries the
                        // last one is displayed.
                        cart_total_amount = oneObject.getString("total_amount");


                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }


            } catch (MalformedURLException e) {
                // Handlers only log; onPostExecute then shows whatever lines were parsed before
                // the failure.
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
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            pDialog.dismiss();

            Toast toast;

            // Same session rule: a rejected session clears the stored login in every row and opens
            // the login screen.
            if (connection_ok && !valid_session) {
                //Invalid Session, Need to logout and login again
                //record clear
                myDB.execSQL("update t_setting   set  set_user_name = '', " +
                        " set_user_id = '', " +
                        " set_token = '' ;");

                //close
                finish();
                //open entry
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }

            // Shown when no session entry could be read, e.g. after a timeout or an HTTP error
            // status.
            if (!connection_ok) {

                toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

            // Keys and view ids are paired by position: "id" fills textView_id, which the item
            // click listener reads, and "amount" fills textView_amount.
            SimpleAdapter productListAdapter = new SimpleAdapter(customer_purchase_cart_other.this, mylist,
                    R.layout.row_cart,
                    new String[]{"id","code","name", "amount"},
                    new int[]{R.id.textView_id,
                            R.id.textView_code, R.id.textView_name, R.id.textView_amount}
            );

            // Attach the adapter to the list
            listview_main.setAdapter(productListAdapter);

            // Written even after a failed load, so the field's last stored total is what stays on
            // screen.
            textView_total_amount.setText(cart_total_amount);

        }
    }




}
