/*
 * Counts started activities to tell a cold launch, a quick return from the background and a return
 * after five minutes or more apart, and posts START or RESUME_IDLE on the shared bus to match. The
 * count and the pause time change only inside the lifecycle callbacks registered in onCreate,
 * which also schedules a referrer save while a stored flag is unset.
 */
package com.lib.valneria;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.rxbus.event.RxBus;

import valneria.config.event.LifeCycleEvent;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.cloud.CloudAccountManager;
import valneria.receiver.InstallListener;
import valneria.utils.AppUtils;

import java.math.BigDecimal;
import java.util.Date;

public class MyApplication extends MultiDexApplication {
    /**
     * Number of activities started and not yet stopped; zero means no screen of the app is
     * visible.
     */
    public int mActivityCount = 0;
    /**
     * Holds -2 from launch until the first stop. After that it holds the time in milliseconds when
     * a stop brought the count to zero, or -1 after stops that leave activities running and after
     * most starts.
     */
    private long mLastPauseTime = -2;
    private static MyApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // A default of -1 marks the preference as never written, and only then is the referrer
        // save scheduled, 1500 ms later.
        if (AppUtils.getIntPref(this, "point_invalid", -1) == -1) {
            InstallListener.scheduleReferrerSave(this, 1500L);
        }

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // This is tracked only on the first activity start after app launch.
                if (mActivityCount == 0 && -2 == mLastPauseTime) {
                    AnalyticsTracker.trackGeneral(MyApplication.this, "開啟APP");

                    if (CloudAccountManager.isBound(MyApplication.this)) {
                        AnalyticsTracker.trackGeneral(MyApplication.this, "開啟APP-登入使用者");
                    }
                }

                if (mActivityCount == 0) { // 有頁面要被使用者看到 目前計數為0代表
                    if (-2 == mLastPauseTime) { // 判斷是否是第一次註冊計數(假設-2代表應用剛開啟)
                        Log.v("lifecycle", ">>>>>>>>>>>>>>>>>>>切到前台  第一次直接跳出密碼");
                        try {
                            RxBus.getDefault().post(LifeCycleEvent.START);
                        } catch (Exception e) {
                            // RxBus 不能註冊成功問題
                            AnalyticsTracker.trackGeneral(MyApplication.this, "錯誤! Application無法載入RxBus");
                            e.printStackTrace();
                        }
                    } else { // 狀況為：App 在背景之後再回到前台
                        Date date = new Date();
                        long currentTime = date.getTime();
                        // Elapsed time in milliseconds since the count last reached zero. For
                        // example, a pause at 1,000,000 and a return at 1,400,000 give 400,000,
                        // which is at least 300,000 (five minutes), so RESUME_IDLE is posted.
                        double intervalTime = new BigDecimal(currentTime).subtract(new BigDecimal(mLastPauseTime)).doubleValue();
                        Log.v("lifecycle", ">>>>>>>>>>>>>>>>>>>切到前台  判斷經過時間數值為 " + intervalTime);
                        if (intervalTime >= 5 * 60 * 1000) {
                            Log.v("lifecycle", ">>>>>>>>>>>>>>>>>>>切到前台  需跳出密碼");
                            try {
                                RxBus.getDefault().post(LifeCycleEvent.RESUME_IDLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            mLastPauseTime = -1;
                            try {
                                RxBus.getDefault().post(LifeCycleEvent.START);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Reached when a second activity starts before any activity has stopped since
                    // launch; this case also posts RESUME_IDLE.
                    if (-2 == mLastPauseTime) { // 計數不為0但仍為初始值 同樣跳出解鎖密碼
                        Log.v("lifecycle", ">>>>>>>>>>>>>>>>>>>判断进入解锁手势密码");

                        try {
                            RxBus.getDefault().post(LifeCycleEvent.RESUME_IDLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mLastPauseTime = -1;
                }
                // Incremented last, so every check above sees the count as it was before this
                // activity started.
                mActivityCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivityCount--; // 計數登記
                // The count reaching zero means the app went to the background; the time kept here
                // is what the next start measures against.
                if (mActivityCount == 0) { // 已沒有頁面被前台使用者看到 紀錄時間點
                    Date date = new Date();
                    mLastPauseTime = date.getTime();
                } else {
                    mLastPauseTime = -1;
                }
            }
        });
    }
}
