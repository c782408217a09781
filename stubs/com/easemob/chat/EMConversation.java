/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat), which no registry here serves: the
 * conversation of the logged-in user with one other account, kept in memory by EMChatManager.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages exchanged with one peer, oldest first.
 */
public class EMConversation {
    private final String userName;
    private final List<EMMessage> messages = new ArrayList<>();

    EMConversation(String userName) {
        this.userName = userName;
    }

    /** The peer account of this conversation. */
    public String getUserName() {
        return userName;
    }

    /** A snapshot of the messages, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    synchronized void addMessage(EMMessage message) {
        messages.add(message);
    }
}
