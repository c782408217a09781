/*
 * Hosts the home screen with three bottom-bar tabs, each backed by a fragment. A tab switch hides
 * every fragment and then shows or adds the chosen one in a single transaction. The main tab's
 * MainFragment is created at start in main_container. The two web tabs are WebviewFragments
 * created on first selection in frame_container, each loading a string-resource url with the
 * stored user_id appended. The PreferenceManager integers "main_refresh", "nation_play_refresh"
 * and "my_refresh", when set to 1, make the next display rebuild the main fragment or reload a web
 * tab, and each flag is reset to 0 once used. The activity also runs location tracking for its
 * lifetime and needs two back presses within two seconds to exit.
 */
package com.cyrozo.keeper.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cyrozo.keeper.FxApplication;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.listener.LocationListener;
import com.cyrozo.keeper.tools.Dialog;
import com.cyrozo.keeper.utils.LocationService;
import com.cyrozo.keeper.utils.PermissionManager;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.umeng.analytics.MobclickAgent;

public class FrameActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Static, so it is shared by every FrameActivity instance. True means a first back press
     * happened less than two seconds ago.
     */
    private static boolean isExit = false;
    private RadioGroup group;
    private RadioButton mainKeeper;
    private RadioButton nationPlay;
    private RadioButton my;
    FragmentManager fragmentManager = null;
    MainFragment mainFragment;
    /**
     * Null until their tab is first chosen; hideFragments and the refresh methods skip them while
     * null.
     */
    WebviewFragment nationPlayFragment, myFragment;
    private LocationService locationService;
    private PermissionManager permissionManager;
    private Dialog dialog;


    /**
     * Holds the "nationPlay" intent extra; the value "1" opens the nation play tab right after
     * setup.
     */
    private String nationFlag;

    /**
     * Any message resets isExit. onKeyDown posts one 2000 ms after the first back press to close
     * the exit window.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments live in the fields below and get their url and context by setters, so
        // saved fragments are not restored: init builds the main fragment again, as at first start.
        super.onCreate(null);
        setContentView(R.layout.activity_frame);
        MobclickAgent.onEvent(this, "Kper_Homepage_view");

        // init runs before the nationPlay extra is read because onClickNationPlay needs the
        // fragmentManager and radio buttons that init sets up.
        init();

        if(getIntent() != null) {
            nationFlag = getIntent().getStringExtra("nationPlay");
            if ("1".equals(nationFlag)) {
                onClickNationPlay();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the my tab's refresh flag is checked here. The new intent's extras are not read, so
        // a "nationPlay" extra does nothing on a reused instance.
        refreshMy();
    }

    private void init(){
        // refreshMain runs before fragmentManager is set because it fetches the manager itself
        // when it acts. If main_refresh is 1 at start, it creates mainFragment, so the null test
        // below fails and no loading dialog is shown.
        refreshMain();
        Log.d("miller", "frame activity init");
        fragmentManager = getSupportFragmentManager();
        if(mainFragment == null) {

            mainFragment = new MainFragment();
            fragmentManager.beginTransaction().add(R.id.main_container, mainFragment).commit();
            // The loading dialog is handed to mainFragment; nothing in this class dismisses it.
            dialog = new Dialog(FrameActivity.this);
            dialog.show("提示信息", "正在加载数据，请稍后...", false);
            mainFragment.setDialog(dialog);
        }

        initRadioButton();
        initLocation();
    }

    public void initRadioButton() {
        LayoutInflater inflater = (LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout container = (FrameLayout)this.findViewById(R.id.frame_container);
        // The bottom bar is inflated into frame_container, the same container the web tabs are
        // added to. The radio buttons below can only be found after this inflate.
        inflater.inflate(R.layout.fragment_bottom_bar, container, true);

        group = (RadioGroup) this.findViewById(R.id.radio_group_bottom_bar);
        mainKeeper = (RadioButton) findViewById(R.id.radio_button_main_keeper);
        nationPlay = (RadioButton) findViewById(R.id.radio_button_nation_play);
        my = (RadioButton) findViewById(R.id.radio_button_my);

        group.setOnCheckedChangeListener(this);
    }

    /**
     * Switches to the nation play tab without checking its radio button, so onCheckedChanged does
     * not run. The icons are set directly, and the fragment is added, or refreshed and shown, as
     * in that handler.
     */
    public void onClickNationPlay() {

        setImage(R.id.radio_button_nation_play);

        PreferenceManager pm = PreferenceManager.getInstance();
        final String userId = pm.getString("user_id");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        if(nationPlayFragment == null) {
            String url = this.getResources().getString(R.string.nation_play_url) + "?user_id=" + userId;
            nationPlayFragment = new WebviewFragment();

            nationPlayFragment.setContext(getApplicationContext());
            nationPlayFragment.setUrl(url);
            transaction.add(R.id.frame_container, nationPlayFragment);
        }else{
            refreshNationPlay();
            transaction.show(nationPlayFragment);
        }
        transaction.commit();
    }

    /**
     * On the first visit to a web tab the fragment is added and the case breaks before the refresh
     * step. Later visits apply that tab's refresh flag and then show the existing fragment.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkId) {

        PreferenceManager pm = PreferenceManager.getInstance();
        final String userId = pm.getString("user_id");
        final Resources resources = this.getResources();
        setImage(checkId);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);

        switch(checkId) {
            case R.id.radio_button_main_keeper:
                MobclickAgent.onEvent(this, "Kper_Homepage_Click");
                // If main_refresh is 1, refreshMain commits its own transaction that replaces
                // mainFragment, so the show below acts on the new fragment.
                refreshMain();
                transaction.show(mainFragment);
                break;
            case R.id.radio_button_nation_play:
                MobclickAgent.onEvent(this, "Kper_ProductTab_Click");
                if(nationPlayFragment == null) {
                    String url = resources.getString(R.string.nation_play_url) + "?user_id=" + userId;
                    nationPlayFragment = new WebviewFragment();

                    nationPlayFragment.setContext(getApplicationContext());
                    nationPlayFragment.setUrl(url);
                    transaction.add(R.id.frame_container, nationPlayFragment);
                    break;
                }
                refreshNationPlay();
                transaction.show(nationPlayFragment);
                break;
            case R.id.radio_button_my:
                MobclickAgent.onEvent(this, "Kper_User_Center_Click");
                if(myFragment == null) {
                    String url = resources.getString(R.string.my_url) + "?user_id=" + userId;
                    myFragment = new WebviewFragment();

                    myFragment.setContext(getApplicationContext());
                    myFragment.setUrl(url);
                    transaction.add(R.id.frame_container, myFragment);
                    break;
                }
                refreshMy();
                transaction.show(myFragment);
                break;
        }
        transaction.commit();
    }

    /**
     * Back is always consumed and returns true. On the first press isExit becomes true, a toast
     * appears and a reset is posted for 2000 ms later. A second press before that reset calls
     * FxApplication exit. Other keys go to the superclass, but its result is dropped and false is
     * returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flg = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!isExit) {
                    isExit = true;
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessageDelayed(0, 2000);
                } else {
                    FxApplication.getInstance().exit();
                }
                flg = true;
                break;
            default:
                super.onKeyDown(keyCode, event);

        }
        return flg;
    }

    /**
     * Each case repaints all three buttons: the checked icon and selectedFontColor for the chosen
     * tab, the plain icon and fontColor for the other two. An id that matches no case leaves all
     * three unchanged.
     */
    private void setImage(int checkedId) {

        final Resources resources = this.getResources();
        switch(checkedId) {
            case R.id.radio_button_main_keeper:
                Drawable main_keeper_checked = resources.getDrawable(R.mipmap.main_keeper_checked);
                mainKeeper.setCompoundDrawablesWithIntrinsicBounds(null, main_keeper_checked, null, null);
                mainKeeper.setTextColor(resources.getColor(R.color.selectedFontColor));

                Drawable nation_play = resources.getDrawable(R.mipmap.nation_play);
                nationPlay.setCompoundDrawablesWithIntrinsicBounds(null, nation_play, null, null);
                nationPlay.setTextColor(resources.getColor(R.color.fontColor));

                Drawable my = resources.getDrawable(R.mipmap.my);
                this.my.setCompoundDrawablesWithIntrinsicBounds(null, my, null, null);
                this.my.setTextColor(resources.getColor(R.color.fontColor));


                break;
            case R.id.radio_button_nation_play:
                Drawable main_keeper = resources.getDrawable(R.mipmap.main_keeper);
                mainKeeper.setCompoundDrawablesWithIntrinsicBounds(null, main_keeper, null, null);
                mainKeeper.setTextColor(resources.getColor(R.color.fontColor));

                Drawable nation_play_checked = resources.getDrawable(R.mipmap.nation_play_checked);
                nationPlay.setCompoundDrawablesWithIntrinsicBounds(null, nation_play_checked, null, null);
                nationPlay.setTextColor(resources.getColor(R.color.selectedFontColor));


                Drawable my2 = resources.getDrawable(R.mipmap.my);
                this.my.setCompoundDrawablesWithIntrinsicBounds(null, my2, null, null);
                this.my.setTextColor(resources.getColor(R.color.fontColor));
                break;
            case R.id.radio_button_my:
                Drawable nation_play2 = resources.getDrawable(R.mipmap.nation_play);
                nationPlay.setCompoundDrawablesWithIntrinsicBounds(null, nation_play2, null, null);
                nationPlay.setTextColor(resources.getColor(R.color.fontColor));

                Drawable main_keeper2 = resources.getDrawable(R.mipmap.main_keeper);
                mainKeeper.setCompoundDrawablesWithIntrinsicBounds(null, main_keeper2, null, null);
                mainKeeper.setTextColor(resources.getColor(R.color.fontColor));


                Drawable my_checked = resources.getDrawable(R.mipmap.my_checked);
                this.my.setCompoundDrawablesWithIntrinsicBounds(null, my_checked, null, null);
                this.my.setTextColor(resources.getColor(R.color.selectedFontColor));
                break;
        }
    }

    /**
     * Only adds hide operations to the caller's transaction; the caller commits it.
     */
    private void hideFragments(FragmentTransaction transaction) {

        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }
        if(nationPlayFragment != null){
            transaction.hide(nationPlayFragment);
        }
        if(myFragment != null){
            transaction.hide(myFragment);
        }
    }

    /**
     * With main_refresh at 1, removes the current mainFragment, adds a new one whose cache is
     * cleared first, and resets the flag. commitAllowingStateLoss lets this commit go through even
     * after the activity state has been saved. Any other value does nothing.
     */
    private void refreshMain(){

        PreferenceManager pm = PreferenceManager.getInstance();
        int refreshFlag = pm.getInt("main_refresh");
        if(refreshFlag == 1){
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            hideFragments(transaction);
            if(mainFragment != null){
                Log.d("miller", "main fragment remove");
                transaction.remove(mainFragment);
            }

            mainFragment = new MainFragment();
            mainFragment.clearMainCache();
            transaction.add(R.id.main_container, mainFragment).commitAllowingStateLoss();

            pm.setInt("main_refresh", 0);
            Log.d("miller", "frame refresh main");
        }

    }

    /**
     * Reloads the web tab only when its flag is 1. The flag is cleared first, and it is cleared
     * even when the fragment is still null.
     */
    private void refreshNationPlay(){
        PreferenceManager pm = PreferenceManager.getInstance();
        int refreshFlag = pm.getInt("nation_play_refresh");
        if(refreshFlag == 1){
            pm.setInt("nation_play_refresh", 0);
            if(nationPlayFragment != null) nationPlayFragment.reload();
        }
    }

    /**
     * Same pattern as refreshNationPlay, using "my_refresh" and myFragment.
     */
    private void refreshMy(){
        PreferenceManager pm = PreferenceManager.getInstance();
        int refreshFlag = pm.getInt("my_refresh");
        if(refreshFlag == 1){
            pm.setInt("my_refresh", 0);
            if(myFragment != null) myFragment.reload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionManager is created in initLocation, which init calls from onCreate, so it
        // exists before any result arrives.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initLocation(){
        permissionManager = new PermissionManager(this);
        permissionManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        //定位监听
        LocationListener locationListener = new LocationListener(this);
        // The service gets the application context rather than this activity. It is started here
        // and stopped in onDestroy.
        locationService = new LocationService(FxApplication.applicationContext);
        locationService.registerListener(locationListener);
        locationService.start();
    }

    @Override
    protected void onDestroy() {
        locationService.stop();
        super.onDestroy();
    }
}
