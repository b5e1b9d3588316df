/*
 * Builds an instant statistics report on the IO dispatcher, logs the upload identity and any IMEI
 * mismatch, then uploads the report with Bx5DailyUploader. The pretty-printed JSON string is built
 * once and reused for the upload, for queuing and for the sent-data count. A failed upload is
 * queued only when queueOnFailure is true, and a coroutine cancellation during the upload queues
 * the report before rethrowing. The flag set by cancel is read once, after the report is built and
 * before the upload. Any other exception inside the try goes to ExceptionHandler and ends as
 * FAILURE.
 */
package com.tallevo.android.command.impl

import android.content.Context

import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.stats.Bx5DailyUploader
import com.tallevo.android.stats.Bx5StatsBuilder
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.IdUtils
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.StatisticsTracker

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * sendstat command - collects and uploads all statistics
 *
 * Builds the instant statistics report, uploads it via Bx5DailyUploader, and queues it
 * on failure when queueOnFailure is set.
 */
class SendStatCommand(
    private val metadata: CommandMetadata,
    private val rawCommand: String,
    private val queueOnFailure: Boolean = true
) : Command {

    companion object {
        private const val TAG = "SendStatCommand"
    }

    private val cancelled = AtomicBoolean(false)

    override suspend fun execute(): Command.Result = withContext(Dispatchers.IO) {
        val context: Context = TallevoApplication.appContext

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "send_stat_start",
            mapOf("source" to metadata.source.toString(), "format" to "bx5_instant")
        )

        // IdUtils.getDeviceId(context) is the canonical upload identity;
        // the stored IMEI/T-number are what NfcManager holds from the NFC tag.
        // A mismatch means stats land on the wrong account.
        run {
            val uploadImei = IdUtils.getDeviceId(context)
            val nfcImei = NfcManager.getStoredImei(context)
            val nfcTnumber = NfcManager.getStoredTNumber(context)
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "send_stat_identity",
                mapOf(
                    "upload_imei" to uploadImei,
                    "nfc_imei" to (nfcImei ?: "none"),
                    "nfc_t_number" to (nfcTnumber ?: "none")
                )
            )
            // The comparison runs only when NFC holds a stored IMEI; with none stored it is
            // skipped, and only the identity log shows "none".
            if (nfcImei != null && nfcImei != uploadImei) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "imei_mismatch_detected",
                    mapOf(
                        "canonical" to uploadImei,
                        "nfc" to nfcImei,
                        "consequence" to "stats_uploaded_to_wrong_account"
                    )
                )
            }
        }

        try {
            // Build the instantReport JSON and its upload filename.
            val statObject: JSONObject = Bx5StatsBuilder.buildInstant(context)
            // An indent of 2 pretty-prints the text, and this same string is uploaded, queued and
            // measured for data sent, so its length includes the indentation whitespace.
            val statJson = statObject.toString(2)
            val statFilename = Bx5StatsBuilder.statsFilename()

            // If the stats, instantReport or hourly key is missing, getJSONObject or getJSONArray
            // throws JSONException; the generic catch below turns that into FAILURE before any
            // upload.
            val hourlyCount = statObject.getJSONObject("stats")
                .getJSONObject("instantReport").getJSONArray("hourly").length()
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "stat_file_generated",
                mapOf(
                    "json_filename" to statFilename,
                    "json_size" to statJson.length.toString(),
                    "type" to "instant",
                    "hourly_entries" to hourlyCount.toString()
                )
            )

            // Returns CANCELLED, and nothing is queued.
            if (cancelled.get()) {
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "send_stat_cancelled",
                    mapOf("status" to "cancelled_before_upload")
                )
                return@withContext Command.Result.CANCELLED
            }
            
            // Upload statistics
            val uploadSuccess = try {
                Bx5DailyUploader.uploadStatsFile(context, statJson, statFilename)
            } catch (e: CancellationException) {
                // Preserve coroutine cancellation semantics, but persist the
                // generated stats first.
                if (queueOnFailure) {
                    // The Boolean result of queueInstant is not checked here, and when
                    // queueOnFailure is false the report built before the cancellation is lost.
                    Bx5DailyUploader.queueInstant(context, statJson, statFilename)
                }
                throw e
            }

            // Data sent is recorded only after a true upload result, counted in characters: a
            // 1,200-character report records 1200.
            if (uploadSuccess) {
                // Record data sent (approximate size of stats JSON)
                StatisticsTracker.recordDataSent(statJson.length.toLong())
                
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "send_stat_complete",
                    // Counters are not reset here.
                    mapOf("status" to "success", "counters_reset" to "false")
                )
                Command.Result.SUCCESS
            } else {
                // queued is false both when queueOnFailure is off and when queueInstant itself
                // returns false, so the log cannot tell these two cases apart.
                val queued = if (queueOnFailure) {
                    Bx5DailyUploader.queueInstant(context, statJson, statFilename)
                } else {
                    false
                }
                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "json_stat_upload_failed",
                    mapOf("filename" to statFilename, "queued" to queued.toString())
                )
                // FAILURE is returned even when the report was queued successfully.
                Command.Result.FAILURE
            }
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "execute send stat", e)
            Command.Result.FAILURE
        }
    }

    /**
     * This only sets the flag. After the pre-upload check has passed, setting it no longer changes
     * the result.
     */
    override fun cancel() {
        cancelled.set(true)
    }

    override fun isCancelled(): Boolean = cancelled.get()
}
