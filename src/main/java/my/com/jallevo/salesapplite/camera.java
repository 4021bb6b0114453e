/*
 * Shows a live barcode scanner under a title and an instruction read from the starting intent, and
 * hands the first decoded code back to the caller. onCreate asks for the camera permission once.
 * onResume starts the camera only while the permission is granted, and onPause stops it, so the
 * camera runs only while the screen is in front. handleResult ends the screen after one scan.
 */
package my.com.jallevo.salesapplite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Barcode / QR scanner. The caller starts it for a result with the extras TITLE, MODE and
 * INSTRUCTION; a scan returns RESULT_OK with the extra "scanned_code", Back returns RESULT_CANCELED.
 */
public class camera extends Activity implements ZBarScannerView.ResultHandler {

    /**
     * Bound to the layout's scanner_view in onCreate, and used by onResume, onPause and
     * handleResult after that.
     */
    ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);

        TextView textView_title = findViewById(R.id.textView_title);
        TextView textView_instruction = findViewById(R.id.textView_instruction);
        textView_title.setText(getIntent().getStringExtra("TITLE"));
        textView_instruction.setText(getIntent().getStringExtra("INSTRUCTION"));
        mScannerView = findViewById(R.id.scanner_view);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs when the permission dialog closes, so a granted permission starts the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // MODE is read only for this log line and does not change how the code is handled.
        Log.d("GetDocument", "Scanned: " + rawResult.getContents() + " (" + getIntent().getStringExtra("MODE") + ")");
        Intent data = new Intent();
        data.putExtra("scanned_code", rawResult.getContents());
        setResult(RESULT_OK, data);
        // Finishing right after setResult means later frames are never reported, so the caller
        // gets exactly one code.
        finish();
    }

}
