/*
 * Lets the user view and save the current trip: a destination picked from a radio list plus
 * arrival and return dates. onCreate starts a background GET for the saved trip. Its reply reaches
 * the handler as message 3, which starts a POST for the destination list. That reply comes back as
 * message 1, which builds the radio buttons and fills the date pickers. Either save button
 * validates the dates and posts the trip on a worker thread. The reply comes back as message 2 and
 * is routed by is_redirect, so is_redirect must be set before the commit thread starts. Worker
 * threads only read and write shared fields, and every UI change happens in the handler.
 */
package com.cyrozo.keeper.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.tools.DatePicker;
import com.cyrozo.keeper.tools.Dialog;
import com.cyrozo.keeper.tools.networkStatus;
import com.cyrozo.keeper.utils.CommonUtils;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTravelMessageActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
	private Drawable checked,unchecked;
	private RadioGroup radioGroup;
	/**
	 * Number of radio buttons added by addRadioButtons; onCheckedChanged restyles only this many
	 * children.
	 */
	private int count_destination;
	private DatePicker arrive_picker,leave_picker;
	private String confirm_travel_message_url;
	/**
	 * Key and display name of the selected destination, sent by commit_travel_message; set by
	 * addRadioButtons for the preselected entry and by onCheckedChanged afterwards.
	 */
	private String chooseDestination_name, chooseDestination_id;
	/**
	 * Destination list as key to name pairs; the radio buttons are in the same order as its keys.
	 */
	private JSONObject dataObject;
	private String destination_url;
	/**
	 * Trip loaded from the server (or defaults for a new trip); now_id is empty when there is no
	 * saved trip, which turns the commit into a create instead of an update.
	 */
	private String now_id,now_dest_id,now_dest_name,now_arrival_date;
	private String now_return_date = null;


	private Intent intent;
	private Dialog dialog;
	private Toast mToast;
	private String commit_travel_message_url;
	private String set_flight_message_url;
	/**
	 * Selects what happens after a save: 1 returns to the main frame, 2 opens the flight page; set
	 * by the button handlers just before the commit thread starts.
	 */
	private int is_redirect = 0;
	private PreferenceManager pm = PreferenceManager.getInstance();
	/**
	 * yyyy-MM-dd strings built from the pickers just before each commit.
	 */
	private String arrival_date,return_date;
	private OKHttpManager okHttpManager;
	private Boolean is_network_connect = true;
	/**
	 * False only when launched with is_fresh_user == 1; then both the toolbar back button and the
	 * hardware back key do nothing.
	 */
	private Boolean is_can_back = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_set_travel_message);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		TextView iv_nav_right = (TextView) toolbar.findViewById(R.id.iv_nav_right);
		toolbar_title.setText("我的行程");
		iv_nav_right.setText("");
		intent = getIntent();
		if (intent != null) {
			// A missing extra reads as 10, so only an explicit 1 marks the new-user flow.
			int is_fresh_user = intent.getIntExtra("is_fresh_user", 10);
			if (is_fresh_user == 1) {
				is_can_back = false;
			}
		}else {
			is_can_back = true;
		}

		dialog = new Dialog(SetTravelMessageActivity.this);
		// The dialog stays up until a handler branch dismisses it after the loads finish or fail.
		dialog.show("提示信息", "正在加载旅行信息，请稍后...",false);

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);

		confirm_travel_message_url = getString(R.string.confirm_travel_message_url);
		destination_url = getString(R.string.destination_url);
		commit_travel_message_url = getString(R.string.commit_travel_message_url);
		set_flight_message_url = getString(R.string.set_flight_message_url);
		okHttpManager = OKHttpManager.getInstance();
		is_network_connect  = networkStatus.isNetConnected(SetTravelMessageActivity.this);
		if (! is_network_connect) {
			Toast.makeText(SetTravelMessageActivity.this, "当前无网络连接",Toast.LENGTH_SHORT).show();
		}else {
			// Network calls run off the main thread; the result returns through handler as message
			// 3.
			new Thread(init_travel_message_url).start();
		}


		unchecked = getResources().getDrawable(R.drawable.check_unchecked);
		checked = getResources().getDrawable(R.drawable.check_checked);
		// setCompoundDrawables uses a drawable's bounds as given, so the bounds are set once here
		// to the intrinsic size.
		checked.setBounds(0,0,checked.getMinimumWidth(),checked.getMinimumHeight());
		unchecked.setBounds(0,0,unchecked.getMinimumWidth(),unchecked.getMinimumHeight());

		arrive_picker = (DatePicker) findViewById(R.id.arrive_date);
		leave_picker = (DatePicker) findViewById(R.id.leave_date);


	}

	/**
	 * Fetches the saved trip and reduces the reply to a codeNum: 0 with trip fields, 10000 when
	 * the call succeeded but there is no data object, 90000 for a non-zero server code, 99999 when
	 * the JSON lacks the expected fields.
	 */
	Runnable init_travel_message_url = new Runnable() {
		@Override
		public void run() {
			HashMap<String, String> trandata = new HashMap<>();
			JSONObject response = okHttpManager.get(confirm_travel_message_url, trandata);
			try {
				int code = response.getJSONObject("e").getInt("code");
				if (code == 0) {
					Message msg = new Message();
					Bundle data = new Bundle();
					// For the 10000 case no status flag is stored, but message 3 switches only on
					// codeNum.
					if (response.optJSONObject("data") == null) {
						data.putInt("codeNum",10000);
					}else {
						JSONObject data_code = response.getJSONObject("data");
						data.putBoolean("status", true);
						data.putString("now_id", data_code.getString("id"));
						data.putString("now_dest_id", data_code.getString("dest_id"));
						data.putString("now_dest_name", data_code.getString("dest_name"));
						data.putString("now_arrival_date", data_code.getString("arrival_date"));
						data.putString("now_return_date", data_code.getString("return_date"));
						data.putInt("codeNum", code);
					}
					msg.what = 3;
					msg.setData(data);
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putBoolean("status", false);
					data.putInt("codeNum", 90000);
					msg.what = 3;
					msg.setData(data);
					handler.sendMessage(msg);

				}
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putBoolean("status", false);
				data.putInt("codeNum", 99999);
				msg.setData(data);
				msg.what = 3;
				handler.sendMessage(msg);
			}
		}
	};
	/**
	 * Posts for the destination list and sends it back as a JSON string in message 1. The data
	 * object is read before the error code, so a reply without data is reported as 99999 even when
	 * its code is 0.
	 */
	Runnable show_destination = new Runnable() {
		@Override
		public void run() {
			HashMap<String, String> trandata = new HashMap<>();
			JSONObject response = okHttpManager.post(destination_url,trandata);
			Message msg = new Message();
			Bundle data = new Bundle();

			try {
				JSONObject dataJson = response.getJSONObject("data");
				int code = response.getJSONObject("e").getInt("code");
				data.putBoolean("status", true);
				data.putInt("codeNum", code);
				data.putString("dataString", dataJson.toString());
				msg.setData(data);
				msg.what = 1;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				data.putBoolean("status", false);
				data.putInt("codeNum",99999);
				msg.setData(data);
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	};
	/**
	 * Created on the main thread during activity construction, so every message is handled on the
	 * UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			if (msg.what == 1) {

				// 数据为jsonObject的处理
				if (data.getBoolean("status")&&data.getInt("codeNum") == 0) {
					String dataString = data.getString("dataString");
					try {
						// Relies on message 3 having set now_arrival_date and now_return_date
						// first; they come either from the server or from the 10000 defaults.
						dataObject = new JSONObject(dataString);
						addRadioButtons(dataObject);
						String[] temp1 = now_arrival_date.split("-");
						String[] temp2 = now_return_date.split("-");
						// With a four-digit year and a two-digit month, the text is yyyy, 3
						// spaces, dash, 4 spaces, MM, 4 spaces, dash, 4 spaces, dd. That puts the
						// dashes at index 7 and index 18, so the two spans below colour only the
						// separators.
						String show_date1 = temp1[0]+"   -    "+temp1[1]+"    -    "+temp1[2];
						SpannableString spShowDate1 = new SpannableString(show_date1);
						spShowDate1.setSpan(new ForegroundColorSpan(Color.WHITE),7, 8, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						spShowDate1.setSpan(new ForegroundColorSpan(Color.WHITE),18, 19, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						String show_date2 = temp2[0]+"   -    "+temp2[1]+"    -    "+temp2[2];
						SpannableString spShowDate2 = new SpannableString(show_date2);
						spShowDate2.setSpan(new ForegroundColorSpan(Color.WHITE),7, 8, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						spShowDate2.setSpan(new ForegroundColorSpan(Color.WHITE),18, 19, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
						arrive_picker.setText(spShowDate1);
						leave_picker.setText(spShowDate2);
						// Months are stored zero-based in the pickers, matching Calendar;
						// go_redirect passes getMonth() straight to GregorianCalendar.
						arrive_picker.setDate(Integer.parseInt(temp1[0]),Integer.parseInt(temp1[1])-1,Integer.parseInt(temp1[2]));
						leave_picker.setDate(Integer.parseInt(temp2[0]),Integer.parseInt(temp2[1])-1,Integer.parseInt(temp2[2]));
						dialog.dismiss();


					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				} else {
					dialog.dismiss();
					Toast.makeText(SetTravelMessageActivity.this, "加载目的地失败", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 2) {
				// 跳转页面
				if (is_redirect == 1) {
					if (data.getBoolean("status")&&data.getInt("codeNum") == 0) {
						PreferenceManager pm = PreferenceManager.getInstance();
						// Sets three preference flags to 1 before returning, one each for the
						// main, nation play and my screens.
						pm.setInt("main_refresh", 1);
						pm.setInt("nation_play_refresh", 1);
						pm.setInt("my_refresh", 1);
						finish();
						// 跳转回frameActivity
						Intent intent = new Intent(SetTravelMessageActivity.this, FrameActivity.class);
						//添加该标志, 它用于清除之前的页面(栈),达到了起到清缓存页面的作用
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else {
						Toast.makeText(SetTravelMessageActivity.this, "保存旅行信息失败", Toast.LENGTH_SHORT).show();
					}
				} else if (is_redirect == 2) {
					if (data.getBoolean("status")&&data.getInt("codeNum") == 0) {
						Intent intent = new Intent(SetTravelMessageActivity.this, WebviewActivity.class);
						intent.putExtra("url", set_flight_message_url);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else {
						Toast.makeText(SetTravelMessageActivity.this, "保存旅行信息失败", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(SetTravelMessageActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
				}
				// Runs for every save outcome, including the unknown-redirect case.
				dialog.dismiss();
			}
			else if (msg.what == 3){
				switch (data.getInt("codeNum")) {
					case 0: {
						now_id = data.getString("now_id");
						now_dest_id = data.getString("now_dest_id");
						now_dest_name = data.getString("now_dest_name");
						now_arrival_date = data.getString("now_arrival_date");
						now_return_date =  data.getString("now_return_date");
						// The destination list loads only after the trip is known, because
						// addRadioButtons compares each name with now_dest_name.
						new Thread(show_destination).start();
						break;
					}
					case 10000: {
						// Empty values make addRadioButtons preselect the first destination and
						// make the commit omit id.
						now_id = "";
						now_dest_id = "";
						now_dest_name = "";
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						now_arrival_date = sdf.format(new Date());
						// Tomorrow is found by adding 86,400,000 ms (24 × 60 × 60 × 1000) to the
						// current time.
						long tomorrow = Calendar.getInstance().getTimeInMillis() + 24 * 60 * 60 * 1000;
						now_return_date = sdf.format(tomorrow);
						new Thread(show_destination).start();
						break;
					}
					case 90000:
					case 99999:{
						Toast.makeText(SetTravelMessageActivity.this, "网络情况有问题,请稍后再试", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						break;
					}
					default:
						break;
				}
			}
		}
	};

	/**
	 * Sends the chosen destination and dates with the user id and ticket from preferences. Only
	 * the server's error code is kept, and it is returned as message 2.
	 */
	Runnable commit_travel_message = new Runnable() {
		@Override
		public void run() {
			HashMap<String, String> commitMessage = new HashMap<>();
			// id is sent only for an existing trip, so an empty now_id creates a new record on the
			// server.
			if (!"".equals(now_id)){
				commitMessage.put("id", now_id);
			}
			commitMessage.put("user_id", pm.getString("user_id"));
			commitMessage.put("dest_id", chooseDestination_id);
			commitMessage.put("dest_name", chooseDestination_name);
			commitMessage.put("return_date", return_date);
			commitMessage.put("arrival_date", arrival_date);
			commitMessage.put("current_travel", "1");
			commitMessage.put("app_ticket", pm.getString("app_ticket"));
			JSONObject response = okHttpManager.post(commit_travel_message_url, commitMessage);
			Message msg = new Message();
			Bundle data = new Bundle();
			try {
				int code = response.getJSONObject("e").getInt("code");
				data.putBoolean("status", true);
				data.putInt("codeNum",code);
				msg.setData(data);
				msg.what = 2;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				data.putBoolean("status", false);
				data.putInt("codeNum",99999);
				msg.setData(data);
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	};






	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == radioGroup) {
			// Walks every button, not just the old and new ones, so exactly the checked one gets
			// the highlight colour and check icon.
			for (int i = 0; i < count_destination; i++) {
				RadioButton button = (RadioButton) radioGroup.getChildAt(i);
				if (button.getId() == checkedId) {
					button.setTextColor(getResources().getColor(R.color.top_bar_normal_bg));
					button.setCompoundDrawables(null,null,checked,null);
				} else {
					button.setTextColor(getResources().getColor(R.color.white));
					button.setCompoundDrawables(null,null,unchecked,null);
				}
			}
			try {
				// The checked button's position in the group is the key index in dataObject:
				// the buttons are added in key order.
				chooseDestination_id =dataObject.names().get(group.indexOfChild(group.findViewById(checkedId))).toString();
				chooseDestination_name = dataObject.getString(chooseDestination_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	public void go_redirect(View view) {
		// The double-click guard keeps a fast second tap from starting a second commit thread.
		if (CommonUtils.isNotFastDoubleClick()) {
			is_network_connect  = networkStatus.isNetConnected(SetTravelMessageActivity.this);
			if (! is_network_connect) {
				Toast.makeText(SetTravelMessageActivity.this, "当前无网络连接",Toast.LENGTH_SHORT).show();
			}else {
				if (is_can_back){
					// The analytics label tells whether the user came from the user centre (back
					// allowed) or the new-user flow.
					MobclickAgent.onEvent(this, "Kper_Profile1_Enter_Click", "UserCenter");
				}else {
					MobclickAgent.onEvent(this, "Kper_Profile1_Enter_Click", "NewUser");
				}
				Calendar cal1 = new GregorianCalendar(arrive_picker.getYear(), arrive_picker.getMonth(), arrive_picker.getDay());
				arrival_date = (String) DateFormat.format("yyyy-MM-dd", cal1.getTime());
				Calendar cal2 = new GregorianCalendar(leave_picker.getYear(), leave_picker.getMonth(), leave_picker.getDay());
				return_date = (String) DateFormat.format("yyyy-MM-dd", cal2.getTime());
				is_redirect = 1;
				Calendar cal_now = Calendar.getInstance();
				// GregorianCalendar built from picker fields is at midnight. If today is day D,
				// the limit is the current clock time on day D-8. Midnight of D-7 passes, but
				// midnight of D-8 is earlier than the limit and is rejected. So the earliest
				// accepted arrival is seven days back.
				cal_now.add(Calendar.DAY_OF_MONTH, -8);
				if (cal1.getTimeInMillis() < cal_now.getTimeInMillis()) {//一周前作为一个分水岭
					Toast.makeText(SetTravelMessageActivity.this, "抵达时间不能小于当前时间前一周", Toast.LENGTH_SHORT).show();
				} else if (cal2.getTimeInMillis() <= cal1.getTimeInMillis()) {
					Toast.makeText(SetTravelMessageActivity.this, "离开时间必须晚于抵达时间", Toast.LENGTH_SHORT).show();
				} else {
					// A new dialog is created because the loading one was already dismissed; the
					// message 2 branch dismisses this one.
					dialog = new Dialog(SetTravelMessageActivity.this);
					dialog.show("提示信息", "正在保存信息，请稍后...", false);
					new Thread(commit_travel_message).start();
				}
			}
		}
	}

	public void goon_finish(View view) {
		if (CommonUtils.isNotFastDoubleClick()) {

			is_network_connect  = networkStatus.isNetConnected(SetTravelMessageActivity.this);
			// This unlabelled event is logged before the network check, so it counts taps even
			// when offline.
			MobclickAgent.onEvent(this, "Kper_Profile1_Moreinfo_Click");
			if (! is_network_connect) {
				Toast.makeText(SetTravelMessageActivity.this, "当前无网络连接",Toast.LENGTH_SHORT).show();
			}else {
				if (is_can_back){
					MobclickAgent.onEvent(this, "Kper_Profile1_Moreinfo_Click", "UserCenter");
				}else {
					MobclickAgent.onEvent(this, "Kper_Profile1_Moreinfo_Click", "NewUser");
				}
				Calendar cal1 = new GregorianCalendar(arrive_picker.getYear(), arrive_picker.getMonth(), arrive_picker.getDay());
				arrival_date = (String) DateFormat.format("yyyy-MM-dd", cal1.getTime());
				Calendar cal2 = new GregorianCalendar(leave_picker.getYear(), leave_picker.getMonth(), leave_picker.getDay());
				return_date = (String) DateFormat.format("yyyy-MM-dd", cal2.getTime());
				// Same validation and commit as go_redirect; only this value differs, sending the
				// user to the flight page afterwards.
				is_redirect = 2;
				Calendar cal_now = Calendar.getInstance();
				cal_now.add(Calendar.DAY_OF_MONTH, -8);
				if (cal1.getTimeInMillis() < cal_now.getTimeInMillis()) {
					Toast.makeText(SetTravelMessageActivity.this, "抵达时间不能小于当前时间前一周", Toast.LENGTH_SHORT).show();
				} else if (cal2.getTimeInMillis() <= cal1.getTimeInMillis()) {
					Toast.makeText(SetTravelMessageActivity.this, "离开时间必须晚于抵达时间", Toast.LENGTH_SHORT).show();
				} else {
					dialog = new Dialog(SetTravelMessageActivity.this);
					dialog.show("提示信息", "正在保存信息，请稍后...", false);
					new Thread(commit_travel_message).start();
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void addRadioButtons(JSONObject jsonObject) throws JSONException {
		LayoutInflater inflater = LayoutInflater.from(this);
		Iterator it = jsonObject.keys();

		int i = 0;
		while (it.hasNext()){
			String key  = (String) it.next();
			String value = jsonObject.getString(key);
			// Attaching to the group appends the inflated button, so getChildAt(i) finds it only
			// while the group started empty.
			inflater.inflate(R.layout.radio_button, radioGroup, true);
			final RadioButton button = (RadioButton) radioGroup.getChildAt(i);

			// With no saved destination, the first key of the list becomes the current one, so the
			// first button is preselected.
			if("".equals(now_dest_name)){
				now_dest_id  = jsonObject.names().get(0).toString();
				now_dest_name  = jsonObject.getString(now_dest_id);
			}
			if (now_dest_name.equals(value))
			{
				chooseDestination_name = now_dest_name;
				chooseDestination_id  = key ;
				button.setTextColor(getResources().getColor(R.color.top_bar_normal_bg));
				button.setCompoundDrawables(null,null,checked,null);
			}else {
				button.setTextColor(getResources().getColor(R.color.white));
				button.setCompoundDrawables(null,null,unchecked,null);
			}

			button.setText(value);
			i++;
			// Updated each pass, so it ends equal to the number of keys.
			count_destination = i;
		}

	}



	public void skipBackView(View view) {
		// Does nothing in the new-user flow, so the user must save to leave.
		if (is_can_back){
			finish();
		}
	}

	public void showRightView(View view){

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When is_can_back is true the key is passed on to the default handling, which closes
			// the screen. When it is false (new-user flow) the back key is consumed and nothing
			// happens.
			if (is_can_back) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		}
		// Keys other than back are reported as unhandled, without the default handling being
		// called.
		return false;
	}


}
