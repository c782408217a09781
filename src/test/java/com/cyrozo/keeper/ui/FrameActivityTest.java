/*
 * Checks the home activity and its bottom tab bar: the page each tab loads with the stored user id
 * and ticket, the one-shot refresh flag, the two-press Back exit, the location warning and later
 * location report, fragment restore after recreation, and request codes from the permission
 * helper. setUp fills the preference store and fakes a connected Wi-Fi network before each test.
 * Three tests set isLocationFailed to true before building the activity, and the permission test
 * sets it to false. tabPage finds a tab's inner WebView by its position in frame_container, and
 * back sends a single Back key-down.
 */
package com.cyrozo.keeper.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyrozo.keeper.FxApplication;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.utils.PermissionManager;
import com.cyrozo.keeper.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FrameActivityTest extends ServerTestCase {
    /**
     * The Robolectric application; its shadow grants and denies permissions, and it supplies the
     * faked system services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager pm = PreferenceManager.getInstance();
        // u5 and tk5 reappear as the query string every tab URL ends with,
        // user_id=u5&app_ticket=tk5, and tk5 as the location report's app_ticket.
        pm.setString("user_id", "u5");
        pm.setString("app_ticket", "tk5");
        pm.setLong("last_check_update", System.currentTimeMillis());
        pm.setInt("main_refresh", 0);
        // This connected Wi-Fi info is the source of networking_mode WIFI in the location report.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /**
     * Child 0 of frame_container is the bottom bar, so index 1 is the first web tab opened. An
     * index past the last child gives a null child and a NullPointerException.
     */
    private static WebView tabPage(FrameActivity activity, int index) {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.frame_container);
        return (WebView) tabs.getChildAt(index).findViewById(R.id.webview_inner);
    }

    private static boolean back(FrameActivity activity) {
        // Passes on onKeyDown's return value. Both presses in the test expect true, so the
        // activity handles Back itself rather than leaving it to the default.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tabsOpenTheirPagesReloadOnFlagAndBackTwiceExits() {
        FxApplication.isLocationFailed = true;
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class).setup().get();
        // Before any tab is clicked, the main container already holds MainFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainFragment);

        // frame_container holds the bottom bar, then each web tab in the order it was first opened.
        activity.findViewById(R.id.radio_button_nation_play).performClick();
        // Idling the main looper runs the work queued by the tab switch before the WebView is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebView nationPlay = tabPage(activity, 1);
        assertEquals("http://127.0.0.1:8686/nation_play?user_id=u5&app_ticket=tk5", shadowOf(nationPlay).getLastLoadedUrl());
        activity.findViewById(R.id.radio_button_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second tab opened lands at index 2, after nation_play at index 1.
        assertEquals("http://127.0.0.1:8686/my?user_id=u5&app_ticket=tk5", shadowOf(tabPage(activity, 2)).getLastLoadedUrl());

        // A set refresh flag reloads the tab once when it is shown again.
        PreferenceManager.getInstance().setInt("nation_play_refresh", 1);
        activity.findViewById(R.id.radio_button_nation_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reload count is exactly 1 and the flag is back at 0, so the flag was read and
        // cleared in a single switch.
        assertEquals(1, shadowOf(nationPlay).getReloadInvocations());
        assertEquals(0, PreferenceManager.getInstance().getInt("nation_play_refresh"));

        // One Back only warns; a second one within two seconds finishes every activity.
        assertTrue(back(activity));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press comes straight after the first, well within the two seconds, so the
        // activity finishes.
        assertTrue(back(activity));
        assertTrue(activity.isFinishing());
        // Runs whatever the presses scheduled on the main looper for the next two seconds, so it
        // does not carry over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void withoutPermissionWarnsOnceThenReportsTheFix() {
        // Set to false here; the other three tests set it to true.
        FxApplication.isLocationFailed = false;
        // Both fine and coarse location are denied, so the activity has no location permission at
        // all when it is created.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class).setup().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("未取得您的位置信息使用权限, 将不能为您智能推送服务. 请前往应用权限设置打开定位权限",
                shadowOf(warning).getMessage().toString());
        // The next report, an hour later, still without permission, shows no second dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // The same dialog object is still the latest, so no second warning was built. A null
        // location request shows that nothing was sent without permission.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(request("location"));

        // The user grants the permission the activity asked for; its answer shows the toast.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The grant and a last known GPS fix are both in place before the result is delivered, so
        // the next report can read the coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.01);
        fix.setLongitude(135.76);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("您已经允许了定位权限, 可以享受到智能推送服务", ShadowToast.getTextOfLatestToast());

        // Another hour of looper time brings the next periodic report, this time with permission
        // and a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // The request reaches the server asynchronously, so the test polls until it is recorded.
        waitFor(() -> request("location") != null);
        // The fix's coordinates arrive as their plain decimal strings, 35.01 and 135.76.
        assertEquals("35.01", param("location", "latitude"));
        assertEquals("135.76", param("location", "longitude"));
        assertEquals("WIFI", param("location", "networking_mode"));
        assertEquals("61", param("location", "location_type"));
        assertEquals("android", param("location", "platform"));
        assertEquals("tk5", param("location", "app_ticket"));
    }

    @Test
    public void aRecreatedHomeHoldsOneFragmentPerOpenedTab() {
        FxApplication.isLocationFailed = true;
        ActivityController<FrameActivity> home = Robolectric.buildActivity(FrameActivity.class).setup();
        // recreate destroys and rebuilds the activity with its saved state. With only the home
        // shown, exactly one fragment must come back, not a restored one plus a new one.
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, home.get().getSupportFragmentManager().getFragments().size());

        // Recreated on the product tab, the screen shows that tab again, and only once.
        home.get().findViewById(R.id.radio_button_nation_play).performClick();
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = home.get().getSupportFragmentManager().getFragments();
        // The two fragments are the hidden MainFragment and the nation_play tab. A duplicate of
        // either would make the count three.
        assertEquals(2, fragments.size());
        assertTrue(fragments.get(0) instanceof MainFragment && fragments.get(0).isHidden());
        // The restored tab sits again at index 1 of frame_container with the same URL.
        assertEquals("http://127.0.0.1:8686/nation_play?user_id=u5&app_ticket=tk5", shadowOf(tabPage(home.get(), 1)).getLastLoadedUrl());
    }

    @Test
    public void aPermissionAskedForTheFirstTimeIsRequestedWithItsOwnCode() {
        FxApplication.isLocationFailed = true;
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class).setup().get();
        // The request below is recorded on this activity's shadow, so PermissionManager asks
        // through the activity it was given.
        PermissionManager permissions = new PermissionManager(activity);
        // Not granted yet, so checkPermission returns false and, as the next line shows, also
        // requests the permission.
        assertFalse(permissions.checkPermission(Manifest.permission.CAMERA));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // A denial sent back with the same code yields the camera-specific toast, so the code maps
        // back to CAMERA.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您禁止了拍照权限, 请到设置中心里打开拍照权限后再使用拍照功能", ShadowToast.getTextOfLatestToast());
        // One with no message of its own is asked all the same.
        assertFalse(permissions.checkPermission(Manifest.permission.RECORD_AUDIO));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
