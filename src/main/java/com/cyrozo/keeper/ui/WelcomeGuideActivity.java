/*
 * Shows a welcome layout for 1.5 seconds and then sends the user onward. A first launch goes
 * straight to the guide screen. Otherwise a background thread checks the login and order state
 * over the network and posts the outcome to a main-thread handler, which opens the chosen screen.
 * Each route finishes this activity.
 */
package com.cyrozo.keeper.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.model.Account;
import com.cyrozo.keeper.utils.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeGuideActivity extends Activity {
	private static final int CHECK_LOGIN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_guide);
		new Thread(delay_task).start();
	}

	/**
	 * Created on the main thread, so handleMessage runs there. arg1 picks the screen: 2 for travel
	 * details, 1 for the main frame, anything else for the guide.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CHECK_LOGIN:
				Intent intent = null;
				if(msg.arg1==2)
				{
					intent = new Intent(getApplicationContext(), SetTravelMessageActivity.class);
				}
				else
				{
					if (msg.arg1==1)
					{
						// 已登录进入主界面
						intent = new Intent(getApplicationContext(), FrameActivity.class);
					}
					else
					{
						// 未登录进入引导页
						intent = new Intent(getApplicationContext(), GuideActivity.class);
					}
				}
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Starts a Timer from a throwaway thread; the TimerTask then runs do_task on the Timer's own
	 * thread, not the UI thread.
	 */
	Runnable delay_task = new Runnable(){
		@Override
		public void run() {
			Timer timer = new Timer();
			TimerTask task = new TimerTask(){
				public void run() {
					do_task();
					timer.cancel();// 唯一的任务已执行,结束计时线程
				}
			}; 
			timer.schedule(task, 1500);// 1.5秒后执行TimerTask
		}
	};
	
	/**
	 * Runs on the Timer thread. The first-launch branch starts the guide directly, while the other
	 * branch moves the network checks to yet another thread.
	 */
	public void do_task(){
		boolean not_first_open = PreferenceManager.getInstance().getBoolean(Constant.NOT_FIRST_OPEN);
		if(!not_first_open)
        {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            new Thread(is_first_login).start();
        }
	}

	Runnable is_first_login = new Runnable() {

		public void run() {
			boolean is_logined = Account.getInstance().isLogined(getResources().getString(R.string.is_login_url));
			// Starts true, so a user who is not logged in never gets arg1 2; only a logged-in user
			// without an order goes to travel details.
			boolean is_have_order = true;
			if (is_logined)
			{
				is_have_order = Account.getInstance().is_have_order(getResources().getString(R.string.confirm_travel_message_url));
			}
			Message msg = new Message();
			msg.what = CHECK_LOGIN;
			// Logged in without an order gives 2, logged in with an order gives 1, and not logged
			// in gives 0.
			if(!is_have_order)
			{
				msg.arg1 = 2;
			}
			else
				msg.arg1 = is_logined ? 1 : 0;
			handler.sendMessage(msg);

		}
	};
}
