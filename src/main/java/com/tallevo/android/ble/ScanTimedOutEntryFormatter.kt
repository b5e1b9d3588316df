package com.tallevo.android.ble

/**
 * Scan-timeout diagnostic line builder: formats one scanned device entry as
 * `key=adv:<first>/cache:<second>`, with "-" for an absent field.
 */
internal object ScanTimedOutEntryFormatter : (Map.Entry<String, Pair<String?, String?>>) -> CharSequence {
    override fun invoke(e: Map.Entry<String, Pair<String?, String?>>): CharSequence {
        val (adv, cache) = e.value
        return "${e.key}=adv:${adv ?: "-"}/cache:${cache ?: "-"}"
    }
}
