package com.tallevo.android.receiver

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.stats.Bx5UiSnapshot
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.StatisticsTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Commands by SMS: an SMS_RECEIVED broadcast with hand-made PDUs reaches the command pipeline. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TallevoApplication::class)
class SmsCommandsTest {

  private val context: Context = RuntimeEnvironment.getApplication()

  /** An SMS-DELIVER PDU from +33601234567, UCS-2 text, with an optional concatenation header. */
  private fun pdu(text: String, part: Pair<Int, Int>? = null): ByteArray {
    val udh = part?.let { byteArrayOf(5, 0, 3, 0x2A, it.second.toByte(), it.first.toByte()) } ?: ByteArray(0)
    val ud = udh + text.toByteArray(Charsets.UTF_16BE)
    val head = byteArrayOf(0, if (part != null) 0x44 else 0x04, 11, 0x91.toByte(), 0x33, 0x06, 0x21, 0x43, 0x65, 0xF7.toByte(), 0, 8,
      0x62, 0x21, 0x61, 0x91.toByte(), 0x54, 0, 0)
    return head + ud.size.toByte() + ud
  }

  private fun sms(vararg pdus: ByteArray) = context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
    .putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp"))

  @Test
  fun smsCommandsRunWithSourceSmsAndWhatIsNoCommandIsRefused() {
    CommandManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    ConfManager.resetInstance()
    val results = LinkedBlockingQueue<Pair<Command.Result, CommandMetadata>>()
    CommandManager.getInstance(context).addListener(object : CommandManager.CommandListener {
      override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        if (metadata.source != CommandSource.SYSTEM) results.add(result to metadata)
      }
    })
    val before = StatisticsTracker.getSmsReceivedCount()

    sms(pdu("dvcmd set conf jpeg_quality = 70"))
    sms(pdu("dvcmd set conf image_rot", 1 to 2), pdu("ation = 90", 2 to 2))
    sms(pdu("hello box"))
    shadowOf(Looper.getMainLooper()).idle()
    repeat(2) {
      val (result, metadata) = results.poll(30, TimeUnit.SECONDS)!!
      assertEquals(Command.Result.SUCCESS, result)
      assertEquals(CommandSource.SMS, metadata.source)
    }

    assertEquals("70", ConfManager.getInstance(context).get("jpeg_quality"))
    assertEquals("90", ConfManager.getInstance(context).get("image_rotation"))
    assertEquals(before + 3, StatisticsTracker.getSmsReceivedCount())
    assertTrue(Bx5UiSnapshot.build(context).events.detail.contains("(2 SMS)"))
    val refusal = ConfRefusals.pending(context).last()
    assertEquals("hello box" to "unknown command from sms", refusal.command to refusal.reason)
  }
}
