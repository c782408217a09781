/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat), which no registry here serves: a text
 * message held in an in-memory EMConversation.
 */
package com.easemob.chat;

/**
 * One text message. Messages are created by EMChatManager.sendTextMessage and are immutable.
 */
public class EMMessage {
    private final String from;
    private final String text;

    EMMessage(String from, String text) {
        this.from = from;
        this.text = text;
    }

    /** The account that sent the message. */
    public String getFrom() {
        return from;
    }

    /** The message text. */
    public String getText() {
        return text;
    }
}
