/*
 * Shows the list of items a customer has used, fetched from a cloud API, and lets the user scan a
 * coupon QR code to record a new use. onCreate reads the stored user id and token from the local
 * SQLite table t_setting and the customer from the intent extras. It wires the toolbar, list taps
 * (which open coupon_view) and the scan button, then starts get_use_async. A scan result comes
 * back through onActivityResult, which runs add_use_async; that task reloads the list through
 * get_use_async only when the server reports success. Both tasks share myDB, the credentials and
 * the customer id, and both treat a returned session entry whose status is not YES as an expired
 * login.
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

// ============================================================
// customer_use Activity
// ============================================================

public class customer_use extends Activity
{
    // --- Variable Init ---------------
    SQLiteDatabase myDB ;
    /**
     * Filled from the first t_setting row and sent as the u and t query parameters on every API
     * call; they stay empty if the table has no rows.
     */
    String current_user_id = "";
    String current_token = "";
    /**
     * Taken from the "id" extra and sent as the id parameter of both API calls, so it scopes both
     * the list and the recorded use to this customer.
     */
    String this_customer_id = "";
    String this_customer_name = "";
    String this_customer_code = "";
    /**
     * Assigned in onActivityResult before add_use_async is started; that task's doInBackground
     * reads it when building its URL, so the value must be set before execute is called.
     */
    String scanned_code = "";
    /**
     * Filled by get_use_async.onPostExecute with a fresh adapter each time the list loads.
     */
    ListView listview_main;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.customer_use );

        // Open Database
        myDB = openOrCreateDatabase( "app_db", Context.MODE_PRIVATE, null);

        // Get Current User, and Session
        Cursor cursor_active = myDB.rawQuery( "select * from t_setting     " , null);
        if ( ( cursor_active != null ) )
        {
            if ( cursor_active.moveToFirst() )
            {
                // String.valueOf on a null column value yields the text "null", so a NULL in
                // set_user_id or set_token is sent to the server as that literal word rather than
                // as an empty string.
                current_user_id = String.valueOf( cursor_active.getString( cursor_active.getColumnIndex( "set_user_id" ) ));
                current_token = String.valueOf( cursor_active.getString( cursor_active.getColumnIndex( "set_token" ) ));
            }
        }
        cursor_active.close();

        // Get Opening Parameter
        Bundle extras = getIntent().getExtras();
        // Without extras the three customer fields keep their empty defaults, and the requests go
        // out with an empty id.
        if (extras != null) {
            this_customer_id = extras.getString("id");
            this_customer_code = extras.getString("code");
            this_customer_name = extras.getString("name");
        }

        // Prepare Toolbar
        Toolbar mToolbar = findViewById( R.id.toolbar );
        mToolbar.setTitle( "Used Item" );
        mToolbar.setNavigationIcon( R.drawable.ic_arrow_back_white_24dp );
        mToolbar.setTitleTextColor( Color.WHITE );
        mToolbar.setNavigationOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Close this screen
                finish();
            }
        });

        // Open Database
        myDB.close();
        // From here myDB stays open for the activity's life; both tasks' onPostExecute write
        // through it and onDestroy closes it.
        myDB = openOrCreateDatabase( "app_db", Context.MODE_PRIVATE, null);

        // Prepare Resultset ListView Adapter
        listview_main          = findViewById(R.id.listview_main);
        // The row's textView_id was filled by the SimpleAdapter from the map key "id", so the
        // value passed on is the id of the use entry returned by the server.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Get Value
                TextView textView_id = v.findViewById(R.id.textView_id);
                TextView textView_code = v.findViewById(R.id.textView_code);
                TextView textView_name = v.findViewById(R.id.textView_name);

                // Open Next View
                Intent act_open_entry = new Intent(customer_use.this, coupon_view.class );
                act_open_entry.putExtra("id", textView_id.getText().toString() );
                startActivity(act_open_entry);
            }
        };
        listview_main.setOnItemClickListener(itemClickListener);

        // Prepare Scan Button
        FloatingActionButton myFab = findViewById(R.id.fab_scan);
        // The scanner is opened for a result with request code 1; onActivityResult acts only on
        // that code, so the two numbers must stay equal.
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent act_open_entry = new Intent(customer_use.this, camera.class );
                act_open_entry.putExtra("TITLE", "Scan to Use" );
                act_open_entry.putExtra("MODE", "USE" );
                act_open_entry.putExtra("INSTRUCTION", "Please scan the Coupon QR Code" );
                startActivityForResult( act_open_entry, 1 );
            }
        });

        // Load the Data
        // The list loads once on open and again only after a successful add_use call.
        new get_use_async().execute();

    } // End Main

    @Override
    protected void onDestroy()
    {
        // Closes the connection opened in onCreate before the activity is torn down.
        myDB.close();
        super.onDestroy();
    }

    // Back Pressed
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    } // End Back Pressed

    // --- Activity Result ---------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Matches the request code 1 given when the scan button starts the camera screen.
        if(requestCode == 1)        // Return from the Barcode Reader / Specify the class
        {
            if(resultCode == Activity.RESULT_OK)    // What is the status from the other activity screen
            {
                // The camera screen returns the decoded text under the "scanned_code" extra; a
                // cancelled scan returns another result code and records nothing.
                scanned_code = data.getStringExtra( "scanned_code" );
                // Record the Use
                new add_use_async().execute();
            }
        }
    } // End Activity Result


    // ============================================================
    // AsyncTask : Add Customer Use
    // ============================================================
    public class add_use_async extends AsyncTask<String, Integer, Void>
    {
        // --- GUI ---------------
        ProgressDialog pDialog;

        // --- Variable Init ---------------
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String,String> map = new HashMap<String, String>();
        /**
         * Becomes true only once at least one session entry parses with a status field, so it
         * means the server answered in the expected shape, not merely that a socket opened.
         */
        boolean connection_ok = false;
        boolean valid_session = false;
        /**
         * True if any add_use entry has status YES; server_message keeps the message of the last
         * entry that was not YES.
         */
        boolean server_action_success = false;
        String server_message = "";

        /**
         * Runs on the UI thread before doInBackground; the non-cancelable dialog blocks input
         * until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Prepare Loading
            pDialog = new ProgressDialog( customer_use.this );
            pDialog.setTitle( R.string.dialog_loading );
            pDialog.setMessage( getString(R.string.dialog_please_wait) );
            pDialog.setIndeterminate(false);
            pDialog.setCancelable( false );
            pDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            pDialog.show();
            connection_ok = false;
        }

        /**
         * Builds a GET URL from the server base resource plus the endpoint path, passing each
         * value through Uri.encode; for example, a scanned code "A B&C" is sent as "A%20B%26C", so
         * its ampersand cannot split the query into a new parameter.
         */
        @Override
        protected Void doInBackground(String... params)
        {
            // Initiate
            String cloud_link = getString( R.string.system_cloud_server_url) + "apiv1/add_customer_use.php?u=" + Uri.encode( current_user_id ) + "&t=" + Uri.encode( current_token )
                    + "&id=" + Uri.encode( this_customer_id )
                    + "&code=" + Uri.encode( scanned_code )
                    ;

            // Try to get the network data
            try
            {
                Log.d( "GetDocument" , "Start" );

                // This is Get Type
                Log.d("GetDocument", "Connect: " + getString( R.string.system_cloud_server_url) + "apiv1/add_customer_use.php" );
                URL url = new URL( cloud_link );
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Opening the connection is limited to 5 seconds and each read of the response
                // to 10 seconds.
                connection.setConnectTimeout( 5000 );
                connection.setReadTimeout( 10000 );

                // Read the data from the Link
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d( "GetDocument" , "Connected" );

                // Read the response
                String content = "";
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line reply is joined into one
                // string; JSON parsing is unaffected because newlines between tokens are only
                // whitespace.
                while ( ( line = br.readLine() ) != null )
                {
                    sb.append(line);
                }
                content = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());
                String json_string = content;

                Log.d( "GetDocument" , "Content Return: " + json_string );

                // Try JSON Processing
                JSONObject jObject  = new JSONObject( json_string);

                // Process the Session Section
                JSONArray jArray_content_session = jObject.getJSONArray( "session" );
                for ( int i=0; i < jArray_content_session.length(); i++ )
                {
                    Log.d( "GetDocument" , "Processing Object: " + String.valueOf( i ) );
                    try
                    {
                        // Each entry has its own try, so a malformed entry is logged and skipped
                        // while the rest of the array is still read; connection_ok is set only
                        // when "status" was read without error.
                        JSONObject oneObject = jArray_content_session.getJSONObject( i );
                        // Check Status
                        if ( oneObject.getString( "status" ).equals( "YES" ) )
                        {
                            valid_session = true;
                        }
                        connection_ok = true;
                    }
                    catch (JSONException e)
                    {
                        Log.d( "GetDocument" , "JSON Error" + e );
                    }
                }

                // Process the Add Use Result
                JSONArray jArray_content_document = jObject.getJSONArray( "add_use" );
                for ( int i=0; i < jArray_content_document.length(); i++ )
                {
                    Log.d( "GetDocument" , "Processing Object: " + String.valueOf( i ) );
                    try
                    {
                        JSONObject oneObject = jArray_content_document.getJSONObject( i );
                        // Check Status
                        if ( oneObject.getString( "status" ).equals( "YES" ) )
                        {
                            server_action_success = true;
                        }
                        else
                        {
                            // getString throws when "message" is absent, leaving server_message at
                            // its previous value, which is empty for the first entry.
                            server_message = oneObject.getString( "message" );
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.d( "GetDocument" , "JSON Error" + e );
                    }
                }

            }
            catch (MalformedURLException e)
            {
                // MalformedURLException and ProtocolException are subclasses of IOException, so
                // they must be caught before it to get their own log lines.
                Log.e( "GetDocument" , "URL Malformed " ,e );
                e.printStackTrace();
            }
            catch (ProtocolException e)
            {
                Log.e( "GetDocument" , "Protocal Exception " ,e );
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.e( "GetDocument" , "IO Exception " ,e );
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.e( "GetDocument" , "Exception " ,e );
                e.printStackTrace();
            }
            // Return null to Post Execute
            try
            {
                Log.d( "GetDocument" , "Done" );
            }
            catch ( Exception e )
            {
                Log.e( "GetDocument" , "Connection Fail: " ,e );
            }
            // The task returns nothing; the outcome travels to onPostExecute only through the
            // fields set above.
            return null;
        } // End doIn Back Ground

        // Post Execute
        @Override
        protected void onPostExecute(Void result)
        {
            // Close Progress Box
            pDialog.dismiss();

            // Check for Valid User Session
            if ( connection_ok && !valid_session )
            {
                myDB.execSQL("update t_setting   " +
                        "set  set_user_name = '',  " +
                        "set_user_id = '',  " +
                        "set_token = '' " +
                        ";"
                );
                // Close this activity
                finish();
                // Open the New Activity Screen
                Intent act_open_entry = new Intent(getApplicationContext(), login.class );
                startActivity(act_open_entry);
            }

            // Show Error Msg if got error
            if ( !connection_ok )
            {
                // Shown when no session entry was parsed, which covers an unreachable server, a
                // timeout and a reply without the expected shape.
                Toast toast = Toast.makeText(getApplicationContext(), getString( R.string.dialog_fail_connect ) + " " + getString( R.string.system_cloud_server_url ), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // Load the Data
            if ( server_action_success )
            {
                // Reloads the list only after the server confirmed the use, so the new entry
                // appears without reopening the screen.
                new get_use_async().execute();
            }
            else
            {
                // Also reached when the connection failed, since server_action_success is then
                // false; that case shows both toasts, this one reading "Fail: " with an empty
                // message.
                Toast toast = Toast.makeText(getApplicationContext(), "Fail: " + server_message , Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        } // End Post Execute
    } // End - AsyncTask


    // ============================================================
    // AsyncTask : Load Use List
    // ============================================================
    public class get_use_async extends AsyncTask<String, Integer, Void>
    {
        // --- GUI ---------------
        ProgressDialog pDialog;

        // --- Variable Init ---------------
        ArrayList<HashMap<String, String>> mylist 	= new ArrayList<>();
        /**
         * Replaced with a new map for each parsed row, so every entry in mylist is its own object.
         */
        HashMap<String,String> map = new HashMap<String, String>();
        boolean connection_ok           = false;
        boolean valid_session			= false;
        boolean server_info_success 				= false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Prepare Loading
            pDialog = new ProgressDialog( customer_use.this );
            pDialog.setTitle( R.string.dialog_loading );
            pDialog.setMessage( getString(R.string.dialog_please_wait) );
            pDialog.setIndeterminate(false);
            pDialog.setCancelable( false );
            pDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            pDialog.show();
            // Reset here so the task starts unconnected until a session entry is parsed.
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // Initiate
            String cloud_link = getString( R.string.system_cloud_server_url) + "apiv1/get_customer_use.php?u=" + Uri.encode( current_user_id ) + "&t=" + Uri.encode( current_token )
                    + "&id=" + Uri.encode( this_customer_id )
                    ;

            // Try to get the network data
            try
            {
                Log.d( "GetDocument" , "Start" );

                // This is Get Type
                Log.d("GetDocument", "Connect: " + getString( R.string.system_cloud_server_url) + "apiv1/get_customer_use.php" );
                URL url = new URL( cloud_link );
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout( 5000 );
                connection.setReadTimeout( 10000 );

                // Read the data from the Link
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d( "GetDocument" , "Connected" );

                // Read the response
                String content = "";
                StringBuilder sb = new StringBuilder();
                String line;
                while ( ( line = br.readLine() ) != null )
                {
                    sb.append(line);
                }
                content = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());
                String json_string = content;

                Log.d( "GetDocument" , "Content Return: " + json_string );

                // Try JSON Processing
                JSONObject jObject  = new JSONObject( json_string);

                // Process the Session Section
                JSONArray jArray_content_session = jObject.getJSONArray( "session" );
                // Same session parsing as in add_use_async: connection_ok marks a reply in the
                // expected shape and valid_session a YES status.
                for ( int i=0; i < jArray_content_session.length(); i++ )
                {
                    Log.d( "GetDocument" , "Processing Object: " + String.valueOf( i ) );
                    try
                    {
                        JSONObject oneObject = jArray_content_session.getJSONObject( i );
                        // Check Status
                        if ( oneObject.getString( "status" ).equals( "YES" ) )
                        {
                            valid_session = true;
                        }
                        connection_ok = true;
                    }
                    catch (JSONException e)
                    {
                        Log.d( "GetDocument" , "JSON Error" + e );
                    }
                }

                // Process the Use List
                JSONArray jArray_content_document = jObject.getJSONArray( "use_list" );
                for ( int i=0; i < jArray_content_document.length(); i++ )
                {
                    Log.d( "GetDocument" , "Processing Object: " + String.valueOf( i ) );
                    try
                    {
                        JSONObject oneObject = jArray_content_document.getJSONObject( i );
                        // Build the Row
                        map = new HashMap<String, String>();
                        map.put("name", oneObject.getString( "name" ) );
                        map.put("code", oneObject.getString( "code" ) );
                        map.put("status", oneObject.getString( "status" ) );
                        map.put("id", oneObject.getString( "id" ) );
                        mylist.add( map );
                        server_info_success = true;
                    }
                    catch (JSONException e)
                    {
                        Log.d( "GetDocument" , "JSON Error" + e );
                    }
                }

            }
            catch (MalformedURLException e)
            {
                Log.e( "GetDocument" , "URL Malformed " ,e );
                e.printStackTrace();
            }
            catch (ProtocolException e)
            {
                Log.e( "GetDocument" , "Protocal Exception " ,e );
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.e( "GetDocument" , "IO Exception " ,e );
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.e( "GetDocument" , "Exception " ,e );
                e.printStackTrace();
            }

            // Return null to Post Execute
            try
            {
                Log.d( "GetDocument" , "Done" );
            }
            catch ( Exception e )
            {
                Log.e( "GetDocument" , "Connection Fail: " ,e );
            }

            // Complete
            return null;
        } // End doIn Back Ground

        // Post Execute
        @Override
        protected void onPostExecute(Void result)
        {
            // Close Progress Box
            pDialog.dismiss();

            // Check for Valid User Session
            if ( connection_ok && !valid_session ) {
                myDB.execSQL("update t_setting   " +
                        "set  set_user_name = '',  " +
                        "set_user_id = '',  " +
                        "set_token = '' " +
                        ";"
                );
                // Close this activity
                finish();
                // Open the New Activity Screen
                Intent act_open_entry = new Intent(getApplicationContext(), login.class);
                startActivity(act_open_entry);
            }

            // Show Error Msg if got error
            if ( !connection_ok )
            {
                // Shown whenever no session entry parsed, so the user sees the server base
                // resource it tried to reach.
                Toast toast = Toast.makeText(getApplicationContext(), getString( R.string.dialog_fail_connect ) + " " + getString( R.string.system_cloud_server_url ), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

            // Fill the ListView Adapter
            SimpleAdapter useListAdapter = new SimpleAdapter(
                    customer_use.this
                    , mylist
                    , R.layout.row_item
                    , new String[] { "id", "code", "name", "status" }
                    , new int[] { R.id.textView_id, R.id.textView_code, R.id.textView_name, R.id.textView_status }
            );
            // Replacing the adapter after each load discards the rows from earlier loads instead
            // of adding to them.
            listview_main.setAdapter(useListAdapter);

        } // End Post Execute
    } // End - AsyncTask

} // End - Activity Screen
