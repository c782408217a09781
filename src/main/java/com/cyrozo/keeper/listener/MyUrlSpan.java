/*
 * Clickable text span that opens its URL in WebviewActivity through the context it was built with.
 */
package com.cyrozo.keeper.listener;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.cyrozo.keeper.ui.WebviewActivity;

public class MyUrlSpan extends ClickableSpan {
	
	private Context context;
	private String url;

	public MyUrlSpan(Context context, String url) {
		super();
		this.context = context;
		this.url = url;
	}

	@Override
	public void onClick(View widget) {
		Log.d("miller", "my url span click before " + url);
        // Unlike MainListener, no NEW_TASK flag is set here, so the context must be one that can
        // start an activity without it, such as an Activity.
        Intent intent = new Intent(context, WebviewActivity.class);
		intent.putExtra("url", url);
		Log.d("miller", "my url span click " + url);
		context.startActivity(intent);
	}
}
