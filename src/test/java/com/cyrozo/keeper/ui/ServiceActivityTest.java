/*
 * Checks the full service-plan screen. It fetches the service list from the test server, stores
 * the answer in the full_service_plan preference and builds one row per plan. A row gets a dot or
 * a ring image depending on is_can_click. The last row hides its timeline line. A clickable plan
 * with a url opens WebviewActivity, a plan that is not clickable shows a not-yet-open toast, and a
 * clickable plan without a url opens nothing. plan builds one plan object with a fixed date and
 * display_bgcolor, and dot reads the resource id a row's image was created from.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.utils.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ServiceActivityTest extends ServerTestCase {

    private static String plan(String title, int canClick, String url) {
        return "{\"date_format\":\"2030年05月09日\",\"img\":\"\",\"title\":\"" + title + "\",\"description\":\"说明\","
                + "\"is_can_click\":" + canClick + ",\"display_bgcolor\":\"0\",\"url\":\"" + url + "\",\"message_id\":\"m1\"}";
    }

    /**
     * getCreatedFromResId returns the resource the drawable came from, so it can be compared
     * directly with R.mipmap ids.
     */
    private static int dot(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.service_timeline_dot)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsThePlanRowsWithTheirDotsAndLinks() throws Exception {
        // With an empty cache, every row comes from the server answer.
        PreferenceManager.getInstance().setString("full_service_plan", "");
        answers.put("service", ok("[" + plan("接机", 1, "http://127.0.0.1:8686/a1") + "," + plan("游览", 0, "http://127.0.0.1:8686/a2")
                + "," + plan("送机", 0, "") + "]"));
        ServiceActivity activity = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.service_plan_container);
        waitFor(() -> rows.getChildCount() == 3);
        // The answer is saved as received, still an array of three plans.
        assertEquals(3, new JSONArray(PreferenceManager.getInstance().getString("full_service_plan")).length());

        // A sent plan has a full dot, one not yet sent a ring; the last row ends the timeline.
        View sent = rows.getChildAt(0), notYet = rows.getChildAt(1), last = rows.getChildAt(2);
        assertEquals(R.mipmap.dot, dot(sent));
        assertEquals(R.mipmap.ring, dot(notYet));
        assertEquals(View.VISIBLE, notYet.findViewById(R.id.service_plan_timeline).getVisibility());
        // Only the last row hides its timeline line, so the line stops at that row.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.service_plan_timeline).getVisibility());
        assertEquals("2030年05月09日", ((TextView) last.findViewById(R.id.service_plan_date)).getText().toString());
        assertEquals("送机\n说明", ((TextView) last.findViewById(R.id.service_plan_content)).getText().toString());

        TextView link = (TextView) sent.findViewById(R.id.service_plan_content);
        // Only a clickable plan with a url gets the "... 全文" suffix after its description.
        assertEquals("接机\n说明... 全文", link.getText().toString());
        link.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8686/a1", opened.getStringExtra("url"));
        // The plan is not clickable, so a tap shows the toast even though it has a url.
        notYet.findViewById(R.id.service_plan_content).performClick();
        assertEquals("该日的服务计划尚未开放，请到当天再查看", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShorterRefreshDropsTheStaleRowsAndTheirLinks() {
        // Four cached plans, the first one linked to a1, make the rows shown before the answer
        // arrives.
        PreferenceManager.getInstance().setString("full_service_plan", "[" + plan("接机", 1, "http://127.0.0.1:8686/a1") + ","
                + plan("游览", 0, "") + "," + plan("购物", 0, "") + "," + plan("送机", 0, "") + "]");
        answers.put("service", ok("[" + plan("改期", 1, "") + "]"));
        ServiceActivity activity = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.service_plan_container);
        // Waiting for both the request and a single row rules out reading the four cached rows.
        waitFor(() -> request("service") != null && rows.getChildCount() == 1);
        TextView only = (TextView) rows.getChildAt(0).findViewById(R.id.service_plan_content);
        assertEquals("改期\n说明", only.getText().toString());
        // The row showed a linked plan from the cache; the new plan has no link, so a tap opens nothing.
        only.performClick();
        // No started intent means the old a1 link from the cached first row was not carried over
        // to the rebuilt row.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
