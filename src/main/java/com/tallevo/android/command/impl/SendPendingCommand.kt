package com.tallevo.android.command.impl

import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.util.BatteryInfoProvider
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.UploadEnqueuer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `send pending [<n>]`: sends again the photos held in the Pending folder (those whose upload
 * failed or that were captured with `pending`), oldest first, at most n when a count is given.
 * Each one goes to the upload queue as a drain of its Pending row, which the upload worker
 * deletes once the server has it.
 */
class SendPendingCommand(
    private val metadata: CommandMetadata,
    private val rawCommand: String
) : Command {

    companion object {
        private const val TAG = "SendPendingCommand"
    }

    private val cancelled = AtomicBoolean(false)

    override fun cancel() { cancelled.set(true) }
    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        val context = TallevoApplication.appContext
        val limit = rawCommand.trim().split(Regex("\\s+")).drop(2).firstNotNullOfOrNull { it.toIntOrNull() }
        val repository = ImageRepository.getInstance(context)
        val photos = repository.listPhotos(ImageRepository.Companion.StorageType.PENDING)
            .sortedBy { it.timestamp }
            .let { if (limit != null) it.take(limit) else it }
        val battery = runCatching { BatteryInfoProvider.getBatteryInfo(context).level }.getOrDefault(99)
        var queued = 0
        var unreadable = 0
        for (photo in photos) {
            if (cancelled.get()) return Command.Result.CANCELLED
            val bytes = repository.loadImageBytes(photo.uri)
            if (bytes == null) {
                unreadable++
                continue
            }
            val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date(photo.timestamp))
            UploadEnqueuer.enqueueUpload(
                context,
                bytes,
                photo.filename,
                ServerUrlBuilder.buildPhotoUploadQueryParams(context, timestamp, battery, 99),
                sourceUri = photo.uri.toString(),
                background = true
            )
            queued++
        }
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, TAG, "pending_requeued",
            mapOf("queued" to queued, "unreadable" to unreadable, "held" to photos.size,
                "source" to metadata.source.toString()))
        return if (unreadable == 0) Command.Result.SUCCESS else Command.Result.FAILURE
    }

    override fun toString(): String = rawCommand.trim()
}
