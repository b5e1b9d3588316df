/*
 * Runs the device activation screen: it locks the app into kiosk mode, shows the device ID, and at
 * creation chooses to block, start, show the retry button or just wait, based on provisioning and
 * the stored attempt count. It then renders each state that ActivationManager emits. It also
 * reacts to results of the configuration-refresh command sent by CommandManager, reporting success
 * or failure back to ActivationManager, which emits the next state. The imeiMissingShown flag is
 * shared by onCreate, onResume and the state collector. On Success the activity restarts
 * TallevoService and closes itself.
 */
package com.tallevo.android.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.tallevo.android.R
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.databinding.ActivityActivationBinding
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.service.TallevoService
import com.tallevo.android.util.ActivationManager
import com.tallevo.android.util.ActivationState
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.KioskModeManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.hideSystemBarsImmersive
import kotlinx.coroutines.launch

/**
 * Activity de activación del dispositivo.
 *
 * Muestra el ID del dispositivo y el estado de la descarga,
 * y reporta resultados al ActivationManager.
 *
 * Incluye un botón "[Inicializar Caja]" que abre InitializeBoxActivity.
 * Si el IMEI no está configurado, no se inicia la descarga.
 */
class ActivationActivity : AppCompatActivity(), CommandManager.CommandListener {

    companion object {
        private const val TAG = "ActivationActivity"
    }

    private lateinit var binding: ActivityActivationBinding
    private lateinit var activationManager: ActivationManager
    private lateinit var commandManager: CommandManager
    /**
     * True while the screen is blocked for a missing IMEI; while set, every collected state is
     * drawn as ImeiMissing. Only onResume clears it, once provisioning succeeds.
     */
    private var imeiMissingShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Activate lock task mode
        KioskModeManager.activateLockTaskMode(this)

        // Ocultar toda la UI del sistema (status bar + nav bar) con modo inmersivo.
        hideSystemBarsImmersive()

        activationManager = ActivationManager(this)
        // The CommandManager is shared, so the listener added here must be removed in onDestroy,
        // or the manager keeps calling a destroyed activity.
        commandManager = CommandManager.getInstance(this)
        commandManager.addListener(this)

        // The collector started here only runs once the activity reaches STARTED, after onCreate
        // returns. So the ImeiMissing branch below has already drawn the screen and set the flag
        // before the first emitted state arrives.
        setupUI()
        displayDeviceId()
        observeActivationState()

        // Decide how to proceed based on provisioning and previous attempts
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "activation_screen_started", mapOf("action" to "check_activation_state"))

        // Despite its name this holds the attempt count: 0 starts a new activation, 3 or more
        // shows the retry button, and any other value (1, 2 or a negative count) only observes.
        val currentState = activationManager.getAttemptCount()
        // Provisioning is checked before the attempt count, so an unprovisioned device never
        // starts a download whatever the count is.
        if (!DeviceProvisioningManager.isProvisioned(this)) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "activation_blocked_no_imei", mapOf("action" to "show_imei_missing"))
            // Any pending retry is cancelled so that no automatic attempt runs while the IMEI is
            // missing.
            activationManager.cancelRetryJob()
            imeiMissingShown = true
            updateUI(ActivationState.ImeiMissing)
            // NO iniciar contador, NO descargar
        } else if (currentState == 0) {
            // First time — start activation
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "starting_new_activation", mapOf("action" to "start_activation"))
            activationManager.startActivationProcess()
        } else if (currentState >= 3) {
            // Max attempts reached — show retry button instead of looping
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "max_attempts_reached_show_retry", mapOf("attempt_count" to currentState, "action" to "show_retry_button"))
            activationManager.reportMaxAttemptsReached()
        } else {
            // Activation in progress — just observe
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "onCreate", "activation_already_in_progress", mapOf("attempt_count" to currentState, "action" to "listen_only"))
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume because provisioning can change while InitializeBoxActivity is
        // in front.
        displayDeviceId()

        // If we were showing ImeiMissing and the IMEI is now configured, restart
        val state = activationManager.activationState.value
        // The restart happens only when ImeiMissing is being shown and provisioning now
        // succeeds, for example after returning from InitializeBoxActivity.
        if ((imeiMissingShown || state is com.tallevo.android.util.ActivationState.ImeiMissing) && com.tallevo.android.provisioning.DeviceProvisioningManager.isProvisioned(this)) {
            // Cleared before restarting so that the new states are drawn as they are, rather than
            // masked as ImeiMissing.
            imeiMissingShown = false
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "onResume", "imei_now_configured_restart_activation", mapOf("action" to "start_activation"))
            // Same reset-then-start sequence as the manual retry button, so the attempt count
            // starts again from the beginning.
            activationManager.resetActivation()
            activationManager.startActivationProcess(isManualRetry = true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        commandManager.removeListener(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-ocultar las system bars cuando la ventana recupera el foco.
        if (hasFocus) hideSystemBarsImmersive()
    }

    /**
     * The retry button is only visible in MaxAttemptsReached. The initialize-box button is always
     * wired and leads to the screen that can provision the device.
     */
    private fun setupUI() {
        binding.retryButton.setOnClickListener {
            onManualRetry()
        }

        binding.initializeBoxButton.setOnClickListener {
            startActivity(Intent(this, InitializeBoxActivity::class.java))
        }
    }

    /**
     * Shows the formatted device ID when provisioned, with "?" if no ID is returned, or a warning
     * text otherwise. Any exception goes to ExceptionHandler instead of crashing the screen.
     */
    private fun displayDeviceId() {
        try {
            val isProvisioned = DeviceProvisioningManager.isProvisioned(this)
            if (isProvisioned) {
                val deviceId = DeviceProvisioningManager.getDeviceId(this) ?: "?"
                binding.deviceIdText.text = getString(R.string.activation_device_id, deviceId)
            } else {
                binding.deviceIdText.text = "⚠️ IMEI not configured"
            }
        } catch (e: Exception) {
            ExceptionHandler.handle(
                context = this,
                tag = "ActivationActivity",
                operation = "Display device ID",
                exception = e
            )
        }
    }

    private fun observeActivationState() {
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts from the flow's
            // current value on each start, so returning to the screen redraws the latest state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                activationManager.activationState.collect { state ->
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "observeActivationState", "state_changed", mapOf("state" to (state::class.simpleName ?: "Unknown")))
                    // Each state's class name is logged before the flag mask is applied, so the
                    // log can show Downloading while the screen shows ImeiMissing.
                    updateUI(if (imeiMissingShown) ActivationState.ImeiMissing else state)
                }
            }
        }
    }

    private fun updateUI(state: ActivationState) {
        // Wrapped in runOnUiThread because it is called from both onCreate and the collector. On
        // the main thread the block runs immediately.
        runOnUiThread {
            when (state) {
                is ActivationState.Idle -> {
                    binding.statusMessage.text = getString(R.string.activation_connecting)
                    binding.progressBar.visibility = View.VISIBLE
                    binding.attemptCounter.text = "" // No mostrar "intento 1 de 3" antes de la primera llamada
                    binding.retryCountdown.visibility = View.GONE
                    binding.retryButton.visibility = View.GONE
                }

                is ActivationState.Downloading -> {
                    binding.statusMessage.text = getString(R.string.activation_downloading)
                    binding.progressBar.visibility = View.VISIBLE
                    // The total of 3 is hard-coded and matches the threshold of 3 that onCreate
                    // uses to show the retry button, e.g. "attempt 2 of 3".
                    binding.attemptCounter.text = getString(R.string.activation_attempt, state.attempt, 3)
                    binding.retryCountdown.visibility = View.GONE
                    binding.retryButton.visibility = View.GONE
                }

                is ActivationState.Retrying -> {
                    binding.statusMessage.text = getString(R.string.activation_error)
                    binding.progressBar.visibility = View.VISIBLE
                    binding.attemptCounter.text = getString(R.string.activation_attempt, state.attempt, 3)
                    // A countdown of 0 or less hides the countdown text while keeping the error
                    // message and spinner visible.
                    if (state.secondsRemaining > 0) {
                        binding.retryCountdown.text = getString(R.string.activation_retry, state.secondsRemaining)
                        binding.retryCountdown.visibility = View.VISIBLE
                    } else {
                        binding.retryCountdown.visibility = View.GONE
                    }
                    binding.retryButton.visibility = View.GONE
                }

                is ActivationState.Success -> {
                    // Success sets its own final UI inside onActivationSuccess instead of here.
                    onActivationSuccess()
                }

                is ActivationState.MaxAttemptsReached -> {
                    // This is the only state that shows the retry button and hides the spinner, so
                    // the screen waits for the user instead of retrying on its own.
                    binding.statusMessage.text = getString(R.string.activation_server_error)
                    binding.progressBar.visibility = View.GONE
                    binding.attemptCounter.text = getString(R.string.activation_max_attempts_reached)
                    binding.retryCountdown.visibility = View.GONE
                    binding.retryButton.visibility = View.VISIBLE
                }

                is ActivationState.ImeiMissing -> {
                    binding.statusMessage.text = getString(R.string.activation_imei_missing)
                    binding.progressBar.visibility = View.GONE
                    binding.attemptCounter.text = ""
                    binding.retryCountdown.visibility = View.GONE
                    binding.retryButton.visibility = View.GONE
                }

                else -> {}
            }
        }
    }

    /**
     * Bound to the retry button. It clears the attempt count and starts a manual retry, so the
     * next attempt is counted from the beginning.
     */
    private fun onManualRetry() {
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "onManualRetry", "manual_retry_triggered", mapOf("action" to "user_retry"))
        // Reset attempts
        activationManager.resetActivation()
        // Start fresh with forceDownload=true
        activationManager.startActivationProcess(isManualRetry = true)
    }

    private fun onActivationSuccess() {
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "onActivationSuccess", "activation_complete", mapOf("action" to "restart_services"))

        // Update UI and finish on the UI thread
        runOnUiThread {
            // The screen shows the success message and then closes 500 ms later through the posted
            // finish().
            binding.statusMessage.text = "Activation successful!"
            binding.progressBar.visibility = View.GONE
            binding.attemptCounter.text = ""
            binding.retryCountdown.visibility = View.GONE
            binding.retryButton.visibility = View.GONE

            // Restart services
            val serviceIntent = Intent(this, TallevoService::class.java)
            try {
                // Stopping and then starting the service is what restarts it, so it picks up the
                // new activation state.
                stopService(serviceIntent)
                startService(serviceIntent)
            } catch (e: IllegalStateException) {
                // startService not allowed — fall back to a foreground service start
                try {
                    // If starting the service is refused with IllegalStateException, the service
                    // is started in the foreground instead, with EXTRA_FOREGROUND set in the
                    // intent.
                    startForegroundService(serviceIntent.putExtra(TallevoService.EXTRA_FOREGROUND, true))
                } catch (e2: Exception) {
                    // If the foreground start also fails, this is only logged. The activity still
                    // finishes, and the service restart is left for later.
                    com.tallevo.android.util.MasterLogger.log(MasterLogger.Level.WARN, com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH, "onActivationSuccess", "service_restart_deferred", mapOf("reason" to (e2.message ?: e2.javaClass.simpleName)))
                }
            }

            // Cerrar ActivationActivity
            binding.root.postDelayed({ finish() }, 500)
        }
    }

    // CommandManager.CommandListener callback
    override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        // The command is matched by its simple class name as a string, so renaming that class
        // would silently stop activation from finishing here. Results for every other command are
        // ignored.
        if (command::class.simpleName == "RefreshConfCommand") {
            if (result == Command.Result.SUCCESS) {
                // A successful download is not enough on its own: if activation is still required
                // after it, the attempt is reported as a failure.
                if (!activationManager.isActivationRequired()) {
                    activationManager.onActivationSuccess()
                } else {
                    activationManager.onActivationFailure("Configuration received but nIdDevice not set")
                }
            } else {
                // Any result other than SUCCESS counts as a failed attempt, and ActivationManager
                // decides whether to retry or report that the maximum was reached.
                activationManager.onActivationFailure("Failed to download configuration from server")
            }
        }
    }
}
