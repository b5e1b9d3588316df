package com.tallevo.android.nfc

import com.tallevo.android.runMainLooperUntil
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tallevo.android.R
import com.tallevo.android.TallevoApplication
import com.tallevo.android.ble.BleManager
import com.tallevo.android.core.StandIn
import com.tallevo.android.provisioning.BoxInitialization
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.bindSingletonsWithNoLeftoverWork
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.ui.InitializeBoxActivity
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.ui.NfcManagerActivity
import com.tallevo.android.ui.ProvisioningQrActivity
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.FactoryProvisioningManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.stubs.nfc.FakeNdefTag
import com.tallevo.stubs.pwbe.PwBePeer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.File
import java.net.ServerSocket

/** Issue 13: the NFC, box-initialisation and provisioning jobs from the program's own screens and start. */
@RunWith(RobolectricTestRunner::class)
class NfcScreensTest {
  private val app get() = RuntimeEnvironment.getApplication() as TallevoApplication
  private val imei = "356938035643809"
  private var uidSeed = 0

  @Before
  fun bindSingletonsToThisApplication() {
    bindSingletonsWithNoLeftoverWork(app)
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
  }

  @After fun tearDown() = BleManager.disconnect()

  private fun chip() = FakeNdefTag(byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, (++uidSeed).toByte()))
  private fun nfc(a: android.app.Activity) = shadowOf(NfcAdapter.getDefaultAdapter(a))

  private fun until(seconds: Long = 30, done: () -> Boolean) = runMainLooperUntil(seconds, "timed out", done)

  private fun <T> fromMain(button: (MainActivity) -> View, screen: Class<T>): T where T : android.app.Activity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    button(main).performClick()
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(screen.name, intent.component?.className)
    return Robolectric.buildActivity(screen, intent).setup().get()
  }

  private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
  private fun type(a: android.app.Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
  private fun click(a: android.app.Activity, id: Int) = a.findViewById<View>(id).performClick()
  private fun positive() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Job 1: reading a box tag, a battery tag and a technician badge on the NFC screen. */
  @Test
  fun nfcScreenReadsBoxBatteryAndBadgeTags() {
    val box = chip().also { NfcWriteManager.flashTag(it.tag(), "T-0042", imei, "1.0.0").getOrThrow() }
    val battery = chip().also { NfcWriteManager.flashBatteryTag(it.tag(), "R-00000042", 12000, 12.8, "LiFePO4", "2026-01-05").getOrThrow() }
    val badge = chip().also { BadgeManager.write(it.tag(), "tech1", "s3cret", validityDays = 30).getOrThrow() }
    val screen = fromMain({ it.binding.btnNfcManager }, NfcManagerActivity::class.java)
    fun read(tag: Tag): String { click(screen, R.id.btnReadNfc); nfc(screen).dispatchTagDiscovered(tag); return text(screen, R.id.tvReadResult) }
    assertTrue(read(box.tag()).startsWith("BOX TAG\nT_NUMBER: T-0042\nIMEI: $imei"))
    assertTrue(read(battery.tag()).startsWith("BATTERY TAG\nBattery ID: R-00000042\nNominal capacity: 12000 mAh"))
    val shown = read(badge.tag())
    assertTrue(shown, shown.startsWith("TECHNICIAN BADGE\nBadge ID: TECH1-5503\nAccount: tech1\nValidity: expires 20"))
    // Reading changes nothing in the box's identity.
    assertEquals(null, NfcManager.getStoredTNumber(screen))
  }

  /** Job 1: a battery tag written and locked from the screen; a read-only tag, a MIFARE Classic tag and a bad IMEI refused. */
  @Test
  fun nfcScreenWritesABatteryTagAndGivesItsRefusals() {
    val screen = fromMain({ it.binding.btnNfcManager }, NfcManagerActivity::class.java)
    fun flashBattery(tag: Tag): String {
      type(screen, R.id.etBattId, "42"); click(screen, R.id.btnFlashBattTag); nfc(screen).dispatchTagDiscovered(tag)
      return text(screen, R.id.tvBattFlashStatus)
    }
    val blank = chip()
    assertTrue(flashBattery(blank.tag()).startsWith("Flash successful!\nBattery ID: R-00000042"))
    assertTrue(blank.readOnly)
    assertEquals("R-00000042", (NfcManager.readTag(blank.tag()) as NfcManager.TagReadResult.Battery).data.id)
    assertEquals("Tag already written: Tag is read-only\nUse a blank tag.", flashBattery(blank.tag()))
    val mifare = Tag(byteArrayOf(1, 2, 3, 4), intArrayOf(8), arrayOf(Bundle()), 1, 0L, null)
    assertTrue(flashBattery(mifare).startsWith("Flash error: MIFARE Classic tags are not supported"))

    type(screen, R.id.etImei, "35693803564380")
    click(screen, R.id.btnFlashTag)
    assertEquals("Invalid IMEI format (15 digits required)", text(screen, R.id.tvFlashStatus))
  }

  /** Job 1: a box tag written and locked from the screen with the T-number the box's conf on the server gives; none for an unregistered IMEI, nor for an IMEI other than the one fetched. */
  @Test
  fun nfcScreenWritesABoxTagWithTheTNumberFromTheServer() {
    StandIn().use { server ->
      ConfManager.getInstance(app).set("api_host", server.host)
      val screen = fromMain({ it.binding.btnNfcManager }, NfcManagerActivity::class.java)
      fun fetch(): String {
        click(screen, R.id.btnFetchTFromServer)
        until { !text(screen, R.id.tvFlashStatus).startsWith("Fetching") }
        return text(screen, R.id.tvFlashStatus)
      }
      type(screen, R.id.etImei, imei)
      assertTrue(fetch().startsWith("Error: Server error: 404"))
      click(screen, R.id.btnFlashTag)
      assertEquals("Fetch the T from the server first (step 2).", text(screen, R.id.tvFlashStatus))
      File(server.folder, "conf").apply { mkdirs() }.resolve("$imei.conf").writeText("nIdDevice=42\n")
      assertEquals("T fetched: T-0042\nYou can now flash the tag.", fetch())
      // The T fetched is this IMEI's: another box's IMEI typed afterwards arms no write.
      type(screen, R.id.etImei, "490154203237518")
      click(screen, R.id.btnFlashTag)
      assertEquals("Fetch the T from the server first (step 2).", text(screen, R.id.tvFlashStatus))
      val untouched = chip().also { nfc(screen).dispatchTagDiscovered(it.tag()) }
      assertFalse(untouched.readOnly)
      type(screen, R.id.etImei, imei)
      click(screen, R.id.btnFlashTag)
      val blank = chip()
      nfc(screen).dispatchTagDiscovered(blank.tag())
      assertTrue(text(screen, R.id.tvFlashStatus).startsWith("Flash successful!\nT_NUMBER: T-0042\nIMEI: $imei"))
      assertTrue(blank.readOnly)
      assertEquals("T-0042", (NfcManager.readTag(blank.tag()) as NfcManager.TagReadResult.Box).data.tNumber)
      assertEquals(null, NfcManager.getStoredTNumber(app))
    }
  }

  /** Job 1: writing a badge checks the account with the sign-in service first: refused, granted, or offline after its dialog. */
  @Test
  fun nfcScreenWritesABadgeAfterTheAccountCheck() {
    val screen = fromMain({ it.binding.btnNfcManager }, NfcManagerActivity::class.java)
    fun flashBadge(password: String) {
      type(screen, R.id.etBadgeUsername, "tech1")
      type(screen, R.id.etBadgePassword, password)
      type(screen, R.id.etBadgeValidity, "30")
      click(screen, R.id.btnFlashBadge)
      until { text(screen, R.id.tvBadgeStatus) != screen.getString(R.string.badge_verifying) || ShadowDialog.getLatestDialog()?.isShowing == true }
    }
    fun writeOn(carrier: FakeNdefTag) {
      assertEquals(screen.getString(R.string.badge_waiting_tag), text(screen, R.id.tvBadgeStatus))
      nfc(screen).dispatchTagDiscovered(carrier.tag())
      assertEquals(screen.getString(R.string.badge_written, "TECH1-55%02X".format(uidSeed), BadgeManager.uidHex(carrier.tag())), text(screen, R.id.tvBadgeStatus))
      assertEquals("tech1", (BadgeManager.read(carrier.tag()) as BadgeCredential.ReadResult.Ok).payload.username)
    }
    StandIn().use { server ->
      File(server.folder, "accounts.json").writeText(
        """[{"id":7,"username":"tech1","password":"s3cret","employee":{"typeStatus":"EMPLOYED","groupService":{"serial":"INSTALL"}}}]""")
      AdminAuthManager.BACKEND_BASE = "http://${server.host}"
      flashBadge("wrong")
      assertEquals(screen.getString(R.string.badge_verify_denied), text(screen, R.id.tvBadgeStatus))
      flashBadge("s3cret")
      writeOn(chip())
    }
    // The sign-in service unreachable: the offline dialog lets the write go on.
    AdminAuthManager.BACKEND_BASE = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
    flashBadge("s3cret")
    assertEquals(screen.getString(R.string.badge_offline_title), dialogTitle())
    positive()
    writeOn(chip())
  }

  /** Steps 1-2 of the wizard opened from the main screen: the box by its tag, the battery by hand. */
  private fun wizardAtLinkStep(): InitializeBoxActivity {
    val wizard = fromMain({ it.binding.btnInitNewBox }, InitializeBoxActivity::class.java)
    val box = chip().also { NfcWriteManager.flashTag(it.tag(), "T-0042", imei, "1.0.0").getOrThrow() }
    nfc(wizard).dispatchTagDiscovered(box.tag())
    click(wizard, R.id.btnStep2Manual)
    type(wizard, R.id.etInitBattId, "42")
    type(wizard, R.id.etInitBattDate, "2026-01-05")
    click(wizard, R.id.btnStep2Validate)
    assertFalse(BoxInitialization.isInitialized(app))
    return wizard
  }

  private fun bondedDevice(address: String): BluetoothDevice {
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    return adapter.getRemoteDevice(address).also { shadowOf(it).setName("T-0042"); shadowOf(adapter).setBondedDevices(setOf(it)) }
  }

  private fun dialogTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

  /** Jobs 2-3: the wizard commits the identity, links the PW-BE, shows the passkey; a second run is refused. */
  @Test
  fun initWizardLinksTheBoardThenRefusesAnInitialisedBox() {
    val peer = PwBePeer(name = "T-0042", mode = "PROD").also { it.install(bondedDevice("40:00:00:00:00:43")) }
    val wizard = wizardAtLinkStep()
    val passkey = DeviceProvisioningManager.derivePasskey(imei).toString().padStart(6, '0')
    assertEquals("T-0042 · IMEI $imei\nBLE passkey $passkey · battery R-00000042", text(wizard, R.id.tvStep3Identity))
    click(wizard, R.id.btnLinkExisting)
    until { text(wizard, R.id.tvLinkMessage).startsWith("✅ PW-BE T-0042 answered.") }
    assertEquals("""{"cmd":"ping"}""", peer.received.single())
    assertEquals("T-0042", NfcManager.getStoredTNumber(app))
    assertEquals("R-00000042", NfcManager.getStoredBattery(app)?.id)
    assertEquals(imei, DeviceProvisioningManager.getDeviceId(app))
    assertTrue(DeviceProvisioningManager.isProvisioned(app))

    Robolectric.buildActivity(InitializeBoxActivity::class.java).setup()
    assertEquals("Box already initialized", dialogTitle())
  }

  /** Job 2: the identity is committed before the first link; when the PW-BE doesn't answer, abort rolls it back. */
  @Test
  fun initWizardRollsBackOnAbortAfterAFailedLink() {
    bondedDevice("40:00:00:00:00:44") // a bonded board that never answers
    val wizard = wizardAtLinkStep()
    click(wizard, R.id.btnLinkExisting)
    assertTrue(BoxInitialization.isInitialized(app))
    until { text(wizard, R.id.tvLinkMessage).startsWith("❌ PW-BE link failed") }
    click(wizard, R.id.btnAbort)
    positive()
    assertFalse(BoxInitialization.isInitialized(app))
    assertFalse(DeviceProvisioningManager.isProvisioned(app))
    assertTrue(wizard.isFinishing)
  }

  /** Job 4: the device-owner QR from the update manifest, opened from the main screen. */
  @Test
  fun provisioningQrShowsTheReleaseFromTheManifest() {
    StandIn().use { server ->
      val dir = File(server.folder, "update/tallevo-core5").apply { mkdirs() }
      File(dir, "app.apk").writeBytes(ByteArray(1024) { it.toByte() })
      File(dir, "latest.json").writeText("""{"version":"9.9.9","versionCode":100000,"url":"app.apk"}""")
      ConfManager.getInstance(app).set("update_host", server.host)
      // The host's package record carries no signing certificate; give it the one a signed APK has.
      shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820122300d06092a864886f70d01010105000382010f00"))) }
      val screen = fromMain({ it.binding.btnProvisionQr }, ProvisioningQrActivity::class.java)
      until { text(screen, R.id.qrStatus) != screen.getString(R.string.provisioning_qr_loading) }
      assertEquals(screen.getString(R.string.provisioning_qr_version, "9.9.9"), text(screen, R.id.qrStatus))
      assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.qrImage).visibility)
    }
  }

  /** Job 5: as device owner, the factory set-up runs once, the APN guard keeps off a foreign SIM, a hidden needed app is shown again. */
  @Test
  fun factoryProvisioningAsDeviceOwner() {
    val dpm = app.getSystemService(DevicePolicyManager::class.java)
    val admin = ComponentName(app, TallevoDeviceAdminReceiver::class.java)
    shadowOf(dpm).setDeviceOwner(admin)
    FactoryProvisioningManager.provisionOnceIfNeeded(app)
    val prefs = app.getSharedPreferences("factory_provisioning", Context.MODE_PRIVATE)
    until { prefs.getBoolean("provisioned_v3", false) }

    shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
      setSimState(TelephonyManager.SIM_STATE_READY)
      setSimOperator("20801")
    }
    FactoryProvisioningManager.ensureApnConfigured(app)
    assertTrue(MasterLogger.liveLogFile(app).readText().contains("foreign_sim"))

    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.heytap.accessory" })
    dpm.setApplicationHidden(admin, "com.heytap.accessory", true)
    FactoryProvisioningManager.repairDebloat(app)
    assertFalse(dpm.isApplicationHidden(admin, "com.heytap.accessory"))
  }
}
