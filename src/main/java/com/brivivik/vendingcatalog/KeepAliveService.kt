package com.brivivik.vendingcatalog

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Keeps the app's process alive: a started service that the system restarts when it is killed. */
class KeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    companion object {
        fun start(context: Context) {
            runCatching { context.startService(Intent(context, KeepAliveService::class.java)) }
        }
    }
}
