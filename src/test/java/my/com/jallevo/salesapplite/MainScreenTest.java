/*
 * Starts MainActivity after signing in and checks how it handles each server answer to its startup
 * requests. The cases are a valid session, a session replaced by a newer login, a stopped server,
 * a stalled server, and a rotation while requests hang. The ping in f_about and the kick-out a
 * fragment gives on a dropped session are covered the same way. Settings live in the app_db SQLite
 * database, which the tests read through setting.
 */
package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's ping and session check, f_about's ping, and a session the server dropped. */
public class MainScreenTest extends AppTest {

    @Test
    public void aValidSessionStaysAndItsPushTokenIsSent() {
        signInToMain();
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("app_db", 0, null);
        // The push token is written straight into t_setting. The next start must send it, and the
        // server records it for user demo.
        db.execSQL("update t_setting set set_fcm_token = ?", new Object[]{"push-1"});
        MainActivity main = start(MainActivity.class);
        waitForDialogs();
        assertEquals("push-1", server.pushTokenOf("demo"));
        assertFalse(main.isFinishing());
        // A valid session shows no toast at all.
        assertNull(lastToast());
    }

    @Test
    public void aSessionTheServerNoLongerHoldsReturnsToLoginCleared() throws Exception {
        signInToMain();
        // Logging in again on the server replaces the session, so the token the app holds is no
        // longer valid.
        api("login", "pwd", "demo123");
        MainActivity main = start(MainActivity.class);
        waitForDialogs();
        assertTrue(main.isFinishing());
        assertEquals(login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Both the token and the user id are cleared before the app returns to login.
        assertEquals("", setting("set_token"));
        assertEquals("", setting("set_user_id"));
    }

    @Test
    public void aServerThatIsDownGivesTheFailToastAndKeepsTheSession() {
        signInToMain();
        server.stop();
        MainActivity main = start(MainActivity.class);
        waitForDialogs();
        assertEquals("Fail to connect to http://127.0.0.1:8080/", lastToast());
        assertStillSignedIn(main);
    }

    @Test
    public void aServerThatNeverAnswersLetsTheScreenGo() throws Exception {
        signInToMain();
        try (ServerSocket stalled = stall()) {
            MainActivity main = start(MainActivity.class);
            waitForDialogs();
            assertStillSignedIn(main);
        }
    }

    @Test
    public void aRotationWhileTheChecksRunClosesTheOldScreensDialogs() throws Exception {
        signInToMain();
        try (ServerSocket stalled = stall()) {
            MainActivity main = start(MainActivity.class);
            List<Dialog> loading = new ArrayList<>();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) {
                    loading.add(d);
                }
            }
            // With the server stalled, both startup requests are pending, each showing its own
            // loading dialog.
            assertEquals(2, loading.size());
            controller(main).recreate();
            for (Dialog d : loading) {
                // Recreating the activity must dismiss every loading dialog of the old activity.
                assertFalse(d.isShowing());
            }
        }
        waitForDialogs();
    }

    @Test
    public void aboutPingsTheServer() {
        MainActivity main = signInToMain();
        server.stop();
        assertTrue(navigate(main, R.id.nav_about) instanceof f_about);
        // Opening f_about pings the server, so a stopped server shows the connection failure.
        assertEquals("Fail to connect to http://127.0.0.1:8080/", lastToast());
    }

    @Test
    public void aScreenWhoseSessionTheServerDroppedKicksOut() throws Exception {
        MainActivity main = signInToMain();
        api("login", "pwd", "demo123");
        navigate(main, R.id.nav_customer);
        // With a dropped session, opening the customer list shows Kicked Out, finishes main, and
        // starts login with the token cleared.
        assertEquals("Kicked Out", lastToast());
        assertTrue(main.isFinishing());
        next(main, login.class);
        assertEquals("", setting("set_token"));
    }
}
