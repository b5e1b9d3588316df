package com.tallevo.android.core

import java.io.File
import java.nio.file.Files

/** Runs stubs/server/StandInServer.java on a free loopback port with a fresh data folder. */
class StandIn : AutoCloseable {
    val folder: File = Files.createTempDirectory("standin").toFile()
    private val process: Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "stubs/server/StandInServer.java", "0", folder.path
    ).redirectErrorStream(true).start()
    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.let { Regex("localhost:(\\d+)").find(it)?.groupValues?.get(1)?.toInt() }
        ?: error("stand-in server did not start")
    val host = "localhost:$port"

    init {
        // Keep draining its log so the process never blocks on a full pipe.
        Thread { process.inputStream.bufferedReader().forEachLine { println(it) } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
    }
}
