package com.tallevo.android.command

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.tallevo.android.command.impl.RefusedConfCommand
import com.tallevo.android.command.impl.SetConfCommand
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfRefusals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CmdPipelineTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** The manager's singleton outlives the test's application (and its prefs); bind it to this one. */
    @Before
    fun bindManagerToThisApplication() {
        CommandManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun results(): LinkedBlockingQueue<Pair<Command, Command.Result>> {
        val queue = LinkedBlockingQueue<Pair<Command, Command.Result>>()
        CommandManager.getInstance(context).addListener(object : CommandManager.CommandListener {
            override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
                queue.add(command to result)
            }
        })
        return queue
    }

    @Test
    fun setConfRunsThroughTheQueueAndIsStored() {
        val results = results()
        CommandManager.getInstance(context).submit("set conf jpeg_quality = 80", CommandMetadata(CommandSource.LOCAL))
        val (command, result) = results.poll(20, TimeUnit.SECONDS)!!
        assertTrue(command is SetConfCommand)
        assertEquals(Command.Result.SUCCESS, result)
        assertEquals("80", ConfManager.getInstance(context)["jpeg_quality"])
    }

    @Test
    fun malformedCommandsAreRefusedWithTheirReason() {
        val results = results()
        val manager = CommandManager.getInstance(context)
        assertNull(manager.submit("frobnicate now", CommandMetadata(CommandSource.LOCAL)))
        manager.submit("set conf jpeg_quality", CommandMetadata(CommandSource.SMS))
        val (command, result) = results.poll(20, TimeUnit.SECONDS)!!
        assertTrue(command is RefusedConfCommand)
        assertEquals(Command.Result.FAILURE, result)
        val reasons = ConfRefusals.pending(context).map { it.command to it.reason }
        assertTrue(("frobnicate now" to "unknown command from local") in reasons)
        assertTrue(reasons.any { it.first == "set conf" && it.second.startsWith("expected set conf <key> = <value>") })
    }

    @Test
    fun aValueTheSchemaRefusesIsRecordedAndNotStored() {
        val results = results()
        CommandManager.getInstance(context).submit("jpeg_quality=banana", CommandMetadata(CommandSource.SMS))
        val (_, result) = results.poll(20, TimeUnit.SECONDS)!!
        assertEquals(Command.Result.FAILURE, result)
        assertTrue(ConfRefusals.pending(context).any { it.command == "set conf jpeg_quality" })
        assertTrue(ConfManager.getInstance(context)["jpeg_quality"] != "banana")
    }
}
