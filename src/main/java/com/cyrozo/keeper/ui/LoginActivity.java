/*
 * Runs the account login screen: it checks that the account is a phone number or email and that a
 * password is present, then posts the credentials on a worker thread. The Runnable fills a Bundle
 * from the JSON reply and hands it to the main-thread Handler, which signs into the chat account
 * and opens the next screen. Network state comes from the networkStatus listener list, joined in
 * initLogin and left in onDestroy, plus a live check made on each login tap.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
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
import com.cyrozo.keeper.tools.Displaymetrics;
import com.cyrozo.keeper.tools.checkTools;
import com.cyrozo.keeper.tools.networkStatus;
import com.cyrozo.keeper.utils.CommonUtils;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements  networkStatus.NetEventHandle {
	/**
	 * loginAction compares this text with the exact string that netState writes for a working
	 * connection, so the two literals must stay identical or login is refused.
	 */
	private String now_network_status = "网络连接正常";//当前状态
	private boolean is_network_connect = true;//是否连接
	private EditText emailText;
	private Button loginButton;
	private EditText passwordText;
	private checkTools checktools;
	private Dialog dialog;
	private String login_url;//接口地址
	/**
	 * These two fields are set on the UI thread in loginAction before the worker starts, and
	 * loginCommit reads them from that worker; they hold the live Editable objects, not copies.
	 */
	private Editable userNameText;
	private Editable passWordText;
	private HashMap<Integer , String> createErrorMsg;
	private OKHttpManager okHttpManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		is_network_connect = networkStatus.isNetConnected(this);
		if(!is_network_connect){
			Toast.makeText(this, "当前无网络连接", Toast.LENGTH_SHORT).show();
		}
		//initialize  顶部
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		TextView iv_nav_right = (TextView) toolbar.findViewById(R.id.iv_nav_right);
		toolbar_title.setText(getResources().getString(R.string.app_name));
		iv_nav_right.setText("注册");
		//initialize login
		initLogin();
	}

	private void initLogin() {
		dialog = new Dialog(this);
		View lineView = findViewById(R.id.line1);
		Displaymetrics displaymetrics = Displaymetrics.getInstance();
		// The divider is half the screen width less 50dp; for example, a 1080px-wide screen where
		// 50dp is 150px gives 540 - 150 = 390px.
		lineView.getLayoutParams().width = displaymetrics.getScreenWidth(getWindowManager())/2 - Displaymetrics.dp2px(this ,50);
		initErrorMsg();
		//添加网络监听
		networkStatus.ehList.add(this);
		login_url = getString(R.string.login_url);
		okHttpManager = OKHttpManager.getInstance();
		emailText = (EditText) findViewById(R.id.emailText);
		final Intent intent = getIntent();
		// Another screen can pass the account as the phoneNum extra so the field starts filled in.
		if(intent.getStringExtra("phoneNum") != null){
			String phoneNum = intent.getStringExtra("phoneNum");
			emailText.setText(phoneNum);
		}
		checktools = new checkTools();
		loginButton = (Button) findViewById(R.id.LoginButton);
		emailText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view,boolean hasFocus){
				String emailTextString = emailText.getText().toString();
				if(hasFocus)
				{
					if( !"".equals(emailTextString.trim()) ) {
						emailText.setHint("");
					}
				}
				else{
					// On focus loss the account must pass the phone or email check. A blank field
					// restores the hint, other bad input shows a format toast, and only valid
					// input enables the button; nothing here disables it again.
					if( !checktools.checkPhoneNumber(emailTextString) && !checktools.isEmailValid(emailTextString)) {

						if("".equals(emailTextString.trim())) {
							emailText.setHint("发现旅行账号(邮箱/手机号)");
							Toast.makeText(LoginActivity.this,"请输入邮箱或手机号",Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(LoginActivity.this,"邮箱或手机号格式不对",Toast.LENGTH_SHORT).show();
						}
						return;
					}
					loginButton.setEnabled(true);
				}
			}
		});
		passwordText = (EditText) findViewById(R.id.passwordText);
		passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view,boolean ifFocus){
				String passwordTextString = passwordText.getText().toString();
				if(ifFocus) {
					if (!"".equals(passwordTextString.trim())) {
						passwordText.setHint("");
					}
				}else{
					// The hint is put back only when the field is left blank; a typed password
					// keeps the hint cleared.
					if("".equals(passwordTextString.trim())){
						passwordText.setHint("密码");
					}
				}
			}
		});
	}

	/*
* 初始化错误信息
* */
	private void initErrorMsg() {
		createErrorMsg = new HashMap<Integer,String>();
		createErrorMsg.put(50105,"用户不存在");
		createErrorMsg.put(50106,"密码错误");
		createErrorMsg.put(1,"与环信登录密码不存在有关");
		createErrorMsg.put(99999,"网络请求失败");
		createErrorMsg.put(null," 网络错误");
	}

	/*
	*网络监听接口
	*参数1  监听结果
	 */
	@Override
	public void netState(networkStatus.NetState netCode) {
		// Only NET_NO blocks login; NET_UNKNOWN counts as connected, and any other state sets a
		// third text that also fails the check in loginAction.
		switch (netCode){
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
				break;
		}
	}

	/**
	 * 登录按钮点击
	 * @param view
	 * @throws IOException
	 */
	public void loginAction(View view) throws IOException {
		MobclickAgent.onEvent(this, "Kper_Login_Account_Click");
		// Taps in quick succession are dropped, so a second request cannot start while the first
		// is in flight.
		if(CommonUtils.isNotFastDoubleClick()) {
			is_network_connect = networkStatus.isNetConnected(this);
			// Both the last listener result and a fresh connectivity check must agree that the
			// network is up.
			if ("网络连接正常".equals(now_network_status) && is_network_connect) {
				userNameText = emailText.getText();
				passWordText = passwordText.getText();
				if("".equals(userNameText.toString().trim()) || "".equals(passWordText.toString().trim())){
					Toast.makeText(this,"请输入用户账号以及密码",Toast.LENGTH_SHORT).show();
					return;
				}

				// This is the same phone-or-email rule as the focus listener, checked again in
				// case the button was enabled and the text changed afterwards.
				if(checktools.checkPhoneNumber(userNameText.toString()) || checktools.isEmailValid(userNameText.toString())){
					dialog.show("提示信息","正在验证，请稍后...",false);
					//提交登录请求
					new Thread(loginCommit).start();
				}else{
					Toast.makeText(this,"用户账号格式不对",Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "当前无网络连接,请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	*提交登录信息
	 */
	Runnable loginCommit = new Runnable() {
		@Override
		public void run() {
			// The request sends the typed account as name, the password, and the fixed platform
			// constant.
			HashMap<String , String> userInfo = new HashMap<>();
			userInfo.put("name",userNameText.toString());
			userInfo.put("password",passWordText.toString());
			userInfo.put("platform", Constant.PLATFORM);
			JSONObject responseInfo;
			try {
				responseInfo = okHttpManager.post(login_url , userInfo);
				Message msg = new Message();
				Bundle b = new Bundle();
				// A non-zero e.code is passed on as codeNum. Zero means success, and every listed
				// data field must then exist, because a missing one throws JSONException and turns
				// the result into code 99999.
				int resultStatus = responseInfo.getJSONObject("e").getInt("code");
				if(resultStatus != 0){
					b.putBoolean("status",false);
					b.putInt("codeNum",resultStatus);
				}else{
					b.putBoolean("status",true);
					JSONObject data = responseInfo.getJSONObject("data");
					b.putString("user_id", data.getString("user_id"));
					b.putString("username", data.getString("username"));
					b.putString("app_token", data.getString("app_token"));
					b.putString("ticket", data.getString("ticket"));
					b.putString("login_name", data.getString("login_name"));
					b.putString("name", data.getString("name"));
					b.putString("mobile", data.getString("mobile"));
					b.putString("email", data.getString("email"));
					b.putInt("is_have_order", data.getInt("is_have_order"));
					b.putString("easemob_password", data.getString("easemob_password"));
					// Tokens and the raw user JSON are saved only after all Bundle fields were
					// read, so a reply missing a field saves nothing.
					PreferenceManager preferenceManager = PreferenceManager.getInstance();
					preferenceManager.setString("user_id",data.getString("user_id"));
					preferenceManager.setString("app_token",data.getString("app_token"));
					preferenceManager.setString("app_ticket",data.getString("ticket"));
					preferenceManager.setString("userinfo",data.toString());
				}
				msg.setData(b);
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("status", false);
				bundle.putInt("codeNum", 99999);
				msg.setData(bundle);
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};
	/**
	 * 接收返回信息
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);

			// The progress dialog opened in loginAction is closed before either outcome is shown.
			if(dialog!=null){
				dialog.dismiss();
			}

			Bundle b = msg.getData();
			if(b.getBoolean("status")){
				String userName = b.getString("username");
				// The chat login uses the username and easemob_password from the reply, not the
				// typed credentials, and both are stored as the current user first.
				String passWord = b.getString("easemob_password");

				PreferenceManager preferenceManager = PreferenceManager.getInstance();
				preferenceManager.setCurrentUserName(userName);
				preferenceManager.setCurrentUserPwd(passWord);
				Account.getInstance().loginEasemob(userName, passWord);
				int is_have_order = b.getInt("is_have_order");
				// is_have_order of 0 sends the user to fill in travel details, flagged with
				// is_fresh_user = 1; any other value opens the main frame. Both paths finish this
				// screen.
				if(is_have_order == 0){
					Toast.makeText(LoginActivity.this,"请完善旅行信息",Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(LoginActivity.this,SetTravelMessageActivity.class);
					intent.putExtra("is_fresh_user",1);
					LoginActivity.this.startActivity(intent);
					LoginActivity.this.finish();
					LoginActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				} else {
					Toast.makeText(LoginActivity.this, "您已登录成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(LoginActivity.this,FrameActivity.class);
					LoginActivity.this.startActivity(intent);
					LoginActivity.this.finish();
					LoginActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
			else {
				//弹出提示信息
				if (b.getInt("codeNum") > 0 && createErrorMsg.get(b.getInt("codeNum")) != null) {
					Log.d("codeNum",String.valueOf(b.getInt("codeNum")));
					Log.d("errorMsg",createErrorMsg.toString());
					Toast.makeText(LoginActivity.this, createErrorMsg.get(b.getInt("codeNum")), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * 触摸隐藏输入
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 隐藏键盘
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The activity only receives touches that no child view consumed, so tapping empty
			// space hides the keyboard of the focused field.
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = ((InputMethodManager) this
						.getSystemService(INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	/**
	 *点击关闭按钮
	 */
	public void skipBackView(View view) {
		finish();
	}

	/**
	 * Opening registration finishes this screen, so going back from registration does not return
	 * here.
	 */
	public void showRightView(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}

	public void forgetPass(View view){
		MobclickAgent.onEvent(this, "Kper_Login_Forget_Passwort_Click");
		Intent intent = new Intent(this,Forgetpass1Activity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/**
	 * Switching to phone login uses no transition animation and replaces this screen.
	 */
	public void changePhoneLogin(View view){
		MobclickAgent.onEvent(this, "Kper_Register_Click");
		Intent intent = new Intent(this,PhoneloginActivity.class);
		startActivity(intent);
		overridePendingTransition(0,0);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("login_start"); //统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("login_pause");    // onPageEnd 在 MobclickAgent.onPause 之前调用
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the listener list here stops netState from being called on a destroyed activity.
		networkStatus.ehList.remove(this);
	}
}
