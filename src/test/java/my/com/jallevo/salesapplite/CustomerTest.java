/*
 * Checks the customer screens against the test server: the f_customer list and its search,
 * customer_form for new and edited customers, customer_page with its menu items, and the product
 * purchase screen it opens. Later tests either stop the server or stall it, and require every
 * screen to stay signed in rather than lose the session. stall() yields a ServerSocket held in
 * try-with-resources. Inside that block the server never answers, so requests hang until the block
 * closes it.
 */
package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;

import java.net.ServerSocket;
import java.util.List;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The customer list, the customer form, the customer page and the screens it opens. */
public class CustomerTest extends AppTest {

    @Test
    public void theListShowsCustomersAndTheSearchNarrowsIt() {
        f_customer list = navigate(signInToMain(), R.id.nav_customer);
        // Three customers are seeded, and they are listed as C0001 to C0003.
        assertEquals(List.of("C0001", "C0002", "C0003"), column(list.listview_main, R.id.textView_code));

        ((SearchView) list.getView().findViewById(R.id.searchview_main)).setQuery("BALA", true);
        waitForDialogs();
        assertEquals(List.of("Bala Kumar"), column(list.listview_main, R.id.textView_name));
    }

    @Test
    public void aNewCustomerIsSavedWithANewCodeAndListed() {
        MainActivity main = signInToMain();
        f_customer list = navigate(main, R.id.nav_customer);
        tap(main, list.getView().findViewById(R.id.fab_add_new));
        // The form is started by MainActivity, which hosts the fragment, so it is followed from
        // main.
        customer_form form = follow(main, customer_form.class);
        type(form, R.id.editText_name, "Dewi Lim");
        type(form, R.id.editText_email, "dewi@example.com");
        type(form, R.id.editText_phone, "017-1112222");
        form.findViewById(R.id.button_save).performClick();
        waitForDialogs();
        assertEquals("Saved", lastToast());
        assertTrue(form.isFinishing());

        comeBack(main);
        // The new customer gets the next code, C0004, and appears as the fourth row (index 3).
        assertEquals("C0004", column(list.listview_main, R.id.textView_code).get(3));
        assertEquals("Dewi Lim", column(list.listview_main, R.id.textView_name).get(3));
    }

    @Test
    public void theFormRefusesAnEmptyNamePhoneOrEmail() {
        signInToMain();
        customer_form form = start(customer_form.class);
        type(form, R.id.editText_address, "1 Jalan Baru");
        // The dialog count taken before saving must not change. No loading dialog appears, which
        // the test takes to mean that no request was sent for an invalid form.
        int dialogs = ShadowDialog.getShownDialogs().size();
        form.findViewById(R.id.button_save).performClick();
        // Every empty required field is named, in the order name, phone, email. The typed address
        // does not make the form valid.
        assertEquals(" Name is empty.  Phone is empty.  Email is empty. ", lastToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theCustomerPageShowsTheServersDetails() {
        signInToMain();
        customer_page page = start(customer_page.class, "id", "2", "code", "C0002", "name", "Bala Kumar");
        waitForDialogs();
        assertEquals("Bala Kumar", text(page, R.id.textView_full_name));
        assertEquals("bala@example.com", text(page, R.id.textView_email));
        assertEquals("013-9876543", text(page, R.id.textView_phone));
        assertEquals("5 Lorong Maarof, Bangsar", text(page, R.id.textView_address));
    }

    @Test
    public void editFillsTheFormFromTheServerAndSavesTheChange() throws Exception {
        signInToMain();
        customer_page page = start(customer_page.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        // Edit sits in the page's options menu, so it is clicked through the shadow.
        shadowOf(page).clickMenuItem(R.id.edit);
        customer_form form = follow(page, customer_form.class);
        waitForDialogs();
        // The form's email must come from the server, because only id, code and name were passed
        // to the page.
        assertEquals("alice@example.com", text(form, R.id.editText_email));
        type(form, R.id.editText_phone, "019-0000001");
        form.findViewById(R.id.button_save).performClick();
        waitForDialogs();
        assertEquals("Saved", lastToast());

        comeBack(page);
        // The page shows the new phone after coming back, so it reloads its details on return.
        assertEquals("019-0000001", text(page, R.id.textView_phone));
        assertEquals("Alice Tan", text(page, R.id.textView_full_name));
    }

    @Test
    public void viewCardShowsTheCustomersNameAndCode() {
        signInToMain();
        customer_page page = start(customer_page.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        shadowOf(page).clickMenuItem(R.id.view_card);
        customer_card card = follow(page, customer_card.class);
        assertEquals("Alice Tan", text(card, R.id.textView_name));
        assertEquals("C0001", text(card, R.id.textView_code));
    }

    @Test
    public void aScannedProductIsRecordedAsThePurchaseOfTheCustomer() {
        signInToMain();
        customer_page page = start(customer_page.class, "id", "2", "code", "C0002", "name", "Bala Kumar");
        waitForDialogs();
        page.findViewById(R.id.button_purchase_item_product).performClick();
        customer_purchase_product purchases = follow(page, customer_purchase_product.class);
        waitForDialogs();
        ListView list = purchases.findViewById(R.id.listview_main);

        purchases.findViewById(R.id.fab_scan).performClick();
        // A scanned item is listed at once with its code and its name.
        scan(purchases, "IT002");
        assertEquals(List.of("IT002"), column(list, R.id.textView_code));
        assertEquals(List.of("Hand Cream"), column(list, R.id.textView_name));

        purchases.findViewById(R.id.fab_scan).performClick();
        scan(purchases, "XX999");
        // An unknown code shows the failure and leaves the single row as it was.
        assertEquals("Fail: Product not found", lastToast());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aServerThatIsDownKeepsTheSessionOnTheCustomerScreens() {
        MainActivity main = signInToMain();
        f_customer list = navigate(main, R.id.nav_customer);
        // The server is stopped after the list has loaded, so only the search and the screens
        // below meet a dead server.
        server.stop();
        ((SearchView) list.getView().findViewById(R.id.searchview_main)).setQuery("BALA", true);
        waitForDialogs();
        assertStillSignedIn(main);

        customer_page page = start(customer_page.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        assertStillSignedIn(page);
        customer_form form = start(customer_form.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        assertStillSignedIn(form);
        type(form, R.id.editText_name, "Alice Tan");
        type(form, R.id.editText_email, "alice@example.com");
        type(form, R.id.editText_phone, "012-3456789");
        form.findViewById(R.id.button_save).performClick();
        waitForDialogs();
        assertStillSignedIn(form);

        // Coupon scans on both use screens also run against the stopped server.
        customer_use use = start(customer_use.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        assertStillSignedIn(use);
        use.findViewById(R.id.fab_scan).performClick();
        scan(use, "CP00001");
        assertStillSignedIn(use);
        customer_use_other other = start(customer_use_other.class, "id", "1", "code", "C0001", "name", "Alice Tan");
        waitForDialogs();
        assertStillSignedIn(other);
        other.findViewById(R.id.fab_scan).performClick();
        scan(other, "CP00001");
        assertStillSignedIn(other);
    }

    @Test
    public void aServerThatNeverAnswersLetsTheCustomerPageAndFormGo() throws Exception {
        signInToMain();
        try (ServerSocket stalled = stall()) {
            customer_page page = start(customer_page.class, "id", "1", "code", "C0001", "name", "Alice Tan");
            waitForDialogs();
            assertStillSignedIn(page);
            customer_form form = start(customer_form.class);
            type(form, R.id.editText_name, "Dewi Lim");
            type(form, R.id.editText_email, "dewi@example.com");
            type(form, R.id.editText_phone, "017-1112222");
            form.findViewById(R.id.button_save).performClick();
            waitForDialogs();
            assertStillSignedIn(form);
        }
    }

    @Test
    public void aRotationWhileTheListLoadsKeepsTheAppRunning() throws Exception {
        MainActivity main = signInToMain();
        // The controller is taken before the stall so the same activity can be recreated while its
        // fragment is still loading.
        ActivityController<?> rotated = controller(main);
        try (ServerSocket stalled = stall()) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_customer, 0);
            shadowOf(Looper.getMainLooper()).idle();
            rotated.recreate();
        }
        // After the socket closes, waiting lets the hung requests end before the recreated
        // activity is checked.
        waitForDialogs();
        assertStillSignedIn(rotated.get());
    }
}
