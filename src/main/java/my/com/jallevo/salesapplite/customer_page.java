/*
 * Shows one customer's details and opens that customer's purchase, product purchase, treatment
 * use, edit and card screens. onCreate reads the stored user id and token from the local app_db
 * t_setting table and takes the customer id, code and name from the launching intent. It hands
 * those three values to each screen it starts. get_account_async sends user id, token and customer
 * id to the cloud server on a background thread and stores the reply in the shared user_* fields;
 * onPostExecute then copies them into the text views on the UI thread. If the server rejects the
 * session, the stored login is cleared and the login screen opens.
 */
package my.com.jallevo.salesapplite;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class customer_page extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; onPostExecute also writes to it when the server
     * rejects the session.
     */
    SQLiteDatabase myDB;
    EditText userIDTextInputEditText, passwordTextInputEditText;
    Button btn_continue, button_purchase_item, button_purchase_item_product, button_completed_treatment;

    TextView tv_user_name ;
    TextView tv_user_code ;
    TextView tv_user_email ;
    TextView tv_user_phone ;
    TextView tv_user_address ;

    /**
     * Filled from the first t_setting row in onCreate and sent in the request query string; they
     * stay empty when the table has no rows.
     */
    String current_user_id = "";
    String current_token = "";

    /**
     * Written by doInBackground from the server reply and read by onPostExecute; AsyncTask runs
     * onPostExecute after doInBackground returns, so the reads see the written values.
     */
    String user_name = "";
    String user_code = "";
    String user_email = "";
    String user_phone = "";
    String user_address = "";

    /**
     * Identify the shown customer: taken from the intent extras "id", "code" and "name" and passed
     * on under the same keys to every screen started here.
     */
    String this_customer_id = "";
    String this_customer_name = "";
    String this_customer_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_page);

        Toolbar mToolbar;
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Customer Info");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("test","test");
                finish();
            }
        });

        Log.d("test","test");

        myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);


        // Only the first row is used: moveToFirst followed by break means the loop body runs at
        // most once.
        Cursor cursor_active = myDB.rawQuery("select * from t_setting     ", null);

        while (cursor_active != null && cursor_active.moveToFirst()) {
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
            break;
        }

        cursor_active.close();

        // Without extras the customer fields stay empty strings, so the request then sends an
        // empty id.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            this_customer_id = extras.getString("id");
            this_customer_code = extras.getString("code");
            this_customer_name = extras.getString("name");
        }

        // These values reach the text views only if the server reply succeeds; until then the
        // views keep the text the layout gives them.
        user_name = this_customer_name;
        user_code = this_customer_code;
        user_email = "";
        user_phone = "";
        user_address = "";

        tv_user_name = findViewById(R.id.textView_full_name);
        tv_user_code = findViewById(R.id.textView_code);
        tv_user_email = findViewById(R.id.textView_email);
        tv_user_phone = findViewById(R.id.textView_phone);
        tv_user_address = findViewById(R.id.textView_address);

        // All three buttons forward the same id, code and name extras; only the target screen
        // differs.
        button_purchase_item = findViewById(R.id.button_purchase_item);
        button_purchase_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(customer_page.this, customer_purchase.class);
                i.putExtra("id",this_customer_id);
                i.putExtra("code",this_customer_code);
                i.putExtra("name",this_customer_name);
                startActivity(i);
            }
        });

        button_purchase_item_product = findViewById(R.id.button_purchase_item_product);
        button_purchase_item_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(customer_page.this, customer_purchase_product.class);
                i.putExtra("id",this_customer_id);
                i.putExtra("code",this_customer_code);
                i.putExtra("name",this_customer_name);
                startActivity(i);
            }
        });

        button_completed_treatment = findViewById(R.id.button_completed_treatment);
        button_completed_treatment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(customer_page.this, customer_use.class);
                i.putExtra("id",this_customer_id);
                i.putExtra("code",this_customer_code);
                i.putExtra("name",this_customer_name);
                startActivity(i);
            }
        });

        new get_account_async().execute();

    }


    @Override
    protected void onDestroy()
    {
        myDB.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android also calls onResume right after onCreate, so on first start this task runs in
        // addition to the one started there. On later resumes it fetches the details again.
        new get_account_async().execute();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_page_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Both items forward the same three extras as the buttons; any other item goes to the
            // superclass.
            case R.id.edit:
                Intent i_form = new Intent(this, customer_form.class);
                i_form.putExtra("id",this_customer_id);
                i_form.putExtra("code",this_customer_code);
                i_form.putExtra("name",this_customer_name);
                startActivity(i_form);
                return true;
            case R.id.view_card:
                Intent i_card = new Intent(this, customer_card.class);
                i_card.putExtra("id",this_customer_id);
                i_card.putExtra("code",this_customer_code);
                i_card.putExtra("name",this_customer_name);
                startActivity(i_card);


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An AsyncTask instance runs only once, so each load creates a new one and every flag starts
     * false. The three flags carry the outcome from the background thread to onPostExecute.
     */
    public class get_account_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable spinner blocks the screen until onPostExecute dismisses it.
            pDialog = new ProgressDialog(customer_page.this);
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
            InputStream is;
            // Uri.encode escapes each value, so a customer id of "A 1" is sent as id=A%201. No
            // slash is added between the server URL resource and the path.
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/get_customer_page.php"
                    + "?u=" + Uri.encode(current_user_id)
                    + "&t=" + Uri.encode(current_token)
                    + "&id=" + Uri.encode(this_customer_id);

            // The outer catch takes anything the inner catches let through, so the method still
            // returns null and onPostExecute still runs.
            try {


                Log.d("GetDocument", "Start");
                try {
                    // the query string carries the session token, so it is left out of the log
                    Log.d("GetDocument", "Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/get_customer_page.php");

                    URL url = new URL(cloud_link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // 5000 ms to open the connection and 10000 ms for each read of the response.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);

                    is = connection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    Log.d("GetDocument", "Connected");
                    String line;
                    StringBuilder sb = new StringBuilder();

                    // readLine strips line breaks, so a multi-line reply is joined into one
                    // string; JSON allows line breaks only as whitespace, so parsing is
                    // unaffected.
                    while ((line = br.readLine()) != null) {

                        sb.append(line);

                    }

                    String json_string = sb.toString();
                    connection.disconnect();
                    is.close();
                    sb.delete(0, sb.length());
                    Log.d("GetDocument", "Content Return: " + json_string);


                    // A reply that is not a JSON object, or that lacks "session", throws here or
                    // on the next call and lands in the generic catch with every flag still false;
                    // onPostExecute then treats it as a failed connection.
                    JSONObject jObject = new JSONObject(json_string);


                    // Any parsed session item sets connection_ok, whatever its status, and an
                    // empty array leaves it false. The status test is case-sensitive, so "yes"
                    // counts as a rejected session.
                    JSONArray jArray_content_session = jObject.getJSONArray("session");
                    for (int i = 0; i < jArray_content_session.length(); i++) {
                        Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                        try {
                            JSONObject oneObject = jArray_content_session.getJSONObject(i);

                            if (oneObject.getString("status").equals("YES")){
                                valid_session = true;
                            }

                            connection_ok = true;



                            } catch (JSONException e) {
                                Log.d("GetDocument", "JSON Error" + e);
                            }

                        }

                    // If "account_info" is missing, the session result already stands. Each item
                    // overwrites the user fields, so the last item wins. An item that lacks a key
                    // keeps the fields written before that key, but it does not set
                    // server_info_success.
                    JSONArray jArray_content_document = jObject.getJSONArray("account_info");
                    for (int i = 0; i < jArray_content_document.length(); i++) {
                        Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                        try {
                            JSONObject oneObject = jArray_content_document.getJSONObject(i);

                            user_name = oneObject.getString("name");
                            user_code = oneObject.getString("code");
                            user_email = oneObject.getString("email");
                            user_phone = oneObject.getString("phone");
                            user_address = oneObject.getString("address");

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

                Log.d("GetDocument", "Done");
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }





            return null;
        }

        protected void onPostExecute(Void args) {
            // The dialog is dismissed first so that it does not stay over the login screen or the
            // toast.
            pDialog.dismiss();

            // Only a session item that the server answered with a status other than "YES" clears
            // the stored login and opens the login screen; a failed connection, a missing
            // "session" array or a parse error keeps it. Execution then continues into the checks
            // below.
            if(connection_ok && !valid_session){

                // There is no where clause, so the credentials are cleared in every t_setting row.
                myDB.execSQL("update t_setting " +
                        "  set  set_user_name = ''," +
                        "  set_user_id = ''," +
                        "  set_token = ''" +
                        " ;");

                // This page is finished before login opens, so back from the login screen does not
                // return to it.
                finish();
                final Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }

            // The message ends with the server URL resource, e.g. the fail text followed by a
            // space and the base URL.
            if(!connection_ok){

                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect)+ " " +
                        getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }


            // The views change only when at least one account_info item parsed fully; otherwise
            // they keep their earlier text, such as the data from a previous load on resume.
            if(server_info_success){

                tv_user_name.setText(user_name);
                tv_user_code.setText(user_code);
                tv_user_email.setText(user_email);
                tv_user_phone.setText(user_phone);
                tv_user_address.setText(user_address);
            }

        }
    }


}
