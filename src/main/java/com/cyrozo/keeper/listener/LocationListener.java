/*
 * Handles Baidu location results for one activity. Location type 167 opens a dialog that leads to
 * this app's settings screen. FxApplication.isLocationFailed guards that dialog, so it shows only
 * once while the flag is true. Any other result is copied into final locals. If getNetworkType
 * reports a connection, those values are posted as form parameters to the location_url resource on
 * a new thread, and only the server's description is logged.
 */
package com.cyrozo.keeper.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.FxApplication;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.utils.OKHttpManager;
import com.cyrozo.keeper.utils.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class LocationListener implements BDLocationListener {
    private Activity activity;

    public LocationListener(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        if (location == null) {
            return;
        }
        // 167: location permission missing
        if (location.getLocType() == 167) {
            // The flag is set to true right after the dialog is shown, so later 167 results show
            // nothing while it stays true.
            if (!FxApplication.isLocationFailed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("未取得您的位置信息使用权限, 将不能为您智能推送服务. 请前往应用权限设置打开定位权限");
                builder.setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The standard action opens this package's app-details screen in
                        // whichever settings app the device has.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogDefaultNegativeClickListener());
                builder.create().show();
                FxApplication.isLocationFailed = true;
            }
        } else {
            String tmpAddr = location.getAddrStr();
            String tmpCountry = location.getCountry();
            String tmpCode = location.getCountryCode();
            // These values are copied into final locals so the anonymous thread below can read
            // them; the null country, address and code strings become "".
            final double longitude = location.getLongitude();
            final double latitude = location.getLatitude();

            final String country = tmpCountry == null ? "" : tmpCountry;
            final String address = tmpAddr == null ? "" : tmpAddr;
            final int locationType = location.getLocType();
            final int userInDoor = location.getUserIndoorState();
            final String countryCode = tmpCode == null ? "" : tmpCode;
            final String networkType = getNetworkType();
            // getNetworkType returns null only when an active network exists but is not connected.
            // With no active network at all it returns "unknown", and the upload is still
            // attempted.
            if (networkType == null) {
                Log.d("miller", "network is not connected");
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        // record_time is the device's local time when the thread runs, formatted
                        // like "yyyy-MM-dd HH:mm:ss", not the time of the location fix.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        PreferenceManager.init(FxApplication.applicationContext);
                        String url = FxApplication.applicationContext.getResources().getString(R.string.location_url);

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("country", country);
                        params.put("country_code", countryCode);
                        params.put("location", address);
                        params.put("latitude", Double.toString(latitude));
                        params.put("longitude", Double.toString(longitude));
                        params.put("networking_mode", networkType);
                        params.put("record_time", sdf.format(new Date()));
                        params.put("platform", Constant.PLATFORM);
                        params.put("location_type", Integer.toString(locationType));
                        params.put("user_in_door", Integer.toString(userInDoor));

                        OKHttpManager okHttpManager = OKHttpManager.getInstance();
                        JSONObject result = okHttpManager.post(url, params);
                        Log.d("miller", "desc = " + okHttpManager.getResultDesc(result, "test"));
                    }
                }.start();
            }
        }
    }

    /**
     * Maps the active network to a label: WIFI, or 2G, 3G or 4G for known mobile subtypes. Any
     * other case falls back to the subtype name, and then to "unknown" when that name is null or
     * empty. For example, a mobile subtype outside the switch whose name is "WCDMA" becomes "3G".
     * A non-Wi-Fi, non-mobile network with an empty subtype name becomes "unknown".
     */
    private String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) FxApplication.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        String type = null;
        if (info == null) {
            type = "unknown";
        } else if (!info.isConnected()) {
            type = null;
        } else {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = info.getSubtypeName();
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        type = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        type = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = "4G";
                        break;
                    default:
                        // The names are compared ignoring case, so "wcdma" also counts as 3G.
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA") ||
                                subTypeName.equalsIgnoreCase("WCDMA") ||
                                subTypeName.equalsIgnoreCase("CDMA2000")) {
                            type = "3G";
                        }
                        break;
                }
            }
            if (type == null) {
                type = info.getSubtypeName();
            }
            if (type == null || type.isEmpty()) {
                type = "unknown";
            }
        }
        return type;
    }
}
