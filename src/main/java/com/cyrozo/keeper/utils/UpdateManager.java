/*
 * Finds an app update, asks the user about it, downloads the package and hands it to the
 * installer. Either checkUpdate, a server query on a worker thread, or manualUpdate, a ready map,
 * fills updateParams, pkgPath and pkgName, sets hasUpdate and posts SHOW_NOTICE_DIALOG to handler,
 * so every dialog is built on the handler's thread. Accepting opens a progress dialog and starts a
 * download whose OKHttpManager.Callback reports back through the same handler with codes 1, 2 and
 * 4. Before install, the package must carry this app's package name and signatures.
 */
package com.cyrozo.keeper.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.FxApplication;
import com.cyrozo.keeper.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    private Context context;
    private String pkgPath;
    private String pkgName;
    private AlertDialog dialogDownload;

    /**
     * Kept apart from the codes 1, 2 and 4 that handler also receives from the download callback.
     */
    private static final int SHOW_NOTICE_DIALOG = 2048;
    /**
     * Compared with the type field in its string form "2"; declining an update of that type closes
     * the app.
     */
    private static final int MUST_UPDATE = 2;
    /**
     * Filled on the checking thread and read later from the handler thread and the download
     * thread.
     */
    HashMap<String, String> updateParams = null;
    private boolean hasUpdate = false;

    // 更新时显示进度条载体
    private ProgressBar progressBar;
    private OKHttpManager.Callback callback;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void manualUpdate(HashMap<String, String> updateInfo) {
        updateParams = new HashMap<>();
        // Copies only the five known keys and drops any other key, so extra entries in updateInfo
        // cannot affect the count below.
        Iterator<Map.Entry<String, String>> iter = updateInfo.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> kv = iter.next();
            String key = kv.getKey();
            String val = kv.getValue();

            switch (key) {
                case "version":
                case "version_num":
                case "desc":
                case "pkg_url":
                case "type":
                    updateParams.put(key, val);
                    break;
                default:
                    break;
            }
        }

        Log.d("miller", "manual update params = " + updateInfo.toString());

        // Only five keys can be copied, so >= 5 means all of them are present, even with null
        // values; a map lacking type has size 4 and nothing happens.
        if (updateParams.size() >= 5) {
            File extFile = Environment.getExternalStorageDirectory();
            // For version 1.2 the package lands in the fxkeeper_autoupdate folder under external
            // storage as cyrozo_keepr_1.2.pkg.
            pkgPath = extFile.getAbsolutePath() + "/fxkeeper_autoupdate/";
            pkgName = "cyrozo_keepr_" + updateParams.get("version") + ".pkg";
            hasUpdate = true;
            // Posting instead of calling showNoticeDialog directly builds the dialog on the
            // handler's thread, whichever thread called this method.
            handler.sendEmptyMessage(SHOW_NOTICE_DIALOG);
        }
    }

    /**
     * 检查app更新
     */
    public void checkUpdate() {
        final String url = context.getResources().getString(R.string.check_update_url);

        // The request runs on its own thread because Android forbids network calls on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> getParams = new HashMap<>();
                getParams.put("platform", Constant.PLATFORM);
                getParams.put("version_num", Integer.toString(Constant.APP_VERSION_NUM));

                Set<String> mustContainKeys = new HashSet<>();
                mustContainKeys.add("data");

                OKHttpManager okHttpManager = OKHttpManager.getInstance();
                JSONObject jsonObject = okHttpManager.get(url, getParams);
                // No dialog appears unless OKHttpManager accepts the response and it contains a
                // data key; failures end silently.
                if (!okHttpManager.isApiSuccessNoException(jsonObject, mustContainKeys, OKHttpManager.IS_ONLY_RETURN_RES)) {
                    return;
                }

                try {
                    // getString throws when a field is missing, which ends the thread with no
                    // dialog and can leave updateParams partly filled.
                    jsonObject = jsonObject.getJSONObject("data");

                    updateParams = new HashMap<>();
                    updateParams.put("version", jsonObject.getString("version"));
                    updateParams.put("version_num", jsonObject.getString("version_num"));
                    updateParams.put("desc", jsonObject.getString("desc"));
                    updateParams.put("pkg_url", jsonObject.getString("pkg_url"));
                    updateParams.put("type", jsonObject.getString("type"));

                    File extFile = Environment.getExternalStorageDirectory();
                    pkgPath = extFile.getAbsolutePath() + "/fxkeeper_autoupdate/";
                    pkgName = "cyrozo_keepr_" + updateParams.get("version") + ".pkg";
                    hasUpdate = true;
                    handler.sendEmptyMessage(SHOW_NOTICE_DIALOG);

                } catch (JSONException e) {
                    return;
                }
            }
        }.start();
    }

    /**
     * 显示升级提示对话框
     */
    private void showNoticeDialog() {
        if (hasUpdate) {
            // Not cancelable, so the back key cannot dismiss it; the user must pick one of the two
            // buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("有新版本了")
                    .setMessage(updateParams.get("desc"))
                    .setCancelable(false)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showDownloadDialog();
                        }
                    })
                    .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("miller", "onclick type = " + updateParams.get("type"));
                            // For type 2, declining exits the whole app instead of only closing
                            // the dialog.
                            if (updateParams.get("type").equals(Integer.toString(MUST_UPDATE))) {
                                Log.d("miller", "onclick type must update = " + updateParams.get("type"));
                                FxApplication.getInstance().exit();
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog noticeDialog = builder.create();
            noticeDialog.show();
        }
    }

    /**
     * 显示下载进度
     */
    private void showDownloadDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.keeper_progress_bar, null);
        progressBar = (ProgressBar) v.findViewById(R.id.keeper_progress_bar);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("更新中...")
                .setView(v)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel zeroes last_check_update and then tells the running download to
                        // stop through its callback.
                        PreferenceManager.getInstance().setLong("last_check_update", 0);
                        dialog.dismiss();
                        callback.setCanceled();
                    }
                });

        dialogDownload = builder.create();
        dialogDownload.show();
        // The dialog is created before the download starts, so handler codes 1 and 2 always find
        // dialogDownload set.
        download();
    }

    /**
     * 下载文件
     */
    private void download() {
        // Set before the thread starts, so the dialog's cancel button always finds it.
        callback = new OKHttpManager.Callback(pkgPath, pkgName, handler);
        new Thread() {
            @Override
            public void run() {
                String url = updateParams.get("pkg_url");

                OKHttpManager okHttpManager = OKHttpManager.getInstance();
                okHttpManager.download(url, callback);
            }
        }.start();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs UpdateManager, so
     * that thread needs a Looper and runs every dialog step.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_NOTICE_DIALOG:
                    showNoticeDialog();
                    break;
                // Code 1 ends the download: the progress dialog closes and install checks and
                // opens the package; code 2 reports failure.
                case 1:
                    dialogDownload.dismiss();
                    install();
                    break;
                case 2:
                    Toast.makeText(context, "下载更新失败", Toast.LENGTH_SHORT).show();
                    dialogDownload.dismiss();
                    break;
                case 4:
                    // Code 4 carries the progress value in arg1, applied directly to the bar.
                    progressBar.setProgress(msg.arg1);
                default:
                    break;
            }
        }
    };

    /**
     * 安装下载的安装包
     */
    private void install() {
        File file = new File(pkgPath+pkgName);
        if (file.exists()) {
            // A package whose name or signatures differ from the running app is rejected with the
            // same toast as a failed download.
            if (!isSignedLikeThisApp(file)) {
                Toast.makeText(context, "下载更新失败", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(Uri.parse("file://"+file.toString()),"application/vnd.android.package-archive");
            context.startActivity(it);
        }
    }

    /**
     * Reads the archive's signatures without installing it and accepts it only when its package
     * name equals this app's and Arrays.equals finds the installed signatures identical in count
     * and order; unreadable archives, missing signatures and lookup failures all give false.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
