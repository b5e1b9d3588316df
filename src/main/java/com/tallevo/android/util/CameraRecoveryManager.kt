package com.tallevo.android.util

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.Process
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.service.CameraService
import com.tallevo.android.service.CaptureForegroundService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * CameraRecoveryManager — Gestão automática de recovery quando câmera fica travada.
 *
 * O recordMotionTimeout() usa AtomicBoolean com compareAndSet para garantir que
 * apenas uma thread de cada vez inicia o recovery de motion timeout.
 *
 * FLUXO DE RECOVERY (hierarquia de tentativas):
 *
 *   1. Motion Timeout → reiniciar câmera (soft restart)
 *   2. Continua falhando → forçar restart de serviço
 *   3. Serviço não recupera → forçar restart da aplicação
 *   4. Aplicação não recupera por 2h → REBOOT DO DISPOSITIVO (último recurso)
 *
 * THRESHOLDS:
 *   - Soft restart: após 1 timeout
 *   - Service restart: após 3 timeouts consecutivos
 *   - App restart: após 5 timeouts consecutivos
 *   - Device reboot: após 10 timeouts OU 2 horas bloqueado
 *
 * CONSTRAINTS:
 *   - Requer DeviceAdmin ativo para reboot
 *   - Reboot é LAST RESORT com cooldown antes da execução
 */
class CameraRecoveryManager private constructor(
    private val context: Context
) {

    companion object {
        private const val TAG = "CameraRecoveryManager"
        
        // ── Recovery thresholds ────────────────────────────────────────────
        private const val TIMEOUT_THRESHOLD_SOFT     = 1   // 1 timeout → soft restart
        private const val TIMEOUT_THRESHOLD_SERVICE  = 3   // 3 timeouts → service restart
        private const val TIMEOUT_THRESHOLD_APP      = 5   // 5 timeouts → app restart
        /**
         * These must stay in ascending order for the when in recordTimeout to pick the right
         * level.
         */
        private const val TIMEOUT_THRESHOLD_REBOOT   = 10  // 10 timeouts → device reboot
        
        // ── Time limits ────────────────────────────────────────────────────
        private const val MAX_BLOCKED_HOURS          = 2L  // 2h sem câmera = reboot
        /**
         * 2 * 60 * 60 * 1000 = 7_200_000 ms. This is a Long because MAX_BLOCKED_HOURS is Long.
         */
        private const val MAX_BLOCKED_MS             = MAX_BLOCKED_HOURS * 60 * 60 * 1000
        private const val MIN_RECOVERY_INTERVAL      = 5_000L  // 5s entre tentativas
        
        // ── Reboot cooldown ────────────────────────────────────────────────
        private const val COOLDOWN_REBOOT            = 120_000L  // 2 min antes reboot
        private const val COOLDOWN_APP               = 60_000L   // 1 min antes app restart
        /**
         * The cooldowns are delays inside the recovery coroutine. The motion guard stays set for
         * their whole duration.
         */
        private const val COOLDOWN_SERVICE           = 30_000L   // 30s após parar o serviço
        private const val COOLDOWN_SOFT              = 10_000L   // 10s após soltar a câmera
        
        @Volatile
        private var instance: CameraRecoveryManager? = null
        
        fun getInstance(context: Context): CameraRecoveryManager {
            return instance ?: synchronized(this) {
                // applicationContext is stored so the singleton never holds on to an Activity or
                // Service context.
                instance ?: CameraRecoveryManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // ── Estados ────────────────────────────────────────────────────────────
    private val consecutiveTimeouts       = AtomicInteger(0)
    private val firstTimeoutTimestamp     = AtomicLong(0)
    private val lastRecoveryAttempt       = AtomicLong(0)

    // AtomicBoolean para evitar race condition no recordMotionTimeout().
    // Garante que apenas uma thread inicia o recovery de motion timeout de cada vez.
    private val motionRecoveryPending     = AtomicBoolean(false)

    // CoroutineScope persistente para motion recovery.
    private val motionRecoveryScope: CoroutineScope by lazy {
        // SupervisorJob keeps the scope usable for later launches if one recovery coroutine fails.
        // On Main, delay() suspends instead of blocking the UI thread.
        CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    /** True enquanto um recovery de motion timeout está em andamento. */
    val isMotionRecoveryPending: Boolean get() = motionRecoveryPending.get()

    /**
     * Entry point para motion timeout com proteção contra race condition.
     *
     * compareAndSet garante que só uma thread passa; a segunda vê true
     * e retorna imediatamente sem fazer nada.
     */
    fun recordMotionTimeout() {
        // Only one motion recovery runs at a time. A timeout that arrives while one is pending,
        // including during its cooldown delay of up to 2 minutes, is dropped and not counted
        // toward consecutiveTimeouts.
        if (!motionRecoveryPending.compareAndSet(false, true)) {
            return
        }
        motionRecoveryScope.launch {
            try {
                recordTimeout()
            } finally {
                // This runs on normal return and on exceptions, so later timeouts are accepted
                // again. After a successful killProcess or reboot it is never reached.
                motionRecoveryPending.set(false)
            }
        }
    }
    
    // ── Níveis de recovery ─────────────────────────────────────────────────
    enum class RecoveryLevel {
        NONE,           // Câmera OK
        SOFT,           // Soft restart
        SERVICE,        // Service restart
        APP,            // App restart
        REBOOT          // Device reboot
    }
    
    /**
     * Registra um timeout e determina qual nível de recovery fazer.
     */
    suspend fun recordTimeout(): RecoveryLevel {
        val currentTimeouts = consecutiveTimeouts.incrementAndGet()
        val now = System.currentTimeMillis()
        
        // Primeira vez travando?
        if (currentTimeouts == 1) {
            // Only the first timeout of a streak sets the start time. resetTimeouts clears it back
            // to 0.
            firstTimeoutTimestamp.set(now)
        }
        
        MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.CAMERA_SERVICE,
            "record_timeout",
            "camera_timeout_recorded",
            mapOf(
                "consecutive_timeouts" to currentTimeouts.toString(),
                "first_timeout_age_ms" to (now - firstTimeoutTimestamp.get()).toString()
            )
        )
        
        // Verifica se ficou muito tempo bloqueado
        val blockedDuration = (now - firstTimeoutTimestamp.get())
        // Reboot is forced only when a timeout is recorded more than 7_200_000 ms after the first
        // one of the streak, not at the 2 h mark itself. This path skips the MIN_RECOVERY_INTERVAL
        // throttle.
        if (blockedDuration > MAX_BLOCKED_MS) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.CAMERA_SERVICE,
                "record_timeout",
                "camera_blocked_too_long",
                mapOf(
                    "blocked_hours" to (blockedDuration / (60 * 60 * 1000)).toString(),
                    "max_hours" to MAX_BLOCKED_HOURS.toString(),
                    "action" to "forcing_reboot"
                )
            )
            return attemptRecovery(RecoveryLevel.REBOOT)
        }
        
        // Determina qual nível de recovery baseado no número de timeouts
        val recoveryLevel = when {
            currentTimeouts >= TIMEOUT_THRESHOLD_REBOOT -> RecoveryLevel.REBOOT
            currentTimeouts >= TIMEOUT_THRESHOLD_APP -> RecoveryLevel.APP
            currentTimeouts >= TIMEOUT_THRESHOLD_SERVICE -> RecoveryLevel.SERVICE
            currentTimeouts >= TIMEOUT_THRESHOLD_SOFT -> RecoveryLevel.SOFT
            else -> RecoveryLevel.NONE
        }
        
        // Tenta recovery se acima do threshold
        if (recoveryLevel != RecoveryLevel.NONE) {
            val timeSinceLastAttempt = now - lastRecoveryAttempt.get()
            // lastRecoveryAttempt starts at 0, so the first attempt is never throttled. A
            // throttled call has still incremented the counter. Via recordMotionTimeout, every
            // level waits at least 10 s before the guard clears. So this mainly matters when a
            // level returns early (reboot without admin, or an early exception) or when
            // recordTimeout is called directly.
            if (timeSinceLastAttempt < MIN_RECOVERY_INTERVAL) {
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.CAMERA_SERVICE,
                    "record_timeout",
                    "recovery_throttled",
                    mapOf(
                        "time_since_last_ms" to timeSinceLastAttempt.toString(),
                        "min_interval_ms" to MIN_RECOVERY_INTERVAL.toString()
                    )
                )
                // This returns NONE, but the timeout stays counted toward the next level.
                return RecoveryLevel.NONE  // Throttled, aguardando mais tempo
            }
            
            return attemptRecovery(recoveryLevel)
        }
        
        return RecoveryLevel.NONE
    }
    
    /**
     * Reseta contador de timeouts (quando câmera recupera).
     */
    fun resetTimeouts() {
        // getAndSet returns the count from before the reset, so the log can report how long the
        // streak was.
        val previousCount = consecutiveTimeouts.getAndSet(0)
        if (previousCount > 0) {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CAMERA_SERVICE,
                "reset_timeouts",
                "timeout_counter_reset",
                mapOf(
                    "previous_timeouts" to previousCount.toString(),
                    "status" to "camera_recovered"
                )
            )
        }
        // Zero means "no active streak". getTimeSinceFirstTimeout relies on this to return 0.
        firstTimeoutTimestamp.set(0)
    }
    
    /**
     * Executa o recovery no nível especificado.
     */
    private suspend fun attemptRecovery(level: RecoveryLevel): RecoveryLevel {
        val now = System.currentTimeMillis()
        // This is set before the level runs, so the 5 s throttle counts from the start of the
        // attempt, not from the end of its cooldown.
        lastRecoveryAttempt.set(now)
        
        MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.CAMERA_SERVICE,
            "attempt_recovery",
            "recovery_initiated",
            mapOf(
                "level" to level.name,
                "consecutive_timeouts" to consecutiveTimeouts.get().toString()
            )
        )
        
        when (level) {
            RecoveryLevel.SOFT -> performSoftRecovery()
            RecoveryLevel.SERVICE -> performServiceRestart()
            RecoveryLevel.APP -> performAppRestart()
            RecoveryLevel.REBOOT -> performDeviceReboot()
            RecoveryLevel.NONE -> { /* nada a fazer */ }
        }
        
        // This returns the requested level, not whether it succeeded. Every perform* method logs
        // and swallows its own exceptions.
        return level
    }
    
    /**
     * Nível 1: Soft restart - solta a câmera no CameraService
     */
    private suspend fun performSoftRecovery() {
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.CAMERA_SERVICE,
            "soft_recovery",
            "recovery_start",
            mapOf("level" to "1_SOFT", "cooldown_ms" to COOLDOWN_SOFT.toString())
        )
        
        try {
            val cameraService = CameraService.getInstance(context)
            // This only releases the camera. Nothing here binds it again; the next attempt is left
            // to the caller ("ready_for_retry").
            cameraService.unbindCamera()
            
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CAMERA_SERVICE,
                "soft_recovery",
                "camera_unbound",
                mapOf("status" to "success")
            )
            
            // Aguarda um pouco antes de tentar rebindar
            delay(COOLDOWN_SOFT)
            
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CAMERA_SERVICE,
                "soft_recovery",
                "recovery_complete",
                mapOf("status" to "ready_for_retry")
            )
            
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.CAMERA_SERVICE,
                "soft_recovery",
                "recovery_failed",
                mapOf("error" to e.message.toString())
            )
        }
    }
    
    /**
     * Nível 2: Service restart - para o CaptureForegroundService
     */
    private suspend fun performServiceRestart() {
        MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.CAMERA_SERVICE,
            "service_restart",
            "recovery_start",
            mapOf("level" to "2_SERVICE", "cooldown_ms" to COOLDOWN_SERVICE.toString())
        )
        
        try {
            // Para o serviço
            val stopIntent = Intent(context, CaptureForegroundService::class.java)
            // This method only stops the service and never starts it again.
            context.stopService(stopIntent)
            
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CAMERA_SERVICE,
                "service_restart",
                "service_stopped",
                mapOf("status" to "success")
            )
            
            delay(COOLDOWN_SERVICE)
            
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CAMERA_SERVICE,
                "service_restart",
                "recovery_complete",
                mapOf("status" to "ready_for_retry")
            )
            
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.CAMERA_SERVICE,
                "service_restart",
                "recovery_failed",
                mapOf("error" to e.message.toString())
            )
        }
    }
    
    /**
     * Nível 3: App restart - mata o processo do app
     */
    private suspend fun performAppRestart() {
        MasterLogger.log(
            MasterLogger.Level.ERROR,
            MasterLogger.Component.CAMERA_SERVICE,
            "app_restart",
            "recovery_start",
            mapOf("level" to "3_APP", "cooldown_ms" to COOLDOWN_APP.toString())
        )
        
        try {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.CAMERA_SERVICE,
                "app_restart",
                "killing_app_process",
                mapOf("package" to context.packageName)
            )
            
            // The process keeps running during this 60 s wait. killProcess on its own pid does not
            // return normally, so the catch only covers failures before that point.
            delay(COOLDOWN_APP)
            
            // Mata o processo da aplicação
            Process.killProcess(Process.myPid())
            
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.CAMERA_SERVICE,
                "app_restart",
                "recovery_failed",
                mapOf("error" to e.message.toString())
            )
        }
    }
    
    /**
     * Nível 4 (LAST RESORT): Device reboot - reinicia o dispositivo inteiro
     * ⚠️ REQUER DeviceAdmin ativo
     * 
     * Executado apenas como ÚLTIMO RECURSO quando:
     * 1. Câmera ficou travada por mais de 2 horas, ou
     * 2. Atingidos 10 timeouts consecutivos
     */
    private suspend fun performDeviceReboot() {
        MasterLogger.log(
            MasterLogger.Level.ERROR,
            MasterLogger.Component.CAMERA_SERVICE,
            "device_reboot",
            "recovery_start",
            mapOf(
                "level" to "4_REBOOT",
                "cooldown_ms" to COOLDOWN_REBOOT.toString(),
                "reason" to "camera_recovery_last_resort"
            )
        )
        
        try {
            val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val adminComponent = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
            
            // The admin check comes before the cooldown. Without an active admin, the method
            // returns immediately without waiting.
            if (!devicePolicyManager.isAdminActive(adminComponent)) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.CAMERA_SERVICE,
                    "device_reboot",
                    "reboot_failed",
                    mapOf("reason" to "not_device_admin")
                )
                return
            }
            
            // Aguarda o cooldown antes do reboot
            delay(COOLDOWN_REBOOT)
            
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.CAMERA_SERVICE,
                "device_reboot",
                "initiating_reboot",
                mapOf(
                    "status" to "rebooting_now",
                    "reason" to "TalleVo camera recovery"
                )
            )
            
            // Reboot do dispositivo via PowerManager
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // As device owner the reboot goes through DevicePolicyManager; otherwise PowerManager.reboot
            // requires the REBOOT permission. A SecurityException or any other failure ends up in the
            // catch below, and the method returns.
            if (devicePolicyManager.isDeviceOwnerApp(context.packageName)) {
                devicePolicyManager.reboot(adminComponent)
            } else {
                powerManager.reboot("TalleVo camera recovery")
            }
            
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.CAMERA_SERVICE,
                "device_reboot",
                "reboot_failed",
                mapOf("error" to e.message.toString())
            )
        }
    }

    /**
     * Get current timeout count (for diagnostics).
     */
    fun getTimeoutCount(): Int = consecutiveTimeouts.get()

    /**
     * Get time since first timeout (ms).
     */
    fun getTimeSinceFirstTimeout(): Long {
        val firstTime = firstTimeoutTimestamp.get()
        // This returns 0 when no timeout streak is active.
        return if (firstTime > 0) System.currentTimeMillis() - firstTime else 0
    }
}
