/*
 * Installs itself as the process-wide default uncaught-exception handler and turns a crash into a
 * text report. getInstance keeps one shared instance, and init must run before a crash so the
 * earlier handler is saved and this one takes its place. On a crash, uncaughtException builds the
 * report in the shared stringBuilder through addMessage: package details, the crash time, every
 * non-null static field of Build, then the stack traces of the throwable and its causes. The
 * report is written to ExceptionFilepath when that is set, then handed to
 * UncaughtExceptionActivity before the process exits.
 */
package com.DorbeMex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{
    
    /**
     * Single shared instance; its context comes from the first getInstance call, and later context
     * arguments are ignored.
     */
    private static MyUncaughtExceptionHandler myUncaughtExceptionHandler;
    
    /**
     * The handler that was default before init; it gets the crash when the throwable is null or
     * the log write fails.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    
    private Context context;

    /**
     * Empty disables writing; an existing directory gets a new time-stamped file inside it; any
     * other path is used as the file itself, created with parent directories if absent and
     * overwritten if present.
     */
    public static String ExceptionFilepath = "";
    
    /**
     * Replaced with a fresh builder at each crash, so addMessage appends only to the current
     * report.
     */
    private StringBuilder stringBuilder;
    
    private MyUncaughtExceptionHandler(Context context){
        this.context = context;
    }


    public static MyUncaughtExceptionHandler getInstance(Context context){
        // The class lock keeps two racing threads from each creating an instance.
        synchronized(MyUncaughtExceptionHandler.class){
            if(myUncaughtExceptionHandler == null){
                myUncaughtExceptionHandler = new MyUncaughtExceptionHandler(context);
            }
        }
        return myUncaughtExceptionHandler;
    }

    public void init() {
        // Saved before replacing it so the earlier handler can still be called from
        // uncaughtException.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    
    /**
     * Writes one line "key = value"; String arrays print through Arrays.asList, so {"a","b"} gives
     * "key = [a, b]", and a null key writes the value alone.
     */
    private void addMessage(String key,Object value){



        if (value instanceof String[]){
            String[] strings = (String[])value;
            stringBuilder
                    .append(key).append(" = ")
                    .append(Arrays.asList(strings))
                    .append("\n");
            return;
        }
        if (key == null){
            stringBuilder
                    .append(value)
                    .append("\n");
        }else {
            stringBuilder
                    .append(key).append(" = ")
                    .append(value)
                    .append("\n");
        }


    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if(throwable == null){
            defaultUncaughtExceptionHandler.uncaughtException(thread,throwable);
        }

        // Millisecond precision keeps file names apart for two crashes within the same second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy年MM月dd日HH时mm分ss.SSS秒"
                ,Locale.getDefault());
        String crashTime = simpleDateFormat.format(new Date());
        stringBuilder = new StringBuilder();

        addMessage(null,"<==========应用信息==========>");
        addMessage(null,"\n");
        try {
            PackageManager packageManager = context.getPackageManager();
            // A missing package is caught below and noted in the report instead of stopping it.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            addMessage("应用名称",packageManager.getApplicationLabel(applicationInfo).toString());
            addMessage("应用包名",packageInfo.packageName);
            addMessage("版本名",packageInfo.versionName);
            addMessage("版本号",packageInfo.versionCode);
            addMessage("最小SDK版本",applicationInfo.minSdkVersion);
            addMessage("目标SDK版本",applicationInfo.targetSdkVersion);
        }catch (PackageManager.NameNotFoundException nameNotFoundException){
            nameNotFoundException.printStackTrace();
            addMessage("error","记录版本信息失败！" + nameNotFoundException.getMessage());
        }
        addMessage("崩溃时间",crashTime);
        addMessage(null,"\n");
        addMessage(null,"<==========设备信息==========>");
        addMessage(null,"\n");
        // getDeclaredFields includes private fields, which is why setAccessible is called before
        // reading.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields){
            try {
                // 暴力反射 ，获取私有的信息
                field.setAccessible(true);
                // Only static fields are read, with a null receiver. Null values are skipped.
                if (!Modifier.isStatic(field.getModifiers())) continue;
                Object o = field.get(null);
                if (o != null){
                    addMessage(field.getName(),o);
                }
            }catch (IllegalAccessException illegalAccessException){
                illegalAccessException.printStackTrace();
                addMessage("error","记录设备信息失败！" + illegalAccessException.getMessage());
            }
        }
        addMessage(null,"\n");
        addMessage(null,"<==========崩溃信息==========>");
        addMessage(null,"\n");
        // The throwable's own printStackTrace already prints its "Caused by" chain, and the loop
        // then prints each cause again in full.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null){
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        printWriter.close();
        addMessage(null,stringWriter.toString());
        boolean writeFailed = false;
        try{
            if (!ExceptionFilepath.equals("")){
                File file = new File(ExceptionFilepath);
                if (file.exists() && file.isDirectory()){
                    // For example "/sdcard/logs" becomes "/sdcard/logs/" followed by the fixed
                    // prefix, crashTime and ".log".
                    file = new File(getDirectory(ExceptionFilepath) + "崩溃异常——"+ crashTime + ".log");
                }
                if (!file.exists()){
                    createFile(file);
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // getBytes uses the platform default charset for the report text.
                fileOutputStream.write(stringBuilder.toString().getBytes());
                fileOutputStream.close();
            }
        }catch (IOException ioException){
            ioException.printStackTrace();
            writeFailed = true;
        }
        //提供自定义的UncaughtExceptionActivity页面
        Intent intent = new Intent(context, UncaughtExceptionActivity.class);
        // Needed because context need not be an Activity, and starting an activity outside one
        // requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("error", stringBuilder.toString());
        // The screen runs in a new process, so the restart activity's class goes with the report.
        if (UncaughtExceptionActivity.启动Activity != null){
            intent.putExtra("restart", UncaughtExceptionActivity.启动Activity.getClass().getName());
        }

        context.startActivity(intent);
        // The replaced handler may end the process, so a failed write reaches it after the start.
        if (writeFailed){
            defaultUncaughtExceptionHandler.uncaughtException(thread,throwable);
        }
        // Ends the process when the replaced handler did not.
        System.exit(1);
    }

    /**
     * Creates missing parent directories first; returns createNewFile's result, or false when it
     * throws.
     */
    private static boolean createFile(File file){
        try {
            if (!file.getParentFile().exists()) {
                //如果没有上级目录，就创建一个，如果有，就不走这一步了
                file.getParentFile().mkdirs();
            }
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ensures exactly one trailing slash: "/a/logs" becomes "/a/logs/", "/a/logs/" is unchanged.
     */
    private String getDirectory(String path){
        return path.endsWith("/") ? path : path + "/";
    }
}
