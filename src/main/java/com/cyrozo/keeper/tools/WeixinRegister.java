/*
 * On each broadcast it receives, whatever the intent, creates a WeChat API object for that context
 * and registers the app id from the WX_PAY_APPID string resource.
 */
package com.cyrozo.keeper.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrozo.keeper.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinRegister extends BroadcastReceiver {

    /** {@inheritDoc} */
    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI weixin = WXAPIFactory.createWXAPI(context, null);
        weixin.registerApp(context.getString(R.string.WX_PAY_APPID));
    }

}
