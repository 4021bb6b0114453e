package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The password change of f_setting and the two report pages. */
public class SettingReportTest extends AppTest {

    @Test
    public void aChangedPasswordIsTheOneThatSignsIn() throws Exception {
        f_setting setting = navigate(signInToMain(), R.id.nav_setting);
        View view = setting.getView();
        ((TextView) view.findViewById(R.id.editText_password1)).setText("secret9");
        ((TextView) view.findViewById(R.id.editText_password2)).setText("secret9");
        view.findViewById(R.id.button_save).performClick();
        waitForDialogs();
        assertEquals("Password Changed", lastToast());
        assertTrue(server.requests.contains("POST /apiv1/save_password.php"));
        assertFalse(server.requests.toString().contains("secret9") || server.requests.toString().contains("demo123"));

        assertTrue(api("login", "pwd", "demo123").contains("\"NO\""));
        assertTrue(api("login", "pwd", "secret9").contains("\"YES\""));
    }

    @Test
    public void aSaveThatCannotReachTheServerKeepsTheSession() {
        MainActivity main = signInToMain();
        f_setting setting = navigate(main, R.id.nav_setting);
        View view = setting.getView();
        ((TextView) view.findViewById(R.id.editText_password1)).setText("secret9");
        ((TextView) view.findViewById(R.id.editText_password2)).setText("secret9");
        server.stop();
        view.findViewById(R.id.button_save).performClick();
        waitForDialogs();
        assertStillSignedIn(main);
    }

    @Test
    public void twoDifferentPasswordsAreRefusedOnTheForm() throws Exception {
        f_setting setting = navigate(signInToMain(), R.id.nav_setting);
        View view = setting.getView();
        ((TextView) view.findViewById(R.id.editText_password1)).setText("secret9");
        ((TextView) view.findViewById(R.id.editText_password2)).setText("secret8");
        int dialogs = ShadowDialog.getShownDialogs().size();
        view.findViewById(R.id.button_save).performClick();
        assertEquals(" Both Passwords not match. ", lastToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theReportsLoadTheServersPagesWithTheSession() throws Exception {
        MainActivity main = signInToMain();
        buy("1", "SV001", "IT001");
        buy("2", "SV002");
        String session = "?u=demo&t=" + server.tokenOf("demo");

        assertEquals("http://127.0.0.1:8080/apiv1/html_report.php" + session, loadedPage(main, R.id.nav_report));
        assertEquals("http://127.0.0.1:8080/apiv1/html_report2.php" + session, loadedPage(main, R.id.nav_report2));

        String page = api("html_report");
        assertTrue(page.contains("INV00001") && page.contains("105.50") && page.contains("INV00002"));
        assertTrue(page.contains("225.50"));
        assertTrue(page.contains("CP00001") && page.contains("Hair Spa") && page.contains("ACTIVE"));
    }

    /** Shows a report and returns the address its WebView loads; the host's WebView then finishes the page. */
    static String loadedPage(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = main.findViewById(R.id.wb_report);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return url;
    }
}
