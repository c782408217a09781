/*
 * Opens the share screen with a title, page url, description and link_url. It checks the three
 * buttons, first while no package named com.tencent.mm is installed and then after one is.
 */
package com.cyrozo.keeper.wxapi;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WXEntryActivityTest extends ServerTestCase {
    @Test
    public void shareGoesToWeChatOnlyWhenInstalledAndCopyLinkFillsClipboard() {
        Intent intent = new Intent().putExtra("title", "浮潜一日游").putExtra("url", "http://localhost:8686/nation_play?item_id=7")
                .putExtra("description", "珊瑚礁").putExtra("link_url", "http://localhost:8686/s/7");
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();

        // Robolectric's package manager starts without that package, so sharing shows a toast and
        // starts nothing.
        activity.findViewById(R.id.share_wx_friend).performClick();
        assertEquals("您还没有安装微信，请先安装微信后再分享", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Copying puts link_url, not url, on the clipboard and leaves the screen open.
        activity.findViewById(R.id.share_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://localhost:8686/s/7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(activity.isFinishing());

        // Once the package is registered, sharing sends an intent addressed to it, with the title
        // and with url as webpageUrl, and then finishes the activity.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        activity.findViewById(R.id.share_wx_timeline).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("浮潜一日游", sent.getStringExtra("title"));
        assertEquals("http://localhost:8686/nation_play?item_id=7", sent.getStringExtra("webpageUrl"));
        assertTrue(activity.isFinishing());
    }
}
