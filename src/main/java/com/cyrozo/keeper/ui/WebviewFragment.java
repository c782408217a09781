/*
 * Hosts a WebView inside a fragment. The host sets the context and the URL; once the activity is
 * created, the inner WebView layout is inflated into a container and init loads the URL, appending
 * a stored ticket when needed. init also wires in a JavaScript bridge, a progress bar, link
 * handling, an error retry layer and back-key history. The bridge object is handed this fragment,
 * and the public topbar setters post their view changes to the UI thread. init and inflateWebView
 * share the webView, view and url fields, and the retry path replaces the WebView and reruns both
 * in that order.
 */
package com.cyrozo.keeper.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.tools.UMHybrid;
import com.cyrozo.keeper.utils.JsInteraction;
import com.cyrozo.keeper.utils.PreferenceManager;

import java.net.URLDecoder;
import java.util.regex.Matcher;

public class WebviewFragment extends Fragment {
    /**
     * Address to load. It starts empty and init does nothing while it stays empty, so setUrl must
     * be called before the activity is created.
     */
    private String url = "";
    private WebView webView;
    private ProgressBar bar = null;

    /**
     * Used to inflate the inner WebView layout and to build the bridge. It comes from setContext,
     * not from the host activity, so it must be set before onActivityCreated.
     */
    private Context context;

    /**
     * Root view from onCreateView; every later findViewById in this class, including the error
     * layer and topbar lookups, searches under it.
     */
    private View view;

    public void setContext(Context context){
        this.context = context;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public WebviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_webview, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inflation must come first because init reads webView and calls methods on it.
        inflateWebView();
        init();
    }

    /**
     * Adds a fresh copy of the inner WebView layout to the show_webview container and points
     * webView at it. Each call appends another child, so the error retry path removes the old
     * WebView before calling this again.
     */
    public void inflateWebView(){
        // 创建一个LayoutInflater用于动态创建布局
        LayoutInflater inflater = LayoutInflater.from(context);
        //获取到布局
        RelativeLayout show_webview = (RelativeLayout) view.findViewById(R.id.show_webview);
        // 将新创建的布局添加到父布局
        inflater.inflate(R.layout.common_webview, show_webview, true);
        webView = (WebView)view.findViewById(R.id.webview_inner);
    }

    public void reload(){
        webView.reload();
    }

    /**
     * With an empty url this leaves the WebView blank with no handlers. When url carries no ticket
     * parameter, the stored ticket is appended; if none is stored, the login screen opens and the
     * activity finishes instead.
     */
    private void init(){
        if (!url.isEmpty()) {
            if (url.indexOf("app_ticket") == -1) {
                String app_ticket = PreferenceManager.getInstance().getString("app_ticket");
                if (app_ticket.isEmpty()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                    return;
                }
                char join_str = url.indexOf('?') == -1 ? '?' : '&';
                url += join_str + "app_ticket=" + app_ticket;
            }
            // The progress bar is looked up only once a URL is being loaded; both the page client
            // and the chrome client below use it.
            bar = (ProgressBar)view.findViewById(R.id.webview_progress_bar);
            webView.loadUrl(url);
            //启用JavaScript
            webView.getSettings().setJavaScriptEnabled(true);

            // The replaceAll masks the ticket value up to the next & so the log line does not show
            // it.
            Log.d("miller", "webview fragment init url = " + url.replaceAll("app_ticket=[^&]*", "app_ticket=***"));

            JsInteraction jsInt = new JsInteraction(context);
            jsInt.setWebviewFragment(this);
            jsInt.setActivity(getActivity());
            // The bridge starts with the initial url, and onPageStarted keeps it updated as the
            // user navigates.
            jsInt.setPageUrl(url);
            // Page script reaches the bridge under the global name fxapi.
            webView.addJavascriptInterface(jsInt,"fxapi");
            //加载进度条
            webView.setWebChromeClient(new WebViewChromeClient());

            //响应超链接的点击事件
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading the link itself; false lets it
                    // load normally.
                    boolean flag=false;
                    try {
                        Log.d("UMHybrid", "shouldOverrideUrlLoading url:" + url);
                        String decodedURL = URLDecoder.decode(url, "UTF-8");
                        // A link in which no web URL is found is treated as an app command and is
                        // never loaded. It goes to UMHybrid in decoded form only when the bridge
                        // reports an app page. The match is tested on the raw url.
                        Matcher m = Patterns.WEB_URL.matcher(url);
                        if (!m.find()) {
                            if (jsInt.fromAppPage()) {
                                UMHybrid.getInstance(getActivity()).execute(decodedURL,view);
                            }
                            flag=true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return flag;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hides the bar here too, in addition to progress reaching 100.
                    bar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                    jsInt.setPageUrl(s);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                    //加载出错时显示无网络界面, 点击后重新加载
                    final View layer = WebviewFragment.this.view.findViewById(R.id.show_hide);
                    layer.setVisibility(View.VISIBLE);
                    final RelativeLayout fresh = (RelativeLayout) WebviewFragment.this.view.findViewById(R.id.hide_layout);
                    fresh.setVisibility(View.VISIBLE);
                    fresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RelativeLayout show_webview = (RelativeLayout) WebviewFragment.this.view.findViewById(R.id.show_webview);
                            // The old WebView must go first because inflateWebView adds a new one
                            // to the same container.
                            show_webview.removeView(webView);
                            webView = null;
                            inflateWebView();
                            // The retry loads the failing url, not the first one. init re-appends
                            // a ticket only if that url lacks one, and it reinstalls every handler
                            // on the new WebView.
                            WebviewFragment.this.url = failingUrl;
                            init();
                            layer.setVisibility(View.INVISIBLE);
                            fresh.setVisibility(View.INVISIBLE);
                        }
                    });
                    super.onReceivedError(webView, errorCode, description, failingUrl);
                }
            });

            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled, so the matching key-up cannot trigger a second
                    // goBack.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            //点击安卓设备的返回按钮
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                        }
                    }
                    // Returning false when there is no history lets the back key pass on to the
                    // rest of the key handling.
                    return false;
                }

            });
        }
    }

    /**
     * 设置顶部栏标题和设置按钮的跳转地址
     */
    public void setMyTopbar(final String topbarTitle, final String url){
        // Can be called from any thread, since the view changes are posted to the UI thread. A
        // null or empty title or url leaves that part unchanged.
        Log.d("miller", "runOnUiThread " + topbarTitle + "; " + url);
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("miller", "runOnUiThread "+topbarTitle+"; "+url);
                setTitle(topbarTitle);
                setSettingClickListener(url);
            }
        });
    }

    /**
     * Wraps setTitle so callers off the UI thread can change the title.
     */
    public void setTitleRunOnUiThread(final String topbarTitle){
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(topbarTitle);
            }
        });
    }

    /**
     * Same UI-thread hop as above, for the right-hand text.
     */
    public void setRightTitleRunOnUiThread(final String topbarRightTitle){
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRightTitle(topbarRightTitle);
            }
        });
    }

    /**
     * Null or empty titles are ignored and the current text stays.
     */
    private void setTitle(String topbarTitle){
        if(topbarTitle != null && !topbarTitle.isEmpty()){
            ((TextView)view.findViewById(R.id.top_bar_title)).setText(topbarTitle);
        }
    }

    private void setRightTitle(String topbarRightTitle){
        if(topbarRightTitle != null && !topbarRightTitle.isEmpty()){
            ((TextView)view.findViewById(R.id.right_text)).setText(topbarRightTitle);
        }
    }

    /**
     * Shows the setting icon and makes it open url in a new WebviewActivity, after appending
     * version_num and platform when they are absent. Example: /s becomes
     * /s?version_num=V&platform=P, while /s?version_num=2 only gains &platform=P.
     */
    private void setSettingClickListener(String url){
        if(url != null && !url.isEmpty()){
            if(url.indexOf("version_num=") == -1){
                char join_str = url.indexOf('?') == -1 ? '?' : '&';
                url += join_str + "version_num=" + Constant.APP_VERSION_NUM;
            }
            if(url.indexOf("platform=") == -1){
                char join_str = url.indexOf('?') == -1 ? '?' : '&';
                url += join_str + "platform=" + Constant.PLATFORM;
            }
            // A final copy is needed because the click listener captures it and url has been
            // reassigned.
            final String newUrl = url;
            ImageView imageView = (ImageView)view.findViewById(R.id.top_bar_setting);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WebviewActivity.class);
                    intent.putExtra("url", newUrl);
                    getActivity().startActivity(intent);
                }
            });
        }
    }

    /**
     * Drives the progress bar from load progress. It relies on bar already being set, which init
     * does before installing this client.
     */
    private class WebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("miller", "progress = " + newProgress);
            // At 100 the bar hides. Any lower value shows it again and sets its progress, so a new
            // load after a finished one brings the bar back.
            if (newProgress == 100) {
                //加载完毕进度条消失
                bar.setVisibility(View.INVISIBLE);
            } else {
                //更新进度
                if (bar.getVisibility() == View.INVISIBLE) {
                    bar.setVisibility(View.VISIBLE);
                }
                bar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        }
    }
}
