/*
 * Runs a phone-number sign-up screen that needs two network round trips and a countdown. Tapping
 * the code button first asks the server whether the number is registered. Only an answer of "0"
 * starts the send-code request together with a Timer whose ticks drive a 60-second resend
 * countdown. Tapping register checks every field, shows a progress dialog and posts the fields on
 * a worker thread, which saves the returned user data before the result comes back. Worker threads
 * and the timer only post Messages to the one Handler, which does all view updates and all writes
 * to timer, task and i.
 */
package com.cyrozo.keeper.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.model.Account;
import com.cyrozo.keeper.tools.Dialog;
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
 * Implements networkStatus.NetEventHandle so netState can keep now_network_status current while
 * the activity is registered in the shared list.
 */
public class RegisterActivity extends AppCompatActivity implements networkStatus.NetEventHandle {

    private Button IdentifyButton;
    private Button registerEvent;

    private TimerTask task = null;
    private Timer timer = null;
    private TextView timerLeftText;
    /**
     * Seconds left in the countdown. It starts at 60 and drops by one per tick. Only buttonReset
     * sets it back to 60, so each new countdown starts from a full minute.
     */
    private int i = 60 ;
    /**
     * The number shown for the current tick. It is taken from i before the decrement, so the text
     * counts from 60 down to 1.
     */
    private int num_now = 0;
    private networkStatus network;
    private EditText phoneText;
    private EditText nickname;
    private EditText passwordText;
    private EditText identifyCode;

    /**
     * Holds the latest isNetConnected result. Each request path refreshes it instead of relying on
     * the value from onCreate.
     */
    private Boolean is_network_connect;
    /**
     * Last text set by netState. Requests go ahead only when it equals exactly the "网络连接正常"
     * literal, so any other text blocks them.
     */
    private String now_network_status = "网络连接正常";

    private checkTools checktools;
    private Dialog dialog;

    private OKHttpManager okHttpManager;

    /**
     * Server addresses come from string resources in onCreate. The worker runnables read them
     * later, after a tap.
     */
    private String create_register_code_url;
    private String register_url;
    private String check_num_exist_url;

    /**
     * Message codes for the Handler. SEND_IDENTIFY_CODE carries both send-code failures and every
     * countdown tick.
     */
    private static final int SEND_IDENTIFY_CODE = 1;
    private static final int DO_REGISTER_EVENT = 2;

    /**
     * Marks the answer to the is-this-number-registered lookup handled in the EXIST_OF_REGISTER
     * case.
     */
    public static final int EXIST_OF_REGISTER = 3; // 是否存在

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        TextView iv_nav_right  = (TextView) toolbar.findViewById(R.id.iv_nav_right);



        toolbar_title.setText(getResources().getString(R.string.app_name));
        iv_nav_right.setText("登录");

        // 一开始 检测是否有网络
        is_network_connect = networkStatus.isNetConnected(this);
        // This only warns. The screen stays usable, and each request checks the connection again
        // before it starts.
        if(!is_network_connect){
            Toast.makeText(RegisterActivity.this, "当前无网络连接", Toast.LENGTH_SHORT).show();
        }
        // Joins the shared listener list so netState receives changes. onDestroy removes the
        // activity again so the list does not keep a finished screen.
        networkStatus.ehList.add(this);
        okHttpManager = OKHttpManager.getInstance();

        create_register_code_url = getString(R.string.create_register_code_url);
        register_url  = getString(R.string.register_url);
        check_num_exist_url = getString(R.string.check_num_exist_url);

        //初始化 界面组件
       nickname = (EditText) findViewById(R.id.nickname);
       phoneText = (EditText) findViewById(R.id.phoneText);
       passwordText = (EditText) findViewById(R.id.passwordText);
       identifyCode = (EditText) findViewById(R.id.identifyCode);
        timerLeftText = (TextView) findViewById(R.id.timerLeft);
        timerLeftText.setText("");
       IdentifyButton = (Button) findViewById(R.id.getIdentify);
       registerEvent = (Button) findViewById(R.id.registerEvent);

        // With focus and text present, the hint is cleared. On losing focus, the number is checked
        // and a toast reports a valid number, an empty field (which also restores the hint) or a
        // wrong format.
        phoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                String phoneTextString = phoneText.getText().toString();
                if(b){
                    // 修改提示

                    if(!"".equals(phoneTextString.trim())){

                        phoneText.setHint("");
                    }
                }else {
                   // 如果失去焦点，则需要检测输入的是不是个手机号
                    if(checkTools.checkPhoneNumber(phoneTextString)){
                        Toast.makeText(RegisterActivity.this,"手机号格式正确",Toast.LENGTH_SHORT).show();
                    }else{
                        if("".equals(phoneTextString.trim())){
                            phoneText.setHint("手机号(大陆)");
                            Toast.makeText(RegisterActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(RegisterActivity.this,"手机号格式不对",Toast.LENGTH_SHORT).show();
                        }
                    }

                }

            }
        });

       passwordText = (EditText) findViewById(R.id.passwordText);
        // Password focus only manages the hint. The length rule is checked later, in
        // registerEvent.
        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean ifFocus) {
             String passwordTextString = passwordText.getText().toString();
             if(ifFocus){
                 // 修改提示

                 if(!"".equals(passwordTextString.trim())){

                     passwordText.setHint("");
                 }
             }else {
                 // 如果失去焦点且密码为空，则恢复提示
                 if("".equals(passwordTextString.trim())){
                     passwordText.setHint("设置密码");
                 }

             }
            }
        });
    }

    /**
     *  获取验证码
     * @param view
     */
    public void get_verify_register(View view){
        // The button is disabled at once and re-enabled on every early exit, or by the
        // EXIST_OF_REGISTER result.
        if(CommonUtils.isNotFastDoubleClick()){
            IdentifyButton.setEnabled(false);
            // The last callback state and a fresh check must both say the network is up. If either
            // fails, the else branch runs.
            is_network_connect = networkStatus.isNetConnected(RegisterActivity.this);
            if("网络连接正常".equals(now_network_status) && is_network_connect){
                String phoneTextString = phoneText.getText().toString();
                // The empty test runs first, so checkPhoneNumber is only reached with some text.
                if(!"".equals(phoneTextString) && checkTools.checkPhoneNumber(phoneTextString)){
                    // The lookup runs off the main thread. Its answer comes back as
                    // EXIST_OF_REGISTER, which also re-enables the button.
                    new Thread(test_exist_number).start();
                }else {
                    Toast.makeText(RegisterActivity.this,"请输入正确的手机号",Toast.LENGTH_LONG).show();
                    IdentifyButton.setEnabled(true);
                }
            }else{
                Toast.makeText(RegisterActivity.this,"当前无网络连接,请稍后再试", Toast.LENGTH_SHORT).show();
                IdentifyButton.setEnabled(true);
            }

        }

    }

    /**
     * Runs on a worker thread. It sends the number under the key "name" and forwards only
     * data.exists, as a string, for the handler to compare with "1" and "0". A JSONException from
     * a missing field becomes status false, which the handler shows as an unknown-error toast.
     */
    Runnable test_exist_number = new Runnable() {
        @Override
        public void run() {

            String phoneTextString = phoneText.getText().toString();
            HashMap<String,String> test_num_exist_data = new HashMap<>();
            test_num_exist_data.put("name",phoneTextString);
            // 1. 先判断该号码是否注册过了
            JSONObject num_exist_data = okHttpManager.post(check_num_exist_url,test_num_exist_data);
            Message msg = new Message();
            msg.what = EXIST_OF_REGISTER;
            Bundle data = new Bundle();

            try {
             String exists = num_exist_data.getJSONObject("data").getString("exists");
             data.putBoolean("status",true);
             data.putString("exists",exists);
             msg.setData(data);
             handler.sendMessage(msg);
            }catch (JSONException json){
             data.putBoolean("status",false);
             msg.setData(data);
             handler.sendMessage(msg);
             json.printStackTrace();
            }


        }
    };

    /**
     *  发送验证码
     */

    Runnable send_register_code = new Runnable() {
        @Override
        public void run() {
            // Sends the number, typecode "100" and the platform constant to
            // create_register_code_url. The server's result code is read from e.code.
            String phoneTextString = phoneText.getText().toString();
            HashMap<String,String> registerData = new HashMap<>();
            registerData.put("mobile",phoneTextString);
            registerData.put("typecode","100");
            registerData.put("platform", Constant.PLATFORM);
            JSONObject registerResult = okHttpManager.post(create_register_code_url,registerData);
            Message msg = new Message();
            Bundle data = new Bundle();
            msg.what = SEND_IDENTIFY_CODE;
            try {
               int code = registerResult.getJSONObject("e").getInt("code");
               data.putBoolean("status",true);
               data.putInt("codeNum",code);
                msg.setData(data);
                // A successful send posts nothing: the countdown is the timer's ticks alone.
                if (code != 0) {
                    handler.sendMessage(msg);
                }
           }catch (JSONException json){
               // A response with no e.code counts as a failed send. The handler then resets the
               // countdown and re-enables the button.
               data.putBoolean("status",false);
               msg.setData(data);
               handler.sendMessage(msg);
               json.printStackTrace();
           }
        }
    };

    /**
     * Created with the no-argument constructor as a field initializer while the activity is built
     * on the main thread. It is therefore tied to the main looper and handles the messages below
     * one at a time on the UI thread.
     */
    Handler handler = new Handler(){
     @Override
     public void handleMessage(Message msg) {
         super.handleMessage(msg);
         Bundle data = msg.getData();
         switch (msg.what){
             // 发送验证码的结果,以及倒计时的每一秒
             case SEND_IDENTIFY_CODE:

                 // False means the send response could not be parsed. In that branch, buttonReset
                 // can rely on timer and task being set: EXIST_OF_REGISTER assigns both in the
                 // same handler call that starts the send thread, before this message can be
                 // handled.
                 if(data.getBoolean("status")){
                     int codeNum = data.getInt("codeNum");


                     // Code 0 comes only from each timer tick (send_register_code posts no
                     // success), so the countdown advances by one second per tick.
                     switch (codeNum){
                         case 0 :
                             // 发送验证码成功,再通过timer任务控制验证码发送的时间间隔
                             num_now = i;

                             // Trace: on the first tick num_now is 60 and i becomes 59, so the
                             // text reads "60 秒后可重新发送". The 60th tick shows 1 with i at 0. The
                             // 61st tick takes i to -1 and resets, so a full run lasts about 60.5
                             // seconds including the 500 ms delay.
                             i --;
                                 if(i >= 0){
                                     // Set again on every tick, which disables the button that
                                     // EXIST_OF_REGISTER enabled just before the timer started.
                                     IdentifyButton.setText("已发送验证码");
                                     IdentifyButton.setEnabled(false);
                                     String showTimerString = num_now+" "+"秒后可重新发送";
                                     SpannableString spShowDate1 = new SpannableString(showTimerString);
                                     // Colours characters 0 to 2. For 10 to 60 that is both
                                     // digits; for 9 down to 1 it is the digit plus the following
                                     // space.
                                     spShowDate1.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7508")), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                     timerLeftText.setText(spShowDate1);
                                 }else {
                                     // Reached when i is -1. buttonReset cancels the timer and
                                     // puts i back to 60 for the next run.
                                     buttonReset();
                                     timerLeftText.setText("");
                                 }
                                 break;

                         // Nonzero server codes only raise a toast. The countdown timer started
                         // with the request keeps running in these cases.
                         case 2019:
                             Toast.makeText(RegisterActivity.this,"不是一个有效的手机号码",Toast.LENGTH_SHORT).show();
                             break;

                         case 53001:
                             Toast.makeText(RegisterActivity.this,"验证码在发送后的60秒后可重新发送," +
                                     "请稍后再试",Toast.LENGTH_SHORT).show();
                             break;

                         case 53002:
                             Toast.makeText(RegisterActivity.this,"由于运营商限制" +
                                     "，每个手机号每日最多可获取5次验证码",Toast.LENGTH_SHORT).show();
                             break;

                         default:
                             Toast.makeText(RegisterActivity.this,"其他验证码错误," +
                                     "请检查网络情况," +
                                     "以及登录次数",Toast.LENGTH_SHORT).show();
                                 break;

                     }
                 }else {
//                    如果接口请求失败,则需要重新获取
                     buttonReset();
                     Toast.makeText(RegisterActivity.this,"验证码发送失败,请稍后再试",Toast.LENGTH_SHORT).show();
                 }
                 break;

             case DO_REGISTER_EVENT:
                 // Closes the progress dialog that registerEvent created. Only RegisterThread
                 // sends this message, and registerEvent starts it after the dialog exists.
                 dialog.dismiss();
                 if(data.getBoolean("status")){
                // 注册成功,跳转到下一个页面
                   int is_have_order = data.getInt("is_have_order");
                   if (is_have_order == 0){ // 如果还没订单，则跳到填写需求,有订单就直接显示首页
                       Toast.makeText(RegisterActivity.this,"您已成功注册,请设置旅行信息",Toast.LENGTH_SHORT).show();
                       Intent intent = new Intent(RegisterActivity.this,SetTravelMessageActivity.class);
                       intent.putExtra("is_fresh_user",1);
                       startActivity(intent);
                       finish();
                       RegisterActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                   }else { // 有订单的直接显示首页
                       Intent intent = new Intent(RegisterActivity.this,FrameActivity.class);
                       startActivity(intent);
                       finish();
                       RegisterActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                   }

                 }else{
                 // 注册失败,给出相应的提示
                     if( task != null && timer != null ) {
                         buttonReset();
                     }
                     // Holds the server's e.code, or 99999, which RegisterThread sets when parsing
                     // fails.
                     switch (data.getInt("codeNum")){

                         // 此用户已经注册
                            case 50104:
                             // The number is read when the dialog is built and captured as final,
                             // so the login screen receives it in the phoneNum extra.
                             final String phoneTextString = phoneText.getText().toString();
                                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                // The negative button has no listener, so it only closes the
                                // dialog and leaves the user here to change the number.
                                builder.setTitle("手机号"+phoneTextString+"已经注册").setPositiveButton("直接登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
                                        intent.putExtra("phoneNum", phoneTextString);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("修改手机号注册",null).create().show();
                                Toast.makeText(RegisterActivity.this,"该用户已存在，请直接登录",Toast.LENGTH_SHORT).show();
                             break;

                            case 53003:
                            case 53004:
                            Toast.makeText(RegisterActivity.this,"验证码有误或者已过期",Toast.LENGTH_SHORT).show();
                             break;

                            // 请求或解析失败
                            case 99999:
                                Toast.makeText(RegisterActivity.this,"网络请求失败",Toast.LENGTH_SHORT).show();
                             break;
                            default:
                             Toast.makeText(RegisterActivity.this,"手机号或验证码有误",Toast.LENGTH_SHORT).show();
                             break;

                        }
                 }
                 break;

             case EXIST_OF_REGISTER:
                 // Re-enabled for every lookup outcome. If a countdown starts, its first tick 500
                 // ms later disables the button again.
                 IdentifyButton.setEnabled(true);
                 if(data.getBoolean("status")){
                 // 如果请求成功
                     if("1".equals(data.getString("exists"))){
                      // 如果注册过了


                         final String phoneTextString = phoneText.getText().toString();
                         AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                         builder.setTitle("手机号"+phoneTextString+"已经注册").setPositiveButton("直接登录", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
                                 intent.putExtra("phoneNum", phoneTextString);
                                 startActivity(intent);
                             }
                         }).setNegativeButton("修改手机号注册",null).create().show();
                         Toast.makeText(RegisterActivity.this,"该用户已存在，请直接登录",Toast.LENGTH_SHORT).show();

                     }else if("0".equals(data.getString("exists"))){
                     // 如果没注册,发送验证码并开始倒计时
                         new Thread(send_register_code).start();
                         // A second tap before the first tick would otherwise leave the earlier
                         // timer ticking too.
                         if (timer != null) {
                             timer.cancel();
                         }
                         timer = new Timer();
                         // Each tick posts SEND_IDENTIFY_CODE with status true and codeNum 0,
                         // which is exactly what the handler's case 0 uses to advance the
                         // countdown.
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
                         // First tick after 500 ms, then one every second. Timer runs the task on
                         // its own thread, which is why the task only posts a message instead of
                         // touching views.
                         timer.schedule(task,500,1000);

                     }


                 }else {

                     if(!data.getBoolean("status")){
                         Toast.makeText(RegisterActivity.this,"未知错误",Toast.LENGTH_SHORT).show();
                     }

                 }
                 break;
         }

     }
 };

    /**
     * Reads the four fields on the worker thread and sends them with the platform constant. The
     * nickname field goes out as login_name.
     */
    Runnable RegisterThread = new Runnable() {
        @Override
        public void run() {
            String phoneTextString = phoneText.getText().toString();
            String passwordTextString = passwordText.getText().toString();
            String verify_code = identifyCode.getText().toString();
            String nickNameString = nickname.getText().toString();
            HashMap<String,String> registerData = new HashMap<>();
            registerData.put("mobile",phoneTextString);
            registerData.put("password",passwordTextString);
            registerData.put("verify_code",verify_code);
            registerData.put("platform", Constant.PLATFORM);
            registerData.put("login_name",nickNameString);
            try {
                // A JSONException anywhere in this block is reported as codeNum 99999, even a
                // missing field after a 0 code.
                JSONObject response = okHttpManager.post(register_url,registerData);

                Message msg = new Message();
                Bundle data = new Bundle();

                JSONObject resultStatusJson = response.getJSONObject("e");
                int resultStatus = resultStatusJson.getInt("code");
                // An e.code of 0 is the only value treated as success. Any other code is passed to
                // the handler unchanged.
                if(resultStatus == 0){
                    // 如果注册成功，则保存到本地
                    data.putBoolean("status",true);
                    JSONObject registerDetail = response.getJSONObject("data");
                    String userName = registerDetail.getString("username");
                    String passWord = registerDetail.getString("easemob_password");
                    data.putString("user_id",registerDetail.getString("user_id"));
                    data.putString("username",userName);
                    data.putString("app_token",registerDetail.getString("app_token"));
                    data.putString("ticket",registerDetail.getString("ticket"));
                    data.putString("login_name",registerDetail.getString("login_name"));
                    data.putString("name",registerDetail.getString("name"));
                    data.putString("mobile",registerDetail.getString("mobile"));
                    data.putString("email",registerDetail.getString("email"));
                    data.putInt("is_have_order",registerDetail.getInt("is_have_order"));
                    data.putString("easemob_password",passWord);
                    // 保存用户信息及token、ticket

                    PreferenceManager pm = PreferenceManager.getInstance();
                    pm.setString("user_id",registerDetail.getString("user_id"));
                    pm.setString("app_token",registerDetail.getString("app_token"));
                    pm.setString("app_ticket",registerDetail.getString("ticket"));
                    pm.setString("userinfo",registerDetail.toString());

                    // The returned username and easemob_password become the current credentials.
                    // The account login is then called with them on this worker thread, before the
                    // result message is posted.
                    pm.setCurrentUserName(userName);
                    pm.setCurrentUserPwd(passWord);


                    // 登录环信的服务器
                    Account.getInstance().loginEasemob(userName,passWord);

                }else{
                    data.putBoolean("status",false);
                    data.putInt("codeNum",resultStatus);
                }
                // Sent for both success and server-side failure. The failure case also carries
                // codeNum.
                msg.what = DO_REGISTER_EVENT;
                msg.setData(data);
                handler.sendMessage(msg);
            }catch (JSONException json){
                Message msg = new Message();
                Bundle data = new Bundle();
                msg.what = DO_REGISTER_EVENT;
                data.putBoolean("status",false);
                data.putInt("codeNum",99999);
                msg.setData(data);
                handler.sendMessage(msg);
                json.printStackTrace();
            }

        }
    };


    /**
     *  注册事件
     * @param view
     */


    public void registerEvent(View view){
        // Counted on every tap, before the double-click filter.
        MobclickAgent.onEvent(this,"Kper_Reg_Finish_Click");
        if(CommonUtils.isNotFastDoubleClick()){
            // Same two-part network check as get_verify_register: both the callback text and a
            // fresh check must pass.
            is_network_connect = networkStatus.isNetConnected(RegisterActivity.this);
            if("网络连接正常".equals(now_network_status) && is_network_connect){
                String phoneTextString = phoneText.getText().toString();
                String passwordTextString = passwordText.getText().toString();
                String verify_code = identifyCode.getText().toString();
                String nickNameString = nickname.getText().toString();

            // Checks run in this order and stop at the first failure: phone empty, password empty,
            // password length, code empty, name empty, phone format, numeric code. Only the first
            // failing field is reported.
            if ( "".equals(phoneTextString.trim())){
                Toast.makeText(RegisterActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
                return;
            }

            if("".equals(passwordTextString.trim())){
                Toast.makeText(RegisterActivity.this,"请输入密码",Toast.LENGTH_SHORT).show();
                return;
            }else {
                // 密码长度要在6-12之间
                if(!checkTools.checkPassword(passwordTextString.trim())){
                    Toast.makeText(RegisterActivity.this,"密码长度应该6-12位",Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if("".equals(verify_code.trim())){
                Toast.makeText(RegisterActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                return;
            }

            if("".equals(nickNameString.trim())){
                Toast.makeText(RegisterActivity.this,"请输入姓名",Toast.LENGTH_SHORT).show();
                return;
            }

                if(!checkTools.checkPhoneNumber(phoneTextString.trim())){
                    Toast.makeText(RegisterActivity.this,"手机号格式错误",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!checkTools.isNumeric(verify_code.trim())){
                    Toast.makeText(RegisterActivity.this,"验证码必须为纯数字",Toast.LENGTH_SHORT).show();
                    return;
                }

            // 调用注册服务
             dialog = new Dialog(RegisterActivity.this);
            dialog.show("提示信息","正在验证，请稍后...",false);
            // RegisterThread reads the fields again itself rather than receiving the values
            // checked here.
            new Thread(RegisterThread).start();
            }else{
                Toast.makeText(RegisterActivity.this,"当前无网络连接,请稍后再试",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 验证码 按钮重置
     */
    public  void buttonReset(){
        // Needs timer and task to exist. The handler calls this only after a countdown has been
        // set up, or after checking both for null in the register-failure path.
        timer.cancel();
        task.cancel();
        i = 60 ;
        IdentifyButton.setText("获取验证码");
        IdentifyButton.setEnabled(true);
        timerLeftText.setText("");
    }

    /**
     * Activity only gets touches that no child view consumed, so this hides the keyboard on taps
     * outside the inputs and still passes the event to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 点击空白处时隐藏软键盘（若已显示）
        if(event.getAction() == MotionEvent.ACTION_DOWN)  {
            // getCurrentFocus can return null when nothing has focus, and a focused view may have
            // no window token. Either case skips hiding.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

            }

        }
        return super.onTouchEvent(event);
    }

    /**
     * Closes this screen. The timer and the listener are released in onDestroy.
     */
    public void skipBackView(View view){
        finish();
    }

    /**
     * Opens LoginActivity and finishes this screen, so going back from login does not return here.
     */
    public void showRightView(View view){
        Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
        finish();
    }

    /**
     * Only NET_NO and unmatched states change the text away from the normal literal. The text is
     * only compared by the two request paths and never displayed.
     */
    @Override
    public void netState(networkStatus.NetState netCode) {
        // 随时随地监听网络变化
        switch (netCode){
            case NET_NO:
                now_network_status = "没有网络连接";
                break;
            case NET_2G:
                now_network_status = "网络连接正常";
                break;
            case NET_3G:
                now_network_status = "网络连接正常";
                break;
            case NET_4G:
                now_network_status = "网络连接正常";
                break;
            case NET_WIFI:
                now_network_status = "网络连接正常";
                break;
            case NET_UNKNOWN:
                now_network_status = "网络连接正常";
                break;
            default:
                now_network_status = "不知道什么情况~~";
                break;
        }
    }
    /**
     * Page and session analytics, paired with the calls in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("register_start");
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("register_pause");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops ticks from posting to the handler after the screen is gone.
        // Removing the listener pairs with the add in onCreate.
        super.onDestroy();
        networkStatus.ehList.remove(this);
        if (timer != null) {
            timer.cancel();
        }
    }
}
