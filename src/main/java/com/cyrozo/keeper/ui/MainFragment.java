/*
 * Builds a home screen from one JSON object: a banner carousel with dot indicators, a dated list
 * of service plans, and a grid of recommended items laid out two per row. When the view is created
 * it renders the response cached in preferences, or defaults if that cache does not parse, then
 * fetches fresh data on a background thread and re-renders through the handler. The background
 * thread writes apiData and the main thread reads it after the success message. The plan list and
 * the item grid reuse the rows already inflated and trim the extra ones. The banner auto-scroll
 * reposts itself until onDestroyView removes it.
 */
package com.cyrozo.keeper.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.FxApplication;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.adapter.ViewPagerAdapter;
import com.cyrozo.keeper.listener.MainListener;
import com.cyrozo.keeper.tools.Dialog;
import com.cyrozo.keeper.utils.ImageLoaderManager;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;
import com.cyrozo.keeper.utils.UpdateManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    /**
     * Root of the inflated layout; every findViewById in this class searches it, so init must run
     * only after it is assigned.
     */
    private View view = null;
    private ViewPager viewPager = null;
    /**
     * The "data" object of the main API response, loaded from the cache in init or assigned by the
     * fetch thread in getData, and read by parseData on the main thread.
     */
    private JSONObject apiData = null;
    /**
     * Replaced by a new adapter each time the banner is rebuilt, first by initBanner and then by
     * initFocus.
     */
    private ViewPagerAdapter scrollAdapter = null;
    private ImageLoaderManager imageLoaderManager = null;
    /**
     * Message codes for the handler; they only need to differ from one another.
     */
    private static final int SCROLL = 4;
    private static final int LOADING_DATA_SUCCESS = 1;
    private static final int LOADING_DATA_FAIL = 2;

    /**
     * Delay between banner pages in milliseconds, used both for the first auto-scroll and for each
     * repost.
     */
    private static final int AUTO_SCROLL_MILLIS = 6000;
    /**
     * Tracks the dot views and supplies the next page index; the SCROLL case does nothing while
     * this is null, so auto-scroll starts only after initFocus has run.
     */
    private MainListener.PageChangeListener pageChangeListener = null;
    /**
     * Dialog handed in through setDialog and dismissed after the handler processes any message.
     */
    private Dialog mainDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_main, container, false);
        // Fills the screen from cached data right away; init needs the view field that was just
        // set.
        init();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        // Time of the last started update check, in milliseconds, compared against the current
        // time.
        long lastCheckedUpdate = preferenceManager.getLong("last_check_update");
        long currentTimestamp = System.currentTimeMillis();

        // 在一天之内不检查更新
        if ((currentTimestamp - lastCheckedUpdate) > Constant.CHECK_UPDATE_INTERVAL) {
            UpdateManager updateManager = new UpdateManager(getActivity());
            updateManager.checkUpdate();
            // The timestamp is stored when the check is started rather than when it finishes, so a
            // check that fails is not retried until the interval has passed again.
            preferenceManager.setLong("last_check_update", currentTimestamp);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner auto-scroll reposts itself; it ends with the view.
        handler.removeMessages(SCROLL);
    }

    private void init() {
        // The pager must exist before parseData runs, because initFocus installs its adapter on
        // it.
        initBanner();

        // 初始化信息
        try {
            // If the cached string is empty or not valid JSON, the constructor throws and the
            // catch renders the default plan and an empty item grid, while the banner keeps its
            // placeholder.
            apiData = new JSONObject(PreferenceManager.getInstance().getString("main_api_data"));
            parseData();
        } catch (JSONException e) {
            // With null, getServices supplies the one placeholder plan, and initItems receives an
            // empty array, which hides the recommendation header.
            initService(null);
            initItems(null);
        }

        // Cached content is already on screen at this point; the fetch re-renders it only on
        // success.
        getData();
        // Also needed on the catch path, where parseData, which sets the title itself, did not
        // run.
        setTopbarTitle();

        // 绑定联系接口
        FrameLayout contactKeeper = (FrameLayout)view.findViewById(R.id.contact_keeper);
        contactKeeper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "Kper_Homepage_Contact_Keeper_Click");
                Intent intent = new Intent(FxApplication.applicationContext, ChatActivity.class);
                startActivity(intent);
            }
        });

        // 绑定更多按钮事件
        MainFragment.OnClickListener listener = new MainFragment.OnClickListener();
        view.findViewById(R.id.service_plan).setOnClickListener(listener);
        view.findViewById(R.id.service_plan_arrow).setOnClickListener(listener);
        view.findViewById(R.id.item_recommend_more).setOnClickListener(listener);
        view.findViewById(R.id.item_recommend_arrow).setOnClickListener(listener);
    }

    private void initBanner() {
        viewPager = (ViewPager) view.findViewById(R.id.main_scroller);

        // A single placeholder page is shown until initFocus installs the real pages. No page
        // listener exists yet, so there is no auto-scroll.
        ImageView imageView = new ImageView(FxApplication.applicationContext);
        imageView.setBackgroundResource(R.mipmap.placeholder);

        List<View> list = new ArrayList<View>();
        list.add(imageView);
        scrollAdapter = new ViewPagerAdapter(list);
        viewPager.setAdapter(scrollAdapter);
    }

    private void getData() {
        // The network call runs off the main thread. Views are touched only through the handler
        // message. A failed request or a missing "data" key sends LOADING_DATA_FAIL, so the cached
        // views stay and the loading dialog is closed.
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                // The user id comes from preferences and is sent as the only query parameter.
                params.put("user_id", PreferenceManager.getInstance().getString("user_id"));
                OKHttpManager okHttpManager = OKHttpManager.getInstance();
                // Read through the application context: the fragment may be detached by now.
                String url = FxApplication.applicationContext.getResources().getString(R.string.main_url);
                JSONObject data = okHttpManager.get(url, params);

                Set<String> mustContainKeys = new HashSet<>();
                mustContainKeys.add("data");

                // Passes only if the response is a success and contains the "data" key.
                if (okHttpManager.isApiSuccessNoException(data, mustContainKeys, OKHttpManager.IS_ONLY_RETURN_RES)) {
                    try {
                        apiData = data.getJSONObject("data");
                        // The raw object is cached before dest_name is read. If dest_name is
                        // missing, getString throws after this write and no handler message is
                        // sent on that path.
                        PreferenceManager.getInstance().setString("main_api_data", apiData.toString());
                        PreferenceManager.getInstance().setString("dest_name", apiData.getString("dest_name"));
                        handler.sendEmptyMessage(LOADING_DATA_SUCCESS);
                    } catch (JSONException e) {}
                } else {
                    handler.sendEmptyMessage(LOADING_DATA_FAIL);
                }
            }
        }.start();
    }

    // 加载数据
    private void parseData() {
        // All three arrays are required. If any one is missing, getJSONArray throws before any
        // rendering starts, and every section keeps its current views.
        if (apiData != null) {
            try {
                JSONArray focus = apiData.getJSONArray("focus");
                JSONArray items = apiData.getJSONArray("item");
                JSONArray service = apiData.getJSONArray("service");
                // fill focus data
                initFocus(focus);
                // fill date data to service plan
                initService(service);
                // fill item data
                initItems(items);

                // Runs after getData has stored dest_name, so the title reflects the fresh
                // response.
                setTopbarTitle();
            } catch (JSONException e) {
            }
        }
    }

    private void initFocus(JSONArray focus) {
        if (focus == null) {
            return;
        }

        // This container holds one dot per banner page; the success handler empties it before this
        // method adds a new set.
        LinearLayout dotLayout = (LinearLayout) view.findViewById(R.id.dot_container);
        List<View> list = new ArrayList<View>();
        List<View> dotList = new ArrayList<View>();
        int i = 0;

        try {
            for (; i < focus.length(); i++) {
                JSONObject img = focus.getJSONObject(i);
                String imgSrc = img.getString("img");
                String imgLink = img.getString("img_link");
                ImageView imageView = new ImageView(FxApplication.applicationContext);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // 判断 imgLink 是否是url, 绑定事件
                Matcher matcher = Patterns.WEB_URL.matcher(imgLink);
                // find() accepts a URL appearing anywhere in the string. Only banners whose link
                // matches get a click handler, which receives the page index.
                if (matcher.find()) {
                    View.OnClickListener clickListener = new MainListener.OnClickListener(FxApplication.applicationContext, imgLink, i);
                    imageView.setOnClickListener(clickListener);
                }

                // 生成点
                ImageView imageViewDot = new ImageView(FxApplication.applicationContext);
                // Size and margin are raw pixels: each dot is 15 by 15 with 10 pixels to its
                // right.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(15, 15);
                layoutParams.setMargins(0, 0, 10, 0);
                imageViewDot.setLayoutParams(layoutParams);
                imageViewDot.setImageResource(R.drawable.ic_dot_unfocus);

                dotLayout.addView(imageViewDot);
                dotList.add(imageViewDot);
                list.add(imageView);
                // The image loads asynchronously into a view that is already in the page list.
                getImageLoaderManager().getImageLoader().displayImage(imgSrc, imageView, getImageLoaderManager().getOptions());
            }

            // One page per focus entry. An empty array gives an adapter with no pages and adds no
            // dots.
            scrollAdapter = new ViewPagerAdapter(list);
            viewPager.setAdapter(scrollAdapter);
            scrollAdapter.notifyDataSetChanged();
            // The previous render's listener is removed, so only the newest one is attached.
            viewPager.removeOnPageChangeListener(pageChangeListener);
            this.pageChangeListener = new MainListener.PageChangeListener(dotList);
            viewPager.addOnPageChangeListener(pageChangeListener);

            // When the banner is built twice, first from the cache and then from the fetch, a
            // second SCROLL is queued. The first one handled removes the other, so only one
            // auto-scroll chain survives.
            handler.sendEmptyMessageDelayed(SCROLL, AUTO_SCROLL_MILLIS);
        } catch (JSONException e) {
            // A malformed entry aborts before the adapter is replaced, so the pager keeps its
            // previous pages.
            e.printStackTrace();
        }
    }

    private void initService(JSONArray service) {
        // Never empty: getServices substitutes the placeholder plan for a null or empty array.
        JSONArray services = getServices(service);
        LinearLayout servicePlanContainer = (LinearLayout)view.findViewById(R.id.service_plan_container);
        LayoutInflater inflater = (LayoutInflater) FxApplication.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Row count before this render; the trim loop at the end uses it to remove leftover rows.
        int originChildCount = servicePlanContainer.getChildCount();

        try {
            // lastIndex marks the final plan, whose timeline connector is hidden.
            for (int i = 0, len = services.length(), lastIndex = len - 1; i < len; i++) {
                boolean isLast = i == lastIndex;
                JSONObject plan = services.getJSONObject(i);
                final String date = plan.getString("date_format");
                final String img = plan.getString("img");
                final String title = plan.getString("title");
                // The title and the description are joined with a newline, and the bold span
                // covers only the title part. For title "A" and description "B", the text is
                // "A\nB" and the span covers 0 to 1.
                final String description = title + "\n" + plan.getString("description");
                // getInt also accepts a numeric string, so the placeholder's "1" is read as 1.
                final int is_can_click = plan.getInt("is_can_click");
                final String displayBgColor = plan.getString("display_bgcolor");
                final String serviceLinkUrl = plan.getString("url");
                final String message_id = plan.getString("message_id");

                // Row i is reused if it exists. Otherwise a new row is inflated and appended, and
                // because rows are filled in order it lands at index i.
                LinearLayout planLayout = (LinearLayout) servicePlanContainer.getChildAt(i);
                if (planLayout == null) {
                    inflater.inflate(R.layout.service_plan_message_with_image, servicePlanContainer, true);
                    planLayout = (LinearLayout) servicePlanContainer.getChildAt(i);
                }

                RelativeLayout servicePlanContainerInner = (RelativeLayout) planLayout.findViewById(R.id.service_plan_container_inner);
                // A display_bgcolor of "1" selects the highlight background; any other value
                // selects white.
                int bgcolor = getResources().getColor(displayBgColor.equals("1") ? R.color.service_plan_bg : R.color.white);

                servicePlanContainerInner.setBackgroundColor(bgcolor);
                TextView dateView = (TextView) planLayout.findViewById(R.id.service_plan_date);
                dateView.setText(date);
                ImageView timelineImageView = (ImageView) planLayout.findViewById(R.id.service_plan_timeline);
                TextView contentView  = (TextView) planLayout.findViewById(R.id.service_plan_content);

                // 判断default服务全程的content有个多行显示的规则
                String isDefault = plan.optString("is_default");
                // optString returns "" when the key is absent, so only plans with "1" may span
                // more than 4 lines. The default plan carries "1". A reused row is reset either way.
                if (isDefault == null || !isDefault.equals("1")) {
                    contentView.setMaxLines(4);
                    contentView.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    contentView.setMaxLines(Integer.MAX_VALUE);
                    contentView.setEllipsize(null);
                }

                // 判断 url 是否是url, 绑定事件
                Matcher matcher = Patterns.WEB_URL.matcher(serviceLinkUrl);
                // Plans without a URL get no listener; a reused row drops the one from its last
                // plan.
                boolean isUrl = !serviceLinkUrl.isEmpty() && matcher.find();

                Spannable spannable = new SpannableString(description);
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                spannable.setSpan(styleSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (isUrl) {
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The flag is captured when the row is rendered. Plans that are not
                            // clickable show an alert instead of opening the page.
                            if (is_can_click == 1) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("ArticleID", message_id);
                                map.put("ArticleName", title);
                                map.put("Position", "管家首页");
                                MobclickAgent.onEvent(getActivity(), "Kper_Homepage_ServiceInfo_Click", map);

                                Intent intent = new Intent(FxApplication.applicationContext, WebviewActivity.class);
                                intent.putExtra("url", serviceLinkUrl);
                                startActivity(intent);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getResources().getString(R.string.planAlertdialog));
                                // The handler is empty, so the button only closes the alert.
                                builder.setNegativeButton("确认",  new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                } else {
                    contentView.setOnClickListener(null);
                }

                contentView.setText(spannable);
                // INVISIBLE hides the connector after the last plan but keeps its space in the
                // layout.
                timelineImageView.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);

                // 显示图片
                boolean hasImg = Patterns.WEB_URL.matcher(img).find();
                ImageView imageView = (ImageView)planLayout.findViewById(R.id.service_plan_img);

                if (hasImg) {
                    // Right padding leaves room for the image; the else branch resets it, because
                    // a reused row may still carry it.
                    contentView.setPadding(0, 0, (int)getResources().getDimension(R.dimen.service_content_text_margin_img), 0);
                    imageView.setVisibility(View.VISIBLE);
                    getImageLoaderManager().getImageLoader().displayImage(img, imageView, getImageLoaderManager().getOptions());
                } else {
                    imageView.setVisibility(View.GONE);
                    contentView.setPadding(0, 0, 0, 0);
                }
            }
        } catch (JSONException e) {
            // A missing key stops the loop. Rows filled so far show new data, later rows keep
            // their old content, and the trim below still runs.
            e.printStackTrace();
        }

        // clean the view of child, from the end so that removing does not shift the rows still
        // to be removed
        for (int i = originChildCount - 1; i >= services.length(); i--) {
            LinearLayout toDelPlanLayout = (LinearLayout) servicePlanContainer.getChildAt(i);
            if (toDelPlanLayout != null) {
                servicePlanContainer.removeView(toDelPlanLayout);
            }
        }
    }

    private JSONArray getServices(JSONArray services) {
        // The placeholder is a single plan dated today. Its empty URL and image mean it has no
        // click handler and no picture, and is_default "1" lets its text span more than four
        // lines.
        if (services == null || services.length() <= 0) {
            JSONObject service = new JSONObject();
            JSONArray serviceList = new JSONArray();
            Date now = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");

            try {
                service.put("date_format", format.format(now));
                service.put("img", "");
                service.put("title", "服务计划");
                service.put("description", "暂时无服务计划");
                service.put("url", "");
                service.put("display_bgcolor", "1");
                service.put("is_default","1");
                service.put("is_can_click", "1");
                service.put("message_id", "0");
                serviceList.put(service);
            } catch (JSONException e) {}

            return serviceList;
        }

        return services;
    }

    private void initItems(JSONArray items) {
        if (items == null) {
            items = new JSONArray();
        }

        // Counts the rows that have been used. After the loop, rows from this index on are
        // leftovers.
        int line = 0;
        LinearLayout itemLineLayout = null;
        LinearLayout itemsLayout = (LinearLayout)view.findViewById(R.id.item_container);
        LayoutInflater inflater = (LayoutInflater) FxApplication.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            // 当items为空, 不显示~~
            int headerVisible = (items.length() == 0) ? View.GONE : View.VISIBLE;
            setItemRecommendHeader(headerVisible);

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                final String price = item.getString("display_price");
                final String title = item.getString("title");
                final String imgs = item.getString("imgs");
                final String linkUrl = item.getString("url");
                final String id = item.getString("id");

                // 每行有两个item， 如果layout已经生成，不要重新生成
                final int itemIndex = i % 2;

                if (itemIndex == 0) {
                    itemLineLayout = (LinearLayout) itemsLayout.getChildAt(line);

                    if (itemLineLayout == null) {
                        inflater.inflate(R.layout.item_recommend, itemsLayout, true);
                        itemLineLayout = (LinearLayout) itemsLayout.getChildAt(line);
                    }
                    // A reused row's second slot stays hidden until an item fills it.
                    itemLineLayout.getChildAt(1).setVisibility(View.INVISIBLE);

                    // 当每行有两个item时，新增一个line
                    line++;
                }

                // The layout is assumed to hold two slots per row and, inside each slot, the
                // image, price and title at children 0, 1 and 2.
                FrameLayout itemLayout = (FrameLayout) itemLineLayout.getChildAt(itemIndex);
                // A reused row keeps its previous visibility, listeners and text, so each field
                // set here overwrites the old state.
                itemLayout.setVisibility(View.VISIBLE);
                // change the image
                ImageView itemImgView = (ImageView) itemLayout.getChildAt(0);

                //change the price
                TextView priceView = (TextView) itemLayout.getChildAt(1);
                priceView.setText(price);

                // change the title
                TextView titleView = (TextView) itemLayout.getChildAt(2);
                titleView.setText(title);

                // An empty price hides the price label entirely instead of showing blank text.
                priceView.setVisibility(price.isEmpty() ? View.GONE : View.VISIBLE);

                // 使用默认图片，或者用api返回的图片
                if (imgs.isEmpty()) {
                    itemImgView.setImageResource(R.mipmap.placeholder);
                } else {
                    getImageLoaderManager().getImageLoader().displayImage(imgs, itemImgView, getImageLoaderManager().getOptions());
                }

                // 绑事件
                if (!linkUrl.isEmpty()) {
                    Matcher matcher = Patterns.WEB_URL.matcher(linkUrl);
                    if (matcher.find()) {
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("ArticleID", id);
                                map.put("ArticleName", title);
                                map.put("Position", "全程服务提醒");
                                MobclickAgent.onEvent(getActivity(), "Kper_Homepage_Product_Click", map);

                                Intent intent = new Intent(FxApplication.applicationContext, WebviewActivity.class);
                                intent.putExtra("url", linkUrl);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {}

        // clean the view of line
        for (int i = line; i < 50; i++) {
            LinearLayout toDelItemLineLayout = (LinearLayout) itemsLayout.getChildAt(line);

            if (toDelItemLineLayout != null) {
                itemsLayout.removeView(toDelItemLineLayout);
            } else {
                // 都为null了，表示没有节点了，break掉~
                break;
            }
        }
    }

    // 服务计划和推荐的“更多”按钮事件
    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = null;

            switch (view.getId()) {
                case R.id.service_plan:
                case R.id.service_plan_arrow:
                    MobclickAgent.onEvent(getActivity(), "Kper_Homepage_Product_All_Click");
                    intent = new Intent(getActivity(), ServiceActivity.class);
                    getActivity().startActivity(intent);
                    break;
                case R.id.item_recommend_more:
                case R.id.item_recommend_arrow:
                    // Switches to the other tab by clicking the host activity's radio button; this
                    // requires the hosting activity to contain that id.
                    RadioButton radioNationPlay = (RadioButton) getActivity().findViewById(R.id.radio_button_nation_play);
                    radioNationPlay.performClick();
                    break;
            }
        }
    }

    /**
     * Returns the field when it is set. Otherwise it fetches the shared instance and calls init on
     * it before returning it.
     */
    private ImageLoaderManager getImageLoaderManager() {
        ImageLoaderManager imageLoaderManager;

        if (this.imageLoaderManager != null) {
            imageLoaderManager = this.imageLoaderManager;
        } else {
            imageLoaderManager = ImageLoaderManager.getInstance(FxApplication.applicationContext);
            imageLoaderManager.init();
        }

        return imageLoaderManager;
    }

    // handle the action after data fetched
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCROLL:
                    if (viewPager != null && pageChangeListener != null) {
                        // 更换下一张图
                        handler.removeMessages(SCROLL);
                        viewPager.setCurrentItem(pageChangeListener.getNextItem());
                        handler.sendEmptyMessageDelayed(SCROLL, AUTO_SCROLL_MILLIS);
                    }
                    break;
                case LOADING_DATA_SUCCESS:
                    // An answer that arrives after the fragment is detached is dropped; it is
                    // already cached. The old dots must be cleared before initFocus adds a new set.
                    if (getActivity() == null) {
                        break;
                    }
                    // This looks up the dot container through the activity, not through the
                    // fragment's view.
                    LinearLayout dotLayout = (LinearLayout) getActivity().findViewById(R.id.dot_container);
                    dotLayout.removeAllViews();
                    parseData();
                    break;
                case LOADING_DATA_FAIL:
                    break;
            }

            // Runs after every message, including SCROLL and LOADING_DATA_FAIL, so the dialog
            // closes on whichever message arrives first.
            if (mainDialog != null) {
                mainDialog.dismiss();
            }
        }
    };

    /**
     * The dialog is dismissed the next time the handler processes a message.
     */
    public void setDialog(Dialog dialog) {
        this.mainDialog = dialog;
    }

    /**
     * Shows the app name alone when no destination is cached, otherwise "app-destination". For app
     * "X" and destination "Y", the title is "X-Y".
     */
    private void setTopbarTitle() {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        String destName = preferenceManager.getString("dest_name");
        String appName = getResources().getString(R.string.app_name);

        if (destName == null || destName.isEmpty()) {
            destName = appName;
        } else {
            destName = appName + "-" + destName;
        }

        TextView topbar = (TextView) view.findViewById(R.id.main_topbar);
        topbar.setText(destName);
    }

    // 当items为空时，全程服务提醒也应该隐藏掉
    private void setItemRecommendHeader(int visibility) {
        view.findViewById(R.id.item_recommend).setVisibility(visibility);
        view.findViewById(R.id.item_recommend_arrow).setVisibility(visibility);
        view.findViewById(R.id.item_recommend_more).setVisibility(visibility);
        view.findViewById(R.id.item_container).setVisibility(visibility);

        View vContactKeeperBottom = view.findViewById(R.id.contact_keeper_bottom);
        // When the item section is hidden, the bottom spacer takes the bottom bar height;
        // otherwise it collapses to 0.
        int height = (visibility == View.GONE) ? (int) getResources().getDimension(R.dimen.bottom_bar_height) : 0;
        vContactKeeperBottom.getLayoutParams().height = height;
    }

    /**
     * After this, the next init fails to parse the empty cache string and renders the defaults,
     * and the title shows only the app name.
     */
    public void clearMainCache() {
        PreferenceManager.getInstance().setString("main_api_data", "");
        PreferenceManager.getInstance().setString("dest_name", "");
        PreferenceManager.getInstance().setString("full_service_plan", "");
    }
}
