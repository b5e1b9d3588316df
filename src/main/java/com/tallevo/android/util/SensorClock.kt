package com.tallevo.android.util

import android.os.Build
import android.os.SystemClock

/**
 * Bridges sensor event timestamps onto the box's `SystemClock.elapsedRealtimeNanos()`
 * domain.
 *
 * The offset is measured once, on the first converted event, and reused for every
 * later event. On the emulator the stream is treated as not realtime and anchored
 * the same way.
 */
object SensorClock {

  /** A measured mapping of sensor events onto the box realtime clock. */
  class Bridge(
    /**
     * True when the stream is known to be on the box's `elapsedRealtime` clock, so
     * timestamps pass through unchanged. False means the stream is anchored to it
     * by a measured offset.
     */
    val realtime: Boolean,
    private val now: () -> Long = { SystemClock.elapsedRealtimeNanos() },
  ) {
    private var offsetNs = 0L
    private var measured = false

    /** The sensor→realtime offset; 0 until [toRealtimeNs] measures it on a non-realtime stream. */
    @Synchronized
    fun offsetNs(): Long = offsetNs

    /** Convert one sensor event timestamp onto the box realtime clock (ns). */
    @Synchronized
    fun toRealtimeNs(sensorNs: Long): Long {
      // A realtime stream never measures, so offsetNs() keeps returning 0.
      if (realtime) return sensorNs
      if (!measured) {
        // Measured once, from the first event. Later events reuse this offset, so any drift
        // between the two clocks goes uncorrected. For example, with now = 5_000_000 and a first
        // sensorNs of 1_000, the offset is 4_999_000, and a later event at 2_000 maps to
        // 5_001_000.
        offsetNs = now() - sensorNs
        measured = true
      }
      return sensorNs + offsetNs
    }

    /** Human-readable source name. */
    val name: String get() = if (realtime) "realtime" else "estimated"
  }

  /**
   * The mapping for a stream's timestamp source, or null when no conversion is
   * applied (an unknown source on a real device).
   */
  fun bridge(timestampSource: Int?): Bridge? = when {
    // Source 1: the stream is stamped on the elapsedRealtime clock.
    timestampSource == 1 -> Bridge(realtime = true)
    // Source 1 is checked first, so the emulator anchors only other or null sources.
    isEmulator -> Bridge(realtime = false)
    else -> null
  }

  /** True when running on the Android emulator. */
  val isEmulator: Boolean by lazy {
    looksLikeEmulator(
      fingerprint = Build.FINGERPRINT,
      hardware = Build.HARDWARE,
      product = Build.PRODUCT,
      device = Build.DEVICE,
    )
  }

  /**
   * Null fields match none of the checks, since every prefix tested is non-empty.
   */
  fun looksLikeEmulator(
    fingerprint: String?,
    hardware: String?,
    product: String?,
    device: String?,
  ): Boolean {
    // Known values set by the Android emulator and its SDK system images.
    val hw = hardware.orEmpty()
    if (hw == "ranchu" || hw == "goldfish" || hw.startsWith("ranchu") || hw.startsWith("goldfish")) {
      return true
    }
    val fp = fingerprint.orEmpty()
    if (fp.startsWith("generic") || fp.startsWith("unknown")) return true
    if (":sdk" in fp || "/sdk_" in fp) return true
    val pr = product.orEmpty()
    if (pr == "sdk" || pr.startsWith("sdk_") || pr.startsWith("google_sdk")) return true
    return device.orEmpty().startsWith("emu")
  }
}
