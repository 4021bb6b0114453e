/*
 * Shows the server's customer list, filtered by a submitted search, and opens either a customer's
 * page or a new-customer form. onCreateView copies the user id and token from the first t_setting
 * row. It then sends row clicks to customer_page, search submits to display_list and the floating
 * button to customer_form, and loads the list; onResume loads it again. Each load runs
 * get_list_async, which shows a spinner that cannot be cancelled and sends the id, token and
 * search_string to the list endpoint. It turns the reply's "list" array into maps for a
 * SimpleAdapter, and its "session" array decides whether the host MainActivity is told to kick_out
 * the user.
 */
package my.com.jallevo.salesapplite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

public class f_customer extends androidx.fragment.app.Fragment {

    ListView listview_main;
    SQLiteDatabase myDB;
    SearchView searchView;
    String current_user_name = "";
    String current_user_id = "";
    String current_token = "";
    /**
     * This search text is sent with every load; only a submitted query sets it, and it is reset to
     * "" when the view is created.
     */
    String search_string = "";
    public f_customer() {




    }
    public static Fragment newInstance(Context context) {
        f_customer f = new f_customer();




        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_customer,null);
        myDB = getActivity().openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);
        // Only the first row of t_setting is read; with no rows the fields keep their "" defaults
        // and the request goes out with empty u and t values.
        Cursor cursor_active = myDB.rawQuery("select * from t_setting ", null);
        if ((cursor_active != null) && (cursor_active.moveToFirst())) {
            current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_name")));
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            // A NULL column comes back as null, which String.valueOf turns into the text "null"
            // that is then sent.
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));

        }
        cursor_active.close();
        listview_main = view.findViewById(R.id.listview_main);
        searchView = view.findViewById(R.id.searchview_main);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The row's TextViews hold the id, code and name that the SimpleAdapter in
                // onPostExecute bound from the list map, so reading them back recovers that
                // customer.
                TextView textView_id = view.findViewById(R.id.textView_id);
                TextView textView_code = view.findViewById(R.id.textView_code);
                TextView textView_name = view.findViewById(R.id.textView_name);



                // customer_page receives all three values as String extras under the keys id, code
                // and name.
                Intent i = new Intent(getContext(), customer_page.class);
                i.putExtra("id", textView_id.getText().toString());
                i.putExtra("code", textView_code.getText().toString());
                i.putExtra("name", textView_name.getText().toString());

                startActivity(i);







            }
        };
        listview_main.setOnItemClickListener(itemClickListener);


        // Each new view starts unfiltered, even when this fragment instance kept a search_string
        // from an earlier view.
        search_string = "";
        // This load and the one in onResume both run when the fragment first appears; AsyncTask's
        // serial executor runs them one after the other.
        display_list(search_string);




        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search_string = s;
                display_list(search_string);
                // Returning false also lets the SearchView carry out its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone never reloads the list; only a submitted query changes
                // search_string.
                return false;
            }
        });


        FloatingActionButton myFab = view.findViewById(R.id.fab_add_new);
        myFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getContext(), customer_form.class);
                // The new-customer screen is opened without extras; when it closes, onResume
                // reloads the list.
                startActivity(i);
            }
        });




        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myDB.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads with the current search_string each time the fragment resumes, so a customer
        // added in customer_form appears on return.
        new get_list_async().execute();


    }

    // The task reads the search text from the search_string field
    public void display_list(String search)
    {          new get_list_async().execute();
    }

    public class get_list_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        /**
         * Each load creates a new task, and an AsyncTask instance can execute only once, so
         * mylist, connection_ok and valid_session start empty or false for every load.
         */
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getActivity().getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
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
            // Uri.encode escapes the search text, so "ali & co" is sent as search=ali%20%26%20co
            // and cannot add another parameter.
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/get_customer_list.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) +"&search=" + Uri.encode(search_string);
            try {
                Log.d("GetDocument", "Start");
                try {
                    Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/get_customer_list.php");
                    URL url = new URL(cloud_link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    // An HTTP error status makes getInputStream throw an IOException, handled
                    // below, so both flags stay false and only the failure toast shows.
                    InputStream is = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    Log.d("GetDocument", "Connected");
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Read Server Response
                    while ((line = br.readLine()) != null) {
                        sb.append(line);

                    }
                    String json_string = sb.toString();
                    connection.disconnect();
                    is.close();
                    sb.delete(0, sb.length());
                    Log.d("GetDocument", "Content Return: " + json_string);
                    // try parse the string to a JSON object
                    try {
                        JSONObject jObject = new JSONObject(json_string);
                        // Without a "session" array this throws into the catch below, so
                        // connection_ok stays false and the list is not read.
                        JSONArray jArray_content_session = jObject.getJSONArray("session");

                        for (int p = 0; p < jArray_content_session.length(); p++) {
                            Log.d("GetDocument", "Processing Object: " + String.valueOf(p));
                            try {
                                JSONObject oneObject = jArray_content_session.getJSONObject(p);

                                // Any entry with status YES validates the session; the comparison
                                // is case-sensitive.
                                if (oneObject.getString("status").equals("YES"))
                                {
                                    valid_session = true;
                                }

                                // Set only after an entry's status was read, so an empty "session"
                                // array, or entries without a status, count as no answer. For
                                // example, {"session":[{"status":"NO"}],"list":[]} gives
                                // connection_ok true and valid_session false, which leads to
                                // kick_out.
                                connection_ok=true;

                            } catch (JSONException e) {
                                // Log the malformed entry and continue with the next one
                                Log.d("GetDocument", "JSON Error" + e);
                            }
                        }


                        // Extract JSON array from the response

                        JSONArray jArray_content_document = jObject.getJSONArray("list");

                        // A missing "list" array throws into the catch below after the session
                        // flags are already set, leaving mylist empty.
                        for (int i = 0; i < jArray_content_document.length(); i++) {
                            Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                            try {
                                JSONObject oneObject = jArray_content_document.getJSONObject(i);

                                // Each row needs its own map; reusing one map would make every row
                                // show the last customer.
                                map = new HashMap<String, String>();

                                map.put("name", oneObject.getString("name"));
                                map.put("code", oneObject.getString("code"));
                                map.put("id", oneObject.getString("id"));
                                // An entry without name, code or id throws before this add and is
                                // skipped, so only complete rows are shown.
                                mylist.add(map);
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
            // Detached (kick_out, navigation or rotation) while the list loaded: getString would
            // throw. The dialog is closed here unless it went with the old activity's window.
            if (!isAdded()) {
                if (pDialog.getWindow().getDecorView().isAttachedToWindow()) {
                    pDialog.dismiss();
                }
                return;
            }
            pDialog.dismiss();

            // Only a server that answered that the session is invalid leads to kick_out, which
            // runs before the failure message; a network error only shows the message.
            if (connection_ok && valid_session == false)
            {

                ((MainActivity)getActivity()).kick_out();

            }

            // Shown for any load without a readable session entry: no connection, an HTTP error,
            // bad JSON, or an empty session array.
            if (connection_ok == false) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // The key array and the view-id array pair up by position: id goes to textView_id,
            // code to textView_code and name to textView_name. The click listener reads those same
            // views, so both arrays must stay aligned.
            SimpleAdapter customerListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_customer, new String[]{"id", "code", "name"}, new int[]{R.id.textView_id, R.id.textView_code, R.id.textView_name});
            // Replacing the adapter drops the previous rows, so a failed or empty load leaves the
            // list blank.
            listview_main.setAdapter(customerListAdapter);
        }
    }

}
