/*
 * Shows a web page in a WebView under a TopbarFragment and connects the page to native code.
 * onCreate inflates the WebView and calls init with the launch intent; onNewIntent and the
 * error-retry layout call init again with a new URL. init adds the top bar once and appends the
 * stored app_ticket to the URL, sending the user to LoginActivity when there is none. It then sets
 * up the JavaScript bridge, clients and listeners and loads the page. Both the hardware back key
 * and the top bar's back button go through TopbarFragment.clickWebviewBack.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.tools.UMHybrid;
import com.cyrozo.keeper.utils.JsInteraction;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebviewActivity extends AppCompatActivity {
    private TopbarFragment topbarFragment;
    private WebView webView = null;
    private ProgressBar bar = null;
    private JsInteraction jsInt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        inflateWebView();
        init(null);
    }

    @Override
    protected void onNewIntent(Intent i){
        super.onNewIntent(i);
        // Keeps getIntent() in step with the newest intent.
        setIntent(i);
        init(i);
    }

    /**
     * Inflates a fresh WebView into the container; the retry path removes the old one first so
     * only one webview_inner exists.
     */
    public void inflateWebView(){
        LayoutInflater factory = LayoutInflater.from(this);
        RelativeLayout show_webview =  (RelativeLayout) findViewById(R.id.show_webview);
        factory.inflate(R.layout.common_webview, show_webview, true);
        this.webView = (WebView) findViewById(R.id.webview_inner);
    }

    public WebView getWebView(){
        return this.webView;
    }

    /**
     * i is null on first creation, meaning getIntent() is used. Repeated calls reuse the fragment
     * but create a new JsInteraction and re-register the bridge and clients on the current
     * WebView.
     */
    private void init(Intent i){
        FragmentManager fragmentManager = getSupportFragmentManager();

        Intent intent = (i == null) ? getIntent() : i;
        bar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        if (topbarFragment == null) {
            topbarFragment = new TopbarFragment();
            topbarFragment.setWebviewActivity(this);
            fragmentManager.beginTransaction().add(R.id.webview_container, topbarFragment).commit();
        }


        String url = intent.getStringExtra("url");
        if (url == null || url.isEmpty()) return;
        // URLs already carrying app_ticket load unchanged. Otherwise a null from addTicketToUrl
        // means no stored ticket, so login is shown and this activity closes.
        if (url.indexOf("app_ticket") == -1){
            url = addTicketToUrl(url);
            if (url == null){
                Intent intent_login = new Intent(WebviewActivity.this, LoginActivity.class);
                startActivity(intent_login);
                this.finish();
                return;
            }
        }

        Log.d("miller", "webview activity url = " + url);

        jsInt = new JsInteraction(getApplicationContext());
        jsInt.setTopbarFragment(topbarFragment);
        jsInt.setActivity(this);
        jsInt.setPageUrl(url);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.requestFocus();
        // Page scripts reach jsInt through the global object fxapi.
        webView.addJavascriptInterface(jsInt,"fxapi");
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new WebViewChromeClient());
        webView.setOnKeyListener(new WebViewKeyListener());
        webView.setDownloadListener(new WebViewDownloadListener());
    }

    /**
     * Hands each download URL to an app that handles ACTION_VIEW instead of downloading inside the
     * WebView.
     */
    private class WebViewDownloadListener implements DownloadListener{
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
    private class WebViewKeyListener implements View.OnKeyListener{
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Only the key-down of BACK is consumed; other keys and actions return false and go on
            // to the WebView.
            if(keyEvent.getAction()== KeyEvent.ACTION_DOWN)  {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    topbarFragment.clickWebviewBack();
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Adds app_ticket as a query parameter placed before the first '#'. Example with ticket T:
     * "p?a=1#top" becomes "p?a=1&app_ticket=T#top" and "p" becomes "p?app_ticket=T". Returns null
     * when the stored ticket is empty.
     */
    private String addTicketToUrl(String u){
        String result;
        if (u.indexOf("app_ticket") != -1) {//已经有ticket  不再添加
            result = u;
        } else {//没有ticket，需要添加
            String appTicket = PreferenceManager.getInstance().getString("app_ticket");
            if (appTicket.isEmpty()) {//没登录
                result = null;
            } else {
                if (u.contains("#")) {
                    String[] split = u.split("#", 2);
                    result = split[0] + (split[0].indexOf('?') != -1 ? '&' : '?') + "app_ticket=" + appTicket + "#" + split[1];
                } else {
                    result = u + (u.indexOf('?') != -1 ? '&' : '?') + "app_ticket=" + appTicket;
                }
            }
        }
        return result;
    }
    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps JsInteraction's page URL in step with each page as it starts loading,
            // including in-page navigations.
            jsInt.setPageUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try{
                Log.d("UMHybrid", "shouldOverrideUrlLoading url:" + url);
                String decodedURL = URLDecoder.decode(url, "UTF-8");
                Pattern pattern = Patterns.WEB_URL;
                Matcher m = pattern.matcher(url);
                if (!m.find()){
                    if (jsInt.fromAppPage()) {
                        UMHybrid.getInstance(WebviewActivity.this).execute(decodedURL, view);
                    }
                    return true;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return false;
        }
        //访问服务器失败
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            final View layer = findViewById(R.id.show_hide);
            layer.setVisibility(View.VISIBLE);   //暗色的背景
            final RelativeLayout fresh = (RelativeLayout) findViewById(R.id.hide_layout);  //刷新
            fresh.setVisibility(View.VISIBLE);
            fresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    RelativeLayout show_webview =  (RelativeLayout) findViewById(R.id.show_webview);
                    show_webview.removeView(webView);  //清除之前的webView
                    webView = null;
                    inflateWebView();
                    init(new Intent().putExtra("url", failingUrl));  //重新加载出错的地址
                    layer.setVisibility(View.INVISIBLE);  //隐藏
                    fresh.setVisibility(View.INVISIBLE);
                }
            });
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the bar here as well as at 100% progress.
            bar.setVisibility(View.INVISIBLE);
        }
    }
    private class WebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("miller","progress = " + newProgress);
            // Below 100, the bar is shown again if it was hidden and then updated.
            if (newProgress == 100) {
                bar.setVisibility(View.INVISIBLE);
            } else {
                if (bar.getVisibility() == View.INVISIBLE) {
                    bar.setVisibility(View.VISIBLE);
                }
                bar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        }
    }


    @Override
    protected void onPause(){
        super.onPause();
        // Analytics page timing is paired under the name webview: it ends here and starts again in
        // onResume.
        MobclickAgent.onPageEnd("webview");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        MobclickAgent.onPageStart("webview");
        MobclickAgent.onResume(this);
    }
}
