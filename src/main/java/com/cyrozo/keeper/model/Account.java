/*
 * Wraps three account calls behind one lazily created instance that holds no state of its own. The
 * two query methods follow one pattern: they read user_id and app_ticket from PreferenceManager,
 * send them as GET parameters to the given url through OKHttpManager, and turn the reply's "data"
 * object into a boolean that falls back to false. loginEasemob signs in to the chat service and,
 * on success, records the credentials on FxHelper.
 */
package com.cyrozo.keeper.model;

import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.cyrozo.keeper.FxHelper;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    private static Account instance = null;

    private Account(){}

    /**
     * Synchronized, so two threads making the first call at once still create only one Account.
     */
    public synchronized static Account getInstance(){
        if(instance == null){
            instance = new Account();
        }
        return instance;
    }

    /**
     * Returns true only when the reply passes the manager's success check with the key set
     * {"data"} and data.online is exactly 1. An online of 0 or 2, a missing online field or a
     * non-object data all give false, and the JSON error is dropped.
     */
    public boolean isLogined(String url){
        boolean flag = false;
        final PreferenceManager pm = PreferenceManager.getInstance();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pm.getString("user_id"));
        params.put("app_ticket", pm.getString("app_ticket"));
        Set<String> mustContainKeys = new HashSet<String>();
        mustContainKeys.add("data");

        OKHttpManager okHttpManager = OKHttpManager.getInstance();
        JSONObject result = okHttpManager.get(url, params);

        if(okHttpManager.isApiSuccessNoException(result, mustContainKeys)){
            try {
                JSONObject data = result.getJSONObject("data");
                int isOnline = data.getInt("online");

                if(isOnline == 1){
                    flag = true;
                }

            } catch (JSONException e) {

            }
        }

        return flag;
    }

    /**
     * Returns true when the reply passes the same check and "data" reads as a JSON object; its
     * fields are not inspected. If "data" is not an object, getJSONObject throws and the result
     * stays false.
     */
    public boolean is_have_order(String url){
        boolean flag = false;
        final PreferenceManager pm = PreferenceManager.getInstance();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", pm.getString("user_id"));
        params.put("app_ticket", pm.getString("app_ticket"));
        Set<String> mustContainKeys = new HashSet<String>();
        mustContainKeys.add("data");

        OKHttpManager okHttpManager = OKHttpManager.getInstance();
        JSONObject result = okHttpManager.get(url, params);

        if(okHttpManager.isApiSuccessNoException(result, mustContainKeys)){
            try {
                JSONObject data = result.getJSONObject("data");

                int is_have_order = (data == null) ? 0 : 1;
                if(is_have_order == 1){
                    flag = true;
                }

            } catch (JSONException e) {

            }
        }

        return flag;
    }

    public void loginEasemob(final String username, final String password){
        // Only a successful login has effects; onError and onProgress leave everything unchanged.
        EMChatManager.getInstance().login(username, password, new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                FxHelper.getInstance().setCurrentUserName(username);
                FxHelper.getInstance().setCurrentPassword(password);
                try {
                    // The credentials are saved before conversations load, so an exception here,
                    // logged with tag "miller", does not undo them.
                    EMChatManager.getInstance().loadAllConversations();         //加载本地会话
                } catch (Exception e) {
                    Log.d("miller", "easemob login = " + e.getMessage());
                }
            }

            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }


}
