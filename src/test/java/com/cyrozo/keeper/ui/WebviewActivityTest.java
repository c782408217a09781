/*
 * Runs WebviewActivity and WebviewFragment under Robolectric, calling the JavaScript bridge
 * registered as fxapi, the WebViewClient and the TopbarFragment directly. It checks four things.
 * The ticket from PreferenceManager is joined to each loaded URL. Bridge calls start the matching
 * screens or change the top bar. umeng: URLs reach MobclickAgent through a recording shadow. Back
 * follows the config stored per URL. Bridge and analytics calls are also checked to do nothing
 * once the page is outside the app's server. Every test starts with ticket T1 and an empty record
 * of analytics calls.
 */
package com.cyrozo.keeper.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.utils.JsInteraction;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.cyrozo.keeper.wxapi.WXEntryActivity;
import com.easemob.chat.EMChatManager;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow stands in for MobclickAgent in every test of this class, so analytics calls are
 * recorded rather than reaching the library.
 */
@Config(shadows = WebviewActivityTest.RecordingMobclickAgent.class)
public class WebviewActivityTest extends ServerTestCase {
    /**
     * The app's local server page; when loaded, the tests expect ?app_ticket=T1 to be added.
     */
    private static final String PAGE = "http://127.0.0.1:8686/my";

    /** Records the analytics calls that reach MobclickAgent. */
    @Implements(MobclickAgent.class)
    public static class RecordingMobclickAgent {
        /**
         * Static, so it outlives each test; ticket() clears it.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String id, String label) {
            // Recorded as text so a whole sequence can be compared with one List.of.
            calls.add("onEvent " + id + " " + label);
        }

        @Implementation
        protected static void onEvent(Context context, String id, Map<String, String> map) {
            // The map appears through its toString, so a single entry item=7 records as {item=7}.
            calls.add("onEvent " + id + " " + map);
        }
    }

    @Before
    public void ticket() {
        // A non-empty ticket is needed: with an empty one the screen sends the user to
        // LoginActivity and finishes, as the ticket test shows.
        PreferenceManager.getInstance().setString("app_ticket", "T1");
        RecordingMobclickAgent.calls.clear();
    }

    private static WebviewActivity open(String url) {
        Intent intent = new Intent().putExtra("url", url);
        // setup runs the activity through create, start and resume, so the page load has already
        // been asked for.
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    private static TopbarFragment topbar(Activity activity) {
        // The top bar fragment is looked up by the container id webview_container.
        return (TopbarFragment) ((WebviewActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.webview_container);
    }

    @Test
    public void pageLoadsWithTicketAndBridgeCallsReachTheirScreens() {
        WebviewActivity activity = open(PAGE);
        WebView web = activity.getWebView();
        // The ticket is joined with ? because the page has no query.
        assertEquals(PAGE + "?app_ticket=T1", shadowOf(web).getLastLoadedUrl());
        // The bridge object is called straight from the test, in place of page script.
        JsInteraction fxapi = (JsInteraction) shadowOf(web).getJavascriptInterface("fxapi");

        fxapi.book(7);
        Intent next = nextStarted(activity);
        assertEquals(BookCalendarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("item_id", 0));
        fxapi.detail("http://127.0.0.1:8686/nation_play?item_id=7");
        assertEquals("http://127.0.0.1:8686/nation_play?item_id=7", nextStarted(activity).getStringExtra("url"));
        fxapi.my_message("http://127.0.0.1:8686/msg");
        next = nextStarted(activity);
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8686/msg", next.getStringExtra("url"));

        // The first argument becomes the top bar title; the rest fill the share that the share
        // button sends.
        fxapi.shareUrlTitleDescImage("产品", "http://s/1", "标题", "描述", "http://s/1.png");
        assertEquals("产品", ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());
        View share = activity.findViewById(R.id.top_bar_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        next = nextStarted(activity);
        assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("标题", next.getStringExtra("title"));
        assertEquals("http://s/1", next.getStringExtra("url"));

        fxapi.setTopbarTitle("酒店");
        assertEquals("酒店", ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());
        fxapi.setHideShareBtn();
        // The share button is hidden as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, share.getVisibility());
        fxapi.setReturnToFrame("回首页", "pay_success");
        TextView right = (TextView) activity.findViewById(R.id.right_text);
        assertEquals("回首页", right.getText().toString());
        right.performClick();
        // The right text opens the home screen with nationPlay "1".
        assertEquals("1", nextStarted(activity).getStringExtra("nationPlay"));

        fxapi.setBackCurrentTargetMsg(2, web.getUrl(), "http://127.0.0.1:8686/main", "");
        // The back config is stored under the page URL given, here the current one, with the type
        // kept as the string "2".
        assertEquals("2", topbar(activity).getBackConfig(web.getUrl()).get("back_type"));
        assertEquals("http://127.0.0.1:8686/main", topbar(activity).getBackConfig(web.getUrl()).get("forward_url"));

        fxapi.setMyRefresh(5);
        fxapi.set_hotel_status(2);
        // setMyRefresh stores 1 whatever number it is given, here 5; set_hotel_status stores its
        // argument as is.
        assertEquals(1, PreferenceManager.getInstance().getInt("my_refresh"));
        assertEquals(2, PreferenceManager.getInstance().getInt("set_hotel_status"));

        fxapi.manualUpdate("1.0.1", "101", "修复", "http://127.0.0.1:8686/pkg", "1");
        // The update dialog appears asynchronously, and its message is the third argument.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("修复", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        PreferenceManager.getInstance().setString("user_id", "u9");
        fxapi.orderPay(42, "alipay");
        next = nextStarted(activity);
        assertEquals(ZhifubaoActivity.class.getName(), next.getComponent().getClassName());
        // The order id reaches the pay screen as the string "42" inside a bundle named bundle,
        // with the user id taken from the preferences.
        assertEquals("42", next.getBundleExtra("bundle").getString("oid"));
        assertEquals("alipay", next.getBundleExtra("bundle").getString("pay_method"));
        assertEquals("u9", next.getBundleExtra("bundle").getString("user_id"));

        fxapi.set_travel_message();
        assertEquals(SetTravelMessageActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        fxapi.commit_flight_message();
        // The next page URL gets the ticket joined, and this screen's title changes as well.
        assertEquals("http://127.0.0.1:8686/set_hotel_message?app_ticket=T1", nextStarted(activity).getStringExtra("url"));
        assertEquals("我的酒店", ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());
        fxapi.shareFriendTitleDescriptionUrlImageCopylink("标题", "描述", "http://s/2", "", "http://s/2c");
        next = nextStarted(activity);
        assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());
        // The fifth argument is passed on as link_url.
        assertEquals("http://s/2c", next.getStringExtra("link_url"));
        fxapi.jumpToHome();
        assertEquals(FrameActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Logged into chat first, so the logout below has a session to end.
        EMChatManager.getInstance().login("u9", "p", null);
        fxapi.logout();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Logout clears the saved ticket, ends the chat session and closes the page.
        assertEquals("", PreferenceManager.getInstance().getString("app_ticket"));
        assertFalse(EMChatManager.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());

        PreferenceManager.getInstance().setString("app_ticket", "T1"); // signed in again
        activity = open(PAGE);
        ((JsInteraction) shadowOf(activity.getWebView()).getJavascriptInterface("fxapi")).setTraveller("[{\"name_en1\":\"LI\"}]");
        next = nextStarted(activity);
        assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
        // The traveller JSON is passed on unchanged, and the page closes.
        assertEquals("[{\"name_en1\":\"LI\"}]", next.getStringExtra("passengers"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsUrlReachesMobclickAgentAndOthersAreLeftAlone() {
        WebView web = open(PAGE).getWebView();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        // The label parameter is URL-decoded and goes to the label overload.
        assertTrue(client.shouldOverrideUrlLoading(web, "umeng:onEvent?event_id=Kper_Click&label=%E9%A6%96%E9%A1%B5"));
        // Without a label, the other parameters go as a map.
        assertTrue(client.shouldOverrideUrlLoading(web, "umeng:onEvent?event_id=Kper_Buy&item=7"));
        // umeng: URLs are consumed even when nothing is recorded, as with share here; tel: is
        // consumed too.
        assertTrue(client.shouldOverrideUrlLoading(web, "umeng:share?event_id=X"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        // An ordinary https link returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/pay?oid=1"));
        // Only the two onEvent URLs were recorded, in order.
        assertEquals(List.of("onEvent Kper_Click 首页", "onEvent Kper_Buy {item=7}"), RecordingMobclickAgent.calls);
    }

    @Test
    public void ticketIsJoinedBeforeAnchorOrAfterQuery() {
        // With an existing query, the ticket follows with &.
        assertEquals(PAGE + "?a=1&app_ticket=T1", shadowOf(open(PAGE + "?a=1").getWebView()).getLastLoadedUrl());
        // The ticket goes before the #fragment.
        assertEquals(PAGE + "?a=1&app_ticket=T1#top", shadowOf(open(PAGE + "?a=1#top").getWebView()).getLastLoadedUrl());
        assertEquals(PAGE + "?app_ticket=T1#top", shadowOf(open(PAGE + "#top").getWebView()).getLastLoadedUrl());
        // A URL that already carries app_ticket is loaded unchanged and keeps its own value.
        assertEquals(PAGE + "?app_ticket=OLD", shadowOf(open(PAGE + "?app_ticket=OLD").getWebView()).getLastLoadedUrl());

        PreferenceManager.getInstance().setString("app_ticket", "");
        WebviewActivity activity = open(PAGE);
        // With an empty ticket no page loads; LoginActivity starts instead and the screen
        // finishes.
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backRulesOfTheTopBar() {
        // type 0: back in the page while it has history, then the page closes
        WebviewActivity activity = open(PAGE);
        WebView web = activity.getWebView();
        TopbarFragment topbar = topbar(activity);
        // An empty back type stores no config at all.
        topbar.addBackConfigs(web.getUrl(), "", "", "");
        assertNull(topbar.getBackConfig(web.getUrl()));
        shadowOf(web).setCanGoBack(true);
        // Type 0 goes back in the web view's history while it can.
        topbar.doWebviewBack(web, "0", null);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // With no history left, the back button closes the screen.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());

        // type 1 with a leave notice: asks first, then closes without going back
        activity = open(PAGE);
        web = activity.getWebView();
        shadowOf(web).setCanGoBack(true);
        topbar = topbar(activity);
        topbar.addBackConfigs(web.getUrl(), "1", "确定离开?", "");
        // No forward URL was given, so the key is absent rather than empty.
        assertFalse(topbar.getBackConfig(web.getUrl()).containsKey("forward_url"));
        activity.findViewById(R.id.back).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定离开?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the posted click handling runs before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Confirming closes the screen without going back, even though history existed.
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        // type 2: forwards to its URL
        activity = open(PAGE);
        web = activity.getWebView();
        topbar(activity).addBackConfigs(web.getUrl(), "2", null, "https://www.example.com/main");
        activity.findViewById(R.id.back).performClick();
        Intent next = nextStarted(activity);
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        // Type 2 opens its URL in a new WebviewActivity and closes this one.
        assertEquals("https://www.example.com/main", next.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeAndPageCommandsServeOnlyTheAppsPages() {
        WebviewActivity activity = open(PAGE);
        // A plain FragmentActivity hosts the fragment, so both web view kinds can be checked the
        // same way.
        FragmentActivity frame = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebviewFragment tab = new WebviewFragment();
        tab.setContext(frame.getApplicationContext());
        tab.setUrl(PAGE);
        frame.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        String out = "https://www.example.com/news";
        // The same checks run on the activity's web view and on the fragment's.
        for (WebView web : new WebView[]{activity.getWebView(), (WebView) tab.getView().findViewById(R.id.webview_inner)}) {
            WebViewClient client = shadowOf(web).getWebViewClient();
            JsInteraction fxapi = (JsInteraction) shadowOf(web).getJavascriptInterface("fxapi");
            // a page by the link the server hands out is the app's own
            client.onPageStarted(web, "http://127.0.0.1:8686/nation_play?item_id=7", null);
            fxapi.book(7);
            assertEquals(7, nextStarted(activity).getIntExtra("item_id", 0));
            assertTrue(client.shouldOverrideUrlLoading(web, "umeng:onEvent?event_id=Kper_Own&label=a"));

            // the user follows a link to an outside site
            assertFalse(client.shouldOverrideUrlLoading(web, out));
            client.onPageStarted(web, out, null);
            fxapi.book(8);
            // On the outside page, book and logout do nothing: no activity starts and the ticket
            // stays T1.
            fxapi.logout();
            // The umeng: URL is still consumed, but it is not recorded.
            assertTrue(client.shouldOverrideUrlLoading(web, "umeng:onEvent?event_id=Kper_Out&label=b"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        assertEquals("T1", PreferenceManager.getInstance().getString("app_ticket"));
        // Kper_Own is recorded once per web view and Kper_Out never.
        assertEquals(List.of("onEvent Kper_Own a", "onEvent Kper_Own a"), RecordingMobclickAgent.calls);
    }

    @Test
    public void newIntentAndRetryLoadOnePageUnderOneTopBar() {
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("url", PAGE)).setup();
        WebviewActivity activity = controller.get();
        // A new intent on the running activity loads its URL in place.
        controller.newIntent(new Intent().putExtra("url", PAGE + "?b=2"));
        shadowOf(Looper.getMainLooper()).idle();
        // The existing web view is kept rather than replaced.
        assertSame(activity.getWebView(), activity.findViewById(R.id.webview_inner));
        assertEquals(PAGE + "?b=2&app_ticket=T1", shadowOf(activity.getWebView()).getLastLoadedUrl());
        // There is still a single fragment after the new intent.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        // tap to reload after a load error: the failed page alone, in a new web view
        String failed = "http://127.0.0.1:8686/msg?app_ticket=T1";
        // Error code -2 with its failing URL, in the form WebViewClient reports it.
        shadowOf(activity.getWebView()).getWebViewClient().onReceivedError(activity.getWebView(), -2, "offline", failed);
        activity.findViewById(R.id.hide_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.getWebView();
        assertSame(web, activity.findViewById(R.id.webview_inner));
        // The failed URL already carries the ticket and is loaded as it is, with no second ticket
        // joined.
        assertEquals(failed, shadowOf(web).getLastLoadedUrl());
        // The reload keeps the single fragment.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }
}
