/*
 * Tests the listener that the app's LocationService reports to. With a location fix, it posts to
 * the location path with networking_mode naming the active network. Without location permission,
 * it shows a dialog whose positive button opens this app's page in the device settings. modeOn
 * sets the active network in Robolectric's ConnectivityManager, clears recorded requests and
 * starts the service, so each call reads only its own report. The service and listener are reused
 * across the nine network cases of the first test.
 */
package com.cyrozo.keeper.listener;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyrozo.keeper.FxApplication;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.utils.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LocationListenerTest extends ServerTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The networking_mode that one location report posts on the given network, or null if none. */
    private String modeOn(LocationService service, NetworkInfo network) throws InterruptedException {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        requests.clear();
        service.start();
        // A network that is present but not connected sends nothing, so there is no request to
        // wait for. The fixed pause gives a report time to arrive, if one were sent, before param
        // reads null.
        if (network != null && !network.isConnected()) {
            Thread.sleep(300);
        } else {
            // With no network at all a report is still sent (as unknown), so waiting here is safe
            // in that case too.
            waitFor(() -> request("location") != null);
        }
        return param("location", "networking_mode");
    }

    /**
     * Builds a connected mobile NetworkInfo of the given subtype. The shadow factory takes no
     * subtype name, so the name is set by reflection; it is the value the listener falls back on
     * for subtypes it does not map.
     */
    private static NetworkInfo mobile(int subtype, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, subtype, true, true);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    @Test
    public void reportsTheNetworkTypeAndNothingWhenNotConnected() throws Exception {
        // Fine location is granted and a last known network fix is set, so start leads to a report
        // rather than the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationService service = new LocationService(app);
        service.registerListener(new LocationListener(activity));

        // Wi-Fi is named WIFI. Mobile subtypes go by generation: EDGE gives 2G, HSPAP 3G and LTE
        // 4G.
        assertEquals("WIFI", modeOn(service, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
        assertEquals("2G", modeOn(service, mobile(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE")));
        assertEquals("3G", modeOn(service, mobile(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP")));
        assertEquals("4G", modeOn(service, mobile(TelephonyManager.NETWORK_TYPE_LTE, "LTE")));
        // Other subtypes go by name: three names count as 3G, any other name is sent as it is.
        assertEquals("3G", modeOn(service, mobile(TelephonyManager.NETWORK_TYPE_TD_SCDMA, "td-scdma")));
        // NR is not mapped and its name is not one of the 3G names, so the name itself is sent.
        assertEquals("NR", modeOn(service, mobile(TelephonyManager.NETWORK_TYPE_NR, "NR")));
        // An unknown subtype with an empty name, and no network at all, both give unknown.
        assertEquals("unknown", modeOn(service, mobile(TelephonyManager.NETWORK_TYPE_UNKNOWN, "")));
        assertEquals("unknown", modeOn(service, null));
        // A Wi-Fi network that is present but disconnected posts no report.
        assertNull(modeOn(service, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false)));
    }

    @Test
    public void withoutPermissionTheButtonOpensTheAppDetailsOfTheDevicesSettingsApp() {
        FxApplication.isLocationFailed = false;
        // Both location permissions are denied, so start takes the no-permission path that shows
        // the dialog.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This device's settings app answers the standard action under a class name of its own.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetailsActivity");
        // Registers the settings activity with a filter for the details action, the default
        // category and the package scheme, so the package manager can resolve the intent.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        packages.addIntentFilterForActivity(details, filter);
        // With checkActivities on, Robolectric refuses to start an intent that no activity
        // answers, so the test fails if the filter does not match.
        shadowOf(app).checkActivities(true);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationService service = new LocationService(app);
        service.registerListener(new LocationListener(activity));
        service.start();
        // Taps the dialog's positive button, then runs the main looper so the resulting start is
        // recorded on the host activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The intent uses the standard action and a package: URI rather than the device's own
        // class name, which is what lets it match the registered filter.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        // Stopping the service ends its location work before the test finishes.
        service.stop();
    }
}
