/*
 * Keeps a list of opened activities so exit can finish them all at once, plus one static slot for
 * a transparent activity that exitTransparentActivity finishes and clears. getInstance gives null
 * until onCreate has run.
 */
package com.example.ozs.zkdm102;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class SysApplication extends Application {
    private static SysApplication instance;
    private static Activity transparentActivity;
    /**
     * Entries leave only through exit, so finished activities stay listed until then.
     */
    private List<Activity> activityList = new LinkedList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SysApplication getInstance() {
        return instance;
    }

    //记住打开的页面
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    //关闭所有页面，退出程序
    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }

    //记住透明的 activity
    public static void addTransparentActivity(Activity activity) {
        transparentActivity = activity;
    }

    //关闭透明的 activity
    public static void exitTransparentActivity() {
        if (transparentActivity != null) {
            transparentActivity.finish();
            transparentActivity = null;
        }
    }
}
