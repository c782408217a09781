/*
 * Installs itself as the default handler for uncaught exceptions. On a crash it gathers package
 * version data and every public Build field into one static map. It writes that map, with the
 * stack trace added, to a private ".log" file. It then uploads every ".log" file in name order,
 * each on its own thread, and deletes a file once the server result is accepted. Finally it hands
 * the crash to the handler it replaced. init must run first, because every step uses the static
 * context.
 */
package com.cyrozo.keeper.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.cyrozo.keeper.Constant;
import com.cyrozo.keeper.FxApplication;
import com.cyrozo.keeper.R;
import com.cyrozo.keeper.utils.OKHttpManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONObject;

public class FxUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static FxUncaughtExceptionHandler instance = null;
    private static Context context = null;
    /**
     * Filled once per process by collectDeviceInfo and then reused; saveExceptionInfo writes its
     * stack_trace entry into this same map, so each crash replaces the previous trace.
     */
    private static HashMap<String, String> deviceInfo = null;
    private static final String suffix = ".log";
    private Thread.UncaughtExceptionHandler defaultHandler;

    private FxUncaughtExceptionHandler() {
    }

    /**
     * Synchronized, so threads racing on first use still share one handler and its saved default
     * handler.
     */
    public synchronized static FxUncaughtExceptionHandler getInstance() {
        if (instance == null) {
            instance = new FxUncaughtExceptionHandler();
        }
        return instance;
    }

    /**
     * Keeps the previous default handler before replacing it with this one. A repeated init keeps
     * the one found first, so a crash is never handed back to this handler.
     */
    public void init(Context context) {
        FxUncaughtExceptionHandler.context = context;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Returns early when init has not yet supplied a context, or when the map was already built,
     * so the package lookup runs at most once. A missing versionName is stored as "-".
     */
    public static void collectDeviceInfo() {
        if (context == null) {
            return;
        }

        if (deviceInfo != null) {
            return;
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                deviceInfo = new HashMap<String, String>();
                deviceInfo.put("version_name", pi.versionName == null ? "-" : pi.versionName);
                deviceInfo.put("version_code", Integer.toString(pi.versionCode));
                Log.d("miller", "device info = " + deviceInfo.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            deviceInfo = null;
        } catch (Exception e) {
            deviceInfo = null;
        }

        // Every public Build field is copied by name into the map, a null value as "null"; any
        // failure while reading fields is ignored.
        Field[] fields = Build.class.getFields();
        try {
            for (Field f : fields) {
                f.setAccessible(true);
                deviceInfo.put(f.getName(), String.valueOf(f.get(null)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the name of the file it wrote, or null when opening or writing fails; the file holds
     * the map's toString() form.
     */
    public static String saveExceptionInfo(Throwable e) {
        // generate stack trace string
        Writer info = new StringWriter();
        PrintWriter pw = new PrintWriter(info);
        e.printStackTrace(pw);
        String result = info.toString();
        pw.close();
        deviceInfo.put("stack_trace", result);

        // The name has a resolution of one second, so two crashes within the same second get the
        // same name, and the MODE_PRIVATE write replaces the earlier file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date());
        // File names embed a yyyyMMddHHmmss timestamp and end in the suffix that getFiles()
        // filters on.
        String fileName = "fx-crash-" + date + suffix;
        try {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(deviceInfo.toString().getBytes());
            out.flush();
            out.close();
        } catch (Exception fe) {
            fileName = null;
        }
        return fileName;
    }

    public void sendFiles() {
        String[] files = getFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        // Every name has the same prefix and a fixed-width timestamp, so sorting the names puts
        // files oldest first; the upload threads start in that order but may finish in any order.
        TreeSet<String> sortedFiles = new TreeSet<>();
        sortedFiles.addAll(Arrays.asList(files));
        for (String f : sortedFiles) {
            File file = new File(context.getFilesDir(), f);
            post(file);
        }
    }

    /**
     * Returns every name in the app's files directory that ends in ".log"; when listing fails,
     * dir.list gives null, which sendFiles treats as having nothing to send.
     */
    private String[] getFiles() {
        File dir = context.getFilesDir();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        };
        return dir.list(filter);
    }

    /**
     * A file that cannot be read is left in place and not sent. Otherwise its lines are joined,
     * each ending in "\n", and posted on a new thread. The file is deleted only when
     * isApiSuccessNoException accepts the result, so failed uploads are tried again on the next
     * sendFiles.
     */
    private void post(final File file) {
        StringBuffer buffer = new StringBuffer();
        try (FileInputStream in = new FileInputStream(file);
             InputStreamReader reader = new InputStreamReader(in)) {
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line + "\n");
            }
        } catch (Exception e) {
            return;
        }

        final String url = context.getResources().getString(R.string.log_url);
        final HashMap<String, String> params = new HashMap<>();
        params.put("platform", Constant.PLATFORM);
        params.put("content", buffer.toString());

        new Thread() {
            @Override
            public void run() {
                OKHttpManager okHttpManager = OKHttpManager.getInstance();
                JSONObject result = okHttpManager.post(url, params);

                if (okHttpManager.isApiSuccessNoException(result)) {
                    file.delete();
                }
            }
        }.start();
    }

    /**
     * Always returns true for the shown code paths, so uncaughtException hands the crash on to the
     * default handler (which ends the process), or takes the exit() branch when there is none.
     */
    private boolean handleException(Throwable e) {
        if (e == null) {
            return true;
        }

        collectDeviceInfo();
        saveExceptionInfo(e);
        sendFiles();
        return true;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // handleException returns true here, so the branch depends only on whether init found an
        // earlier default handler.
        if (handleException(e) && defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            FxApplication.getInstance().exit();
        }
    }
}
