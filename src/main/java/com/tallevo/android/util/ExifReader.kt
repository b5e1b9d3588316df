package com.tallevo.android.util

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import com.tallevo.android.data.PictureInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExifReader {
    
    private const val TAG = "ExifReader"
    
    /**
     * Read image metadata with BASIC info (always) and OPTIONAL verbose Exif
     */
    fun readPhotoMetadata(
        context: Context,
        uri: android.net.Uri,
        filename: String,
        storageType: String,
        fileSize: Long,
        timestamp: Long,
        verbose: Boolean
    ): PictureInfo? {
        var tempFile: File? = null
        
        // Any exception ends in null. The finally block still deletes the temp file on every path,
        // including the early return below.
        return try {
            // Create temp file
            tempFile = File.createTempFile("exif_read_", ".jpg", context.cacheDir)
            
            // Copy from URI to temp file
            val input = context.contentResolver.openInputStream(uri)
            if (input == null) {
                MasterLogger.log(
                    level = MasterLogger.Level.ERROR,
                    component = MasterLogger.Component.IMAGE_PROCESSOR,
                    operation = "readPhotoMetadata",
                    message = "failed_to_open_uri",
                    metadata = mapOf("uri" to uri.toString())
                )
                // This return still runs the finally block, so the temp file is removed here too.
                return null
            }
            input.use { stream ->
                tempFile.outputStream().use { output ->
                    stream.copyTo(output)
                }
            }
            
            // ExifInterface is built from a file path, which is why the content URI is first
            // copied to a cache file.
            val exif = ExifInterface(tempFile.absolutePath)
            
            // Extract dimensions
            var width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
            // A value of 0 means the tag is absent. If the bitmap-bounds fallback also fails, both
            // dimensions stay 0.
            var height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
            
            // Fallback: Load bitmap to get actual dimensions
            if (width == 0 || height == 0) {
                val dimensions = extractDimensionsFromBitmap(tempFile)
                if (dimensions != null) {
                    width = dimensions.first
                    height = dimensions.second
                } else {
                    width = 0
                    height = 0
                }
            }
            
            // Generate date string using timestamp
            val dateStr = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(Date(timestamp))
            
            // Build relative URI path
            val relativePath = "TALLEVO/$storageType/$filename"
            
            // Extract verbose Exif if requested
            val (exposureMode, exposureTime, aperture, iso, exposureCompensation) = 
                if (verbose) {
                    extractVerboseExif(exif)
                } else {
                    // In non-verbose mode all five values are null, so none of them appear in the
                    // JSON.
                    Tuple5<String?, String?, Double?, Int?, Double?>(null, null, null, null, null)
                }
            
            PictureInfo(
                path = relativePath,
                size = fileSize,
                date = dateStr,
                width = width,
                height = height,
                exposureMode = exposureMode,
                exposureTime = exposureTime,
                aperture = aperture,
                iso = iso,
                exposureCompensation = exposureCompensation
            )
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "read photo metadata", e)
            null
        } finally {
            // Delete temp file
            try {
                tempFile?.delete()
            } catch (e: Exception) {
                MasterLogger.log(
                    level = MasterLogger.Level.WARN,
                    component = MasterLogger.Component.IMAGE_PROCESSOR,
                    operation = "readPhotoMetadata",
                    message = "temp_file_cleanup_failed",
                    metadata = mapOf("error" to e.message.toString())
                )
            }
        }
    }
    
    /**
     * Extract verbose Exif data from photo file
     */
    private fun extractVerboseExif(exif: ExifInterface): Tuple5<String?, String?, Double?, Int?, Double?> {
        // Extract EXIF data (if available)
        val exposureMode = when (exif.getAttributeInt(ExifInterface.TAG_EXPOSURE_MODE, -1)) {
            ExifInterface.EXPOSURE_MODE_MANUAL.toInt() -> "manual"
            ExifInterface.EXPOSURE_MODE_AUTO_BRACKET.toInt() -> "bracket"
            else -> extractExposureModeFromXmp(exif)
        } ?: "auto" // Default to auto for photos without metadata
        
        val exposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)
        // The -1 default marks a missing tag, and any value that is not positive becomes null.
        val aperture = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, -1.0).takeIf { it > 0 }
        val iso = exif.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, -1).takeIf { it > 0 }
        // NaN is the sentinel here because 0 and negative exposure bias are real values.
        val exposureComp = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, Double.NaN)
            .takeIf { !it.isNaN() }
        
        return Tuple5(exposureMode, exposureTime, aperture, iso, exposureComp)
    }
    
    /**
     * Parse XMP metadata to extract exposure mode from trigger source
     */
    private fun extractExposureModeFromXmp(exif: ExifInterface): String? {
        // Any decode or parse failure returns null, and the caller then falls back to "auto".
        try {
            // Get raw XMP string
            val xmpString = exif.getAttribute(ExifInterface.TAG_XMP) ?: return null
            
            // Simple regex to extract EVENT JSON from XMP
            val eventPattern = "<Iptc4xmpExt:Event>(.*?)</Iptc4xmpExt:Event>"
            // The match is non-greedy and finds only the first Event element. Because "." does not
            // match newlines, an Event body that spans lines will not match.
            val pattern = eventPattern.toRegex()
            val match = pattern.find(xmpString) ?: return null
            val base64Event = match.groupValues[1]
            
            // Decode Base64
            val jsonBytes = Base64.decode(base64Event, Base64.NO_WRAP)
            // Uses the platform default charset, which is UTF-8 on Android.
            val jsonString = String(jsonBytes)
            
            // Parse JSON to get command_source
            val json = org.json.JSONObject(jsonString)
            val source = json.optString("command_source", "")
            
            // All photos are captured in auto mode currently
            return when (source.uppercase()) {
                "APP", "SMS", "CRON" -> "auto"
                else -> "auto"
            }
        } catch (e: Exception) {
            // If parsing fails, no exposure mode is known
            return null
        }
    }
    
    /**
     * Extract dimensions by loading bitmap header (without full decode)
     */
    private fun extractDimensionsFromBitmap(imageFile: File): Pair<Int, Int>? {
        return try {
            val options = BitmapFactory.Options().apply {
                // With bounds-only decoding no pixels are allocated. decodeStream returns null and
                // only fills outWidth and outHeight.
                inJustDecodeBounds = true
            }
            
            java.io.FileInputStream(imageFile).use { fis ->
                BitmapFactory.decodeStream(fis, null, options)
            }
            
            // A failed header read leaves non-positive sizes, and that case is reported as null.
            if (options.outWidth > 0 && options.outHeight > 0) {
                Pair(options.outWidth, options.outHeight)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
