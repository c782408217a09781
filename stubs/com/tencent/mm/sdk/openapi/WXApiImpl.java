/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry here serves: the
 * IWXAPI that WXAPIFactory makes. It looks the WeChat app (package com.tencent.mm) up with the
 * PackageManager and hands it requests by an intent.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * IWXAPI over the device's package manager. A request goes out as an intent with action
 * {@link #ACTION_REQUEST}, package {@link #WECHAT_PACKAGE}, the extra {@link #EXTRA_APP_ID} (the
 * registered or created app id) and the request's fields as extras (BaseReq.toBundle).
 */
final class WXApiImpl implements IWXAPI {
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    static final String ACTION_REQUEST = "com.tencent.mm.sdk.action.REQUEST";
    static final String EXTRA_APP_ID = "app_id";

    private final Context context;
    private String appId;

    WXApiImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isWXAppSupportAPI() {
        // The stand-in knows no API levels of WeChat: any installed WeChat takes requests.
        return isWXAppInstalled();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req == null || !req.checkArgs() || !isWXAppInstalled()) {
            return false;
        }
        if (req.transaction == null) {
            req.transaction = String.valueOf(System.currentTimeMillis());
        }
        Bundle extras = new Bundle();
        req.toBundle(extras);
        Intent intent = new Intent(ACTION_REQUEST);
        intent.setPackage(WECHAT_PACKAGE);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtras(extras);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
