/*
 * Main screen of the app after login. It loads the stored session from the local SQLite table
 * t_setting, sets up a navigation drawer whose items swap fragments into the content frame, and
 * starts two background HTTP requests to the configured cloud server. The ping task only reports
 * whether the server could be reached, using a toast. The token task sends the session token and
 * the push token, and when the server says the session is not valid it wipes the stored login and
 * moves to the login activity, as kick_out does when called. Both tasks read the current_ fields
 * that onCreate fills, and myDB is open from onCreate until onDestroy.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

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

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Handle to the private "app_db" database, usable from onCreate to onDestroy. kick_out and the
     * token task write through it.
     */
    SQLiteDatabase myDB;

    /**
     * Copied from the first row of t_setting in onCreate. They stay "" when the table has no rows,
     * and a NULL column becomes the text "null" through String.valueOf.
     */
    String current_user_name = "";
    String current_user_id   = "";
    String current_token     = "";
    String current_fcm_token = "";
    ActionBarDrawerToggle toggle;
    String current_fragment_tag;
    NavigationView navigationView;
    /**
     * Kept as fields so onDestroy can cancel both tasks and dismiss their dialogs. That step needs
     * onCreate to have reached the lines that create them.
     */
    ping_async ping_task;
    update_token_async update_token_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The query below needs t_setting to exist already, because this method does not create it
        // and rawQuery throws on a missing table.
        myDB = openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);

        // Only the first row is read, and any further rows are ignored.
        Cursor cursor_active = myDB.rawQuery("select * from t_setting     ", null);
        if ((cursor_active != null) && (cursor_active.moveToFirst())) {

                current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_name")));
                current_user_id   = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
                current_token   = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
                current_fcm_token   = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_fcm_token")));
        }

        cursor_active.close();






        // The button only shows a fixed Snackbar message.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header index 0 is the drawer header. Its email field shows the stored user name, so an
        // empty settings table leaves it blank.
        View header = navigationView.getHeaderView(0);

        TextView master_user_name = header.findViewById(R.id.master_user_name);
        TextView master_user_email = header.findViewById(R.id.master_user_email);
        master_user_name.setText("Welcome");
        master_user_email.setText(current_user_name);

        getIntent().getStringExtra("menuFragment");


        // The first screen is the home fragment under tag "F_HOME", and the bar is hidden to match
        // what the nav_home branch of onNavigationItemSelected does.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.flContent, new f_home() , "F_HOME");
        tx.commit();

        getSupportActionBar().hide();

        // AsyncTask.execute runs onPreExecute at once on this thread, so both dialogs appear now.
        // The background parts share the default serial executor, so the token request starts only
        // after the ping request finishes.
        ping_task = new ping_async();
        ping_task.execute();
        update_token_task = new update_token_async();
        update_token_task.execute();


    }

    /**
     * The tasks that onCreate started end with this activity: their dialogs close with its window,
     * and an activity made again after a rotation starts its own.
     */
    @Override
    protected void onDestroy() {
        ping_task.cancel(false);
        ping_task.pDialog.dismiss();
        update_token_task.cancel(false);
        update_token_task.pDialog.dismiss();
        myDB.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back only opens or closes the drawer, so pressing it never closes this activity. The
        // activity ends through calls to finish, such as the one in kick_out.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

           if (drawer.isDrawerOpen(GravityCompat.START)) {

               drawer.closeDrawer(GravityCompat.START);


           } else {
               drawer.openDrawer(GravityCompat.START);

           }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer id maps to a fragment class and a tag. Any id not listed falls to the final
        // else and opens f_about. The home screen hides the action bar, and every other screen
        // shows it with its own title.
        Fragment fragment = null;
        Class fragmentClass;
        String fragment_tag;



        if (id == R.id.nav_home) {
            fragmentClass = f_home.class;
            fragment_tag = "F_HOME";
            getSupportActionBar().hide();
        } else if (id == R.id.nav_customer) {
            fragmentClass = f_customer.class;
            fragment_tag = "F_CUSTOMER";
            getSupportActionBar().show();
            getSupportActionBar().setTitle(R.string.menu_customer);



        } else if (id == R.id.nav_report) {
            fragmentClass = f_report.class;
            fragment_tag = "F_REPORT";
            getSupportActionBar().show();
            getSupportActionBar().setTitle(R.string.menu_report);


        } else if (id == R.id.nav_report2) {
            fragmentClass = f_report2.class;
            fragment_tag = "F_REPORT2";
            getSupportActionBar().show();
            getSupportActionBar().setTitle(R.string.menu_report2);

        } else if (id == R.id.nav_setting) {


            fragmentClass = f_setting.class;
            fragment_tag = "F_SETTING";
            getSupportActionBar().show();
            getSupportActionBar().setTitle(R.string.menu_setting);
        } else {


            fragmentClass = f_about.class;
            fragment_tag = "F_ABOUT";
            getSupportActionBar().show();
            getSupportActionBar().setTitle(R.string.menu_about);
        }

        try {
            // newInstance needs a public no-argument constructor in the fragment class. A failure
            // is only printed to the log.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Records the tag of the last screen chosen from the drawer. The home screen placed in
        // onCreate does not set it.
        current_fragment_tag = fragment_tag;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace removes whatever fragment is in flContent, so one screen shows at a time, and
        // the tag lets the fragment manager find it by name.
        fragmentManager.beginTransaction().replace(R.id.flContent, fragment , fragment_tag).commit();

        // Close the navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Public so that other code holding this activity can open the drawer from the start edge.
     */
    public void openNaviDrawer(){

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);

    }

    public void kick_out(){

        // set the status to "" means user not login
        myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");

        // The update above has no WHERE clause, so every row of t_setting loses its user name, id
        // and token, while set_fcm_token is kept. The next onCreate therefore reads empty session
        // values.
        MainActivity.this.finish();
        Intent act_open_entry = new Intent(getApplicationContext(), login.class);
        startActivity(act_open_entry);
        Toast.makeText(MainActivity.this, "Kicked Out", Toast.LENGTH_LONG).show();


    }

    /**
     * Checks that the server answers and reports success. Its only result is connection_ok, which
     * decides in onPostExecute whether the failure toast is shown.
     */
    public class ping_async extends AsyncTask<String, Integer, Void> {
        boolean connection_ok = false;
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            // Reset before the request, so a run that throws early leaves it false.
            connection_ok = false;
        }




        @Override
        protected Void doInBackground(String... params) {




            // The server URL resource is joined directly to "apiv1/ping.php", so it must end with
            // a slash. Uri.encode escapes the id and token, so characters such as & or = cannot
            // break the query string.
            String cloud_link =  getString(R.string.system_cloud_server_url) + "apiv1/ping.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token);


            String json_string = "";
            try{
                Log.d("GetDocument","Start");

                try {

                    // the link carries the session token, so only the endpoint is logged
                    Log.d("GetDocument","Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/ping.php");
                    URL url = new URL(cloud_link);
                    HttpURLConnection connection =(HttpURLConnection)url.openConnection();
                    // The connect phase is limited to 5 seconds and each read to 10 seconds, so a
                    // server that accepts but never answers cannot keep the dialog open.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);

                    // getInputStream opens the connection. An HTTP error status makes it throw an
                    // IOException, which lands in the catch below with connection_ok still false.
                    InputStream is = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    Log.d("GetDocument","Connected");

                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    // readLine drops the line breaks, so the body is joined into one line, which
                    // does not affect JSON parsing.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    json_string = sb.toString();

                    connection.disconnect();
                    // The stream is closed after disconnect. The body has already been read fully
                    // into json_string.
                    is.close();

                    sb.delete(0,sb.length());


                    Log.d("GetDocument","Content Return: " + json_string);

                    // Expected shape: {"ping":[{"status":"SUCCESS"}]}. A body that is not JSON, or
                    // that lacks the "ping" array, throws a JSONException that the general catch
                    // below handles.
                    JSONObject jObject = new JSONObject(json_string);


                    // success part
                    JSONArray jArray_content_document = jObject.getJSONArray("ping");
                    // Any one element with status "SUCCESS" sets connection_ok, and an element
                    // without a status is logged and skipped. Example:
                    // [{"status":"FAIL"},{"status":"SUCCESS"}] gives true, and an empty array
                    // gives false.
                    for(int i = 0; i< jArray_content_document.length(); i++){
                        Log.d("GetDocument","Processing Object: " + String.valueOf(i));
                        try {

                            JSONObject json_data = jArray_content_document.getJSONObject(i);

                            Log.d("GetDocument","Status: " + json_data.getString("status"));

                            if( json_data.getString("status").equals("SUCCESS")){
                                connection_ok = true;
                            }


                        } catch (JSONException e) {
                            Log.d("GetDocument","JSON Error" + e);
                        } //catch

                    }//for json array


                }

                catch (MalformedURLException e){
                    Log.e("GetDocument","URL Malformed ",e);
                    e.printStackTrace();
                }
                catch (ProtocolException e) {
                    Log.e("GetDocument","Protocal Exception ",e);
                    e.printStackTrace();
                }
                catch (IOException e) {
                    Log.e("GetDocument","IO Exception ",e);
                    e.printStackTrace();
                }
                catch (Exception e) {
                    Log.e("GetDocument","Exception ",e);
                    e.printStackTrace();
                }

                Log.d("GetDocument","Done");



            }catch(Exception e){
                Log.e("GetDocument","Connection Fail: " ,e);
            }

            // Returns nothing, because the result travels in fields that onPostExecute reads on
            // the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {


            // The dialog was made non-cancelable in onPreExecute, so this dismiss, or onDestroy's,
            // is the only thing that closes it.
            pDialog.dismiss();



            // The toast names the server URL so the user sees which address failed. It also shows
            // when the server was reachable but no element reported SUCCESS.
            if (connection_ok == false) {

                Toast toast1 = Toast.makeText(getApplicationContext(),
                         getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url),
                        Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                toast1.show();



            }



        }//OnPostExecute
    }//cls async



    /**
     * Sends the stored user id, session token and push token to the server, then reads two arrays.
     * "session" decides whether the login is still valid, and "update_token" reports whether the
     * push token was saved.
     */
    public class update_token_async extends AsyncTask<String, Integer, Void> {
        boolean connection_ok = false;
        /**
         * These start false for each run, since each AsyncTask instance can run only once.
         * onPreExecute resets only connection_ok.
         */
        boolean valid_session = false;
        boolean token_update_ok = false;

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setTitle(R.string.dialog_loading);
            pDialog.setMessage(getString(R.string.dialog_please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            connection_ok = false;
        }


        @Override
        protected Void doInBackground(String... params) {


            // Same trailing-slash rule for the server URL as in the ping task, here with three
            // encoded parameters.
            String cloud_link =  getString(R.string.system_cloud_server_url) + "apiv1/update_fcm_token.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token) + "&fcm=" + Uri.encode(current_fcm_token);
            String json_string = "";
            try{

                Log.d("GetDocument","Start");

                try {

                    // the link carries the session and FCM tokens, so only the endpoint is logged
                    Log.d("GetDocument","Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/update_fcm_token.php");
                    URL url = new URL(cloud_link);
                    HttpURLConnection connection =(HttpURLConnection)url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);

                    InputStream is = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    Log.d("GetDocument","Connected");

                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    json_string = sb.toString();

                    connection.disconnect();
                    is.close();

                    sb.delete(0,sb.length());


                    Log.d("GetDocument","Content Return: " + json_string);

                    // Expected shape:
                    // {"session":[{"status":"YES"}],"update_token":[{"status":"SUCCESS"}]}.
                    // "session" is read first, so a missing "update_token" array still leaves the
                    // session results set. A missing "session" array throws before either loop
                    // runs.
                    JSONObject jObject = new JSONObject(json_string);

                    // valid session part
                    JSONArray jArray_content_session = jObject.getJSONArray("session");
                    // Here connection_ok means at least one session element had a readable status,
                    // not just that the HTTP call worked. Any element with "YES" marks the session
                    // valid, and an element without a status changes neither flag.
                    for(int i = 0; i< jArray_content_session.length(); i++){
                        Log.d("GetDocument","Processing Object: " + String.valueOf(i));
                        try {

                            JSONObject json_data = jArray_content_session.getJSONObject(i);

                            if( json_data.getString("status").equals("YES")){
                                valid_session = true;
                            }

                            connection_ok = true;

                        } catch (JSONException e) {
                            Log.d("GetDocument","JSON Error" + e);
                        } //catch

                    }//for json array yes no session


                    // success part
                    JSONArray jArray_content_document = jObject.getJSONArray("update_token");
                    // An element whose status is "SUCCESS" sets token_update_ok, and elements
                    // without a status are logged and skipped, as in the ping task.
                    for(int i = 0; i< jArray_content_document.length(); i++){
                        Log.d("GetDocument","Processing Object: " + String.valueOf(i));
                        try {

                            JSONObject json_data = jArray_content_document.getJSONObject(i);

                            Log.d("GetDocument","Status: " + json_data.getString("status"));

                            if( json_data.getString("status").equals("SUCCESS")){
                                token_update_ok = true;

                            }


                        } catch (JSONException e) {
                            Log.d("GetDocument","JSON Error" + e);
                        } //catch

                    }//for json array


                }

                catch (MalformedURLException e){
                    Log.e("GetDocument","URL Malformed ",e);
                    e.printStackTrace();
                }
                catch (ProtocolException e) {
                    Log.e("GetDocument","Protocal Exception ",e);
                    e.printStackTrace();
                }
                catch (IOException e) {
                    Log.e("GetDocument","IO Exception ",e);
                    e.printStackTrace();
                }
                catch (Exception e) {
                    Log.e("GetDocument","Exception ",e);
                    e.printStackTrace();
                }

                Log.d("GetDocument","Done");



            }catch(Exception e){
                Log.e("GetDocument","Connection Fail: " ,e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {


            // The dialog is closed before the result is acted on, so it is gone before finish runs
            // or the toast appears.
            pDialog.dismiss();

            // Only a server that answered with a "session" entry other than "YES" clears the
            // stored login and returns the user to the login screen. A failed connection,
            // unparsable JSON or a missing "session" array keeps the login and shows the toast.
            if (connection_ok && valid_session == false) {
                // set the status to "" means user not login
                myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");

                // This branch runs only when the server answered, so the connection toast below
                // does not show with it.
                MainActivity.this.finish();
                // Worked case: the body {"session":[{"status":"NO"}]} sets connection_ok to true
                // and valid_session to false, so this path clears the login. finish only schedules
                // the close, so the login activity still starts from here.
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);


            }


            // Worked case: {"session":[]} or an unreachable server leaves connection_ok false.
            // Only this toast shows, and the stored login stays as it was.
            if (connection_ok == false) {

                Toast toast1 = Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url),
                        Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                toast1.show();



            }



        }//OnPostExecute
    }//cls async





}
