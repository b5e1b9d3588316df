package com.tallevo.android.util

import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decoding a server configuration answer.
 *
 * Two shapes are parsed:
 *
 * - a JSON DOCUMENT: a top-level `configuration` object keyed per section, or a
 *   `conf.configuration` wrapper, possibly inside a `<DV-…>` envelope; and
 * - a `key=value` LINE format, possibly wrapped in `###` markers.
 */
object ServerConfText {

  /**
   * What an answer parsed into.
   *
   * [resets] lists the keys whose stored value is explicitly `null` in the JSON
   * document.
   */
  data class Parsed(
    val properties: Properties,
    /** True when [properties] came from the JSON document shape, false for the line shape. */
    val json: Boolean,
    /** Lines the line parser had to drop. */
    val droppedLines: Int,
    val resets: Set<String> = emptySet(),
  )

  /** Keys that are not box settings and are skipped. */
  private val NOT_KEYS = setOf(
    "tasks", "upload", "crontab", "version",
    "timezone", "confVersion", "confDate",
    "cause", "info", "learned", "request", "error", "refusals",
  )

  fun parse(raw: String): Parsed {
    val inner = unwrap(raw)
    if (inner.startsWith("{")) {
      // If the text starts with `{` but is not valid JSON, it is still read as lines.
      document(inner)?.let { return it }
    }
    val (props, dropped) = fromLines(inner)
    return Parsed(props, json = false, droppedLines = dropped)
  }

  /**
   * Parse the JSON-document shape into a [Properties] map, or null when [text] is not
   * a JSON object. Object-valued sections are walked one level down.
   */
  fun fromJson(text: String): Properties? {
    val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
    return walk(root) {}
  }

  /**
   * The JSON-document shape, or null when [text] is not a JSON object.
   *
   * Explicit `null` leaves are dropped from the map and collected in [Parsed.resets].
   */
  private fun document(text: String): Parsed? {
    val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
    val resets = mutableSetOf<String>()
    val props = walk(root) { key ->
      resets += key
    }
    return Parsed(props, json = true, droppedLines = 0, resets = resets)
  }

  private fun walk(root: JSONObject, onNull: (String) -> Unit): Properties {
    val configuration = root.optJSONObject("conf")?.optJSONObject("configuration")
      ?: root.optJSONObject("configuration")
    // Without a configuration wrapper, the root's own keys are treated as settings.
    val source = configuration ?: root
    val props = Properties()
    for (key in source.keys()) {
      // NOT_KEYS applies only at this level. Leaves inside a section are not filtered.
      if (key in NOT_KEYS) continue
      when (val v = source.opt(key)) {
        is JSONObject -> for (leaf in v.keys()) {
          // Leaves keep their bare names, so the same leaf in two sections resolves to whichever
          // is walked last. A null leaf is reported under its bare name.
          if (v.isNull(leaf)) onNull(leaf) else put(props, leaf, v.opt(leaf))
        }
        is JSONArray -> {} // arrays are skipped
        JSONObject.NULL -> onNull(key)
        else -> put(props, key, v)
      }
    }
    return props
  }

  private fun put(out: Properties, key: String, value: Any?) {
    if (value == null || value == JSONObject.NULL) return
    if (value is JSONArray) return
    // A nested object is kept as compact JSON.
    val text = if (value is JSONObject) value.toString() else value.toString().trim()
    // A blank value is skipped without being counted anywhere.
    if (key.isNotBlank() && text.isNotEmpty()) out.setProperty(key, text)
  }

  /**
   * Strip the `<DV-…>` envelope (every tag from the first `<DV-` on) and any leading or
   * trailing `###` markers.
   */
  fun unwrap(raw: String): String {
    val tagStart = raw.indexOf("<DV-")
    // Tags are stripped only from the first `<DV-` onward. Text before it is kept as-is.
    val body = if (tagStart < 0) raw else raw.substring(tagStart).replace(Regex("<[^>]*>"), "")
    val whole = if (tagStart < 0) raw else raw.substring(0, tagStart) + body
    var s = whole.trim()
    while (s.startsWith("###")) s = s.removePrefix("###").trimStart()
    while (s.endsWith("###")) s = s.removeSuffix("###").trimEnd()
    return s.trim()
  }

  /**
   * Parse the line format: one `key=value` per line, the FIRST `=` splitting (values
   * may contain `=`). Blank lines and `#` comments are skipped; a `###` prefix on a
   * line containing `=` is stripped, not read as a comment.
   */
  private fun fromLines(text: String): Pair<Properties, Int> {
    val props = Properties()
    var dropped = 0
    for (raw in text.lines()) {
      var line = raw.trim()
      if (line.isEmpty()) continue
      // A `###` prefix on a line such as `###a=b` is stripped, leaving `a=b`. A line like `###
      // note` stays a comment.
      if (line.startsWith("###") && line.contains("=")) line = line.removePrefix("###").trim()
      if (line.startsWith("#")) continue
      val eq = line.indexOf('=')
      // A line with no `=`, or with `=` first (such as `=x`), is dropped. In `a==b` the key is `a`
      // and the value is `=b`.
      if (eq <= 0) {
        dropped++
        continue
      }
      val key = line.substring(0, eq).trim()
      val value = line.substring(eq + 1).trim()
      // For example, `a=` is dropped because its value is empty.
      if (key.isEmpty() || value.isEmpty()) {
        dropped++
        continue
      }
      // For a repeated key, the last line wins.
      props.setProperty(key, value)
    }
    return props to dropped
  }
}
