/*
 * Runs the home screen's update check end to end. The test server offers version 1.0.1 with a
 * download at pkg that is not a signed package. The test follows the offer dialog, the download
 * and the refusal to install.
 */
package com.cyrozo.keeper.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.ui.FrameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateManagerTest extends ServerTestCase {

    @Test
    public void homeOffersTheUpdateAndRefusesAnUnsignedPackage() throws Exception {
        // A last check time of 0 makes the daily check due when FrameActivity starts.
        PreferenceManager.getInstance().setLong("last_check_update", 0);
        PreferenceManager.getInstance().setInt("main_refresh", 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answers.put("check_update", ok("{\"version\":\"1.0.1\",\"version_num\":\"101\",\"desc\":\"新版本\","
                + "\"pkg_url\":\"http://localhost:8686/pkg\",\"type\":\"1\"}"));
        answers.put("pkg", "not a signed package");
        // Deleting any earlier file lets the later read prove that this run downloaded it.
        File pkg = new File(Environment.getExternalStorageDirectory(), "fxkeeper_autoupdate/cyrozo_keepr_1.0.1.pkg");
        pkg.delete();

        // The home screen checks once a day.
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class).setup().get();
        assertTrue(PreferenceManager.getInstance().getLong("last_check_update") > 0);
        // The dialog appears later, so the test polls for it and keeps it in a one-slot array that
        // the lambda can fill.
        AlertDialog[] notice = new AlertDialog[1];
        waitFor(() -> (notice[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && "新版本".equals(String.valueOf(shadowOf(notice[0]).getMessage())));
        assertEquals("android", param("check_update", "platform"));
        // The app reports 100, and the offered version_num of 101 is higher.
        assertEquals("100", param("check_update", "version_num"));

        // Idling the main looper runs the work the click queued before the test waits for the
        // failure toast.
        notice[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> "下载更新失败".equals(ShadowToast.getTextOfLatestToast()));
        // Downloaded in full, then refused: nothing is handed to the installer.
        assertEquals("not a signed package", new String(Files.readAllBytes(pkg.toPath()), "UTF-8"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
