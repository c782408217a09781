/*
 * Tests the booking flow. BookCalendarActivity loads an item with its per-day price and stock from
 * the book path, lets the user pick a bookable day and amounts, and passes them to BookActivity.
 * BookActivity fills flight and hotel fields from flight_hotel, posts the order to order and opens
 * the pay page with the returned oid. calendar builds the calendar screen against a canned book
 * answer and waits until next_step is enabled before the test goes on. Days are counted from
 * today, so the dates stay in the future whenever the tests run. checkIsValid is also tested on
 * its own, one rule at a time, through check.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.listener.MyUrlSpan;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends ServerTestCase {
    /**
     * %d takes buy_type. In these tests, 1 prices adults and children per person, and 2 sells
     * whole items (unit 船) of capacity 4 places at price_project each.
     */
    private static final String ITEM = "{\"id\":7,\"title\":\"浮潜\",\"buy_type\":%d,\"display\":11,\"unit\":\"船\",\"capacity\":4,"
            + "\"adult_min_age\":12,\"adult_max_age\":70,\"child_min_age\":2,\"child_max_age\":11}";

    private static String day(int fromToday) {
        // ISO yyyy-MM-dd, the same form as the price_stock keys and the dateApply extra.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    private BookCalendarActivity calendar(int buyType, String priceStock) {
        // price_stock maps each day to is_book, stock and prices; callers give its entries as JSON
        // text.
        answers.put("book", ok("{\"item\":" + String.format(ITEM, buyType) + ",\"price_stock\":{" + priceStock + "}}"));
        BookCalendarActivity activity = Robolectric.buildActivity(BookCalendarActivity.class,
                new Intent().putExtra("item_id", 7)).setup().get();
        waitFor(() -> activity.findViewById(R.id.next_step).isEnabled());
        return activity;
    }

    private static void click(BookCalendarActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The days the calendar lets the user pick. */
    private static Set<String> enabledDays(View view) throws Exception {
        Set<String> days = new TreeSet<>();
        if (view.getClass().getSimpleName().equals("DayView") && view.isEnabled()) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            days.add(new SimpleDateFormat("yyyy-MM-dd").format(((CalendarDay) getDate.invoke(view)).getDate()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                days.addAll(enabledDays(((ViewGroup) view).getChildAt(i)));
            }
        }
        return days;
    }

    @Test
    public void calendarOffersBookableDaysAndPassesTheChoiceOn() throws Exception {
        // Day 1 cannot be booked (is_book 0) and day 3 has no stock, so only days 2 and 4 are
        // enabled. The first of them, day 2, is selected at start.
        BookCalendarActivity activity = calendar(1, "\"" + day(1) + "\":{\"is_book\":0,\"stock\":5,\"price_adult\":100},"
                + "\"" + day(2) + "\":{\"is_book\":1,\"stock\":3,\"price_adult\":100,\"price_child\":50},"
                + "\"" + day(3) + "\":{\"is_book\":1,\"stock\":0,\"price_adult\":100},"
                + "\"" + day(4) + "\":{\"is_book\":1,\"stock\":2,\"price_adult\":120}");
        assertEquals("7", param("book", "item_id"));
        MaterialCalendarView widget = (MaterialCalendarView) activity.findViewById(R.id.calendar_view);
        assertEquals(Set.of(day(2), day(4)), enabledDays(widget));
        assertEquals(day(2), new SimpleDateFormat("yyyy-MM-dd").format(widget.getSelectedDate().getDate()));

        // With no persons chosen, next step only shows a toast and starts nothing.
        click(activity, R.id.next_step, 1);
        assertEquals("请选择成人数和儿童数", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Day 2 has stock 3. Two adults and one child use it up, so adult_plus turns off. The
        // total is 2 × 100 + 1 × 50 = 250.
        click(activity, R.id.adult_plus, 2);
        click(activity, R.id.child_plus, 1);
        assertFalse(activity.findViewById(R.id.adult_plus).isEnabled());
        assertEquals("合计: ￥250", text(activity, R.id.tv_total_price));
        click(activity, R.id.next_step, 1);
        // The item and price_stock go on as JSON strings, together with the day, the total and a
        // bundle of amounts.
        Intent next = nextStarted(activity);
        assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, new JSONObject(next.getStringExtra("item")).getInt("id"));
        assertEquals(3, new JSONObject(next.getStringExtra("priceStock")).getJSONObject(day(2)).getInt("stock"));
        assertEquals(day(2), next.getStringExtra("dateApply"));
        assertEquals(250, next.getIntExtra("totalPrice", 0));
        assertEquals(2, next.getBundleExtra("bookAmount").getInt("adult_amount"));
        assertEquals(1, next.getBundleExtra("bookAmount").getInt("child_amount"));
    }

    @Test
    public void amountsKeepWithinStockAndCapacityAndTheTotalFollows() {
        // adults and children share the day's stock and never go below 0
        BookCalendarActivity activity = calendar(1, "\"" + day(1) + "\":{\"is_book\":1,\"stock\":3,\"price_adult\":100,\"price_child\":50}");
        // With one child taken, only 2 of four adult taps fit in stock 3. Three child_minus taps
        // then stop at 0, leaving 2 × 100 = 200.
        click(activity, R.id.child_plus, 1);
        click(activity, R.id.adult_plus, 4);
        assertEquals("2", text(activity, R.id.adult_amount));
        click(activity, R.id.child_minus, 3);
        assertEquals("0", text(activity, R.id.child_amount));
        assertEquals("合计: ￥200", text(activity, R.id.tv_total_price));

        // persons need items of 4 places each; the total counts items only
        activity = calendar(2, "\"" + day(1) + "\":{\"is_book\":1,\"stock\":3,\"price_project\":300}");
        // Five persons need two items of 4 places (ceil(5/4) = 2), so the total is 2 × 300 = 600.
        click(activity, R.id.person_plus, 5);
        assertEquals("2", text(activity, R.id.item_amount));
        assertEquals("合计: ￥600", text(activity, R.id.tv_total_price));
        // Dropping to one item cuts persons to its 4 places, so the total is 300.
        click(activity, R.id.item_minus, 1);
        assertEquals("4", text(activity, R.id.person_amount));
        assertEquals("合计: ￥300", text(activity, R.id.tv_total_price));
        // Items stop at stock 3 and persons at 3 × 4 = 12, where person_plus turns off. The total
        // is 3 × 300 = 900.
        click(activity, R.id.item_plus, 5);
        click(activity, R.id.person_plus, 20);
        assertEquals("3", text(activity, R.id.item_amount));
        assertEquals("12", text(activity, R.id.person_amount));
        assertFalse(activity.findViewById(R.id.person_plus).isEnabled());
        assertEquals("合计: ￥900", text(activity, R.id.tv_total_price));
    }

    @Test
    public void anotherDayLiftsTheLimitReachedOnTheDayBefore() {
        BookCalendarActivity activity = calendar(1, "\"" + day(1) + "\":{\"is_book\":1,\"stock\":1,\"price_adult\":100},"
                + "\"" + day(2) + "\":{\"is_book\":1,\"stock\":4,\"price_adult\":100}");
        // Day 1 has stock 1, so a single adult reaches the limit.
        click(activity, R.id.adult_plus, 1);
        assertFalse(activity.findViewById(R.id.adult_plus).isEnabled());

        MaterialCalendarView widget = (MaterialCalendarView) activity.findViewById(R.id.calendar_view);
        // The test selects day 2 on the widget and calls the activity's date listener itself. The
        // amounts then reset to 0, and day 2's stock of 4 enables adult_plus again.
        widget.setSelectedDate(java.sql.Date.valueOf(day(2)));
        activity.onDateSelected(widget, widget.getSelectedDate(), true);
        assertEquals("0", text(activity, R.id.adult_amount));
        assertTrue(activity.findViewById(R.id.adult_plus).isEnabled());
    }

    @Test
    public void orderFormIsFilledPostedAndOpensThePayPage() throws Exception {
        // user_id is one of the fields checkIsValid requires, so it is set in the preferences
        // before the form opens.
        PreferenceManager.getInstance().setString("user_id", "u9");
        answers.put("flight_hotel", ok("{\"arrival_time\":\"2030-01-02 10:30\",\"arrival_flightno\":\"CA123\","
                + "\"hotel_name_en\":\"HILTON\",\"hotel_address_en\":\"1 MAIN ST\"}"));
        // This answer carries oid at the top level, beside e, not under data. The pay URL checked
        // below is built from it.
        answers.put("order", "{\"e\":{\"code\":0,\"desc\":\"下单成功\"},\"oid\":42}");
        Bundle amount = new Bundle();
        amount.putInt("adult_amount", 2);
        amount.putInt("child_amount", 1);
        // The extras match what the calendar passes on: item JSON, price stock, day, total and a
        // bundle of amounts.
        Intent intent = new Intent().putExtra("item", String.format(ITEM, 1)).putExtra("priceStock", "{}")
                .putExtra("dateApply", day(2)).putExtra("totalPrice", 250).putExtra("bookAmount", amount);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();

        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.passenger_container);
        // One passenger row per person: 2 adults + 1 child = 3 rows.
        assertEquals(3, rows.getChildCount());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.layout_certid).getVisibility());
        // flight_hotel is answered asynchronously. The test waits until the hotel address shows,
        // then reads the other filled fields.
        waitFor(() -> text(activity, R.id.et_hotel_address).equals("1 MAIN ST"));
        assertEquals("CA123", text(activity, R.id.et_flight_arrival_no));
        assertEquals("2030-01-02 10:30", text(activity, R.id.et_flight_arrival_date));
        assertEquals("HILTON", text(activity, R.id.et_hotel_name));

        TextView agreement = (TextView) activity.findViewById(R.id.tv_agreement);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), MyUrlSpan.class)[0].onClick(agreement);
        // Clicking the agreement's link span opens a page at the product_agreement path of the
        // configured server.
        assertEquals("http://127.0.0.1:8686/product_agreement", nextStarted(activity).getStringExtra("url"));

        for (int i = 0; i < 3; i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.et_firstname)).setText("li");
            ((EditText) rows.getChildAt(i).findViewById(R.id.et_lastname)).setText("si" + i);
        }
        ((EditText) activity.findViewById(R.id.et_contact_name_en)).setText("zhangsan");
        ((EditText) activity.findViewById(R.id.et_contact_mobile)).setText("13800000000");
        ((CheckBox) activity.findViewById(R.id.cbx_agreement)).setChecked(true);
        // The Chinese contact name is still empty, so the click only shows a toast and no order is
        // posted.
        activity.findViewById(R.id.btn_next_step).performClick();
        waitFor(() -> "联系人姓名不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(request("order"));

        ((EditText) activity.findViewById(R.id.et_contact_name)).setText("张三");
        // The test waits until btn_next_step is enabled before the second click.
        waitFor(() -> activity.findViewById(R.id.btn_next_step).isEnabled());
        activity.findViewById(R.id.btn_next_step).performClick();
        // The placed order opens the pay URL with oid 42. The sent form shows the English names
        // upper-cased: zhangsan becomes ZHANGSAN and si2 becomes SI2.
        assertEquals("http://127.0.0.1:8686/pay?oid=42", nextStarted(activity).getStringExtra("url"));
        assertEquals("ZHANGSAN", param("order", "contact_name_en"));
        assertEquals("CA123", param("order", "arrival_flightno"));
        assertEquals("2", param("order", "amount_adult"));
        assertEquals("1", param("order", "amount_child"));
        assertEquals(day(2), param("order", "date_apply"));
        assertEquals("7", param("order", "item_id"));
        JSONArray passengers = new JSONArray(param("order", "passengers"));
        assertEquals(3, passengers.length());
        assertEquals("SI2", passengers.getJSONObject(2).getString("name_en2"));
        // A placed order sets the preference my_refresh to 1 and closes the form.
        assertEquals(1, PreferenceManager.getInstance().getInt("my_refresh"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Copies the valid form and changes one field: null removes the key, any other value replaces
     * it, so each rule is tested alone.
     */
    private static String check(HashMap<String, String> form, String key, String value) throws Exception {
        HashMap<String, String> changed = new HashMap<>(form);
        if (value == null) {
            changed.remove(key);
        } else {
            changed.put(key, value);
        }
        return BookActivity.checkIsValid(changed);
    }

    @Test
    public void checkIsValidRulesAndTexts() throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("user_id", "u9");
        form.put("date_apply", "2030-01-02");
        form.put("contact_name", "张三");
        form.put("contact_name_en", "ZHANGSAN");
        form.put("contact_mobile", "13800000000");
        // user_id, date_apply, the contact name, the English contact name and the mobile number
        // are enough for success. Flight, hotel and passenger fields are refused when present but
        // empty or malformed.
        assertEquals("success", BookActivity.checkIsValid(form));
        form.put("arrival_time", "2030-01-02 10:30");
        form.put("arrival_flightno", "CA123");
        form.put("hotel_name_en", "HILTON");
        form.put("hotel_address_en", "1 MAIN ST");
        form.put("passengers", "[{\"name_en1\":\"LI\",\"name_en2\":\"SI\"},{\"name_en1\":\"WANG\",\"name_en2\":\"WU\"}]");
        assertEquals("success", BookActivity.checkIsValid(form));

        // Each message names its field. Passengers are counted from 1; name_en1 is the surname (姓)
        // and name_en2 the given name (名).
        assertEquals("抵达时间不能为空", check(form, "arrival_time", ""));
        assertEquals("抵达时间输入不正确", check(form, "arrival_time", "2030-1-2 10:30"));
        assertEquals("到达目的地航班号不能为空", check(form, "arrival_flightno", ""));
        assertEquals("入住酒店名称不能为空", check(form, "hotel_name_en", ""));
        assertEquals("入住酒店地址不能为空", check(form, "hotel_address_en", ""));
        assertEquals("旅客2姓不能为空", check(form, "passengers", "[{\"name_en1\":\"LI\",\"name_en2\":\"SI\"},{\"name_en1\":\"\",\"name_en2\":\"WU\"}]"));
        assertEquals("旅客1名不能为空", check(form, "passengers", "[{\"name_en1\":\"LI\",\"name_en2\":\"\"}]"));
        assertEquals("用户id不能为空", check(form, "user_id", ""));
        // A removed date_apply key is refused as well as an empty value would be.
        assertEquals("使用日期不能为空", check(form, "date_apply", null));
        assertEquals("联系人姓名必须输入中文", check(form, "contact_name", "Zhang"));
        assertEquals("联系人姓名拼音不能为空", check(form, "contact_name_en", ""));
        assertEquals("联系人姓名拼音必须为大写字母", check(form, "contact_name_en", "zhangsan"));
        assertEquals("大陆手机号姓名不能为空", check(form, "contact_mobile", ""));
        // 12800000000 fails the phone rule because its second digit is 2.
        assertEquals("大陆手机号不符合要求", check(form, "contact_mobile", "12800000000"));
    }
}
