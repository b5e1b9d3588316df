package com.tallevo.android.command

import java.util.Locale

/**
 * The words the box accepts as commands, and which [Kind] each one is.
 *
 * [CommandFactory.fromString] builds the command class of a [Kind];
 * [com.tallevo.android.util.CrontabValidator] asks the same vocabulary which lines a crontab may carry.
 * Words are matched case-insensitively, word by word from the start of the body; words after the
 * matched phrase are the command's own arguments.
 */
object CommandVocabulary {

    /**
     * One entry per command class the factory builds. [cron] tells whether a crontab line may
     * run it: commands that rewrite the conf or the crontab itself, resets and the motion test
     * are refused in a crontab.
     */
    enum class Kind(val cron: Boolean) {
        MOTION_TEST(false),
        MOTION(true),
        CAPTURE(true),
        UPDATE_PWBE(true),
        UPDATE_CORE(true),
        UPDATE_OS(true),
        UPDATE_DEV(true),
        UPDATE(true),
        REFRESH_TASK(false),
        REFRESH_CONF(true),
        ADD_TASK(false),
        SEND_TASK(true),
        RESET_TASK(false),
        SET_TASKS(false),
        SEND_CONF(true),
        RESET_CONF(false),
        SET_CONF(false),
        SET_CONF_BATCH(false),
        SET_ZONES(false),
        SEND_PENDING(true),
        LOG_STAT(true),
        SEND_DAILY(true),
        SEND_STAT(true),
        SEND_LOG(true),
        RESET_LOGS(false),
        RESET_DEPTH(false),
        REBOOT(true)
    }

    /** Wire prefixes some senders put before the command. */
    private val PREFIXES = listOf("dvcmd ", "Dvcmd ")

    /** The motion actions of `motion <action>`; a crontab only takes the first two. */
    private val MOTION_ACTIONS = setOf("on", "off", "status", "ref")
    private val CRON_MOTION_ACTIONS = setOf("on", "off")

    /**
     * Leading words → kind. The longest phrase that matches wins; `motion`, `set conf` and
     * `set tasks` are told apart in [kindOf].
     */
    private val PHRASES: List<Pair<List<String>, Kind>> = listOf(
        "motion test" to Kind.MOTION_TEST,
        "capture" to Kind.CAPTURE,
        "update pwbe" to Kind.UPDATE_PWBE,
        "update core" to Kind.UPDATE_CORE,
        "update os" to Kind.UPDATE_OS,
        "update dev" to Kind.UPDATE_DEV,
        "update all" to Kind.UPDATE,
        "refresh task" to Kind.REFRESH_TASK,
        "refresh tasks" to Kind.REFRESH_TASK,
        "refresh conf" to Kind.REFRESH_CONF,
        "add task" to Kind.ADD_TASK,
        "send task" to Kind.SEND_TASK,
        "send tasks" to Kind.SEND_TASK,
        "reset task" to Kind.RESET_TASK,
        "reset tasks" to Kind.RESET_TASK,
        "send conf" to Kind.SEND_CONF,
        "reset conf" to Kind.RESET_CONF,
        "set zones" to Kind.SET_ZONES,
        "send pending" to Kind.SEND_PENDING,
        "log stat" to Kind.LOG_STAT,
        "send daily" to Kind.SEND_DAILY,
        "send stat" to Kind.SEND_STAT,
        "send log" to Kind.SEND_LOG,
        "reset logs" to Kind.RESET_LOGS,
        "reset log" to Kind.RESET_LOGS,
        "reset depth" to Kind.RESET_DEPTH,
        "reboot" to Kind.REBOOT
    ).map { (phrase, kind) -> phrase.split(' ') to kind }
        .sortedByDescending { it.first.size }

    /** First words of the commands a crontab may carry, for the validator's message. */
    val CRON_FIRST_WORDS: List<String> =
        (PHRASES.filter { it.second.cron }.map { it.first.first() } + "motion").distinct().sorted()

    /** The command text without surrounding blanks and without a `dvcmd ` prefix. */
    fun body(raw: String): String {
        var text = raw.trim()
        PREFIXES.firstOrNull { text.startsWith(it) }?.let { text = text.removePrefix(it).trim() }
        return text
    }

    /**
     * The kind of [command] (a [body]) when it comes from [source], or null when the text is
     * no command, or not one that source may send (a crontab only takes `motion on|off`).
     */
    fun kindOf(command: String, source: CommandSource): Kind? {
        val text = body(command)
        val words = text.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return null

        when (words[0]) {
            "motion" -> {
                if (words.getOrNull(1) == "test") {
                    return if (source == CommandSource.CRON) null else Kind.MOTION_TEST
                }
                val actions = if (source == CommandSource.CRON) CRON_MOTION_ACTIONS else MOTION_ACTIONS
                return if (words.size == 2 && words[1] in actions) Kind.MOTION else null
            }
            "set" -> return when {
                CommandBatch.isTasks(text) -> Kind.SET_TASKS
                CommandBatch.isConf(text) -> Kind.SET_CONF_BATCH
                words.getOrNull(1) == "conf" -> Kind.SET_CONF
                words.getOrNull(1) == "zones" -> Kind.SET_ZONES
                else -> null
            }
        }

        return PHRASES.firstOrNull { (phrase, _) ->
            words.size >= phrase.size && phrase.indices.all { words[it] == phrase[it] }
        }?.second
    }
}
