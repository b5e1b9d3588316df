package com.tallevo.android.util

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracker de statut des uploads
 *
 * Pattern ObservabilitÃ© :
 * - Map de suivi des uploads (filename â†’ statut)
 * - Logs structurés (MasterLogger)
 * - Utile pour debug et health checks
 */
object UploadStatusTracker {

    /**
     * One entry per filename. Tracking the same name again replaces the entry, so a reused
     * filename loses its earlier status.
     */
    private val uploads = ConcurrentHashMap<String, UploadStatus>()

    data class UploadStatus(
        val filename: String,
        val timestamp: Long,
        val attempts: Int,
        val lastError: String?,
        val state: State,
        val origin: Origin = Origin.FRESH
    )

    enum class State {
        QUEUED,
        IN_PROGRESS,
        SUCCESS,
        FAILED,
        PENDING
    }

    /**
     * Origine d'un upload controlee par le declencheur (photo fraiche vs. backlog).
     */
    enum class Origin {
        FRESH,     // Upload direct (photo fraiche)
        BACKLOG    // Drain pending + scan gallery
    }

    /**
     * Enregistre ou met Ã  jour le statut d'un upload
     * @param origin origine connue au point d'appel ; si null, l'origine precedemment
     *   trackee pour ce filename est conservee (QUEUED -> SUCCESS ne change pas d'origine),
     *   defaut FRESH si jamais tracke.
     */
    fun trackUpload(
        filename: String,
        state: State,
        attempts: Int = 0,
        error: String? = null,
        origin: Origin? = null
    ) {
        // An explicit origin wins, then the origin already stored for the filename, then FRESH.
        // Example: QUEUED with BACKLOG, then FAILED with no origin, stays BACKLOG.
        val resolvedOrigin = origin
            ?: uploads[filename]?.origin
            ?: Origin.FRESH

        // Only origin carries over. Attempts and lastError come from this call alone, so a call
        // without an error clears the previous lastError.
        val status = UploadStatus(
            filename = filename,
            timestamp = System.currentTimeMillis(),
            attempts = attempts,
            lastError = error,
            state = state,
            origin = resolvedOrigin
        )

        uploads[filename] = status

        // Log structuré
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "trackUpload", "upload_status_tracked",
            mapOf("filename" to filename, "state" to state.toString(), "attempts" to attempts, "error" to (error ?: "none")))
    }

    /**
     * RÃ©cupÃ¨re le statut d'un upload
     */
    fun getStatus(filename: String): UploadStatus? = uploads[filename]

    /**
     * Compte les uploads en attente (FRESH uniquement).
     */
    fun getPendingCount(): Int = uploads.values.count {
        (it.state == State.QUEUED || it.state == State.IN_PROGRESS)
            && it.origin == Origin.FRESH
    }

    /**
     * Compte les uploads BACKLOG en vol ou en file.
     */
    fun getBacklogInFlightCount(): Int = uploads.values.count {
        (it.state == State.QUEUED || it.state == State.IN_PROGRESS)
            && it.origin == Origin.BACKLOG
    }

    /**
     * Compte les uploads Ã©chouÃ©s (FAILED ou PENDING)
     */
    fun getFailedCount(): Int = uploads.values.count { it.state == State.FAILED || it.state == State.PENDING }

    /**
     * Compte les uploads rÃ©ussis
     */
    fun getSuccessCount(): Int = uploads.values.count { it.state == State.SUCCESS }

    /**
     * RÃ©cupÃ¨re tous les uploads par statut
     */
    fun getUploadsByState(state: State): List<UploadStatus> =
        uploads.values.filter { it.state == state }

    /**
     * Nettoie les anciens statuts (> 24h)
     *
     * Ã€ appeler rÃ©guliÃ¨rement pour Ã©viter accumulation mÃ©moire.
     */
    fun cleanup(maxAgeMs: Long = 24 * 60 * 60 * 1000L) { // 24h par dÃ©faut
        val now = System.currentTimeMillis()
        // Age runs from the last state change, not the first tracking. An entry stuck in QUEUED
        // for more than 24 h is dropped and stops counting toward burst mode.
        val toRemove = uploads.values.filter { now - it.timestamp > maxAgeMs }

        toRemove.forEach { status ->
            uploads.remove(status.filename, status)
        }

        if (toRemove.isNotEmpty()) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "cleanup", "upload_tracker_cleaned",
                mapOf("removed_count" to toRemove.size))
        }
    }

    /**
     * Log les statistiques de santÃ© (utile pour health checks)
     */
    fun logHealthMetrics(context: Context) {
        val pending = getPendingCount()
        // Failed includes PENDING, so photos parked in pending/ count as failures here.
        val failed = getFailedCount()
        val success = getSuccessCount()
        // Total covers every state and both origins. Pending counts only FRESH, so pending, failed
        // and success together can be less than total.
        val total = uploads.size

        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "logHealthMetrics", "upload_health_metrics",
            mapOf("total_tracked" to total, "pending" to pending, "failed" to failed, "success" to success))

        // Alerte si trop d'Ã©checs (potentiel problÃ¨me systÃ©mique)
        if (failed > 10) {
            // Fires from 11 failures, with PENDING entries included.
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "logHealthMetrics", "too_many_failed_uploads",
                mapOf("failed_count" to failed, "threshold" to 10))
        }
    }
}
