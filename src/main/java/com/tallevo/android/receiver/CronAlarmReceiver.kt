package com.tallevo.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.tallevo.android.util.CronScheduler

/**
 * Receives the exact alarms armed by [CronScheduler], one per crontab line, and hands the
 * line back to the scheduler, which dispatches its command and arms the next time.
 */
class CronAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != CronScheduler.ACTION_CRON_ALARM) return
        val line = intent.getStringExtra(CronScheduler.EXTRA_CRON_LINE) ?: return
        CronScheduler.getInstance(context).onAlarm(
            line,
            intent.getIntExtra(CronScheduler.EXTRA_REQUEST_CODE, 0),
            intent.getLongExtra(CronScheduler.EXTRA_TRIGGER_MS, 0L)
        )
    }
}
