/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry here serves: the
 * app's handle on the WeChat app (package com.tencent.mm) installed on the device.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Talks to the WeChat app. Get one from WXAPIFactory. */
public interface IWXAPI {

    /** Records the app id that requests are sent under; false for an empty id. */
    boolean registerApp(String appId);

    /** Whether the WeChat app (package com.tencent.mm) is installed. */
    boolean isWXAppInstalled();

    /** Whether an installed WeChat app can take requests. */
    boolean isWXAppSupportAPI();

    /**
     * Hands the request to the WeChat app by an intent. False when WeChat is absent, the request
     * is incomplete, or no activity of WeChat takes it.
     */
    boolean sendReq(BaseReq req);
}
