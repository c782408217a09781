/*
 * Collects the booking form for one product and submits it as an order. onCreate sets up the top
 * bar, the memo scroll fix and the keyboard listeners, then init reads the product JSON, date,
 * total and counts from the launching Intent, builds one passenger row per traveller and may start
 * a background fetch of saved flight and hotel details. The worker threads read no views: the
 * order thread gets its values from the UI thread before it starts, and both threads post Message
 * objects to the handler, which fills fields, shows toasts, re-enables the next-step button or
 * opens the payment page. The product's display bit mask decides which sections are shown, which
 * keys getOrderParams sends and so which checks checkIsValid applies. Passenger data delivered in
 * a later Intent through onNewIntent fills rows that are still empty.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.listener.MyUrlSpan;
import com.cyrozo.keeper.tools.checkTools;
import com.cyrozo.keeper.tools.networkStatus;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookActivity extends AppCompatActivity {

    /**
     * Product JSON parsed from the "item" extra. buy_type, display, the age limits, title, unit
     * and id are read from it.
     */
    private JSONObject item;
    private JSONObject priceStock;
    private TopbarFragment topbarFragment;

    /**
     * 1 means adult and child counts are used, 2 means person and item counts; any other value
     * leaves every count at 0, so no passenger rows are built.
     */
    private int buyType = 0;
    private int adultAmount = 0;
    private int childAmount = 0;
    private int personAmount = 0;
    private int itemAmount = 0;
    /**
     * Bit mask from the product: 1 shows the passenger rows, 4 shows the certificate field inside
     * each row, 2 shows the flight section and 8 shows the hotel section.
     */
    private int display = 0;
    private int totalPrice = 0;
    private String dateApply;

    /**
     * Written by LayoutListener on each layout pass and read by FocusListener. Both run on the UI
     * thread, so no locking is needed.
     */
    private boolean isSoftInputDisplay = false;
    /**
     * The EditText that LayoutListener last scrolled for. It keeps a field from being scrolled
     * again on every later layout pass while the keyboard stays up.
     */
    private EditText lastFocus = null;

    /**
     * Values for Message.what that the worker threads send to handle.
     */
    private static final int ORDER_SUCCESS = 1;
    private static final int ORDER_FAIL = 2;
    private static final int SUBMIT_FAIL = 4;

    private static final int GET_FLIGHT_HOTEL_SUCCESS = 8;

    /**
     * Disabled when an order is submitted. The ORDER_FAIL, SUBMIT_FAIL and
     * GET_FLIGHT_HOTEL_SUCCESS cases re-enable it, while ORDER_SUCCESS finishes the activity.
     */
    Button btnNextStep;

    /**
     * Created on the UI thread, so handleMessage runs there. It is the only path by which results
     * from the worker threads reach the views.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ORDER_SUCCESS:
                    //设置刷新符号
                    PreferenceManager.getInstance().setInt("my_refresh",1);
                    String baseUrl = getResources().getString(R.string.pay_url);
                    // For an order id of 123 the page opened is the pay_url resource followed by
                    // "?oid=123".
                    String url = baseUrl + "?oid=" + msg.arg1;
                    // 跳转到支付地址
                    Intent intent = new Intent(BookActivity.this, WebviewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    // Finishing removes the submitted form from the back stack, so pressing back
                    // on the payment page does not return to it.
                    BookActivity.this.finish();
                    break;
                case ORDER_FAIL:
                    String desc = msg.getData().getString("desc");
                    Toast.makeText(BookActivity.this, desc, Toast.LENGTH_LONG).show();
                    // Re-enabling the button lets the user correct the form and submit again.
                    btnNextStep.setEnabled(true);
                    break;
                case SUBMIT_FAIL:
                    String descStr = msg.getData().getString("desc");
                    Toast.makeText(BookActivity.this, descStr, Toast.LENGTH_SHORT).show();
                    btnNextStep.setEnabled(true);
                    break;
                case GET_FLIGHT_HOTEL_SUCCESS:
                    // Only non-empty values from the fetch overwrite the flight and hotel fields.
                    initFlightHotel(msg);
                    btnNextStep.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        //友盟统计
        MobclickAgent.onEvent(this, "Kper_Product_BookInputInfo_View");

        // The title and leave notice are set before the fragment is added to book_container.
        // onKeyDown later sends the back key to this fragment.
        topbarFragment = new TopbarFragment();
        this.topbarFragment.setNativeTopbarTitle("填写订单信息");
        this.topbarFragment.setNativeLeaveNotice("离开此页面, 您填写的信息将不会保存, 确认要离开吗?");
        this.getSupportFragmentManager().beginTransaction().add(R.id.book_container, this.topbarFragment).commit();

        //解决scrollview中嵌套edittext时，edittext可上下滚动的冲突问题
        EditText editText = (EditText) findViewById(R.id.et_memo);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() == R.id.et_memo) {
                    if ( view.getRootView().findFocus().getId() == R.id.et_memo) {
                        // While et_memo holds focus, the parent is told not to intercept any event
                        // other than ACTION_UP, so a drag scrolls the memo text instead of the
                        // page. Returning false still lets the EditText handle the touch itself.
                        view.getParent().requestDisallowInterceptTouchEvent(
                                event.getAction() != MotionEvent.ACTION_UP);
                    }
                }
                return false;
            }
        });

        //进入页面时始终隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //实时监听输入焦点变化
        FrameLayout rootLayout = (FrameLayout) findViewById(R.id.book_container);
        // Both listeners scroll book_scrollview down by the height of the bottom bar so that the
        // focused field is not hidden by it.
        rootLayout.getViewTreeObserver().addOnGlobalFocusChangeListener(new FocusListener());
        //实时监听键盘弹起
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(rootLayout));

        // init looks up views, so it must run after setContentView.
        init(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the passengers extra is applied here. The counts, the product data and the values
        // already typed stay as they are.
        initPassengers(intent.getStringExtra("passengers"));
    }

    private void initPassengers(String passengerArray) {
        // Without bit 1 no passenger rows exist, so there is nothing to fill.
        if (passengerArray == null || passengerArray.isEmpty() || (display & 1) == 0) {
            return;
        }
        try {
            JSONArray orderPassengers = new JSONArray(passengerArray);
            LinearLayout passengerContainer = (LinearLayout) findViewById(R.id.passenger_container);

            //判断显示护照
            boolean isInputCertId = (display & 4) > 0;
            // This count must match the one in initInput so that child index i is the i-th
            // passenger row.
            int passengerAmount = 0;
            if (buyType == 1) {
                passengerAmount = adultAmount + childAmount;
            } else if (buyType == 2) {
                passengerAmount = personAmount;
            }

            // pindex moves on only when a row is filled, so entries go into empty rows in order.
            // If row 0 already holds input and row 1 is empty, entry 0 goes into row 1.
            int pindex = 0; //从旅客表中取出的index为pindex的passenger
            for (int i = 0; i < passengerAmount; i++) {
                // optJSONObject gives null past the end of the array or for an entry that is not
                // an object, and that stops the filling.
                if (orderPassengers.optJSONObject(pindex) == null) {
                    //如果到数组末尾还是没找到, 跳出循环
                    break;
                }
                JSONObject item = orderPassengers.getJSONObject(pindex);
                LinearLayout passengerLayout = (LinearLayout) passengerContainer.getChildAt(i);
                if (passengerLayout != null && !isPassengerInputed(passengerLayout)) {
                    EditText firstName = (EditText) passengerLayout.findViewById(R.id.et_firstname);
                    EditText lastName = (EditText) passengerLayout.findViewById(R.id.et_lastname);

                    // A missing or empty key leaves the existing text alone rather than clearing
                    // it.
                    String enFirstName = item.has("name_en1") ? item.getString("name_en1") : "";
                    String enLastName = item.has("name_en2") ? item.getString("name_en2") : "";
                    if (!enFirstName.isEmpty()) {
                        firstName.setText(enFirstName);
                    }
                    if (!enLastName.isEmpty()) {
                        lastName.setText(enLastName);
                    }
                    if (isInputCertId) {
                        EditText certId = (EditText) passengerLayout.findViewById(R.id.et_certid);
                        String passport = item.has("cert_id") ? item.getString("cert_id") : "";
                        if (!passport.isEmpty()) {
                            certId.setText(passport);
                        }
                    }
                    pindex++;
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
    }

    private void getBookData(Intent intent) {
        try {
            // Fields are assigned in order, so a JSONException part way through leaves every later
            // field at its default. For example, if buy_type is missing then display stays 0.
            this.item = new JSONObject(intent.getStringExtra("item"));
            this.priceStock = new JSONObject(intent.getStringExtra("priceStock"));
            this.buyType = item.getInt("buy_type");
            this.display = item.getInt("display");
            this.dateApply = intent.getStringExtra("dateApply");
            this.totalPrice = intent.getIntExtra("totalPrice", 0);
            // Bundle.getInt returns 0 for a missing key, so an absent count gives 0 travellers or
            // items.
            Bundle bookAmount =intent.getBundleExtra("bookAmount");
            if (buyType == 1) {
                this.adultAmount = bookAmount.getInt("adult_amount");
                this.childAmount = bookAmount.getInt("child_amount");
            } else if (buyType == 2) { // 代理
                this.personAmount = bookAmount.getInt("person_amount");
                this.itemAmount = bookAmount.getInt("item_amount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init(Intent intent) {
        Log.e("intent", intent.getExtras() + "");
        getBookData(intent);

        // Sends an analytics event with the product id and title taken from the Intent extras.
        HashMap book_from = new HashMap();
        book_from.put("productID", intent.getStringExtra("id"));
        book_from.put("productName", intent.getStringExtra("title"));
        MobclickAgent.onEvent(this, "Kper_Product_BookDate_View", book_from);

        TextView itemName = (TextView) findViewById(R.id.tv_item_name);
        TextView dateApply = (TextView) findViewById(R.id.tv_date_apply);
        TextView amount = (TextView) findViewById(R.id.tv_amount);
        TextView totalPrice = (TextView) findViewById(R.id.tv_total_price);

        try {
            itemName.setText(item.getString("title"));
            // The local TextView named dateApply hides the field, so the field is reached through
            // this.
            dateApply.setText("使用日期 " + this.dateApply);
            if (this.buyType == 1) {
                amount.setText("订购数量: " + adultAmount + "成人, " + childAmount + "儿童");
            } else if  (this.buyType == 2) {
                // With itemAmount 2 and personAmount 3 this shows the count 2 followed by the
                // product's unit, then 3 travellers.
                amount.setText("订购数量: " + this.itemAmount
                        + item.getString("unit") + ", 出行人: " + this.personAmount + "人");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both calls depend on display, buyType and the counts that getBookData has just set.
        initInput();
        initAgreement();

        // 联系人拼音自动转大写
        EditText etContactNameEn = (EditText) findViewById(R.id.et_contact_name_en);
        etContactNameEn.addTextChangedListener(new EditTextChangedListener(etContactNameEn));

        // For a totalPrice of 350 the text is "合计: ￥350". startPos is 4, the length of the prefix,
        // and endPos is 8, so only "￥350" is coloured.
        String prefixTotalPrice = "合计: ";
        String strTotalPrice = prefixTotalPrice + "￥" + this.totalPrice;
        int color = getResources().getColor(R.color.book_price);
        int startPos = prefixTotalPrice.length();
        int endPos = strTotalPrice.length();
        SpannableString spTotalPrice = new SpannableString(strTotalPrice);
        spTotalPrice.setSpan(new ForegroundColorSpan(color), startPos, endPos,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalPrice.setText(spTotalPrice);

        btnNextStep = (Button) findViewById(R.id.btn_next_step);
        btnNextStep.setOnClickListener(new OrderClickListener());
        // The fetch starts only when bit 2 or bit 8 of display is set.
        getFlightHotelInfo();
    }

    /**
     * Upper-cases the text of one EditText as it is typed.
     */
    private class EditTextChangedListener implements TextWatcher {
        private EditText et;
        public EditTextChangedListener(EditText et) {
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Removing the watcher before setText keeps setText from calling onTextChanged again
            // and recursing. The watcher is added back afterwards.
            this.et.removeTextChangedListener(this);
            this.et.setText(s.toString().toUpperCase());
            // setText resets the cursor, so the cursor is put at the end. An edit in the middle of
            // the text therefore also leaves the cursor at the end.
            this.et.setSelection(s.toString().length());  //解决光标移动问题
            this.et.addTextChangedListener(this);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class OrderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // When there is no network a toast is shown and the button stays enabled.
            if (!networkStatus.isNetConnected(BookActivity.this)) {
                Toast.makeText(BookActivity.this,"当前无网络连接",Toast.LENGTH_SHORT).show();
            } else {
                // Disabling the button stops a second submission until the handler re-enables it.
                btnNextStep.setEnabled(false);
                // The form is read here on the UI thread. The worker thread below only uses these
                // values, and every UI change goes through the handler.
                final boolean isAgreed = ((CheckBox) findViewById(R.id.cbx_agreement)).isChecked();
                final HashMap orderParams = getOrderParams();
                new Thread(){
                @Override
                public void run() {
                    // An unticked agreement box is reported only through SUBMIT_FAIL, so the toast
                    // is shown on the UI thread.
                    if (!isAgreed) {
                        Bundle data = new Bundle();
                        data.putString("desc", "请同意并勾选协议");
                        Message msg = new Message();
                        msg.what = SUBMIT_FAIL;
                        msg.setData(data);
                        handle.sendMessage(msg);
                    } else {
                        // url
                        String baseUrl = getResources().getString(R.string.order_url);

                        OKHttpManager okHttpManager = OKHttpManager.getInstance();

                        try {
                            // checkIsValid runs again on the same values to build the message.
                            if (!"success".equals(checkIsValid(orderParams))) {
                                Message message = new Message();
                                message.what = ORDER_FAIL;
                                Bundle data = new Bundle();
                                data.putString("desc", checkIsValid(orderParams));
                                message.setData(data);
                                handle.sendMessage(message);
                            } else {
                                // The post call blocks this worker thread, not the UI thread.
                                JSONObject result = okHttpManager.post(baseUrl,orderParams);
                                Log.e("result", result.toString() + "");

                                // Keys that the response must contain for isApiSuccessNoException
                                // to accept it.
                                Set<String> mustContainKeys = new HashSet();
                                mustContainKeys.add("oid");

                                MobclickAgent.onEvent(BookActivity.this, "Kper_Product_BookPay_Pay_Click");

                                Message msg = new Message();
                                msg.what = ORDER_SUCCESS;
                                // If the response passes but "oid" cannot be read as an int,
                                // control falls through to the failure path below.
                                if (okHttpManager.isApiSuccessNoException(result, mustContainKeys,
                                        OKHttpManager.IS_ONLY_RETURN_RES)) {
                                    try {
                                        msg.arg1 = result.getInt("oid");
                                        handle.sendMessage(msg);
                                        return;
                                    } catch (JSONException e) {
                                        // do nothing
                                    }
                                }
                                // The same Message object is reused and its what is switched to
                                // ORDER_FAIL.
                                msg.what = ORDER_FAIL;
                                Bundle data = new Bundle();
                                // The description comes from the result, with the fixed text as
                                // the fallback.
                                data.putString("desc", okHttpManager.getResultDesc(result,
                                        "提交订单失败, 请稍候再试"));
                                msg.setData(data);
                                handle.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                }.start();
            }
        }
    }

    private String getEditTextString(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    /**
     * This overload searches only inside the given row. Every passenger row uses the same ids, so
     * this is how each row's fields are read separately.
     */
    private String getEditTextString(int id, LinearLayout container) {
        return ((EditText) container.findViewById(id)).getText().toString();
    }

    private void initInput() {
        LinearLayout layoutFlight = (LinearLayout) findViewById(R.id.layout_flight);
        LinearLayout layoutHotel = (LinearLayout) findViewById(R.id.layout_hotel);

        LinearLayout passengerContainer = (LinearLayout) findViewById(R.id.passenger_container);
        // Bit 1 set: build the passenger rows.
        if ((display & 1) > 0) { // 旅客信息
            LayoutInflater inflater = this.getLayoutInflater();
            //判断显示护照
            boolean isInputCertId = (display & 4) > 0;

            int passengerAmount = 0;
            // 获取各种年龄限制
            int adultMinAge = 0;
            int adultMaxAge = 0;
            int childMinAge = 0;
            int childMaxAge = 0;
            // If an age key is missing, that limit and the limits read after it stay 0, and 0 is
            // shown in the text.
            try {
                adultMinAge = item.getInt("adult_min_age");
                adultMaxAge = item.getInt("adult_max_age");
                childMinAge = item.getInt("child_min_age");
                childMaxAge = item.getInt("child_max_age");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TextView tvPassengers = (TextView) findViewById(R.id.tv_passengers);
            tvPassengers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(BookActivity.this, "Kper_Product_BookInputInfo_AddContact_Click");
                    String baseUrl = getResources().getString(R.string.passengers_url);
                    // 跳转到出行人信息
                    Intent intent = new Intent(BookActivity.this, WebviewActivity.class);
                    intent.putExtra("url", baseUrl);
                    startActivity(intent);
                }
            });

            // With limits 18, 60, 2 and 11 the text reads "成人: 18-60(含)岁 儿童: 2-11(含)岁".
            String strAgeRange = "成人: " + adultMinAge + "-" + adultMaxAge +"(含)岁 "
                    + "儿童: " + childMinAge + "-" + childMaxAge + "(含)岁";
            TextView ageRange = (TextView) findViewById(R.id.tv_age_range);
            ageRange.setText(strAgeRange);

            if (this.buyType == 1) {
                passengerAmount = this.adultAmount + this.childAmount;
            } else if (this.buyType == 2) {
                passengerAmount = this.personAmount;
            }
            for (int i = 0; i < passengerAmount; i++) {
                // Inflating with attach true adds the new row as the last child. getChildAt(i)
                // finds that row only if the container held no children before the loop.
                inflater.inflate(R.layout.book_passenger, passengerContainer, true);

                LinearLayout passengerLayout = (LinearLayout) passengerContainer.getChildAt(i);

                TextView tvLabel = (TextView) passengerLayout.findViewById(R.id.tv_label);
                tvLabel.setText("旅客" + (i + 1));

                EditText etFirstName = (EditText) passengerLayout.findViewById(R.id.et_firstname);
                etFirstName.addTextChangedListener(new EditTextChangedListener(etFirstName));

                EditText etLastName = (EditText) passengerLayout.findViewById(R.id.et_lastname);
                etLastName.addTextChangedListener(new EditTextChangedListener(etLastName));

                FrameLayout layoutCertId = (FrameLayout) passengerContainer.getChildAt(i)
                        .findViewById(R.id.layout_certid);
                // The certificate field is only hidden, not removed, so isPassengerInputed and
                // initPassengers can still find it.
                layoutCertId.setVisibility(isInputCertId ? View.VISIBLE : View.GONE);
            }
        } else {
            FrameLayout tvPassenger = (FrameLayout) findViewById(R.id.tv_passenger);
            tvPassenger.setVisibility(View.GONE);
            TextView ageRange = (TextView) findViewById(R.id.tv_age_range);
            ageRange.setVisibility(View.GONE);
            passengerContainer.setVisibility(View.GONE);
        }

        //航班酒店信息
        if ((display & 10) == 0) {
            TextView tvTravel = (TextView) findViewById(R.id.tv_travel);
            tvTravel.setVisibility(View.GONE);
        }
        layoutFlight.setVisibility((display & 2) > 0 ? View.VISIBLE: View.GONE);
        layoutHotel.setVisibility((display & 8) > 0 ? View.VISIBLE: View.GONE);
    }

    private void initAgreement() {
        TextView tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        String content = tvAgreement.getText().toString();
        String linkUrl = getResources().getString(R.string.product_agreement);

        // endPos adds 1 so that the closing 》 is part of the link range.
        int startPos =  content.indexOf('《');
        int endPos = content.indexOf('》') + 1;
        int color = getResources().getColor(R.color.selectedFontColor);

        SpannableString sp = new SpannableString(content);
        sp.setSpan(new MyUrlSpan(this, linkUrl), startPos, endPos,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This span turns the underline off on the link range.
        sp.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(color), startPos, endPos,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the clickable span would not receive clicks.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setText(sp);
    }

    private HashMap getOrderParams() {
        // Every value is a String. The flight and hotel keys are present only when their display
        // bits are set, and checkIsValid uses that presence to decide which checks to run.
        HashMap<String,String> orderParams = new HashMap<String,String>();

        // A missing user id makes checkIsValid reject the order.
        orderParams.put("user_id", PreferenceManager.getInstance().getString("user_id"));

        // 成人、儿童信息
        if (this.buyType == 1) {
            orderParams.put("amount_adult", Integer.toString(adultAmount));
            orderParams.put("amount_child", Integer.toString(childAmount));
        } else if (this.buyType == 2) {
            // With buyType 2 the person count is sent under amount_adult and the item count under
            // amount.
            orderParams.put("amount_adult", Integer.toString(personAmount));
            orderParams.put("amount", Integer.toString(itemAmount));
        }
        orderParams.put("date_apply", dateApply);
        orderParams.put("platform", Constant.PLATFORM);

        //联系人信息
        orderParams.put("contact_name", getEditTextString(R.id.et_contact_name));
        orderParams.put("contact_name_en", getEditTextString(R.id.et_contact_name_en));
        orderParams.put("contact_mobile", getEditTextString(R.id.et_contact_mobile));
        orderParams.put("local_contact_mobile", getEditTextString(R.id.et_contact_local_mobile));

        //航班信息
        if ((display & 2) > 0) {
            orderParams.put("arrival_flightno", getEditTextString(R.id.et_flight_arrival_no));
            orderParams.put("arrival_time", getEditTextString(R.id.et_flight_arrival_date));
        }
        //酒店信息
        if ((display & 8) > 0) {
            orderParams.put("hotel_name_en", getEditTextString(R.id.et_hotel_name));
            orderParams.put("hotel_address_en", getEditTextString(R.id.et_hotel_address));
        }
        //订单备注
        orderParams.put("remark", getEditTextString(R.id.et_memo));

        //旅客信息
        if ((display & 1) > 0) {
            LinearLayout passengerContainer = (LinearLayout) findViewById(R.id.passenger_container);
            // Each passenger is sent as name_en1 from the first-name field and name_en2 from the
            // last-name field, plus cert_id when bit 4 is set. The array is sent as a JSON string.
            JSONArray orderPassengers = new JSONArray();
            int passengerAmount = 0;
            if (this.buyType == 1) {
                passengerAmount = adultAmount + childAmount;
            } else if (this.buyType == 2) {
                passengerAmount = personAmount;
            }
            try {
                for (int i = 0; i < passengerAmount; i++) {
                    LinearLayout passengerLayout = (LinearLayout) passengerContainer.getChildAt(i);

                    JSONObject passenger = new JSONObject();
                    passenger.put("name_en1", getEditTextString(R.id.et_firstname, passengerLayout));
                    passenger.put("name_en2", getEditTextString(R.id.et_lastname, passengerLayout));
                    if ((display & 4) > 0) {
                        passenger.put("cert_id", getEditTextString(R.id.et_certid, passengerLayout));
                    }
                    orderPassengers.put(passenger);
                }
                orderParams.put("passengers", orderPassengers.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // If the product has no id, the key is left out and the parameters are still returned.
            orderParams.put("item_id", this.item.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderParams;
    }

    private void getFlightHotelInfo() {
        // Runs only when bit 2 or bit 8 of display is set.
        if ((display & 10) != 0) { //有航班和酒店信息

        new Thread(){
            @Override
            public void run() {
                Set<String> mustContainKeys = new HashSet();
                mustContainKeys.add("data");

                String baseUrl = getResources().getString(R.string.flight_hotel_url);
                OKHttpManager okHttpManager = OKHttpManager.getInstance();
                JSONObject result = okHttpManager.get(baseUrl);

                // Nothing is posted when the call fails or data is not an object, so the fields
                // keep whatever the user typed.
                if (okHttpManager.isApiSuccessNoException(result, mustContainKeys)) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        Bundle bundle = new Bundle();
                        // optString gives "" for a missing key, and initFlightHotel ignores "".
                        bundle.putString("arrival_time", data.optString("arrival_time"));
                        bundle.putString("arrival_flightno", data.optString("arrival_flightno"));
                        bundle.putString("hotel_name_en", data.optString("hotel_name_en"));
                        bundle.putString("hotel_address_en", data.optString("hotel_address_en"));
                        Message msg = new Message();
                        msg.what = GET_FLIGHT_HOTEL_SUCCESS;
                        msg.setData(bundle);
                        handle.sendMessage(msg);
                    }
                }
            }
        }.start();
        }
    }

    private void initFlightHotel(Message msg) {
        Bundle flightHotelData = msg.getData();

        // The hotel values are read without a default, but all four values are checked for null
        // and empty before use, so they are treated the same way.
        String arrivalTime = flightHotelData.getString("arrival_time", "");
        String arrivalNo = flightHotelData.getString("arrival_flightno", "");
        String hotelName = flightHotelData.getString("hotel_name_en");
        String hotelAddress = flightHotelData.getString("hotel_address_en");

        if (arrivalTime != null && !arrivalTime.isEmpty()) {
            EditText etArrivalTime = (EditText) findViewById(R.id.et_flight_arrival_date);
            etArrivalTime.setText(arrivalTime);
        }
        if (arrivalNo != null && !arrivalNo.isEmpty()) {
            EditText etArrivalNo = (EditText) findViewById(R.id.et_flight_arrival_no);
            etArrivalNo.setText(arrivalNo);
        }
        if (hotelName != null && !hotelName.isEmpty()) {
            EditText etHotelName = (EditText) findViewById(R.id.et_hotel_name);
            etHotelName.setText(hotelName);
        }
        if (hotelAddress != null && !hotelAddress.isEmpty()) {
            EditText etHotelAddress = (EditText) findViewById(R.id.et_hotel_address);
            etHotelAddress.setText(hotelAddress);
        }
    }

    // 检查填写的旅游信息是否正确, 正确返回 "success"
    public static String checkIsValid(HashMap orderParams) throws JSONException {
        // The checks run in a fixed order and return the first failure message; "success" is
        // returned only when every check passes. A null value means the key was never added
        // because its section is hidden, so that check is skipped.
        if (orderParams.get("arrival_time") != null) {
            // 到达时间正则判断
            if ("".equals(orderParams.get("arrival_time"))) {
                return "抵达时间不能为空";
            } else if (!checkTools.isTimeValid((String) orderParams.get("arrival_time"))) {
                return "抵达时间输入不正确";
            }
        }

        if (orderParams.get("arrival_flightno") != null) {
            // 到达目的地航班号
            if ("".equals(orderParams.get("arrival_flightno"))) {
                return "到达目的地航班号不能为空";
            }
        }

        if (orderParams.get("hotel_name_en") != null) {
            if ("".equals(orderParams.get("hotel_name_en"))) {
                return "入住酒店名称不能为空";
            }
        }

        if (orderParams.get("hotel_address_en") != null) {
            if ("".equals(orderParams.get("hotel_address_en"))) {
                return "入住酒店地址不能为空";
            }
        }

        if (orderParams.get("passengers") != null) {
            // Only the two name fields are checked for each passenger. A key missing from an entry
            // makes get throw a JSONException, which goes to the caller.
            JSONArray jsonArray = new JSONArray((String) orderParams.get("passengers"));
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonobject = jsonArray.getJSONObject(i);

                if (jsonobject.get("name_en1") == null || "".equals(jsonobject.get("name_en1"))) {
                    return "旅客" + (i + 1) + "姓不能为空";
                }

                if (jsonobject.get("name_en2") == null || "".equals(jsonobject.get("name_en2"))) {
                    return "旅客" + (i + 1) + "名不能为空";
                }

            }
        }

        // The checks from here on apply to every order, whatever the display setting.
        if (orderParams.get("user_id") == null || "".equals(orderParams.get("user_id"))) {
            return "用户id不能为空";
        }
        if (orderParams.get("date_apply") == null || "".equals(orderParams.get("date_apply"))) {
            return "使用日期不能为空";
        }
        if (orderParams.get("contact_name") == null || "".equals(orderParams.get("contact_name"))) {
            return "联系人姓名不能为空";
        }
        // The name must also pass checkChinese.
        if (orderParams.get("contact_name") != null && !checkTools.checkChinese((String)orderParams.get("contact_name"))) {
            return "联系人姓名必须输入中文";
        }
        if (orderParams.get("contact_name_en") == null || "".equals(orderParams.get("contact_name_en"))) {
            return "联系人姓名拼音不能为空";
        }
        // The upper-case watcher on this field normally makes it pass capitalLetters, unless the
        // text holds characters other than letters.
        if (orderParams.get("contact_name_en") != null && !checkTools.capitalLetters((String)orderParams.get("contact_name_en"))) {
            return "联系人姓名拼音必须为大写字母";
        }
        if (orderParams.get("contact_mobile") == null || "".equals(orderParams.get("contact_mobile"))) {
            return "大陆手机号姓名不能为空";
        }
        // The phone number format is decided by checkTools.checkPhoneNumber.
        if (!checkTools.checkPhoneNumber((String)orderParams.get("contact_mobile"))) {
            return "大陆手机号不符合要求";
        }
        return "success";
    }

    private boolean isPassengerInputed(LinearLayout passengerLayout) {
        String firstName = getEditTextString(R.id.et_firstname, passengerLayout).trim();
        String lastName = getEditTextString(R.id.et_lastname, passengerLayout).trim();
        String certId = getEditTextString(R.id.et_certid, passengerLayout).trim();

        // Returns true if any one of the three fields has non-blank text. It reads the certificate
        // field even when that field is hidden.
        return !(firstName.isEmpty() && lastName.isEmpty() && certId.isEmpty());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is passed to the top bar's back handling, and super.onKeyDown still runs
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.topbarFragment.clickNativeBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private class FocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {

        @Override
        public void onGlobalFocusChanged(final View out, View in) {
            // Scrolls only while the keyboard is up and focus moves to an EditText that lies lower
            // on the screen than the field it came from.
            if (isSoftInputDisplay) {
                int[] locIn = new int[2];
                int[] locOut = new int[2];
                in.getLocationOnScreen(locIn);
                out.getLocationOnScreen(locOut);
                int inTop = locIn[1];
                int outTop = locOut[1];
                Log.d("book_focus", "in top = " + inTop + "; out top = " + outTop + "; in = " + in + "; out = " + out
                        + "; in = out :" + (in == out));
                if (in instanceof EditText && inTop > outTop) {

                    FrameLayout layoutNextStep = (FrameLayout) findViewById(R.id.layout_next_step);
                    final int bottomBarHeight = layoutNextStep.getMeasuredHeight();
                    final ScrollView sv = (ScrollView) findViewById(R.id.book_scrollview);
                    // post defers the scroll until after the current focus change and layout pass
                    // have finished.
                    sv.post(new Runnable() {
                        public void run() {
                            sv.scrollTo(0,
                                    sv.getScrollY() + bottomBarHeight);
                        }
                    });
                }
            }
        }
    }

    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private FrameLayout rootLayout;

        public LayoutListener(FrameLayout rootLayout) {
            this.rootLayout = rootLayout;
        }

        @Override
        public void onGlobalLayout() {
            // The gap between the root view and the container is taken as the keyboard height. A
            // root of 1920 and a container of 1200 give 720, which counts as the keyboard being
            // shown; any gap under 300 counts as hidden.
            if (rootLayout.getRootView().getHeight()
                    - rootLayout.getHeight() < 300) {
                isSoftInputDisplay = false;
            } else {
                isSoftInputDisplay = true;
                View focus = rootLayout.findFocus();
                // lastFocus is not cleared when the keyboard hides, so reopening the keyboard on
                // the same field does not scroll again.
                if (focus != null && focus instanceof EditText && lastFocus != focus) {
                    lastFocus = (EditText) focus;
                    FrameLayout layoutNextStep = (FrameLayout) findViewById(R.id.layout_next_step);
                    final int bottomBarHeight = layoutNextStep.getMeasuredHeight();
                    final ScrollView sv = (ScrollView) findViewById(R.id.book_scrollview);
                    // The scroll uses the current scroll offset plus the bottom bar's measured
                    // height.
                    sv.post(new Runnable() {
                        public void run() {
                            sv.scrollTo(0,
                                    sv.getScrollY() + bottomBarHeight);
                        }
                    });
                }
            }
        }
    }
}
