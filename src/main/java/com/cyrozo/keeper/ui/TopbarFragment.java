/*
 * Manages the top bar shown above either a native screen or a web page: the title, the share
 * button, a right-hand text link and what the back button does. Back handling is chosen once in
 * onActivityCreated, from whether setWebviewActivity was called beforehand. Without an activity,
 * back just finishes, optionally after a confirm dialog with the native leave notice. For web
 * pages, addBackConfigs stores per-URL settings that clickWebviewBack looks up by the WebView's
 * current URL. confirmWebviewBack and doWebviewBack then go back in history, finish, or reopen the
 * activity at a forward URL. Public setters that may run off the main thread post their UI work
 * through runOnUiThread.
 */
package com.cyrozo.keeper.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.listener.DialogDefaultNegativeClickListener;
import com.cyrozo.keeper.listener.ShareListener;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopbarFragment extends Fragment{
    private View view;
    /**
     * Applied only in onActivityCreated, so it must be set before the fragment's activity is
     * created; later calls to setNativeTopbarTitle never reach the screen.
     */
    private String nativeTopbarTitle = null;
    /**
     * Message for the confirm dialog in clickNativeBack; null or empty means back finishes
     * straight away.
     */
    private String nativeLeaveNotice = null;

    private WebviewActivity webviewActivity = null;

    /**
     * Per-page back settings keyed by exact page URL; each inner map may hold back_type,
     * leave_notice and forward_url. Created lazily by addBackConfigs.
     */
    private HashMap<String, HashMap<String,String>> backConfigs = null;
    public TopbarFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fragment_topbar,container,false);
        ImageView backButton = (ImageView) view.findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (nativeTopbarTitle != null){
            ((TextView) view.findViewById(R.id.top_bar_title)).setText(nativeTopbarTitle);
        }
        // The listener type depends on webviewActivity at this moment, so setWebviewActivity has
        // to run before this point, as WebviewActivity.init does before committing the fragment.
        setBackListener();
    }

    public void setWebviewActivity(WebviewActivity webviewActivity) {
        this.webviewActivity = webviewActivity;
    }

    public String getNativeLeaveNotice() {
        return this.nativeLeaveNotice;
    }

    /**
     * Can be called from any thread because the title and share-button update is posted to the UI
     * thread; getActivity() is used directly, so the fragment must be attached.
     */
    public void setDetailTopbar(final String topbarTitle, final boolean isShowShareButton) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(topbarTitle);
                setShareClickListener(isShowShareButton);
            }
        });
    }

    public void setNativeTopbarTitle(String topbarTitle){
        this.nativeTopbarTitle = topbarTitle;
    }

    public void setNativeLeaveNotice(String leaveNotice){
        this.nativeLeaveNotice = leaveNotice;
    }

    /**
     * Null or empty titles leave the current title untouched.
     */
    private void setTitle(String topbarTitle){
        if (topbarTitle != null && !topbarTitle.isEmpty()){
            ((TextView) view.findViewById(R.id.top_bar_title)).setText(topbarTitle);
        }
    }

    private void setBackListener(){
        View.OnClickListener listener = null;
        if (webviewActivity == null){
            listener = new NativeBackClickListener();
        }
        else{
            listener = new WebviewBackClickListener();
        }
        ImageView btnBack = (ImageView) view.findViewById(R.id.back);
        btnBack.setOnClickListener(listener);
    }
    private class WebviewBackClickListener  implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            clickWebviewBack();
        }
    }

    private class NativeBackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            clickNativeBack();
        }
    }
    /**
     * INVISIBLE rather than GONE, so the button keeps its space in the bar.
     */
    public void setHideShareBtn() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView shareButton = (ImageView) view.findViewById(R.id.top_bar_share);
                shareButton.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Finishes the host activity, asking first when a leave notice is set; the negative button
     * leaves the user on the screen.
     */
    public void clickNativeBack() {
        if (nativeLeaveNotice != null && !nativeLeaveNotice.isEmpty()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(nativeLeaveNotice);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });
            builder.setNegativeButton("取消", new DialogDefaultNegativeClickListener());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else{
            getActivity().finish();
        }
    }

    /**
     * Looks up the config for the page currently shown. With none, the defaults apply: back type
     * "0" and no notice, so the WebView steps back in history or the activity finishes. Does
     * nothing when no activity or WebView is set.
     */
    public void clickWebviewBack(){
        if (this.webviewActivity != null){
            WebView webview = this.webviewActivity.getWebView();
            if (webview != null){
                String originUrl = webview.getUrl();
                String backType = "0";
                String leaveNotice = null;
                String forwardUrl = null;
                HashMap<String, String> backConfig = getBackConfig(originUrl);
                if (backConfig != null){
                    // Keys missing from a stored map give null here, and doWebviewBack treats a
                    // null type as finish. A config holding only a leave notice therefore closes
                    // the page after confirming instead of going back in history.
                    backType =  backConfig.get("back_type");
                    leaveNotice = backConfig.get("leave_notice");
                    forwardUrl = backConfig.get("forward_url");
                }
                if (leaveNotice != null && !leaveNotice.isEmpty()){
                    confirmWebviewBack(webview, backType, leaveNotice, forwardUrl);
                }
                else{
                    doWebviewBack(webview, backType, forwardUrl);
                }
            }
        }
    }

    /**
     * doWebviewBack runs only on the positive button; the notice is just the dialog text.
     */
    public void confirmWebviewBack(final WebView webView,final String backType, String leaveNotice, final String forwardUrl){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(leaveNotice);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doWebviewBack(webView, backType, forwardUrl);
            }
        });
        builder.setNegativeButton("取消", new DialogDefaultNegativeClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Type "0" goes back in WebView history when possible, "1" takes no action of its own, and "2"
     * reopens WebviewActivity at forwardUrl if that contains a web URL. Whenever nothing was done,
     * doFlag stays false and the activity finishes. So "1", unknown types, a "0" page with no
     * history and a failed "2" all close the page.
     */
    public void doWebviewBack(WebView webView, String backType, String forwardUrl){
        boolean doFlag = false;
        // Sending a null WebView to the default branch keeps canGoBack() from being called on
        // null.
        if (webView == null) backType = null;
        Log.d("111","111");
        // a missing back type falls through to finishing the activity
        switch (backType == null ? "" : backType) {
            case "0":
                if (webView.canGoBack()) {
                    doFlag = true;
                    webView.goBack();
                }
                break;
            case "1":
                break;
            case "2":
                 if (forwardUrl != null) {
                     Log.d("forwardUrl",forwardUrl);
                     Pattern pattern = Patterns.WEB_URL;
                     Matcher m = pattern.matcher(forwardUrl);
                     // find() accepts a web URL anywhere in the string, not only a whole-string
                     // match.
                     if (m.find()){
                         Log.d("222","222");
                         doFlag = true;
                         getActivity().finish();
                         Intent intent = new Intent(getActivity(), WebviewActivity.class);
                         intent.putExtra("url", forwardUrl);
                         // CLEAR_TOP closes activities above an existing WebviewActivity in the
                         // task before the new URL is opened.
                         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                         startActivity(intent);
                     }

                }
                break;
        }
        if (!doFlag){
            getActivity().finish();
        }
    }

    /**
     * Only makes the button visible; false leaves it as the layout set it. ShareListener is a
     * shared instance, so its context is reset to this fragment's context on each call.
     */
    private void setShareClickListener(boolean isShowShareButton){
        if (isShowShareButton){
            ImageView shareButton = (ImageView) view.findViewById(R.id.top_bar_share);
            shareButton.setVisibility(View.VISIBLE);
            ShareListener listener = ShareListener.getInstance();
            listener.setContext(this.getContext());
            shareButton.setOnClickListener(listener);
        }
    }

    /**
     * Click handler for the right-hand text set by setReturnToFrame. The sign picks the screen to
     * open and the analytics event to log; any unknown sign opens FrameActivity.
     */
    private class OnclickListener implements View.OnClickListener{
        private String back_sign;
        public OnclickListener(String forward_sign){
            this.back_sign = forward_sign;
        }
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (back_sign){
                case "pay_success":
                    MobclickAgent.onEvent(getContext(), "Kper_Product_BookPayed_Homepage_Click");
                    Log.d("miller","frame activity init");
                    intent = new Intent(getActivity(), FrameActivity.class);
                    intent.putExtra("nationPlay", "1");
                    break;
                case "hotel_list":
                    MobclickAgent.onEvent(getContext(), "Kper_Profile2_Flight_Next_Click");
                    getActivity().finish(); //需要关闭原来的webview

                    intent = new Intent(getActivity(), FrameActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
                case "flight_list":

                    // Opens the URL from the string resource in a new WebviewActivity while
                    // keeping this one open.
                    String url = getResources().getString(R.string.set_hotel_message_url);
                    Log.d("set_hotel_message_url",url);
                    intent = new Intent(getActivity(), WebviewActivity.class);
                    intent.putExtra("url", url);
                    break;
                default:
                    intent = new Intent(getActivity(), FrameActivity.class);
                    break;
            }
            startActivity(intent);
            // Every branch ends in the same slide-in-from-right transition.
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Posted to the UI thread; replaces any earlier text and click handler on the right text view.
     */
    public void setReturnToFrame(final String title, final String forward_sign) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView) view.findViewById(R.id.right_text);
                textView.setText(title);
                Log.e("right_text", textView.toString());
                textView.setOnClickListener(new OnclickListener(forward_sign));
            }
        });
    }

    /**
     * Stores or overwrites the config for originUrl, keeping only the non-empty values. Example:
     * ("a", "0", "Leave?", null) stores {back_type=0, leave_notice=Leave?}. An empty originUrl, or
     * all three values empty, returns early, so an existing entry cannot be cleared this way.
     */
    public void addBackConfigs(String originUrl, String backType, String leaveNotice, String forwardUrl){
        if (originUrl == null || originUrl.isEmpty()) return;
        if (this.backConfigs == null){
            this.backConfigs = new HashMap<>();
        }
        boolean backTypeFlag = (backType == null || backType.isEmpty());

        boolean leaveNoticeFlag = (leaveNotice == null || leaveNotice.isEmpty());
        boolean forwardUrlFlag = (forwardUrl == null || forwardUrl.isEmpty());
        if (backTypeFlag && leaveNoticeFlag && forwardUrlFlag){
            return;
        }
        HashMap<String,String> config = new HashMap<>();
        if (!backTypeFlag) {
            config.put("back_type",backType);
        }
        if (!leaveNoticeFlag){
            config.put("leave_notice", leaveNotice);
        }
        if (!forwardUrlFlag){
            config.put("forward_url", forwardUrl);
        }
        this.backConfigs.put(originUrl, config);
    }

    /**
     * Exact string match, so a URL that differs only in query or fragment gets null.
     */
    public HashMap<String,String> getBackConfig(String originUrl){
        if (this.backConfigs == null || originUrl == null || originUrl.isEmpty()) return null;
        return this.backConfigs.get(originUrl);
    }
}
