/*
 * Stand-in for the Alipay payment SDK (com.alipay.sdk.app), which no registry here serves and
 * whose real form would call Alipay's servers: a billing stand-in that never takes money. Every
 * payment answers "not paid" (resultStatus 6001, cancelled by the user) unless a test has set
 * another answer with setAnswerForTests; nothing in the app may call that setter.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * One payment started from an activity. payV2 blocks, so callers run it on a worker thread.
 */
public class PayTask {
    /** Result status: the user cancelled, nothing was paid. */
    private static final String STATUS_CANCELLED = "6001";
    private static final String MEMO_CANCELLED = "用户取消";
    /** Result status: the order string is missing, nothing was paid. */
    private static final String STATUS_ORDER_ERROR = "4000";
    private static final String MEMO_ORDER_ERROR = "订单信息为空";

    private static String testStatus;
    private static String testResult;
    private static String testMemo;

    /** The activity would host Alipay's screens; the stand-in shows none, so it is not kept. */
    public PayTask(Activity activity) {
    }

    /** Version of this stand-in. */
    public String getVersion() {
        return "stand-in-1.0";
    }

    /**
     * Pays the order. Answers a map with resultStatus, result and memo: "4000" for an empty
     * order, else the answer a test set, else "6001" (cancelled, not paid). showLoading is
     * ignored: the stand-in shows no screen.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        String result;
        String memo;
        synchronized (PayTask.class) {
            if (orderInfo == null || orderInfo.isEmpty()) {
                status = STATUS_ORDER_ERROR;
                result = "";
                memo = MEMO_ORDER_ERROR;
            } else if (testStatus != null) {
                status = testStatus;
                result = testResult;
                memo = testMemo;
            } else {
                status = STATUS_CANCELLED;
                result = "";
                memo = MEMO_CANCELLED;
            }
        }
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status);
        answer.put("result", result == null ? "" : result);
        answer.put("memo", memo == null ? "" : memo);
        return answer;
    }

    /**
     * FOR TESTS ONLY: makes every later payV2 of a non-empty order answer the given values, as if
     * Alipay had answered so. A null resultStatus restores the default (6001, cancelled). The
     * app's own code must never call this.
     */
    public static synchronized void setAnswerForTests(String resultStatus, String result, String memo) {
        testStatus = resultStatus;
        testResult = result;
        testMemo = memo;
    }
}
