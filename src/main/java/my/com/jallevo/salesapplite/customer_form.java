/*
 * Shows a form for creating or editing a customer and sends it to the cloud server as a GET
 * request whose query string carries the stored login and the form values. onCreate reads the user
 * id and token from the local t_setting table, then picks CREATE or EDIT mode from the launching
 * intent's extras. In EDIT mode get_account_async loads the customer and fills the fields. The
 * save button checks the required fields and starts save_customer_async. Both tasks share the
 * activity's fields and database handle, and both send the user back to login when the server
 * rejects the session.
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
 * The activity and its two inner AsyncTasks share the fields below; background work writes them
 * and onPostExecute reads them on the UI thread.
 */
public class customer_form extends Activity {

    Button btn_continue;
    Button button_save;
    TextView textView_menu_login;
    TextView textView_menu_signup;

    EditText et_user_name;
    EditText et_user_email;
    EditText et_user_phone;
    EditText et_user_address;
    /**
     * Read from t_setting in onCreate and sent as the u and t parameters of every request; they
     * stay empty if the table has no row.
     */
    String current_user_id = "";
    String current_token = "";

    EditText passwordTextInputEditText;
    EditText userIDTextInputEditText;

    /**
     * Opened in onCreate and closed in onDestroy; the tasks' onPostExecute also uses it to clear
     * the login.
     */
    SQLiteDatabase myDB;

    /**
     * Working copy of the form: the save button fills it from the EditTexts, and get_account_async
     * fills it from the server before copying it into the EditTexts.
     */
    String user_name = "";
    String user_email = "";
    String user_phone = "";
    String user_address = "";

    /**
     * Set from the intent extras in EDIT mode; in CREATE mode the id stays empty and is still sent
     * as the id parameter.
     */
    String this_customer_id = "";
    String this_customer_name = "";
    String this_customer_code = "";

    /**
     * Either CREATE or EDIT; sent to the server as the mode parameter and decides whether the
     * customer is loaded on start.
     */
    String form_mode = "";

    /**
     * The order matters: the login must be read from t_setting and the mode decided before any
     * task is started, because both tasks read these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_form);
        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Customer Form");
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the first row of t_setting is used; with no row the login fields keep their empty
        // defaults.
        Cursor cursor_active = myDB.rawQuery( "select * from t_setting     ", null );
        if (cursor_active!=null && cursor_active.moveToFirst()){
            current_user_id=String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token=String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
        }
        cursor_active.close();

        // Any extras bundle switches to EDIT, even one that lacks the id, code or name keys.
        form_mode="CREATE";
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            this_customer_id = extras.getString("id");
            this_customer_code = extras.getString("code");
            this_customer_name = extras.getString("name");
            form_mode="EDIT";
        }
        // These values are replaced from the EditTexts when Save is pressed, so this preset does
        // not reach the server.
        user_name=this_customer_name;
        user_email="";
        user_phone="";
        user_address="";

        et_user_name=findViewById(R.id.editText_name);
        et_user_email=findViewById(R.id.editText_email);
        et_user_phone=findViewById(R.id.editText_phone);
        et_user_address=findViewById(R.id.editText_address);
        button_save = findViewById(R.id.button_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads all four fields again on each tap, so edits made after the load are the
                // ones saved.
                user_name=et_user_name.getText().toString();
                user_email=et_user_email.getText().toString();
                user_phone=et_user_phone.getText().toString();
                user_address=et_user_address.getText().toString();
                String error_msg="";
                // Each missing required field appends its own text; with name and email empty the
                // toast reads " Name is empty.  Email is empty. ". Address is optional.
                if (user_name.equals("")){
                    error_msg=error_msg+" Name is empty. ";
                }
                if (user_phone.equals("")){
                    error_msg=error_msg+" Phone is empty. ";
                }
                if (user_email.equals("")){
                    error_msg=error_msg+" Email is empty. ";
                }
                // The request is sent only when no required field is empty.
                if (error_msg.equals("")){
                    new save_customer_async().execute();
                } else {
                    Toast toast =Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER|Gravity.CENTER,0,10);
                    toast.show();
                }
            }
        });

        // The load runs only in EDIT mode; a new customer starts with blank fields.
        if (form_mode.equals("EDIT")){
            new get_account_async().execute();
        }

    }

    /**
     * Closes the database after the activity is finished.
     */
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


    /**
     * Sends the form to save_customer.php and reports the outcome; it finishes the activity only
     * when the server confirms the save.
     */
    public  class  save_customer_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        /**
         * connection_ok turns true only once a session entry has been parsed, valid_session only
         * when one says YES, and server_action_success reflects the last save_customer entry.
         */
        boolean connection_ok=false;
        boolean valid_session=false;
        boolean server_action_success=false;
        String server_message="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(customer_form.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            // Reset before each run so that a failed request is reported as a connection failure.
            connection_ok=false;
        }

        /**
         * All errors are logged and swallowed, so onPostExecute must judge the outcome from the
         * flags alone.
         */
        @Override
        protected Void doInBackground(String... strings) {
            // Each value is percent-encoded, so a name such as "Ali & Co" goes out as
            // Ali%20%26%20Co and cannot break the query string.
            String cloud_link=getString(R.string.system_cloud_server_url)+"apiv1/save_customer.php"+
                    "?u="+ Uri.encode(current_user_id)+
                    "&t="+Uri.encode(current_token)+
                    "&mode="+Uri.encode(form_mode)+
                    "&id="+Uri.encode(this_customer_id)+
                    "&name="+Uri.encode(user_name)+
                    "&email="+Uri.encode(user_email)+
                    "&phone="+Uri.encode(user_phone)+
                    "&address="+Uri.encode(user_address);
            try{
                Log.d("GetDocument", "Start" );
                try {
                    // the full link carries the session token, so only the endpoint is logged
                    Log.d("GetDocument", "Connect: " +getString(R.string.system_cloud_server_url)+"apiv1/save_customer.php");
                    URL url = new URL(cloud_link);
                    HttpURLConnection conn =(HttpURLConnection) url.openConnection();
                    // Both the connect phase and each read of the reply are bounded.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    // Reading the reply here is what actually sends the request; an HTTP error
                    // status raises an IOException and leaves connection_ok false.
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    Log.d("GetDocument", "Connected" );
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Lines are joined with no separator, which is enough for JSON since line
                    // breaks are only whitespace there.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String json_string = sb.toString();
                    conn.disconnect();
                    in.close();
                    sb.delete(0,sb.length());
                    Log.d("GetDocument","Content Return: "+json_string);
                    // The reply must be an object with a session array and a save_customer array;
                    // if either is missing, getJSONArray throws and the catch below ends parsing.
                    JSONObject jObject = new JSONObject(json_string);
                    JSONArray jArray_content_session = jObject.getJSONArray("session");
                    // An empty session array leaves connection_ok false, so an answer with no
                    // session entry is reported as a connection failure.
                    for (int i=0; i< jArray_content_session.length();i++){
                        Log.d("GetDocument","Processing Object: "+ String.valueOf(i) );
                        try {
                            JSONObject oneObject = jArray_content_session.getJSONObject(i);
                            if (oneObject.getString("status").equals("YES")){
                                valid_session=true;

                            }
                            // Set for any entry that parses, whatever its status, so a NO still
                            // counts as reaching the server.
                            connection_ok=true;
                        } catch (JSONException ex) {
                            Log.d("GetDocument","JSON Error"+ex );
                        }
                    }
                    // Read only after the session array, so a server that rejects the session
                    // without a save_customer array still sets the session flags.
                    JSONArray jArray_content_document = jObject.getJSONArray("save_customer");
                    for (int i=0; i< jArray_content_document.length();i++){
                        Log.d("GetDocument","Processing Object: "+ String.valueOf(i) );
                        try {
                            JSONObject oneObject = jArray_content_document.getJSONObject(i);
                            // Each entry overwrites the result, so only the last one decides
                            // success; server_message keeps the text of the last failing entry.
                            if (oneObject.getString("status").equals("YES")){
                                server_action_success=true;
                            }else {
                                server_action_success=false;
                                server_message=oneObject.getString("message");
                            }
                        } catch (JSONException ex) {
                            Log.d("GetDocument","JSON Error"+ex );
                        }
                    }
                } catch (MalformedURLException e) {
                    // The catches from here on only log, so each failure falls through to the
                    // flags' current values.
                    Log.e("GetDocument", "URL Malformed " ,e);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.e("GetDocument", "Protocal Exception " ,e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("GetDocument", "IO Exception " ,e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("GetDocument", "Exception " ,e);
                    e.printStackTrace();
                }
                Log.d("GetDocument", "Done" );
            }catch (Exception e){
                // Catches anything that escapes the inner handlers, including errors thrown while
                // logging.
                Log.e("GetDocument", "Connection Fail: ",e);
            }
            return null;
        }

        /**
         * The three checks below are independent, so after a rejected session the failure toast
         * can also appear while the login screen opens.
         */
        @Override
        protected void onPostExecute(Void args) {
            pDialog.dismiss(); // dismiss dialog
            // Only a server that answered that the session is invalid wipes the stored login and
            // sends the user to the login screen; a network failure only shows the toast below.
            if (connection_ok && valid_session==false){
                // Clears the stored user name, id and token so the next screen starts without a
                // session.
                myDB.execSQL("update t_setting   " +
                        "set  set_user_name = '',  " +
                        "set_user_id = '',  " +
                        "set_token = '' ;");
                // Ends this form before opening the login screen, so Back from login does not
                // return here.
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(),login.class);
                startActivity(act_open_entry);
            }
            // Shows the configured server URL so the user can see which address could not be
            // reached.
            if (connection_ok==false){
                Toast toast =Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect)+" "+getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER|Gravity.CENTER,0,10);
                toast.show();
            }
            // Only a confirmed save closes the form; otherwise the user stays with the entered
            // values.
            if (server_action_success==true){
                Toast toast =Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER|Gravity.CENTER,0,10);
                toast.show();
                finish();
            }else {
                // Also shown when the request never completed, with server_message then still
                // empty, so the text is just "Fail: ".
                Toast toast =Toast.makeText(getApplicationContext(), "Fail: "+server_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER|Gravity.CENTER,0,10);
                toast.show();
            }
        }

    }//for async

    /**
     * Fetches the customer named by this_customer_id from get_customer_page.php and copies its
     * details into the form.
     */
    public  class  get_account_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok=false;
        boolean valid_session=false;
        /**
         * Turns true once an account_info entry yields all four fields; when it is false the form
         * keeps whatever it held before.
         */
        boolean server_info_success =false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(customer_form.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok=false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Sends only the login and the customer id; the mode is not needed because this task
            // runs only in EDIT mode.
            String cloud_link=getString(R.string.system_cloud_server_url)+"apiv1/get_customer_page.php"+
                    "?u="+ Uri.encode(current_user_id)+
                    "&t="+Uri.encode(current_token)+
                    "&id="+Uri.encode(this_customer_id);
            try{
                Log.d("GetDocument", "Start" );
                try {
                    // the full link carries the session token, so only the endpoint is logged
                    Log.d("GetDocument", "Connect: " +getString(R.string.system_cloud_server_url)+"apiv1/get_customer_page.php");
                    URL url = new URL(cloud_link);
                    HttpURLConnection conn =(HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    Log.d("GetDocument", "Connected" );
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String json_string = sb.toString();
                    conn.disconnect();
                    in.close();
                    sb.delete(0,sb.length());
                    Log.d("GetDocument","Content Return: "+json_string);
                    JSONObject jObject = new JSONObject(json_string);
                    // Same session rule as in save_customer_async: an answered request without a
                    // parsable session entry counts as a failed connection.
                    JSONArray jArray_content_session = jObject.getJSONArray("session");
                    for (int i=0; i< jArray_content_session.length();i++){
                        Log.d("GetDocument","Processing Object: "+ String.valueOf(i) );
                        try {
                            JSONObject oneObject = jArray_content_session.getJSONObject(i);
                            if (oneObject.getString("status").equals("YES")){
                                valid_session=true;
                            }
                            connection_ok=true;
                        } catch (JSONException ex) {
                            Log.d("GetDocument","JSON Error"+ex );
                        }
                    }
                    // If the reply has no account_info array, getJSONArray throws, the session
                    // flags already set are kept, and the fields are not filled.
                    JSONArray jArray_content_document = jObject.getJSONArray("account_info");
                    for (int i=0; i< jArray_content_document.length();i++){
                        Log.d("GetDocument","Processing Object: "+ String.valueOf(i) );
                        try {
                            JSONObject oneObject = jArray_content_document.getJSONObject(i);
                            // Each key is read in turn, so if a later key is missing, the fields
                            // read before it keep their new values, server_info_success stays
                            // false for that entry, and none of them reach the form unless another
                            // entry succeeds.
                            user_name=oneObject.getString("name");
                            user_email=oneObject.getString("email");
                            user_phone=oneObject.getString("phone");
                            user_address=oneObject.getString("address");
                            // With several entries, the fields hold the last one that parsed
                            // fully.
                            server_info_success=true;

                        } catch (JSONException ex) {
                            Log.d("GetDocument","JSON Error"+ex );
                        }
                    }
                } catch (MalformedURLException e) {
                    Log.e("GetDocument", "URL Malformed " ,e);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.e("GetDocument", "Protocal Exception " ,e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("GetDocument", "IO Exception " ,e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("GetDocument", "Exception " ,e);
                    e.printStackTrace();
                }
                Log.d("GetDocument", "Done" );
            }catch (Exception e){
                Log.e("GetDocument", "Connection Fail: ",e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            pDialog.dismiss(); // dismiss dialog
            // Same handling as in save_customer_async: only a server that answered with no YES
            // session clears the login and opens the login screen.
            if (connection_ok && valid_session==false){
                myDB.execSQL("update t_setting   " +
                        "set  set_user_name = '',  " +
                        "set_user_id = '',  " +
                        "set_token = '' ;");
                finish();
                Intent act_open_entry = new Intent(getApplicationContext(),login.class);
                startActivity(act_open_entry);
            }
            // No failure toast is shown for a missing customer record; the form stays blank.
            if (connection_ok==false){
                Toast toast =Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect)+" "+getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER|Gravity.CENTER,0,10);
                toast.show();
            }
            // The EditTexts are touched only here, on the UI thread, never from doInBackground.
            if (server_info_success==true){
                et_user_name.setText(user_name);
                et_user_email.setText(user_email);
                et_user_phone.setText(user_phone);
                et_user_address.setText(user_address);
            }
        }

    }//for async

}
