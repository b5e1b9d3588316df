/*
 * Stand-in for the phone's radio delivering an SMS, under Robolectric (which has none): builds the
 * SMS_RECEIVED broadcast the system sends, with one SMS-DELIVER PDU (3GPP, UCS-2 text) per part
 * and a concatenation header when the message has several parts.
 */
package com.tallevo.stubs.phone

import android.content.Intent
import android.provider.Telephony

object SmsDelivery {
    /** A UCS-2 part holds 67 characters next to the concatenation header. */
    fun split(text: String): Array<String> = text.chunked(67).toTypedArray()

    fun intent(vararg parts: String): Intent {
        val pdus = parts.mapIndexed { i, text ->
            val udh = if (parts.size > 1) byteArrayOf(5, 0, 3, 0x2A, parts.size.toByte(), (i + 1).toByte()) else ByteArray(0)
            val ud = udh + text.toByteArray(Charsets.UTF_16BE)
            // SMSC none; SMS-DELIVER (+UDHI); sender +33601234567; PID 0; DCS UCS-2; timestamp; UDL.
            byteArrayOf(0, if (parts.size > 1) 0x44 else 0x04, 11, 0x91.toByte(), 0x33, 0x06, 0x21, 0x43, 0x65, 0xF7.toByte(),
                0, 8, 0x62, 0x21, 0x61, 0x91.toByte(), 0x54, 0, 0, ud.size.toByte()) + ud
        }
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp")
    }
}
