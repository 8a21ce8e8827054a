/*
 * Tests the app end to end under Robolectric. A class-wide setup runs stubs/WallzApi.java as a
 * separate java process on a free port and reads that port from its log. Each test then sets
 * wallz.endpoint, which WallzClient reads when constructed. The server's log doubles as a request
 * record: a test notes the log length at its start so requests() shows only its own traffic, and
 * settle() treats an unchanging log as the sign that network work has stopped. Assertions cover
 * grid contents by file name, page requests, detail navigation, paused image loads and header
 * hiding.
 */
package com.belmetia.wallz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.belmetia.wallz.ui.activities.DetailActivity;
import com.belmetia.wallz.ui.activities.MainActivity;
import com.belmetia.wallz.ui.adapters.GridScrollListener;
import com.belmetia.wallz.ui.fragments.GridFragment;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.squareup.picasso.Picasso;
import com.wallzapp.app.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's jobs under Robolectric against the API stand-in in stubs/, started here.
 */
@RunWith(RobolectricTestRunner.class)
public class WallzTest {
    /**
     * The server process, shared by every test in the class.
     */
    private static Process sStub;
    /**
     * Receives the server's stdout: first a line "port N", then one line per request URI,
     * including the image fetches under /img/.
     */
    private static File sLog;
    private static String sEndpoint;
    /**
     * Log length when the current test began. requests() slices from here.
     */
    private int mLogMark;

    @BeforeClass
    public static void startStub() throws Exception {
        sLog = File.createTempFile("stub", ".log");
        // Launches the server as a single-file source program, where argument 0 binds any free
        // port. Paths are relative, so the tests must run from the project root.
        sStub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/WallzApi.java", "0").redirectOutput(sLog).start();
        // Polls up to 300 times at 100 ms, about 30 s, until a newline shows the port line is
        // complete. If none ever appears, the split below throws.
        for (int i = 0; i < 300 && !log().contains("\n"); i++) {
            Thread.sleep(100);
        }
        sEndpoint = "http://localhost:" + log().trim().split("\\s+")[1];
    }

    @AfterClass
    public static void stopStub() {
        // Kills the server so it does not outlive the test run.
        sStub.destroy();
    }

    @Before
    public void pointAtStub() throws Exception {
        // Reset before every test, because one test points this at an unused port.
        System.setProperty("wallz.endpoint", sEndpoint);
        mLogMark = log().length();
    }

    private static String log() throws Exception {
        // The whole file is reread each call, since the other process keeps appending to it.
        return new String(Files.readAllBytes(sLog.toPath()));
    }

    /** The stand-in's requests since this test began. */
    private String requests() throws Exception {
        return log().substring(mLogMark);
    }

    /** Runs the main looper, its clock in step, until the stand-in has seen no request a while. */
    private void settle() throws Exception {
        // Starts at -1 so the first pass can never count as quiet.
        int length = -1;
        for (int i = 0, quiet = 0; i < 200 && quiet < 8; i++) {
            // Each pass runs 100 ms of the main looper's clock, executing posted tasks such as
            // response callbacks. It also sleeps 100 ms of real time so network threads progress.
            // Eight unchanged log lengths in a row, about 0.8 s, end the wait, and 200 passes,
            // about 20 s, cap it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            int now = log().length();
            quiet = now == length ? quiet + 1 : 0;
            length = now;
        }
    }

    private MainActivity start(int section, String category, String query) throws Exception {
        Intent intent = new Intent().putExtra("section_number", section)
                .putExtra("category", category).putExtra("search_query", query);
        // setup() takes the activity through create, start, resume and visible, so its fragment is
        // attached before settle waits for the network.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static GridView grid(MainActivity activity) {
        return activity.findViewById(R.id.grid_view);
    }

    /** The grid's image file names, in order. */
    private static List<String> cells(MainActivity activity) {
        List<String> cells = new ArrayList<>();
        GridView grid = grid(activity);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String url = (String) grid.getAdapter().getItem(i);
            cells.add(url.substring(url.lastIndexOf('/') + 1));
        }
        return cells;
    }

    @Test
    public void startShowsHeaderAndPagesThroughRecent() throws Exception {
        // No extras here, so this matches start(0, null, null).
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertTrue(activity.findViewById(R.id.sliding_tabs).isShown());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof GridFragment);
        // The post without an image adds no cell; empty page 5 adds none, so page 6 is never asked.
        assertEquals(Arrays.asList("blue-lake.png", "red-car.png", "green-forest.png",
                "night-city.png", "old-car.png", "star-field.png"), cells(activity));
        // The trailing newline matches page 5 exactly, not page 50.
        assertTrue(requests().contains("/api/recent?page=5\n"));
        assertFalse(requests().contains("page=6"));
    }

    @Test
    public void popularLoadsOnceAndNeverPages() throws Exception {
        MainActivity activity = start(1, null, null);
        assertEquals(Arrays.asList("sunset.png", "mountains.png", "waves.png", "desert.png",
                "snow.png"), cells(activity));
        // Splitting on "/api/" yields one more piece than there are matches. One request gives 2
        // pieces, hence 1, and /img/ fetches are not counted.
        assertEquals(1, requests().split("/api/").length - 1);
        // The image without a URL adds no cell and no name, so tapped cells keep their own names.
        grid(activity).performItemClick(grid(activity).getChildAt(2), 2, 2);
        // The started intent is captured by the shadow rather than launched, so its extras can be
        // read directly.
        assertEquals(Arrays.asList("Sunset", "Mountains", "Waves", "Desert", "Snow"), Arrays.asList(
                shadowOf(activity).getNextStartedActivity().getStringArrayExtra("image_names")));
    }

    @Test
    public void featuredPagesThroughFeaturedPosts() throws Exception {
        assertEquals(Arrays.asList("blue-lake.png", "green-forest.png", "old-car.png"),
                cells(start(2, null, null)));
        // Three featured posts at two per page fill pages 1 and 2. The listener still asks for
        // page 3, which comes back empty.
        assertTrue(requests().contains("/api/featured?page=3\n"));
    }

    @Test
    public void searchShowsMatchingPosts() throws Exception {
        // The server matches q inside post names, ignoring case.
        assertEquals(Arrays.asList("red-car.png", "old-car.png"), cells(start(3, null, "car")));
    }

    @Test
    public void categoryAsksForTheSlugOfItsName() throws Exception {
        assertEquals(Arrays.asList("night-city.png", "star-field.png"),
                cells(start(4, "Sci Fi/Space", null)));
        // The display name reaches the server lower-cased, with the space turned into a hyphen and
        // the slash dropped.
        assertTrue(requests().contains("/api/category/sci-fispace?page=1\n"));
    }

    @Test
    public void failedRequestAddsNothingAndTheNextScrollAsksAgain() throws Exception {
        // Nothing is expected to listen on port 1, so the first page request fails and the grid
        // stays empty.
        System.setProperty("wallz.endpoint", "http://localhost:1");
        GridView grid = grid(start(0, null, null));
        assertEquals(0, grid.getAdapter().getCount());
        System.setProperty("wallz.endpoint", sEndpoint);
        // The grid's private scroll listener is fetched by reflection. One all-zero onScroll after
        // the failure must be enough to request a page again.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(grid, "mOnScrollListener")
                .onScroll(grid, 0, 0, 0);
        settle();
        // Six cells, as in the first test's recent list.
        assertEquals(6, grid.getAdapter().getCount());
    }

    @Test
    public void scrollListenerAsksForTheNextPageNearTheEndOnce() {
        final List<Integer> pages = new ArrayList<>();
        // onLoadMore only records the page, so just the listener's threshold and reset logic runs,
        // and the view argument can be null.
        GridScrollListener listener = new GridScrollListener(RuntimeEnvironment.getApplication()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };
        listener.onScroll(null, 14, 12, 30); // page 1 arrived; 18 left is more than 14 + 3
        listener.onScroll(null, 16, 12, 30); // 18 <= 16 + 3: page 2
        listener.onScroll(null, 18, 12, 30); // page 2 has not arrived yet
        listener.onScroll(null, 18, 12, 60); // it has; 48 left is far from the end
        listener.onScroll(null, 0, 0, 0); // the data set was cleared: paging starts over
        listener.onScroll(null, 0, 12, 12); // its page 1 arrived and fills the screen: page 2
        assertEquals(Arrays.asList(2, 2), pages);
    }

    @Test
    public void flingPausesCellImagesUntilIdle() throws Exception {
        MainActivity activity = start(0, null, null);
        GridView grid = grid(activity);
        // A new Picasso with an empty memory cache, so that the cells load their images anew.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid,
                "mOnScrollListener");
        // The fling pauses Picasso's requests for the context tag that GridAdapter puts on every
        // cell.
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        settle();
        ImageView cell = (ImageView) grid.getChildAt(0);
        // A paused request leaves the cell blank no matter how long settle waits.
        assertNull(cell.getDrawable());
        // Idle resumes the tag, and the deferred load fills the same cell.
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
        assertNotNull(cell.getDrawable());
    }

    @Test
    public void tapOpensDetailAtThatCellAndSwipesOn() throws Exception {
        MainActivity activity = start(0, null, null);
        GridView grid = grid(activity);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the tapped position, not an id from the API.
        assertEquals(1, intent.getIntExtra("image_id", -1));
        // All six URLs and names are passed, so the pager can swipe past the tapped image.
        assertEquals(6, intent.getStringArrayExtra("image_urls").length);
        assertEquals(6, intent.getStringArrayExtra("image_names").length);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup()
                .get();
        settle();
        // DetailActivity sets the ViewPager itself as its content view, so it is the content
        // frame's only child.
        ViewPager pager = (ViewPager) ((ViewGroup) detail.findViewById(android.R.id.content))
                .getChildAt(0);
        assertEquals("Red Car", detail.getTitle());
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        // The title is checked without settling, which relies on onPageSelected running inside
        // setCurrentItem.
        pager.setCurrentItem(2);
        assertEquals("Green Forest", detail.getTitle());
    }

    @Test
    public void upGestureHidesHeaderInFirstThreeSectionsOnly() throws Exception {
        MainActivity activity = start(0, null, null);
        View toolbar = activity.findViewById(R.id.toolbar);
        View tabs = activity.findViewById(R.id.sliding_tabs);
        gesture(activity, ScrollState.UP);
        // Hidden: the toolbar and tabs both move up by the toolbar's bottom edge, and the toolbar
        // fades to transparent.
        assertEquals(-toolbar.getBottom(), toolbar.getTranslationY(), 0);
        assertEquals(0, toolbar.getAlpha(), 0);
        assertEquals(-toolbar.getBottom(), tabs.getTranslationY(), 0);
        gesture(activity, ScrollState.DOWN);
        assertEquals(0, toolbar.getTranslationY(), 0);
        assertEquals(1, toolbar.getAlpha(), 0);
        assertEquals(0, tabs.getTranslationY(), 0);
        // Search (section 3) and category (section 4) grids leave the header in place.
        for (MainActivity still : Arrays.asList(start(3, null, "car"), start(4, "Cars", null))) {
            gesture(still, ScrollState.UP);
            assertEquals(0, still.findViewById(R.id.toolbar).getTranslationY(), 0);
            assertEquals(0, still.findViewById(R.id.sliding_tabs).getTranslationY(), 0);
        }
    }

    /** Ends a touch on the grid after a scroll in the given direction, then waits 300 ms. */
    private static void gesture(MainActivity activity, ScrollState state) {
        GridView grid = grid(activity);
        // Setting the recorded scroll direction by reflection replaces a real drag.
        ReflectionHelpers.setField(grid, "mScrollState", state);
        // The grid acts on the recorded direction when the touch ends.
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Enough clock time for the header animation to finish before its values are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
