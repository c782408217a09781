/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry here serves: the
 * request that shares a message to a WeChat chat or to the moments timeline.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Holder of the share request. */
public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    /** Shares {@link #message} to {@link #scene}. */
    public static class Req extends BaseReq {
        /** Scene: a chat with friends the user picks in WeChat. */
        public static final int SCENE_SESSION = 0;
        /** Scene: the user's moments timeline. */
        public static final int SCENE_TIMELINE = 1;
        /** Extra holding {@link #scene}. */
        public static final String EXTRA_SCENE = "scene";

        public WXMediaMessage message;
        public int scene = SCENE_SESSION;

        @Override
        public String getType() {
            return "send_message";
        }

        @Override
        public boolean checkArgs() {
            return message != null && message.checkArgs()
                    && (scene == SCENE_SESSION || scene == SCENE_TIMELINE);
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt(EXTRA_SCENE, scene);
            if (message != null) {
                message.toBundle(bundle);
            }
        }
    }
}
