/*
 * Stand-in for an NFC tag (NTAG-style, NDEF, writable until locked), for runs under Robolectric,
 * which has no tag shadow: a real android.nfc.Tag whose tag service keeps the NDEF message,
 * the writable flag and the read-only lock in memory.
 */
package com.tallevo.stubs.nfc

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.Ndef
import android.os.Bundle

class FakeNdefTag(val uid: ByteArray, var message: NdefMessage? = null, val maxSize: Int = 496, val type4: Boolean = false) {
    /** A Type 4 tag (NFC Forum, e.g. NTAG 424) speaks ISO-DEP beside NDEF. */
    private val techs = if (type4) intArrayOf(ISO_DEP_TECH, NDEF_TECH) else intArrayOf(NDEF_TECH)

    var readOnly = false
        private set

    private val service = object : INfcTag.Stub() {
        override fun connect(handle: Int, tech: Int) = 0
        override fun reconnect(handle: Int) = 0
        override fun getTechList(handle: Int) = techs
        override fun isNdef(handle: Int) = true
        override fun isPresent(handle: Int) = true
        override fun transceive(handle: Int, data: ByteArray?, raw: Boolean): TransceiveResult? = null
        override fun ndefRead(handle: Int) = message
        override fun ndefWrite(handle: Int, msg: NdefMessage?): Int {
            if (readOnly) return -8
            message = msg
            return 0
        }
        override fun ndefMakeReadOnly(handle: Int): Int { readOnly = true; return 0 }
        override fun ndefIsWritable(handle: Int) = !readOnly
        override fun formatNdef(handle: Int, key: ByteArray?) = -1
        override fun rediscover(handle: Int): Tag? = null
        override fun setTimeout(tech: Int, timeout: Int) = 0
        override fun getTimeout(tech: Int) = 1000
        override fun resetTimeouts() {}
        override fun canMakeReadOnly(ndefType: Int) = true
        override fun getMaxTransceiveLength(tech: Int) = 253
        override fun getExtendedLengthApdusSupported() = false
        override fun isTagUpToDate(cookie: Long) = true
    }

    /** A fresh Tag object, as the reader delivers on each tap (the extras reflect the current state). */
    fun tag(): Tag {
        val extras = Bundle().apply {
            putParcelable(Ndef.EXTRA_NDEF_MSG, message)
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (readOnly) Ndef.NDEF_MODE_READ_ONLY else Ndef.NDEF_MODE_READ_WRITE)
            putInt(Ndef.EXTRA_NDEF_TYPE, if (type4) Ndef.TYPE_4 else Ndef.TYPE_2)
        }
        // Robolectric's ShadowBasicTagTechnology.connect() only flags the technology object, so
        // the tag is marked connected to NDEF here, as the real connect() would do.
        val techExtras = techs.map { if (it == NDEF_TECH) extras else Bundle() }.toTypedArray()
        return Tag(uid, techs, techExtras, 1, 0L, service).also { it.setConnectedTechnology(NDEF_TECH) }
    }

    private companion object {
        const val NDEF_TECH = 6 // TagTechnology.NDEF
        const val ISO_DEP_TECH = 3 // TagTechnology.ISO_DEP
    }
}
