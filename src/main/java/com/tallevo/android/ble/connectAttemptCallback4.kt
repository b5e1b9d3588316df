package com.tallevo.android.ble

private val connectAttemptCallback4: (ByteArray) -> Unit = { value ->
        val chunk = String(value, Charsets.UTF_8)

        if (chunk.startsWith("#LOG#")) {
            // "#LOG#" lines are only logged, trimmed to 200 characters, and never reach the
            // assembler.
            com.tallevo.android.util.MasterLogger.log(
                level     = com.tallevo.android.util.MasterLogger.Level.WARN,
                component = com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH,
                source    = "BleManager",
                event     = "pwbe_remote_log",
                data      = mapOf("line" to chunk.removePrefix("#LOG#").take(200))
            )
        } else {
            // Logs the byte count, which can differ from the decoded character count.
            com.tallevo.android.util.MasterLogger.log(
                level     = com.tallevo.android.util.MasterLogger.Level.DEBUG,
                component = com.tallevo.android.util.MasterLogger.Component.SYSTEM_HEALTH,
                source    = "BleManager",
                event     = "ble_notification",
                data      = mapOf("len" to value.size.toString())
            )
            // A non-null result means a complete message. Reset afterwards so the next response
            // starts empty.
            BleManager.chunkAssembler.addChunk(chunk)?.let { full ->
                BleManager.commandDeferred?.complete(full)
                BleManager.chunkAssembler.reset()
            }
        }
}
