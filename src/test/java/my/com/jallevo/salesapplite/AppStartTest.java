/*
 * Runs the app's launch path against the local server: a full sign-in that must end on the home
 * fragment with the session stored, and a launch with the server down.
 */
package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;

/** The app's start, as README runs it: splash, then login with the seeded account, then home. */
public class AppStartTest extends AppTest {

    @Test
    public void startsSplashLoginAndHome() {
        MainActivity main = signInToMain();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("F_HOME");
        assertTrue(home instanceof f_home && home.isVisible());
        // signInToMain uses the seeded demo account, so the stored id is demo and the token must
        // equal the one the server issued.
        assertEquals("demo", setting("set_user_id"));
        assertEquals(server.tokenOf("demo"), setting("set_token"));
        assertFalse(setting("set_login_datetime").isEmpty());
        System.out.println("Reached: splash -> login (signed in as " + setting("set_user_name")
                + ") -> MainActivity showing " + home.getClass().getSimpleName());
    }

    @Test
    public void splashPingsTheServer() {
        // Stopping the server before splash starts makes its ping fail, so the connection toast
        // names the configured URL.
        server.stop();
        start(splash.class);
        waitForDialogs();
        assertEquals("Fail to connect to http://127.0.0.1:8080/", lastToast());
    }
}
