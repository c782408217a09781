/*
 * Exercises the home fragment inside FrameActivity against the test server's answer to the main
 * request. With no cached data and no answer it shows the defaults; with an answer it shows
 * banners, service plans, an item grid, the destination title and banner auto-scroll. Further
 * tests check that a shorter refresh removes old plan rows, that a failed load closes the loading
 * dialog, and that an answer arriving after the activity is destroyed neither reaches the view nor
 * keeps the banner moving. plan and item build the JSON objects for the service and item arrays,
 * home primes the preference store, and text reads a TextView's string.
 */
package com.cyrozo.keeper.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainFragmentTest extends ServerTestCase {

    /**
     * The cast is unchecked, so an id whose view is not a TextView throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only date, title and url vary; is_can_click is always 1 and display_bgcolor is always "1".
     * The values are spliced in without escaping, so they must not contain quotes.
     */
    private static String plan(String date, String title, String url) {
        return "{\"date_format\":\"" + date + "\",\"img\":\"\",\"title\":\"" + title + "\",\"description\":\"说明\","
                + "\"is_can_click\":1,\"display_bgcolor\":\"1\",\"url\":\"" + url + "\",\"message_id\":\"m1\"}";
    }

    /**
     * Every item shares the same price, empty imgs and id; only title and url vary.
     */
    private static String item(String title, String url) {
        return "{\"display_price\":\"¥100\",\"title\":\"" + title + "\",\"imgs\":\"\",\"url\":\"" + url + "\",\"id\":\"i1\"}";
    }

    @Test
    public void homeShowsBannersPlanItemsAndDestinationElseTheDefaults() {
        PreferenceManager pm = PreferenceManager.getInstance();
        pm.setString("user_id", "u3");
        pm.setString("app_ticket", "tk3");
        // An empty main_api_data means no cached page, and an empty dest_name leaves the title
        // bare until an answer sets it.
        pm.setString("main_api_data", "");
        pm.setString("dest_name", "");
        pm.setInt("main_refresh", 0);
        pm.setLong("last_check_update", System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // No cached data and no answer: the default plan, no item section, the bare title.
        View empty = Robolectric.buildActivity(FrameActivity.class).setup().get().findViewById(R.id.main_container);
        // Waits for the main request, then idles the looper so the no-answer path finishes on the
        // main thread before the assertions.
        waitFor(() -> request("main") != null);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup defaultPlan = (ViewGroup) empty.findViewById(R.id.service_plan_container);
        // The single child is the placeholder row that stands for no plans.
        assertEquals(1, defaultPlan.getChildCount());
        assertEquals("服务计划\n暂时无服务计划", text(defaultPlan.getChildAt(0), R.id.service_plan_content));
        assertEquals(View.GONE, empty.findViewById(R.id.item_recommend).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.item_container).getVisibility());
        assertEquals("旅行管家", text(empty, R.id.main_topbar));

        // Three copies of one banner give three pager pages and three dots.
        String banner = "{\"img\":\"\",\"img_link\":\"http://127.0.0.1:8686/banner\"}";
        answers.put("main", ok("{\"dest_name\":\"京都\",\"focus\":[" + banner + "," + banner + "," + banner + "],"
                + "\"service\":[" + plan("2030年05月09日", "接机", "http://127.0.0.1:8686/a1") + "," + plan("2030年05月10日", "游览", "") + "],"
                + "\"item\":[" + item("温泉", "http://127.0.0.1:8686/onsen") + "," + item("和服", "") + "," + item("茶道", "") + "]}"));
        // A new activity is built because the first one made its request before this answer was
        // registered.
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class).setup().get();
        View home = activity.findViewById(R.id.main_container);
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.dot_container);
        // The dots appear only once the answer has been parsed, so a count of 3 shows the banners
        // are built.
        waitFor(() -> dots.getChildCount() == 3);
        assertEquals("u3", param("main", "user_id"));
        ViewPager pager = (ViewPager) home.findViewById(R.id.main_scroller);
        assertEquals(3, pager.getAdapter().getCount());
        // The title is the bare title, a hyphen and dest_name. The same dest_name is also saved to
        // preferences.
        assertEquals("旅行管家-京都", text(home, R.id.main_topbar));
        assertEquals("京都", pm.getString("dest_name"));

        ViewGroup plans = (ViewGroup) home.findViewById(R.id.service_plan_container);
        // Rows follow the order of the service array, so child 1 is the second plan.
        assertEquals(2, plans.getChildCount());
        assertEquals("2030年05月10日", text(plans.getChildAt(1), R.id.service_plan_date));
        // The content is the title, a newline, then the description. This plan has an empty url,
        // and no suffix is added.
        assertEquals("游览\n说明", text(plans.getChildAt(1), R.id.service_plan_content));

        // Three items fill two rows of two; the fourth cell stays hidden.
        ViewGroup items = (ViewGroup) home.findViewById(R.id.item_container);
        assertEquals(View.VISIBLE, items.getVisibility());
        // Each row holds two cells, so three items need two rows: 3 / 2 rounded up is 2.
        assertEquals(2, items.getChildCount());
        ViewGroup secondRow = (ViewGroup) items.getChildAt(1);
        // Child 2 of a cell is its title TextView; the layout fixes the order of the cell's
        // children.
        assertEquals("茶道", ((TextView) ((ViewGroup) secondRow.getChildAt(0)).getChildAt(2)).getText().toString());
        // The empty fourth cell is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, secondRow.getChildAt(1).getVisibility());
        ((ViewGroup) items.getChildAt(0)).getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8686/onsen", opened.getStringExtra("url"));

        // The banner moves on by itself every six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six seconds of looper time move the pager from page 0 to page 1.
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Sets up preferences for a home build with the given cached main_api_data. Unlike the first
     * test, it leaves app_ticket as it was stored.
     */
    private static void home(String cache) {
        PreferenceManager pm = PreferenceManager.getInstance();
        pm.setString("user_id", "u3");
        pm.setString("main_api_data", cache);
        pm.setString("dest_name", "");
        pm.setInt("main_refresh", 0);
        pm.setLong("last_check_update", System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void refreshWithFewerPlansDropsEveryStaleRow() {
        String p = plan("2030年05月09日", "接机", "");
        // The cache holds four plans, so four rows exist before the refresh answer arrives.
        home("{\"focus\":[],\"item\":[],\"service\":[" + p + "," + p + "," + p + "," + p + "]}");
        answers.put("main", ok("{\"dest_name\":\"京都\",\"focus\":[],\"item\":[],\"service\":[" + p + "]}"));
        View home = Robolectric.buildActivity(FrameActivity.class).setup().get().findViewById(R.id.main_container);
        // The title change marks that the answer was applied; after that, only its single plan row
        // may remain.
        waitFor(() -> "旅行管家-京都".equals(text(home, R.id.main_topbar)));
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.service_plan_container)).getChildCount());
    }

    @Test
    public void failedLoadClosesTheLoadingDialog() {
        // Empty cache, and no answer is registered for main.
        home("");
        Robolectric.buildActivity(FrameActivity.class).setup();
        // Right after setup, the latest dialog is the loading ProgressDialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // Polls until the request was made and the dialog has closed.
        waitFor(() -> request("main") != null && !loading.isShowing());
    }

    @Test
    public void answerAfterLeavingIsDroppedAndTheBannerStopsWithTheView() {
        String banner = "{\"img\":\"\",\"img_link\":\"\"}";
        // Two cached banners give the pager something to scroll.
        home("{\"focus\":[" + banner + "," + banner + "],\"item\":[],\"service\":[]}");
        CountDownLatch left = new CountDownLatch(1);
        // The dispatcher holds each request until the latch opens, so the answer can only arrive
        // after the activity is destroyed.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                left.await();
                return new MockResponse().setBody(ok("{\"dest_name\":\"京都\",\"focus\":[],\"item\":[],\"service\":[]}"));
            }
        });
        ActivityController<FrameActivity> controller = Robolectric.buildActivity(FrameActivity.class).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.main_scroller);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The activity is fully torn down before the latch is released.
        controller.pause().stop().destroy();
        left.countDown();
        // The dialog still closes even though the late answer is dropped.
        waitFor(() -> !loading.isShowing());
        // Six seconds on, the pager is still on page 0, so the auto-scroll stopped with the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, pager.getCurrentItem());
    }
}
