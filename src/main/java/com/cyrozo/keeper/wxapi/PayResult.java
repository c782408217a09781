package com.cyrozo.keeper.wxapi;

import java.util.Map;

/**
 * The answer of an Alipay payment, read from the map that PayTask.payV2 returns
 * (resultStatus, result, memo).
 */
public class PayResult {
    private String resultStatus;
    private String result;

    /**
     * The memo key is not kept, and a key missing from the map leaves its field null.
     */
    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
