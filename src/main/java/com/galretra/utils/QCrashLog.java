/*
 * Starts Bugly crash reporting with a fixed app version string and tags reports with the given
 * user id, keeping the context in a static field.
 */
package com.galretra.utils;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * 检测程序崩溃
 */
public class QCrashLog {

    private static Context context;

    public static void CrashLog(Context context, String userId){
        QCrashLog.context = context;
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setAppVersion("V.2017.8.8");
        // 初始化Bugly
        CrashReport.initCrashReport(context,"YOUR_BUGLY_APP_ID", true, strategy);
        CrashReport.setUserId(userId);
    }
}
