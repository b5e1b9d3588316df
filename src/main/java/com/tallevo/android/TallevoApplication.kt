package com.tallevo.android

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.tallevo.android.ble.BleManager
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.SendStatCommand
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.service.CameraService
import com.tallevo.android.service.PhotoPipeline
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.stats.Bx5HourlyStatsWorker
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.FactoryProvisioningManager
import com.tallevo.android.util.KioskModeManager
import com.tallevo.android.util.ManualLifecycleOwner
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.RollbackManager
import com.tallevo.android.util.ScreenBrightnessManager
import com.tallevo.android.util.StatisticsTracker
import com.tallevo.android.util.UpdateManager
import com.tallevo.android.util.UploadEnqueuer
import com.tallevo.android.worker.CronHealthWatchdogWorker
import com.tallevo.android.worker.PendingDrainWorker
import com.tallevo.android.worker.PwBeHealthWatchdogWorker
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Main Application class for TALLEVO
 *
 * UncaughtExceptionHandler:
 * - Catches unhandled exceptions, then hands those of the main thread to the previous handler
 * - Attempts to clean up camera resources
 * - Stores last crash info in SharedPreferences
 *
 * WorkManager Configuration:
 * - Initialized explicitly at startup
 * - Max scheduler limit set to 12 workers for burst uploads
 */
class TallevoApplication : Application() {

    companion object {
        private const val TAG = "TallevoApplication"
        private lateinit var instance: TallevoApplication
        
        /**
         * Throws UninitializedPropertyAccessException if called before onCreate has assigned
         * instance.
         */
        val appContext: Context get() = instance.applicationContext
        /**
         * Valid only once onCreate has passed the boot guard. After an early rollback return the
         * lateinit is never set, and this call throws UninitializedPropertyAccessException.
         */
        val lifecycleOwner: LifecycleOwner get() = instance.manualLifecycleOwner
    }

    private lateinit var manualLifecycleOwner: ManualLifecycleOwner
    /**
     * Null whenever cron is disabled, because it is only assigned inside the cron_enabled branch.
     */
    private var cronScheduler: CronScheduler? = null

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Boot-guard, AVANT toute init : si le seuil de boots anormaux est atteint → rollback APK connu-bon.
        try {
            // Runs before any other init, including MasterLogger, so only android.util.Log is
            // usable here. A true result triggers a rollback and ends onCreate early, which leaves
            // manualLifecycleOwner unassigned.
            if (RollbackManager.onBootAttempt(this)) {
                Log.e(TAG, "Boot-guard: abnormal boot threshold reached → rollback known-good APK")
                UpdateManager(this).rollbackToPrevious()
                // On stoppe l'init courante.
                return
            }
        } catch (e: Exception) {
            // A failure inside the boot guard never blocks startup; init continues as on a normal
            // boot.
            Log.e(TAG, "Boot-guard error: ${e.message}")
        }

        // Initialize manual lifecycle owner for non-Activity components (Service, etc.)
        manualLifecycleOwner = ManualLifecycleOwner()
        // start then resume brings the owner to RESUMED before it is handed to CameraService
        // below.
        manualLifecycleOwner.start()
        manualLifecycleOwner.resume()

        // Cleanup stale shared files left from previous runs
        try {
            val baseDir = filesDir
            // deleteRecursively reports failure through its return value, and a missing directory
            // counts as already deleted.
            File(baseDir, "service_responses").deleteRecursively()
            File(baseDir, "service_parts").deleteRecursively()
        } catch (_: Throwable) {}

        // Configure WorkManager with increased concurrency for burst uploads
        configureWorkManager()

        // Configure global night mode policy
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        // Initialize MasterLogger with configurable level and profile
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A stored null falls back to INFO. valueOf is case-sensitive, so "info" or any unknown
        // name also ends as INFO.
        val levelString = sharedPrefs.getString("master_log_level", "INFO") ?: "INFO"
        val logLevel = try {
            MasterLogger.Level.valueOf(levelString)
        } catch (e: IllegalArgumentException) {
            MasterLogger.Level.INFO
        }
        // Read log compression setting from ConfManager
        val confManagerForLogConfig = ConfManager.getInstance(this)
        // Only the exact string "enabled" turns compression on; an absent key or any other value
        // leaves it off.
        val logCompressionEnabled = confManagerForLogConfig.get("log_compression") == "enabled"

        // Load log profile - default to DEVELOPMENT if invalid
        val logProfileStr = try {
            // Any error reading the profile falls back to development. Matching below is
            // case-insensitive through lowercase().
            ConfigHelper.getLogProfile(this)
        } catch (e: Exception) {
            "development"
        }
        val logProfile = when (logProfileStr.lowercase()) {
            "development" -> MasterLogger.LoggingProfile.DEVELOPMENT
            "debug" -> MasterLogger.LoggingProfile.DEBUG
            "production" -> MasterLogger.LoggingProfile.PRODUCTION
            else -> {
                // MasterLogger is not initialised yet, so this warning goes to android.util.Log.
                Log.w(TAG, "Unknown log profile: $logProfileStr, using DEVELOPMENT")
                MasterLogger.LoggingProfile.DEVELOPMENT
            }
        }

        MasterLogger.init(this, MasterLogger.LoggingConfig(
            enabled = true,
            level = logLevel,
            enableCompression = logCompressionEnabled,
            profile = logProfile
        ))

        MasterLogger.systemHealth("APP_INIT", "TALLEVO Application starting up")

        // Signale une configuration illisible (remise aux défauts) dans le log maintenant que
        // MasterLogger est prêt — ConfManager est lu avant.
        confManagerForLogConfig.unreadableFileSize?.let { size ->
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "load_and_validate_configuration",
                "config_not_json_reset",
                mapOf("file_size" to size.toString(), "kept_as" to "tallevo.conf.unreadable")
            )
        }

        // Reprise eventuelle du pipeline photo.
        PhotoPipeline.resume(this)

        // Initialize StatisticsTracker
        StatisticsTracker.init(this)

        // Agrégats journaliers QoS.
        Bx5DailyAggregator.init(this)

        // Un redémarrage du process plus de 5 min après le boot compte comme réveil "appRestart"
        // (un démarrage juste après le boot n'est pas compté).
        if (SystemClock.elapsedRealtime() > 5 * 60 * 1000L) {
            // elapsedRealtime counts from boot, deep sleep included. The threshold is 5 × 60 ×
            // 1000 = 300 000 ms.
            Bx5DailyAggregator.recordWakeEvent("appRestart")
        }

        MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "statistics_tracker_initialized", mapOf("status" to "success"))

        // Configure kiosk mode policies early on if device owner
        configureKioskModePolicies()

        // Provisioning des appareils usine, une seule fois si nécessaire.
        FactoryProvisioningManager.provisionOnceIfNeeded(this)

        // Re-vérifie l'APN au démarrage et à chaque changement d'abonnement SIM, sur un thread dédié.
        val apnWatchdogExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "apn-watchdog") }
        // A single thread runs these tasks strictly in order: APN check, then debloat repair, then
        // any subscription callbacks queued behind them. They never overlap.
        apnWatchdogExecutor.execute { FactoryProvisioningManager.ensureApnConfigured(this) }
        // Réparation du debloat, sur le même thread.
        apnWatchdogExecutor.execute { FactoryProvisioningManager.repairDebloat(this) }
        // The Executor-based listener overload needs API 30 (R). Below that, the APN is only
        // checked once at startup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // A null service skips registration without any log.
                val sm = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                sm?.addOnSubscriptionsChangedListener(
                    apnWatchdogExecutor,
                    object : SubscriptionManager.OnSubscriptionsChangedListener() {
                        override fun onSubscriptionsChanged() {
                            // Runs on the apn-watchdog thread, never on the main thread.
                            FactoryProvisioningManager.ensureApnConfigured(this@TallevoApplication)
                        }
                    }
                )
            } catch (e: Exception) {
                Log.w(TAG, "APN watchdog: subscription listener registration failed: ${e.message}")
            }
        }

        MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "app_initialized", mapOf("status" to "success"))

        MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "app_init_start", mapOf("note" to "tallevo_application_initialization"))

        val processId = android.os.Process.myPid()
        val threadName = Thread.currentThread().name
        MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "process_info", mapOf("process_id" to processId.toString(), "thread" to threadName.toString()))

        // Initialize CameraService safely - shutdown any previous session first
        try {
            // shutdown runs before the lifecycle owner is assigned, so a session left by an
            // earlier run is released first.
            val cameraService = CameraService.getInstance(this)

            // PREVENTIVE: Force cleanup any stale resources before initializing
            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "camera_cleanup", "preventive_cleanup_start", mapOf("note" to "ensuring_proper_release"))

            try {
                cameraService.shutdown()
                MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "camera_cleanup", "preventive_cleanup_success", mapOf("status" to "completed"))
            } catch (e: Exception) {
                ExceptionHandler.handle(this, TAG, "preventive cleanup", e)
            }

            // Initialize with ManualLifecycleOwner for service mode
            if (!cameraService.isLifecycleOwnerInitialized) {
                MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "assign_lifecycle_owner", "camera_service_init", mapOf("type" to "ManualLifecycleOwner"))

                cameraService.setLifecycleOwner(manualLifecycleOwner)

                MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "assign_lifecycle_owner", "camera_service_init_success", mapOf("status" to "completed"))
            } else {
                // With the boot-guard early return and a fresh process, the owner is normally
                // unset here; reaching this branch is logged as abnormal.
                MasterLogger.log(MasterLogger.Level.WARN, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "assign_lifecycle_owner", "camera_service_init_warning", mapOf("status" to "already_initialized", "note" to "abnormal_situation"))
            }
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "initialize CameraService", e)
        }

        // Install global uncaught exception handler
        // Log, save and cleanup, then hand a main-thread exception to the previous handler
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            MasterLogger.log(MasterLogger.Level.ERROR, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "uncaught_exception", "crash_detected", mapOf("thread" to thread.name))
            // Keeps the full stack trace as text so it can be stored under last_crash.
            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            val crashReport = sw.toString()
            // A throwable without a message is logged as the text "null".
            MasterLogger.log(MasterLogger.Level.ERROR, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "crash_handler", "crash_details", mapOf("message" to throwable.message.toString()))
            // Store crash info
            sharedPrefs.edit()
                .putString("last_crash", crashReport)
                .putLong("last_crash_time", System.currentTimeMillis())
                .putBoolean("service_running", false)
                .commit()
            // Compteur de crashs JVM.
            try { Bx5DailyAggregator.recordCrash() } catch (_: Exception) {}
            // After cleanup a crash of the main thread, whose looper is gone, goes on to the
            // previous default handler; another thread just ends.
            MasterLogger.log(MasterLogger.Level.ERROR, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "crash_handler", "crash_saved", mapOf("note" to "attempting_graceful_recovery"))
            // Cleanup camera resources
            cleanupCameraResources()
            if (thread === Looper.getMainLooper().thread) previousHandler?.uncaughtException(thread, throwable)
        }

        // Initialiser les préférences par défaut pour MQTT et cron
        initDefaultPreferences()

        // Le log quotidien et le snapshot horaire sont déclenchés par des lignes crontab gérées.
        // Nettoie d'abord les anciens workers pour éviter tout double envoi.
        scheduleLogUpload()

        // Watchdog santé du cron géré : périodique. Ne remplace pas CronScheduler.
        scheduleCronHealthWatchdog()

        // Arrête un scan BLE resté actif d'une session précédente.
        try {
            BleManager.stopLeftoverScan(this)
        } catch (e: Exception) {
            ExceptionHandler.handle(this, "TallevoApplication", "stop leftover ble scan", e)
        }

        // Planifie le watchdog périodique de santé PWBE.
        try {
            PwBeHealthWatchdogWorker.schedule(this)
        } catch (e: Exception) {
            ExceptionHandler.handle(this, "TallevoApplication", "schedule pwbe health watchdog", e)
        }

        // Telemetrie horaire + vidage des envois en attente.
        try {
            // If the hourly stats schedule throws, PendingDrainWorker is not scheduled either.
            Bx5HourlyStatsWorker.schedule(this)
            PendingDrainWorker.schedule(this)
        } catch (e: Exception) {
            ExceptionHandler.handle(this, "TallevoApplication", "schedule bx5 hourly stats", e)
        }

        // Kiosk : verifie une fois apres 60 s que l'app kiosque est au premier plan.
        try {
            // Posted to the main looper and run once, 60 000 ms (60 s) after onCreate. It is not
            // repeated.
            Handler(Looper.getMainLooper()).postDelayed({
                KioskModeManager.ensureKioskForeground(this)
            }, 60_000L)
        } catch (e: Exception) {
            ExceptionHandler.handle(this, "TallevoApplication", "schedule kiosk foreground check", e)
        }

        // Kiosk : ecoute dynamique de l'allumage ecran.
        try {
            KioskModeManager.startScreenOnWatch(this)
        } catch (e: Exception) {
            ExceptionHandler.handle(this, "TallevoApplication", "start kiosk screen-on watch", e)
        }

        // Log camera characteristics for hardware compatibility diagnostics
        try {
            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "log_camera_info", "camera_diagnostic_start", mapOf("status" to "enumerating"))

            CameraService.getInstance(this).logAllCameraCharacteristics()

            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "log_camera_info", "camera_diagnostic_complete", mapOf("status" to "completed"))
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "log camera characteristics", e)
        }

        // Initialize CommandManager
        try {
            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "initialize_command_manager", "command_manager_init_start", mapOf("status" to "starting"))

            // Called only for the side effect of creating the singleton early; the instance is
            // discarded.
            CommandManager.getInstance(this)

            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "initialize_command_manager", "command_manager_init_success", mapOf("status" to "completed"))
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "initialize CommandManager", e)
        }

        // Politique de délai d'écran, puis gestion de la luminosité.
        configureScreenTimeoutPolicy()
        try {
            ScreenBrightnessManager.start(this)
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "start screen brightness lock", e)
        }

        // Démarrer le planificateur cron si activé (géré par SharedPreferences)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // initDefaultPreferences has already run at this point, so the key normally exists. The
        // true fallback matches the default written there.
        val cronEnabled = prefs.getBoolean("cron_enabled", true) // Enabled by default

        if (cronEnabled) {
            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "start_cron_scheduler", "cron_scheduler_init_start", mapOf("status" to "starting"))

            cronScheduler = CronScheduler.getInstance(this)
            // cronScheduler stays null when cron is disabled, which turns the stop call in
            // onTerminate into a no-op.
            cronScheduler?.start()

            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "start_cron_scheduler", "cron_scheduler_init_success", mapOf("status" to "completed"))
        } else {
            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "start_cron_scheduler", "cron_scheduler_disabled", mapOf("status" to "disabled", "reason" to "preferences"))
        }

        // Dead-man switch : après une mise à jour armée, rapporte la version (rmFirmware_ReportVersion) et confirme la version neuve après ~90s
        // de runtime, puis envoie les stats post-update. Rien d'armé → no-op.
        try {
            // The armed flag is only set after an update. armDeadman runs before the delay, so the
            // deadman is in place even if the process dies during the wait.
            if (RollbackManager.isArmed(this)) {
                RollbackManager.armDeadman(this)
                // This scope is tied to no lifecycle. If the process dies within the 90 000 ms (90
                // s) delay, tryConfirm never runs for this boot.
                CoroutineScope(Dispatchers.Default).launch {
                    delay(RollbackManager.CONFIRM_DELAY_MS)
                    UpdateManager(this@TallevoApplication).reportUpdateStatus()
                    RollbackManager.tryConfirm(this@TallevoApplication)
                    // sendPostUpdateStat re-checks isArmed. If tryConfirm did not clear the flag,
                    // no stat is sent.
                    sendPostUpdateStat()
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "schedule rollback confirm", e)
        }
    }

    /** Envoie le snapshot de stats apres une mise a jour confirmee. Best-effort, jamais propage d'exception. */
    private suspend fun sendPostUpdateStat() {
        // Les stats post-update ne sont envoyees qu'une fois la mise a jour confirmee (flag armed retire).
        if (RollbackManager.isArmed(this)) return
        // Every failure is swallowed and logged as WARN, so nothing reaches the caller's
        // coroutine.
        try {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "TallevoApplication", "post_update_stat_start", mapOf("trigger" to "update_confirmed"))
            val result = SendStatCommand(CommandMetadata(CommandSource.APP), "send stat").execute()
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "TallevoApplication", "post_update_stat_done", mapOf("result" to result.name))
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "TallevoApplication", "post_update_stat_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)))
        }
    }

    /**
     * Initialize default preferences for MQTT and cron if not already set
     */
    private fun initDefaultPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // All defaults go through one editor and one apply. Only missing keys are written, so
        // values already set are never overwritten.
        val editor = prefs.edit()

        // Only set defaults if keys don't exist (first run)
        if (!prefs.contains("mqtt_enabled")) {
            editor.putBoolean("mqtt_enabled", false) // Disabled by default
        }
        if (!prefs.contains("mqtt_broker")) {
            editor.putString("mqtt_broker", "mqtt.example.com")
        }
        if (!prefs.contains("mqtt_port")) {
            // The port is stored as a String, so readers must use getString; getInt on this key
            // would throw ClassCastException.
            editor.putString("mqtt_port", "1883")
        }
        if (!prefs.contains("cron_enabled")) {
            editor.putBoolean("cron_enabled", true) // Enabled by default
        }

        editor.apply()
    }

    /**
     * Cleanup camera resources without affecting UI
     * Used by uncaught exception handler and onTerminate
     */
    fun cleanupCameraResources() {
        // Also called from the uncaught-exception handler, so it may run on whichever thread
        // crashed.
        MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "cleanup_camera_resources", "cleanup_start", mapOf("note" to "starting_cleanup"))
        try {
            val cameraService = CameraService.getInstance(this)
            cameraService.shutdown()
            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "cleanup_camera_resources", "cleanup_success", mapOf("note" to "resources_released"))
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "cleanup camera resources", e, "❌ CLEANUP: Error releasing camera resources: ${e.message}")
        }
    }

    /**
     * Configure kiosk mode policies if the app is the device owner.
     */
    private fun configureKioskModePolicies() {
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val adminComponent = ComponentName(this, TallevoDeviceAdminReceiver::class.java)

            // Lock-task, keyguard and home policies are device-owner only. Without that role they
            // are skipped with a warning instead of failing with SecurityException.
            if (dpm.isDeviceOwnerApp(packageName)) {
                // Add this app to the list of packages that can enter lock task mode
                dpm.setLockTaskPackages(adminComponent, arrayOf(packageName))

                // Disable all status bar and keyguard features
                dpm.setLockTaskFeatures(adminComponent, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)

                MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "configureKioskModePolicies", "lock_task_packages_set", mapOf("package" to packageName, "status" to "ready_for_kiosk"))

                // Disable keyguard (lock screen)
                dpm.setKeyguardDisabled(adminComponent, true)

                MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "configureKioskModePolicies", "keyguard_disabled", mapOf("status" to "success"))

                // Définit l'app comme écran d'accueil persistant.
                KioskModeManager.setPersistentHome(this)

                MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "configureKioskModePolicies", "kiosk_mode_configured", mapOf("status" to "success"))
            } else {
                MasterLogger.log(MasterLogger.Level.WARN, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "configureKioskModePolicies", "kiosk_config_skipped", mapOf("reason" to "not_device_owner"))
            }
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "configure kiosk mode policies", e)
        }
    }

    /**
     * Device owner uniquement : lève la limite DPM du délai de verrouillage (setMaximumTimeToLock(0)),
     * interdit "rester allumé pendant la charge" et surveille ce réglage via un ContentObserver
     * pour annuler toute réactivation.
     */
    private fun configureScreenTimeoutPolicy() {
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val adminComponent = ComponentName(this, TallevoDeviceAdminReceiver::class.java)
            // Unlike the kiosk setup, a non-device-owner returns here silently, with no log.
            if (!dpm.isDeviceOwnerApp(packageName)) return

            // 0 means this admin imposes no limit on the lock timeout, so the system default
            // applies.
            dpm.setMaximumTimeToLock(adminComponent, 0L)
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                "configureScreenTimeoutPolicy", "screen_timeout_configured",
                mapOf("mode" to "system_default", "keep_screen_on" to false))
            // The "startup" reason forces a log line even when the setting is already 0.
            forbidStayAwakeWhilePlugged(dpm, adminComponent, "startup")
            val resolver = contentResolver
            val stayOnUri = Settings.Global.getUriFor(
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN)
            // The observer also fires after the setGlobalSetting write made by
            // forbidStayAwakeWhilePlugged itself. That second call reads 0 with reason "changed"
            // and returns at once, so there is no write loop. The observer is registered once per
            // process, on the main looper, and never unregistered.
            resolver.registerContentObserver(stayOnUri, false, object : ContentObserver(
                Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    forbidStayAwakeWhilePlugged(dpm, adminComponent, "changed")
                }
            })
        } catch (e: Exception) { ExceptionHandler.handle(this, TAG, "configure screen timeout policy", e) }
    }

    /** Neutralise "rester allumé pendant la charge" : si non nul, le remet à 0 via le canal device-owner
     *  (setGlobalSetting) et trace l'avant/après. Sans effet si déjà 0 hors démarrage. */
    private fun forbidStayAwakeWhilePlugged(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        reason: String
    ) {
        try {
            // An unset value reads as 0 and is treated as already neutralised.
            val before = Settings.Global.getInt(
                contentResolver,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                0
            )
            // A value already at 0 is only logged at startup, so every boot records the state.
            // Later change notifications that find 0 return silently.
            if (before == 0) {
                if (reason != "startup") {
                    return
                }
            } else {
                // The device-owner channel takes the value as a String. Any non-zero value, such
                // as 7 (all plug types), is reset to "0".
                dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0")
            }
            // Re-read after the write. A non-zero result means the system refused the reset, and
            // it is logged as WARN instead of INFO.
            val after = Settings.Global.getInt(
                contentResolver,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                0
            )
            // Relecture après écriture : after==0 ⇔ le réglage est bien neutralisé.
            MasterLogger.log(
                if (after == 0) MasterLogger.Level.INFO else MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH, "configureScreenTimeoutPolicy",
                if (after == 0) "stay_awake_forbidden" else "stay_awake_reset_refused",
                mapOf("reason" to reason, "before" to before, "after" to after)
            )
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "forbid stay awake while plugged", e)
        }
    }

    /**
     * Android never calls onTerminate on production devices, so this cleanup only runs in emulated
     * processes.
     */
    override fun onTerminate() {
        super.onTerminate()
        MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "shutdown", "app_terminate", mapOf("note" to "application_shutting_down"))
        cleanupCameraResources()
        cronScheduler?.stop()
        // Throws UninitializedPropertyAccessException if onCreate returned at the boot guard
        // before the owner was created.
        manualLifecycleOwner.destroy()
    }

    /**
     * Configure WorkManager with increased concurrency for burst uploads
     *
     * - Max scheduler limit of 12 workers
     * - Explicit initialization
     * - Log level INFO
     */
    private fun configureWorkManager() {
        try {
            val configuration = Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .setExecutor(java.util.concurrent.Executors.newFixedThreadPool(12))
                .build()

            // Must run before any WorkManager.getInstance call in onCreate. initialize throws
            // IllegalStateException when WorkManager is already set up, which lands in the
            // dedicated catch below and also skips cleanupOrphanedUploads.
            WorkManager.initialize(this, configuration)

            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "configureWorkManager", "workmanager_configured", mapOf("max_concurrent_workers" to 12, "reason" to "support_burst_uploads", "burst_capacity" to "50_photos"))

            // Clean up orphaned uploads from previous runs
            cleanupOrphanedUploads()
        } catch (e: IllegalStateException) {
            // WorkManager already initialized
            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "configureWorkManager", "workmanager_already_initialized", mapOf("status" to "skipped"))
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "configure WorkManager", e)
        }
    }

    /**
     * Clean up orphaned uploads from previous runs:
     * cleanup old temporary files and cancel all photo upload workers
     */
    private fun cleanupOrphanedUploads() {
        try {
            // Temp files are removed before the workers that might reference them are cancelled. A
            // failure here skips the cancellation too.
            UploadEnqueuer.cleanupOrphanedTempFiles(this)

            // Cancel all photo upload workers from previous sessions
            val workManager = WorkManager.getInstance(this)
            // Cancels every work item tagged photo_upload, whichever run enqueued it. It therefore
            // has to stay ahead of PhotoPipeline.resume and the worker scheduling in onCreate.
            workManager.cancelAllWorkByTag("photo_upload")

            MasterLogger.log(MasterLogger.Level.INFO, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "cleanupOrphanedUploads", "cleanup_complete", mapOf("status" to "orphaned_workers_cancelled", "temp_files_cleaned" to true))
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "cleanup orphaned uploads", e)
        }
    }

    /**
     * Cancels legacy log upload workers and ensures the managed cron lines
     * for the daily log upload and the hourly stat.
     */
    private fun scheduleLogUpload() {
        // Le log quotidien et le snapshot sont déclenchés par une ligne crontab gérée
        // par l'application, et non par des workers OneTime.
        // On nettoie donc simplement les anciens workers pour éviter tout double envoi.
        WorkManager.getInstance(this).cancelUniqueWork("LogUploadWorker")
        // Cancelling a unique work name that was never enqueued is a no-op.
        WorkManager.getInstance(this).cancelUniqueWork("LogUploadWorker_v2")
        val cronManager = CronManager(this)
        // force = true rewrites the daily upload line on every start; the hourly line uses the
        // method's default.
        cronManager.ensureDailyUploadCronLine(preserveExisting = false)
        // Aussi la ligne horaire send-stat.
        cronManager.ensureHourlyStatCronLine()
    }

    /**
     * Planifie le worker périodique de santé du cron (toutes les heures, premier passage après 5 min).
     * Idempotent (KEEP). CronScheduler reste actif.
     */
    private fun scheduleCronHealthWatchdog() {
        try {
            // Runs every hour, with the first run 5 minutes after enqueue.
            val request = PeriodicWorkRequest.Builder(CronHealthWatchdogWorker::class.java, 1, TimeUnit.HOURS)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .addTag("cron_watchdog")
                .build()
            // KEEP leaves an existing schedule untouched, so changes to the interval or delay only
            // apply where no CronHealthWatchdog work exists yet.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "CronHealthWatchdog",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "scheduleCronHealthWatchdog", "watchdog_scheduled",
                mapOf("interval_hours" to "1", "initial_delay_minutes" to "5", "status" to "success"))
        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "schedule cron health watchdog", e)
        }
    }
}
