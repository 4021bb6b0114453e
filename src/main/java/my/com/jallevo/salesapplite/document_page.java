/*
 * Shows one invoice fetched from the cloud server and lets the user email it through the server or
 * print it. onCreate reads the stored user id and token from the local t_setting table and takes
 * the document id from the launching intent. It then starts get_document_async to load the header
 * and item rows, and has print_order open its connection on a background thread. Both tasks send
 * these three values as query parameters and parse a JSON reply whose "session" array decides
 * whether the saved login is wiped, then report on the UI thread. The loaded reply is kept in
 * jObject_Print_Info so that the print menu action can hand it to print_order.
 */
package my.com.jallevo.salesapplite;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the session values, the displayed header and the last loaded reply as fields, so that the
 * background tasks and the menu actions all read the same state.
 */
public class document_page extends AppCompatActivity {

    /**
     * Stays open until onDestroy, because the onPostExecute of either task writes to t_setting
     * through it when the server rejects the session.
     */
    SQLiteDatabase myDB = null;
    /**
     * Both values come from the first row of t_setting. They stay "" when the table has no rows,
     * and they are sent URL-encoded as the u and t parameters.
     */
    String current_user_id = "";
    String current_token = "";
    /**
     * Set from the intent extra "id". Bundle.getString gives null when extras exist but lack that
     * key.
     */
    String this_document_id = "";

    /**
     * Written on the background thread from the last document_header element that parses, and
     * shown in onPostExecute. Status and user id are stored but not displayed.
     */
    String header_doc_no = "";
    String header_date = "";
    String header_amount = "";
    String header_status = "";
    String header_user_id = "";

    TextView textView_doc_no;
    TextView textView_date;
    TextView textView_amount;
    ListView listview_main;

    /**
     * The whole parsed reply of the load task. It is null until that task parses a reply, and the
     * print action passes whatever is stored at that moment.
     */
    JSONObject jObject_Print_Info;

    /**
     * Created in onCreate, and closed in both onBackPressed and onDestroy.
     */
    print_order MyPrintOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_page);

        myDB = openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);
        // Only the first row of the result is read.
        Cursor c = myDB.rawQuery("select * from t_setting     ", null);

        // load the current user session from the settings table
        if (c != null) {
            if (c.moveToFirst()) {

                current_user_id = String.valueOf(c.getString(c.getColumnIndex("set_user_id")));
                current_token = String.valueOf(c.getString(c.getColumnIndex("set_token")));

            }
        }
        // The cursor is closed before the handle is closed and reopened below.
        c.close();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            this_document_id = extras.getString("id");

        }

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Invoice");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

        myDB.close();
        // After this reopen, myDB remains the open handle for the rest of the activity's life.
        myDB = openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);
        textView_doc_no = findViewById(R.id.textView_doc_no);
        textView_date = findViewById(R.id.textView_date);
        textView_amount = findViewById(R.id.textView_amount);
        listview_main = findViewById(R.id.listview_main);
        AdapterView.OnItemClickListener adapterViewListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Only the id view is used. Its text was bound from the row's "id" key by the
                // adapter in get_document_async, and it is passed to coupon_view under the extra
                // "id".
                TextView textView_item_id = view.findViewById(R.id.textView_id);
                TextView textView_item_code = view.findViewById(R.id.textView_code);
                TextView textView_item_name = view.findViewById(R.id.textView_name);

                Intent act_open_entry = new Intent(document_page.this, coupon_view.class);
                act_open_entry.putExtra("id", textView_item_id.getText().toString());
                startActivity(act_open_entry);
            }
        };
        listview_main.setOnItemClickListener(adapterViewListener);

        // The load task and the printer open run at the same time, and neither waits for the
        // other.
        new get_document_async().execute();

        MyPrintOrder = new print_order(getApplicationContext());
        // openBT runs off the main thread. If it throws an IOException, the trace is printed and
        // the page continues, so print can still be chosen later.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try
                {
                    MyPrintOrder.openBT();

                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity. closeBT runs here and again in
        // onDestroy, and any exception from either call is swallowed.
        super.onBackPressed();

        try
        {
            MyPrintOrder.closeBT();
        }
        catch(Exception ex)
        {

        }
        finish();
    }

    /**
     * However the page is left (the toolbar's back arrow, or the session check finishing it), the
     * printer link that onCreate opened is closed.
     */
    @Override
    protected void onDestroy() {
        try
        {
            MyPrintOrder.closeBT();
        }
        catch(Exception ex)
        {

        }
        // Closed after the printer link and before the superclass call. The handle is not reopened
        // after this.
        myDB.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.document_page_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Starts the email task. No guard checks whether one is already running.
            case R.id.send:

                new send_document_email_async().execute();

                return true;

            case R.id.print:

                // print runs on a background thread and gets jObject_Print_Info as it stands when
                // the runnable executes. The menu handler returns at once and gives no feedback.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintOrder.print(jObject_Print_Info);
                    }
                });

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Asks the server to email the document. The session check and the "send" result are gathered
     * in doInBackground and reported by toasts in onPostExecute.
     */
    public class send_document_email_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist=new ArrayList<HashMap<String, String>>();
        HashMap<String,String> map = new HashMap<String, String>();

        /**
         * connection_ok turns true once any "session" element parses its status. valid_session
         * turns true once any element's status is exactly "YES".
         */
        boolean connection_ok = false;
        boolean valid_session = false;

        boolean server_info_success = false;
        /**
         * Success once any "send" element says "YES". server_message keeps the message of the last
         * element that did not.
         */
        boolean server_action_success = false;
        String server_message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(document_page.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;

        }

        protected Void doInBackground(String... params) {

            String cloud_link  = "";

            // Builds the URL from the base server string resource, the endpoint path and the three
            // encoded values. Encoding keeps characters like & intact; a token "a&b" is sent as
            // "a%26b".
            cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/send_document_email.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_document_id) ;

            try {

                Log.d("GetDocument", "Start");

                URL url = new URL(cloud_link);

                // the query string carries the session token, so only the path is logged
                Log.d("GetDocument", "Connect: " + url.getPath());

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                //open the connection. set any parameters you want to set.
                conn.setConnectTimeout(5000);
                // The connect timeout is 5 s and the read timeout 10 s. A timeout throws an
                // IOException that is caught below, which leaves connection_ok false.
                conn.setReadTimeout(10000);

                //get the InputStream, which will take you over the wire
                InputStream is = conn.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String jsonString ="";

                Log.d("GetDocument", "Connected");

                String line;

                StringBuilder sb = new StringBuilder();

                // readLine drops the line breaks, which does not change the meaning of the JSON
                // text.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                jsonString=sb.toString();

                conn.disconnect();
                is.close();
                sb.delete(0, sb.length());

                Log.d("GetDocument", "Content Return: " + jsonString);

                // A body that is not JSON throws here, and the final catch handles it. All flags
                // then stay false, so both the connect-failure toast and "Fail:" appear.
                JSONObject jObject = new JSONObject(jsonString);

                // A missing "session" key throws and skips the "send" parse. An empty array leaves
                // connection_ok false, so the reply is handled as if the server were unreachable.
                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int j=0;j<jArray_content_session.length();j++)
                {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(j));

                    //now get one JSON object from the JSON array using our counter variable j
                    try {

                        JSONObject oneObject = jArray_content_session.getJSONObject(j);

                        // The comparison is exact and case-sensitive. For example,
                        // [{"status":"NO"}] gives connection_ok true and valid_session false,
                        // which wipes the login.
                        if(oneObject.getString("status").equals("YES"))
                        {
                            valid_session = true;
                        }

                        // Set even when the status is not "YES", so a rejected session is told
                        // apart from no answer. An element without "status" throws before this
                        // line and does not count.
                        connection_ok = true;

                    }
                    catch(JSONException e){

                        Log.d("GetDocument", "JSON Error" + e);

                    }
                }

                JSONArray jArray_content_document = jObject.getJSONArray("send");
                for (int j=0;j<jArray_content_document.length();j++)
                {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(j));

                    //now get one JSON object from the JSON array using our counter variable j
                    try {

                        JSONObject oneObject = jArray_content_document.getJSONObject(j);

                        if(oneObject.getString("status").equals("YES"))
                        {
                            server_action_success = true;
                        }
                        else
                        {
                            // If the message is missing, getString throws and the catch below logs
                            // it. server_message then keeps its earlier value.
                            server_message = oneObject.getString("message");
                        }

                    }
                    catch(JSONException e){

                        Log.d("GetDocument", "JSON Error" + e);

                    }
                }

            } catch (MalformedURLException e) {

                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();

            }
            catch(ProtocolException e) {

                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();

            }
            catch (IOException e) {

                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();

            }

            catch(Exception e) {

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

        /**
         * Runs on the UI thread after doInBackground, so the dialog and views can be touched here.
         */
        protected void onPostExecute(Void v) {
            pDialog.dismiss();

            // A run that read a session entry, but none with status exactly "YES", lands here: the
            // stored user id and token are cleared and the user is sent back to login. An
            // unreachable server or unparsable reply only shows the toast below.
            if (connection_ok && valid_session == false) {

                // The update has no where clause, so it clears the session columns in every row of
                // t_setting.
                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");

                // The page finishes and login opens. The "Fail:" toast below still shows, because
                // server_action_success is false on this path.
                finish();

                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }

            if (connection_ok == false) {

                // The text appends the server base URL to the failure message.
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }

            if(server_action_success == true)
            {
                // server_message is set only for elements that are not "YES". With a single
                // successful element it is "", and the toast reads "Sent: ".
                Toast toast = Toast.makeText(getApplicationContext(), "Sent: " + server_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Fail: ", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }
        }
    }

    /**
     * Loads the document. doInBackground fills the header fields and item rows from the reply, and
     * onPostExecute puts them into the views and the list.
     */
    public class get_document_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist=new ArrayList<HashMap<String, String>>();
        HashMap<String,String> map = new HashMap<String, String>();

        boolean connection_ok = false;
        boolean valid_session = false;
        /**
         * True once any header element or item element parses completely.
         */
        boolean server_info_success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(document_page.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;

        }

        protected Void doInBackground(String... params) {

            String cloud_link  = "";

            cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/get_document.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&id=" + Uri.encode(this_document_id) ;

            try {

                Log.d("GetDocument", "Start");

                URL url = new URL(cloud_link);

                // the query string carries the session token, so only the path is logged
                Log.d("GetDocument", "Connect: " + url.getPath());

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                //open the connection. set any parameters you want to set.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                //get the InputStream, which will take you over the wire
                InputStream is = conn.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String jsonString ="";

                Log.d("GetDocument", "Connected");

                String line;

                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                jsonString=sb.toString();

                conn.disconnect();
                is.close();
                sb.delete(0, sb.length());

                Log.d("GetDocument", "Content Return: " + jsonString);

                JSONObject jObject = new JSONObject(jsonString);

                // Stored as soon as the reply parses, whatever the session result or the errors in
                // later arrays.
                jObject_Print_Info = jObject;

                JSONArray jArray_content_session = jObject.getJSONArray("session");
                for (int j=0;j<jArray_content_session.length();j++)
                {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(j));

                    //now get one JSON object from the JSON array using our counter variable j
                    try {

                        JSONObject oneObject = jArray_content_session.getJSONObject(j);

                        if(oneObject.getString("status").equals("YES"))
                        {
                            valid_session = true;
                        }

                        connection_ok = true;

                    }
                    catch(JSONException e){

                        Log.d("GetDocument", "JSON Error" + e);

                    }
                }

                // A missing "document_header" key throws here and skips the item parse entirely.
                JSONArray jArray_content_document = jObject.getJSONArray("document_header");
                for (int j=0;j<jArray_content_document.length();j++)
                {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(j));

                    try {

                        JSONObject oneObject = jArray_content_document.getJSONObject(j);

                        // Each element overwrites these fields, so the last element wins. An
                        // element missing a later key throws partway, leaving the fields read
                        // before it already written.
                        header_doc_no = oneObject.getString("doc_no");
                        header_date = oneObject.getString("date");
                        header_amount = oneObject.getString("amount");
                        header_status = oneObject.getString("status");
                        header_user_id = oneObject.getString("user_id");

                        server_info_success = true;

                    }
                    catch(JSONException e){

                        Log.d("GetDocument", "JSON Error" + e);

                    }
                }

                // A missing "document_item" key throws after the header fields were set. In that
                // case the header still shows, because server_info_success is already true.
                JSONArray jArray_content_item = jObject.getJSONArray("document_item");
                for (int j=0;j<jArray_content_item.length();j++)
                {
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(j));

                    try {

                        JSONObject oneObject = jArray_content_item.getJSONObject(j);

                        // Each row gets a fresh map so the rows do not share entries. An element
                        // missing any of the five keys throws before it is added, so that row is
                        // dropped.
                        map = new HashMap<String, String>();
                        map.put("type",oneObject.getString("type"));
                        map.put("status",oneObject.getString("status"));
                        map.put("code",oneObject.getString("code"));
                        map.put("name",oneObject.getString("name"));
                        map.put("id",oneObject.getString("id"));

                        mylist.add(map);

                        server_info_success = true;

                    }
                    catch(JSONException e){

                        Log.d("GetDocument", "JSON Error" + e);

                    }
                }

            } catch (MalformedURLException e) {

                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();

            }
            catch(ProtocolException e) {

                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();

            }
            catch (IOException e) {

                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();

            }

            catch(Exception e) {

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

        protected void onPostExecute(Void v) {
            pDialog.dismiss();

            // Same rule as the send task: when the server answered without a "YES" session entry,
            // the saved session is wiped and the login screen is opened.
            if (connection_ok && valid_session == false) {

                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");

                finish();

                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }

            if (connection_ok == false) {

                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }

            // True if any header or item parsed. When only items parsed, the header views show "".
            if(server_info_success == true)
            {
                textView_doc_no.setText(header_doc_no);
                textView_date.setText(header_date);
                textView_amount.setText(header_amount);

                // Binds the row keys id, code, name and status to the row_item views in that
                // order. The "type" value is stored in the map but not shown.
                SimpleAdapter itemListAdapter = new SimpleAdapter(document_page.this, mylist, R.layout.row_item,
                        new String[] {"id", "code", "name" , "status"}, new int[] {R.id.textView_id,R.id.textView_code ,R.id.textView_name ,R.id.textView_status});
                listview_main.setAdapter(itemListAdapter);

            }
            else
            {
                // This failure toast gives no detail from the server. It also appears together
                // with the connect-failure toast when no reply could be read.
                Toast toast = Toast.makeText(getApplicationContext(), "Fail: ", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }
        }
    }

}
