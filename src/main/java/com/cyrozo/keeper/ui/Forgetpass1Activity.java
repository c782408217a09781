/*
 * Runs a forgot-password screen that accepts either a phone number or an email address and resets
 * the password through the server. A text watcher classifies the input into is_commit and shows
 * the code and new-password fields only for a phone number. For a phone, get_verify_forgetpass
 * starts an existence check; its reply, handled in handler, starts the SMS request and a Timer
 * whose ticks drive a 60-second countdown in the same handler. The save button, showRightView,
 * starts the phone or email worker by is_commit, and every worker reports back through handler,
 * which owns all view updates.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.tools.Dialog;
import com.cyrozo.keeper.tools.checkTools;
import com.cyrozo.keeper.tools.networkStatus;
import com.cyrozo.keeper.utils.CommonUtils;
import com.cyrozo.keeper.utils.OKHttpManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Forgetpass1Activity extends AppCompatActivity implements networkStatus.NetEventHandle{

	private Dialog dialog;
	private networkStatus network;
	/**
	 * Message kinds for handler. Workers and the timer set one as msg.what, and handler switches
	 * on it.
	 */
	private static final int SEND_IDENTIFY_CODE = 1;
	private static final int DO_FORGET_PASSWORD = 2;
	private static final int IS_SENDING_EMAIL = 3;
	private static final int CHECK_IS_EXIST = 4;
	/**
	 * 0 means the input is neither format, 1 a valid phone number and 2 a valid email. It decides
	 * which worker showRightView starts.
	 */
	private int is_commit = 0;
	private TimerTask task = null;
	private Timer timer = null;
	/**
	 * Seconds left in the resend countdown. Each tick decrements it, and buttonReset restores it
	 * to 60.
	 */
	private int i = 60;
	/**
	 * Value shown on the current tick, taken from i before the decrement.
	 */
	private int num_now = 0;
	private TextView timerLeftText;
	private Boolean is_network_connect;
	/**
	 * Compared against this same literal before any request; netState rewrites it.
	 */
	private String now_network_status = "网络连接正常";
	private OKHttpManager okHttpManager;
	private checkTools checktools;

	private String forgetpass_code_url;

	private String forgetpass_phone_commit_url;
	private String forgetpass_email_commit_url;
	private String check_num_exist_url;
	private String hostIp;
	private EditText forgetphoneText;
	private EditText passwordText;
	private EditText identifyText;
	private TextView getIdentify;
	private TextView identifyView;
	private TextView passwordView;
	private TextView text1;
	private TextView showphone;

	/**
	 * Last input seen by the watcher or the focus listener. IS_SENDING_EMAIL passes it on as the
	 * email, not the worker's local variable of the same name.
	 */
	private String phoneTextString;

	/**
	 * Phone number captured when the code was requested, shown beside "验证短信已发送至" during the
	 * countdown.
	 */
	private String finalTextString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpass1);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		TextView iv_nav_right = (TextView) toolbar.findViewById(R.id.iv_nav_right);
		toolbar_title.setText("忘记密码");
		iv_nav_right.setText("保存");
		// Only warns at start; each request checks the connection again before sending.
		is_network_connect = networkStatus.isNetConnected(Forgetpass1Activity.this);
		if (!is_network_connect){
			Toast.makeText(Forgetpass1Activity.this,"当前无网络连接",Toast.LENGTH_SHORT).show();
		}
		okHttpManager = OKHttpManager.getInstance();

		// Registers for netState callbacks, which keep now_network_status current. onDestroy
		// removes the registration.
		networkStatus.ehList.add(Forgetpass1Activity.this);

		network = new networkStatus();

		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		hostIp = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

		// Endpoints come from string resources, so they can change without touching this class.
		forgetpass_code_url = getString(R.string.create_phone_code_url);

		forgetpass_phone_commit_url = getString(R.string.forgetpass_phone_commit_url);

		forgetpass_email_commit_url = getString(R.string.forgetpass_email_commit_url);

		check_num_exist_url = getString(R.string.check_num_exist_url);

		forgetphoneText = (EditText) findViewById(R.id.forgetphoneText);

		passwordText = (EditText) findViewById(R.id.passwordText);

		identifyText = (EditText) findViewById(R.id.identifyText);
		getIdentify = (TextView)findViewById(R.id.getIdentify);
		identifyView = (TextView)findViewById(R.id.identifyView);
		passwordView = (TextView)findViewById(R.id.passwordView);
		text1 = (TextView)findViewById(R.id.text1);
		// Labels start empty and are filled only while a countdown runs.
		text1.setText("");
		showphone = (TextView)findViewById(R.id.showphone);
		showphone.setText("");

		timerLeftText = (TextView)findViewById(R.id.timerLeft);
		timerLeftText.setText("");

		forgetphoneText.addTextChangedListener(new TextWatcher() {

			// Runs on every edit, so the fields appear or hide as soon as the text becomes a valid
			// phone number or email.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				phoneTextString = forgetphoneText.getText().toString();
				if ("".equals(phoneTextString.trim())){
					Toast.makeText(Forgetpass1Activity.this,"请输入邮箱或手机号",Toast.LENGTH_SHORT).show();
				}else if (checktools.checkPhoneNumber(phoneTextString)){
					identifyView.setVisibility(View.VISIBLE);
					identifyText.setVisibility(View.VISIBLE);
					getIdentify.setVisibility(View.VISIBLE);
					passwordView.setVisibility(View.VISIBLE);
					passwordText.setVisibility(View.VISIBLE);
					text1.setVisibility(View.VISIBLE);
					showphone.setVisibility(View.VISIBLE);
					timerLeftText.setVisibility(View.VISIBLE);
					Toast.makeText(Forgetpass1Activity.this,"手机号格式正确",Toast.LENGTH_SHORT).show();
					is_commit = 1;
				}else if (checktools.isEmailValid(phoneTextString)){
					forgetphoneText.setEnabled(true);
					identifyView.setVisibility(View.GONE);
					identifyText.setVisibility(View.GONE);
					getIdentify.setVisibility(View.GONE);
					passwordView.setVisibility(View.GONE);
					passwordText.setVisibility(View.GONE);
					text1.setVisibility(View.GONE);
					showphone.setVisibility(View.GONE);
					timerLeftText.setVisibility(View.GONE);
					Toast.makeText(Forgetpass1Activity.this,"邮箱格式正确",Toast.LENGTH_SHORT).show();
					is_commit = 2;
				}else {
					is_commit = 0;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// On losing focus, invalid non-empty text sets is_commit back to 0, so save cannot send
		// it. Valid text leaves the watcher's choice unchanged.
		forgetphoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				phoneTextString = forgetphoneText.getText().toString();
				if (!hasFocus){
					if ("".equals(phoneTextString.trim())){
						Toast.makeText(Forgetpass1Activity.this,"请输入邮箱或手机号",Toast.LENGTH_SHORT).show();
					}else if (checktools.checkPhoneNumber(phoneTextString) || checktools.isEmailValid(phoneTextString)){

					}else {
						Toast.makeText(Forgetpass1Activity.this,"邮箱或手机号格式不对",Toast.LENGTH_SHORT).show();
						is_commit = 0;
					}
				}
			}
		});


	}

	public void get_verify_forgetpass(View view){
		if (CommonUtils.isNotFastDoubleClick()) {
			is_network_connect = networkStatus.isNetConnected(Forgetpass1Activity.this);
			// Both the callback-driven status string and a fresh connectivity check must agree
			// that the network is up.
			if ("网络连接正常".equals(now_network_status) && is_network_connect) {
				finalTextString = forgetphoneText.getText().toString();
				// Only a phone number can receive a code. Email input is refused here with a
				// prompt.
				if (!"".equals(finalTextString) && checktools.checkPhoneNumber(finalTextString)) {
					// Stays disabled until the CHECK_IS_EXIST reply, which re-enables it, so one
					// tap sends one check.
					getIdentify.setEnabled(false);
					new Thread(test_exist_number).start();
				} else {
					Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "当前无网络连接,请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Worker that asks the server whether the typed phone number has an account. The reply's
	 * data.exists string goes to handler as CHECK_IS_EXIST, and an unreadable reply is sent with
	 * status false.
	 */
	Runnable test_exist_number = new Runnable() {
		@Override
		public void run() {
			String phoneTextString = forgetphoneText.getText().toString();
			HashMap<String,String> test_num_exist_data = new HashMap<>();
			test_num_exist_data.put("name",phoneTextString);
			JSONObject numExistData = okHttpManager.post(check_num_exist_url,test_num_exist_data);
			Log.d("numExistData",numExistData.toString());
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.what = CHECK_IS_EXIST;
			try{
				Log.d("numExistData",numExistData.toString());
				// Read as a string; handler acts only on "0" and "1".
				String exists = numExistData.getJSONObject("data").getString("exists");
				Log.d("exists",exists);
				data.putBoolean("status",true);
				data.putString("exists",exists);
				msg.setData(data);
				Log.d("tag",data.toString());
				handler.sendMessage(msg);
			}catch (JSONException e){
				data.putBoolean("status",false);
				msg.setData(data);
				Log.d("tag",data.toString());
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Worker that asks the server to send the SMS code. Handler hears from it only on a nonzero
	 * e.code or an unreadable reply.
	 */
	Runnable send_phone_login_code = new Runnable() {

		@Override
		public void run() {
			// 这是工人线程，用于操作网络或者数据库等
			String phoneTextString = forgetphoneText.getText().toString();
			HashMap<String, String> phoneLoginData = new HashMap<>();
			phoneLoginData.put("mobile",phoneTextString);
			// Fixed request fields sent with every code request, along with the platform constant.
			phoneLoginData.put("typecode","104");
			phoneLoginData.put("platform", Constant.PLATFORM);
			JSONObject registerResult = okHttpManager.post(forgetpass_code_url,phoneLoginData);

			Log.d("tag", registerResult.toString());

			Message msg = new Message();
			Bundle data = new Bundle();
			msg.what = SEND_IDENTIFY_CODE;//标识消息的标识
			try {
				//取出返回json 代是否成功
				int code = registerResult.getJSONObject("e").getInt("code");
				data.putBoolean("status",true);
				data.putInt("codeNum",code);
				msg.setData(data);
				Log.d("tag",data.toString());
				// A successful send posts nothing: the countdown is the timer's ticks alone.
				if (code != 0) {
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				data.putBoolean("status",false);
				msg.setData(data);
				Log.d("tag",data.toString());
				handler.sendMessage(msg);
				e.printStackTrace();
			}

		}
	};

	/**
	 * Created with the activity on the main thread, so handleMessage runs there. Workers and the
	 * timer post to it so they can reach views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 通过消息，来决定做什么
			Bundle data = msg.getData();

			switch (msg.what){
				// Reply to the phone reset. Success opens the login screen; failure stops any
				// running countdown and picks a message from codeNum.
				case DO_FORGET_PASSWORD:
					dialog.dismiss();
					if (data.getBoolean("status")){
						Toast.makeText(Forgetpass1Activity.this,"您已重设密码,请用新密码登录",Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Forgetpass1Activity.this, LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
					}else {
						// The countdown is stopped only if one has been started, since buttonReset
						// cancels both timer and task.
						if (task != null && timer != null){
							buttonReset();
						}

						// 53003 and 53004 are grouped as a wrong or expired code, and 50104 as an
						// unknown phone number. Any other code, or none from an unreadable reply,
						// falls through to the generic message.
						if (data.getInt("codeNum") == 53004 || data.getInt("codeNum") == 53003){
							Toast.makeText(Forgetpass1Activity.this,"验证码有误或者已过期",Toast.LENGTH_SHORT).show();
						}else if (data.getInt("codeNum") == 50104){
							Toast.makeText(Forgetpass1Activity.this,"手机号不存在",Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(Forgetpass1Activity.this,"手机号,新密码为空或有误",Toast.LENGTH_SHORT).show();
						}
					}
					break;

				case SEND_IDENTIFY_CODE:
					if (data.getBoolean("status")){
						// A nonzero code means the send failed, so the timer started in
						// CHECK_IS_EXIST is stopped before the reason is shown.
						if (data.getInt("codeNum") != 0){
							buttonReset();
						}
						switch (data.getInt("codeNum")){
							// Only the timer ticks arrive here (send_phone_login_code posts no
							// success), so this branch advances the countdown once per second.
							case 0:
								forgetphoneText.getText().toString();
								text1.setText("验证短信已发送至");
								showphone.setText(finalTextString + ",");

								// Worked example: starting from i = 60, ticks show 60, 59, … 1.
								// The 61st tick sees i = -1 and resets. With the first tick at 500
								// ms and one each second, the reset comes about 60.5 s after
								// scheduling.
								num_now = i;
								i--;

								if (i >= 0) {
									getIdentify.setText("已发送验证码");
									getIdentify.setEnabled(false);
									String showTimerString = num_now + "秒后可重新发送";
									timerLeftText.setText(showTimerString);
								}else {
									buttonReset();
									timerLeftText.setText("");
									text1.setText("");
									showphone.setText("");
								}
								break;
							// Server codes that refuse a send are mapped to specific messages;
							// others use the default message.
							case 53002:
								Toast.makeText(Forgetpass1Activity.this,"由于运营商限制，每个手机号每日最多可获取5次验证码",Toast.LENGTH_SHORT).show();
								break;
							case 53001:
								Toast.makeText(Forgetpass1Activity.this,"验证码在发送后的60秒后可重新发送,请稍后再试",Toast.LENGTH_SHORT).show();
								break;
							default:
								Toast.makeText(Forgetpass1Activity.this,"其他验证码错误,请检查网络情况,以及登录次数",Toast.LENGTH_SHORT).show();
								break;
						}
					}else {
						// An unreadable reply from send_phone_login_code also stops the countdown
						// and allows a retry.
						buttonReset();
						Toast.makeText(Forgetpass1Activity.this, "验证码发送失败,请稍后再试", Toast.LENGTH_SHORT).show();
					}
					break;

				// Reply to the email reset. Success opens the next screen with the address;
				// failure maps codeNum to a message.
				case IS_SENDING_EMAIL:
					dialog.dismiss();
					if (data.getBoolean("status")){
						Toast.makeText(Forgetpass1Activity.this,"邮件已发送",Toast.LENGTH_SHORT).show();
						Intent forgetpass2_yes_intent = new Intent(Forgetpass1Activity.this,Forgetpass2_yesActivity.class);
						Bundle forgetpass2_yes_bundle = new Bundle();
						// The address goes in a Bundle stored under the extra key "bundle", which
						// the next screen must read the same way.
						forgetpass2_yes_bundle.putString("email",phoneTextString);
						forgetpass2_yes_intent.putExtra("bundle",forgetpass2_yes_bundle);
						startActivity(forgetpass2_yes_intent);
						overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
					}else {
						// A failure with no codeNum reads as 0, so an unreadable reply falls to
						// "未知错误".
						if (data.getInt("codeNum") == 4300){
							Toast.makeText(Forgetpass1Activity.this,"邮箱不存在",Toast.LENGTH_SHORT).show();
						}else if (data.getInt("codeNum") == 1){
							Toast.makeText(Forgetpass1Activity.this,"操作失败,请重新再试",Toast.LENGTH_SHORT).show();
						}else if (data.getInt("codeNum") == 1001){
							Toast.makeText(Forgetpass1Activity.this,"appticket不能为空",Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(Forgetpass1Activity.this,"未知错误",Toast.LENGTH_SHORT).show();
						}
					}
					break;

				case CHECK_IS_EXIST:
					// Undoes the disable from get_verify_forgetpass whatever the answer.
					getIdentify.setEnabled(true);
					if (data.getBoolean("status")){
						// "0" means no account, so no code is sent. Values other than "0" and "1"
						// do nothing.
						if ("0".equals(data.getString("exists"))){
							Toast.makeText(Forgetpass1Activity.this,"不存在该用户,请注册",Toast.LENGTH_SHORT).show();
						}else if ("1".equals(data.getString("exists"))){
							new Thread(send_phone_login_code).start();
							// TimerTask runs on the Timer's own thread, so each tick posts a
							// SEND_IDENTIFY_CODE message with codeNum 0 instead of touching views.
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
							// First tick after 500 ms, then one per second.
							timer.schedule(task, 500, 1000);
						}
					}else {
						if (!data.getBoolean("status")){
							Toast.makeText(Forgetpass1Activity.this,"未知错误",Toast.LENGTH_SHORT).show();
						}
					}
					break;
			}
		}
	};

	/**
	 * Stops the countdown and restores the idle state: button text and enabled state, empty
	 * labels, and i back to 60 so the next countdown starts full.
	 */
	public void buttonReset(){
		timer.cancel();
		task.cancel();
		i = 60;
		getIdentify.setText("获取验证码");
		getIdentify.setEnabled(true);
		text1.setText("");
		showphone.setText("");
		timerLeftText.setText("");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity, outside any view that consumes it, hides the soft
		// keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = ((InputMethodManager) this
						.getSystemService(INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Closes the screen with the reverse of the slide used when moving forward.
	 */
	public void skipBackView(View v) {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * Save button handler. It needs the same network checks as get_verify_forgetpass, then shows a
	 * blocking dialog that the matching handler case dismisses.
	 */
	public void showRightView(View v){
		if (CommonUtils.isNotFastDoubleClick()) {
			is_network_connect = networkStatus.isNetConnected(Forgetpass1Activity.this);
			if ("网络连接正常".equals(now_network_status) && is_network_connect){
				if (is_commit == 1){
					dialog = new Dialog(Forgetpass1Activity.this);
					dialog.show("提示信息","正在验证，请稍后...", false);
					new Thread(forgetPassPhoneThread).start();
				}else if (is_commit == 2){
					dialog = new Dialog(Forgetpass1Activity.this);
					dialog.show("提示信息","正在验证，请稍后...", false);
					new Thread(forgetPassEmailThread).start();
				}else {
					Toast.makeText(Forgetpass1Activity.this,"请填写用户信息",Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(Forgetpass1Activity.this,"当前无网络连接,请稍后再试",Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Worker for the phone reset. It sends the number, code and new password, then reports e.code
	 * to handler as DO_FORGET_PASSWORD: status true for code 0, otherwise the code in codeNum.
	 */
	Runnable forgetPassPhoneThread = new Runnable() {
		@Override
		public void run() {
			String phoneTextString = forgetphoneText.getText().toString();

			String verify_code = identifyText.getText().toString();

			String password = passwordText.getText().toString();

			HashMap<String,String> forgetPassData = new HashMap<>();
			forgetPassData.put("name", phoneTextString);
			forgetPassData.put("verify_code", verify_code);
			forgetPassData.put("password", password);


			try {
				JSONObject response = okHttpManager.post(forgetpass_phone_commit_url, forgetPassData);
				Log.d("tag", forgetpass_phone_commit_url);
				Log.d("tag", response.toString());

				Message msg = new Message();
				Bundle data = new Bundle();
				// A reply missing e or code throws here and is reported as status false with no
				// codeNum.
				JSONObject resultStatusJson = response.getJSONObject("e");
				int resultStatus = resultStatusJson.getInt("code");
				Log.d("tag", resultStatusJson.toString());
				if (resultStatus == 0) {
					data.putBoolean("status", true);
				} else {
					data.putBoolean("status", false);
					data.putInt("codeNum", resultStatus);
				}
				msg.what = DO_FORGET_PASSWORD;//标识消息的标识
				msg.setData(data);
				Log.d("tag", data.toString());
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putBoolean("status", false);
				msg.what = DO_FORGET_PASSWORD;
				msg.setData(data);
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Worker for the email reset. It sends only the address and reports e.code to handler as
	 * IS_SENDING_EMAIL, using the same status and codeNum convention as the phone worker.
	 */
	Runnable forgetPassEmailThread = new Runnable() {
		@Override
		public void run() {
			String phoneTextString = forgetphoneText.getText().toString();

			HashMap<String,String> forgetPassEmailData = new HashMap<>();
			forgetPassEmailData.put("name", phoneTextString);

			try {
				JSONObject response = okHttpManager.post(forgetpass_email_commit_url, forgetPassEmailData);
				Log.d("tag", response.toString());

				Message msg = new Message();
				Bundle data = new Bundle();
				JSONObject resultStatusJson = response.getJSONObject("e");
				int resultStatus = resultStatusJson.getInt("code");
				Log.d("tag", resultStatusJson.toString());
				if (resultStatus == 0) {
					data.putBoolean("status", true);
				} else {
					data.putBoolean("status", false);
					data.putInt("codeNum", resultStatus);
				}
				msg.what = IS_SENDING_EMAIL;//标识消息的标识
				msg.setData(data);
				Log.d("tag", data.toString());
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putBoolean("status", false);
				msg.what = IS_SENDING_EMAIL;
				msg.setData(data);
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Called through the ehList registration. NET_NO and any unlisted state change the string, and
	 * requests are refused until a later state sets it back.
	 */
	@Override
	public void netState(networkStatus.NetState netCode) {
		switch (netCode) {
			case NET_UNKNOWN:
				now_network_status = "网络连接正常";
				break;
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
			default:
				now_network_status = "不知道什么情况~~";
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so netState is no longer called on this destroyed activity.
		networkStatus.ehList.remove(this);
		// Stops pending ticks so they no longer post to handler once the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
	}
}
