/*
 * Shows a timeline of service reminders. On create it adds a title bar fragment, logs an analytics
 * event, links the contact button to the chat screen, renders the plan list cached in preferences,
 * then fetches a fresh list on a background thread. The worker stores the parsed array in the
 * shared services field and posts GET_SUCCESS, which re-renders on the main thread, or posts
 * GET_FAIL with a description that is shown as a toast. Rendering reuses the row views already in
 * the container, inflating only missing rows and removing extra ones, so the cached render and the
 * fetched render update the same rows. A missing or empty list is replaced by one placeholder
 * entry.
 */
package com.cyrozo.keeper.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrozo.keeper.R;
import com.cyrozo.keeper.utils.ImageLoaderManager;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends AppCompatActivity {
    /**
     * Message codes for the handler: GET_SUCCESS carries no data, while GET_FAIL carries its text
     * under "desc" in the message Bundle.
     */
    static private final int GET_SUCCESS = 1;
    static private final int GET_FAIL = 2;

    /**
     * Null until loaded from the cache or the network; renderServices swaps in the placeholder
     * list before reading it, so the loop below always sees at least one entry.
     */
    private JSONArray services = null;
    private ImageLoaderManager imageLoaderManager = null;

    /**
     * 消息循环
     */
    private Handler handler = new Handler() {
        // The handler is created with no looper argument while the activity is being constructed,
        // so it runs on the main thread, and rendering and toasts happen there even though the
        // messages come from the worker thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_SUCCESS:
                    renderServices();
                    break;
                case GET_FAIL:
                    // The text comes from getResultDesc in getServices, with "获取服务计划失败" as its
                    // fallback.
                    String failDesc = msg.getData().getString("desc");
                    Toast.makeText(ServiceActivity.this, failDesc, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        TopbarFragment service_topbar = new TopbarFragment();
        service_topbar.setNativeTopbarTitle("全程服务提醒");
        getSupportFragmentManager().beginTransaction().add(R.id.service_container, service_topbar).commit();

        //事件统计，全程服务进入统计
        MobclickAgent.onEvent(this, "Kper_Homepage_ServicePlan_Click");

        FrameLayout chat = (FrameLayout) findViewById(R.id.contact_keeper);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ServiceActivity.this, ChatActivity.class);
                startActivity(intent);
            }
        });

        // The cached list is rendered first so the screen is not empty while the request runs; the
        // fetched list then re-renders over the same rows.
        initServices();
        getServices();
    }

    /**
     * 显示缓存的服务提醒
     */
    private void initServices() {
        try {
            // If the stored text does not parse as a JSON array, the exception is caught and
            // services keeps its previous value, which renderServices then replaces with the
            // placeholder.
            String strServices = PreferenceManager.getInstance().getString("full_service_plan");
            services = new JSONArray(strServices);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        renderServices();
    }

    /**
     * 渲染服务提醒
     */
    private void renderServices() {
        //避免空白信息页
        services = getDefaultServices(services);

        LinearLayout servicePlanContainer = (LinearLayout) findViewById(R.id.service_plan_container);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            int suffixStart = 0, planLen = services.length();
            int lastIndex = planLen - 1;
            for (int i = 0; i < planLen; i++) {
                boolean isLast = i == lastIndex;

                JSONObject plan = services.getJSONObject(i);

                // Each key is read with getString, so a missing key throws JSONException; the
                // catch is outside the loop, which ends there, and later rows keep what they
                // showed before.
                String date = plan.getString("date_format"), img = plan.getString("img"), title = plan.getString("title"), content = title + "\n" + plan.getString("description"), serviceLinkUrl = plan.getString("url"), message_id = plan.getString("message_id"), arrivalDate;
                // org.json's getInt also accepts numeric strings, which is how the placeholder's
                // string "0" is read here.
                final int is_can_click = plan.getInt("is_can_click");
                final String displayBgColor = plan.getString("display_bgcolor");

                // Row i of the container always shows entry i, so a row from an earlier render is
                // refilled instead of inflated again.
                LinearLayout planLayout = (LinearLayout) servicePlanContainer.getChildAt(i);//注意，这里取已有的layout，而不是重新贴层
                if (planLayout == null) {// 没有该layout，那么请force
                    // With attachToRoot true the new row is appended, and it lands at index i
                    // because rows 0 to i-1 already exist from earlier passes.
                    inflater.inflate(R.layout.service_plan_message_with_image, servicePlanContainer, true);
                    planLayout = (LinearLayout) servicePlanContainer.getChildAt(i);
                }

                RelativeLayout servicePlanContainerInner = (RelativeLayout) planLayout.findViewById(R.id.service_plan_container_inner);//这个是配置服务提醒背景颜色的容器
                // 背景色
                int bgcolor = getResources().getColor((displayBgColor.equals("1")) ? R.color.service_plan_bg : R.color.white);
                servicePlanContainerInner.setBackgroundColor(bgcolor);

                // 日期
                TextView dateView = (TextView) planLayout.findViewById(R.id.service_plan_date);
                dateView.setText(date);

                ImageView timelineImageView = (ImageView) planLayout.findViewById(R.id.service_plan_timeline);

                TextView contentView = (TextView) planLayout.findViewById(R.id.service_plan_content);
                final Matcher matcher = Patterns.WEB_URL.matcher(serviceLinkUrl);
                // find() matches a URL anywhere in the string, and an empty url never gets the
                // "全文" suffix or a click handler.
                boolean isServiceLinkUrl = !serviceLinkUrl.isEmpty() && matcher.find();
                if (isServiceLinkUrl) {
                    suffixStart = content.length();
                    content += "... 全文";
                }
                Spannable text = new SpannableString(content);
                // content begins with the title and then a newline, so the range 0 to
                // title.length() makes only the title bold.
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (isServiceLinkUrl) {
                    int color = getResources().getColor(R.color.top_bar_normal_bg);
                    // suffixStart is the content length before the suffix was appended, and "... "
                    // is 4 chars, so only "全文" is colored. Example: content of 10 chars becomes 16
                    // chars, and the span covers 14 to 16.
                    text.setSpan(new ForegroundColorSpan(color), suffixStart + 4, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Entries with a link that are not yet clickable show the
                            // planAlertdialog toast instead of opening the page.
                            if (is_can_click == 1) {
                                // 统计文案点击
                                HashMap<String, String> articleMap = new HashMap<String, String>();
                                articleMap.put("ArticleID", message_id);
                                articleMap.put("ArticleName", title);
                                articleMap.put("Position", "全程服务提醒");
                                MobclickAgent.onEvent(ServiceActivity.this, "Kper_Homepage_ServiceInfo_Click", articleMap);

                                Intent intent = new Intent(ServiceActivity.this, WebviewActivity.class);
                                intent.putExtra("url", serviceLinkUrl);
                                startActivity(intent);
                            } else {
                                Toast.makeText(ServiceActivity.this, getResources().getString(R.string.planAlertdialog), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // A reused row may still hold the listener of the entry it showed before.
                    contentView.setOnClickListener(null);
                }

                contentView.setText(text);

                // 时间轴控制，时间决定是否应该显示时间轴
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
                // Today is compared with date_format by exact string equality, so it matches only
                // when the server's text uses this same yyyy年MM月dd日 form.
                arrivalDate = formatter.format(new Date());

                //时间轴上的时间点设置
                ImageView dotImageView = (ImageView) planLayout.findViewById(R.id.service_timeline_dot);
                // The last entry hides its connecting line and always gets the ring dot, whatever
                // its clickability or date. For other entries 0 gives a ring and 1 gives a filled
                // dot. Any other value leaves the image that the reused row already had.
                if (isLast) {
                    timelineImageView.setVisibility(View.INVISIBLE);
                    dotImageView.setImageResource(R.mipmap.ring);
                } else {
                    if (is_can_click == 0) {//不可点击即未发送或未更新到任务中心
                        timelineImageView.setVisibility(View.VISIBLE);
                        dotImageView.setImageResource(R.mipmap.ring);
                    } else if (is_can_click == 1) {// 可点击即已发送或更新到任务中心
                        timelineImageView.setVisibility(View.VISIBLE);
                        dotImageView.setImageResource(R.mipmap.dot);
                    }
                    // The today check runs after the clickability check, so today's date overrides
                    // either dot with now_date_dot.
                    if (arrivalDate.equals(date)) {
                        timelineImageView.setVisibility(View.VISIBLE);
                        dotImageView.setImageResource(R.mipmap.now_date_dot);
                    }
                }

                // 内容配图，有图则显示（居右），无，则不显示(需处理放不下的情况)
                final Matcher imgmatcher = Patterns.WEB_URL.matcher(img);
                // An empty img does not match, so the placeholder entry hides the image.
                final boolean is_display_img = imgmatcher.find();
                final ImageView imageView = (ImageView) planLayout.findViewById(R.id.service_plan_img);

                if (is_display_img) {
                    // Right padding reserves room for the image; the else branch resets it because
                    // the row may be reused from an entry that had an image.
                    contentView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.service_content_text_margin_img), 0);
                    imageView.setVisibility(View.VISIBLE);
                    getImageLoaderManager().getImageLoader().displayImage(img, imageView, getImageLoaderManager().getOptions());
                } else {
                    imageView.setVisibility(View.GONE);
                    contentView.setPadding(0, 0, 0, 0);
                }
            }
        } catch (JSONException e) {
            Log.d("ServiceActivity", e.getMessage());
            e.printStackTrace();
        }

        // 移除多余的旧服务提醒布局
        int security_i = 200;//清理循环的上限
        // Rows past the current list length are left over from a longer earlier render. Each
        // removal shifts the next stale row down to index startLen.
        int startLen = services.length();
        for (int i = startLen; i < security_i; i++) {
            LinearLayout toDelPlanLayout = (LinearLayout) servicePlanContainer.getChildAt(startLen);
            if (toDelPlanLayout == null) {
                break;//后面没有了就跳出循环
            }
            servicePlanContainer.removeView(toDelPlanLayout);
        }
    }

    /**
     * 更新服务提醒
     */
    private void getServices() {
        // The request runs on its own thread and leaves views alone, handing all UI work to the
        // handler.
        new Thread() {
            @Override
            public void run() {
                //调用http get
                String serviceUrl = getResources().getString(R.string.service_url);
                OKHttpManager okhttpManager = OKHttpManager.getInstance();
                JSONObject res = okhttpManager.get(serviceUrl);

                // The set holding "data" is passed to the success check with IS_ONLY_RETURN_RES,
                // and "data" is read only when that check passes.
                Set<String> dataMustSet = new HashSet<String>();
                dataMustSet.add("data");

                Message msg = new Message();
                if (okhttpManager.isApiSuccessNoException(res, dataMustSet, OKHttpManager.IS_ONLY_RETURN_RES)) {
                    //如果返回结果没有错误
                    try {
                        // Assigned from the worker thread; the GET_SUCCESS render on the main
                        // thread then reads this field.
                        services = res.getJSONArray("data");

                        // The message is posted before the cache write, which then happens on this
                        // worker thread.
                        handler.sendEmptyMessage(GET_SUCCESS);

                        // Saved under the same key that initServices reads on the next launch.
                        PreferenceManager.getInstance().setString("full_service_plan", services.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // getJSONArray throws when "data" is not an array, and that case takes the
                        // same failure path with the fallback text.
                        msg.what = GET_FAIL;

                        Bundle bundle = new Bundle();
                        bundle.putString("desc", okhttpManager.getResultDesc(res, "获取服务计划失败"));
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else {
                    msg.what = GET_FAIL;
                    Bundle bundle = new Bundle();
                    bundle.putString("desc", okhttpManager.getResultDesc(res, "获取服务计划失败"));

                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }.start();

    }

    /**
     * 空白页提醒
     */
    private JSONArray getDefaultServices(JSONArray services) {
        JSONArray result = null;

        // For null or an empty array this returns a new one-entry list with today's date, no
        // image, an empty url, the shaded background and is_can_click "0". That entry renders as a
        // single last row with its line hidden, a ring dot, and no link.
        if (services == null || services.length() <= 0) {
            JSONObject defaultJsObj = new JSONObject();
            JSONArray defaultJsArr = new JSONArray();

            Date tempDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

            try {
                defaultJsObj.put("date_format", sdf.format(tempDate));
                defaultJsObj.put("img", "");
                defaultJsObj.put("title", "服务计划");
                defaultJsObj.put("description", "暂时无服务计划");
                defaultJsObj.put("url", "");
                defaultJsObj.put("display_bgcolor", "1");
                defaultJsObj.put("is_can_click", "0");
                defaultJsObj.put("message_id", "0");

                defaultJsArr.put(defaultJsObj);

            } catch (JSONException e) {

            }
            result = defaultJsArr;
        } else {
            // A non-empty input is returned as it is, and the passed array is never modified.
            result = services;
        }

        return result;
    }

    /**
     * Uses the field when it is set; otherwise gets the instance for the application context and
     * calls init on it before returning it.
     */
    private ImageLoaderManager getImageLoaderManager(){
        ImageLoaderManager manager = null;
        if (imageLoaderManager != null) {
            manager = imageLoaderManager;
        } else {
            manager = ImageLoaderManager.getInstance(getApplicationContext());
            manager.init();
        }
        return manager;
    }
}
