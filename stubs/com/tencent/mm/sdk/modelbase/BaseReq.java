/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry here serves (the
 * served opensdk has another package): the base of every request handed to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * A request to the WeChat app. IWXAPI.sendReq hands it over as intent extras written by
 * {@link #toBundle(Bundle)}.
 */
public abstract class BaseReq {
    /** Extra holding {@link #getType()}. */
    public static final String EXTRA_TYPE = "type";
    /** Extra holding {@link #transaction}. */
    public static final String EXTRA_TRANSACTION = "transaction";

    /** The caller's token for this request; IWXAPI.sendReq fills one in when it is null. */
    public String transaction;

    /** What kind of request this is, e.g. "pay" or "send_message". */
    public abstract String getType();

    /** Whether the request carries what the WeChat app needs. */
    public abstract boolean checkArgs();

    /** Writes the request's fields into the bundle, one extra per field (named as the field). */
    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_TYPE, getType());
        bundle.putString(EXTRA_TRANSACTION, transaction);
    }
}
