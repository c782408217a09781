/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry here serves: the
 * message (title, description, thumbnail and content) that SendMessageToWX.Req carries.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

/** A message to share to WeChat. */
public class WXMediaMessage {
    /** Extra holding {@link #title}. */
    public static final String EXTRA_TITLE = "title";
    /** Extra holding {@link #description}. */
    public static final String EXTRA_DESCRIPTION = "description";
    /** Extra holding {@link #thumbData}. */
    public static final String EXTRA_THUMB_DATA = "thumbData";
    /** Largest thumbnail, in bytes, the WeChat app takes. */
    public static final int MAX_THUMB_LENGTH = 32 * 1024;

    /** Content of a message, such as a web page. */
    public interface IMediaObject {
        boolean checkArgs();

        void toBundle(Bundle bundle);
    }

    public String title;
    public String description;
    /** The picture shown with the message, encoded (e.g. JPEG); may be null. */
    public byte[] thumbData;
    public IMediaObject mediaObject;

    /** A message needs content, and a thumbnail at most MAX_THUMB_LENGTH bytes long. */
    public boolean checkArgs() {
        return mediaObject != null && mediaObject.checkArgs()
                && (thumbData == null || thumbData.length <= MAX_THUMB_LENGTH);
    }

    /** Writes the message's fields into the bundle, the media object's included. */
    public void toBundle(Bundle bundle) {
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_DESCRIPTION, description);
        bundle.putByteArray(EXTRA_THUMB_DATA, thumbData);
        if (mediaObject != null) {
            mediaObject.toBundle(bundle);
        }
    }
}
