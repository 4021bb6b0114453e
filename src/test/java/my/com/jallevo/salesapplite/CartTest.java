/*
 * Drives the cart screens under Robolectric against the local test server. The tests scan products
 * into customer_purchase_cart, change or delete one line through cart_item, confirm the cart into
 * a document, and keep the session when the server stops. Each test signs in first. It then fills
 * the cart either through the screens or straight through the api helper, and reads the results
 * from the list rows and the total field. Dialogs that ask for a value are handled by answer,
 * which types into the dialog's field and presses its positive button.
 */
package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;

/** The cart of customer_purchase_cart, its lines in cart_item, and its confirmation. */
public class CartTest extends AppTest {

    /**
     * Types into the dialog's own view and presses its positive button. That view must be an
     * EditText, or the cast throws. The wait afterwards lets whatever the button starts settle
     * before the caller asserts.
     */
    static void answer(AlertDialog question, String text) {
        ((EditText) shadowOf(question).getView()).setText(text);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialogs();
    }

    @Test
    public void scannedProductsFillTheCartAndItsTotal() {
        signInToMain();
        // The cart is reached the way a user reaches it: customer page, then purchases list, then
        // its scan button. This way the cart gets its extras from the purchases screen rather than
        // from the test.
        customer_page page = start(customer_page.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        page.findViewById(R.id.button_purchase_item).performClick();
        customer_purchase purchases = follow(page, customer_purchase.class);
        waitForDialogs();
        purchases.findViewById(R.id.fab_scan).performClick();
        customer_purchase_cart cart = follow(purchases, customer_purchase_cart.class);
        waitForDialogs();
        ListView list = cart.findViewById(R.id.listview_main);

        cart.findViewById(R.id.fab_scan).performClick();
        scan(cart, "SV001");
        // A service scan adds its line at once. 80.00 is the SV001 price, and with only this line
        // it is also the total.
        assertEquals(List.of("Facial Treatment"), column(list, R.id.textView_name));
        assertEquals("80.00", text(cart, R.id.textView_total_amount));

        cart.findViewById(R.id.fab_scan).performClick();
        scan(cart, "IT001");
        // A retail item asks for a quantity first, so the second row does not exist until the
        // dialog is answered.
        assertEquals(1, list.getAdapter().getCount());
        answer(alert(), "2");
        // A quantity of 2 gives 51.00, which is 25.50 each. The total becomes 80.00 + 51.00 =
        // 131.00.
        assertEquals(List.of("80.00", "51.00"), column(list, R.id.textView_amount));
        assertEquals("131.00", text(cart, R.id.textView_total_amount));

        cart.findViewById(R.id.fab_scan).performClick();
        scan(cart, "XX999");
        // An unknown code shows the failure message and leaves both rows in place.
        assertEquals("Fail: Product not found", lastToast());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aDiscountChangesTheLineAndTheTotalAndDeleteRemovesTheLine() throws Exception {
        signInToMain();
        // The line is added through the server directly, so the test starts on a cart that already
        // holds one SV001 line.
        api("add_cart", "id", "1", "code", "SV001");
        customer_purchase_cart cart = start(customer_purchase_cart.class, "id", "1", "code", "C0001");
        waitForDialogs();
        ListView list = cart.findViewById(R.id.listview_main);
        clickRow(list, 0);
        cart_item line = follow(cart, cart_item.class);
        waitForDialogs();
        assertEquals("Alice Tan", text(line, R.id.textView_name));
        assertEquals("SV001", text(line, R.id.textView_product_code));
        assertEquals("Facial Treatment", text(line, R.id.textView_product_name));

        line.findViewById(R.id.button_discount_cart_item).performClick();
        answer(alert(), "150");
        assertEquals("Fail: Discount must be a number from 0 to 100", lastToast());
        // A discount outside 0 to 100 keeps the line screen open so the user can try again.
        assertFalse(line.isFinishing());
        line.findViewById(R.id.button_discount_cart_item).performClick();
        answer(alert(), "25");
        assertTrue(line.isFinishing());
        comeBack(cart);
        // 25 percent off 80.00 leaves 60.00. The cart shows this after coming back, so it reloads
        // its lines on return.
        assertEquals(List.of("60.00"), column(list, R.id.textView_amount));
        assertEquals("60.00", text(cart, R.id.textView_total_amount));

        clickRow(list, 0);
        line = follow(cart, cart_item.class);
        waitForDialogs();
        line.findViewById(R.id.button_delete_cart_item).performClick();
        waitForDialogs();
        assertTrue(line.isFinishing());
        comeBack(cart);
        assertEquals(0, list.getAdapter().getCount());
        // An empty cart shows 0.00 rather than a blank total.
        assertEquals("0.00", text(cart, R.id.textView_total_amount));
    }

    @Test
    public void confirmingMakesADocumentOfTheCartAndEmptiesIt() throws Exception {
        signInToMain();
        api("add_cart", "id", "1", "code", "SV001");
        // One SV001 plus two IT001 makes 80.00 + 51.00 = 131.00, which is the amount the document
        // must carry.
        api("add_cart", "id", "1", "code", "IT001", "quantity", "2");
        customer_purchase_cart cart = start(customer_purchase_cart.class, "id", "1", "code", "C0001");
        waitForDialogs();
        ((Spinner) cart.findViewById(R.id.spinner1)).setSelection(1);
        cart.findViewById(R.id.button_confirm_purchase).performClick();
        // Confirming asks first, and only the positive button goes ahead.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialogs();
        // The first document on a fresh server is numbered INV00001.
        assertEquals("Confirmation Success with document no: INV00001", lastToast());
        assertTrue(cart.isFinishing());
        assertEquals("Credit Card", cart.selected_method);
        String documents = api("get_customer_purchase", "id", "1");
        assertTrue(documents.contains("INV00001") && documents.contains("131.00"));
        // The server's cart is empty afterwards while the document holds 131.00, so confirming
        // moves the lines into the document.
        assertEquals(0, apiJson("get_customer_cart", "id", "1").getJSONArray("cart_list").length());

        cart = start(customer_purchase_cart.class, "id", "1", "code", "C0001");
        waitForDialogs();
        cart.findViewById(R.id.button_confirm_purchase).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialogs();
        // Confirming the now empty cart again is refused with its own message.
        assertEquals("Fail: Cart is empty", lastToast());
    }

    @Test
    public void aServerThatIsDownKeepsTheSessionOnTheCartScreens() throws Exception {
        signInToMain();
        api("add_cart", "id", "1", "code", "SV001");
        customer_purchase_cart cart = start(customer_purchase_cart.class, "id", "1", "code", "C0001");
        waitForDialogs();
        clickRow(cart.findViewById(R.id.listview_main), 0);
        // The line screen's intent is captured and started by hand so that the same intent can
        // open the screen again after the server stops.
        Intent lineIntent = next(cart, cart_item.class);
        cart_item line = start(cart_item.class, lineIntent);
        waitForDialogs();
        // The server is stopped only after the line has loaded, so every action below meets a dead
        // server.
        server.stop();

        line.findViewById(R.id.button_discount_cart_item).performClick();
        answer(alert(), "10");
        // Each check from here on requires the screen to still be signed in after a failed
        // request.
        assertStillSignedIn(line);
        line.findViewById(R.id.button_delete_cart_item).performClick();
        waitForDialogs();
        assertStillSignedIn(line);
        comeBack(cart);
        assertStillSignedIn(cart);
        line = start(cart_item.class, lineIntent);
        waitForDialogs();
        assertStillSignedIn(line);
        customer_purchase_cart_other other = start(customer_purchase_cart_other.class, "id", "1", "code", "C0001");
        waitForDialogs();
        assertStillSignedIn(other);
    }

    @Test
    public void aServerThatIsDownKeepsTheSessionOnThePurchaseScreens() {
        signInToMain();
        server.stop();
        customer_purchase purchases = start(customer_purchase.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        assertStillSignedIn(purchases);
        purchases.findViewById(R.id.fab_scan).performClick();
        // The purchases screen started the cart for a result. Handing back RESULT_OK with
        // scanned_code SV001 makes it act on a scan without running the cart screen at all.
        shadowOf(purchases).receiveResult(next(purchases, customer_purchase_cart.class), Activity.RESULT_OK,
                new Intent().putExtra("scanned_code", "SV001"));
        waitForDialogs();
        assertStillSignedIn(purchases);

        // The product screen and the other-product screen each scan IT001 against the stopped
        // server as well.
        customer_purchase_product products = start(customer_purchase_product.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        assertStillSignedIn(products);
        products.findViewById(R.id.fab_scan).performClick();
        scan(products, "IT001");
        assertStillSignedIn(products);

        customer_purchase_product_other others = start(customer_purchase_product_other.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        assertStillSignedIn(others);
        others.findViewById(R.id.fab_scan).performClick();
        scan(others, "IT001");
        assertStillSignedIn(others);
    }
}
