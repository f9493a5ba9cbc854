/*
 * Drives RxMoreList under Robolectric against a local HTTP server on port 8088. The server's
 * replies come from a temporary catalogue file that each test fills before building the activity.
 * The server records every request, and the record is cleared before each test. The tests poll
 * that record and the view tree with idle, which alternates running the main looper with real
 * sleeps so that worker threads and image loads can finish. Each test starts and stops its own
 * server and tears down Glide, so no loader state carries over into the next test.
 */
package com.qualarel.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RxMoreListTest {

    // The hidden list address prefix, and the hidden field name that the game id follows in the
    // list request. Neither is decoded.
    private static final String LIST_PREFIX = "05151a195c4a5c15094f070c030c5d17024e2f0702171c1d09260f040328235b0c05";
    private static final String GAME_ID_FIELD = "4b0d0f1c08061b2b0a00030c390c1749";

    /**
     * A new temp file for each test, so one test's body never reaches another; it is deleted in
     * stopServer.
     */
    private Path catalogue;
    private HttpServer server;
    private String games;

    @Before
    public void startServer() throws IOException {
        // Keeps the unchanged catalogue text, so tests can edit a copy of it before writing it
        // out.
        games = Files.readString(Paths.get("stubs/catalogue.json"));
        catalogue = Files.createTempFile("catalogue", ".json");
        server = StubServer.start(catalogue.toString(), 8088);
        // requests is static, so without this the previous test's entries would remain and upset
        // the prefix checks and the get(0) below.
        StubServer.requests.clear();
    }

    @After
    public void stopServer() throws IOException {
        server.stop(0);
        // Resets Glide's singleton so the next test's activity starts with a fresh loader.
        Glide.tearDown();
        Files.delete(catalogue);
    }

    /** Runs the main looper and lets the other threads work until done holds or millis pass. */
    static void idle(long millis, BooleanSupplier done) {
        // done is checked before each 20 ms slice, so the loop returns at once if it already
        // holds; on timeout it returns without failing and leaves the assertion to the caller.
        // Both the shadow clock and the wall clock advance, because background threads need real
        // time.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            LockSupport.parkNanos(20_000_000);
        }
    }

    private RxMoreList open(String body) throws IOException {
        // Written before the activity is built; the server rereads the file on every request.
        Files.writeString(catalogue, body);
        return Robolectric.buildActivity(RxMoreList.class).setup().get();
    }

    private static RecyclerView showRows(RxMoreList activity, int rows) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits for exactly rows children; if the wait timed out, the assertEquals then reports
        // the count actually seen.
        idle(10_000, () -> list.getChildCount() == rows);
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static boolean received(String request) {
        // Prefix match against the recorded path, a space and the body, so a bare path matches
        // whatever body was sent to it.
        return StubServer.requests.stream().anyMatch(r -> r.startsWith(request));
    }

    private static void assertReceived(String request) {
        idle(10_000, () -> received(request));
        assertTrue(request, received(request));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void opensAndRequestsTheListForItsGame() throws IOException {
        RxMoreList activity = open(games);
        assertEquals("More games", activity.getSupportActionBar().getTitle().toString());
        assertTrue(RxMoreList.isRunning);
        assertReceived("/list/");
        // Relies on the list request being the first one recorded, with the game id 1001 right
        // after the field name in its body.
        assertTrue(StubServer.requests.get(0).contains(GAME_ID_FIELD + "1001"));
    }

    @Test
    public void showsARowPerGame() throws IOException {
        View row = showRows(open(games), 3).getChildAt(0);
        assertEquals("Tower Stack", text(row, R.id.title_gameitem));
        assertEquals("2019-03-01", text(row, R.id.release_time_gameitem));
        assertEquals("1,234,567 DL", text(row, R.id.rec_download));
        assertEquals(5, ((RatingBar) row.findViewById(R.id.rating_rec)).getRating(), 0);
        assertReceived("/icon/1_tower");
    }

    @Test
    public void showsNoLabelForZeroDownloads() throws IOException {
        // The third catalogue game is expected to have a zero download count, which shows as an
        // empty label.
        assertEquals("", text(showRows(open(games), 3).getChildAt(2), R.id.rec_download));
    }

    @Test
    public void redirectsToTheGameUrlInAnyCase() throws IOException {
        // A lone object instead of an array: the server passes it through unchanged, and the
        // activity is expected to open that address and finish.
        RxMoreList activity = open("{\"GameUrl\": \"https://example.com/tower\"}");
        idle(10_000, activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/tower", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapSendsTheStatAndOpensTheStoreUrl() throws IOException {
        RxMoreList activity = open(games);
        showRows(activity, 3).getChildAt(0).performClick();
        // peek leaves the intent queued, so the get below still returns it.
        idle(10_000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.tower", intent.getDataString());
        // game_id comes from the tapped first row, and launch_game_id is the stored game id that
        // the first test also expects to be 1001.
        assertReceived("/stat action=download_more_games&game_id=1&launch_game_id=1001");
    }

    @Test
    public void aTapOnALinkThatNoAppOpensCrashesNothing() throws IOException {
        // With activity checking on, starting a VIEW intent that no activity resolves throws
        // ActivityNotFoundException, as on a device with no app for the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions left unhandled on any thread, including a worker thread that starts
        // the activity; the finally block restores the previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            showRows(open(games), 3).getChildAt(0).performClick();
            assertReceived("/click/1");
            // Waits the full second unless a crash arrives sooner, because the click reply and the
            // failed start both come after the /click/ request.
            idle(1_000, () -> !crashes.isEmpty());
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void showsNothingForABodyThatIsNotJson() throws IOException {
        RxMoreList activity = open("not json");
        // Always runs the full second, because there is no event to wait for when nothing should
        // appear.
        idle(1_000, () -> false);
        assertTrue(received("/list/"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void stopsBindingAGameAtAMissingKey() throws IOException {
        // String.replace removes every occurrence of that author pair. The rows still appear, but
        // with an empty title and no click listener, so binding is expected to stop at the first
        // missing key, before those are set.
        View row = showRows(open(games.replace("\"author\": \"Example Studio\", ", "")), 3).getChildAt(0);
        assertEquals("", text(row, R.id.title_gameitem));
        assertFalse(row.hasOnClickListeners());
    }

    @Test
    public void asksTheSecondServerWhenTheFirstFails() throws IOException {
        // Saved so that the override can be put back for later tests.
        String first = System.getProperty(LIST_PREFIX);
        // /gone/ falls to the server's last branch and gets a 404, so the list is expected to be
        // fetched again under /list2/.
        System.setProperty(LIST_PREFIX, "http://127.0.0.1:8088/gone/");
        try {
            showRows(open(games), 3);
            assertReceived("/gone/");
            assertReceived("/list2/");
        } finally {
            System.setProperty(LIST_PREFIX, first);
        }
    }
}
