/*
 * Runs as a started, unbound Android service that, on creation, brings up the command manager and
 * BLE peripheral and then checks device activation before normal startup. onStartCommand
 * dispatches on the intent action: start or stop the cron scheduler, stop everything, rerun the
 * cron scheduler in the background after a configuration change, or take a default path that
 * initializes motion control and restores cron and watchdog state. The service and cron running
 * flags are kept in default shared preferences as "service_running" and "cron_was_running". The
 * companion isRunning and restoreCronState read those flags back, while a separate
 * "TallevoService" preferences file holds the day's first start time. When an intent carries
 * EXTRA_FOREGROUND, a low-importance notification with open and stop actions is posted before the
 * action is handled.
 */
package com.tallevo.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.tallevo.android.R
import com.tallevo.android.command.CommandManager
import com.tallevo.android.local.BleLinkPeripheral
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.util.ActivationManager
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServiceWatchdog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TallevoService : Service() {
    companion object {
        private const val TAG = "TallevoService"
        private const val CHANNEL_ID = "TallevoServiceChannel"
        private const val NOTIFICATION_ID = 1001
        
        const val ACTION_START = "com.tallevo.android.service.START"
        const val ACTION_STOP = "com.tallevo.android.service.STOP"
        const val ACTION_RESTART_AFTER_CONFIG_CHANGE = "com.tallevo.android.service.RESTART_AFTER_CONFIG_CHANGE"
        const val ACTION_START_CRON = "com.tallevo.android.service.START_CRON"
        const val ACTION_STOP_CRON = "com.tallevo.android.service.STOP_CRON"
        /** Set on an intent given to startForegroundService: the service then calls startForeground. */
        const val EXTRA_FOREGROUND = "com.tallevo.android.service.extra.FOREGROUND"
        
        /**
         * Reads only the persisted "service_running" flag written by saveServiceState, so it
         * reports the last saved state and not whether a live instance exists; it returns false
         * when the flag was never written.
         */
        fun isRunning(context: Context): Boolean {
            val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("service_running", false)
        }
    }

    /**
     * The shared Job lets onDestroy cancel every coroutine launched here at once; work in this
     * scope runs on the Default dispatcher, off the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * Created on first use, so the scheduler instance is only obtained when an action or the
     * default path actually touches it.
     */
    private val cronScheduler: CronScheduler by lazy { CronScheduler.getInstance(this) }
    private val serviceWatchdog: ServiceWatchdog by lazy { ServiceWatchdog.getInstance(this) }
    
    /**
     * Command Manager per gestire comandi in arrivo
     */
    private lateinit var commandManager: CommandManager

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    
    /**
     * Primo avvio: inizializza Command Manager, verifica attivazione e crea canale notifiche
     */
    override fun onCreate() {
        // The command manager and BLE peripheral are started before the activation check, so they
        // run even while the device still awaits activation.
        super.onCreate()
        
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.COMMAND_MANAGER,
            "onCreate",
            "service_create",
            mapOf("status" to "creating", "mode" to "background_optimized")
        )
        
        // Inizializza Command Manager
        commandManager = CommandManager.getInstance(this)

        // Avvia periferica BLE
        BleLinkPeripheral.getInstance(this).start()
        
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.COMMAND_MANAGER,
            "onCreate",
            "command_manager_initialized",
            mapOf("manager" to "<redacted>")
        )

        // Activation check
        val activationManager = ActivationManager(this)

        // When activation is required, onCreate launches the activation screen and returns early,
        // so the notification channel is not created and the CameraService check is skipped.
        if (activationManager.isActivationRequired()) {
            // Launch activation screen
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "onCreate",
                "activation_required",
                mapOf(
                    "nIdDevice" to "0",
                    "action" to "launching_activation_screen"
                )
            )

            // Start activation activity
            val intent = Intent(this, com.tallevo.android.ui.ActivationActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a Service
            // context rather than an Activity; SINGLE_TOP and REORDER_TO_FRONT reuse an existing
            // activation screen instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "onCreate",
                "service_waiting_for_activation",
                mapOf(
                    "status" to "pending_activation",
                    "note" to "activation_will_start_from_activity"
                )
            )
            // Returning here still leaves the service created, so any pending onStartCommand call
            // runs afterwards and may take the default path.
            return
        }

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "onCreate",
            "device_activated",
            mapOf(
                "nIdDevice" to "configured",
                "status" to "proceeding_with_normal_operations"
            )
        )

        // Device is activated, proceed with normal service startup
        createNotificationChannel()
        
        // Verifica stato CameraService (solo informativo)
        try {
            // Informational only: the result is logged, and any exception is routed to
            // ExceptionHandler so a failing camera lookup cannot abort onCreate.
            val cameraService = CameraService.getInstance(this)
            val lifecycleStatus = cameraService.isLifecycleOwnerInitialized
            MasterLogger.log(
                MasterLogger.Level.DEBUG,
                MasterLogger.Component.CAMERA_SERVICE,
                "onCreate",
                "camera_service_state_check",
                mapOf("lifecycle_owner_initialized" to lifecycleStatus.toString())
            )
        } catch (e: Exception) {
            ExceptionHandler.handle(this, "TallevoService", "CameraService state check", e)
        }
    }
    
    /**
     * Gestisce le azioni del servizio; senza un'azione riconosciuta
     * esegue l'avvio normale e ripristina cron e watchdog.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel is created again here because onCreate can return before creating it; on
        // Android 8+ a notification needs an existing channel, and creating a channel with the
        // same ID again is harmless.
        if (intent?.getBooleanExtra(EXTRA_FOREGROUND, false) == true) {
            createNotificationChannel()
            startForeground(NOTIFICATION_ID, createNotification())
        }
        // A null intent, as delivered when the system restarts a START_STICKY service, has a null
        // action and falls to the default branch; ACTION_START has no case of its own and is
        // handled there too.
        when (intent?.action) {
            ACTION_START_CRON -> {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.CRON_SCHEDULER,
                    "onStartCommand",
                    "start_cron_action",
                    mapOf("action" to "start_cron")
                )
                // The cron flag and the service flag are both set to true, so a later default
                // start resumes the scheduler through restoreCronState.
                cronScheduler.start()
                saveCronState(true)
                saveServiceState(true)
            }
            ACTION_STOP -> {
                // Comando di stop esplicito (es. dalla notifica)
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "onStartCommand",
                    "stop_command",
                    mapOf("action" to "stop")
                )
                // The saved cron flag is set to false, so a later default start leaves the
                // scheduler stopped instead of restarting it.
                cronScheduler.stop()
                saveCronState(false)
                saveServiceState(false)
                // Ferma il servizio (il watchdog non viene fermato)
                stopSelf()
                // START_NOT_STICKY keeps the system from recreating the service after this
                // explicit stop.
                return START_NOT_STICKY
            }
            ACTION_RESTART_AFTER_CONFIG_CHANGE -> {
                // Riavvia dopo cambio configurazione
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.CONFIG_MANAGER,
                    "onStartCommand",
                    "config_restart_requested",
                    mapOf("action" to "restart_after_config_change")
                )
                // Runs in serviceScope so the scheduler stop and start happen off the main thread;
                // onDestroy cancels the coroutine if the service goes away first.
                serviceScope.launch {
                    try {
                        // Ricrea CommandManager con nuova configurazione
                        val wasRunning = androidx.preference.PreferenceManager
                            .getDefaultSharedPreferences(this@TallevoService)
                            .getBoolean("cron_was_running", true)
                        
                        // The saved flag defaults to true when absent, so a scheduler with no
                        // recorded state is treated as running and is restarted.
                        if (wasRunning) {
                            cronScheduler.stop()
                        }
                        // Reassigns the field from the same getInstance factory used in onCreate,
                        // between stopping and starting the scheduler.
                        commandManager = CommandManager.getInstance(this@TallevoService)
                        
                        if (wasRunning) {
                            cronScheduler.start()
                        }
                        
                        MasterLogger.log(
                            MasterLogger.Level.INFO,
                            MasterLogger.Component.CONFIG_MANAGER,
                            "config_restart",
                            "config_restart_completed",
                            mapOf("status" to "success")
                        )
                    } catch (e: Exception) {
                        ExceptionHandler.handle(this@TallevoService, "TallevoService", "configuration restart", e)
                    }
                }
            }
            ACTION_STOP_CRON -> {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.CRON_SCHEDULER,
                    "onStartCommand",
                    "stop_cron_action",
                    mapOf("action" to "stop_cron")
                )
                // Unlike ACTION_STOP, this clears only the cron flag; the service stays running
                // and keeps its service flag.
                cronScheduler.stop()
                saveCronState(false)
            }
            else -> {
                // Default start or recovery
                // 🔄 Inizializza MotionController quando il servizio parte
                com.tallevo.android.motion.MotionController.initialize(this)
                // The default path marks the service as running before it records the start time
                // and restores cron and watchdog state.
                saveServiceState(true)
                saveServiceStartTimeIfNeeded()
                // Restores the scheduler from the saved flag before the watchdog restores its own
                // state.
                restoreCronState()
                serviceWatchdog.restoreWatchdogState()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which re-enters
        // this method with a null intent and the default path.
        return START_STICKY
    }
    
    /**
     * Salva il timestamp della prima attivazione del servizio della giornata.
     * Mantiene il timestamp se il servizio riparte nello stesso giorno con lo stesso crontab.
     * Resetta solo se cambia il giorno o il crontab.
     */
    private fun saveServiceStartTimeIfNeeded() {
        try {
            // A preferences file separate from the default one used for the running flags.
            val prefs = getSharedPreferences("TallevoService", Context.MODE_PRIVATE)
            // Dates are compared as "yyyy-MM-dd" strings in the device locale, so a new calendar
            // day produces a different string and a reset.
            val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
            val storedDate = prefs.getString("service_first_start_date", "")
            // A change to the crontab text usually changes its hashCode, which counts as a crontab
            // change; two texts that share a hash would not be told apart.
            val crontabHash = CronManager(this).getCrontab().hashCode().toString()
            val storedHash = prefs.getString("crontab_hash_at_start", "")
            
            // Resetta solo se nuovo giorno o crontab cambiato
            val isNewDay = storedDate != today
            // On the first call both stored values are the empty-string default, so the comparison
            // with today's values makes at least the date differ and a start time gets recorded.
            val isCrontabChanged = storedHash != crontabHash
            
            // Example: stored date is yesterday and the hash is unchanged, so isNewDay is true, a
            // new timestamp is saved and the reason is "new_day". With the same day but a
            // different hash, the reason is "cron_update". When both differ, "new_day" wins.
            if (isNewDay || isCrontabChanged) {
                val startTime = System.currentTimeMillis()
                prefs.edit().apply {
                    putLong("service_first_start_today", startTime)
                    putString("service_first_start_date", today)
                    putString("crontab_hash_at_start", crontabHash)
                    apply()
                }
                
                val reason = if (isNewDay) "new_day" else "cron_update"
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "saveServiceStartTime",
                    "service_start_recorded",
                    mapOf(
                        "reason" to reason,
                        "date" to today,
                        "timestamp" to startTime.toString()
                    )
                )
            } else {
                // Stesso giorno e stesso crontab - mantieni il timestamp originale
                MasterLogger.log(
                    MasterLogger.Level.DEBUG,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "saveServiceStartTime",
                    "service_start_timestamp_unchanged",
                    mapOf(
                        "date" to today,
                        "reason" to "same_day_and_cron"
                    )
                )
            }
        } catch (e: Exception) {
            // Any failure, including reading the crontab, is handed to ExceptionHandler and not
            // rethrown, so the rest of the default start path still runs.
            ExceptionHandler.handle(this, "TallevoService", "Save service start time", e)
        }
    }
    
    /**
     * Cleanup: ferma servizi e pulisce stato
     */
    override fun onDestroy() {
        super.onDestroy()
        
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "onDestroy",
            "service_destroy",
            mapOf("status" to "destroying")
        )
        
        // Cancels the scope's Job, stopping any configuration-restart coroutine still in progress.
        serviceScope.coroutineContext[Job]?.cancel()

        // Ferma periferica BLE
        BleLinkPeripheral.getInstance(this).stop()

        // Ferma cron scheduler e watchdog
        cronScheduler.stop()
        // The watchdog is stopped only here, not on ACTION_STOP, which ends the service through
        // stopSelf and so also reaches onDestroy.
        serviceWatchdog.stopWatchdog()
        
        // Salva stato non-running
        saveServiceState(false)
    }
    
    /**
     * Salva stato del servizio principale
     */
    private fun saveServiceState(isRunning: Boolean) {
        // apply() writes asynchronously, so isRunning may briefly read the old value right after
        // this call.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putBoolean("service_running", isRunning)
            apply()
        }
        MasterLogger.log(
            MasterLogger.Level.DEBUG,
            MasterLogger.Component.SYSTEM_HEALTH,
            "saveServiceState",
            "service_state_saved",
            mapOf("service_running" to isRunning.toString())
        )
    }
    
    /**
     * Salva stato del cron scheduler
     */
    private fun saveCronState(isRunning: Boolean) {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().apply {
            putBoolean("cron_was_running", isRunning)
            apply()
        }
        MasterLogger.log(
            MasterLogger.Level.DEBUG,
            MasterLogger.Component.CRON_SCHEDULER,
            "saveCronState",
            "cron_state_saved",
            mapOf("cron_running" to isRunning.toString())
        )
    }
    
    /**
     * Ripristina stato cron scheduler dopo riavvio
     */
    private fun restoreCronState() {
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to true, so on first run, with no stored flag, the scheduler is
        // force-restarted.
        val wasRunning = prefs.getBoolean("cron_was_running", true) // Default: true
        
        if (wasRunning) {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CRON_SCHEDULER,
                "restoreCronState",
                "cron_scheduler_restoring",
                mapOf("was_running" to "true")
            )
            cronScheduler.forceRestart()
        } else {
            MasterLogger.log(
                MasterLogger.Level.DEBUG,
                MasterLogger.Component.CRON_SCHEDULER,
                "restoreCronState",
                "cron_scheduler_remains_stopped",
                mapOf("was_running" to "false")
            )
        }
    }
    
    private fun createNotificationChannel() {
        val channelName = getString(R.string.app_name)
        // Low importance keeps the persistent foreground notification silent and unobtrusive.
        val importance = NotificationManager.IMPORTANCE_LOW
        
        val channel = NotificationChannel(CHANNEL_ID, channelName, importance).apply {
            description = "TALLEVO monitoring service"
            setShowBadge(false)
        }
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
    
    private fun createNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE gives the pending intent a mutability flag, which Android 12 and later
        // require, and stops other apps from altering its intent.
        val openPendingIntent = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE
        )
        
        // Add stop action
        val stopIntent = Intent(this, TallevoService::class.java).apply {
            action = ACTION_STOP
        }
        // Tapping the stop action delivers ACTION_STOP back to this service through
        // onStartCommand.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE
        )
        
        // The builder uses CHANNEL_ID, so createNotificationChannel must have run before this
        // notification is posted on Android 8+.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_running))
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentIntent(openPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop_service), stopPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
