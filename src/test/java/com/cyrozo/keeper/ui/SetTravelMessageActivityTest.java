/*
 * Drives SetTravelMessageActivity under Robolectric against canned server replies. The screen
 * loads the saved trip and the destination list, then the test changes the destination and both
 * dates through the real date dialogs and submits twice. The first submit has the leave date equal
 * to the arrival and must be refused before any request. The second must send the trip and return
 * to FrameActivity. A second test checks the back key inside and outside the new-user flow.
 */
package com.cyrozo.keeper.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.tools.DatePicker;
import com.cyrozo.keeper.tools.SetTitleDatePickerDialog;
import com.cyrozo.keeper.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetTravelMessageActivityTest extends ServerTestCase {

    /** Taps the field, sets the date in the SetTitleDatePickerDialog it opens and confirms it. */
    private static void pick(DatePicker field, Calendar date) {
        // The field opens its dialog on click, and the latest dialog is taken as that one; the
        // instanceof check fails if the field opened another kind.
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SetTitleDatePickerDialog);
        // Calendar months are 0-based, as DatePickerDialog expects, so the month passes through
        // unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted, so the field shows the
        // new date before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String day(Calendar date) {
        // Locale.US keeps the digits ASCII; 9 May 2030 becomes 2030-05-09, the form the server
        // sent in arrival_date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
    }

    @Test
    public void loadsTripPicksDestinationAndDatesAndSaves() throws Exception {
        PreferenceManager pm = PreferenceManager.getInstance();
        pm.setString("user_id", "u7");
        pm.setString("app_ticket", "tk7");
        // Starts at 0 so that the 1 read at the end shows the submit set it.
        pm.setInt("main_refresh", 0);
        answers.put("confirm_travel_message", ok("{\"id\":\"31\",\"dest_id\":\"2\",\"dest_name\":\"京都\","
                + "\"arrival_date\":\"2030-05-09\",\"return_date\":\"2030-05-12\"}"));
        // Three destinations; the radio buttons follow this order, so child 1 is dest_id 2 and
        // child 2 is dest_id 3.
        answers.put("destination", ok("{\"1\":\"东京\",\"2\":\"京都\",\"3\":\"大阪\"}"));
        answers.put("commit_travel_message", ok(null));

        // Generated view ids are process-wide: earlier views may have taken some already.
        View.generateViewId();
        SetTravelMessageActivity activity = Robolectric.buildActivity(SetTravelMessageActivity.class).setup().get();
        RadioGroup group = (RadioGroup) activity.findViewById(R.id.radioGroup);
        // The destination list arrives asynchronously, so the buttons exist only once all three
        // are added.
        waitFor(() -> group.getChildCount() == 3);
        DatePicker arrive = (DatePicker) activity.findViewById(R.id.arrive_date);
        DatePicker leave = (DatePicker) activity.findViewById(R.id.leave_date);
        // The loaded trip: its destination marked, its dates shown and held (0-based month).
        RadioButton kyoto = (RadioButton) group.getChildAt(1);
        assertEquals("京都", kyoto.getText().toString());
        // The marked destination is told by its text color, not by a checked state.
        assertEquals(activity.getResources().getColor(R.color.top_bar_normal_bg), kyoto.getCurrentTextColor());
        // The field pads the dashes with spaces, so 2030-05-09 shows as this string.
        assertEquals("2030   -    05    -    09", arrive.getText().toString());
        assertEquals(2030, leave.getYear());
        assertEquals(4, leave.getMonth());
        assertEquals(12, leave.getDay());

        // Picks dest_id 3, which the final request must carry together with its name.
        group.getChildAt(2).performClick();
        Calendar arrival = Calendar.getInstance();
        arrival.add(Calendar.DAY_OF_MONTH, 10);
        pick(arrive, arrival);
        // Leave is set to the same day as arrival, which is not later and so must be refused.
        pick(leave, arrival);
        assertEquals(String.format(Locale.US, "%d   -    %02d    -    %02d", arrival.get(Calendar.YEAR),
                arrival.get(Calendar.MONTH) + 1, arrival.get(Calendar.DAY_OF_MONTH)), arrive.getText().toString());

        // A leave date not after the arrival is refused and nothing is sent.
        passDoubleClickGuard();
        activity.go_redirect(null);
        assertEquals("离开时间必须晚于抵达时间", ShadowToast.getTextOfLatestToast());
        assertNull(request("commit_travel_message"));

        Calendar leaving = (Calendar) arrival.clone();
        // Five days after arrival, which passes the check.
        leaving.add(Calendar.DAY_OF_MONTH, 5);
        pick(leave, leaving);
        passDoubleClickGuard();
        activity.go_redirect(null);
        Intent home = nextStarted(activity);
        assertEquals(FrameActivity.class.getName(), home.getComponent().getClassName());
        // The flag is tested with a mask, so other flags may be set alongside it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("31", param("commit_travel_message", "id"));
        assertEquals("3", param("commit_travel_message", "dest_id"));
        assertEquals("大阪", param("commit_travel_message", "dest_name"));
        assertEquals(day(arrival), param("commit_travel_message", "arrival_date"));
        assertEquals(day(leaving), param("commit_travel_message", "return_date"));
        assertEquals("u7", param("commit_travel_message", "user_id"));
        // All three refresh flags read 1 after the successful submit.
        assertEquals(1, pm.getInt("main_refresh"));
        assertEquals(1, pm.getInt("nation_play_refresh"));
        assertEquals(1, pm.getInt("my_refresh"));
    }

    /** The back key (pressed once the load is over) closes the screen, but not in the new-user flow. */
    @Test
    public void backKeyLeavesExceptInTheNewUserFlow() {
        // Runs once with is_fresh_user 1 and once with 0; only the 0 run must finish, hence
        // freshUser != 1.
        for (int freshUser : new int[]{1, 0}) {
            SetTravelMessageActivity activity = Robolectric.buildActivity(SetTravelMessageActivity.class,
                    new Intent().putExtra("is_fresh_user", freshUser)).setup().get();
            // The load shows a dialog, and the key is sent only after that dialog has closed.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Both down and up are dispatched, the pair a real key press delivers.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(freshUser != 1, activity.isFinishing());
        }
    }
}
