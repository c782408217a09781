/*
 * Stand-in for the Easemob chat SDK (com.easemob), which no registry here serves: the callback
 * that EMChatManager calls when a chat operation (login, logout, sending) ends.
 */
package com.easemob;

/**
 * Result of an asynchronous chat operation. The stand-in calls exactly one of onSuccess and
 * onError per operation, on the caller's thread.
 */
public interface EMCallBack {

    /** The operation succeeded. */
    void onSuccess();

    /**
     * The operation failed.
     *
     * @param code    an error code (see EMChatManager)
     * @param message a readable reason
     */
    void onError(int code, String message);

    /**
     * Progress of a long operation, in percent. The in-memory stand-in finishes at once and never
     * reports progress.
     */
    void onProgress(int progress, String status);
}
