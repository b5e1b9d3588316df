package com.tallevo.android.receiver

import com.tallevo.android.bindCommandAndConfSingletons
import android.content.Context
import android.os.Looper
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.stats.Bx5UiSnapshot
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.StatisticsTracker
import com.tallevo.stubs.phone.SmsDelivery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Commands by SMS: an SMS_RECEIVED broadcast with hand-made PDUs (one of two parts) reaches the command pipeline. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TallevoApplication::class)
class SmsCommandsTest {

  private val context: Context = RuntimeEnvironment.getApplication()

  private fun sms(vararg parts: String) = context.sendBroadcast(SmsDelivery.intent(*parts))

  @Test
  fun smsCommandsRunWithSourceSmsAndWhatIsNoCommandIsRefused() {
    bindCommandAndConfSingletons()
    val results = LinkedBlockingQueue<Pair<Command.Result, CommandMetadata>>()
    CommandManager.getInstance(context).addListener(object : CommandManager.CommandListener {
      override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        if (metadata.source != CommandSource.SYSTEM) results.add(result to metadata)
      }
    })
    val before = StatisticsTracker.getSmsReceivedCount()
    val smsOnEventsTile = { Regex("\\((\\d+) SMS\\)").find(Bx5UiSnapshot.build(context).events.detail)!!.groupValues[1].toInt() }
    val tileBefore = smsOnEventsTile()

    sms("dvcmd set conf jpeg_quality = 70")
    sms("dvcmd set conf image_rot", "ation = 90")
    sms("hello box")
    shadowOf(Looper.getMainLooper()).idle()
    repeat(2) {
      val (result, metadata) = results.poll(30, TimeUnit.SECONDS)!!
      assertEquals(Command.Result.SUCCESS, result)
      assertEquals(CommandSource.SMS, metadata.source)
    }

    assertEquals("70", ConfManager.getInstance(context).get("jpeg_quality"))
    assertEquals("90", ConfManager.getInstance(context).get("image_rotation"))
    assertEquals(before + 3, StatisticsTracker.getSmsReceivedCount())
    assertEquals(tileBefore + 2, smsOnEventsTile())
    val refusal = ConfRefusals.pending(context).last()
    assertEquals("hello box" to "unknown command from sms", refusal.command to refusal.reason)
  }
}
