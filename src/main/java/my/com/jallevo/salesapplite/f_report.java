/*
 * Shows a server-built HTML report in a WebView for the user saved in the local settings table.
 * onCreateView reads the user name, id and token from the first row of t_setting and shows a
 * loading dialog. It then loads the report URL, which carries the id and token as query values.
 * The WebViewClient shows that dialog when a page starts, cancels it when a page finishes, and
 * turns load errors into toasts. The nested ping task reads the same id and token fields, so
 * onCreateView must fill them before it runs. onDestroyView dismisses the dialog and closes the
 * database handle that onCreateView opened.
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
 * Holds the WebView, the open database and the user details from onCreateView until onDestroyView.
 */
public class f_report extends Fragment {

    WebView mWebview;

    /**
     * Opened in onCreateView and left open until onDestroyView closes it, so it is valid only
     * while the view exists.
     */
    SQLiteDatabase myDB;
    /**
     * These keep their empty defaults when t_setting has no row, and both request URLs are built
     * from them.
     */
    String current_user_name = "";
    String current_user_id = "";
    String current_token = "";

    /**
     * Shared by onCreateView, the WebViewClient callbacks and onDestroyView; it is one dialog
     * object shown again on each page start.
     */
    ProgressDialog progressDialog;

    /**
     * Returns a new fragment with no arguments set; all its state comes from the database in
     * onCreateView.
     */
    public static Fragment newInstance(Context context) {
        f_report f = new f_report();

        return f;
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initiate view from a layout
        final View view = inflater.inflate(R.layout.f_report, null);

        //Get User information
        myDB = getActivity().openOrCreateDatabase("app_db", Context.MODE_PRIVATE, null);
        // Only the first row is read; String.valueOf turns a null column into the text "null"
        // rather than leaving the field empty.
        Cursor crs = myDB.rawQuery("select * from t_setting ", null);
        if ((crs != null) && (crs.moveToFirst())) {
            current_user_name = String.valueOf(crs.getString(crs.getColumnIndex("set_user_name")));
            current_user_id = String.valueOf(crs.getString(crs.getColumnIndex("set_user_id")));
            current_token = String.valueOf(crs.getString(crs.getColumnIndex("set_token")));
        }
        crs.close();

        // Shown before loadUrl so the user sees it at once; onPageFinished hides it when the
        // report is done.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading");
        progressDialog.show();

        mWebview = view.findViewById(R.id.wb_report);
        mWebview.setWebViewClient(new WebViewClient() {
            // The newer error overload below forwards here, so on every API level a load error
            // ends in one toast with the WebView's description.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the dialog after any page finishes, including the about:blank page loaded
                // after an HTTP error.
                progressDialog.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
            }

            // On API 23 and up the WebView calls this overload; it unpacks the request and error
            // into the four values the older callback takes.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view,
                        rerr.getErrorCode(),
                        rerr.getDescription().toString(),
                        req.getUrl().toString());
            }

            // Only a 404 or 500 for the main page swaps in about:blank with a toast; for example,
            // a 404 for an image inside the report, or a 403 for the page itself, leaves the
            // content as it is.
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
        // Uri.encode percent-encodes the id and token so an & or = in them cannot split the query;
        // for example, a token a&b is sent as a%26b.
        report_link = getString(R.string.system_cloud_server_url) + "apiv1/html_report.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_token);

        // Set before loadUrl so the report page runs its scripts and has DOM storage from the
        // first load.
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
     * Checks that the server answers: onPreExecute shows a modal spinner on the UI thread,
     * doInBackground fetches and parses the ping reply, and onPostExecute hides the spinner and
     * warns on failure.
     */
    public class ping_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<String, String>();
        /**
         * Written only in doInBackground and read in onPostExecute; it stays false on any failure,
         * which triggers the toast.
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
            // Cleared before the request; only a SUCCESS status in the reply sets it.
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... strings) {
            InputStream is_content = null;

            String cloud_link;

            // The same encoded id and token as the report URL, sent to the ping endpoint instead.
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
                    // The connect phase and each read have the 5000 ms limit (5 s), so a server
                    // that stops responding after connecting cannot keep this thread waiting.
                    conn.setConnectTimeout(SERVER_TIMEOUT_IN_MS);
                    conn.setReadTimeout(SERVER_TIMEOUT_IN_MS);

                    is_content = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is_content));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    Log.d("GetDocument", "Connected");
                    // readLine drops the line breaks, so the body is joined into one string, which
                    // is enough for JSON parsing.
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

                    // A body that is not a JSON object, or has no ping array, throws
                    // JSONException; the general Exception catch below logs it and connection_ok
                    // stays false.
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
                    // Every catch here only logs, and a timeout counts as an IOException, so each
                    // failure leaves connection_ok false and the toast appears.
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
                // Catches anything thrown outside the inner try, such as building the log message
                // or the URL.
                Log.e("GetDocument", "Connection Fail: ", e);
            }
            // The result goes through connection_ok, so the return value carries nothing.
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Runs on the UI thread; on failure the toast shows the fail message and the server
            // base URL, centred and moved 10 pixels on the y-axis.
            pDialog.dismiss();

            if (false == connection_ok) {
                Toast toast = Toast.makeText(getContext(), getString(R.string.dialog_fail_connect) + " " + getString(R.string.system_cloud_server_url), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }

    }


}
