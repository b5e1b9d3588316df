package com.tallevo.android.probe

import java.io.Closeable

/**
 * The byte-level IO the probe needs from a transport.
 */
interface ProbeIo : Closeable {
    /**
     * Read up to [dest].size bytes, returning how many arrived.
     */
    fun read(dest: ByteArray, timeoutMs: Int): Int

    /** Write the whole buffer. */
    fun write(data: ByteArray, timeoutMs: Int)
}
