/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry here serves: the
 * web-page content of a shared message.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;
import android.text.TextUtils;

/** A web page to share: its address. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    /** Extra holding {@link #webpageUrl}. */
    public static final String EXTRA_WEBPAGE_URL = "webpageUrl";

    public String webpageUrl;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(webpageUrl);
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_WEBPAGE_URL, webpageUrl);
    }
}
