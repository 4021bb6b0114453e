/*
 * Loads the second server report page into a WebView for the user in the local settings table.
 * onCreateView takes the user name, id and token from the first t_setting row and shows a loading
 * dialog. It then builds the report address with the id and token as encoded query values and
 * loads it. The WebView client reopens that dialog as each page starts, cancels it when loading
 * ends, and shows errors as toasts. The inner ping task builds its own address from the same
 * fields, so it depends on onCreateView having set them. onDestroyView dismisses the dialog and
 * closes the database handle opened in onCreateView.
 */
package my.com.jallevo.salesapplite;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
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

/**
 * Keeps the WebView, the database handle and the user details for the lifetime of one view.
 */
public class f_report2 extends Fragment {

    WebView mWebview;

    /**
     * Valid from onCreateView until onDestroyView closes it.
     */
    SQLiteDatabase myDB;
    /**
     * Left as empty strings if t_setting has no row; the report and ping URLs both use them.
     */
    String current_user_name = "";
    String current_user_id = "";
    String current_token = "";

    /**
     * One dialog object used by onCreateView, the client callbacks and onDestroyView.
     */
    ProgressDialog progressDialog;

    /**
     * Creates the fragment without arguments; its data is read from the database when the view is
     * built.
     */
    public static Fragment newInstance(Context context) {
        f_report2 f = new f_report2();

        return f;
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initiate view from a layout
        final View view = inflater.inflate(R.layout.f_report2, null);

        //Get User information
        myDB = getActivity().openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);
        // moveToFirst limits reading to one row, and a null column becomes the string "null"
        // through String.valueOf.
        Cursor crs = myDB.rawQuery("select * from t_setting ", null);
        if ((crs != null) && (crs.moveToFirst())) {
            current_user_name = String.valueOf(crs.getString(crs.getColumnIndex("set_user_name")));
            current_user_id = String.valueOf(crs.getString(crs.getColumnIndex("set_user_id")));
            current_token = String.valueOf(crs.getString(crs.getColumnIndex("set_token")));
        }
        crs.close();

        // Shown right away so the user sees progress before the first onPageStarted.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading");
        progressDialog.show();

        mWebview = view.findViewById(R.id.wb_report);
        mWebview.setWebViewClient(new WebViewClient() {
            // Also reached from the newer overload, so any load error ends in one short toast with
            // the error description.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, including the blank page loaded after an HTTP
                // error, so the dialog never stays up after loading.
                progressDialog.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
            }

            // API 23 and later deliver errors here; the request and error are turned into code,
            // description and URL for the older callback.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view,
                        rerr.getErrorCode(),
                        rerr.getDescription().toString(),
                        req.getUrl().toString());
            }

            // Reacts only when the main page gets 404 or 500; for example, a 500 from a
            // stylesheet, or a 401 on the page, changes nothing.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse
                    errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int statusCode = errorResponse.getStatusCode();
                if (request.isForMainFrame() && (404 == statusCode || 500 == statusCode)) {
                    // Load blank page
                    view.loadUrl("about:blank");
                    Toast.makeText(getActivity(),
                            "Fail to load content",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        String report_link;
        // Uri.encode keeps reserved characters in the id and token from breaking the query; for
        // example, a user id x=y is sent as x%3Dy.
        report_link = getString(R.string.system_cloud_server_url) + "apiv1/html_report2.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token);

        // Applied before loadUrl so the page's scripts and DOM storage work on its first load.
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.loadUrl(report_link);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressDialog.dismiss();
        myDB.close();
    }

    /**
     * Pings the server: onPreExecute shows a spinner that cannot be cancelled, doInBackground runs
     * the request off the UI thread, and onPostExecute shows the outcome.
     */
    public class ping_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<String, String>();
        /**
         * Set only by doInBackground and read by onPostExecute; false means the toast is shown.
         */
        boolean connection_ok = false;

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
            // Starts false; only a SUCCESS status in the reply makes it true.
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            InputStream is_content = null;

            String cloud_link;

            // Built from the same encoded fields as the report URL, but pointing at the ping
            // endpoint.
            cloud_link = getString(R.string.system_cloud_server_url) + "apiv1/ping.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token);

            try {
                //=== Request for server ====//
                Log.d("GetDocument", "Start");
                try {
                    // Log the address without the user id and token
                    Log.d("GetDocument", "Connect: " + cloud_link.substring(0, cloud_link.indexOf('?')));
                    URL url = new URL(cloud_link);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    int SERVER_TIMEOUT_IN_MS = 5000;
                    // Connecting and each read of the body are limited to 5000 ms.
                    conn.setConnectTimeout(SERVER_TIMEOUT_IN_MS);
                    conn.setReadTimeout(SERVER_TIMEOUT_IN_MS);

                    is_content = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is_content));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    Log.d("GetDocument", "Connected");
                    // Lines are read until the stream ends; their line breaks are lost when they
                    // are joined, which JSON parsing does not mind.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String json_string = sb.toString();

                    //== Close Connection
                    conn.disconnect();
                    is_content.close();
                    sb.delete(0, sb.length());

                    //======== Decode JSon  ====================//
                    Log.d("GetDocument", "Content Return: " + json_string);

                    // Throws JSONException if the body is not an object or lacks the ping array;
                    // the general catch logs it and the flag stays false.
                    JSONObject jObject = new JSONObject(json_string);

                    JSONArray jArray_content_document = jObject.getJSONArray("ping");

                    //== Parse JSON
                    for (int i = 0; i < jArray_content_document.length(); i++) {
                        try {
                            Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                            JSONObject oneObject = jArray_content_document.getJSONObject(i);

                            // Pulling items from the array
                            Log.d("GetDocument", "Status: " + oneObject.getString("status"));

                            if (oneObject.getString("status").equals("SUCCESS")) {
                                connection_ok = true;
                            }

                        } catch (JSONException e) {
                            Log.d("GetDocument", "JSON Error" + e);
                        }
                    }

                } catch (MalformedURLException e) {
                    // Each catch only logs; timeouts arrive as IOException, so every failure
                    // leaves connection_ok false.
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
                //=== Done Request for server ====//
                Log.d("GetDocument", "Done");
            } catch (Exception e) {
                // Handles exceptions raised outside the inner try block.
                Log.e("GetDocument", "Connection Fail: ", e);
            }
            // The outcome is passed through connection_ok, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // On the UI thread: on failure the toast names the fail message and the server base
            // URL, centred and moved 10 pixels on the y-axis.
            pDialog.dismiss();

            if (false == connection_ok) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }

    }


}
