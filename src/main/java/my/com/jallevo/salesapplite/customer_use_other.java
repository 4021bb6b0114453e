/*
 * Shows one customer's used items and records a new use from a QR scan. On creation it reads the
 * logged-in user id and token from the first row of the local t_setting table, takes the customer
 * id, code and name from the launching intent, and starts get_use_async to fetch the list from the
 * cloud server. The scan button opens the camera screen with request code 1. A successful scan
 * stores the code and runs add_use_async, which sends it with the same credentials and, on
 * success, runs get_use_async again to refresh the list. Both tasks treat a reply whose session
 * entries hold no status "YES" as a lost login, and tapping a row opens coupon_view with that
 * row's id.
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

/**
 * The fields are state shared with the two inner tasks: both build their URLs from the credentials
 * and customer id, add_use_async also reads scanned_code, and both onPostExecute methods write
 * through myDB.
 */
public class customer_use_other extends Activity {
	
	/**
	 * Filled from the first t_setting row in onCreate; it stays empty if the table has no rows,
	 * and is then sent as an empty u parameter.
	 */
	String current_user_id = "";
	String current_token = "";
	
	/**
	 * Set from the "id" extra and sent to the server by both tasks; code and name are read from
	 * the intent but not used further here.
	 */
	String this_customer_id ="";
	String this_customer_name ="";
	String this_customer_code ="";
	
	//add used
	String scanned_code ="";

	/**
	 * Opened in onCreate, reopened once before the tasks start, and closed in onDestroy; both
	 * tasks' onPostExecute write through it to clear the stored login.
	 */
	SQLiteDatabase myDB; 
	ListView listview_main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_use);	
		
		//CHECK LOGIN
		myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null); 
		// Only the first row is used; moveToFirst returns false for an empty table, which leaves
		// both credential fields empty.
		Cursor cursor_active=myDB.rawQuery("select * from t_setting     " ,null);	
		if (cursor_active != null)   {
			if  (cursor_active.moveToFirst()) {
				current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
				current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
			}
		}
		cursor_active.close();	
		
		//GET THE BUNDLE
		Bundle extras = getIntent().getExtras();
		// Extras are optional; without them the customer id stays empty and the list request
		// carries an empty id parameter.
		if (extras != null) {
			this_customer_id = extras.getString("id");
			this_customer_code = extras.getString("code");
			this_customer_name = extras.getString("name");
		}		
		
		//Actionbar Toolbar.
		Toolbar mToolbar = findViewById(R.id.toolbar);
		mToolbar.setTitle("Used Item");	
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				finish();
	        }
	    });		
				
		//OPEN DB
		myDB.close();
		// The handle is closed and reopened before the list and tasks are set up, so the tasks and
		// onDestroy work with this second connection.
		myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);
		
		//LISTVIEW
		listview_main = findViewById(R.id.listview_main);

		// The row view holds the values the adapter bound, so the id is read back from its
		// textView_id rather than from the list data; the code and name views are looked up but
		// not passed on.
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				TextView textView_id = view.findViewById(R.id.textView_id); 
				TextView textView_code = view.findViewById(R.id.textView_code);
				TextView textView_name = view.findViewById(R.id.textView_name);
				Intent i = new Intent(customer_use_other.this, coupon_view.class);
				i.putExtra("id" , textView_id.getText().toString());
				startActivity(i);
			} 
		}; 	
		listview_main.setOnItemClickListener(itemClickListener);	

		//BUTTON ROUTINE
		FloatingActionButton myFab = findViewById(R.id.fab_scan);
		// Starts the scanner with request code 1, which onActivityResult checks; the extras set
		// the scanner's title, mode and instruction text.
		myFab.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				//Barcode
				Intent i = new Intent(customer_use_other.this, camera.class);
				i.putExtra("TITLE", "Scan to Use");
				i.putExtra("MODE", "USE");
				i.putExtra("INSTRUCTION", "Please scan the Coupon QR Code");
				startActivityForResult(i, 1);	
		    }
		});				
		
		// The list load starts at once; its onPostExecute replaces the adapter, so each later load
		// redraws the whole list.
		new get_use_async().execute();		

	}//eof oncreate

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
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result for the scan request with RESULT_OK sends anything; a cancelled scan
		// leaves scanned_code unchanged and makes no request.
		if (requestCode == 1) {
			if(resultCode == RESULT_OK){
				scanned_code = data.getStringExtra("scanned_code");
				//SEND SCANNED CODE TO SERVER
				new add_use_async().execute();	
			}
		}
	}	
	
	//GET DATA ASYNC==========================================================================================================
	public class get_use_async extends AsyncTask<String,Integer,Void>
	{ 
		/**
		 * These fields are written in doInBackground and read in onPostExecute, which AsyncTask
		 * runs on the main thread after the background work ends.
		 */
		ProgressDialog pDialog;		
		ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> map = new HashMap<String, String>();	
		/**
		 * Turns true once at least one session entry parses, so it means a usable reply was read,
		 * not only that the connection opened; an empty session array leaves it false and shows
		 * the connection toast.
		 */
		boolean connection_ok = false;
		boolean valid_session = false;	
		boolean server_info_success = false;		
		
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			pDialog = new ProgressDialog(customer_use_other.this);
			pDialog.setTitle(R.string.dialog_loading);
			pDialog.setMessage(getString(R.string.dialog_please_wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);	
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();
			connection_ok = false;
		}
		protected Void doInBackground(String...arg0)
		{ 
			// Builds a GET URL from user id, token and customer id, each passed through Uri.encode
			// so characters such as & or spaces cannot split the query.
			String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/get_customer_use.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token)
				+ "&id=" + Uri.encode(this_customer_id);

			try {
				Log.d("GetDocument", "Start");

				try {
					//log without the query string so the token is not written out
					Log.d("GetDocument", "Connect: " + cloud_link.substring(0, cloud_link.indexOf('?')));
					URL url = new URL( cloud_link);
					HttpURLConnection connection=(HttpURLConnection) url.openConnection();
					// Limits the connect phase to 5000 ms and each read of the reply to 10000 ms.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(10000);
					// getInputStream throws IOException on a failed connect, an HTTP error status
					// or a timeout; the catches below log it and all flags stay false.
					InputStream is = connection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					Log.d("GetDocument", "Connected");
					StringBuilder sb = new StringBuilder();
					String line;
					// readLine drops the line breaks, so the reply is joined into one string; the
					// JSON parser does not need them.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}// done building our content
					String json_string = sb.toString();
					connection.disconnect();
					is.close();
					sb.delete(0, sb.length());	
					Log.d("GetDocument", "Content Return: " + json_string);							
					//Parse the String
					JSONObject jObject = new JSONObject(json_string);	
					// getJSONArray throws if the key is missing or is not an array; the catch
					// below then ends parsing, so use_list is not read either.
					JSONArray jArray_content_session = jObject.getJSONArray("session");
					// Example: for session [{"status":"NO"}], connection_ok becomes true and
					// valid_session stays false, which sends the user to the login screen in
					// onPostExecute; an entry without status is logged and skipped without setting
					// either flag.
					for (int i = 0; i < jArray_content_session.length(); i++) {
						Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
						try { 			
							JSONObject oneObject = jArray_content_session.getJSONObject(i);
							if (oneObject.getString("status").equals("YES")) {
								valid_session = true;
							}
							connection_ok=true;
						} catch (JSONException e) { 
							Log.d("GetDocument", "JSON Error" + e);
						}
					}//forloop				
					//GET the Use List			
					JSONArray jArray_content_document = jObject.getJSONArray("use_list");
					// Each entry must have all four keys the adapter binds; one missing any of
					// them throws before mylist.add, so it is dropped while the other rows still
					// show.
					for (int i = 0; i < jArray_content_document.length(); i++) {
						Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
						try { 			
							JSONObject oneObject = jArray_content_document.getJSONObject(i);
							// A new map per row is needed because mylist keeps references; reusing
							// one map would make every row show the last entry.
							map = new HashMap<String, String>();
							//GETTHE COLUMN
							map.put("name", oneObject.getString("name"));
							map.put("code", oneObject.getString("code"));	
							map.put("status", oneObject.getString("status"));	
							map.put("id", oneObject.getString("id"));	
							mylist.add(map);
							server_info_success = true;
						} catch (JSONException e) { 
							Log.d("GetDocument", "JSON Error" + e);
						}
					}//forloop						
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
			} catch (Exception q) {
				Log.e("GetDocument", "Connection Fail: ", q);
			}

			return null;
		}//eof do inbg

		protected void onPostExecute(Void args)
		{

			pDialog.dismiss();

			//If not valid session
			if (connection_ok && valid_session == false) { 
				// A run that read session entries but none with status "YES" counts as logged
				// out, so the stored user and token are wiped; a failed connection or an
				// unparsable reply keeps them.
				myDB.execSQL("update t_setting   set " + 
					"  set_user_name = '', " + 
					"  set_user_id = '', " + 
					"  set_token = '' " + 
					";");
				//close current activity
				finish();
				//open login page
				Intent act_open_entry = new Intent(getApplicationContext(), login.class);
				startActivity(act_open_entry);
			}

			// A failed connection or unreadable reply shows the server address in a short centred
			// toast; the adapter below is still set, with an empty list.
			if (connection_ok == false) { 
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url) , Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0,10);
				toast.show();
			}

			//DISPLAY TO LIST VIEW
			SimpleAdapter useListAdapter;
			// The from and to arrays pair by position: id to textView_id, code to textView_code,
			// name to textView_name and status to textView_status.
			useListAdapter = new SimpleAdapter(customer_use_other.this, mylist, R.layout.row_item , new String[] {"id","code","name","status"},   new int[] {R.id.textView_id,R.id.textView_code, R.id.textView_name,R.id.textView_status}); 
			listview_main.setAdapter(useListAdapter); 
		}

	}//EOF ASYNC	
	
	
		//ADD USE ASYNC==========================================================================================================
	public class add_use_async extends AsyncTask<String,Integer,Void>
	{ 
		ProgressDialog pDialog;		
		ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> map = new HashMap<String, String>();	
		boolean connection_ok = false;
		boolean valid_session = false;	
		/**
		 * Becomes true if any add_use entry has status "YES"; otherwise server_message keeps the
		 * message of the last non-YES entry for the failure toast.
		 */
		boolean server_action_success = false;
		
		String server_message = "";		
		
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(customer_use_other.this);
			pDialog.setTitle(R.string.dialog_loading);
			pDialog.setMessage(getString(R.string.dialog_please_wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);	
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();
			connection_ok = false;
		}
		protected Void doInBackground(String...arg0)
		{ 
			// Same credentials and customer id as the list request plus the scanned code, each
			// passed through Uri.encode.
			String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/add_customer_use.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token)
				+ "&id=" + Uri.encode(this_customer_id)
				+ "&code=" + Uri.encode(scanned_code);

			try {
				Log.d("GetDocument", "Start");

				try {
					//log without the query string so the token is not written out
					Log.d("GetDocument", "Connect: " + cloud_link.substring(0, cloud_link.indexOf('?')));
					URL url = new URL( cloud_link);
					HttpURLConnection connection=(HttpURLConnection) url.openConnection();
					// 5000 ms for connecting and 10000 ms for each read of the reply.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(10000);
					InputStream is = connection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					Log.d("GetDocument", "Connected");
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}// done building our content
					String json_string = sb.toString();
					connection.disconnect();
					is.close();
					sb.delete(0, sb.length());	
					Log.d("GetDocument", "Content Return: " + json_string);							
					//Parse the String
					JSONObject jObject = new JSONObject(json_string);	
					JSONArray jArray_content_session = jObject.getJSONArray("session");
					for (int i = 0; i < jArray_content_session.length(); i++) {
						Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
						try { 			
							JSONObject oneObject = jArray_content_session.getJSONObject(i);
							if (oneObject.getString("status").equals("YES")) {
								valid_session = true;
							}
							connection_ok=true;
						} catch (JSONException e) { 
							Log.d("GetDocument", "JSON Error" + e);
						}
					}//forloop					
					//GET the Add Use Result			
					JSONArray jArray_content_document = jObject.getJSONArray("add_use");
					// Example: for add_use [{"status":"NO","message":"Expired"}],
					// server_action_success stays false and the toast reads "Fail: Expired"; for
					// [{"status":"YES"}] the list reloads.
					for (int i = 0; i < jArray_content_document.length(); i++) {
						Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
						try { 			
							JSONObject oneObject = jArray_content_document.getJSONObject(i);
							//GETTHE COLUMN
							if (oneObject.getString("status").equals("YES")) {
								server_action_success = true;
							} else { 
								server_message = oneObject.getString("message");
							}		
						} catch (JSONException e) { 
							Log.d("GetDocument", "JSON Error" + e);
						}
					}//forloop						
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
			} catch (Exception q) {
				Log.e("GetDocument", "Connection Fail: ", q);
			}

			return null;
		}//eof do inbg

		protected void onPostExecute(Void args)
		{

			pDialog.dismiss();

			//If not valid session
			if (connection_ok && valid_session == false) { 
				myDB.execSQL("update t_setting   set " + 
					"  set_user_name = '', " + 
					"  set_user_id = '', " + 
					"  set_token = '' " + 
					";");
				//close current activity
				finish();
				//open login page
				Intent act_open_entry = new Intent(getApplicationContext(), login.class);
				startActivity(act_open_entry);
			}

			if (connection_ok == false) { 
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url) , Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0,10);
				toast.show();
			}

			//RELOAD LIST ON SUCCESS
			if (server_action_success == true) { 
				new get_use_async().execute();				
			} else { 
				Toast toast = Toast.makeText(getApplicationContext(), "Fail: " + server_message , Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0,10);
				toast.show();				
			}
		}

	}//EOF ASYNC			

}//eof activity
