/*
 * Adds EXIF and event metadata to an in-memory JPEG and returns the new bytes. The input is
 * written to a cache temp file so ExifInterface can edit it. The code fills in capture time with
 * subseconds and zone offset, a fixed make/model, the artist's T-number, camera exposure values,
 * and GPS from the last cached location fix. It saves the attributes, reads the file back and
 * appends the compact and full event via PhotoEventSegments. On any exception the original bytes
 * come back unchanged, and the temp file is deleted on both paths.
 */
package com.tallevo.android.util

import android.content.Context
import androidx.exifinterface.media.ExifInterface
import com.tallevo.android.stats.Bx5LocationFix
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Classe utilitaire pour embarquer les métadonnées EXIF dans les images JPEG.
 *
 * Les métadonnées incluent l'offset de fuseau horaire de la capture
 * (ex: +04:00, +01:00 ou +02:00 selon l'heure d'été).
 */
object ExifWriter {

    /**
     * Fixed values written to the EXIF Make and Model tags, whatever the phone is; the phone's own
     * manufacturer and model go only into the event.
     */
    private const val MAKE = "Devisubox"
    private const val MODEL = "Ultra"
    private const val TAG = "ExifWriter"

    /**
     * Returns the enriched JPEG, or jpegData itself when any step throws, so callers always get
     * usable image bytes.
     */
    fun embedMetadata(
        jpegData: ByteArray,
        metadata: ExifMetadata,
        context: Context
    ): ByteArray {
        val startTime = System.currentTimeMillis()
        // Declared outside the try so the finally block can delete the file; it stays null if
        // createTempFile itself throws.
        var tempFile: File? = null

        try {
            tempFile = File.createTempFile("exif_temp_", ".jpg", context.cacheDir)

            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.IMAGE_PROCESSOR, "embed_exif_metadata", "temp_file_created", mapOf(
                "path" to tempFile.absolutePath
            ))

            // ExifInterface can only save attributes when it was opened on a file, so the bytes go
            // to disk first.
            FileOutputStream(tempFile).use { output -> output.write(jpegData); output.flush() }

            val exif = ExifInterface(tempFile.absolutePath)

            // ── Timestamp avec offset de fuseau explicite ─────────────────
            val capDate: Date = Date(metadata.captureTimestamp)
            // The device's default zone drives the local DateTime strings, the offset tags, the
            // GPS time conversion and the event, so all of them agree.
            val localTz: ZoneId = ZoneId.systemDefault()
            val dtFormatter = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            dtFormatter.timeZone = java.util.TimeZone.getTimeZone(localTz)
            val dateTimeStr = dtFormatter.format(capDate)
            // Milliseconds within the second, zero-padded: a timestamp ending in 123 ms gives
            // "123", and one ending in 7 ms gives "007".
            val subSecStr = String.format(Locale.US, "%03d", metadata.captureTimestamp % 1000)

            exif.setAttribute(ExifInterface.TAG_DATETIME,               dateTimeStr)
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,      dateTimeStr)
            exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED,     dateTimeStr)
            exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME,             subSecStr)
            exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,    subSecStr)
            exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,   subSecStr)

            // TAG_OFFSET_TIME : ex. "+04:00" pour Maurice
            val offsetStr = java.time.Instant.ofEpochMilli(metadata.captureTimestamp)
                .atZone(localTz)
                .format(java.time.format.DateTimeFormatter.ofPattern("xxx", java.util.Locale.ROOT))

            // The "xxx" pattern always gives a signed hours:minutes offset, "+00:00" for UTC
            // rather than "Z". It is computed for the capture instant, so summer time is
            // reflected.
            exif.setAttribute(ExifInterface.TAG_OFFSET_TIME,           offsetStr)
            exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL,  offsetStr)
            exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_DIGITIZED, offsetStr)

            // ── Identité du device ────────────────────────────────────────
            exif.setAttribute(ExifInterface.TAG_MAKE,   MAKE)
            exif.setAttribute(ExifInterface.TAG_MODEL,  MODEL)
            exif.setAttribute(ExifInterface.TAG_SOFTWARE, "TalleVo ${metadata.appVersion}")

            // Artist : le T-number de la PWBE attachée si connu, sinon "TalleVo"
            val tNumber = tNumber(context)
            // For example a stored T-number "T-42" gives the artist "TalleVo T-42".
            val artist = if (tNumber != null) "TalleVo $tNumber" else "TalleVo"
            exif.setAttribute(ExifInterface.TAG_ARTIST, artist)

            // ── Caméra ────────────────────────────────────────────────────
            exif.setAttribute(ExifInterface.TAG_LENS_MODEL,        metadata.cameraType)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,       metadata.orientation.toString())

            // Each exposure field is optional and is written only when present, so an absent value
            // leaves that tag untouched.
            metadata.exposure?.let { ex ->
                ex.exposureNs?.let { exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME,
                    String.format(Locale.ROOT, "%.6f", it / 1_000_000_000.0)) }
                ex.iso?.let { exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, it.toString()) }
                ex.aperture?.let { exif.setAttribute(ExifInterface.TAG_F_NUMBER,
                    String.format(Locale.ROOT, "%.2f", it)) }
                // Focale optique en mm, écrite en rationnel au 1/100.
                ex.focalLengthMm?.takeIf { it > 0 }?.let { mm ->
                    exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "${Math.round(mm * 100)}/100")
                    // The 35 mm equivalent is written only when the optical focal length was
                    // written and the sensor size could be read for cameraId.
                    focalLength35mm(context, metadata.cameraId, mm)?.let { mm35 ->
                        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, mm35.toString())
                    }
                }
                // Negative diopter values are skipped. Zero means focus at infinity, which writes
                // no distance but still sets range 3. For example 0.5 diopters gives 2.0 m,
                // written as "2.000", with range 2.
                ex.focusDiopters?.takeIf { it >= 0 }?.let { diopters ->
                    val distM = if (diopters > 0) 1.0 / diopters else Double.POSITIVE_INFINITY
                    if (distM.isFinite()) {
                        exif.setAttribute(ExifInterface.TAG_SUBJECT_DISTANCE,
                            String.format(Locale.ROOT, "%.3f", distM))
                    }
                    // SubjectDistanceRange : 1 = macro (< 1 m), 2 = proche (1-3 m), 3 = lointain.
                    val range = when {
                        distM < 1.0 -> 1
                        distM < 3.0 -> 2
                        else        -> 3
                    }
                    exif.setAttribute(ExifInterface.TAG_SUBJECT_DISTANCE_RANGE, range.toString())
                }
                // Mode d'exposition + programme : manuel vs auto. Valeurs EXIF
                // standard : 0=auto 1=manuel (2=auto bracket), Program 1=manuel 2=programme auto.
                ex.mode?.let { mode ->
                    exif.setAttribute(ExifInterface.TAG_EXPOSURE_MODE,
                        when (mode) { "manual" -> "1"; "bracket" -> "2"; else -> "0" })
                    // "manual" gives mode 1 and program 1, "bracket" gives mode 2 and program 2,
                    // and any other string gives mode 0 and program 2.
                    exif.setAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM,
                        if (mode == "manual") "1" else "2")
                }
            }

            // ── GPS : champs EXIF standards à partir du dernier fix en cache
            Bx5LocationFix.cached(context)?.let { fix ->
                exif.setLatLong(fix.latitude, fix.longitude)
                // Accuracy 4.37 m becomes Math.round(43.7) = 44, written as "44/10".
                fix.altitude?.let { exif.setAltitude(it) }
                // Précision horizontale (m), en rationnel au 1/10.
                fix.accuracy?.let { acc ->
                    exif.setAttribute(ExifInterface.TAG_GPS_H_POSITIONING_ERROR,
                        "${Math.round(acc * 10)}/10")
                }
                exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, fix.source)
                // Date+heure UTC du fix GPS (standard EXIF GPSDateStamp/TimeStamp) :
                // l'heure de capture de position, pas celle de la photo (qui porte
                // déjà son propre timestamp + OffsetTime).
                val gpsInstant = runCatching {
                    // timestampIso is read as a local date-time in the device zone and converted
                    // to UTC. For example 14:30:00 at +04:00 becomes 10:30:00. If parsing fails,
                    // the GPS date and time tags are simply not written.
                    java.time.LocalDateTime.parse(fix.timestampIso)
                        .atZone(localTz)
                        .withZoneSameInstant(java.time.ZoneOffset.UTC)
                }.getOrNull()
                if (gpsInstant != null) {
                    exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,
                        gpsInstant.format(java.time.format.DateTimeFormatter.ofPattern("yyyy:MM:dd", Locale.ROOT)))
                    exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,
                        gpsInstant.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)))
                }
            }

            // The same tNumber used for Artist is passed on, so the EXIF tag and the event carry
            // the same identifier.
            val event = buildEnhancedEvent(metadata, context, localTz, tNumber)
            // Réduit l'event jusqu'à ce qu'il tienne sous 64000 octets en UTF-8 ;
            // les champs retirés sont loggués.
            val dropped = ExifEvent.fit(event) { it.toByteArray(Charsets.UTF_8).size <= 64_000 }
            // The warning reports the dropped field names and the character length of the event
            // after reduction.
            if (dropped.isNotEmpty()) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.IMAGE_PROCESSOR,
                    "embed_exif_metadata", "event_reduced_to_fit", mapOf(
                        "dropped" to dropped.joinToString(","),
                        "event_chars" to event.toString().length.toString()))
            }
            val eventCompact = ExifEvent.slim(event)
            // Clears any XMP attribute on the file; the event travels in the segments added after
            // saving instead.
            exif.setAttribute(ExifInterface.TAG_XMP, null)

            // The save must come before the file is read back, otherwise processedData would lack
            // every attribute set above.
            exif.saveAttributes()
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.IMAGE_PROCESSOR, "embed_exif_metadata", "exif_saved_to_file", mapOf(
                "file_size" to tempFile.length().toString()
            ))

            // The segments are added to the bytes ExifInterface produced, after the save, so that
            // save cannot rewrite them.
            val processedData = FileInputStream(tempFile).use { it.readBytes() }
            // Ajoute l'event (compact et complet) au JPEG via PhotoEventSegments.
            val enriched = PhotoEventSegments.write(processedData, eventCompact, event)

            val elapsedTime = System.currentTimeMillis() - startTime
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.IMAGE_PROCESSOR, "embed_exif_metadata", "exif_embedded_success", mapOf(
                "device_id" to metadata.deviceId,
                "camera_type" to metadata.cameraType,
                "timestamp" to dateTimeStr,
                "original_size" to jpegData.size.toString(),
                "result_size" to enriched.size.toString(),
                "elapsed_ms" to elapsedTime.toString()
            ))
            return enriched

        } catch (e: Exception) {
            val elapsedTime = System.currentTimeMillis() - startTime
            // The failure is reported and logged, then the caller receives the untouched input.
            ExceptionHandler.handle(context, TAG, "embed EXIF metadata", e)
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.IMAGE_PROCESSOR, "embed_exif_metadata", "exif_embedding_failed", mapOf(
                "error" to (e.message ?: "unknown"),
                "elapsed_ms" to elapsedTime.toString(),
                "returning_original" to "true"
            ))
            return jpegData
        } finally {
            // Cleanup errors are caught and logged so they never replace the method's return value
            // or its original exception.
            try {
                tempFile?.let { file ->
                    if (file.exists()) {
                        // A failed delete is only logged through the deleted flag, not thrown.
                        val deleted = file.delete()
                        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.IMAGE_PROCESSOR, "embed_exif_metadata", "temp_file_cleanup", mapOf(
                            "deleted" to deleted.toString()
                        ))
                    }
                }
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.IMAGE_PROCESSOR, "embed_exif_metadata", "temp_file_cleanup_failed", mapOf(
                    "error" to e.message.toString()
                ))
            }
        }
    }

    /** Focale équivalent-35 mm (optique) = focale optique × (43.266 / diagonale du
     *  capteur en mm). Null si la caract. capteur de la caméra n'est pas lisible. */
    private fun focalLength35mm(context: android.content.Context, cameraId: String?, focalMm: Double): Int? {
        // Uses the factor 43.266 (full-frame diagonal). A 4.0 mm lens on a 6.4 × 4.8 mm sensor has
        // diagonal 8.0, so 4.0 × 43.266 / 8.0 = 21.63, rounded to 22. Any camera service error or
        // a missing physical size yields null.
        if (cameraId == null) return null
        return runCatching {
            val cm = context.getSystemService(android.content.Context.CAMERA_SERVICE)
                as android.hardware.camera2.CameraManager
            val size = cm.getCameraCharacteristics(cameraId)
                .get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                ?: return@runCatching null
            val diagMm = kotlin.math.hypot(size.width.toDouble(), size.height.toDouble())
            Math.round((focalMm * 43.266) / diagMm).toInt()
        }.getOrNull()
    }

    /**
     * T-number de la PWBE attachée, ou null.
     * 1) Lu depuis la carte NFC et mémorisé.
     * 2) Sinon, repli sur la config `nIdDevice` (si entier > 0), préfixée par "T-".
     */
    private fun tNumber(context: android.content.Context): String? {
        // A T-number stored from the NFC card takes priority over the config fallback.
        com.tallevo.android.nfc.NfcManager.getStoredTNumber(context)?.let { return it }
        val cfg = ConfManager.getInstance(context).get("nIdDevice")
        // The config value must parse as an integer above zero, but the original string is used
        // as-is: "42" gives "T-42", while "0", a blank value or non-numeric text gives null.
        cfg?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        return "T-$cfg"
    }

    /**
     * Construit l'event étendu via [ExifEvent.build] : métadonnées de capture,
     * T-number, numéro de série PWBE, fuseau et identité du device.
     */
    private fun buildEnhancedEvent(
        metadata: ExifMetadata,
        context: android.content.Context,
        localTz: ZoneId,
        tNumber: String?
    ): org.json.JSONObject {
        // deviceMake and deviceModel are the phone's real Build values, unlike the fixed EXIF Make
        // and Model; the NFC-stored serial may be absent.
        return ExifEvent.build(
            metadata = metadata,
            tNumber = tNumber,
            pwbeSerial = com.tallevo.android.nfc.NfcManager.getStoredPwBeSerial(context),
            zone = localTz,
            deviceMake = android.os.Build.MANUFACTURER,
            deviceModel = android.os.Build.MODEL
        )
    }
}
