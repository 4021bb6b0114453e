/*
 * Covers what follows a purchase. buy records purchases for a customer and returns the document
 * id, and openInvoice opens that id as document_page. From there the tests follow the invoice into
 * its items and coupons, mail the invoice, use coupons on customer_use, and print to a Bluetooth
 * printer that Robolectric pairs by shadow. Service products turn into numbered coupons, while
 * retail items keep their own code. Every asserted amount is a sum of the known prices.
 */
package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Invoices (document_page), their coupons (coupon_view), using coupons and printing. */
public class DocumentTest extends AppTest {

    /**
     * Opens document_page for a document id and waits for it to load, so callers can read its
     * views at once.
     */
    document_page openInvoice(String documentId) {
        document_page page = start(document_page.class, "id", documentId);
        waitForDialogs();
        return page;
    }

    @Test
    public void thePurchasesListOpensTheInvoiceWithItsHeaderAndItems() throws Exception {
        signInToMain();
        // Two SV001 and one IT002 make 175.00, so IT002 costs 175.00 - 2 × 80.00 = 15.00.
        buy("1", "SV001", "SV001", "IT002");
        customer_purchase purchases = start(customer_purchase.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        ListView list = purchases.findViewById(R.id.listview_main);
        assertEquals(List.of("INV00001"), column(list, R.id.textView_doc_no));
        assertEquals(List.of("175.00"), column(list, R.id.textView_amount));

        clickRow(list, 0);
        document_page page = follow(purchases, document_page.class);
        waitForDialogs();
        assertEquals("INV00001", text(page, R.id.textView_doc_no));
        assertEquals("175.00", text(page, R.id.textView_amount));
        ListView items = page.findViewById(R.id.listview_main);
        // Each SV001 becomes its own coupon, CP00001 and CP00002, and starts ACTIVE. The retail
        // IT002 keeps its code and is CONFIRMED.
        assertEquals(List.of("CP00001", "CP00002", "IT002"), column(items, R.id.textView_code));
        assertEquals(List.of("ACTIVE", "ACTIVE", "CONFIRMED"), column(items, R.id.textView_status));
    }

    @Test
    public void tappingAnInvoiceItemOpensItsCoupon() throws Exception {
        signInToMain();
        // The only coupon bought in this test is CP00001, even though the buyer is customer 2.
        document_page page = openInvoice(buy("2", "SV002"));
        clickRow(page.findViewById(R.id.listview_main), 0);
        coupon_view coupon = follow(page, coupon_view.class);
        waitForDialogs();
        assertEquals("CP00001", text(coupon, R.id.textView_code));
        assertEquals("Hair Spa", text(coupon, R.id.textView_name));
        assertEquals("ACTIVE", text(coupon, R.id.textView_status));
    }

    @Test
    public void sendMailsTheInvoiceToTheCustomersEmailOnly() throws Exception {
        signInToMain();
        document_page page = openInvoice(buy("1", "SV001"));
        shadowOf(page).clickMenuItem(R.id.send);
        waitForDialogs();
        assertTrue(lastToast().startsWith("Sent: "));
        // The server logs exactly one mail, and it names both the customer's email and the
        // document number.
        assertEquals(1, server.log.size());
        assertTrue(server.log.get(0).contains("alice@example.com") && server.log.get(0).contains("INV00001"));

        page = openInvoice(buy("3", "SV001"));
        shadowOf(page).clickMenuItem(R.id.send);
        waitForDialogs();
        // The invoice of customer 3 is refused with an empty reason, and nothing more is logged.
        assertEquals("Fail: ", lastToast());
        assertEquals(1, server.log.size());

        // With the server stopped, sending again and reopening document 1 must both keep the
        // session.
        server.stop();
        shadowOf(page).clickMenuItem(R.id.send);
        waitForDialogs();
        assertStillSignedIn(page);
        assertStillSignedIn(openInvoice("1"));
    }

    @Test
    public void aScannedCouponIsUsedOnceAndListed() throws Exception {
        signInToMain();
        buy("1", "SV001");
        buy("2", "SV002");
        customer_page customer = start(customer_page.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        customer.findViewById(R.id.button_completed_treatment).performClick();
        customer_use use = follow(customer, customer_use.class);
        waitForDialogs();
        ListView list = use.findViewById(R.id.listview_main);
        assertEquals(0, list.getAdapter().getCount());

        use.findViewById(R.id.fab_scan).performClick();
        // CP00002 was bought by customer 2, so customer 1 may not use it.
        scan(use, "CP00002");
        assertEquals("Fail: Coupon belongs to another customer", lastToast());
        use.findViewById(R.id.fab_scan).performClick();
        scan(use, "CP00001");
        assertEquals(List.of("CP00001"), column(list, R.id.textView_code));
        // A used coupon is listed at once with status USED.
        assertEquals(List.of("USED"), column(list, R.id.textView_status));
        use.findViewById(R.id.fab_scan).performClick();
        scan(use, "CP00001");
        // Using the same coupon a second time is refused.
        assertEquals("Fail: Coupon already used", lastToast());

        clickRow(list, 0);
        coupon_view coupon = follow(use, coupon_view.class);
        waitForDialogs();
        assertEquals("USED", text(coupon, R.id.textView_status));
    }

    @Test
    public void printSendsTheInvoiceToThePairedPrinter() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
        signInToMain();
        document_page page = openInvoice(buy("1", "SV001", "IT001"));
        // Printing needs the printer connection open. The page opens it itself, so the test waits
        // for the stream first.
        waitUntil(() -> page.MyPrintOrder.mmOutputStream != null);
        shadowOf(page).clickMenuItem(R.id.print);
        // Whatever the app writes to the shadow socket can be read back from this sink.
        InputStream printed = shadowOf(page.MyPrintOrder.mmSocket).getOutputStreamSink();
        waitUntil(() -> available(printed) > 0);
        byte[] bytes = new byte[available(printed)];
        printed.read(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        // 80.00 for SV001 plus 25.50 for one IT001 makes 105.50.
        assertTrue(text.contains("INV00001") && text.contains("105.50"));
        // Services print with their coupon code, and items print with a quantity.
        assertTrue(text.contains("CP00001 Facial Treatment") && text.contains("IT001 Shampoo x1"));

        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // Taps every ImageButton child of the toolbar, including its navigation button, after
        // which the page must be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                tap(page, toolbar.getChildAt(i));
            }
        }
        assertTrue(page.isFinishing());
        // Destroying the page must close the printer socket.
        controller(page).pause().stop().destroy();
        assertFalse(page.MyPrintOrder.mmSocket.isConnected());
    }

    /**
     * Turns the checked exception from available() into an AssertionError so it can be called
     * inside waitUntil's lambda.
     */
    static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
