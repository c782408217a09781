/*
 * Phone-number login screen: the user enters a number, asks for a verification code, then logs in
 * with the number and the code. Each server call runs on a new Thread through a Runnable field and
 * reports back by posting a Message to handler. The message's what value (CREATE_LOGIN_CODE,
 * SEND_IDENTIFY_CODE or CLICK_LOGIN_BUTTON) picks the UI reaction on the main thread. Requesting a
 * code takes two steps: get_verify starts an existence check, and only an exists value of "1"
 * starts the send request and a Timer whose ticks drive a resend countdown through i, num_now,
 * task and timer. A successful login stores the account data, calls Account.loginEasemob and opens
 * one of two screens depending on is_have_order.
 */
package com.cyrozo.keeper.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.model.Account;
import com.cyrozo.keeper.tools.Dialog;
import com.cyrozo.keeper.tools.Displaymetrics;
import com.cyrozo.keeper.tools.checkTools;
import com.cyrozo.keeper.tools.networkStatus;
import com.cyrozo.keeper.utils.CommonUtils;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements networkStatus.NetEventHandle so that netState keeps now_network_status current. The
 * registration goes into the static networkStatus.ehList and is undone in onDestroy.
 */
public class PhoneloginActivity extends AppCompatActivity implements networkStatus.NetEventHandle {
    /**
     * Message what codes shared by the worker Runnables, the TimerTask and handler.
     * SEND_IDENTIFY_CODE carries both send results and countdown ticks, which are told apart by
     * codeNum.
     */
    public static final int SEND_IDENTIFY_CODE = 1;
    public static final int CLICK_LOGIN_BUTTON = 2;
    private static final int CREATE_LOGIN_CODE = 3;
    private Button IdentifyButton;
    private EditText phoneText;
    private EditText identifyCode;
    private checkTools checktools;
    /**
     * Both stay null until the first successful existence check, and the null checks before
     * buttonReset rely on that.
     */
    private TimerTask task = null;
    private Timer timer = null;
    /**
     * Countdown counter. Each tick decrements it, and buttonReset sets it back to 60.
     */
    private int i = 60;
    private Button phoneloginButton;
    /**
     * Number shown in the countdown text: the value i had before the current tick decremented it.
     */
    private int num_now = 0;
    private Dialog dialog;
    private Boolean is_network_connect;
    private TextView timerLeftText;
    private networkStatus network;
    /**
     * Last state reported to netState. It starts as the connected string, and both click handlers
     * proceed only when it equals that string exactly and a fresh isNetConnected check also
     * passes.
     */
    private String now_network_status = "网络连接正常";
    private OKHttpManager okHttpManager;
    private String create_phone_code_url;
    private String phone_login_url;
    private String hostIp;
    private String check_num_exist_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonelogin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        ImageButton tb_back = (ImageButton) findViewById(R.id.iv_nav_back);
        tb_back.setVisibility(View.VISIBLE);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        TextView iv_nav_right = (TextView) toolbar.findViewById(R.id.iv_nav_right);
        toolbar_title.setText(getResources().getString(R.string.app_name));
        iv_nav_right.setText("注册");
        View line1 = findViewById(R.id.line1);
        Displaymetrics displaymetrics = Displaymetrics.getInstance();
        // The divider is half the screen width minus dp2px(this, 50). For example, if
        // getScreenWidth returns 1080 and dp2px returns 150, the width is 540 - 150 = 390.
        line1.getLayoutParams().width = (displaymetrics.getScreenWidth(getWindowManager()) / 2 - Displaymetrics.dp2px(this,50));
        Log.d("getScreenWidth",String.valueOf(line1.getLayoutParams().width));
        //检查网络联接情况
        is_network_connect = networkStatus.isNetConnected(this);
        // Only warns here; the screen still loads, and each button checks the network again when
        // tapped.
        if (!is_network_connect){
            Toast.makeText(this,"当前无网络连接",Toast.LENGTH_SHORT).show();
        }

        okHttpManager = OKHttpManager.getInstance();

        //注册网络监听事件
        networkStatus.ehList.add(this);
        network = new networkStatus();
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        hostIp = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        // Endpoint URLs are read once from string resources and used later by the three Runnables.
        create_phone_code_url = getString(R.string.create_phone_code_url);
        phone_login_url = getString(R.string.phone_login_url);
        check_num_exist_url = getString(R.string.check_num_exist_url);

        timerLeftText = (TextView) findViewById(R.id.timerLeft);
        timerLeftText.setText("");
        IdentifyButton = (Button) findViewById(R.id.getIdentify);
        phoneloginButton = (Button) findViewById(R.id.loginButton);
        phoneText = (EditText) findViewById(R.id.phoneText);
        phoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                String phoneTextString = phoneText.getText().toString();
                // On gaining focus, the hint is cleared only when the field already holds
                // non-blank text.
                if (b) {
                    if (!"".equals(phoneTextString.trim())) {
                        phoneText.setHint("");
                    }
                } else {
                    // On losing focus, the number is validated. The hint is restored only when
                    // validation fails and the field is blank.
                    boolean check_num = checktools.checkPhoneNumber(phoneTextString);
                    if (!check_num){
                        Toast.makeText(PhoneloginActivity.this,"手机号格式不对",Toast.LENGTH_SHORT).show();
                        if ("".equals(phoneTextString.trim())) {
                            phoneText.setHint("手机号");
                        }
                    }
                }
            }
        });
        identifyCode = (EditText) findViewById(R.id.identifyCode);
        identifyCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean ifFocus) {

                String identifyCodeString = identifyCode.getText().toString();
                // Same hint handling as the phone field, but the code field is not validated when
                // it loses focus.
                if (ifFocus) {
                    if (!"".equals(identifyCodeString.trim())) {
                        identifyCode.setHint("");
                    }
                } else {
                    if ("".equals(identifyCodeString.trim())) {
                        identifyCode.setHint("验证码");
                    }
                }
            }
        });
    }

    public void get_verify(View view) {
        MobclickAgent.onEvent(this, "Kper_Login_GetVerificationCode_Click");
        // A tap dropped by the double-click filter does nothing, not even the toasts below,
        // although the analytics event above has already been logged.
        if (CommonUtils.isNotFastDoubleClick()) {
            //获取当前网络状态
            is_network_connect = networkStatus.isNetConnected(this);
            if ("网络连接正常".equals(now_network_status) && is_network_connect) {
                String phoneTextString = phoneText.getText().toString();
                if (!"".equals(phoneTextString) && (checktools.checkPhoneNumber(phoneTextString))) {
                    //检测账号是否存在
                    IdentifyButton.setEnabled(false);
                    new Thread(test_exist_number).start();
                } else {
                    Toast.makeText(PhoneloginActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "当前无网络连接,请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //检测用户名是否存在
    Runnable test_exist_number = new Runnable() {
        @Override
        public void run() {
            String phoneTextString = phoneText.getText().toString();
            HashMap<String, String> test_num_exist_data = new HashMap<>();
            test_num_exist_data.put("name", phoneTextString);
            // post returns the reply as a JSONObject. The call therefore waits on this worker
            // thread, and its outcome reaches the UI only through handler.
            JSONObject numExistData = okHttpManager.post(check_num_exist_url,test_num_exist_data);
            Message msg = new Message();
            Bundle data = new Bundle();
            msg.what = CREATE_LOGIN_CODE;
            try {
                // Only data.exists is read, as a string. A missing data object or key throws
                // JSONException, which reports status false and leads to the generic error toast.
                String exists = numExistData.getJSONObject("data").getString("exists");
                data.putBoolean("status",true);
                data.putString("exists",exists);
                msg.setData(data);
                handler.sendMessage(msg);
            } catch (JSONException e) {
                data.putBoolean("status",false);
                msg.setData(data);
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    //请求服务器发送验证码
    Runnable send_phone_login_code = new Runnable() {
        @Override
        public void run() {
            String phoneTextString = phoneText.getText().toString();
            HashMap<String, String> phoneLoginData = new HashMap<>();
            phoneLoginData.put("mobile",phoneTextString);
            // Fixed request fields, sent as given along with the number.
            phoneLoginData.put("typecode", "105");
            phoneLoginData.put("platform", Constant.PLATFORM);
            JSONObject registerResult = okHttpManager.post(create_phone_code_url,phoneLoginData);
            Message msg = new Message();
            Bundle data = new Bundle();
            msg.what = SEND_IDENTIFY_CODE;
            try {
                // The server result code sits under e.code; 0 means the code was sent, and any
                // other value is forwarded so that handler can reset the countdown and show a
                // matching toast.
                int code = registerResult.getJSONObject("e").getInt("code");
                data.putBoolean("status",true);
                data.putInt("codeNum",code);
                msg.setData(data);
                // A successful send posts nothing: the countdown is the timer's ticks alone.
                if (code != 0) {
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                data.putBoolean("status",false);
                msg.setData(data);
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };




    //开启验证码登录线程
    Runnable phoneloginThread = new Runnable() {
        @Override
        public void run() {
            String phoneTextString = phoneText.getText().toString();
            String verify_code = identifyCode.getText().toString();
            HashMap<String, String> phoneLoginData = new HashMap<>();
            phoneLoginData.put("mobile",phoneTextString);
            phoneLoginData.put("verify_code",verify_code);
            phoneLoginData.put("platform", Constant.PLATFORM);
            try{
                JSONObject response = okHttpManager.post(phone_login_url,phoneLoginData);
                Message msg = new Message();
                Bundle data = new Bundle();
                // Any reply missing e.code, or a success reply missing one of the data fields read
                // below, ends in the catch block with codeNum 99999.
                int resultStatus = response.getJSONObject("e").getInt("code");
                if (resultStatus == 0){
                    //验证码登录成功
                    data.putBoolean("status",true);
                    JSONObject loginDetail = response.getJSONObject("data");
                    data.putString("user_id", loginDetail.getString("user_id"));
                    data.putString("username", loginDetail.getString("mobile"));
                    data.putString("app_token", loginDetail.getString("app_token"));
                    data.putString("ticket", loginDetail.getString("ticket"));
                    data.putString("login_name", loginDetail.getString("login_name"));
                    data.putString("easemob_password",loginDetail.getString("easemob_password"));
                    data.putInt("is_have_order",loginDetail.getInt("is_have_order"));
                    // Session values are saved here on the worker thread, before handler runs. The
                    // ticket is stored under the key app_ticket, and the whole data object is
                    // stored as text under userinfo.
                    PreferenceManager pm = PreferenceManager.getInstance();
                    pm.setString("user_id", loginDetail.getString("user_id"));
                    pm.setString("app_token", loginDetail.getString("app_token"));
                    pm.setString("app_ticket", loginDetail.getString("ticket"));
                    pm.setString("userinfo", loginDetail.toString());
                }else{
                    //验证码登录失败
                    data.putBoolean("status",false);
                    data.putInt("codeNum",resultStatus);
                }
                msg.what=CLICK_LOGIN_BUTTON;
                msg.setData(data);
                handler.sendMessage(msg);

            }
            catch (JSONException e) {
                Message msg = new Message();
                Bundle data = new Bundle();
                msg.what=CLICK_LOGIN_BUTTON;
                data.putBoolean("status",false);
                // 99999 is a local marker rather than a server code; handler maps it to the
                // network-failure toast.
                data.putInt("codeNum",99999);
                msg.setData(data);
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    public void phoneLoginButton(View view){
        if (CommonUtils.isNotFastDoubleClick()){
            MobclickAgent.onEvent(this,"Kper_Login_VerificationCode_Click");
            //获取当前网络状态
            is_network_connect = networkStatus.isNetConnected(this);
            if ("网络连接正常".equals(now_network_status) && is_network_connect) {
                String phoneTextString = phoneText.getText().toString();
                String verify_code = identifyCode.getText().toString();
                // Checks run in order (blank fields, phone format, then a digits-only code), and
                // only the first failing check shows a toast.
                if ("".equals(phoneTextString.trim()) || "".equals(verify_code.trim())) {
                    Toast.makeText(this, "请输入用户手机以及验证码", Toast.LENGTH_SHORT).show();
                }
                else if(!(checktools.checkPhoneNumber(phoneTextString.trim()))){
                    Toast.makeText(this, "手机格式不对", Toast.LENGTH_SHORT).show();
                }
                else if(checktools.isNumeric(verify_code.trim())==false && "".equals(verify_code.trim())==false){
                    Toast.makeText(this, "验证码必须为纯数字", Toast.LENGTH_SHORT).show();
                }
                else{
                    // The dialog is created before the thread starts, so CLICK_LOGIN_BUTTON
                    // handling can always dismiss it.
                    dialog = new Dialog(PhoneloginActivity.this);
                    dialog.show("提示信息", "正在验证，请稍后...", false);
                    //开启验证码登录线程
                    new Thread(phoneloginThread).start();
                }
            }
            else {
                Toast.makeText(this, "当前无网络连接,请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            switch (msg.what) {
                case CREATE_LOGIN_CODE:
                    // The button is enabled again whatever the result of the existence check.
                    IdentifyButton.setEnabled(true);
                    if (data.getBoolean("status")){
                        // "0" means the account is unknown and "1" starts the send. Any other
                        // exists value is ignored silently.
                        if ("0".equals(data.getString("exists"))){
                            Toast.makeText(PhoneloginActivity.this,"不存在该用户,请注册",Toast.LENGTH_SHORT).show();
                        }else if ("1".equals(data.getString("exists"))){
                            new Thread(send_phone_login_code).start();
                            // TimerTask.run executes on the Timer's own thread, so each tick only
                            // posts a message, and the UI change happens in handleMessage.
                            task = new TimerTask() {
                                @Override
                                public void run() {

                                    Message message = new Message();
                                    Bundle data = new Bundle();
                                    data.putBoolean("status",true);
                                    data.putInt("codeNum",0);
                                    message.what = SEND_IDENTIFY_CODE;
                                    message.setData(data);
                                    handler.sendMessage(message);
                                }
                            };
                            // A second tap before the first tick would otherwise leave the
                            // earlier timer ticking too.
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = new Timer();
                            // The countdown shares SEND_IDENTIFY_CODE with a failed send result.
                            // Each tick posts codeNum 0, so the first tick comes 500 ms after the
                            // send starts and then one comes each second.
                            timer.schedule(task, 500, 1000);
                        }
                    }else {
                        if (!data.getBoolean("status")){
                            Toast.makeText(PhoneloginActivity.this,"未知错误",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case SEND_IDENTIFY_CODE:
                    // Bundle.getInt returns 0 for a missing key. A message without codeNum, as
                    // sent by the JSON-failure path, therefore never resets the countdown here;
                    // only a non-zero server code does.
                    if(data.getInt("codeNum") !=0 && task!=null && timer!=null){
                        buttonReset();
                    }
                    if (data.getBoolean("status")){
                        switch (data.getInt("codeNum")){
                            case 0:
                                // Trace: the first tick sets num_now 60 and i 59 and shows 60. The
                                // tick that leaves i at 0 shows 1. The next tick makes i -1 and
                                // resets, about 60.5 s after scheduling.
                                num_now = i;
                                i--;
                                if(i >= 0) {
                                    IdentifyButton.setText("已发送验证码");
                                    IdentifyButton.setEnabled(false);
                                    String showTimerString = num_now + " 秒后可重新发送";
                                    SpannableString spShowDate1 = new SpannableString(showTimerString);
                                    // Colors the first two characters, which are both digits for
                                    // counts 10 through 60; for single-digit counts the space
                                    // after the digit is colored as well.
                                    spShowDate1.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7508")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    timerLeftText.setText(spShowDate1);

                                }else{
                                    // The tick task here is the running one, so buttonReset can
                                    // cancel it without the null checks used elsewhere.
                                    buttonReset();
                                    timerLeftText.setText("");
                                }
                                break;
                            // Non-zero codes come only from send_phone_login_code, and by this
                            // point the countdown has already been reset above.
                            case 53001:
                                Toast.makeText(PhoneloginActivity.this,"验证码在发送后的60秒后可重新发送,请稍后再试",Toast.LENGTH_SHORT).show();
                                break;
                            case 53002:
                                Toast.makeText(PhoneloginActivity.this,"由于运营商限制，每个手机号每日最多可获取5次验证码",Toast.LENGTH_SHORT).show();
                                break;
                            case 2019:
                                Toast.makeText(PhoneloginActivity.this,"不是一个有效的手机号码",Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(PhoneloginActivity.this,"其他验证码错误,请检查网络情况,以及登录次数",Toast.LENGTH_SHORT).show();
                                break;
                        }

                    }else{
                        Toast.makeText(PhoneloginActivity.this,"验证码发送失败,请稍后再试",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CLICK_LOGIN_BUTTON:
                    // Dismissed on both outcomes before anything else, so the progress dialog
                    // never outlives the request.
                    dialog.dismiss();
                    if (data.getBoolean("status")){
                        String userName = data.getString("username");
                        String passWord = data.getString("easemob_password");
                        PreferenceManager pm = PreferenceManager.getInstance();
                        pm.setCurrentUserName(userName);
                        pm.setCurrentUserPwd(passWord);
                        // The stored user name is the mobile number from the reply, and the
                        // password is the easemob_password field.
                        Account.getInstance().loginEasemob(userName, passWord);
                        int is_have_order = data.getInt("is_have_order");
                        // is_have_order 0 sends the user to SetTravelMessageActivity with
                        // is_fresh_user set to 1; any other value opens FrameActivity. Both paths
                        // finish this activity.
                        if (is_have_order==0){
                            Toast.makeText(PhoneloginActivity.this, "请完善旅行信息", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(PhoneloginActivity.this, SetTravelMessageActivity.class);
                            intent.putExtra("is_fresh_user",1);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        }else{
                            Toast.makeText(PhoneloginActivity.this, "您已成功登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(PhoneloginActivity.this, FrameActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }

                    }else{
                        // A failed login also stops a running resend countdown, so a new code can
                        // be requested at once.
                        if(task!=null && timer!=null){
                            buttonReset();
                        }
                        int resultStatus = data.getInt("codeNum");
                        switch (resultStatus){
                            case 53003:
                                Toast.makeText(PhoneloginActivity.this,"验证码有误或者已过期",Toast.LENGTH_SHORT).show();
                                break;
                            case 53004:
                                Toast.makeText(PhoneloginActivity.this,"手机号不存在",Toast.LENGTH_SHORT).show();
                                break;
                            case 53006:
                                Toast.makeText(PhoneloginActivity.this,"验证码已使用过",Toast.LENGTH_SHORT).show();
                                break;
                            case 99999:
                                Toast.makeText(PhoneloginActivity.this,"网络请求失败",Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(PhoneloginActivity.this,"与环信登录密码不存在有关",Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(PhoneloginActivity.this,"手机号或验证码有误",Toast.LENGTH_SHORT).show();
                                break;
                        }

                    }
                    break;
            }
        }
    };


    /**
     * Cancels both the Timer and the task and restores the button and countdown. It needs task and
     * timer to be non-null, which callers ensure.
     */
    public void buttonReset() {
        timer.cancel();
        task.cancel();
        i = 60;
        IdentifyButton.setText("获取验证码");
        IdentifyButton.setEnabled(true);
        timerLeftText.setText("");
    }


    //按下屏幕时隐藏软键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is used. The keyboard is hidden for the focused view's window, and
        // the event is still passed on to super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (PhoneloginActivity.this.getCurrentFocus() != null) {
                if (PhoneloginActivity.this.getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            PhoneloginActivity.this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }


    public void skipBackView(View view) {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    public void showRightView(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches to the password login screen with no transition animation and finishes this one.
     */
    public void changeCommonLogin(View view){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void netState(networkStatus.NetState netCode) {
        // Every known network type counts as connected, including NET_UNKNOWN. Only NET_NO, or a
        // value outside the listed cases, blocks the click handlers.
        switch (netCode) {
            case NET_NO:
                now_network_status = "没有网络连接";
                break;
            case NET_2G:
            case NET_3G:
            case NET_4G:
            case NET_WIFI:
            case NET_UNKNOWN:
                now_network_status = "网络连接正常";
                break;
            default:
                now_network_status = "不知道什么情况~~";

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the activity from the static list stops netState calls to a destroyed activity.
        // Cancelling the timer stops ticks from posting to handler after the screen is gone.
        networkStatus.ehList.remove(this);
        if (timer != null) {
            timer.cancel();
        }
    }
}
