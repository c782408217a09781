/*
 * Stand-in for the Easemob chat SDK (com.easemob.chat), which no registry here serves: a plain
 * in-process chat service. It keeps the logged-in user and each user's conversations in memory
 * for the life of the process; nothing goes over the network, so no peer ever answers.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide chat manager. Callbacks run synchronously on the calling thread.
 */
public class EMChatManager {
    /** onError code: user name or password empty. */
    private static final int ERROR_INVALID_CREDENTIALS = 202;
    /** onError code: an operation that needs a login ran without one. */
    private static final int ERROR_NOT_LOGGED_IN = 201;
    /** onError code: a message without a receiver or text. */
    private static final int ERROR_INVALID_MESSAGE = 400;

    private static EMChatManager instance;

    private String currentUser;
    /** Conversations of every user who logged in during this process: user -> peer -> conversation. */
    private final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();

    private EMChatManager() {
    }

    public static synchronized EMChatManager getInstance() {
        if (instance == null) {
            instance = new EMChatManager();
        }
        return instance;
    }

    /**
     * Logs in. A non-empty user and password succeed: the user is remembered and onSuccess is
     * called. Otherwise onError is called and the previous state is kept.
     */
    public void login(String user, String password, EMCallBack callback) {
        boolean ok;
        synchronized (this) {
            // Any non-empty password is accepted here. The Easemob server would check it against
            // the account.
            ok = user != null && !user.isEmpty() && password != null && !password.isEmpty();
            if (ok) {
                currentUser = user;
            }
        }
        if (callback == null) {
            return;
        }
        if (ok) {
            callback.onSuccess();
        } else {
            callback.onError(ERROR_INVALID_CREDENTIALS, "user name or password is empty");
        }
    }

    /** Forgets the logged-in user; then calls callback.onSuccess() when a callback is given. */
    public void logout(EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Whether a user is logged in. */
    public synchronized boolean isLoggedIn() {
        return currentUser != null;
    }

    /**
     * Makes the logged-in user's conversations available. They live in memory, so this only
     * prepares the user's (possibly empty) set; without a login it does nothing.
     */
    public synchronized void loadAllConversations() {
        if (currentUser != null) {
            conversationsOf(currentUser);
        }
    }

    /**
     * The logged-in user's conversation with the given account, created empty when there is none
     * yet. Without a login there is no conversation and this answers null.
     */
    public synchronized EMConversation getConversation(String username) {
        if (currentUser == null || username == null) {
            return null;
        }
        Map<String, EMConversation> mine = conversationsOf(currentUser);
        EMConversation conversation = mine.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            mine.put(username, conversation);
        }
        return conversation;
    }

    /**
     * Sends a text message from the logged-in user to the given account: it is stored in their
     * conversation and onSuccess is called. Without a login, a receiver or a text, nothing is
     * stored and onError is called. The callback may be null.
     */
    public void sendTextMessage(String to, String text, EMCallBack callback) {
        int error = 0;
        String reason = null;
        synchronized (this) {
            if (currentUser == null) {
                error = ERROR_NOT_LOGGED_IN;
                reason = "not logged in";
            } else if (to == null || to.isEmpty() || text == null || text.isEmpty()) {
                error = ERROR_INVALID_MESSAGE;
                reason = "message needs a receiver and a text";
            } else {
                getConversation(to).addMessage(
                        new EMMessage(currentUser, text));
            }
        }
        if (callback == null) {
            return;
        }
        if (error == 0) {
            callback.onSuccess();
        } else {
            callback.onError(error, reason);
        }
    }

    private Map<String, EMConversation> conversationsOf(String user) {
        Map<String, EMConversation> mine = conversations.get(user);
        if (mine == null) {
            mine = new LinkedHashMap<>();
            conversations.put(user, mine);
        }
        return mine;
    }
}
