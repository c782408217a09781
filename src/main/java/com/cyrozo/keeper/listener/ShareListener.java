/*
 * Process-wide singleton click listener for sharing. Callers set the context and the share fields
 * first. A click then starts WXEntryActivity with those fields as extras and records a Umeng
 * event. Because one instance holds the fields, the latest setShareFields call applies to every
 * view that uses this listener.
 */
package com.cyrozo.keeper.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cyrozo.keeper.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;

public class ShareListener implements View.OnClickListener {
    private static ShareListener instance = null;
    private String shareUrl = null;
    private String shareTitle = null;
    private String shareDesc = null;
    private String shareImg = null;
    private Context context;

    private ShareListener() {
    }

    public static synchronized ShareListener getInstance() {
        if (instance == null) {
            instance = new ShareListener();
        }
        return instance;
    }

    /**
     * Must be called before the first click, because onClick uses this context both for the Intent
     * and for the analytics event.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setShareFields(String url, String title, String desc, String img) {
        this.shareUrl = url;
        this.shareTitle = title;
        this.shareDesc = desc;
        this.shareImg = img;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, WXEntryActivity.class);
        intent.putExtra("title", shareTitle);
        intent.putExtra("url", shareUrl);
        intent.putExtra("description", shareDesc);
        intent.putExtra("img_url", shareImg);
        // The same shareUrl is sent under both the "url" and "link_url" keys.
        intent.putExtra("link_url", shareUrl);
        MobclickAgent.onEvent(context, "Kper_Product_Detail_Share");
        context.startActivity(intent);
    }
}
