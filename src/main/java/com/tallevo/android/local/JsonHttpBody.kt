/*
 * Captures a small JSON request body once and makes it readable again. consume checks the limits
 * on POST and PUT and returns a session wrapper whose parseBody replays the captured text. read
 * parses whatever parseBody yields into a JSONObject, defaulting to an empty object.
 */
package com.tallevo.android.local

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.io.File

object JsonHttpBody {
    /**
     * Other methods pass through unchanged. A chunked body, or a declared length outside 0 to
     * 131072 bytes, throws IllegalArgumentException before the body is read; a missing or
     * non-numeric Content-Length counts as 0 and passes.
     */
    fun consume(http: NanoHTTPD.IHTTPSession): NanoHTTPD.IHTTPSession {
        if (
            http.method !in setOf(
                NanoHTTPD.Method.POST,
                NanoHTTPD.Method.PUT,
            )
        ) return http
        require(http.headers["transfer-encoding"] == null) {
            "Chunked requests unsupported"
        }
        val length =
            http.headers["content-length"]?.toLongOrNull() ?: 0L
        require(length in 0L..131_072L) {
            "JSON body too large"
        }
        val files = mutableMapOf<String, String>()
        http.parseBody(files)
        // Uses postData if present, or else reads the file whose path is stored under content; an
        // empty path is skipped and the body falls back to "{}".
        val body = files["postData"]
            ?: files["content"]?.takeIf { it.isNotEmpty() }
                ?.let { File(it).readText() }
            ?: "{}"
        // Delegates everything else to the real session, so parseBody can be called any number of
        // times after the stream has been consumed.
        return object : NanoHTTPD.IHTTPSession by http {
            override fun parseBody(target: MutableMap<String, String>) {
                target["postData"] = body
            }
        }
    }

    /**
     * Call this on the session returned by consume so that the replayed body is parsed; malformed
     * JSON makes the JSONObject constructor throw.
     */
    fun read(http: NanoHTTPD.IHTTPSession): JSONObject {
        val files = mutableMapOf<String, String>()
        http.parseBody(files)
        return JSONObject(files["postData"] ?: "{}")
    }
}
