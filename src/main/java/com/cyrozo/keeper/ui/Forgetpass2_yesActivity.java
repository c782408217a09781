/*
 * Shows the follow-up screen of the forgot-password flow. The toolbar gets a fixed title and an
 * empty right-hand label, and text1 shows the email passed in by the starting activity.
 */
package com.cyrozo.keeper.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cyrozo.keeper.R;

public class Forgetpass2_yesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpass2_yes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        TextView iv_nav_right = (TextView)toolbar.findViewById(R.id.iv_nav_right);

        toolbar_title.setText("忘记密码");
        iv_nav_right.setText("");


        Intent intent = getIntent();
        // The starting intent must carry a Bundle extra named "bundle" with an "email" string in
        // it.
        Bundle   bundle = intent.getBundleExtra("bundle");
        String  email = bundle.getString("email");

        TextView text1 = (TextView)findViewById(R.id.text1);
        text1.setText("请到: " + email);
    }
    //返回上一个界面
    public void skipBackView(View view) {
        // Closes this screen and returns to whichever activity is below it.
        this.finish();
    }

    public void showRightView(View view) {
    }
}
