package com.tallevo.android.command

import com.tallevo.android.command.CommandVocabulary.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CmdVocabularyTest {

    @Test
    fun wirePrefixIsStrippedAndWordsPickTheKind() {
        assertEquals("capture image send", CommandVocabulary.body("  dvcmd capture image send "))
        assertEquals(Kind.CAPTURE, CommandVocabulary.kindOf("Dvcmd capture image send", CommandSource.SMS))
        assertEquals(Kind.UPDATE_CORE, CommandVocabulary.kindOf("update core force", CommandSource.SMS))
        assertEquals(Kind.REFRESH_TASK, CommandVocabulary.kindOf("refresh tasks", CommandSource.LOCAL))
        assertNull(CommandVocabulary.kindOf("frobnicate now", CommandSource.SMS))
    }

    @Test
    fun cronTakesOnlyMotionOnOrOff() {
        assertEquals(Kind.MOTION, CommandVocabulary.kindOf("motion off", CommandSource.CRON))
        assertNull(CommandVocabulary.kindOf("motion status", CommandSource.CRON))
        assertNull(CommandVocabulary.kindOf("motion test", CommandSource.CRON))
        assertEquals(Kind.MOTION, CommandVocabulary.kindOf("motion status", CommandSource.SMS))
        assertEquals(Kind.MOTION_TEST, CommandVocabulary.kindOf("motion test", CommandSource.SMS))
        assertTrue("motion" in CommandVocabulary.CRON_FIRST_WORDS)
    }

    @Test
    fun setCommandsAreToldApartByTheirBatchForm() {
        assertEquals(Kind.SET_CONF_BATCH, CommandVocabulary.kindOf("set conf 2 a=1;b=2", CommandSource.SMS))
        assertEquals(Kind.SET_CONF, CommandVocabulary.kindOf("set conf jpeg_quality = 80", CommandSource.SMS))
        assertEquals(Kind.SET_TASKS, CommandVocabulary.kindOf("set tasks 1 0 3 * * * log stat", CommandSource.SMS))
        assertFalse(Kind.SET_CONF.cron)
        assertFalse(Kind.ADD_TASK.cron)
    }

    @Test
    fun batchItemsKeepTheirWordsAndCountedTasksPass() {
        val tasks = CommandBatch.tasks("dvcmd set tasks 2 0 3 * * *  capture image send;*/5 * * * * motion on")
        assertEquals(
            CommandBatch.Parsed.Ok(listOf("0 3 * * * capture image send", "*/5 * * * * motion on")),
            tasks
        )
        val conf = CommandBatch.conf("set conf 2 jpeg_quality=85;capture_night=disabled")
        assertEquals(
            CommandBatch.Parsed.Ok(listOf(
                CommandBatch.ConfItem.Key("jpeg_quality", "85"),
                CommandBatch.ConfItem.Key("capture_night", "disabled")
            )),
            conf
        )
        assertTrue(CommandBatch.tasks("set tasks 1 0 3 * * *") is CommandBatch.Parsed.Refused)
        assertTrue(CommandBatch.conf("set conf 3 a=1;b=2") is CommandBatch.Parsed.Refused)
    }
}
