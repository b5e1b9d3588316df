package com.tallevo.android.local

import android.app.Application
import com.tallevo.android.nfc.BadgeCredential
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalSessionTest {

  /** Issue 14: a session lasts 15 idle minutes, and closeAll ends it. */
  @Test
  fun sessionExpiresAfterIdleTtlAndOnClose() {
    var now = 0L
    val sessions = LocalSessionManager(clock = { now })
    val s = sessions.open("tech1", "account")
    now += LocalSessionManager.SESSION_TTL_MS
    assertNotNull(sessions.validate(s.token))
    now += LocalSessionManager.SESSION_TTL_MS + 1
    assertNull(sessions.validate(s.token))
    val t = sessions.open("tech1", "account")
    sessions.closeAll()
    assertNull(sessions.validate(t.token))
  }

  /** Issue 14: a badge presented to /auth opens a session through BadgeCredential, or gives its reason. */
  @Test
  fun badgeOpensSessionOrGivesReason() {
    val uid = byteArrayOf(1, 2, 3, 4)
    val sealed = BadgeCredential.seal(BadgeCredential.Payload("tech2", "pw", "TECH2-0304", 0L), uid)
    val sessions = LocalSessionManager()
    val (session, _) = sessions.openWithBadge(sealed, uid)
    assertEquals("badge:TECH2-0304", session!!.via)
    assertEquals(null to "badge_not_authentic", sessions.openWithBadge(sealed, byteArrayOf(9, 9)))
  }
}
