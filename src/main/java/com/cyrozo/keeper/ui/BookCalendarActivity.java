/*
 * Lets the user pick a bookable day for one product, choose quantities and see the total before
 * moving on to the booking screen. onCreate sets up the calendar and starts getItem, which fetches
 * the product and its per-day price and stock on a background thread and reports through the
 * handler. On success the handler wires the quantity buttons, and refreshCalendar enables only the
 * days that are bookable and selects the earliest one. Selecting a day runs changeDate, which
 * resets the counters and shows that day's prices. Each counter click clamps the count against
 * stock and capacity, updates the button states and recomputes totalPrice, which the next-step
 * button passes on with the selection.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.tools.Dialog;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCalendarActivity extends AppCompatActivity implements
        OnDateSelectedListener,
        OnMonthChangedListener {

    /**
     * Message codes that the worker thread in getItem sends to handler; each one leads to a
     * different branch in handleMessage.
     */
    private static final int GET_ITEM_SUCCESS = 1;
    private static final int GET_ITEM_FAIL = 2;
    private static final int ITEM_DATA_ERROR = 4;
    /**
     * Calendar view that getItem's success path reconfigures; every price and amount lookup
     * formats its selected date as yyyy-MM-dd to index priceStock.
     */
    MaterialCalendarView widget;
    private Dialog dialog;
    private int itemId = 0;  //产品id
    private JSONObject item = null; //产品
    /**
     * Maps a yyyy-MM-dd day key to that day's object (is_book, stock, price_adult, price_child,
     * price_project). getItem always leaves it non-null once a response parses, using an empty
     * object when the server sends none.
     */
    private JSONObject priceStock = null; //价格库存

    /**
     * Holds the set of bookable day keys; until refreshCalendar fills it, the set is empty, so
     * every day is drawn disabled.
     */
    private Decorator decorator = null; //日历装饰

    /**
     * Most methods compare for equality with 1 or 2, while refreshCalendar tests it as bits, so a
     * value of 3 there takes the adult/child branch.
     */
    private int buyType; //购买类型，1=成人+儿童，2=个人+项目
    /**
     * Last total computed by setTotalPrice; the next-step button sends it to BookActivity.
     */
    private int totalPrice; //总价

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run before any data arrives, so the screen first shows a blocking dialog
        // and a calendar range of today to the end of this month.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_calendar);

        //设置顶栏
        TopbarFragment fragment = new TopbarFragment();
        fragment.setNativeTopbarTitle("选择日期");
        getSupportFragmentManager().beginTransaction().add(R.id.book_calendar_container, fragment).commit();

        dialog = new Dialog(this);
        dialog.show("提示信息", "正在加载数据，请稍后...", false);

        //装饰
        decorator = new Decorator();

        //设置日历
        final Calendar calendar = Calendar.getInstance();
        // Moving the calendar to the last day of the month gives the upper bound used in the state
        // edit below; refreshCalendar later replaces both bounds with the real bookable range.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE)); // 设置成当月的最后一天
        widget = (MaterialCalendarView) findViewById(R.id.calendar_view);
        widget.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE | MaterialCalendarView.SHOW_OTHER_MONTHS | MaterialCalendarView.SHOW_DECORATED_DISABLED);
        widget.setSelectionColor(getResources().getColor(R.color.top_bar_normal_bg));
        widget.state().edit()
                .setMinimumDate(new Date())
                .setMaximumDate(calendar.getTime())
                .commit();
        widget.setAllowClickDaysOutsideCurrentMonth(false); //不允许点击当前月以外的日期

        widget.addDecorator(decorator);
        widget.setOnDateChangedListener(this);
        widget.setOnMonthChangedListener(this);

        //产品id
        Intent intent = getIntent();
        // Falls back to 0 when the caller sends no item_id, and 0 is then sent to the server as
        // the id.
        itemId = intent.getIntExtra("item_id", 0);

        //初始化显示金额
        setTotalPriceColor(0);

        //获取数据
        getItem();

        calendar.clear();
    }

    /**
     * Each new selection rebuilds the quantity panel, so counts chosen for the previous day are
     * discarded.
     */
    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        changeDate();
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
    }

    /**
     * Scans every day in priceStock, keeps those that are bookable, have stock and have a positive
     * price for the buy type, then narrows the calendar to the earliest through the latest such
     * day and selects the earliest. If no day qualifies it returns before touching the calendar,
     * so the decorator keeps its empty set and all days stay disabled.
     */
    private void refreshCalendar() {
        if (priceStock == null)
            return;

        Set<String> enables = new HashSet<>();
        int adultPrice = 0;
        int childPrice = 0;
        // Start values that any real timestamp replaces; if they are never replaced, the range
        // check below rejects them.
        long tmMinDate = Long.MAX_VALUE;
        long tmMaxDate = Long.MIN_VALUE;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            for (Iterator<String> keys = priceStock.keys(); keys.hasNext(); ) {
                String key = keys.next();

                // Keys must be yyyy-MM-dd; a key that fails to parse throws, and the catch below
                // abandons the whole refresh.
                long tmDate = sdf.parse(key).getTime();

                JSONObject psday = priceStock.getJSONObject(key);
                if (!psday.has("is_book") || psday.getInt("is_book") <= 0)
                    continue;

                //无库存
                if (!psday.has("stock") || psday.getInt("stock") <= 0)
                    continue;

                // Example: price_adult 0 and price_child 60 enables the day, but price_adult 0
                // with no price_child skips it.
                if ((buyType & 1) > 0) {
                    boolean hasAdultPrice = psday.has("price_adult");
                    boolean hasChildPrice = psday.has("price_child");
                    //没填价格
                    if (!hasAdultPrice && !hasChildPrice)
                        continue;

                    // A price the day does not have counts as 0, not as an earlier day's price.
                    adultPrice = hasAdultPrice ? psday.getInt("price_adult") : 0;
                    childPrice = hasChildPrice ? psday.getInt("price_child") : 0;
                    if (adultPrice <= 0 && childPrice <= 0)
                        continue;

                    // Days enabled in this loop can be spread out, so the min/max range can
                    // include days that are not enabled; the decorator disables those inside the
                    // range.
                    tmMinDate = Math.min(tmDate, tmMinDate);
                    tmMaxDate = Math.max(tmDate, tmMaxDate);

                    enables.add(key);
                } else if ((buyType & 2) > 0 && psday.has("price_project")) {
                    // Like the adult/child days, a day without a positive project price neither
                    // widens the range nor is enabled.
                    if (psday.getInt("price_project") <= 0)
                        continue;

                    tmMinDate = Math.min(tmDate, tmMinDate);
                    tmMaxDate = Math.max(tmDate, tmMaxDate);

                    enables.add(key);
                }
            }

            // Fails when no day was enabled, since the sentinels stay at their extremes, and also
            // for days before the epoch, whose timestamps are not positive.
            if (!(tmMinDate > 0 && tmMaxDate > 0 && tmMaxDate >= tmMinDate))
                return;

            Date minDate = new Date(tmMinDate);
            decorator.setEnables(enables);
            // The range and the selection are set only after the decorator gets its enabled set,
            // and changeDate runs last so the panel matches the selected day.
            widget.state().edit()
                    .setMinimumDate(minDate)
                    .setMaximumDate(new Date(tmMaxDate))
                    .commit();
            widget.setSelectedDate(minDate);//默认显示日期可买日期中最小的一个
            changeDate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created as a field on the UI thread, so handleMessage runs there even though getItem posts
     * from a worker thread. The loading dialog is dismissed for every outcome.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dialog.dismiss();
            switch (msg.what) {
                case GET_ITEM_SUCCESS:
                    //设置按钮实现
                    setClickListener();
                    // Listeners are attached before refreshCalendar because refreshCalendar ends
                    // in changeDate, which shows the counter rows that these buttons control.
                    refreshCalendar();

                    //下一步按钮设置事件
                    final Button btnNextStep = (Button) findViewById(R.id.next_step);
                    btnNextStep.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A null result means nothing valid was chosen; getAmount's rules
                            // decide this per buy type.
                            Bundle bookAmount = getAmount();
                            if(bookAmount == null) {
                                Toast.makeText(getApplicationContext(), getAmountToastText(), Toast.LENGTH_SHORT).show();
                            } else {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                String dateApply = sdf.format(widget.getSelectedDate().getDate());

                                //统计使用
                                MobclickAgent.onEvent(BookCalendarActivity.this, "Kper_Product_BookDate_Next_Click");

                                Intent intent = new Intent(getApplicationContext(), BookActivity.class);

                                // The product and the whole price/stock map are sent as JSON text,
                                // so BookActivity must parse them again.
                                intent.putExtra("item", item.toString());
                                intent.putExtra("priceStock", priceStock.toString());
                                intent.putExtra("dateApply", dateApply);
                                intent.putExtra("totalPrice", totalPrice);
                                intent.putExtra("bookAmount", bookAmount);
                                startActivity(intent);
                            }
                        }
                    });

                    btnNextStep.setEnabled(true);

                    break;
                case GET_ITEM_FAIL:
                    Toast.makeText(BookCalendarActivity.this, "获取数据失败, 请稍候再试", Toast.LENGTH_SHORT).show();
                    break;
                case ITEM_DATA_ERROR:
                    Toast.makeText(BookCalendarActivity.this, "数据格式错误, 请稍候再试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /*
     * 获取产品信息
     */
    private void getItem() {
        // The request runs off the UI thread because Android forbids network calls on the main
        // thread; results come back only through handler messages.
        new Thread() {
            @Override
            public void run() {
                //创建参数对象
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("item_id", Integer.toString(itemId));
                Set<String> mustContainKeys = new HashSet<String>();
                // The response counts as failed unless it contains a data key; the manager's check
                // decides this together with the API success state.
                mustContainKeys.add("data");

                String url = getResources().getString(R.string.book_url);
                OKHttpManager httpManager = OKHttpManager.getInstance();
                //调用get
                JSONObject json = httpManager.get(url, params);
                //验证请求结果
                boolean ret = httpManager.isApiSuccessNoException(json, mustContainKeys, OKHttpManager.IS_ONLY_RETURN_RES);
                if (!ret) {
                    handler.sendEmptyMessage(GET_ITEM_FAIL);
                    return;
                }

                //成功
                try {
                    //返回data值
                    JSONObject data = json.getJSONObject("data");
                    // item and buy_type are required, so a response without them sends
                    // ITEM_DATA_ERROR. price_stock is optional, and an empty map simply leaves no
                    // bookable days.
                    item = data.getJSONObject("item");
                    priceStock = data.optJSONObject("price_stock");
                    buyType = item.getInt("buy_type");
                    if (priceStock == null)
                        priceStock = new JSONObject();

                    // The fields above are written before this message is sent, so the handler
                    // reads them complete.
                    handler.sendEmptyMessage(GET_ITEM_SUCCESS);
                } catch (Exception e) {
                    handler.sendEmptyMessage(ITEM_DATA_ERROR);
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Rebuilds the quantity panel for the selected day: it hides all four rows, sets the counters
     * of the active buy type to 0 and shows only the rows with a positive price. It stops early
     * when the day has no entry, which leaves the panel as it was.
     */
    private void changeDate() {
        if (priceStock == null)
            return;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String curDate = sdf.format(widget.getSelectedDate().getDate());
        if (!priceStock.has(curDate))
            return;

        //隐藏项
        final LinearLayout layoutAdult = (LinearLayout) findViewById(R.id.layout_adult);
        final LinearLayout layoutChild = (LinearLayout) findViewById(R.id.layout_child);
        final LinearLayout layoutPerson = (LinearLayout) findViewById(R.id.layout_person);
        final LinearLayout layoutItem = (LinearLayout) findViewById(R.id.layout_item);
        //价格
        final TextView tvAdultPrice = (TextView) findViewById(R.id.adult_price);
        final TextView tvChildPrice = (TextView) findViewById(R.id.child_price);
        final TextView tvItemPrice = (TextView) findViewById(R.id.item_price);

        layoutAdult.setVisibility(View.GONE);
        layoutChild.setVisibility(View.GONE);
        layoutPerson.setVisibility(View.GONE);
        layoutItem.setVisibility(View.GONE);
        // Only plus buttons are re-enabled here; minus buttons keep their previous state.
        try {
            JSONObject psday = priceStock.getJSONObject(curDate);
            if (buyType == 1) {
                TextView tvAdultAmount = (TextView) findViewById(R.id.adult_amount);
                TextView tvChildAmount = (TextView) findViewById(R.id.child_amount);
                tvAdultAmount.setText("0");
                tvChildAmount.setText("0");
                // A limit reached on the day chosen before no longer holds.
                enableButton(new int[]{R.id.adult_plus, R.id.child_plus});

                if (psday.has("price_adult")) {
                    int adultPrice = psday.getInt("price_adult");
                    tvAdultPrice.setText(getAdultprice(adultPrice));
                    // A zero price hides the row even though its label text was still updated.
                    layoutAdult.setVisibility(adultPrice > 0 ? View.VISIBLE : View.GONE);
                }

                if (psday.has("price_child")) {
                    int childPrice = psday.getInt("price_child");
                    tvChildPrice.setText(getChildprice(childPrice));
                    layoutChild.setVisibility(childPrice > 0 ? View.VISIBLE : View.GONE);
                }

            } else if (buyType == 2) {
                TextView tvPersonAmount = (TextView) findViewById(R.id.person_amount);
                TextView tvItemAmount = (TextView) findViewById(R.id.item_amount);
                tvPersonAmount.setText("0");
                tvItemAmount.setText("0");
                enableButton(new int[]{R.id.person_plus, R.id.item_plus});

                if (psday.has("price_project")) {
                    int projectPrice = psday.getInt("price_project");
                    tvItemPrice.setText(getItemprice(projectPrice));

                    // Both the person row and the item row depend on the one project price.
                    if (projectPrice > 0) {
                        layoutItem.setVisibility(View.VISIBLE);
                        layoutPerson.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            // On malformed day data, every row is hidden again, since some rows may have been made
            // visible before the error.
            layoutAdult.setVisibility(View.GONE);
            layoutChild.setVisibility(View.GONE);
            layoutPerson.setVisibility(View.GONE);
            layoutItem.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Shows a zero total because every counter was just reset.
        setTotalPriceColor(0);
    }

    /**
     * Builds a two-line label such as 成人(18-60岁) then ￥120, with only the second line colored.
     * Ages missing from the item show as 0, and the method returns null before the item is loaded.
     */
    private SpannableString getAdultprice(int price) {
        if (item == null)
            return null;

        int adultMinAge = 0;
        int adultMaxAge = 0;
        try {
            adultMinAge = item.getInt("adult_min_age");
            adultMaxAge = item.getInt("adult_max_age");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String strAdultprice = "成人" + "(" + adultMinAge + "-" + adultMaxAge + "岁" + ")" + "\n" + "￥" + price;
        SpannableString adultPrice = new SpannableString(strAdultprice);
        int pricePos = strAdultprice.indexOf('\n');
        int color = getResources().getColor(R.color.book_price);
        // The span starts just after the newline, so the coloring covers the currency sign and the
        // price through to the end.
        adultPrice.setSpan(new ForegroundColorSpan(color), pricePos + 1, strAdultprice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return adultPrice;
    }

    private SpannableString getChildprice(int price) {
        if (item == null)
            return null;

        int childMinAge = 0;
        int childMaxAge = 0;
        try {
            childMinAge = item.getInt("child_min_age");
            childMaxAge = item.getInt("child_max_age");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same two-line layout as the adult label, with the child age limits taken from the item.
        String strChildprice = "儿童" + "(" + childMinAge + "-" + childMaxAge + "岁" + ")" + "\n" + "￥" + price;
        SpannableString childPrice = new SpannableString(strChildprice);
        int pricePos = strChildprice.indexOf('\n');
        int color = getResources().getColor(R.color.book_price);
        childPrice.setSpan(new ForegroundColorSpan(color), pricePos + 1, strChildprice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return childPrice;
    }

    private SpannableString getItemprice(int price) {
        if (item == null)
            return null;

        // The prefix 数量( is three characters, so the currency sign sits at index 3, which is where
        // startPos points below.
        String strItemprice = "数量" + "(" + "￥" + price;
        try {
            int capacity = item.getInt("capacity");
            String unit = item.getString("unit");
            // Capacity and unit are both read before anything is appended, so if either is missing
            // the text just closes after the price.
            strItemprice += "/" + capacity + "人" + "/" + unit;
        } catch (JSONException e) {
        }

        strItemprice += ")";

        int startPos = 3;
        // Covers the currency sign plus the price digits; for price 250, endPos = 3 + 3 + 1 = 7,
        // which colors indices 3 to 6.
        int endPos = startPos + Integer.toString(price).length() + 1;
        int color = getResources().getColor(R.color.book_price);
        SpannableString itemPrice = new SpannableString(strItemprice);
        itemPrice.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return itemPrice;
    }

    /**
     * One listener instance serves all four buttons and tells them apart by view id. Any buy type
     * other than 1 gets the person/item buttons.
     */
    private void setClickListener() {
        ChangeNumberListener listener = new ChangeNumberListener();
        if (buyType == 1) {
            Button btnAdultMinus = (Button) findViewById(R.id.adult_minus);
            Button btnAdultPlus = (Button) findViewById(R.id.adult_plus);
            Button btnChildMinus = (Button) findViewById(R.id.child_minus);
            Button btnChildPlus = (Button) findViewById(R.id.child_plus);

            btnAdultMinus.setOnClickListener(listener);
            btnAdultPlus.setOnClickListener(listener);
            btnChildMinus.setOnClickListener(listener);
            btnChildPlus.setOnClickListener(listener);
        } else {
            Button btnPersonMinus = (Button) findViewById(R.id.person_minus);
            Button btnPersonPlus = (Button) findViewById(R.id.person_plus);
            Button btnItemMinus = (Button) findViewById(R.id.item_minus);
            Button btnItemPlus = (Button) findViewById(R.id.item_plus);

            btnPersonMinus.setOnClickListener(listener);
            btnPersonPlus.setOnClickListener(listener);
            btnItemMinus.setOnClickListener(listener);
            btnItemPlus.setOnClickListener(listener);
        }
    }

    /**
     * Handles every plus/minus click. It reads the current counts and the day's stock and
     * capacity, picks a target counter, a step and an upper bound from the clicked button, clamps
     * the new count to that range, keeps persons and items consistent for buy type 2, then
     * refreshes the button states and the total.
     */
    private class ChangeNumberListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TextView tvAmount;
            String changeType = "";

            int id;
            int delta;
            int stock = 0;
            int itemCapacity = 0;
            int maxAmount = 0;
            int adultAmount = 0;
            int childAmount = 0;
            int personAmount = 0;
            int itemAmount = 0;

            TextView tvPersonAmount = null;
            TextView tvItemAmount = null;

            //0.获取当前数量
            if (buyType == 1) {
                TextView tvAdultAmount = (TextView) findViewById(R.id.adult_amount);
                adultAmount = Integer.parseInt(tvAdultAmount.getText().toString());
                // Counts are parsed from the TextViews, which makes the displayed text the only
                // store of the chosen amounts.
                adultAmount = Math.max(0, adultAmount);

                TextView tvChildAmount = (TextView) findViewById(R.id.child_amount);
                childAmount = Integer.parseInt(tvChildAmount.getText().toString());
                childAmount = Math.max(0, childAmount);
            } else if (buyType == 2) {
                tvPersonAmount = (TextView) findViewById(R.id.person_amount);
                personAmount = Integer.parseInt(tvPersonAmount.getText().toString());
                personAmount = Math.max(0, personAmount);

                tvItemAmount = (TextView) findViewById(R.id.item_amount);
                itemAmount = Integer.parseInt(tvItemAmount.getText().toString());
                itemAmount = Math.max(0, itemAmount);
            }

            //1.获取库存和容量
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curdate = sdf.format(widget.getSelectedDate().getDate());
            // If stock or capacity is missing they stay 0, so every plus click then clamps to 0.
            try {
                JSONObject psday = priceStock.getJSONObject(curdate);
                stock = psday.getInt("stock");
                itemCapacity = item.getInt("capacity");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //2.最大值
            //3.变化
            switch (view.getId()) {
                case R.id.adult_minus:
                    id = R.id.adult_amount;
                    delta = -1;
                    // Adults and children share one stock, so one side's limit is what the other
                    // leaves; stock 10 with 3 children gives at most 7 adults.
                    maxAmount = Math.min(stock, stock - childAmount);
                    break;
                case R.id.adult_plus:
                    id = R.id.adult_amount;
                    delta = 1;
                    maxAmount = Math.min(stock, stock - childAmount);
                    break;
                case R.id.child_minus:
                    id = R.id.child_amount;
                    delta = -1;
                    maxAmount = Math.min(stock, stock - adultAmount);
                    break;
                case R.id.child_plus:
                    id = R.id.child_amount;
                    delta = 1;
                    maxAmount = Math.min(stock, stock - adultAmount);
                    break;
                case R.id.person_minus:
                    id = R.id.person_amount;
                    delta = -1;
                    changeType = "person";
                    // Each item holds capacity persons, so the cap is stock times capacity; stock
                    // 3 and capacity 4 allow 12 persons.
                    maxAmount = stock * itemCapacity;
                    break;
                case R.id.person_plus:
                    id = R.id.person_amount;
                    delta = 1;
                    changeType = "person";
                    maxAmount = stock * itemCapacity;
                    break;
                case R.id.item_minus:
                    id = R.id.item_amount;
                    delta = -1;
                    changeType = "item";
                    maxAmount = stock;
                    break;
                case R.id.item_plus:
                    id = R.id.item_amount;
                    delta = 1;
                    changeType = "item";
                    maxAmount = stock;
                    break;
                default:
                    return;
            }

            tvAmount = (TextView) findViewById(id);
            // Re-reads the target counter rather than using the clamped value from step 0. The
            // lower bound is applied before the upper one.
            int amount = Integer.parseInt(tvAmount.getText().toString()) + delta;
            if (amount < 0)
                amount = 0;
            else if (amount > maxAmount)
                amount = maxAmount;

            //修正个人+项目
            if (buyType == 2) {
                // Without a positive capacity, persons cannot be fitted into items, so both
                // counters are forced to zero.
                if (itemCapacity <= 0) {
                    tvPersonAmount.setText("0");
                    tvItemAmount.setText("0");
                    amount = 0;
                } else if (changeType == "person") {
                    // Adds items so the persons fit; with capacity 4, 1 item and persons raised to
                    // 5, items become ceil(5/4) = 2. Because persons never exceed stock times
                    // capacity, this never passes stock.
                    if(amount > itemAmount * itemCapacity) {
                        tvItemAmount.setText(Integer.toString((int) Math.ceil(1.0f * amount / itemCapacity)));
                    }
                }
                else if(changeType == "item") {
                    // Lowering items trims persons to what is left; with capacity 4, 7 persons and
                    // items dropping to 1, persons become 4.
                    if(personAmount > amount * itemCapacity) {
                        tvPersonAmount.setText(Integer.toString(amount * itemCapacity));
                    }
                }
            }

            //4.显示变化
            tvAmount.setText(Integer.toString(amount));

            //5.按钮设置
            setAmountButtonStatus(stock, itemCapacity);

            setTotalPrice();
        }
    }

    /**
     * Recomputes the total from the selected day's prices and the displayed counts, stores it in
     * the field and redraws the total label. For buy type 1, a missing price counts as 0; for
     * example 2 adults at 120 and 1 child at 60 give 300. For buy type 2 only items are charged,
     * and a missing project price throws, which leaves both the field and the label unchanged.
     */
    private void setTotalPrice() {
        int adultPrice = 0;
        int childPrice = 0;
        int totalPrice = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String curdate = sdf.format(widget.getSelectedDate().getDate());
        try {
            JSONObject psday = priceStock.getJSONObject(curdate);
            if (buyType == 1) {
                if (psday.has("price_adult")) {
                    adultPrice = psday.getInt("price_adult");
                }

                if (psday.has("price_child")) {
                    childPrice = psday.getInt("price_child");
                }

                TextView tvAdultAmount = (TextView) findViewById(R.id.adult_amount);
                TextView tvChildAmount = (TextView) findViewById(R.id.child_amount);
                int adultAmount = Integer.parseInt(tvAdultAmount.getText().toString());
                int childAmount = Integer.parseInt(tvChildAmount.getText().toString());

                totalPrice = adultPrice * adultAmount + childPrice * childAmount;
            } else if (buyType == 2) {
                int itemPrice = psday.getInt("price_project");

                TextView tvItemAmount = (TextView) findViewById(R.id.item_amount);
                int itemAmount = Integer.parseInt(tvItemAmount.getText().toString());

                totalPrice = itemPrice * itemAmount;
            }

            // The local variable shadows the field, so this explicit assignment is the only place
            // the field is updated.
            this.totalPrice = totalPrice;

            setTotalPriceColor(totalPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //根据总量设置按钮显示
    private void setAmountButtonStatus(int stock, int itemCapacity) {
        // Starts from all buttons enabled and then disables each one whose limit is reached, so no
        // stale disabled state from an earlier click survives.
        if (buyType == 1) {
            enableButton(new int[]{R.id.adult_plus, R.id.adult_minus, R.id.child_plus, R.id.child_minus});

            //1.设置加号按钮
            TextView tvAdultAmount = (TextView) findViewById(R.id.adult_amount);
            int adultAmount = Integer.parseInt(tvAdultAmount.getText().toString());
            TextView tvChildAmount = (TextView) findViewById(R.id.child_amount);
            int childAmount = Integer.parseInt(tvChildAmount.getText().toString());
            // The shared stock caps the sum, so once it is reached neither side can grow.
            if (adultAmount + childAmount >= stock) {
                //成人和儿童数量不能超过stock
                disableButton(new int[]{R.id.adult_plus, R.id.child_plus});
            } else {
                if (adultAmount >= stock)
                    disableButton(R.id.adult_plus);

                if (childAmount >= stock)
                    disableButton(R.id.child_plus);
            }

            //2.设置减号按钮
            if (adultAmount <= 0)
                disableButton(R.id.adult_minus);
            if (childAmount <= 0)
                disableButton(R.id.child_minus);
        } else if (buyType == 2) {
            enableButton(new int[]{R.id.person_plus, R.id.person_minus, R.id.item_plus, R.id.item_minus});

            TextView tvPersonAmount = (TextView) findViewById(R.id.person_amount);
            int personAmount = Integer.parseInt(tvPersonAmount.getText().toString());
            // Uses the same bounds as the click handler, stock times capacity for persons and
            // stock for items, so a button is disabled exactly when a click would be clamped.
            if (personAmount >= stock * itemCapacity)
                disableButton(R.id.person_plus);
            if (personAmount <= 0)
                disableButton(R.id.person_minus);

            TextView tvItemAmount = (TextView) findViewById(R.id.item_amount);
            int itemAmount = Integer.parseInt(tvItemAmount.getText().toString());
            if (itemAmount >= stock)
                disableButton(R.id.item_plus);
            if (itemAmount <= 0)
                disableButton(R.id.item_minus);
        }
    }

    /**
     * Every id passed here must be a Button present in the current layout, since the lookup result
     * is cast and used at once.
     */
    private void enableButton(int btnId) {
        Button btn = (Button) findViewById(btnId);
        btn.setEnabled(true);
    }

    private void enableButton(int[] btnIds) {
        for (int btn : btnIds)
            enableButton(btn);
    }

    private void disableButton(int btnId) {
        Button btn = (Button) findViewById(btnId);
        btn.setEnabled(false);
    }

    private void disableButton(int[] btnIds) {
        for (int btn : btnIds)
            disableButton(btn);
    }

    /*
     * 返回数量
     */
    private Bundle getAmount() {
        // Returns the chosen counts under keys that depend on the buy type, or null when the
        // choice is not valid. Adult/child needs at least one side above zero, while
        // person/project needs both counts above zero. Any other buy type always gets null.
        if (buyType == 1) {
            TextView tvAdultAmount = (TextView) findViewById(R.id.adult_amount);
            int adultAmount = Integer.parseInt(tvAdultAmount.getText().toString());

            TextView tvChildAmount = (TextView) findViewById(R.id.child_amount);
            int childAmount = Integer.parseInt(tvChildAmount.getText().toString());

            if (adultAmount <= 0 && childAmount <= 0)
                return null;
            else {
                Bundle amount = new Bundle();
                amount.putInt("adult_amount", adultAmount);
                amount.putInt("child_amount", childAmount);

                return amount;
            }
        } else if (buyType == 2) {
            TextView tvPersonAmount = (TextView) findViewById(R.id.person_amount);
            int personAmount = Integer.parseInt(tvPersonAmount.getText().toString());

            TextView tvItemAmount = (TextView) findViewById(R.id.item_amount);
            int itemAmount = Integer.parseInt(tvItemAmount.getText().toString());

            if (personAmount <= 0 || itemAmount <= 0)
                return null;
            else {
                Bundle amount = new Bundle();
                amount.putInt("person_amount", personAmount);
                amount.putInt("item_amount", itemAmount);

                return amount;
            }
        }

        return null;
    }


    /**
     * Renders 合计: followed by the colored amount; for 300 the text is 合计: ￥300, and the span runs
     * from index 4, the prefix length, through index 8.
     */
    private void setTotalPriceColor(int totalPrice) {
        //设置颜色
        String prefixTotalPrice = "合计: ";
        String strTotalPrice = "￥" + Integer.toString(totalPrice);
        int startPos = prefixTotalPrice.length();
        int endPos = startPos + strTotalPrice.length();
        int color = getResources().getColor(R.color.book_price);
        SpannableString spTotalPrice = new SpannableString(prefixTotalPrice + strTotalPrice);
        spTotalPrice.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        tvTotalPrice.setText(spTotalPrice);
    }

    /**
     * Matches getAmount's rules, so the prompt names the counts that the current buy type needs.
     */
    private String getAmountToastText() {
        if (buyType == 1)
            return "请选择成人数和儿童数";

        if (buyType == 2)
            return "请选择出行人数和项目数量";

        return "请选择数量";
    }

    /**
     * 将不可预订的日期设为禁用
     */
    private class Decorator implements DayViewDecorator {
        /**
         * Starts empty and is replaced, not merged, by setEnables. The keys use the same
         * yyyy-MM-dd format as shouldDecorate so that the lookups match.
         */
        private Set<String> enables = new HashSet<>();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date = sdf.format(day.getDate());

            return !enables.contains(date);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }

        /**
         * Keeps the given set itself rather than a copy.
         */
        public void setEnables(Set<String> enables) {
            this.enables = enables;
        }
    }
}
