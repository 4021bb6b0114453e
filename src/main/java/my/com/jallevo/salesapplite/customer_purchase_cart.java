/*
 * Runs the sales screen where a user builds a purchase cart for one customer and then confirms it
 * against the cloud server. onCreate reads the user id and token from the local app_db table
 * t_setting, takes the customer from the intent extras, wires the list, the scan button, the
 * payment spinner and the confirm button, and then fetches the cart. A scan starts the camera
 * activity with request code 1. Its result runs check_product_async, which either adds one unit
 * for serial items or asks for a quantity through pop_ask_quantity before add_cart_async. A
 * successful add refreshes the cart through get_cart_async, and confirm_cart_async sends the
 * selected payment method. All four tasks follow the same reply pattern: a "session" array decides
 * whether the stored login is cleared, and an action array decides what the screen does next.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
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

/**
 * The activity is its own spinner listener, so the payment method choice arrives through
 * onItemSelected and is kept in selected_method for confirm_cart_async.
 */
public class customer_purchase_cart extends Activity implements AdapterView.OnItemSelectedListener{

    /**
     * Handle to the local app_db database; onPostExecute of every task writes through it to clear
     * the login, and onDestroy closes it.
     */
    SQLiteDatabase myDB= null;
    FloatingActionButton myFab;
    ListView listview_main;
    Button button_confirm_purchase;



    /**
     * Login user id and token copied from t_setting in onCreate; every request sends them as the u
     * and t query parameters.
     */
    String current_user_id = "";
    String current_token = "";
    /**
     * Customer identity from the launching intent; only the id is sent to the server, as the id
     * parameter of every request.
     */
    String this_customer_id = "";
    String this_customer_name = "";
    String this_customer_code = "";
    /**
     * Set in onActivityResult from the camera result and read later by check_product_async and
     * add_cart_async as the code parameter, so it must be set before either task runs.
     */
    String scanned_code = "";
    /**
     * Quantity text sent to add_cart.php; it is "1" for serial items, otherwise whatever the user
     * typed in the quantity dialog, unvalidated and possibly empty.
     */
    String user_input_quantity = "";
    /**
     * Total written by get_cart_async from the last summary entry it parsed and shown as sent,
     * without formatting; it keeps that value until another summary parses.
     */
    String cart_total_amount = "";
    AlertDialog.Builder builder;
    TextView textView_total_amount;


    /**
     * Spinner positions index this array directly, so the adapter built from it keeps position and
     * value in step.
     */
    String[] payment_methods = {"Cash", "Credit Card" , "Others"}; //create a string array for payment method
    /**
     * Starts empty and is filled only by onItemSelected; confirm_cart_async sends whatever it
     * holds when its request is built.
     */
    String selected_method = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_purchase_cart);

        //read the stored login session
        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);
        // Only the first row of t_setting is read; if there is no row, user id and token stay
        // empty and the server is asked with empty credentials.
        Cursor cursor_active = myDB.rawQuery("select * from t_setting     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
        }
        cursor_active.close();


        // Without extras the customer fields stay empty strings, and the requests send an empty
        // id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this_customer_id = extras.getString("id");
            this_customer_code = extras.getString("code");
            this_customer_name = extras.getString("name");
        }


        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Scan Purchased Item");

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        //database
        myDB.close();
        // This reopened handle is the one the tasks use to clear the login and the one onDestroy
        // closes.
        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);


        listview_main = findViewById(R.id.listview_main);

        textView_total_amount = findViewById(R.id.textView_total_amount);
        // Placeholder until the first get_cart_async finishes and replaces it with the server
        // total.
        textView_total_amount.setText("0.00");

        AdapterView.OnItemClickListener listview_mainOnClickListener
                = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The row's hidden id view is filled by the SimpleAdapter in get_cart_async from
                // the "id" key, which is how the click knows which cart entry was tapped.
                TextView textView_id = view.findViewById(R.id.textView_id);
                TextView textView_code = view.findViewById(R.id.textView_code);
                TextView textView_name = view.findViewById(R.id.textView_name);

                //pass to next activity
                Intent i= new Intent(customer_purchase_cart.this, cart_item.class);
                // Only the cart entry id is passed on to cart_item; when that screen closes,
                // onResume fetches the cart again so edits made there show up.
                i.putExtra("id",textView_id.getText().toString());
                startActivity(i); //Go next page

            }
        };

        listview_main.setOnItemClickListener(listview_mainOnClickListener);


        myFab = findViewById(R.id.fab_scan);
        myFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1 here must match the check in onActivityResult, or the scanned
                // code would be ignored.
                Intent i= new Intent(customer_purchase_cart.this, camera.class);
                i.putExtra("TITLE", "Scan to Purchase");
                i.putExtra("MODE", "PURCHASE");
                i.putExtra("INSTRUCTION","Please scan the Coupon QR Code");
                startActivityForResult(i, 1); //Go next page

            }
        });

        //a spinner dropdown for choosing payment method
        Spinner dropdown = findViewById(R.id.spinner1);
        // Built from payment_methods itself, so the position delivered to onItemSelected indexes
        // the same array.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, payment_methods);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);

        dropdown.setOnItemSelectedListener(this);

        button_confirm_purchase = findViewById(R.id.button_confirm_purchase);
        button_confirm_purchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //Alert dialog

                AlertDialog.Builder alert = new AlertDialog.Builder(customer_purchase_cart.this);

                alert.setTitle("Confirm");
                alert.setMessage("Are you sure you want to confirm the purchase?");

                // The request runs only after the user answers Yes, and its reply decides whether
                // the activity closes.
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        dialog.dismiss();
                        // The purchase is confirmed with whatever selected_method holds at this
                        // moment.
                        new confirm_cart_async().execute();


                    }
                });

                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        // Canceled.
                        dialog.dismiss();

                    }
                });

                alert.show();


            }
        });

        // First fetch of the cart; onResume, which follows onCreate in the lifecycle, starts
        // another.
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
        // Runs on each return to this screen, from cart_item or from the camera, so the list and
        // total reflect server changes made elsewhere; a new task object is created because an
        // AsyncTask instance can be executed only once.
        new get_cart_async().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1 is the scanner started from the scan button
        if(requestCode==1 && resultCode==RESULT_OK)
        {
            // Only a successful result from the scanner reaches here; a cancelled scan leaves
            // scanned_code as it was and starts no request.
            scanned_code=data.getStringExtra("scanned_code");
            // Checking the product type first decides whether a quantity is asked for; see the
            // onPostExecute of check_product_async.
            new check_product_async().execute();
        }
    }


//a function getting selected item from the spinner dropdown
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 1, for example, stores "Credit Card", which Uri.encode later sends as
        // Credit%20Card.
        selected_method = payment_methods[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {


    }



    /**
     * Called by check_product_async for any product type other than SERIAL. Confirm stores the
     * typed text and starts add_cart_async; Cancel adds nothing, and scanned_code keeps the last
     * scan until the next one.
     */
    public void pop_ask_quantity(){

        builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setText("");
        input.setHint("Quantity");

        builder.setView(input);

        builder.setTitle("Item Quantity");

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The text is taken as typed, so "abc" or an empty string goes to the server,
                // which is then left to answer with a failure message.
                user_input_quantity = input.getText().toString();

                // add_cart_async reads user_input_quantity and scanned_code when its request is
                // built, so both are set before this call.
                new add_cart_async().execute();


            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        // display dialog
        builder.show();

    }


    /**
     * Sends the cart confirmation with the chosen payment method. On success it shows the returned
     * document number and closes the screen; otherwise it shows the server message.
     */
    public class confirm_cart_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        /**
         * Becomes true only once a session entry has been parsed, so a reply the client cannot
         * read, or one with an empty session array, counts as a failed connection.
         */
        boolean connection_ok = false;
        /**
         * Starts false and is set only from a parsed reply. onPostExecute clears the stored login
         * only when connection_ok is true as well.
         */
        boolean valid_session = false;
        /**
         * Set only when a confirm_cart entry has status YES; any other status leaves it false and
         * stores that entry's message instead.
         */
        boolean server_action_success = false;
        String server_message = "";
        /**
         * Document number from the successful entry, shown in the success toast.
         */
        String success_document_no = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            pDialog = new ProgressDialog(customer_purchase_cart.this);
            // Set progressdialog title
            pDialog.setTitle(R.string.dialog_loading);
            // Set progressdialog message
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            // Show progressdialog
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(pDialog.STYLE_SPINNER);
            pDialog.show();
            // Cleared again before each run, so the flags always describe this request only.
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Each value is passed through Uri.encode so spaces and reserved characters survive
            // the query string; the link is built when the background work starts, so the field
            // values at that moment are the ones sent.
            String link = getString(R.string.system_cloud_server_url) + "apiv1/confirm_cart.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id) + "&payment_method=" + Uri.encode(selected_method);
            String content_return = "";
            try {
                Log.d("GetDocument", "Start");
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/confirm_cart.php");
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // 5000 ms applies to connecting and 10000 ms to each read of the reply.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                // HttpURLConnection throws IOException here for HTTP error replies, which skips
                // all parsing and leaves connection_ok false.
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                Log.d("GetDocument", "Connected");
                StringBuilder sb = new StringBuilder();

                // readLine drops line breaks, so the reply is joined without them; JSON tolerates
                // that between tokens.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                content_return = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());

                Log.d("GetDocument", "Content Return: " + content_return);

                // Any parse failure here, or a missing "session" or "confirm_cart" key, throws
                // into the outer catch and leaves the flags as they stood at that point.
                JSONObject jObject = new JSONObject(content_return);
                //now, let's look for session status
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                // A single entry with status YES marks the session valid; a bad entry is logged
                // and skipped without stopping the loop.
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        // Pulling items from the array
                        if(oneObject.getString("status").equals("YES")){
                            valid_session = true;
                        };
                        // Set for every parsed entry whatever its status, so a session reply of NO
                        // still counts as a working connection and leads to the logout branch.
                        connection_ok = true;

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }
                //now, let's look for server action
                JSONArray jArray_content_document = jObject.getJSONArray("confirm_cart");
                // With several entries, the last one to parse decides server_message;
                // server_action_success stays true once any entry reports YES.
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);
                        // Pulling items from the array
                        if(oneObject.getString("status").equals("YES")){
                            server_action_success = true;
                            server_message = oneObject.getString("message");
                            success_document_no = oneObject.getString("doc_no");
                        }else{
                            server_message = oneObject.getString("message");
                        };

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }

            } catch (MalformedURLException e) {
                // All failures are only logged; the flags left false drive the toasts in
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
            // Null is returned in every case; results travel to onPostExecute only through the
            // task's fields.
            try {
                Log.d("GetDocument", "Done");
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Close the progressdialog
            pDialog.dismiss();
            // A readable reply that rejects the session blanks the stored user name, id and token,
            // so the next screen that reads t_setting finds no login; the activity then closes and
            // the login screen opens.
            if(connection_ok && valid_session==false){
                myDB.execSQL("update t_setting " +
                        "  set  set_user_name = ''," +
                        "  set_user_id = ''," +
                        "  set_token = '' " +
                        ";");
                // finish only marks the activity for closing; the statements below still run, so
                // the success or failure toast is shown as well.
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }
            // Covers both an unreachable server and a reply without a parseable session entry, and
            // names the configured server URL.
            if(connection_ok==false){
                Toast toast= Toast.makeText(getApplicationContext(),getString(R.string.dialog_fail_connect)+" "+getString(R.string.system_cloud_server_url),  Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // On success the activity closes and the purchase is complete; the caller sees no
            // result code, only the toast.
            if(server_action_success==true){
                Toast toast= Toast.makeText(getApplicationContext(),"Confirmation Success with document no: "+ success_document_no,  Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
                finish();
            }else{
                // After a connection failure server_message is still empty, so this toast reads
                // just "Fail: " next to the connection toast.
                Toast toast= Toast.makeText(getApplicationContext(),"Fail: "+ server_message,  Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
    }


    /**
     * Adds the scanned code with the chosen quantity to the customer's cart. On success it starts
     * get_cart_async to reload the list and total; otherwise it shows the server's message.
     */
    public class add_cart_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_action_success = false;
        String server_message = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            pDialog = new ProgressDialog(customer_purchase_cart.this);
            // Set progressdialog title
            pDialog.setTitle(R.string.dialog_loading);
            // Set progressdialog message
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            // Show progressdialog
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(pDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Sends scanned_code and user_input_quantity as they are at this moment; for a serial
            // item the quantity is "1".
            String link = getString(R.string.system_cloud_server_url) + "apiv1/add_cart.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id) + "&code=" + Uri.encode(scanned_code) + "&quantity=" + Uri.encode(user_input_quantity) + "";
            String content_return = "";
            try {
                Log.d("GetDocument", "Start");
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/add_cart.php");
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                Log.d("GetDocument", "Connected");
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                content_return = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());

                Log.d("GetDocument", "Content Return: " + content_return);

                JSONObject jObject = new JSONObject(content_return);
                //now, let's look for session status
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        // Pulling items from the array
                        if(oneObject.getString("status").equals("YES")){
                            valid_session = true;
                        };
                        // As in confirm_cart_async, any parsed session entry counts as a working
                        // connection even when its status is not YES.
                        connection_ok = true;

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }
                //now, let's look for server action
                JSONArray jArray_content_document = jObject.getJSONArray("add_cart");
                // The add_cart array carries only status and, on failure, a message; nothing else
                // is read from a successful entry.
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);
                        // Pulling items from the array
                        if(oneObject.getString("status").equals("YES")){
                            // No message is kept on success, because the refreshed list is the
                            // visible result.
                            server_action_success = true;
                        }else{
                            server_message = oneObject.getString("message");
                        };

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
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Close the progressdialog
            pDialog.dismiss();
            // Same logout path as the other tasks: blank the stored login, close, open login.
            if(connection_ok && valid_session==false){
                myDB.execSQL("update t_setting " +
                        "  set  set_user_name = ''," +
                        "  set_user_id = ''," +
                        "  set_token = '' " +
                        ";");
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }
            if(connection_ok==false){
                Toast toast= Toast.makeText(getApplicationContext(),getString(R.string.dialog_fail_connect)+" "+getString(R.string.system_cloud_server_url),  Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            if(server_action_success==true){
                // A fresh task is needed because each AsyncTask instance runs once; the refresh
                // also brings the new total.
                new get_cart_async().execute();
            }else{
                Toast toast= Toast.makeText(getApplicationContext(),"Fail: "+ server_message,  Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
    }


    /**
     * Asks the server what kind of product the scanned code is. The reply picks between adding one
     * unit at once and asking the user for a quantity.
     */
    public class check_product_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_action_success = false;
        String server_message = "";
        String product_type = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            pDialog = new ProgressDialog(customer_purchase_cart.this);
            // Set progressdialog title
            pDialog.setTitle(R.string.dialog_loading);
            // Set progressdialog message
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            // Show progressdialog
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(pDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Only the code and customer are sent; the quantity is decided after the reply.
            String link = getString(R.string.system_cloud_server_url) + "apiv1/check_scan_type.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id) + "&code=" + Uri.encode(scanned_code) + "";
            String content_return = "";
            try {
                Log.d("GetDocument", "Start");
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/check_scan_type.php");
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                Log.d("GetDocument", "Connected");
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                content_return = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());

                Log.d("GetDocument", "Content Return: " + content_return);

                JSONObject jObject = new JSONObject(content_return);
                //now, let's look for session status
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        // Pulling items from the array
                        if(oneObject.getString("status").equals("YES")){
                            valid_session = true;
                        };
                        connection_ok = true;

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }
                //now, let's look for server action
                JSONArray jArray_content_document = jObject.getJSONArray("product_type");
                // The type is read only from an entry with status YES; on failure the message is
                // kept for the toast.
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);
                        // Pulling items from the array
                        if(oneObject.getString("status").equals("YES")){
                            server_action_success = true;
                            // Compared against "SERIAL" in onPostExecute; any other value,
                            // including an empty one, leads to the quantity dialog.
                            product_type = oneObject.getString("type");
                        }else{
                            server_message = oneObject.getString("message");
                        };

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
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Close the progressdialog
            pDialog.dismiss();
            // Same logout path as the other tasks, run before the product type is looked at.
            if(connection_ok && valid_session==false){
                myDB.execSQL("update t_setting " +
                        "  set  set_user_name = ''," +
                        "  set_user_id = ''," +
                        "  set_token = '' " +
                        ";");
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }
            if(connection_ok==false){
                Toast toast= Toast.makeText(getApplicationContext(),getString(R.string.dialog_fail_connect)+" "+getString(R.string.system_cloud_server_url),  Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            if(server_action_success==true){
                // serial items are always added one at a time
                if(product_type.equals("SERIAL")){
                    // Written to the shared field because add_cart_async reads it from there
                    // rather than taking a parameter.
                    user_input_quantity="1";
                    new add_cart_async().execute();
                }else{
                    // The add happens later, only if the user presses Confirm in the dialog.
                    pop_ask_quantity();
                }
            }else{
                // Shown for an unknown code, a rejected session or a failed connection alike;
                // after a connection failure the message part is empty.
                Toast toast= Toast.makeText(getApplicationContext(),"Fail: "+ server_message,  Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
    }

    /**
     * Loads the customer's cart and its total and rebuilds the list adapter from them. It runs
     * from onCreate, onResume and after every successful add.
     */
    public class get_cart_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        /**
         * A new list each run, so the adapter built in onPostExecute shows only this reply; after
         * a failed request it is empty and the list is cleared.
         */
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            pDialog = new ProgressDialog(customer_purchase_cart.this);
            // Set progressdialog title
            pDialog.setTitle(R.string.dialog_loading);
            // Set progressdialog message
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            // Show progressdialog
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(pDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Needs only the login and the customer id; everything shown on the screen comes from
            // the reply.
            String link = getString(R.string.system_cloud_server_url) + "apiv1/get_customer_cart.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id) + "";
            String content_return = "";
            try {
                Log.d("GetDocument", "Start");
                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/get_customer_cart.php");
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                Log.d("GetDocument", "Connected");
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                content_return = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());

                Log.d("GetDocument", "Content Return: " + content_return);

                JSONObject jObject = new JSONObject(content_return);
                //now, let's look for session status
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);
                        // Pulling items from the array
                        if(oneObject.getString("status").equals("YES")){
                            valid_session = true;
                        };
                        connection_ok = true;

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }
                //now, let's look for the document content
                JSONArray jArray_content_document = jObject.getJSONArray("cart_list");
                // Each entry becomes one row; an entry missing any of the four keys throws, is
                // logged and skipped, and the remaining rows still load.
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);
                        // Pulling items from the array
                        map = new HashMap<String, String>();
                        // The keys used here must match the from array of the SimpleAdapter below,
                        // or those cells stay blank.
                        map.put("name", oneObject.getString("name"));
                        map.put("code", oneObject.getString("code"));
                        map.put("amount", oneObject.getString("amount"));
                        map.put("id", oneObject.getString("id"));
                        // A new map is made for every entry so that rows do not share one object.
                        mylist.add(map);
                        server_info_success=true;

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }
                }

                //now, let's look for the summary
                JSONArray jArray_content_summary = jObject.getJSONArray("summary");
                // If several summary entries arrive, the last to parse sets the total; a missing
                // "summary" key throws into the outer catch after the rows are already collected.
                for (int i = 0; i < jArray_content_summary.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        JSONObject oneObject = jArray_content_summary.getJSONObject(i);
                        // Pulling items from the array

                        cart_total_amount = oneObject.getString("total_amount");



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
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Close the progressdialog
            pDialog.dismiss();
            if(connection_ok && valid_session==false){
                myDB.execSQL("update t_setting " +
                        "  set  set_user_name = ''," +
                        "  set_user_id = ''," +
                        "  set_token = '' " +
                        ";");
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }
            if(connection_ok==false){
                Toast toast= Toast.makeText(getApplicationContext(),getString(R.string.dialog_fail_connect)+" "+getString(R.string.system_cloud_server_url),  Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // The from and to arrays pair by position: "id" fills textView_id, "code"
            // textView_code, "name" textView_name and "amount" textView_amount.
            SimpleAdapter productListAdapter = new SimpleAdapter(
                    customer_purchase_cart.this,
                    mylist,
                    R.layout.row_cart,
                    new String[] {"id","code","name", "amount"},
                    new int[] {R.id.textView_id,R.id.textView_code, R.id.textView_name, R.id.textView_amount});
            // A new adapter replaces the old one on every run rather than updating it.
            listview_main.setAdapter(productListAdapter);

            // Runs even after a failed request, so the label then keeps the total of the last
            // summary that parsed.
            textView_total_amount.setText(cart_total_amount);

        }
    }


}
