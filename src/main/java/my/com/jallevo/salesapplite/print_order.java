package my.com.jallevo.salesapplite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints an invoice as plain text lines on the paired Bluetooth printer, over the serial port
 * profile.
 */
public class print_order {

    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    Context context;
    BluetoothSocket mmSocket;
    OutputStream mmOutputStream;

    public print_order(Context context) {
        this.context = context;
    }

    /**
     * Connects to the first paired device; throws IOException when there is no adapter, no paired
     * device or no connection.
     */
    public void openBT() throws IOException {
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (mBluetoothAdapter == null) {
            throw new IOException("No Bluetooth adapter");
        }
        Iterator<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices().iterator();
        if (!paired.hasNext()) {
            throw new IOException("No paired printer");
        }
        BluetoothSocket socket = paired.next().createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        socket.connect();
        mmOutputStream = socket.getOutputStream();
        mmSocket = socket;
    }

    /**
     * Writes the get_document answer: doc_no, date and amount of document_header, then the code
     * and name of each document_item. Does nothing for null or when not connected.
     */
    public void print(JSONObject document) {
        if (document == null || mmOutputStream == null) {
            return;
        }
        try {
            StringBuilder text = new StringBuilder();
            JSONObject header = document.getJSONArray("document_header").getJSONObject(0);
            text.append("Invoice: ").append(header.getString("doc_no")).append("\n");
            text.append("Date: ").append(header.getString("date")).append("\n");
            JSONArray items = document.getJSONArray("document_item");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                text.append(item.getString("code")).append(" ").append(item.getString("name")).append("\n");
            }
            text.append("Amount: ").append(header.getString("amount")).append("\n\n\n");
            mmOutputStream.write(text.toString().getBytes());
            mmOutputStream.flush();
        } catch (Exception e) {
            Log.e("GetDocument", "Print Fail: ", e);
        }
    }

    public void closeBT() throws IOException {
        if (mmOutputStream != null) {
            mmOutputStream.close();
        }
        if (mmSocket != null) {
            mmSocket.close();
        }
    }

}
