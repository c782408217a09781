/*
 * Runs one payment for an order passed in the launching intent's bundle, through either the WeChat
 * or the Alipay SDK depending on pay_method. onCreate reads the stored ticket and the endpoint
 * strings, prepares a PayReq and a WeChat API object, and then starts one background runnable that
 * posts the order to its endpoint. Each runnable reports back to the main-thread handler with a
 * message code. The handler starts the payment or shows the outcome, then finishes the activity. A
 * static field holds the most recently created screen while it is alive.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.cyrozo.keeper.wxapi.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhifubaoActivity extends AppCompatActivity {
    /**
     * Set in onCreate; onDestroy clears it only if no newer screen has replaced it.
     */
    public static ZhifubaoActivity instance = null;
    String oid;
    String user_id;
    String app_ticket;
    String get_alipay_data_url;
    String getPrepayId_url;
    OKHttpManager okHttpManager;
    PreferenceManager pm;
    PayReq req;
    TextView show;
    public IWXAPI api;
    String url;


    /**
     * Background job for Alipay. It fetches the order string from the server's data field, calls
     * payV2 and posts the result map as message 2; a response without data posts message 3
     * instead.
     */
    Runnable alipayThread = new Runnable() {
        @Override
        public void run() {
            HashMap<String, String> aliSignData = new HashMap<>();
            aliSignData.put("user_id", user_id);
            aliSignData.put("oid", oid);
            aliSignData.put("platform", Constant.PLATFORM);
            aliSignData.put("app_ticket", app_ticket);
            // The regex masks the ticket inside the map's toString form, where each value ends at
            // a comma or a closing brace.
            Log.d("aliSignData", aliSignData.toString().replaceAll("app_ticket=[^,}]*", "app_ticket=***"));
            JSONObject json = okHttpManager.clearPost(get_alipay_data_url, aliSignData);
            try {
                String orderInfo = json.getString("data");
                Log.e("orderInfo", orderInfo);
                PayTask alipay = new PayTask(ZhifubaoActivity.this);
                String version = alipay.getVersion();
                Log.e("version", version);
                // payV2 is a blocking call, so it must stay off the main thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.e("result", result.toString());

                Message msg = new Message();
                msg.what = 2;
                msg.obj = result;
                handler.sendMessage(msg);
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    /**
     * Background job for WeChat. It asks the server for a prepay order and copies the signing
     * fields into a Bundle sent as message 1 with status true. A non-zero code sends message 1
     * with status false and that code, and a missing field sends message 4.
     */
    Runnable FirstSign = new Runnable() {
        @Override
        public void run() {
            HashMap<String, String> FirstSignAllData = new HashMap<String, String>();
            FirstSignAllData.put("user_id", user_id);
            FirstSignAllData.put("oid", oid);
            FirstSignAllData.put("platform", Constant.PLATFORM);
            FirstSignAllData.put("app_ticket", app_ticket);
            Log.e("FirstSignAllData", FirstSignAllData.toString().replaceAll("app_ticket=[^,}]*", "app_ticket=***"));
            JSONObject getFirstSignJson = okHttpManager.clearPost(getPrepayId_url, FirstSignAllData);
            Log.e("getFirstSignJson", getFirstSignJson.toString());
            try {
                // The server's status sits at e.code; zero means the prepay fields are present in
                // data.
                int status = getFirstSignJson.getJSONObject("e").getInt("code");
                if (status == 0) {
                    JSONObject data = getFirstSignJson.getJSONObject("data");
                    is_sign = true;
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("status", true);
                    bundle.putString("appId", data.getString("appid"));
                    bundle.putString("partnerId", data.getString("partnerid"));
                    bundle.putString("prepayId", data.getString("prepay_id"));
                    bundle.putString("nonceStr", data.getString("noncestr"));
                    bundle.putString("timeStamp", data.getString("timestamp"));
                    bundle.putString("packageValue", data.getString("package"));
                    bundle.putString("sign", data.getString("sign"));
                    msg.what = 1;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("status", false);
                    bundle.putInt("code", status);
                    msg.what = 1;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    is_sign = false;
                    Log.d("error", "生成预订单失败");

                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };
    /**
     * Created on the main thread, so every toast, SDK launch and finish runs there. Codes: 1 is
     * the WeChat prepay outcome, 2 is the Alipay result, and 3 and 4 are request errors.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            if (msg.what == 1) {
                if (bundle.getBoolean("status")) {
                    // These overwrite the appId and partnerId defaults from onCreate with the
                    // server's values.
                    req.appId = bundle.getString("appId");
                    req.partnerId = bundle.getString("partnerId");
                    req.prepayId = bundle.getString("prepayId");
                    req.nonceStr = bundle.getString("nonceStr");
                    req.timeStamp = bundle.getString("timeStamp");
                    req.packageValue = bundle.getString("packageValue");
                    req.sign = bundle.getString("sign");
                    req.extData = "app data"; // optional
                    // If the WeChat app is missing or unsupported, the request is not sent and the
                    // screen closes.
                    if (!api.isWXAppInstalled() || !api.isWXAppSupportAPI()) {
                        Toast.makeText(ZhifubaoActivity.this, "您还没有安装微信，请先安装微信后再选择位置支付", Toast.LENGTH_SHORT).show();
                        ZhifubaoActivity.this.finish();
                    } else {
                        api.sendReq(req);
                        Toast.makeText(ZhifubaoActivity.this, "正在进行微信支付", Toast.LENGTH_SHORT).show();
                        api.registerApp(req.appId);
                        ZhifubaoActivity.this.finish();
                    }
                } else {
                    // Code 1 gets its own message about a duplicate merchant order number; any
                    // other code shows a generic failure.
                    int code = bundle.getInt("code");
                    switch (code) {
                        case 1:
                            Toast.makeText(ZhifubaoActivity.this, "支付失败,商户订单号重复", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(ZhifubaoActivity.this, "微信支付失败", Toast.LENGTH_SHORT).show();
                    }
                    ZhifubaoActivity.this.finish();
                }

            } else if (msg.what == 2) {
                PayResult result = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = result.getResult();
                Log.e("resultInfo", resultInfo);
                String resultStatus = result.getResultStatus();
// 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(ZhifubaoActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    // The success page gets the order id as its only query parameter, for example
                    // pay_success_url?oid=42.
                    String url = ZhifubaoActivity.this.getResources().getString(R.string.pay_success_url) + "?oid=" + oid;
                    ZhifubaoActivity.this.finish();
                    Intent intent = new Intent(ZhifubaoActivity.this, WebviewActivity.class);
                    // With CLEAR_TOP, if a WebviewActivity is already in the task, the activities
                    // above it are closed and that one receives the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    // 支付结果待确认
                    Toast.makeText(ZhifubaoActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                } else {
                    // Any other status counts as failure and closes the screen; only 8000 leaves
                    // it open.
                    Toast.makeText(ZhifubaoActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    ZhifubaoActivity.this.finish();
                }
            } else if (msg.what == 3 || msg.what == 4) {
                // Both request-error codes share one message and close the screen.
                Toast.makeText(ZhifubaoActivity.this, "请求错误请稍后再试", Toast.LENGTH_SHORT).show();
                ZhifubaoActivity.this.finish();
            }
        }
    };
    Boolean is_sign = false;

    private static final String TAG = "MicroMsg.SDKSample.PayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pay);
        instance = this;
        pm = PreferenceManager.getInstance();
        // The stored ticket is sent with both payment requests.
        app_ticket = pm.getString("app_ticket");
        get_alipay_data_url = getString(R.string.get_alipay_data_url);
        getPrepayId_url = getString(R.string.getPrepayId_url);

        okHttpManager = OKHttpManager.getInstance();
        req = new PayReq();

        // Defaults from resources; a successful prepay response replaces them before the request
        // is sent.
        req.appId = getString(R.string.WX_PAY_APPID);
        req.partnerId = getString(R.string.MCH_ID);
        api = WXAPIFactory.createWXAPI(this, getString(R.string.WX_PAY_APPID), false);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        // The bundle extra must be present. oid is also saved to preferences, where the analytics
        // event below reads it back.
        oid = bundle.getString("oid");
        pm.setString("oid", oid);

        user_id = bundle.getString("user_id");

        String pay_method = bundle.getString("pay_method");
        // Only weixin and alipay start a payment; any other value leaves the screen open with no
        // request made.
        if ("weixin".equals(pay_method)) {
            new Thread(FirstSign).start();
        } else if ("alipay".equals(pay_method)) {
            new Thread(alipayThread).start();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("productID", pm.getString("oid"));
        // Records the pay click with the order id as the product.
        MobclickAgent.onEvent(ZhifubaoActivity.this, "Kper_Product_BookPay_Pay_Click",map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The finished screen is let go, unless a newer one has taken its place.
        if (instance == this) {
            instance = null;
        }
    }
}
