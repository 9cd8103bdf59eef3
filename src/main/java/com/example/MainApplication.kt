package com.example

import android.app.Application
import android.content.Context
import com.example.utils.AppForegroundTracker
import com.example.utils.CrashReporter
import com.example.utils.FirebaseNotificationService
import com.example.utils.InstallTracker
import com.example.utils.SoftsubAlarmScheduler
import com.example.utils.SoftsubCheckWorker
import com.example.utils.SoftsubNotificationManager

/**
 * Application.onCreate runs once per process, before any activity, service or receiver of the app
 * is created.
 */
open class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // These initialisers run in this order before the channel, FCM and scheduling calls below.
        CrashReporter.init(this)
        InstallTracker.init(this)
        AppForegroundTracker.init(this)   // شروع مانیتورینگ فورگراند/بک‌گراند
        
        // ایجاد کانال نوتیفیکیشن
        SoftsubNotificationManager.createNotificationChannel(this)
        
        // مقداردهی اولیه FCM
        FirebaseNotificationService.initializeFCM(this)
        
        // برنامه‌ریزی بررسی دوره‌ای سابتایتل‌ها با WorkManager
        SoftsubCheckWorker.schedulePeriodic(this)
        
        // برنامه‌ریزی Alarm برای بررسی سابتایتل‌ها بعد از 4 ثانیه
        SoftsubAlarmScheduler.scheduleNext(this, delaySeconds = 4)
    }
}
