/*
 * Runs the sign-in screens under Robolectric against canned server replies keyed by API name. It
 * covers welcome routing, the guide pages, password login, connectivity handling, SMS login,
 * registration and both forgotten-password paths. Each test types into fields and taps buttons,
 * then checks the toasts, the parameters the server received, the values saved in
 * PreferenceManager and the class of the next started activity. Refused input shows as a toast
 * with request(...) staying null. user builds the success reply shared by login, SMS login and
 * register, and its is_have_order picks FrameActivity or SetTravelMessageActivity.
 */
package com.cyrozo.keeper.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.ServerTestCase;
import com.cyrozo.keeper.tools.networkStatus;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in jobs, each from input typed on its screen against the server. */
public class SignInTest extends ServerTestCase {
    /**
     * Eleven digits starting with 1; the tests show a 10-digit number and one starting with 2
     * refused as phone numbers.
     */
    private static final String PHONE = "13800000000";

    /**
     * A success reply for one user. With isHaveOrder 0, login and register go to
     * SetTravelMessageActivity with is_fresh_user 1; with 1 they go to FrameActivity.
     * easemob_password becomes the saved chat password.
     */
    private static String user(int isHaveOrder) {
        return ok("{\"user_id\":\"7\",\"username\":\"" + PHONE + "\",\"app_token\":\"tok7\",\"ticket\":\"tic7\","
                + "\"login_name\":\"Li\",\"name\":\"Li\",\"mobile\":\"" + PHONE + "\",\"email\":\"\","
                + "\"is_have_order\":" + isHaveOrder + ",\"easemob_password\":\"chat7\"}");
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Replies are handled asynchronously, so toasts raised by them are polled for rather than read
     * at once.
     */
    private static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Builds a fresh WelcomeGuideActivity on each call, so the preferences and canned replies set
     * just before decide the route; the first activity it starts is the result.
     */
    private String welcomeRoute() {
        Activity welcome = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        return target(nextStarted(welcome));
    }

    @Test
    public void welcomeRoutesByFirstRunLoginAndTrip() {
        PreferenceManager pm = PreferenceManager.getInstance();
        assertEquals(GuideActivity.class.getName(), welcomeRoute());
        // On first run the welcome screen routes to the guide without asking the server.
        assertNull(request("is_login"));

        pm.setBoolean("NOT_FIRST_OPEN", true);
        pm.setString("user_id", "7");
        pm.setString("app_ticket", "tic7");
        answers.put("is_login", ok("{\"online\":1}"));
        answers.put("confirm_travel_message", ok("{\"id\":\"3\",\"dest_id\":\"1\"}"));
        // Online with a saved trip goes home, and the requests carry the saved user id and ticket.
        assertEquals(FrameActivity.class.getName(), welcomeRoute());
        assertEquals("7", param("is_login", "user_id"));
        assertEquals("tic7", param("confirm_travel_message", "app_ticket"));

        answers.put("confirm_travel_message", ok(null));
        // Still online but with no saved trip, the user is sent to set one.
        assertEquals(SetTravelMessageActivity.class.getName(), welcomeRoute());

        answers.put("is_login", ok("{\"online\":0}"));
        // Offline sends the user back to the guide, whatever the trip reply holds.
        assertEquals(GuideActivity.class.getName(), welcomeRoute());
    }

    @Test
    public void guidePagesDotsAndButtons() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        int[] dots = {R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4};
        for (int i = 0; i < 4; i++) {
            // The current page's dot is opaque and the other three sit at 0.2 alpha; page 2 lights
            // dot_3.
            assertEquals(i == 2 ? 1f : 0.2f, guide.findViewById(dots[i]).getAlpha(), 0.001f);
        }

        tap(guide, R.id.loginButton);
        // Leaving the guide by login records that the first run is over.
        assertTrue(PreferenceManager.getInstance().getBoolean("NOT_FIRST_OPEN"));
        // Login starts two activities, LoginActivity first and then WelcomeGuideActivity, and they
        // are read in that order.
        assertEquals(LoginActivity.class.getName(), target(nextStarted(guide)));
        assertEquals(WelcomeGuideActivity.class.getName(), target(nextStarted(guide)));
        tap(guide, R.id.registerButton);
        assertEquals(RegisterActivity.class.getName(), target(nextStarted(guide)));
    }

    @Test
    public void loginRefusesThenSignsInAndRoutesByOrder() {
        // Logged out first, so isLoggedIn below can only be true through this sign-in.
        EMChatManager.getInstance().logout(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.LoginButton);
        assertEquals("请输入用户账号以及密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.emailText, "1380000000");
        type(login, R.id.passwordText, "secret1");
        tap(login, R.id.LoginButton);
        // Ten digits fail the account format check before any request is made.
        assertEquals("用户账号格式不对", ShadowToast.getTextOfLatestToast());
        assertNull(request("login"));

        // A failure reply with code 50106 and its message, which the screen shows as the toast.
        answers.put("login", answer(50106, "密码错误", null));
        type(login, R.id.emailText, PHONE);
        tap(login, R.id.LoginButton);
        waitToast("密码错误");
        assertEquals(PHONE, param("login", "name"));
        assertEquals("secret1", param("login", "password"));
        // A failed login saves no ticket.
        assertEquals("", PreferenceManager.getInstance().getString("app_ticket"));

        // The password field still holds secret1 from before, so only the reply changes.
        answers.put("login", user(0));
        tap(login, R.id.LoginButton);
        Intent next = nextStarted(login);
        assertEquals(SetTravelMessageActivity.class.getName(), target(next));
        // is_have_order 0 sends is_fresh_user 1 to the trip screen.
        assertEquals(1, next.getIntExtra("is_fresh_user", 0));
        PreferenceManager pm = PreferenceManager.getInstance();
        assertEquals("7", pm.getString("user_id"));
        assertEquals("tok7", pm.getString("app_token"));
        assertEquals("tic7", pm.getString("app_ticket"));
        // The whole reply is kept as userinfo, including the chat password.
        assertTrue(pm.getString("userinfo").contains("\"easemob_password\":\"chat7\""));
        assertEquals(PHONE, pm.getCurrentUsername());
        assertEquals("chat7", pm.getCurrentUserPwd());
        assertTrue(EMChatManager.getInstance().isLoggedIn());

        answers.put("login", user(1));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An address with @ is accepted as an account, as well as a phone number.
        type(again, R.id.emailText, "demo@keeper.test");
        type(again, R.id.passwordText, "secret1");
        tap(again, R.id.LoginButton);
        assertEquals(FrameActivity.class.getName(), target(nextStarted(again)));
    }

    @Test
    public void loginFollowsTheConnectivityBroadcasts() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        // The manager reports no network only for this broadcast, so the activity records being
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The network is restored in the manager but not broadcast, so the next tap must still be
        // refused; this shows the activity goes by the last broadcast.
        shadowOf(cm).setActiveNetworkInfo(network);

        answers.put("login", user(1));
        type(login, R.id.emailText, PHONE);
        type(login, R.id.passwordText, "secret1");
        tap(login, R.id.LoginButton);
        assertEquals("当前无网络连接,请稍后再试", ShadowToast.getTextOfLatestToast());
        assertNull(request("login"));

        // This broadcast carries the restored network, and login goes through.
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        tap(login, R.id.LoginButton);
        assertEquals(FrameActivity.class.getName(), target(nextStarted(login)));
        assertEquals(PHONE, param("login", "name"));
        screen.destroy();
        // Destroying the activity takes it out of networkStatus.ehList.
        assertFalse(networkStatus.ehList.contains(login));
    }

    @Test
    public void smsLoginAsksCodeCountsDownAndSignsIn() {
        PhoneloginActivity phone = Robolectric.buildActivity(PhoneloginActivity.class).setup().get();
        type(phone, R.id.phoneText, "23800000000");
        tap(phone, R.id.getIdentify);
        // A number starting with 2 is refused before the existence check.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(request("check_num_exist"));

        answers.put("check_num_exist", ok("{\"exists\":\"1\"}"));
        answers.put("create_phone_code", ok(null));
        type(phone, R.id.phoneText, PHONE);
        tap(phone, R.id.getIdentify);
        // The countdown starts at 60 once the code request succeeds, and the button stays disabled
        // while it runs.
        waitFor(() -> text(phone, R.id.timerLeft).startsWith("60 "));
        assertEquals(PHONE, param("check_num_exist", "name"));
        // SMS login asks for its code with typecode 105; register uses 100 and the phone reset
        // uses 104.
        assertEquals("105", param("create_phone_code", "typecode"));
        assertEquals(PHONE, param("create_phone_code", "mobile"));
        assertFalse(phone.findViewById(R.id.getIdentify).isEnabled());
        // Seeing 59 proves the countdown ticks beyond its first value.
        waitFor(() -> text(phone, R.id.timerLeft).startsWith("59 "));

        answers.put("phone_login", answer(53003, "验证码有误或者已过期", null));
        type(phone, R.id.identifyCode, "123456");
        tap(phone, R.id.loginButton);
        waitToast("验证码有误或者已过期");
        // A rejected code stops the countdown, clears its text and enables the button again.
        assertEquals("", text(phone, R.id.timerLeft));
        assertTrue(phone.findViewById(R.id.getIdentify).isEnabled());

        answers.put("phone_login", user(1));
        tap(phone, R.id.loginButton);
        assertEquals(FrameActivity.class.getName(), target(nextStarted(phone)));
        assertEquals("123456", param("phone_login", "verify_code"));
        // SMS login saves the ticket from the same user reply.
        assertEquals("tic7", PreferenceManager.getInstance().getString("app_ticket"));
    }

    @Test
    public void registerSendsCodeOffersLoginThenRegisters() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // With exists 0 the number is free, and the code request follows.
        answers.put("check_num_exist", ok("{\"exists\":\"0\"}"));
        answers.put("create_register_code", ok(null));
        type(register, R.id.nickname, "Li");
        type(register, R.id.phoneText, PHONE);
        tap(register, R.id.getIdentify);
        waitFor(() -> text(register, R.id.timerLeft).startsWith("60 "));
        assertEquals("100", param("create_register_code", "typecode"));

        type(register, R.id.identifyCode, "123456");
        type(register, R.id.passwordText, "12345");
        tap(register, R.id.registerEvent);
        // Five characters fail the 6-12 length rule, which is checked before any request.
        assertEquals("密码长度应该6-12位", ShadowToast.getTextOfLatestToast());
        assertNull(request("register"));

        answers.put("register", answer(50104, "该手机号已注册", null));
        type(register, R.id.passwordText, "123456");
        tap(register, R.id.registerEvent);
        // Code 50104 opens an AlertDialog rather than a toast, and the countdown is stopped as
        // well.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("", text(register, R.id.timerLeft));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent toLogin = nextStarted(register);
        assertEquals(LoginActivity.class.getName(), target(toLogin));
        // The login screen receives the phone number typed here.
        assertEquals(PHONE, toLogin.getStringExtra("phoneNum"));

        answers.put("register", user(0));
        tap(register, R.id.registerEvent);
        assertEquals(SetTravelMessageActivity.class.getName(), target(nextStarted(register)));
        // login_name comes from the nickname field.
        assertEquals("Li", param("register", "login_name"));
        assertEquals("123456", param("register", "verify_code"));
        assertEquals("tic7", PreferenceManager.getInstance().getString("app_ticket"));
    }

    @Test
    public void forgottenPasswordByPhone() {
        Forgetpass1Activity forget = Robolectric.buildActivity(Forgetpass1Activity.class).setup().get();
        type(forget, R.id.forgetphoneText, "1380000");
        // A 7-digit number is refused before any request.
        tap(forget, R.id.iv_nav_right);
        assertEquals("请填写用户信息", ShadowToast.getTextOfLatestToast());
        assertNull(request("forgetpass_phone_commit"));

        answers.put("check_num_exist", ok("{\"exists\":\"1\"}"));
        answers.put("create_phone_code", ok(null));
        answers.put("forgetpass_phone_commit", ok(null));
        type(forget, R.id.forgetphoneText, PHONE);
        tap(forget, R.id.getIdentify);
        // Waits for the code request, which follows the existence check asynchronously.
        waitFor(() -> request("create_phone_code") != null);
        assertEquals("104", param("create_phone_code", "typecode"));
        type(forget, R.id.identifyText, "654321");
        type(forget, R.id.passwordText, "newpass1");
        tap(forget, R.id.iv_nav_right);
        assertEquals(LoginActivity.class.getName(), target(nextStarted(forget)));
        assertEquals(PHONE, param("forgetpass_phone_commit", "name"));
        assertEquals("654321", param("forgetpass_phone_commit", "verify_code"));
        assertEquals("newpass1", param("forgetpass_phone_commit", "password"));
        // A reply without the usual fields makes the screen show its error toast and close the
        // loading dialog.
        answers.put("forgetpass_phone_commit", "{}");
        tap(forget, R.id.iv_nav_right);
        waitToast("手机号,新密码为空或有误");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        forget.buttonReset();
    }

    @Test
    public void forgottenPasswordByEmail() {
        Forgetpass1Activity forget = Robolectric.buildActivity(Forgetpass1Activity.class).setup().get();
        // For an account containing @, the reset goes to forgetpass_email_commit.
        answers.put("forgetpass_email_commit", "{}");
        type(forget, R.id.forgetphoneText, "demo@keeper.test");
        tap(forget, R.id.iv_nav_right);
        // An empty reply object gets a generic error toast, and the loading dialog is closed.
        waitToast("未知错误");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        answers.put("forgetpass_email_commit", answer(4300, "邮箱不存在", null));
        type(forget, R.id.forgetphoneText, "nobody@keeper.test");
        tap(forget, R.id.iv_nav_right);
        // A failure reply shows the server's own message.
        waitToast("邮箱不存在");

        answers.put("forgetpass_email_commit", ok(null));
        type(forget, R.id.forgetphoneText, "demo@keeper.test");
        tap(forget, R.id.iv_nav_right);
        Intent sent = nextStarted(forget);
        assertEquals("demo@keeper.test", param("forgetpass_email_commit", "name"));
        // Robolectric only records started intents, so the next screen is built from the recorded
        // one; it shows the address it was given.
        Activity shown = Robolectric.buildActivity(Forgetpass2_yesActivity.class, sent).setup().get();
        assertEquals("请到: demo@keeper.test", text(shown, R.id.text1));
    }
}
