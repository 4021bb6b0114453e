/*
 * Exercises the login screen with a wrong password, an empty field, a stored session that skips
 * the form, and no server at all.
 */
package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void wrongPasswordStaysOnLoginWithTheServersMessage() {
        login login = openLogin();
        signIn(login, "demo", "wrong");
        waitForDialogs();
        assertEquals("Fail: Invalid user id or password", lastToast());
        assertFalse(login.isFinishing());
        // A failed sign-in stores no token.
        assertEquals("", setting("set_token"));
    }

    @Test
    public void anEmptyFieldIsNamedAndNothingIsSent() {
        login login = openLogin();
        int dialogs = ShadowDialog.getShownDialogs().size();
        signIn(login, "demo", "");
        assertEquals(" Password is empty. ", lastToast());
        // No new dialog and no started activity show that nothing was sent for an empty password.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aStoredSessionSkipsTheForm() {
        signInToMain();
        login again = start(login.class);
        assertTrue(again.isFinishing());
        // With a stored session, login finishes at once and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noServerGivesTheConnectionToast() {
        server.stop();
        login login = openLogin();
        int toasts = ShadowToast.shownToastCount();
        signIn(login, "demo", "demo123");
        waitForDialogs();
        // Exactly one toast appears, the connection failure, with no second message after it.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Fail to connect to http://127.0.0.1:8080/", lastToast());
    }
}
