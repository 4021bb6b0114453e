package my.com.jallevo.salesapplite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.SalesServer;

/**
 * Runs the app under Robolectric against the server replacement of stubs/, started on the port
 * that system_cloud_server_url names, with fresh seeded data for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    SalesServer server;
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = SalesServer.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Polls the main looper until the condition holds: AsyncTasks work on real threads. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return start(type, intent);
    }

    /** Starts the activity of the given type that the given one started, as Android would. */
    <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(type, next(from, type));
    }

    /** The next intent that the activity started for the given screen. */
    static Intent next(Activity from, Class<?> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(type.getName()));
        if (next == null) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        return next;
    }

    /** Goes splash -> login, as the app starts. */
    login openLogin() {
        splash splash = start(splash.class);
        waitForDialogs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(splash, login.class);
    }

    /** Signs in through the login form. */
    static void signIn(login login, String userId, String password) {
        type(login, R.id.userIDTextInputEditText, userId);
        type(login, R.id.passwordTextInputEditText, password);
        login.findViewById(R.id.btn_continue).performClick();
    }

    /** Signs in with the seeded account and opens the main screen. */
    MainActivity signInToMain() {
        login login = openLogin();
        signIn(login, "demo", "demo123");
        waitUntil(login::isFinishing);
        MainActivity main = follow(login, MainActivity.class);
        waitForDialogs();
        return main;
    }

    /** Chooses a drawer item of the main screen and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    static <F extends Fragment> F navigate(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        waitForDialogs();
        return (F) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** The controller that started the screen, to rotate or close it as Android would. */
    ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    /** Brings a screen back to the front, as when the screen it opened closes. */
    void comeBack(Activity activity) {
        controller(activity).pause().resume();
        waitForDialogs();
    }

    /** Stops the server; until closed, its port takes connections and never answers. */
    ServerSocket stall() throws IOException {
        server.stop();
        return new ServerSocket(8080, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** A call that failed on the way left the user signed in, on the same screen, with the toast. */
    static void assertStillSignedIn(Activity screen) {
        assertFalse(screen.isFinishing());
        assertFalse(setting("set_token").isEmpty());
        assertTrue(ShadowToast.showedToast("Fail to connect to http://127.0.0.1:8080/"));
    }

    /** Waits until every progress dialog that the screens show is dismissed. */
    static void waitForDialogs() {
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the given view in each row of a screen's list, after laying the rows out. */
    static List<String> column(ListView list, int id) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            values.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return values;
    }

    /** Taps the view as a finger would: a touch at its centre, dispatched to the window's decor view. */
    static void tap(Activity activity, View view) {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        decor.measure(MeasureSpec.makeMeasureSpec(screen.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(screen.heightPixels, MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    static String setting(String column) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("app_db", 0, null);
        try (Cursor c = db.rawQuery("select " + column + " from t_setting", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The question a screen shows last (an AlertDialog that is not a progress dialog). */
    static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no question shown");
    }

    /** Hands the screen the scanner's answer to the camera it started, as Android would. */
    static void scan(Activity activity, String code) {
        Intent camera = next(activity, camera.class);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("scanned_code", code));
        waitForDialogs();
    }

    /** Calls the server replacement directly, as the signed-in user, to set up data for a test. */
    String api(String name, String... params) throws Exception {
        StringBuilder link = new StringBuilder("http://127.0.0.1:8080/apiv1/" + name + ".php?u=demo&t=" + server.tokenOf("demo"));
        for (int i = 0; i < params.length; i += 2) {
            link.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        try (InputStream in = new URL(link.toString()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    JSONObject apiJson(String name, String... params) throws Exception {
        return new JSONObject(api(name, params));
    }

    /** Confirms a cart of the given product codes for a customer on the server; returns the document id. */
    String buy(String customerId, String... codes) throws Exception {
        for (String code : codes) {
            api("add_cart", "id", customerId, "code", code);
        }
        api("confirm_cart", "id", customerId);
        JSONObject list = apiJson("get_customer_purchase", "id", customerId);
        return list.getJSONArray("document_list").getJSONObject(0).getString("id");
    }
}
