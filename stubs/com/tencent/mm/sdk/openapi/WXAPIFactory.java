/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry here serves: makes
 * the IWXAPI that talks to the WeChat app (package com.tencent.mm) on the device.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/** Creates IWXAPI handles. */
public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    /** A handle for the given app id (may be null: registerApp can give it later). */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * As {@link #createWXAPI(Context, String)}. checkSignature is accepted and ignored: the
     * stand-in does not verify the WeChat app's signature, only that the package is installed.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context, appId);
    }
}
