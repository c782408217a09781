/*
 * Runs the payment flow that starts from a web page's fxapi bridge. pay calls orderPay(42, method)
 * on a WebviewActivity, then builds the ZhifubaoActivity it started. That activity asks the test
 * server for payment data for order 42, using the stored user id and ticket, and then finishes.
 * The weixin path ends with a toast and no further screen here. The alipay path follows PayTask's
 * test answer: with none set it fails, and with a result set it opens the pay_success page.
 * signedIn resets the stored credentials and the PayTask answer before each test.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.utils.JsInteraction;
import com.cyrozo.keeper.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends ServerTestCase {
    @Before
    public void signedIn() {
        PreferenceManager.getInstance().setString("app_ticket", "T1");
        PreferenceManager.getInstance().setString("user_id", "u9");
        // A null answer gives the unpaid result seen in the first half of the alipay test.
        PayTask.setAnswerForTests(null, null, null);
    }

    /** The pay page's bridge call orderPay(42, method), and the payment screen it opens. */
    private static ZhifubaoActivity pay(String method) {
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:8686/pay?oid=42")).setup().get();
        ((JsInteraction) shadowOf(page.getWebView()).getJavascriptInterface("fxapi")).orderPay(42, method);
        // nextStarted yields the intent the page started, which becomes ZhifubaoActivity's launch
        // intent.
        return Robolectric.buildActivity(ZhifubaoActivity.class, nextStarted(page)).setup().get();
    }

    @Test
    public void weixinPaymentWithoutWeChatSaysSo() {
        answers.put("getPrepayId", ok("{\"appid\":\"wx1\",\"partnerid\":\"19\",\"prepay_id\":\"wx42\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"S\"}"));
        ZhifubaoActivity activity = pay("weixin");
        // The prepay request completes asynchronously, so the test polls until the activity
        // finishes.
        waitFor(activity::isFinishing);
        assertEquals("您还没有安装微信，请先安装微信后再选择位置支付", ShadowToast.getTextOfLatestToast());
        assertEquals("42", param("getPrepayId", "oid"));
        assertEquals("u9", param("getPrepayId", "user_id"));
        assertEquals("T1", param("getPrepayId", "app_ticket"));
        // The weixin path starts no activity after the toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alipayPaymentFailsUnpaidAndOpensSuccessPageWhenPaid() {
        // The answer body is a quoted JSON string, not an object.
        answers.put("get_alipay_data", ok("\"out_trade_no=KP42&total_amount=250.00&sign=S\""));
        ZhifubaoActivity activity = pay("alipay");
        waitFor(activity::isFinishing);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals("42", param("get_alipay_data", "oid"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Set before the second pay, so its result, "9000" with "paid", takes the path that opens
        // the success page.
        PayTask.setAnswerForTests("9000", "paid", "");
        try {
            Intent next = nextStarted(pay("alipay"));
            assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("http://127.0.0.1:8686/pay_success?oid=42", next.getStringExtra("url"));
        } finally {
            PayTask.setAnswerForTests(null, null, null);
        }
    }
}
