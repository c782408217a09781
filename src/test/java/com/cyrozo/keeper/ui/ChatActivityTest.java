/*
 * Drives the chat screen through Robolectric in two states. Logged out, the status line shows the
 * login-failure text and a send adds no row. After an account login, input made only of spaces
 * just raises a toast, while real text becomes one list row with the speaker prefix and clears the
 * input.
 */
package com.cyrozo.keeper.ui;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.model.Account;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class ChatActivityTest extends ServerTestCase {
    @Test
    public void chatSendsTypedTextOnlyAfterLogin() {
        // Logging out first means the first screen is built with no chat session, whatever an
        // earlier test left behind.
        EMChatManager.getInstance().logout(null);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals(Constant.LOGIN_EASEMOB_FAIL_DESC, ((TextView) activity.findViewById(R.id.chat_status)).getText().toString());
        ((EditText) activity.findViewById(R.id.chat_input)).setText("你好");
        activity.findViewById(R.id.chat_send).performClick();
        assertEquals(0, ((ListView) activity.findViewById(R.id.chat_list)).getAdapter().getCount());

        // nanoTime in the name gives each run its own account name. A second activity is built so
        // the screen is created after the login.
        Account.getInstance().loginEasemob("chat" + System.nanoTime(), "pw");
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.chat_list);
        EditText input = (EditText) activity.findViewById(R.id.chat_input);
        // Whitespace counts as empty: the send only raises the prompt toast, and the list stays at
        // zero rows.
        input.setText("  ");
        activity.findViewById(R.id.chat_send).performClick();
        assertEquals("请输入咨询内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        input.setText("明天几点出发?");
        activity.findViewById(R.id.chat_send).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // The row is the typed text prefixed with the speaker label, stored as a plain string item
        // in the adapter.
        assertEquals("我: 明天几点出发?", list.getAdapter().getItem(0));
        assertEquals("", input.getText().toString());
    }
}
