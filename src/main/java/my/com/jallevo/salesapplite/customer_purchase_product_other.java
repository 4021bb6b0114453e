/*
 * Shows the products a customer has bought, as listed by the cloud server, and lets the user add
 * one by scanning its code. onCreate reads the user id and token from the local t_setting table
 * and the customer id from the intent extras, then starts get_purchase_async to fill the list. The
 * scan button opens the camera activity with request code 1, and onActivityResult stores the
 * scanned code and runs add_purchase_async, which runs get_purchase_async again when the server
 * reports success. Both tasks share the same session rule: if the server answers but never says
 * the session is valid, the stored credentials are blanked and the login screen opens.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

public class customer_purchase_product_other extends Activity {

	/**
	 * Opened in onCreate and held until onDestroy, so the onPostExecute of either task can clear
	 * the stored credentials through it.
	 */
	SQLiteDatabase myDB;
	ListView listview_main;

	/**
	 * Both credential fields come from the first row of t_setting and stay empty if that table has
	 * no rows; every request sends them as the u and t query parameters.
	 */
	String current_user_id = "";
	String current_token = "";
	/**
	 * Taken from the "id" extra and sent as the id parameter of both server requests.
	 */
	String this_customer_id = "";
	String this_customer_name = "";
	String this_customer_code = "";
	/**
	 * Set by onActivityResult just before add_purchase_async starts, and read by that task's
	 * background thread.
	 */
	String scanned_code = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_purchase_product);
		
		//check login
		myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);			
		// Only the first row is read, so t_setting is expected to hold one settings row.
		Cursor cursor_active = myDB.rawQuery("select * from t_setting     ",null);	
		
		if (cursor_active != null) {			
			if (cursor_active.moveToFirst()) {
				current_user_id = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_user_id")));
				current_token = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("set_token")));
			}
		}		
		cursor_active.close();			
				
		// Check for previous data		
		Bundle extras = getIntent().getExtras();
		// Without extras the customer fields keep their empty defaults, and requests go out with
		// an empty id.
		if (extras != null) {
			this_customer_id = extras.getString("id");
			this_customer_code = extras.getString("code");
			this_customer_name = extras.getString("name");
		}
				
		// Toolbar
		final Toolbar mToolbar = this.findViewById(R.id.toolbar);
		mToolbar.setTitle("Purchased Item Product" );
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		mToolbar.setTitleTextColor(Color.WHITE);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {				
				finish();
			}
		});
		
		//load local database variable		
		myDB.close();
		myDB = openOrCreateDatabase("app_db", MODE_PRIVATE, null);			

		//Set the Listview, and create OnItemClickListener for it
		listview_main = findViewById(R.id.listview_main);
		AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		};
		listview_main.setOnItemClickListener(onListClick);

		//Floating Button for scanning a product
		FloatingActionButton myFab = findViewById(R.id.fab_scan);
		myFab.setOnClickListener(new View.OnClickListener() {

			@Override 
			public void onClick(View v) {
				Intent i = new Intent(customer_purchase_product_other.this, camera.class);
				i.putExtra("TITLE", "Scan to Purchase");
				i.putExtra("MODE", "PURCHASE_PRODUCT");
				i.putExtra("INSTRUCTION", "Please scan the Product QR/Barcode Code");
				// Request code 1 must match the check in onActivityResult, or the scanned code is
				// never acted on.
				startActivityForResult(i, 1);
			}
		});

		//load data
		new get_purchase_async().execute();						

	}

	@Override
	protected void onDestroy() {
		myDB.close();
		super.onDestroy();
	}

	@Override 
	public void onBackPressed() {

		super.onBackPressed();
		this.finish();

	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled scan or any other request code is ignored, so no add request is sent.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				scanned_code = data.getStringExtra("scanned_code");
				new add_purchase_async().execute();
			}
		}
	}

	/**
	 * Sends the scanned code for this customer to the add endpoint on a background thread, then
	 * reports the result on the UI thread. A new instance is needed for each scan because an
	 * AsyncTask can only be executed once.
	 */
	public class add_purchase_async extends AsyncTask<String, Integer, Void>{

		ProgressDialog pDialog;
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		/**
		 * Becomes true only once at least one element of the "session" array parses, so a network
		 * error, a non-JSON reply or a missing array all leave it false and count as a failed
		 * connection.
		 */
		boolean connection_ok = false;
		boolean valid_session = false;
		boolean server_action_success = false;
		String server_message = "";
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			pDialog = new ProgressDialog(customer_purchase_product_other.this);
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

			// Uri.encode percent-escapes each value, so characters such as '&' or spaces in the
			// token or scanned code cannot split or corrupt the query string.
			String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/add_customer_purchase_product.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token)+ "&id=" + Uri.encode(this_customer_id)+ "&code=" + Uri.encode(scanned_code);					

			try {
				String json_string = "";
				Log.d("GetDocument","Start");
				try{

					Log.d("GetDocument","Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/add_customer_purchase_product.php");
					URL url = new URL(cloud_link);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// 5000 ms to open the connection and 10000 ms for each read of the reply.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));					
					Log.d("GetDocument","Connected");
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops the line breaks, so a multi-line reply is joined into one
					// string; this is harmless for JSON, where newlines are only whitespace.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					json_string = sb.toString();			       
					conn.disconnect();
					is.close();
					sb.delete(0, sb.length());
					Log.d("GetDocument","Content Return: " + json_string);
					JSONObject jObject = new JSONObject(json_string);
					
					// If the reply lacks this key, getJSONArray throws, the general catch below
					// handles it, and neither array is read, so every flag keeps its false
					// default.
					JSONArray jArray_content_session = jObject.getJSONArray("session");
					for(int i=0; i < jArray_content_session.length(); i++){
						Log.d("GetDocument","Processing Object: " + String.valueOf(i));
						try {
							JSONObject oneObject = jArray_content_session.getJSONObject(i);
							// Any one element with status YES makes the session valid, while every
							// element that parses marks the connection as working, even one whose
							// status is not YES.
							if(oneObject.getString("status").equals("YES")){
								valid_session = true;
							}
							connection_ok = true;
						} catch (JSONException e) {
							Log.d("GetDocument","JSON Error" + e );
						}
					}

					// Any YES element marks success, and each other element overwrites
					// server_message, so the last failure message wins. For example,
					// [{NO,"A"},{YES}] leaves success true and message "A", which is then never
					// shown.
					JSONArray jArray_content_document = jObject.getJSONArray("add_purchase");
					for(int i=0; i < jArray_content_document.length(); i++){
						Log.d("GetDocument","Processing Object: " + String.valueOf(i));
						try {
							JSONObject oneObject = jArray_content_document.getJSONObject(i);
							if(oneObject.getString("status").equals("YES")){
								server_action_success = true;
							}
							else{
								server_message = oneObject.getString("message");
							}
						} catch (JSONException e) {
							Log.d("GetDocument","JSON Error" + e );
						}
					}
				}	
				catch (MalformedURLException e) {
					Log.e("GetDocument","URL Malformed ",e);
					e.printStackTrace();
				} catch (ProtocolException e) {
					Log.e("GetDocument","Protocal Exception ",e);
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("GetDocument","IO Exception ",e);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("GetDocument","Exception ",e);
					e.printStackTrace();
				}		

				Log.d("GetDocument","Done");
			}

			catch (Exception e){
				Log.e("GetDocument","Connection Fail: ",e);
			}				
			return null;
		}

		@Override
		protected void onPostExecute(Void args){	

			// The checks below are independent. With connection_ok true and valid_session false,
			// the activity finishes and opens the login screen, and the "Fail:" toast still shows
			// because server_action_success is false.
			pDialog.dismiss();

			//if invalid session re login
			if (connection_ok && !valid_session) {				
				// Blanks the user name, id and token in every row of t_setting, so the next screen
				// that reads these credentials gets empty strings.
				myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");				
				//close and go to login interface
				customer_purchase_product_other.this.finish();
				Intent act_open_entry = new Intent(getApplicationContext(),login.class);
				startActivity(act_open_entry);	
			}

			if(!connection_ok){
				Toast toast=Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url),Toast.LENGTH_SHORT);  
				toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 10);
				toast.show();					
			}

			// After a failed connection this flag is also false, so both toasts appear, the second
			// with an empty message after "Fail: ".
			if(!server_action_success){
				Toast toast=Toast.makeText(getApplicationContext(), "Fail: "+server_message,Toast.LENGTH_SHORT);  
				toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 10);
				toast.show();					
			}				
			else{
				// A new task instance reloads the list so the added product appears; the old
				// instance cannot be executed again.
				new get_purchase_async().execute();				
			}
		}
	}	


	/**
	 * Fetches this customer's purchase list and shows it in listview_main. It uses the same
	 * session and connection flags as add_purchase_async, and it turns each element of
	 * "purchase_list" into one row map.
	 */
	public class get_purchase_async extends AsyncTask<String, Integer, Void>{

		ProgressDialog pDialog;
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		boolean connection_ok = false;
		boolean valid_session = false;
		boolean server_info_success = false;
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			pDialog = new ProgressDialog(customer_purchase_product_other.this);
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

			String cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/get_customer_purchase_product.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token)+ "&id=" + Uri.encode(this_customer_id);					

			try {
				String json_string = "";
				Log.d("GetDocument","Start");
				try{
					Log.d("GetDocument","Connect: " + getString(R.string.system_cloud_server_url) + "apiv1/get_customer_purchase_product.php");
					URL url = new URL(cloud_link);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));					
					Log.d("GetDocument","Connected");
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					json_string = sb.toString();			       
					conn.disconnect();
					is.close();
					sb.delete(0, sb.length());

					Log.d("GetDocument","Content Return: " + json_string);
					JSONObject jObject = new JSONObject(json_string);
					
					JSONArray jArray_content_session = jObject.getJSONArray("session");
					for(int i=0; i < jArray_content_session.length(); i++){
						Log.d("GetDocument","Processing Object: " + String.valueOf(i));
						try {
							JSONObject oneObject = jArray_content_session.getJSONObject(i);
							if(oneObject.getString("status").equals("YES")){
								valid_session = true;
							}
							connection_ok = true;
						} catch (JSONException e) {
							Log.d("GetDocument","JSON Error" + e );
						}
					}

					JSONArray jArray_content_document = jObject.getJSONArray("purchase_list");
					for(int i=0; i < jArray_content_document.length(); i++){
						Log.d("GetDocument","Processing Object: " + String.valueOf(i));
						try {
							// If an element lacks any of the four keys, getString throws before
							// mylist.add, so that element is skipped whole instead of being added
							// half-filled.
							JSONObject oneObject = jArray_content_document.getJSONObject(i);

							// A fresh map is needed for each element; reusing one instance would
							// make every list row refer to the same map and show only the last
							// product.
							map = new HashMap<String, String>();
							map.put("name", oneObject.getString("name"));
							map.put("code", oneObject.getString("code"));
							map.put("status", oneObject.getString("status"));
							map.put("id", oneObject.getString("id"));
							mylist.add(map);
							server_info_success = true;
						} catch (JSONException e) {
							Log.d("GetDocument","JSON Error" + e );
						}
					}
				}	
				catch (MalformedURLException e) {
					Log.e("GetDocument","URL Malformed ",e);
					e.printStackTrace();
				} catch (ProtocolException e) {
					Log.e("GetDocument","Protocal Exception ",e);
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("GetDocument","IO Exception ",e);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("GetDocument","Exception ",e);
					e.printStackTrace();
				}		

				Log.d("GetDocument","Done");
			}

			catch (Exception e){
				Log.e("GetDocument","Connection Fail: ",e);
			}				
			return null;
		}

		@Override
		protected void onPostExecute(Void args){	

			pDialog.dismiss();
			//if invalid session re login
			if (connection_ok && !valid_session) {				
				myDB.execSQL("update t_setting   set  set_user_name = '',  set_user_id = '',  set_token = '' ;");				
				//close and go to login interface
				customer_purchase_product_other.this.finish();
				Intent act_open_entry = new Intent(getApplicationContext(),login.class);
				startActivity(act_open_entry);	
			}
			// Even after this failure toast, the adapter below is still set, with an empty list,
			// which clears any rows shown earlier.
			if(!connection_ok){
				Toast toast=Toast.makeText(getApplicationContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url),Toast.LENGTH_SHORT);  
				toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 10);
				toast.show();					
			}

			// SimpleAdapter pairs the keys and view ids by position: id goes to textView_id, code
			// to textView_code, name to textView_name and status to textView_status in each
			// row_item. The two arrays must stay the same length and order.
			final ListAdapter productListAdapter = new SimpleAdapter(customer_purchase_product_other.this, mylist, R.layout.row_item, new String[] {"id","code","name","status"}, new int[] {R.id.textView_id,R.id.textView_code,R.id.textView_name,R.id.textView_status});
			listview_main.setAdapter(productListAdapter);			

		}			
	}	
}
