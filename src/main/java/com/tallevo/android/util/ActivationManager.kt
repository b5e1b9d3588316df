/*
 * Runs terminal activation attempts and publishes their progress as a StateFlow of
 * ActivationState, with the attempt count and last-attempt time stored in SharedPreferences so
 * they survive restarts. A caller first checks isActivationRequired, then calls
 * startActivationProcess, which checks the IMEI and the attempt limit, increments the counter and
 * enqueues a RefreshConfCommand. The result of each attempt must be reported back through
 * onActivationSuccess or onActivationFailure. A failure below MAX_ATTEMPTS starts a countdown
 * coroutine that calls startActivationProcess again. The counter is cleared on success, on
 * resetActivation, on a manual retry past the limit, or once 24 hours have passed since the last
 * attempt at the limit.
 */
package com.tallevo.android.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandPriority
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.RefreshConfCommand
import com.tallevo.android.provisioning.DeviceProvisioningManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gestisce il processo di attivazione del terminale
 *
 * Responsabilità:
 * - Tentare attivazioni automatiche (max 3 tentativi)
 * - Gestire stato UI attivazione
 * - Tracciare tentativi falliti
 * - Reset automatico dopo 24h
 * - Prerequisito: IMEI provisioned
 *
 * State Machine:
 * - Idle: inizializzazione
 * - Downloading: tentativo di attivazione in corso
 * - Success: attivazione completata
 * - ImeiMissing: IMEI non configurato, no tentativi
 * - Retrying: retry automatico attivo (con countdown)
 * - MaxAttemptsReached: 3 tentativi falliti
 */
class ActivationManager(private val context: Context) {

    /**
     * MAX_ATTEMPTS is public and compared against the stored counter everywhere; RETRY_DELAY_FAST
     * is in seconds and is both the countdown length and the secondsRemaining first shown in
     * Retrying.
     */
    companion object {
        private const val TAG = "ActivationManager"
        private const val PREFS_NAME = "ActivationManager"
        private const val KEY_ATTEMPT_COUNT = "attempt_count"
        private const val KEY_LAST_ATTEMPT_TIME = "last_attempt_time"

        const val MAX_ATTEMPTS = 3
        private const val RETRY_DELAY_FAST = 3L // 3 secondi rapidi
    }

    /**
     * Private preferences file holding only the attempt counter and the last-attempt timestamp, so
     * the limit persists across process restarts.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Starts as Idle and changes only through this class; outside code observes the read-only
     * activationState.
     */
    private val _activationState = MutableStateFlow<ActivationState>(ActivationState.Idle)
    val activationState: StateFlow<ActivationState> = _activationState.asStateFlow()

    // Job del retry pianificato
    private var retryJob: kotlinx.coroutines.Job? = null

    /**
     * Verifica se l'attivazione è necessaria
     *
     * Requisiti:
     * - Device non ancora provisionato (nIdDevice == "0")
     * - IMEI provisionato
     */
    fun isActivationRequired(): Boolean {
        // A missing nIdDevice value is treated as "0", which counts as not provisioned.
        val confManager = ConfManager.getInstance(context)
        val nIdDevice = confManager.get("nIdDevice") ?: "0"

        val isNotProvisioned = nIdDevice == "0"

        // Verifica se IMEI è stato provisionato
        val imeiProvisioned = DeviceProvisioningManager.isProvisioned(context)

        // Richiedi attivazione SOLO se:
        // 1. Device NON provisionato (nIdDevice=0)
        // 2. IMEI PROVISIONED
        val required = isNotProvisioned && imeiProvisioned

        MasterLogger.log(
            level = MasterLogger.Level.INFO,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "isActivationRequired",
            message = "activation_check",
            metadata = mapOf(
                "required" to required,
                "nIdDevice" to nIdDevice,
                "imei_provisioned" to imeiProvisioned
            )
        )

        return required
    }

    /**
     * Avvia il processo di attivazione
     *
     * @param isManualRetry true se retry manuale da UI (resetta contatore)
     */
    fun startActivationProcess(isManualRetry: Boolean = false) {
        // BLOCCO CRITICO: Verifica IMEI prima di tutto
        // Se IMEI non è stato provisionato, NON fare tentativi
        if (!DeviceProvisioningManager.isProvisioned(context)) {
            MasterLogger.log(
                level = MasterLogger.Level.WARN,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "startActivationProcess",
                message = "activation_blocked_no_imei",
                metadata = mapOf(
                    "action" to "skip_attempts",
                    "reason" to "imei_not_configured"
                )
            )
            // Cancelling here stops a pending countdown from starting another attempt; the counter
            // is left unchanged, so no attempt is spent while the IMEI is missing.
            cancelRetryJob()
            _activationState.value = ActivationState.ImeiMissing
            return
        }

        // Check auto-reset dopo 24h
        val currentAttempts = getAttemptCount()
        // A missing timestamp reads as 0, so hoursElapsed becomes very large and the 24-hour reset
        // condition is met. Integer division truncates: 23h59m gives 23 and does not reset, while
        // 24h gives 24 and does.
        val lastAttemptTime = prefs.getLong(KEY_LAST_ATTEMPT_TIME, 0)
        val hoursElapsed = (System.currentTimeMillis() - lastAttemptTime) / (1000 * 60 * 60)

        // Auto-reset needs both conditions. With count 3 and 25 hours elapsed, the counter drops
        // to 0 and this call proceeds as a normal first attempt.
        if (currentAttempts >= MAX_ATTEMPTS && hoursElapsed >= 24L) {
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "startActivationProcess",
                message = "auto_reset_after_24h",
                metadata = mapOf(
                    "previous_attempts" to currentAttempts,
                    "hours_elapsed" to hoursElapsed
                )
            )
            resetAttemptCount()
        }

        // Check max tentativi raggiunto
        val attemptCount = getAttemptCount()

        // Automatic calls, including the one from the retry countdown, stop here at the limit. A
        // manual call falls through to the reset below.
        if (attemptCount >= MAX_ATTEMPTS && !isManualRetry) {
            MasterLogger.log(
                level = MasterLogger.Level.WARN,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "startActivationProcess",
                message = "max_attempts_reached_blocking_auto",
                metadata = mapOf(
                    "attempts" to attemptCount,
                    "is_manual" to isManualRetry
                )
            )
            _activationState.value = ActivationState.MaxAttemptsReached(attemptCount)
            return
        }

        // Se retry manuale, resetta contatore
        if (isManualRetry && attemptCount >= MAX_ATTEMPTS) {
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "startActivationProcess",
                message = "manual_retry_resetting_counter",
                metadata = mapOf("previous_attempts" to attemptCount)
            )
            // A manual retry past the limit resets the counter, so the attempt about to start is
            // counted as 1 rather than 4.
            resetAttemptCount()
        }

        // Incrementa contatore tentativi
        incrementAttemptCount()
        // The counter is read back after the edit. apply-style edits update the in-memory
        // preferences at once, so a count of 0 becomes 1 here.
        val newAttemptCount = getAttemptCount()

        MasterLogger.log(
            level = MasterLogger.Level.INFO,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "startActivationProcess",
            message = "activation_start",
            metadata = mapOf(
                "attempt" to newAttemptCount,
                "max" to MAX_ATTEMPTS
            )
        )

        // Aggiorna stato
        _activationState.value = ActivationState.Downloading(newAttemptCount)

        // Avvia RefreshConfCommand
        val metadata = CommandMetadata(
            source = CommandSource.SYSTEM,
            priority = CommandPriority.HIGH,
            timestamp = System.currentTimeMillis()
        )
        // The command runs asynchronously and its result is not awaited here; the outcome must be
        // reported through onActivationSuccess or onActivationFailure, or the state stays at
        // Downloading.
        CommandManager.getInstance(context).enqueueCommand(
            RefreshConfCommand(
                context = context,
                metadata = metadata
            ),
            metadata
        )
    }

    /**
     * Callback: attivazione riuscita
     */
    fun onActivationSuccess() {
        // The count is logged before it is reset, so the log records how many attempts were
        // needed.
        MasterLogger.log(
            level = MasterLogger.Level.INFO,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "onActivationSuccess",
            message = "activation_complete",
            metadata = mapOf("attempts" to getAttemptCount())
        )

        // Reset contatore
        resetAttemptCount()

        // Cancella retry job se presente
        cancelRetryJob()

        // Any pending retry job has already been cancelled, so no countdown tick can overwrite
        // Success.
        _activationState.value = ActivationState.Success
    }

    /**
     * Callback: attivazione fallita
     */
    fun onActivationFailure(errorMessage: String) {
        // Failure does not increment the counter, because startActivationProcess already did. When
        // attempt 3 fails, the count is 3, so MaxAttemptsReached is chosen.
        val attemptCount = getAttemptCount()

        MasterLogger.log(
            level = MasterLogger.Level.ERROR,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "onActivationFailure",
            message = "activation_failed",
            metadata = mapOf(
                "attempt" to attemptCount,
                "error" to errorMessage
            )
        )

        // With count 1 or 2 a retry is scheduled; with 3 or more, retrying stops and only a manual
        // call or the 24-hour reset can start new attempts.
        if (attemptCount >= MAX_ATTEMPTS) {
            MasterLogger.log(
                level = MasterLogger.Level.ERROR,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "onActivationFailure",
                message = "max_attempts_reached",
                metadata = mapOf("attempts" to attemptCount)
            )
            _activationState.value = ActivationState.MaxAttemptsReached(attemptCount)
        } else {
            // TUTTI I TENTATIVI: 3 secondi (fast retry)
            val delay = RETRY_DELAY_FAST

            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "onActivationFailure",
                message = "scheduling_retry",
                metadata = mapOf(
                    "attempt" to attemptCount,
                    "delay_seconds" to delay
                )
            )

            // The first Retrying value shows the full delay, for example Retrying(1, 3), before
            // the countdown begins ticking.
            _activationState.value = ActivationState.Retrying(attemptCount, delay.toInt())

            // Schedula retry in un CoroutineScope separato
            scheduleRetry(delay)
        }
    }

    /**
     * Schedula retry con countdown di delaySeconds secondi
     */
    private fun scheduleRetry(delaySeconds: Long) {
        // Only one countdown may run at a time; a second one would start a duplicate attempt when
        // it finished.
        cancelRetryJob()

        // Each retry gets a new scope on the main dispatcher, and the Job is kept only so that
        // cancelRetryJob can stop it.
        retryJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                // Countdown con Update UI
                var countdown = delaySeconds
                // With a 3-second delay, this emits secondsRemaining 2, 1 and 0 at one-second
                // intervals, then starts the next attempt.
                while (countdown > 0) {
                    delay(1_000) // 1 secondo

                    // The attempt count is re-read on each tick rather than captured, so a reset
                    // during the countdown shows in the next emitted state.
                    _activationState.value = ActivationState.Retrying(
                        getAttemptCount(),
                        (countdown - 1).toInt()
                    )

                    countdown--
                }

                // Delay completato: avvia retry
                startActivationProcess(isManualRetry = false)

            } catch (e: Exception) {
                // Errors from the countdown or from the restarted attempt are passed to
                // ExceptionHandler and not rethrown from the coroutine.
                ExceptionHandler.handle(context, TAG, "scheduleRetry", e)
            }
        }
    }

    /**
     * Cancella retry job se presente
     */
    fun cancelRetryJob() {
        // Setting the job to null after cancelling makes repeated calls harmless no-ops.
        retryJob?.cancel()
        retryJob = null
    }

    /**
     * Reset attivazione (per retry manuale)
     */
    fun resetActivation() {
        // This returns to Idle without starting an attempt; the caller must call
        // startActivationProcess afterwards.
        resetAttemptCount()
        cancelRetryJob()
        _activationState.value = ActivationState.Idle

        MasterLogger.log(
            level = MasterLogger.Level.INFO,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "resetActivation",
            message = "activation_reset",
            metadata = mapOf("action" to "manual_retry")
        )
    }

    /**
     * Ottiene numero tentativi attuali
     */
    fun getAttemptCount(): Int {
        // Returns 0 when no attempt has ever been recorded or after a reset.
        return prefs.getInt(KEY_ATTEMPT_COUNT, 0)
    }

    /**
     * Forza lo stato UI a MaxAttemptsReached
     */
    fun reportMaxAttemptsReached() {
        // The countdown is cancelled first so that a later tick cannot replace the forced state
        // with Retrying.
        cancelRetryJob()
        val currentCount = getAttemptCount()
        _activationState.value = ActivationState.MaxAttemptsReached(currentCount)

        MasterLogger.log(
            level = MasterLogger.Level.WARN,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "reportMaxAttemptsReached",
            message = "max_attempts_state_forced",
            metadata = mapOf(
                "attempts" to currentCount,
                "max" to MAX_ATTEMPTS
            )
        )
    }

    /**
     * Incrementa contatore tentativi
     */
    private fun incrementAttemptCount() {
        // The timestamp is written with the count because the 24-hour reset in
        // startActivationProcess measures from the most recent attempt.
        val current = getAttemptCount()
        prefs.edit {
            putInt(KEY_ATTEMPT_COUNT, current + 1)
            putLong(KEY_LAST_ATTEMPT_TIME, System.currentTimeMillis())
        }
    }

    /**
     * Reset contatore tentativi
     */
    private fun resetAttemptCount() {
        // Removing the timestamp, rather than zeroing it, makes it read back as 0 through its
        // default.
        prefs.edit {
            putInt(KEY_ATTEMPT_COUNT, 0)
            remove(KEY_LAST_ATTEMPT_TIME)
        }
    }
}
