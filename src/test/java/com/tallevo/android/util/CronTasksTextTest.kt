package com.tallevo.android.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CronTasksTextTest {

    @Test
    fun serverJobsBecomeCrontabLines() {
        val json = """{"conf":{"configuration":{"tasks":{"jobs":[
            {"cron":"0  3 * *   *","command":"capture image send","enabled":true},
            {"cron":"*/10 * * * *","command":"motion on","enabled":false}]}}}}"""
        assertEquals(
            ServerTasksText.Parsed.Ok(listOf("0 3 * * * capture image send", "#*/10 * * * * motion on"), true),
            ServerTasksText.parse(json)
        )
    }

    @Test
    fun aJobWithoutFiveFieldsRefusesTheWholeSet() {
        val json = """{"tasks":{"jobs":[{"cron":"0 3 * *","command":"log stat"}]}}"""
        assertTrue(ServerTasksText.parse(json) is ServerTasksText.Parsed.Refused)
    }
}
