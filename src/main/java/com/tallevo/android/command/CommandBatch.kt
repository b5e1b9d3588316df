package com.tallevo.android.command

/**
 * Bounded parsing of set tasks / set conf: the body carries its length
 * ("set conf 3 a=1;b=2;c=3"), and a message that carries fewer items than
 * announced -> refused, nothing changed: a set command is all or nothing.
 */
object CommandBatch {

    /** The most items a batch may announce: more is refused. */
    const val MAX_ITEMS = 99

    private val TASKS = Regex("^set\\s+tasks\\s+(\\d{1,3})(?:\\s+(.*))?$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val CONF = Regex("^set\\s+conf\\s+(\\d{1,3})\\s+(.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /** Result of a bounded parse: the items, or the reason for the refusal. */
    sealed class Parsed<out T> {
        data class Ok<T>(val items: List<T>) : Parsed<T>()
        data class Refused(val reason: String) : Parsed<Nothing>()
    }

    /** Trims the raw text and strips leading prefixes. */
    private fun body(raw: String) = raw.trim().removePrefix("dvcmd ").removePrefix("Dvcmd ").trim()

    fun isTasks(raw: String) = body(raw).startsWith("set tasks", ignoreCase = true)
    fun isConf(raw: String) = CONF.matches(body(raw))

    private fun items(count: Int, rest: String?): Parsed<String> {
        if (count > MAX_ITEMS) return Parsed.Refused("$count items announced, $MAX_ITEMS at most")
        if (count == 0) return Parsed.Ok(emptyList())
        val items = (rest.orEmpty().split(';').map { it.trim().replace(Regex("\\s+"), " ") }).take(count)
        if (items.size < count || items.any { it.isEmpty() }) {
            return Parsed.Refused("$count items announced, ${items.count { it.isNotEmpty() }} received: message cut, nothing changed")
        }
        return Parsed.Ok(items)
    }

    /** "set tasks <n> <line>;<line>…": each line must carry five schedule
     *  fields and a command. */
    fun tasks(raw: String): Parsed<String> {
        val m = TASKS.matchEntire(body(raw)) ?: return Parsed.Refused("expected set tasks <n> <line>;<line>…")
        val items = items(m.groupValues[1].toInt(), m.groupValues[2])
        if (items is Parsed.Ok) {
            items.items.firstOrNull { it.split(*charArrayOf(' ')).size < 6 }?.let {
                return Parsed.Refused("'${it.take(40)}' is not five schedule fields and a command")
            }
        }
        return items
    }

    sealed class ConfItem {
        data class Key(val key: String, val value: String) : ConfItem()
        data class Zones(val spec: String) : ConfItem()
    }

    /** "set conf <n> a=1;b=txt;zones SPEC;…". A zones item is kept whole as
     *  its spec; any other item must be a single-word key and a value. */
    fun conf(raw: String): Parsed<ConfItem> {
        val m = CONF.matchEntire(body(raw)) ?: return Parsed.Refused("expected set conf <n> <key> = <value>;…")
        val items = when (val p = items(m.groupValues[1].toInt(), m.groupValues[2])) {
            is Parsed.Refused -> return p
            is Parsed.Ok -> p.items
        }
        return Parsed.Ok(items.map { item ->
            if (item.lowercase() == "zones" || item.startsWith("zones ", ignoreCase = true)) {
                ConfItem.Zones(item.substring(5).trim())
            } else {
                val eq = item.indexOf('=')
                val key = if (eq > 0) item.substring(0, eq).trim() else ""
                val value = if (eq > 0) item.substring(eq + 1).trim() else ""
                if (key.isEmpty() || value.isEmpty() || key.contains(' ')) {
                    return Parsed.Refused("expected <key> = <value>, got '${item.take(40)}': nothing changed")
                }
                ConfItem.Key(key, value)
            }
        })
    }
}
