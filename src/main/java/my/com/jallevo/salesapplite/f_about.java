/*
 * Checks whether the cloud server can be reached each time this fragment's view is created.
 * onCreateView copies the user's name, id and token from the first row of the local t_setting
 * table in app_db, then starts ping_async. That task shows a spinner that cannot be cancelled and
 * sends the id and token to the server's ping endpoint on a background thread. It sets
 * connection_ok when any entry of the reply's "ping" array has status SUCCESS. Back on the UI
 * thread it closes the spinner, and if the check failed it shows a centered toast naming the
 * server.
 */
package my.com.jallevo.salesapplite;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

public class f_about extends androidx.fragment.app.Fragment {


    SQLiteDatabase myDB;
    /**
     * These three fields are copies of the first t_setting row, taken once per created view; they
     * keep their "" defaults when the table has no rows.
     */
    String current_user_name = "";
    String current_user_id = "";
    String current_token = "";
    public f_about() {




    }
    public static Fragment newInstance(Context context) {
        f_about f = new f_about();




        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_about,null);

        // openOrCreateDatabase creates an empty app_db if none exists, but the query below needs
        // t_setting to exist already, or rawQuery throws.
        myDB = getActivity().openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);
        Cursor cursor_active = myDB.rawQuery("select * from t_setting ", null);
        if ((cursor_active != null) && (cursor_active.moveToFirst())) {
            // getString returns null for a NULL column and String.valueOf turns that into the text
            // "null", so a NULL set_token is sent as t=null.
            current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_name")));
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));

        }
        cursor_active.close();

        // The task reads the fields copied above, not the database, so closing myDB in
        // onDestroyView does not affect a ping that is still running.
        new ping_async().execute();

        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myDB.close();
    }


    /**
     * Inner, non-static class: it reads the fragment's fields and calls its getString, so it
     * depends on the fragment still being attached.
     */
    public class ping_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible to the UI thread.
         */
        boolean connection_ok = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getActivity().getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            // Back cannot close the spinner, so onPostExecute is the only place it is dismissed.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();


            connection_ok = false;


        }

        @Override
        protected Void doInBackground(String... params) {
            // Queued behind another task, this one can start after a rotation took the fragment
            // away, when getString would throw.
            if (!isAdded()) {
                return null;
            }
            // Uri.encode escapes reserved characters, so an id such as "a&b" is sent as u=a%26b
            // instead of starting a new parameter.
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/ping.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token);
            try {
                Log.d("GetDocument", "Start");
                try {
                    // Logs the endpoint without the query string, which keeps the id and token out
                    // of this line.
                    Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/ping.php");
                    URL url = new URL(cloud_link);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Opening the connection and each read are limited, so a stalled response
                    // cannot keep the dialog showing.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);

                    // For an HTTP error status such as 404 or 500, getInputStream throws an
                    // IOException, which is handled below, and connection_ok stays false.
                    InputStream is = connection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    Log.d("GetDocument", "Connected");
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Read Server Response
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so a reply split over several lines is
                        // joined into one string before parsing.
                        sb.append(line);

                    }
                    String json_string = sb.toString();
                    connection.disconnect();
                    is.close();
                    sb.delete(0, sb.length());
                    Log.d("GetDocument", "Content Return: " + json_string);
                    // try parse the string to a JSON object
                    try {
                        // Extract JSON array from the response
                        JSONObject jObject = new JSONObject(json_string);
                        // A reply without a "ping" array throws here and lands in the catch below,
                        // leaving connection_ok false. For example,
                        // {"ping":[{"status":"FAIL"},{"status":"SUCCESS"}]} sets it true because
                        // one SUCCESS entry is enough; the match is case-sensitive.
                        JSONArray jArray_content_document = jObject.getJSONArray("ping");
                        for (int p = 0; p < jArray_content_document.length(); p++) {
                            Log.d("GetDocument", "Processing Object: " + String.valueOf(p));
                            try {

                                JSONObject oneObject = jArray_content_document.getJSONObject(p);
                                Log.d("GetDocument", "Status: " + oneObject.getString("status"));
                                if (oneObject.getString("status").equals("SUCCESS")){
                                    connection_ok = true;

                                }



                            } catch (JSONException e) {
                                // Log the malformed entry and continue with the next one
                                Log.d("GetDocument", "JSON Error" + e);
                            }
                        }



                    } catch (Exception e) {
                        Log.e("GetDocument", "Exception ", e);
                        e.printStackTrace();
                    }

                } catch (MalformedURLException e) {
                    // MalformedURLException and ProtocolException extend IOException, so they must
                    // be caught before it; a connect or read timeout arrives as an IOException.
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
        protected void onPostExecute(Void args) {
            // Left or rotated while the ping ran: getString would throw on the detached fragment.
            // The dialog is closed here unless it went with the old activity's window.
            if (!isAdded()) {
                if (pDialog.getWindow().getDecorView().isAttachedToWindow()) {
                    pDialog.dismiss();
                }
                return;
            }
            pDialog.dismiss();
            // Every failure path ends here: no connection, an HTTP error, unparseable JSON, or no
            // SUCCESS entry.
            if (connection_ok == false) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }







        }
    }

}
