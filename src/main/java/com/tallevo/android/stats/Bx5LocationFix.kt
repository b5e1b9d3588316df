package com.tallevo.android.stats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The box's last location fix, shared by the statistics (location block) and the photo EXIF
 * (GPS tags). [maybeRefresh] runs on the hourly tick and keeps the newest fix the providers
 * have; [cached] reads it back without touching the location service.
 */
object Bx5LocationFix {

    /** A fix: [timestampIso] is local time without offset, [source] is GPS or NETWORK. */
    data class Fix(
        val latitude: Double,
        val longitude: Double,
        val altitude: Double?,
        val accuracy: Double?,
        val timestampIso: String,
        val source: String,
        val timeMs: Long
    )

    private const val PREFS = "bx5_location_fix"
    private const val KEY_FIX = "fix"

    /** A fix younger than this is not asked for again. */
    private const val REFRESH_AFTER_MS = 30 * 60 * 1000L

    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /** The stored fix, or null when the box never had one. */
    fun cached(context: Context): Fix? = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FIX, null)
            ?.let { JSONObject(it) }
            ?.let { j ->
                Fix(
                    latitude = j.getDouble("latitude"),
                    longitude = j.getDouble("longitude"),
                    altitude = if (j.isNull("altitude")) null else j.optDouble("altitude"),
                    accuracy = if (j.isNull("accuracy")) null else j.optDouble("accuracy"),
                    timestampIso = j.getString("timestamp"),
                    source = j.getString("source"),
                    timeMs = j.optLong("timeMs")
                )
            }
    } catch (e: Exception) {
        null
    }

    /**
     * Stores the newest last-known location of the GPS, network and passive providers when it is
     * newer than the stored fix, and (API 30+) asks the best provider for a fresh one, which the
     * next call stores. Nothing happens without a location permission or while the stored fix is
     * recent.
     */
    fun maybeRefresh(context: Context) {
        try {
            val now = System.currentTimeMillis()
            val current = cached(context)
            if (current != null && now - current.timeMs < REFRESH_AFTER_MS) return
            val granted =
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            providers.mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (_: Exception) { null } }
                .maxByOrNull { it.time }
                ?.let { store(context, it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val provider = providers.firstOrNull { p -> try { lm.isProviderEnabled(p) } catch (_: Exception) { false } }
                    ?: return
                lm.getCurrentLocation(provider, null, context.mainExecutor) { location ->
                    if (location != null) store(context, location)
                }
            }
        } catch (_: Exception) {
            // No location this hour; the stored fix stays.
        }
    }

    private fun store(context: Context, location: Location) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = cached(context)
        if (previous != null && previous.timeMs >= location.time) return
        val json = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("altitude", if (location.hasAltitude()) location.altitude else JSONObject.NULL)
            .put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else JSONObject.NULL)
            .put("timestamp", LocalDateTime.ofInstant(Instant.ofEpochMilli(location.time), ZoneId.systemDefault()).format(ISO))
            // Any provider other than GPS is reported as NETWORK, as the statistics' fallback does.
            .put("source", if (location.provider == LocationManager.GPS_PROVIDER) "GPS" else "NETWORK")
            .put("timeMs", location.time)
        prefs.edit().putString(KEY_FIX, json.toString()).apply()
    }
}
