/*
 * Shows a share screen that can send a web page link to a WeChat chat or to the WeChat timeline,
 * copy a link to the clipboard, or close. onCreate reads the five extras, registers with the
 * WeChat API and starts loading the picture. The picture loads later, on a callback that stores a
 * JPEG thumbnail in thumbData, and share reads that field at the moment of a tap. The four public
 * methods that take a View are in the form of android:onClick handlers. A share that WeChat
 * accepts closes the screen, and so does cancel; copying the link leaves it open.
 */
package com.cyrozo.keeper.wxapi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.utils.ImageLoaderManager;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 分享页面: 微信好友, 微信朋友圈, 复制链接, 取消.
 * Started with the extras title, url, description, img_url and link_url.
 */
public class WXEntryActivity extends AppCompatActivity {
    /** Width in px of the thumbnail sent to WeChat; small enough to stay under 32 KB. */
    private static final int THUMB_WIDTH = 120;

    /**
     * Read once in onCreate. Any of them is null when the starter leaves that extra out, and url,
     * title and description go to WeChat as they are.
     */
    private String title;
    private String url;
    private String description;
    private String imgUrl;
    private String linkUrl;
    /**
     * Built in onCreate, so share can only run after onCreate has run.
     */
    private IWXAPI api;
    /** img_url's picture as a JPEG thumbnail, once it has loaded; null until then or on failure. */
    private byte[] thumbData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entry);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        description = intent.getStringExtra("description");
        imgUrl = intent.getStringExtra("img_url");
        linkUrl = intent.getStringExtra("link_url");

        // The same WX_PAY_APPID string is given to the factory and to registerApp before any share
        // request is sent.
        api = WXAPIFactory.createWXAPI(this, getString(R.string.WX_PAY_APPID), false);
        api.registerApp(getString(R.string.WX_PAY_APPID));

        // Loading is asynchronous, so onCreate returns before thumbData is set.
        loadThumb();
    }

    /**
     * 加载分享缩略图. A share made before the picture has loaded goes without a thumbnail.
     */
    private void loadThumb() {
        // With no picture URL, thumbData stays null and every share goes without a thumbnail.
        if (TextUtils.isEmpty(imgUrl)) {
            return;
        }
        ImageLoaderManager imageLoaderManager = ImageLoaderManager.getInstance(getApplicationContext());
        imageLoaderManager.init();
        imageLoaderManager.getImageLoader().loadImage(imgUrl, imageLoaderManager.getOptions(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Only a completed load with a bitmap sets thumbData. The listener's other
                        // callbacks keep SimpleImageLoadingListener's empty defaults, so a failed
                        // load leaves thumbData null.
                        if (loadedImage != null) {
                            thumbData = toThumb(loadedImage);
                        }
                    }
                });
    }

    /**
     * Scales the bitmap to THUMB_WIDTH wide and keeps its aspect ratio, then compresses it as JPEG
     * at quality 80. For example, 600x400 gives a height of 120*400/600 = 80, so the thumbnail is
     * 120x80. Multiplying before dividing keeps integer precision. Math.max keeps very wide
     * pictures at least 1 px tall: 1000x5 gives 120*5/1000 = 0, raised to 1.
     */
    private static byte[] toThumb(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A bitmap with zero width would divide by zero in the height step, so any empty size
        // gives null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        int thumbHeight = Math.max(1, THUMB_WIDTH * height / width);
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH, thumbHeight, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] data = out.toByteArray();
        // A JPEG larger than the SDK's MAX_THUMB_LENGTH gives null, so the share still goes out,
        // only without a picture.
        return data.length <= WXMediaMessage.MAX_THUMB_LENGTH ? data : null;
    }

    /** 分享给微信好友 */
    public void shareToFriend(View view) {
        share(SendMessageToWX.Req.SCENE_SESSION);
    }

    /** 分享到微信朋友圈 */
    public void shareToTimeline(View view) {
        share(SendMessageToWX.Req.SCENE_TIMELINE);
    }

    private void share(int scene) {
        // WeChat must be installed and must support the API. If either check fails, the user sees
        // a toast and no request is built.
        if (!api.isWXAppInstalled() || !api.isWXAppSupportAPI()) {
            Toast.makeText(this, "您还没有安装微信，请先安装微信后再分享", Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = webpage;
        message.title = title;
        message.description = description;
        message.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag carries the current time in milliseconds, so two taps at least a millisecond
        // apart get different transaction strings.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;

        // On true the screen closes. On false it stays open, so the user can try again or choose
        // another action.
        if (api.sendReq(req)) {
            finish();
        } else {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 复制链接 */
    public void copyLink(View view) {
        // An empty or missing link_url leaves the clipboard unchanged.
        if (TextUtils.isEmpty(linkUrl)) {
            Toast.makeText(this, "没有可复制的链接", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // "link_url" is only the clip's label. The copied text is linkUrl, which can differ from
        // the url that is shared.
        clipboard.setPrimaryClip(ClipData.newPlainText("link_url", linkUrl));
        Toast.makeText(this, "链接已复制", Toast.LENGTH_SHORT).show();
    }

    /** 取消 */
    public void cancelShare(View view) {
        finish();
    }
}
