/*
 * Holds app-wide string and numeric constants. It extends EaseConstant, so callers can also reach
 * the inherited constants through this class.
 */
package com.cyrozo.keeper;

import com.easemob.easeui.EaseConstant;

public class Constant extends EaseConstant {
    public static final String PLATFORM = "android";
    public static final String CHANNEL = "yingyongbao";
    public static final String ACCOUNT_REMOVED = "account_removed";
    public static final String ACCOUNT_CONFLICT = "conflict";
    public static final String DEFAULT_COSTOMER_ACCOUNT = "cyrozo_customerservice";
    public static final String MESSAGE_ATTR_MSGTYPE = "msgtype";
    public static final String WEICHAT_MSG = "weichat";
    public static String LOGIN_EASEMOB_FAIL_DESC = "登录管家会话服务器失败\n暂时无法咨询管家, 请稍候再试";
    public static final int APP_VERSION_NUM = 100;
    /**
     * The product is 3,600,000, which is one hour if read as milliseconds; GET_LOCATION_INTERVAL
     * has the same value.
     */
    public static final int GET_SKILLGROUP_INTERVAL = 1000 * 60 * 60;
    public static final int GET_LOCATION_INTERVAL = 1000 * 60 * 60;
    public static final String NOT_FIRST_OPEN = "NOT_FIRST_OPEN";
    /**
     * The product is 86,400,000, one day in milliseconds, which still fits in an int.
     */
    public static final int CHECK_UPDATE_INTERVAL = 1000 * 60 * 60 *24;
    public static final int INTENT_CODE_IMG_SELECTED_DEFAULT = 0;
}
