/*
 * Checks that the main screen's menu button opens the navigation drawer, and that the customer
 * item can be chosen from it with the action bar still shown.
 */
package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.Test;

public class HomeTest extends AppTest {

    @Test
    public void homeButtonOpensTheDrawerAndCustomerIsReachedFromIt() {
        MainActivity main = signInToMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.button_menu).performClick();
        // Robolectric draws no frames, so the drawer's slide is stepped here.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            drawer.computeScroll();
        }
        // After 100 steps of 10 ms each, one second in all, the drawer must be fully open.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        assertTrue(navigate(main, R.id.nav_customer) instanceof f_customer);
        assertTrue(main.getSupportActionBar().isShowing());
    }
}
