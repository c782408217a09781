/*
 * Shows and sends the text conversation with one keeper account. onCreate picks the account, binds
 * an empty list and, if the chat login is there, loads the conversation; sendMessage checks the
 * login again, sends the text and reloads the list. Both paths show the same failure text and
 * toast when there is no login.
 */
package com.cyrozo.keeper.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.FxHelper;
import com.cyrozo.keeper.FxModel;
import com.cyrozo.keeper.R;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;

/**
 * 咨询管家: the conversation with the keeper (the stored kefu account, else the default customer
 * service account). Without a chat login it shows the failure text and sends nothing.
 */
public class ChatActivity extends AppCompatActivity {
    private String kefuAccount;
    private EditText input;
    private TextView status;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        FxModel model = FxHelper.getInstance().getModel();
        // The model is null until FxHelper.init has run, so that case also falls back to the
        // default account.
        kefuAccount = model == null ? null : model.getKefuAccount();
        if (TextUtils.isEmpty(kefuAccount)) {
            kefuAccount = Constant.DEFAULT_COSTOMER_ACCOUNT;
        }

        input = (EditText) findViewById(R.id.chat_input);
        status = (TextView) findViewById(R.id.chat_status);
        // The adapter owns its own empty list; showMessages refills it from the conversation each
        // time.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);

        // Returning here leaves the list empty.
        if (!EMChatManager.getInstance().isLoggedIn()) {
            status.setText(Constant.LOGIN_EASEMOB_FAIL_DESC);
            status.setVisibility(View.VISIBLE);
            Toast.makeText(this, Constant.LOGIN_EASEMOB_FAIL_DESC, Toast.LENGTH_LONG).show();
            return;
        }
        showMessages();
    }

    /**
     * 显示会话消息
     */
    private void showMessages() {
        // Cleared first, so each reload rebuilds the list and shows no message twice.
        adapter.clear();
        EMConversation conversation = EMChatManager.getInstance().getConversation(kefuAccount);
        // No conversation with this account yet leaves the list empty.
        if (conversation == null) {
            return;
        }
        for (EMMessage message : conversation.getAllMessages()) {
            // A message from the keeper account is labelled 管家; every other sender, the user
            // included, is labelled 我.
            String who = kefuAccount.equals(message.getFrom()) ? "管家" : "我";
            adapter.add(who + ": " + message.getText());
        }
    }

    /**
     * 发送按钮点击
     */
    public void sendMessage(View view) {
        // Checked again at send time, because the login state can change after onCreate.
        if (!EMChatManager.getInstance().isLoggedIn()) {
            status.setText(Constant.LOGIN_EASEMOB_FAIL_DESC);
            status.setVisibility(View.VISIBLE);
            Toast.makeText(this, Constant.LOGIN_EASEMOB_FAIL_DESC, Toast.LENGTH_LONG).show();
            return;
        }
        String text = input.getText().toString();
        // Blank or whitespace-only input is refused, but accepted text is sent untrimmed.
        if ("".equals(text.trim())) {
            Toast.makeText(this, "请输入咨询内容", Toast.LENGTH_SHORT).show();
            return;
        }
        EMChatManager.getInstance().sendTextMessage(kefuAccount, text, new EMCallBack() {
            @Override
            public void onSuccess() {
                // Cleared only on success, so after a failure the text stays in the box to send
                // again.
                input.setText("");
            }

            @Override
            public void onError(int code, String message) {
                Toast.makeText(ChatActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, String message) {
            }
        });
        // Hides any earlier login failure text, then reloads the list.
        status.setVisibility(View.GONE);
        showMessages();
    }

    /**
     * 点击返回按钮
     */
    public void skipBackView(View view) {
        finish();
    }
}
