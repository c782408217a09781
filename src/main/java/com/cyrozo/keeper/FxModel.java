/*
 * Reads and writes the current user name, password, kefu account and kefu account type through the
 * PreferenceManager singleton. The constructor initializes PreferenceManager with the given
 * context, before any accessor here calls getInstance().
 */
package com.cyrozo.keeper;

import android.content.Context;

import com.cyrozo.keeper.utils.PreferenceManager;

public class FxModel {

	protected Context context = null;

    public FxModel(Context ctx){
        context = ctx;
        PreferenceManager.init(context);
    }

    public void setCurrentUserName(String username){
        PreferenceManager.getInstance().setCurrentUserName(username);
    }

    public void setCurrentUserPwd(String password){
    	PreferenceManager.getInstance().setCurrentUserPwd(password);
    }
    
    public String getCurrentUsernName(){
        return PreferenceManager.getInstance().getCurrentUsername();
    }

    public String getCurrentUserPwd() {
        return PreferenceManager.getInstance().getCurrentUserPwd();
    }

    public void setKefuAccount(String account) {
        PreferenceManager.getInstance().setKefuAccount(account);
    }

    public String getKefuAccount() {
        return PreferenceManager.getInstance().getKefuAccount();
    }

    public void setKefuAccountType(String type) {
        PreferenceManager.getInstance().setKefuAccountType(type);
    }

    public String getKefuAccountType() {
        return PreferenceManager.getInstance().getKefuAccountType();
    }
}
