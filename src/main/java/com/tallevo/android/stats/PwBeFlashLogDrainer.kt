package com.tallevo.android.stats

import com.tallevo.android.ble.BleManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.MasterLogger.Component
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException

// ---------------------------------------------------------------------------
// On-demand drain of the PWBE's persistent log partition.
//
// It walks the firmware's `dump_logs` command (cursor-paginated `next` field)
// until `end:1` or a safety bound trips, logs the assembled capture as one
// header line plus numbered base64 data lines, then wipes the partition via
// `clear_logs` once the capture was read end-to-end.
//
// All output flows through MasterLogger. Failures (command error, negative
// reply, exception) are logged as a single line; only coroutine cancellation is rethrown.
object PwBeFlashLogDrainer {

    private const val TAG = "PwBeFlashLogDrainer"

    // Base64 chars per data line; a multiple of 4, so each slice decodes
    // independently.
    private const val B64_SLICE_CHARS = 3 * 1024

    // Runaway guards: the drain stops at whichever bound trips first.
    private const val MAX_ITERATIONS = 200
    private const val MAX_DRAIN_BYTES = 64 * 1024
    private const val TIME_BUDGET_MS = 60_000L

    suspend fun drain() {
        try {
            val drained = ByteArrayOutputStream()
            var cursor = 0L
            var iterations = 0
            var completeEnd = false
            var fmt = "unknown"
            var used = 0L
            var cap = 0L
            val start = System.currentTimeMillis()

            // Bounds are checked only before each request, so the last page can push the capture
            // past MAX_DRAIN_BYTES, and a slow reply can run past the time budget.
            while (iterations < MAX_ITERATIONS
                && drained.size() < MAX_DRAIN_BYTES
                && System.currentTimeMillis() - start <= TIME_BUDGET_MS
            ) {
                iterations++
                val payload = """{"cmd":"dump_logs","cur":$cursor}"""
                val result = BleManager.sendCommand(payload)
                if (result.isFailure) {
                    // Error text is cut to 200 chars to keep the log line bounded.
                    val msg = result.exceptionOrNull()?.message?.take(200) ?: "unknown"
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        Component.SYSTEM_HEALTH,
                        TAG,
                        "pwbe_flash_log_cmd_failed",
                        mapOf("error" to msg),
                    )
                    return
                }

                // A success with a null value becomes "{}", which has no "ok" and is logged as
                // "malformed_response".
                val reply = result.getOrNull() ?: "{}"
                val root = JSONObject(reply)
                if (!root.optBoolean("ok", false)) {
                    // A negative reply is logged as informational, not as a warning.
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        Component.SYSTEM_HEALTH,
                        TAG,
                        "pwbe_flash_log_unavailable",
                        mapOf("reason" to root.optString("error", "malformed_response")),
                    )
                    return
                }

                // Fields missing from a page keep their earlier values, so the header reports the
                // latest values sent.
                fmt = root.optString("fmt", fmt)
                used = root.optLong("used", used)
                cap = root.optLong("cap", cap)
                val b64 = root.optString("b64", "")
                if (b64.isNotEmpty()) {
                    // Each page's "b64" must decode on its own. Malformed base64 throws here and
                    // is caught below, so nothing is logged as data.
                    drained.write(Base64.getDecoder().decode(b64))
                }

                // A reply with no "end" field counts as finished, so it sets completeEnd and lets
                // clear_logs run.
                val end = root.optInt("end", 1)
                if (end == 1) {
                    completeEnd = true
                    break
                }

                // A missing "next" defaults to the current cursor and ends the drain as no
                // progress.
                val next = root.optLong("next", cursor)
                if (next == cursor) {
                    // No forward progress but not flagged end — stop rather
                    // than loop on the same cursor.
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        Component.SYSTEM_HEALTH,
                        TAG,
                        "pwbe_flash_log_no_progress",
                        mapOf("cursor" to cursor),
                    )
                    break
                }
                cursor = next
            }

            val raw = drained.toByteArray()
            if (raw.isEmpty()) {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    Component.SYSTEM_HEALTH,
                    TAG,
                    "pwbe_flash_log_empty",
                    mapOf("used" to used, "cap" to cap, "complete" to completeEnd),
                )
                return
            }

            val b64Payload = Base64.getEncoder().encodeToString(raw)
            val slices = b64Payload.chunked(B64_SLICE_CHARS)
            MasterLogger.log(
                MasterLogger.Level.INFO,
                Component.SYSTEM_HEALTH,
                TAG,
                "pwbe_flash_log_header",
                mapOf(
                    "fmt" to fmt,
                    "bytes" to raw.size,
                    "used" to used,
                    "cap" to cap,
                    "complete" to completeEnd,
                    "slices" to slices.size,
                    "round_trips" to iterations,
                ),
            )
            // "seq" is 1-based "k/n", so a reader can spot missing lines and rebuild the capture
            // in order.
            slices.forEachIndexed { index, slice ->
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    Component.SYSTEM_HEALTH,
                    TAG,
                    "pwbe_flash_log_data",
                    mapOf(
                        "seq" to "${index + 1}/${slices.size}",
                        "b64" to slice,
                    ),
                )
            }

            // A drain stopped by a bound or by no progress leaves completeEnd false, so the
            // partition is kept.
            if (completeEnd) {
                // Clear only after a non-empty capture was read to the end.
                val clearResult = BleManager.sendCommand("""{"cmd":"clear_logs"}""")
                if (clearResult.isFailure) {
                    val msg = clearResult.exceptionOrNull()?.message?.take(200) ?: "unknown"
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        Component.SYSTEM_HEALTH,
                        TAG,
                        "pwbe_flash_log_clear_failed",
                        mapOf("error" to msg),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Some exceptions have a null message, so the class name is logged instead. JSON parse
            // errors also end up here.
            val msg = (e.message ?: e.javaClass.simpleName).take(200)
            MasterLogger.log(
                MasterLogger.Level.WARN,
                Component.SYSTEM_HEALTH,
                TAG,
                "pwbe_flash_log_exception",
                mapOf("error" to msg),
            )
        }
    }
}
