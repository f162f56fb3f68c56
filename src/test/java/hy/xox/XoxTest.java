/*
 * Robolectric tests that run MainActivity against a MockWebServer listening on the port of
 * App.ENDPOINT, so the activity's requests reach it. Each test queues a reply with reply() before
 * the tap or menu click that sends the request, because MockWebServer hands out queued responses
 * in order. await() then idles the main looper until the activity shows the result, and cell()
 * reads the board from the view tree. Assertions check the drawn marks, highlight colours, toasts,
 * the request paths and request count, and the stored crash trace.
 */
package hy.xox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class XoxTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own server and
     * response queue.
     */
    MockWebServer server = new MockWebServer();
    MainActivity a;

    @Before
    public void start() throws Exception {
        server.start(HttpUrl.get(App.ENDPOINT).port());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** A server reply: cells lists the board from index 0, the rest is empty. */
    void reply(String g, String cells, String error) {
        Map<String, Object> state = new HashMap<>();
        state.put("g", g);
        // Pads cells to 64 with underscores, so "o" becomes 'o' followed by 63 '_'; a longer
        // string is not cut to 64.
        state.put("f", String.format("%-64s", cells).replace(' ', '_').toCharArray());
        state.put("error", error);
        server.enqueue(new MockResponse().setBody(MainActivity.gson.toJson(state)));
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper so
        // posted callbacks run; if the condition never holds, the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void launch(String cells) throws Exception {
        // The activity sends its opening request while it starts, so the reply must be queued
        // before setupActivity.
        reply("G1", cells, null);
        a = Robolectric.setupActivity(MainActivity.class);
        await(() -> !a.locked);
        // Consumes the opening request, so the next takeRequest returns the first request a test
        // itself caused.
        assertEquals("/xox", server.takeRequest().getPath());
    }

    TextView cell(int idx) {
        // Rows are the even-indexed children of the first child of root, and cells are the
        // even-indexed children of a row: cell 9 is child 2 of row child 2.
        ViewGroup rows = (ViewGroup) a.root.getChildAt(0);
        return (TextView) ((ViewGroup) rows.getChildAt(idx / 8 * 2)).getChildAt(idx % 8 * 2);
    }

    int background(int idx) {
        ColorDrawable d = (ColorDrawable) cell(idx).getBackground();
        // A cell with no background reads as 0, so unhighlighted cells compare equal to 0.
        return d == null ? 0 : d.getColor();
    }

    @Test
    public void launchDrawsFreshGame() throws Exception {
        launch("o");
        assertEquals("o", cell(0).getText().toString());
        for (int i = 1; i < 64; i++) assertEquals("", cell(i).getText().toString());
    }

    @Test
    public void moveSendsCellAndDrawsReply_takenCellSendsNothing() throws Exception {
        launch("o");
        reply("G1", "ox_______o", null);
        cell(1).performClick();
        // The x is checked before await, so it must be drawn at the tap, before the server reply
        // arrives.
        assertEquals("x", cell(1).getText().toString());
        await(() -> !a.locked);
        assertEquals("/xox?g=G1&m=1", server.takeRequest().getPath());
        assertEquals("o", cell(9).getText().toString());

        // Cell 9 already holds an o, so the tap must leave the activity unlocked and send nothing;
        // the count stays at 2 (launch plus move).
        cell(9).performClick();
        assertFalse(a.locked);
        assertEquals(2, server.getRequestCount());
        assertEquals("o", cell(9).getText().toString());
    }

    @Test
    public void highlightColoursOnlyFirstRunOfFive() throws Exception {
        // x four in row 0, o five down-right from cell 9, x five down column 7
        launch("xxxx____" + "_o_____x" + "__o____x" + "___o___x" + "____o__x" + "_____o_x");
        int nice = a.getResources().getColor(R.color.nice), lemon = a.getResources().getColor(R.color.lemon);
        for (int i = 0; i < 64; i++) {
            // Only cells 9, 18, 27, 36 and 45, the o diagonal, are expected in nice; the x five in
            // column 7 (15 to 47) and x's four in row 0 stay uncoloured.
            assertEquals("cell " + i, i % 9 == 0 && i > 0 && i < 46 ? nice : 0, background(i));
        }
        reply("G1", "________" + "xxxxx___", null);
        cell(63).performClick();
        await(() -> !a.locked);
        // The x run at cells 8 to 12 is expected in lemon, and cell 13, outside the run, stays
        // uncoloured.
        for (int i = 8; i < 13; i++) assertEquals(lemon, background(i));
        assertEquals(0, background(13));
    }

    @Test
    public void errorReplyShowsToastAndLocksUntilNewGame() throws Exception {
        launch("");
        reply("G1", "x_o", "You lose");
        cell(0).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("You lose", ShadowToast.getTextOfLatestToast());
        // The board in an error reply is still drawn, and the error text becomes the toast.
        assertEquals("o", cell(2).getText().toString());
        cell(5).performClick();
        // After the error, taps draw nothing and send no request.
        assertEquals("", cell(5).getText().toString());
        assertEquals(2, server.getRequestCount());

        reply("G2", "", null);
        shadowOf(a).clickMenuItem(R.id.new_game);
        await(() -> !a.locked);
        // Discards the move request from the tap on cell 0, so the next takeRequest returns the
        // new-game request.
        server.takeRequest();
        assertEquals("/xox", server.takeRequest().getPath());
        assertEquals("", cell(2).getText().toString());
    }

    @Test
    public void connectionFailureShowsToastAndIgnoresTaps() throws Exception {
        launch("");
        // Stopping the server makes the move request fail to connect; the toast is expected to
        // name the host.
        server.shutdown();
        cell(0).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
        cell(5).performClick();
        assertEquals("", cell(5).getText().toString());
    }

    @Test
    public void emptyReplyDrawsNothing_nonJsonReplyShowsToast() throws Exception {
        launch("");
        server.enqueue(new MockResponse());
        cell(0).performClick();
        // An empty body is expected to leave state null and the activity locked.
        await(() -> a.state == null);
        assertTrue(a.locked);

        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        shadowOf(a).clickMenuItem(R.id.new_game);
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(a.locked);
        // A non-JSON reply must show a toast without storing a crash trace.
        assertNull(a.getSharedPreferences(App.PREF, 0).getString(App.KEY_CRASH, null));
    }

    @Test
    public void crashTraceIsUploadedOnceOnNextLaunch() throws Exception {
        launch("");
        // checkExit throws, so the handler's exit call ends in a SecurityException instead of
        // stopping the JVM; checkPermission allows everything else, including removing this
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            // Calls the installed default handler directly; fail() runs only if the handler
            // returns without trying to exit.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        SharedPreferences pref = a.getSharedPreferences(App.PREF, 0);
        String trace = pref.getString(App.KEY_CRASH, null);
        // The stored trace starts with the game id on its own line, then the exception.
        assertTrue(trace.startsWith("G1\njava.lang.IllegalStateException: boom"));

        server.enqueue(new MockResponse().setBody("ok"));
        App app = (App) RuntimeEnvironment.getApplication();
        // Running onCreate again acts as the next launch, which is expected to POST the stored
        // trace once and then clear the preferences.
        app.onCreate();
        RecordedRequest up = server.takeRequest();
        assertEquals("POST /xox/crashreport HTTP/1.1", up.getRequestLine());
        assertEquals(trace, up.getBody().readUtf8());
        assertTrue(pref.getAll().isEmpty());
    }
}
