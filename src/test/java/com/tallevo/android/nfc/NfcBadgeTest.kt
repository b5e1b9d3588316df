package com.tallevo.android.nfc

import android.app.Application
import com.tallevo.android.provisioning.BoxInitFlow
import com.tallevo.android.provisioning.BoxInitialization
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.stubs.nfc.FakeNdefTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NfcBadgeTest {
  private val context = RuntimeEnvironment.getApplication()
  private val uid = byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66)

  /** Issue 13 job 1: a box tag written, locked, and read back; a second write is refused. */
  @Test
  fun boxTagWriteLockReadRoundTrip() {
    val chip = FakeNdefTag(uid)
    NfcWriteManager.flashTag(chip.tag(), "T-0042", "356938035643809", "1.0.0").getOrThrow()
    assertTrue(chip.readOnly)
    val read = NfcManager.readTag(chip.tag()) as NfcManager.TagReadResult.Box
    assertEquals("T-0042", read.data.tNumber)
    assertEquals("356938035643809", read.data.imei)
    assertTrue(NfcWriteManager.flashTag(chip.tag(), "T-0043", "356938035643809", "1.0.0")
      .exceptionOrNull() is NfcWriteManager.TagAlreadyWrittenException)
  }

  /** Issue 13 job 1: a technician badge written to a tag and read back by BadgeManager. */
  @Test
  fun badgeWriteReadRoundTrip() {
    val chip = FakeNdefTag(uid)
    val id = BadgeManager.write(chip.tag(), "tech1", "s3cret", validityDays = 30).getOrThrow()
    assertEquals("TECH1-5566", id)
    val read = BadgeManager.read(chip.tag()) as BadgeCredential.ReadResult.Ok
    assertEquals("tech1", read.payload.username)
    assertEquals(id, read.payload.badgeId)
  }

  /** Rule: a Type 4 tag speaks ISO-DEP and NDEF; it is a tag, not a phone, and keeps its badge. */
  @Test
  fun badgeOnAType4TagIsWrittenAndReadAsATag() {
    val chip = FakeNdefTag(uid, type4 = true)
    val id = BadgeManager.write(chip.tag(), "tech1", "s3cret").getOrThrow()
    val read = BadgeManager.read(chip.tag()) as BadgeCredential.ReadResult.Ok
    assertEquals(id, read.payload.badgeId)
  }

  /** Rule: a badge opens only on its own carrier, unaltered and before its expiry. */
  @Test
  fun badgeCredentialRefusesForeignTamperedAndExpired() {
    val now = 1_700_000_000_000L
    val sealed = BadgeCredential.seal(BadgeCredential.Payload("tech1", "pw", "TECH1-5566", now / 1000 + 60), uid)
    assertTrue(BadgeCredential.open(sealed, uid, now) is BadgeCredential.ReadResult.Ok)
    assertEquals(BadgeCredential.ReadResult.Rejected("badge_not_authentic"), BadgeCredential.open(sealed, uid.copyOf(4), now))
    val altered = sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
    assertEquals(BadgeCredential.ReadResult.Rejected("badge_not_authentic"), BadgeCredential.open(altered, uid, now))
    assertEquals(BadgeCredential.ReadResult.Rejected("badge_expired"), BadgeCredential.open(sealed, uid, now + 120_000))
  }

  /** Issue 13 jobs 2-3: the wizard's identity committed to the store, refused twice, rolled back. */
  @Test
  fun initWizardCommitsAndRollsBackTheIdentity() {
    val flow = BoxInitFlow()
    assertTrue(flow.submitTag(NfcManager.TagReadResult.Battery(NfcManager.BatteryTagData("R-00000042", 12000, 12.8, "LiFePO4", ""))) is BoxInitFlow.Outcome.Rejected)
    assertEquals(BoxInitFlow.Outcome.Accepted, flow.submitBoxManual("42", "356938035643809", "1.0.0"))
    assertEquals(BoxInitFlow.Outcome.Accepted, flow.submitBatteryManual("42", 12000, 12.8, "LiFePO4", "2026-01-05"))
    assertTrue(flow.canLinkPwBe)
    BoxInitialization.commitIdentity(context, flow.box!!, flow.battery!!, flow.boxSource!!, flow.batterySource!!)
    assertEquals("T-0042", NfcManager.getStoredTNumber(context))
    assertEquals("356938035643809", DeviceProvisioningManager.getDeviceId(context))
    assertTrue(runCatching {
      BoxInitialization.commitIdentity(context, flow.box!!, flow.battery!!, flow.boxSource!!, flow.batterySource!!)
    }.exceptionOrNull() is IllegalStateException)
    BoxInitialization.rollback(context, "test")
    assertFalse(BoxInitialization.isInitialized(context))
  }
}
