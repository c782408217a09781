package com.cyrozo.keeper;

import android.content.Context;

import com.cyrozo.keeper.exception.FxUncaughtExceptionHandler;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

/**
 * App-wide helper: it owns the FxModel, installs the crash handler and wraps the chat logout.
 */
public class FxHelper {
    /**
     * Created lazily under the class lock, so concurrent first calls still share one helper.
     */
    private static FxHelper instance = null;
    /**
     * Null until init() runs; getModel() returns it as is, and the two setters below dereference
     * it, so call init() first.
     */
    private FxModel model = null;

    private FxHelper() {
    }

    public synchronized static FxHelper getInstance() {
        if (instance == null) {
            instance = new FxHelper();
        }
        return instance;
    }

    /**
     * Creating the model initialises the preferences, so this runs before any screen reads them.
     */
    public void init(Context context) {
        model = new FxModel(context);
        FxUncaughtExceptionHandler.getInstance().init(context);
    }

    public FxModel getModel() {
        return model;
    }

    public void setCurrentUserName(String username) {
        model.setCurrentUserName(username);
    }

    public void setCurrentPassword(String password) {
        model.setCurrentUserPwd(password);
    }

    /**
     * Logs out of the chat service; the callback, when one is given, hears the result.
     * unbindDeviceToken is accepted for the callers but nothing is bound to a device token here.
     */
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMChatManager.getInstance().logout(callback);
    }
}
