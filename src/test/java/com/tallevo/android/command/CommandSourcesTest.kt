package com.tallevo.android.command

import android.content.Context
import com.tallevo.android.command.impl.RefreshConfCommand
import com.tallevo.android.command.impl.ResetConfCommand
import com.tallevo.android.command.impl.ResetDepthCommand
import com.tallevo.android.command.impl.SendConfCommand
import com.tallevo.android.core.StandIn
import com.tallevo.android.local.LocalCommandJournal
import com.tallevo.android.util.ConfManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Commands from the local API journal, results reported to the server, and requeue priority. */
@RunWith(RobolectricTestRunner::class)
class CommandSourcesTest {

  private val context: Context = RuntimeEnvironment.getApplication()
  private val manager = CommandManager.getInstance(context)

  private fun results(): LinkedBlockingQueue<Triple<Command, Command.Result, CommandMetadata>> {
    val queue = LinkedBlockingQueue<Triple<Command, Command.Result, CommandMetadata>>()
    manager.addListener(object : CommandManager.CommandListener {
      override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        queue.add(Triple(command, result, metadata))
      }
    })
    return queue
  }

  /** The next result that [matches]; results of commands earlier tests left queued are skipped. */
  private fun LinkedBlockingQueue<Triple<Command, Command.Result, CommandMetadata>>.next(
    matches: (Triple<Command, Command.Result, CommandMetadata>) -> Boolean
  ) = generateSequence { poll(60, TimeUnit.SECONDS)!! }.first(matches)

  @Test
  fun aLocalApiCommandRunsAndItsResultReachesTheListeners() {
    val journal = LocalCommandJournal(context)
    val results = results()
    val entry = journal.submit("reset depth", "tech")!!
    val (command, result) = results.next { it.third.source == CommandSource.LOCAL }
    assertTrue(command is ResetDepthCommand)
    assertEquals(Command.Result.SUCCESS, result)
    assertEquals("SUCCESS", journal.find(entry.id)!!.result)
    journal.close()
  }

  @Test
  fun resultsArePostedToCmdStatusWhenEnabled() {
    StandIn().use { server ->
      val conf = ConfManager.getInstance(context)
      conf.set("log_host", server.host)
      conf.set("api_host", server.host)
      conf.set("cmd_status_report", "enabled")
      try {
        val results = results()
        // Results of the same second: their reports share a name, and each is kept.
        repeat(3) { manager.submit("reset depth", CommandMetadata(CommandSource.APP)) }
        repeat(3) { results.next { it.third.source == CommandSource.APP } }
        val received = File(server.folder, "received")
        fun statuses() = received.walk().filter {
          it.name.endsWith(".query") && "pgl=Remote/CmdStatus" in URLDecoder.decode(it.readText(), "UTF-8") &&
            "\"class\":\"ResetDepthCommand\"" in File(it.path.removeSuffix(".query")).readText()
        }.toList()
        repeat(100) { if (statuses().size < 3) Thread.sleep(200) }
        val status = statuses()
        assertEquals(3, status.size)
        val body = File(status[0].path.removeSuffix(".query")).readText()
        assertTrue(body, "\"result\":\"SUCCESS\"" in body && "\"source\":\"APP\"" in body)
        assertTrue("sVer=1.0.0" in status[0].readText())
      } finally {
        conf.set("cmd_status_report", "disabled")
      }
    }
  }

  @Test
  fun requeuedSystemCommandsRunBeforeQueuedNormalOnes() {
    val results = results()
    // Holds the queue so that every command below is waiting at once.
    val gate = CountDownLatch(1)
    val blocker = object : Command {
      override suspend fun execute(): Command.Result = Command.Result.SUCCESS.also { gate.await(20, TimeUnit.SECONDS) }
      override fun isCancelled() = false
      override fun cancel() {}
    }
    manager.enqueueCommand(blocker, CommandMetadata(CommandSource.APP))
    // Before the send/refresh conf it requeues run, a closed loopback port stands in for the schema's fixed hosts.
    manager.submit("reset conf", CommandMetadata(CommandSource.APP)) {
      listOf("api_host", "upload_host", "log_host", "update_host").forEach { ConfManager.getInstance(context).set(it, "localhost:1") }
    }
    manager.submit("reset depth", CommandMetadata(CommandSource.APP))
    gate.countDown()
    val order = mutableListOf<Triple<Command, Command.Result, CommandMetadata>>()
    order += results.next { it.first === blocker }
    while (order.last().first !is ResetDepthCommand) order += results.poll(60, TimeUnit.SECONDS)!!
    // The blocker, then reset conf and the two SYSTEM commands it requeued, then the NORMAL one queued before them.
    assertEquals(
      listOf(ResetConfCommand::class, SendConfCommand::class, RefreshConfCommand::class),
      order.drop(1).take(3).map { it.first::class }
    )
    assertEquals(listOf(CommandSource.SYSTEM, CommandSource.SYSTEM), order.drop(2).take(2).map { it.third.source })
  }
}
