/*
 * Shows one customer's purchase documents fetched from a cloud server, and lets the user add a
 * purchase by scanning a code. onCreate reads the logged-in user id and token from the local
 * t_setting table and the customer from the launch intent, then starts get_purchase_async, which
 * downloads the list and binds it to the ListView. The floating button opens
 * customer_purchase_cart for a result. A returned scanned code starts add_purchase_async, which
 * sends it to the server and, on success, reloads the list. Both tasks share the activity's fields
 * and database handle, and both blank the stored session and open login when a reachable server
 * does not confirm the token.
 */
package my.com.jallevo.salesapplite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class customer_purchase extends Activity {

    /**
     * Stays open for the activity's life. The tasks' onPostExecute writes the logout update
     * through it, and onDestroy closes it.
     */
    SQLiteDatabase myDB = null;
    ListView listview_main;
    /**
     * Filled from the first row of t_setting and sent as the u and t query parameters on every
     * server call. They stay empty when that table has no rows.
     */
    String current_user_id = "";
    String current_token = "";
    /**
     * The customer fields come from the id, code and name extras. They keep their empty defaults
     * only when the intent carries no extras at all; a missing key gives null instead.
     */
    String this_customer_id = "";
    String this_customer_name = "";
    String this_customer_code = "";
    /**
     * Written on the UI thread in onActivityResult and read by add_purchase_async in the
     * background. Each add request therefore sends the code most recently returned by the cart
     * screen.
     */
    String scanned_code = "";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_purchase);

        //Initialize Local Database
        myDB = openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);
        // Only the first row is read. The logout update in both tasks has no WHERE clause, so it
        // blanks every row of this table.
        Cursor cursor_active = myDB.rawQuery("select * from t_setting     ", null);

        //Load current user session
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));

        }


        cursor_active.close();


        //Get Extra Info
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this_customer_id = extras.getString("id");
            this_customer_code = extras.getString("code");
            this_customer_name = extras.getString("name");
        } //Finish get extra



        //Setup Toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Purchased Item");
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Initialize Local Database
        myDB.close();
        // This reopened handle is the one the tasks' logout update writes through and onDestroy
        // closes.
        myDB = openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);

        //---- Purchase List
        listview_main = findViewById(R.id.listview_main);


//Set onClick
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                // The document id is read back from the row's textView_id, which the list adapter
                // fills from each document's id. That binding must stay in place, or the click
                // passes the wrong value to document_page.
                TextView textView_id = container.findViewById(R.id.textView_id);
                TextView view_code = container.findViewById(R.id.textView_code);
                TextView view_name = container.findViewById(R.id.textView_name);

                Intent i = new Intent(customer_purchase.this, document_page.class);
                i.putExtra("id", textView_id.getText().toString());

                startActivity(i);
            }

        };

        listview_main.setOnItemClickListener(itemClickListener);



        FloatingActionButton myFab = findViewById(R.id.fab_scan);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(customer_purchase.this, customer_purchase_cart.class);
                i.putExtra("id", this_customer_id);
                i.putExtra("code", this_customer_code);

                // Request code 1 is the value onActivityResult checks to recognise the cart
                // screen's reply.
                startActivityForResult(i, 1);

            }
        });


        //--------------Start Async Task-------------
        new get_purchase_async().execute();
    }

    @Override
    protected void onDestroy() {
        myDB.close();
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate on first start, so two list fetches are queued then.
        // Later it refreshes the list whenever the user comes back from document_page or the cart
        // screen.
        new get_purchase_async().execute();

    }


    @Override

    public void onActivityResult(int request_code, int result_code, Intent data) {
        // Android calls this before onResume. The add task is therefore queued ahead of the
        // refresh started there, and with AsyncTask's default serial executor the add request runs
        // first.
        if (request_code == 1) {

            if(result_code == Activity.RESULT_OK){
                // The cart screen's reply must carry a scanned_code extra; otherwise the add
                // request sends no usable code.
                scanned_code = data.getStringExtra("scanned_code");
                new add_purchase_async().execute();

            }

        }

    }





    /**
     * Sends one scanned code to the add_customer_purchase endpoint for this customer and reports
     * the outcome. The three flags start false and are set only from a parsed reply. Any network
     * or parse failure leaves them false, and onPostExecute reports that as a failed connection.
     */
    public class add_purchase_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_action_success = false;
        String server_message = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(customer_purchase.this);

            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            connection_ok = false;


        }



        @Override
        protected Void doInBackground(String... strings) {

            //Add scanned item as customer purchase
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/add_customer_purchase.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id) + "&code=" + Uri.encode(scanned_code);
            // All four values are URL-encoded, so characters such as & or = in a token or code
            // stay inside their own parameter. The request is a plain GET.
            try {
                Log.d("GetDocument", "Start");


                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/add_customer_purchase.php");
                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // 5000 ms to open the connection and 10000 ms for each read of the response.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                //Start Connect
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d("GetDocument", "Connected");
                //set up variables
                String json_string;
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line reply is joined into one string.
                // JSON parsing does not depend on those breaks.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                //change to string
                json_string = sb.toString();
                //close connection
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());

                //Start Process
                Log.d("GetDocument", "Content Return: " + json_string);
                //set json object
                JSONObject jObject = new JSONObject(json_string);

                //Process session (need, especially for cloud)
                JSONArray jArray_content_session = jObject.getJSONArray("session");

                //Process Result
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));

                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);

                        // Any element with status YES marks the session valid. connection_ok is
                        // set by any element that parses, so an empty session array counts as a
                        // failed connection.
                        if(oneObject.getString("status").equals("YES")){
                            valid_session = true;
                        }

                        connection_ok = true;


                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }

                } //Finished loop

                //Process add purchase result
                JSONArray jArray_content_document = jObject.getJSONArray("add_purchase");

                //Process Result
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));

                    try {
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        // Any YES element marks success. For other elements the message is kept,
                        // so with several failures the last one's message is shown.
                        if(oneObject.getString("status").equals("YES")){
                            server_action_success = true;
                        }else{
                            server_message = oneObject.getString("message");
                        }

                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }

                } //Finished loop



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
                // This also catches the JSONException from the top-level parse or from a missing
                // session or add_purchase array. A non-JSON reply therefore ends here with every
                // flag still false.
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


        protected void onPostExecute(Void args) {
            pDialog.dismiss();

            //Validate session, jika rosak, back to login;
            if(connection_ok && valid_session == false){
                //Tempat update sql
                myDB.execSQL("update t_setting " +
                        "  set  set_user_name = ''," +
                        "  set_user_id = ''," +
                        "  set_token = '' ;");

                // Only a reachable server that did not confirm the session triggers logout: the
                // stored user name, id and token are blanked and login is opened. The branches
                // below still run, so the Fail toast also appears.
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);


            }


            //Kalau Connect Fail
            if(connection_ok == false){
                // Shows the configured server URL so the user can see which address could not be
                // reached.
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0,10);
                toast.show();
            }

            //jika success
            if(server_action_success == true){
                // Success reloads the list with a new fetch rather than adding a row locally.
                new get_purchase_async().execute();
            }else{
                // Example: if the connection failed, connection_ok and server_action_success are
                // both false. Both the connection toast above and this toast are shown, this one
                // reading just "Fail: " because server_message is still empty.
                Toast toast = Toast.makeText(getApplicationContext(), "Fail: " + server_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0,10);
                toast.show();
            }





        } //Finished Post Execute
    }























    /**
     * Downloads this customer's purchase documents and shows them in listview_main. Each element
     * of document_list becomes one map of doc_no, date, amount and id in mylist. onPostExecute
     * binds that list whatever the outcome.
     */
    public class get_purchase_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(customer_purchase.this);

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

            //Get customer purchases
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/get_customer_purchase.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_customer_id);
            // Uses the same u, t and id parameters as the add request but no code. The same 5000
            // ms connect and 10000 ms read timeouts follow.
            try {
                Log.d("GetDocument", "Start");


                Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/get_customer_purchase.php");
                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                //Start Connect
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d("GetDocument", "Connected");
                //set up variables
                String json_string;
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                //change to string
                json_string = sb.toString();
                //close connection
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());

                //Start Process
                Log.d("GetDocument", "Content Return: " + json_string);
                //set json object
                JSONObject jObject = new JSONObject(json_string);

                //Process session (need, especially for cloud)
                JSONArray jArray_content_session = jObject.getJSONArray("session");

                //Process Result
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));

                    try {
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);

                        if(oneObject.getString("status").equals("YES")){
                            valid_session = true;
                        }

                        connection_ok = true;


                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }

                } //Finished loop

                //Process document
                JSONArray jArray_content_document = jObject.getJSONArray("document_list");

                //Process Result
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));

                    try {
                        // A fresh map is made per element because mylist keeps references; reusing
                        // one map would show the last document on every row. An element missing
                        // any of the four keys throws before mylist.add and is skipped.
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        //Prepare map;
                        map = new HashMap<String, String>();
                        //Get Value
                        map.put("doc_no", oneObject.getString("doc_no"));
                        map.put("date", oneObject.getString("date"));
                        map.put("amount", oneObject.getString("amount"));
                        map.put("id", oneObject.getString("id"));

                        //put in mylist
                        mylist.add(map);

                        //Set Server Info Success
                        server_info_success = true;




                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error" + e);
                    }

                } //Finished loop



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


        protected void onPostExecute(Void args) {
            pDialog.dismiss();

            //Validate session, jika rosak, back to login;
            if(connection_ok && valid_session == false){
                //Tempat update sql
                myDB.execSQL("update t_setting " +
                        "  set  set_user_name = ''," +
                        "  set_user_id = ''," +
                        "  set_token = '' ;");

                // Same logout path as in add_purchase_async. The adapter below is still set on the
                // finishing activity.
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);


            }


            //Kalau Connect Fail
            if(connection_ok == false){
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0,10);
                toast.show();
            }



            //----------List Adapter------------------------
            SimpleAdapter documentListAdapter = new SimpleAdapter(
                    customer_purchase.this,
                    mylist,
                    R.layout.row_document,
                    new String[] {"id", "doc_no", "date", "amount"},
                    new int[] {R.id.textView_id, R.id.textView_doc_no, R.id.textView_date, R.id.textView_amount}
            );

           // The adapter is set even after a failure, so a failed fetch replaces any earlier rows
           // with an empty list. The key order matches the view id order: id goes to textView_id,
           // which the item click listener reads back.
           listview_main.setAdapter(documentListAdapter);
            //----------------------------



        } //Finished Post Execute
    }
}
