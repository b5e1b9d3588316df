/*
 * Assembles one JSON document wrapped under a single "conf" key: version, local timestamp and
 * cause are always set, request, error and refusals only when given, then the configuration and,
 * when it can be read, a learned depth snapshot.
 */
package com.tallevo.android.util

import android.content.Context
import com.tallevo.android.smart.SceneDepthStore
import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.stats.Bx5StatsBuilder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Builds the root JSON document:
 *
 * ```
 * { "conf": { "confVersion": 2, "confDate": "...", "cause": "...",
 *             "request":?"...", "error":?{…}, "refusals":?[…], "configuration": {…},
 *             "learned":?{ "depth": {…} }
 *  } }
 * ```
 */
object ConfDocument {

    /** Version of the document's shape. */
    const val VERSION = 2

    /**
     * Local wall-clock time to the second, with no zone offset or fraction.
     */
    private val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    fun build(
        context: Context,
        cause: String,
        error: String? = null,
        refusals: List<ConfRefusals.Refusal> = emptyList(),
        request: String? = null,
    ): JSONObject {
        val inner = JSONObject()
            .put(
                "confVersion", VERSION,
            ).put("confDate", LocalDateTime.now().format(ISO))
            .put("cause", cause)
        // Absent or empty optional parts leave their key out rather than writing null.
        if (request != null) inner.put("request", request)
        // The error entry repeats the cause as "command" beside the reason text.
        if (error != null) inner.put("error", JSONObject().put("command", cause).put("reason", error))
        if (refusals.isNotEmpty()) inner.put("refusals", ConfRefusals.toJson(refusals))
        // Unlike the depth snapshot this call is not guarded, so an exception here propagates out
        // of build.
        inner.put("configuration", Bx5StatsBuilder.buildConfiguration(context))
        // The learned depth snapshot is optional; any failure just omits it
        runCatching { SceneDepthStore.snapshot(context, SmartDetect.settings(context)) }
            .getOrNull()?.let { inner.put("learned", JSONObject().put("depth", it)) }
        return JSONObject().put("conf", inner)
    }
}
