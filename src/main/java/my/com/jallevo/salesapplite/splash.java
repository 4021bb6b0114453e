/*
 * Sets up the local settings database, starts a background ping to the cloud server and opens the
 * login screen after a fixed delay. onCreate creates or updates the t_setting table so it has its
 * columns and at least one row, then starts ping_async and schedules the switch to login.
 * ping_async shows a spinner while it calls the server's ping endpoint, records whether any reply
 * entry reported success, and shows a toast if none did. The login screen opens after the delay
 * whatever the ping result, and onDestroy closes the ping dialog when the splash goes away.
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
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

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

public class splash extends Activity{
    /**
     * Delay in milliseconds before the login screen replaces the splash.
     */
    private static int SPLASH_TIME_OUT = 3000;
    SQLiteDatabase myDB;

    String current_user_id = "";
    String current_token = "";
    ping_async ping_task;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);


        myDB = this.openOrCreateDatabase("app_db", MODE_PRIVATE, null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_setting ( set_id INTEGER  PRIMARY KEY ASC, set_user_name VARCHAR default '',  set_user_id VARCHAR default '',  set_token VARCHAR default '',  set_fcm_token VARCHAR default '',  set_login_datetime VARCHAR default '' );");

        // CREATE TABLE IF NOT EXISTS leaves a table that already exists unchanged, so columns
        // missing from an older table are added here. This must run after the create step, which
        // guarantees the table exists.
        if (isFieldExist(myDB, "t_setting", "set_login_datetime") == false) {
            myDB.execSQL("ALTER TABLE t_setting   ADD set_login_datetime VARCHAR default '' ; ");
        }

        if (isFieldExist(myDB, "t_setting", "set_fcm_token") == false) {
            myDB.execSQL("ALTER TABLE t_setting   ADD set_fcm_token VARCHAR default '' ; ");
        }


        String Query = "Select * from t_setting ; ";
        Cursor cursor = myDB.rawQuery(Query, null);
        // Guarantees t_setting holds at least one row, so later reads can treat the settings as a
        // single existing record. The cursor is closed on both branches.
        if(cursor.getCount() <= 0 ){
            cursor.close();
            myDB.execSQL("INSERT INTO t_setting ( set_user_name,  set_user_id,  set_token )  VALUES  ('', '', ''  );");
        } else {
            cursor.close();
        }

        ping_task = new ping_async();
        ping_task.execute();

        // The handler posts to the main thread, so after 3000 ms the login activity starts even if
        // the ping has not finished. finish() removes the splash, so going back from login does
        // not return here.
        new Handler().postDelayed(new Runnable() {

            // Open the login screen once the splash delay has passed

            @Override
            public void run() {

                Intent act_login = new Intent(splash.this, login.class);
                startActivity(act_login);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The splash closes after SPLASH_TIME_OUT even while the ping still runs: its dialog closes
     * with it, and the ping's failure toast still shows later.
     */
    @Override
    protected void onDestroy() {
        ping_task.pDialog.dismiss();
        super.onDestroy();
    }


    /**
     * Reports whether a column exists by reading the column names of a select on the table. The
     * names come back even when the table has no rows, and getColumnIndex gives -1 for a missing
     * name.
     */
    public boolean  isFieldExist(SQLiteDatabase dbName, String tableName, String fieldName){
        boolean  isExist = true;
        Cursor res = dbName.rawQuery("select * from "+tableName+"; ", null);
        int result = res.getColumnIndex(fieldName);
        res.close();
        if(result == -1) {
            isExist = false;

        }
        return isExist;
    }


    /**
     * Runs as an AsyncTask: onPreExecute and onPostExecute run on the UI thread around
     * doInBackground, which does the network call on a worker thread. connection_ok is written in
     * the background step and read only after it ends.
     */
    public class ping_async extends AsyncTask<String, Integer, Void> {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        ProgressDialog pDialog;
        /**
         * Becomes true only when the reply contains a success status; every failure path leaves it
         * false.
         */
        boolean connection_ok = false;

        @Override

        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(splash.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            // Reset before each run so that a result from an earlier execution is never carried
            // over.
            connection_ok = false;
        }


        @Override
        protected Void doInBackground(String... strings) {



            // Uri.encode percent-encodes the user id and token, so characters such as & or spaces
            // cannot break the query string.
            String cloud_link =  getString(R.string.system_cloud_server_url) +"apiv1/ping.php?u="+ Uri.encode(current_user_id)+"&t="+ Uri.encode(current_token) ;

            try {

                Log.d("GetDocument", "Start");


                try {
                    // The query string carries the user token, so only the endpoint is logged
                    Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/ping.php");

                    URL url = new URL(cloud_link);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // The connect step is limited to 5000 ms and each read of the response to
                    // 10000 ms.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);

                    InputStream in = urlConnection.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));


                    String line="";
                    Log.d("GetDocument", "Connected" );

                    StringBuilder sb = new StringBuilder();
                    // readLine drops line breaks, so the reply is joined into one string with
                    // none; the JSON parser does not need them.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line );
                    }

                    String json_string = sb.toString();
                    urlConnection.disconnect();
                    in.close();
                    sb.delete(0, sb.length());
                    Log.d("GetDocument", "Content Return: "+ json_string);



                    JSONObject jObject = new JSONObject(json_string);
                    // A reply without a "ping" array throws JSONException, which the outer catch
                    // at 216 handles, so connection_ok stays false.
                    JSONArray jArray_content_document = jObject.getJSONArray("ping");


                    // Any single entry with status SUCCESS is enough. For example,
                    // {"ping":[{"status":"FAIL"},{"status":"SUCCESS"}]} loops twice and ends with
                    // connection_ok true.
                    for (int j = 0; j < jArray_content_document.length(); j++) {

                        Log.d("GetDocument", "Processing Object: " + String.valueOf(j) );

                        JSONObject json_data;
                        try {
                            json_data = jArray_content_document.getJSONObject(j);

                            Log.d("GetDocument", "Status: " + json_data.getString("status"));

                            if(json_data.getString("status").equals("SUCCESS"))
                            {
                                connection_ok = true;
                            }

                        } catch (JSONException e) {

                            Log.d("GetDocument", "JSON Error"+  e);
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
                Log.d("GetDocument", "Done");
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closes the dialog opened in onPreExecute before any message is shown.
            pDialog.dismiss();
            if(!connection_ok){

                // The application context is used so the toast can still show after the splash
                // activity has finished. The message includes the server URL so the user can see
                // which server failed.
                Toast toast= Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect)+ " " + getString(R.string.system_cloud_server_url),  Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }

        }
    }


}
