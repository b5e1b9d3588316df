package com.tallevo.android.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerConfTextTest {

  @Test
  fun parsesTheServerConfDocumentAndTheLineShape() {
    val doc = ServerConfText.parse("""{"configuration":{"camera":{"iso":"400","api_host":"localhost:9000"}}}""")
    assertTrue(doc.json)
    assertEquals("400", doc.properties.getProperty("iso"))
    assertEquals("localhost:9000", doc.properties.getProperty("api_host"))

    val lines = ServerConfText.parse("###\niso=200\nnot a line\n###")
    assertEquals("200", lines.properties.getProperty("iso"))
  }
}
