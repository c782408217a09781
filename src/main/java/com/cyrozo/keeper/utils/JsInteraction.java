/*
 * Gives page script in a web view @JavascriptInterface methods that open app screens, change the
 * top bar, store flags in preferences, and start payment, sharing, update and logout. Every bridge
 * method first calls fromAppPage(), which compares the URL last passed to setPageUrl with
 * main_url, and returns without doing anything when they differ. The owning screen injects the top
 * bar fragment, the web view fragment and the activity through the setters, and most methods that
 * use them check for null first. Screens opened from the stored context use
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.cyrozo.keeper.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.FxHelper;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.listener.ShareListener;
import com.cyrozo.keeper.ui.BookActivity;
import com.cyrozo.keeper.ui.BookCalendarActivity;
import com.cyrozo.keeper.ui.FrameActivity;
import com.cyrozo.keeper.ui.LoginActivity;
import com.cyrozo.keeper.ui.SetTravelMessageActivity;
import com.cyrozo.keeper.ui.TopbarFragment;
import com.cyrozo.keeper.ui.WebviewActivity;
import com.cyrozo.keeper.ui.WebviewFragment;
import com.cyrozo.keeper.ui.ZhifubaoActivity;
import com.cyrozo.keeper.wxapi.WXEntryActivity;

import java.util.HashMap;

public class JsInteraction {

    private Context context;
    /**
     * Optional and set through setActivity; logout, setTraveller and manualUpdate check it for
     * null, but orderPay and the friend-share method call it directly.
     */
    private Activity activity;
    private TopbarFragment topbarFragment;
    private WebviewFragment webviewFragment;
    private PreferenceManager pm = PreferenceManager.getInstance();
    private volatile String pageUrl;

    public JsInteraction(Context context)
    {
        this.context = context;
    }

    public void setTopbarFragment(TopbarFragment topbarFragment) {
        this.topbarFragment = topbarFragment;
    }

    public void setWebviewFragment(WebviewFragment webviewFragment) {
        this.webviewFragment = webviewFragment;
    }

    /** The page the web view shows now (set when it starts loading). */
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    /**
     * Whether the page shown is one of the app's own, served by the app's server (the scheme, host
     * and port of main_url): only those may call the bridge and the page commands (umeng:).
     */
    public boolean fromAppPage() {
        // Uri.getPort() is -1 when no port is written, so a page URL that spells out a default
        // port such as :443 does not match a main_url without one.
        Uri server = Uri.parse(context.getString(R.string.main_url));
        // A null page URL parses as an empty Uri with no scheme, so equals(null) yields false and,
        // until a page URL is set, every bridge method does nothing.
        Uri page = Uri.parse(pageUrl == null ? "" : pageUrl);
        return server.getScheme().equals(page.getScheme()) && server.getHost().equals(page.getHost())
                && server.getPort() == page.getPort();
    }

    /*
     * 跳转预订日历页
     */
    @JavascriptInterface
    public void book(int itemId){
        if (!fromAppPage()) return;
        Intent intent = new Intent(context.getApplicationContext(),
                BookCalendarActivity.class);
        // NEW_TASK lets startActivity work when context is not an activity, such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("item_id", itemId);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void detail(String url) {
        if (!fromAppPage()) return;
        Intent intent = new Intent(context.getApplicationContext(),
                WebviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void shareUrlTitleDescImage(String topbar_title, String share_url,
                                       String title, String desc, String img) {
        if (!fromAppPage()) return;
        if (topbarFragment != null) {

            boolean isShowShareButton = true;
            // The share button appears only when all four share fields are non-null and non-empty;
            // topbar_title is not checked.
            if (share_url == null || title == null || desc == null || img == null || share_url.isEmpty() || title.isEmpty() || desc.isEmpty() || img.isEmpty()) {
                isShowShareButton = false;
            }

            topbarFragment.setDetailTopbar(topbar_title, isShowShareButton);

            // Share fields are written to the shared ShareListener only when the button shows, so
            // a page without them leaves the previously stored fields in place.
            if (isShowShareButton) {
                ShareListener sl = ShareListener.getInstance();
                sl.setShareFields(share_url, title, desc, img);
            }
        }
    }

    @JavascriptInterface
    public void setMyTopbar(String title, String rightTitle) {
        if (!fromAppPage()) return;
        if (webviewFragment != null) {
            webviewFragment.setMyTopbar(title, rightTitle);
        }
    }

    @JavascriptInterface
    public void setTopbarTitle(String topbar_title){
        if (!fromAppPage()) return;
        // The top bar fragment wins when both are set; the web view fragment path sets its title
        // through a method that runs on the UI thread, since bridge calls arrive off it.
        if (topbarFragment != null) {
            topbarFragment.setDetailTopbar(topbar_title, false);
        } else if (webviewFragment != null) {
            webviewFragment.setTitleRunOnUiThread(topbar_title);
        }
    }

    @JavascriptInterface
    public void setHideShareBtn(){
        if (!fromAppPage()) return;
        if (topbarFragment != null) {
            topbarFragment.setHideShareBtn();
        }
    }

    @JavascriptInterface
    public void setReturnToFrame(String topbar_title, String switch_name){
        if (!fromAppPage()) return;
        // Same precedence as setTopbarTitle; on the web view fragment path only topbar_title is
        // used, as the right title, and switch_name is ignored.
        if (topbarFragment != null) {
            topbarFragment.setReturnToFrame(topbar_title, switch_name);
        }else if (webviewFragment != null) {

            webviewFragment.setRightTitleRunOnUiThread(topbar_title);
        }
    }

    @JavascriptInterface
    public void logout() {
        if (!fromAppPage()) return;
        FxHelper.getInstance().logout(false, null);
        // Order matters: FxHelper's logout runs first, then every preference is wiped, and only
        // then is NOT_FIRST_OPEN written back so the wipe cannot erase it.
        pm.clear();
        //设置由登出切换到登陆
        PreferenceManager.getInstance().setBoolean(Constant.NOT_FIRST_OPEN,true);
        if (activity!=null) {
            activity.finish();
        }
        // After the current activity, every activity tracked by ActivityManager is finished, so
        // the login screen is started from context with NEW_TASK rather than from a finished
        // activity.
        ActivityManager am = ActivityManager.getInstance();
        am.finishAll();
        Intent i = new Intent(context, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    @JavascriptInterface
    public void setTraveller(String tripPassengers) {
        if (!fromAppPage()) return;
        // Does nothing without an activity; otherwise the current screen is finished and
        // BookActivity receives the raw passengers string.
        if (activity != null) {
            activity.finish();

            Intent intent = new Intent(activity, BookActivity.class);
            // SINGLE_TOP makes an existing BookActivity at the top of the stack take the intent in
            // onNewIntent instead of a second copy being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("passengers", tripPassengers);
            activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void manualUpdate(String version, String version_num, String update_description, String pkg_url, String type) {
        if (!fromAppPage()) return;
        if (activity != null) {
            // All five keys are always put, even with null values, because
            // UpdateManager.manualUpdate acts only when its filtered map holds five entries.
            HashMap<String, String> updateParams = new HashMap<>();
            updateParams.put("version", version);
            updateParams.put("version_num", version_num);
            updateParams.put("desc", update_description);
            updateParams.put("pkg_url", pkg_url);
            updateParams.put("type", type);

            Log.d("miller", "js interaction manual update = " + updateParams.toString());
            UpdateManager um = new UpdateManager(activity);
            um.manualUpdate(updateParams);
        }
    }

    @JavascriptInterface
    public void setMyRefresh(int isRefresh){
        if (!fromAppPage()) return;
        // Any positive value is stored as 1, zero or negative as 0; for example 5 stores 1 and -3
        // stores 0.
        pm.setInt("my_refresh", isRefresh>0?1:0);
    }

    @JavascriptInterface
    public void orderPay(int oid, String payType){
        if (!fromAppPage()) return;
        Log.d("oid----", String.valueOf(oid));
        Log.d("pay_method", payType);
        // Only weixin and alipay start payment; both go to the same activity, which receives the
        // choice in pay_method.
        if("weixin".equals(payType) || "alipay".equals(payType)){
            Intent intent = new Intent(context.getApplicationContext(),
                    ZhifubaoActivity.class); // 微信和支付宝统一使用这个Activity

            // Extras travel in one Bundle under the key bundle, with oid converted to a string and
            // user_id read from preferences.
            Bundle b = new Bundle();
            b.putString("oid", String.valueOf(oid));
            b.putString("user_id", pm.getString("user_id"));
            b.putString("pay_method", payType);
            intent.putExtra("bundle", b);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Drops the transition animation; activity is used without a null check here, so
            // setActivity must have been called first.
            activity.overridePendingTransition(0, 0);
        }else{
            Toast.makeText(context, "请选择支付类型", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void set_travel_message(){
        if (!fromAppPage()) return;
        Intent intent = new Intent(context.getApplicationContext(),
                SetTravelMessageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void commit_flight_message(){
        if (!fromAppPage()) return;
        // The app_ticket from preferences is appended after ?, so set_hotel_message_url must carry
        // no query string of its own.
        String set_hotel_message_url = context.getString(R.string.set_hotel_message_url);
        Intent intent = new Intent(context.getApplicationContext(),
                WebviewActivity.class);
        set_hotel_message_url = set_hotel_message_url+
                "?app_ticket="+ pm.getString("app_ticket");
        intent.putExtra("url", set_hotel_message_url);
        // topbarFragment is used unchecked here, so this command requires setTopbarFragment to
        // have been called.
        topbarFragment.setDetailTopbar("我的酒店",false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void set_hotel_status(int status){
        if (!fromAppPage()) return;
        pm.setInt("set_hotel_status", status);
    }

    @JavascriptInterface
    public void my_message(String url){
        if (!fromAppPage()) return;
        Intent intent = new Intent(context.getApplicationContext(),
                WebviewActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void setBackCurrentTargetMsg(int back_type, String origin, String url, String toast) {
        if (!fromAppPage()) return;
        if (topbarFragment != null) {
            // back_type is passed as its decimal string, and addBackConfigs takes the values in
            // the order origin, type, toast, url rather than the bridge's order.
            String type = Integer.toString(back_type);

            topbarFragment.addBackConfigs(origin, type, toast, url);

        }
    }

    @JavascriptInterface
    public void shareFriendTitleDescriptionUrlImageCopylink(String title, String description, String url, String img_url, String link_url){
        if (!fromAppPage()) return;
        // Hands all five share fields, unchanged, to WXEntryActivity as string extras; like
        // orderPay it needs activity set for the transition call.
        Intent intent = new Intent(context.getApplicationContext(),
                WXEntryActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("url", url);
        intent.putExtra("img_url", img_url);
        intent.putExtra("link_url", link_url);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @JavascriptInterface
    public void jumpToHome(){
        if (!fromAppPage()) return;
        Intent intent = new Intent(context.getApplicationContext(),
                FrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
