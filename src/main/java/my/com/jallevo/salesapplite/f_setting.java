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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Fragment for Setting
public class f_setting extends Fragment {
    // Define Database variables
    SQLiteDatabase myDB = null;

    // Define variables
    String current_user_name = "", current_user_id = "", current_token = "";
    String user_password = "";

    // Define UI
    EditText et_password1, et_password2;
    Button button_save;

    public static Fragment newInstance(Context context) {
        f_setting f_setting = new f_setting();
        return f_setting;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        // Find layout
        View view = inflator.inflate(R.layout.f_setting,null);

        // Load APP Data
        myDB = getActivity().openOrCreateDatabase("app_db",
                Context.MODE_PRIVATE, null);

        // Get setting data
        Cursor cursor_active = myDB.rawQuery ("select * from t_setting ",null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_name")));
            current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
            current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));   }
        cursor_active.close();

        // Find password input fields
        et_password1 = view.findViewById(R.id.editText_password1);
        et_password2 = view.findViewById(R.id.editText_password2);

        // Set the button to save
        button_save = view.findViewById(R.id.button_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the data
                user_password = "";

                // Read the new password
                String str_password1 = et_password1.getText().toString();
                String str_password2 = et_password2.getText().toString();
                String error_msg = "";

                // Validate Password 1
                if (str_password1.equals("")) {
                    error_msg = error_msg + " New Password is empty. ";
                }// End if

                // Validate Password 2
                if (str_password2.equals("")) {
                    error_msg = error_msg + " Repeat New Password is empty. ";
                }// End if

                // Comparing Passwords
                if (!str_password2.equals(str_password1)) {
                    error_msg = error_msg + " Both Passwords not match. ";
                }// End if

                // Show Error
                if (error_msg.equals("")) {
                    // Ok
                    user_password = str_password1;

                    // Save password to cloud server
                    new save_new_password_async().execute();
                }else {
                    // Error
                    Toast toast = Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }// End if
            }// End public
        });

        return view;
    }// End Override

    // Destroy view
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myDB.close();
    }// End Override

    // Function to save password to cloud
    public class save_new_password_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_action_success = false;
        String server_message = "";

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Preparing the loading panel
            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getActivity().getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            connection_ok = false;
        }// End OverRide

        @Override
        protected Void doInBackground(String... args) {
            // Send to cloud

            // The credentials go in the POST body, so server and proxy logs do not hold them
            String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/save_password.php";
            String post_data = "u=" + Uri.encode(current_user_id)
                    + "&t=" + Uri.encode(current_token)
                    + "&pwd=" + Uri.encode(user_password);

            try {
                Log.d("GetDocument", "Start");

                //Start connection
                Log.d("GetDocument", "Connect: " + cloud_link);
                URL url = new URL(cloud_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(post_data.getBytes("UTF-8"));
                os.close();
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                // Successful Connection
                Log.d("GetDocument", "Connected");

                //Get reply from server
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }// End While

                //close connection
                connection.disconnect();
                is.close();

                // Get content
                String json_string = sb.toString();

                // Clear
                sb.delete(0, sb.length());

                // Display return
                Log.d("GetDocument", "Content Return: " + json_string);

                // Convert To Array Object
                JSONObject jObject = new JSONObject(json_string);

                JSONArray jArray_content_session = jObject.getJSONArray("session");

                // Looping around the array list and process it
                for (int i = 0; i < jArray_content_session.length(); i++) {
                    // Loop around each block
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        // Read the content and process it
                        JSONObject oneObject = jArray_content_session.getJSONObject(i);

                        if (oneObject.getString("status").equals("YES")) {
                            valid_session = true;
                        }// End if

                        connection_ok = true;
                    } catch (JSONException e) {
                        // Oops
                        Log.d("GetDocument", "JSON Error" + e);
                    }}/* END for */

                // Check return of password
                JSONArray jArray_content_document = jObject.getJSONArray("save_password");
                // Looping around the array list and process it
                for (int i = 0; i < jArray_content_document.length(); i++) {
                    // Loop around each block
                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                    try {
                        // Read the content and process it
                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                        if (oneObject.getString("status").equals("YES")) {
                            server_action_success = true;
                        } else {
                            server_action_success = false;
                            // Error Message
                            server_message = oneObject.getString("message");
                        }// End if

                    } catch (JSONException e) {
                        // Oops
                        Log.d("GetDocument", "JSON Error" + e);
                    }}/* END for */

            } catch (final MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();
            } catch (final ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (final IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();
            } catch (final Exception e) {
                Log.e("GetDocument", "Exception ", e);
                e.printStackTrace();
            }

            try {

                Log.d("GetDocument", "Done");


            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }

            return null;
        }// End Override doInBackground(String... args)

        @Override
        protected void onPostExecute(Void args) {
            // Detached while saving: getString would throw. The dialog is closed here unless it
            // went with the old activity's window.
            if (!isAdded()) {
                if (pDialog.getWindow().getDecorView().isAttachedToWindow()) {
                    pDialog.dismiss();
                }// End if
                return;
            }// End if

            // Dismiss the progress dialog
            pDialog.dismiss();

            // Kick out if session invalid
            if (connection_ok && valid_session == false) {
                ((MainActivity) getActivity()).kick_out();
            }// End if

            // Connection not ok, Show Error
            if (!connection_ok) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }// End if

            if (server_action_success) {
                Toast toast = Toast.makeText(getContext(), "Password Changed", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getContext(), "Fail: " + server_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }// End if

        }// End Override Post Execute
    }// END public class save_new_password_async

}// End Main
