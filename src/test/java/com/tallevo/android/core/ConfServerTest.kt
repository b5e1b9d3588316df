package com.tallevo.android.core

import com.tallevo.android.bindCommandAndConfSingletons
import android.Manifest
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tallevo.android.R
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.service.TallevoService
import com.tallevo.android.ui.ActivationActivity
import com.tallevo.android.ui.InitializeBoxActivity
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.util.ActivationManager
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ForfaitAssignmentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Issue 6 jobs against the server stand-in: conf commands, refresh/send conf, activation, admin sign-in, SIM plan. */
@RunWith(RobolectricTestRunner::class)
class ConfServerTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val imei = "356938035643809"
    private val conf get() = ConfManager.getInstance(app)

    @Before
    fun bindToThisTestsApplication() {
        bindCommandAndConfSingletons()
        DeviceProvisioningManager.setDeviceId(app, imei)
    }

    @After
    fun tearDown() = ConfManager.resetInstance()

    private fun StandIn.pointed(): StandIn = apply {
        listOf("api_host", "upload_host", "log_host", "update_host").forEach { conf.set(it, host) }
        AdminAuthManager.BACKEND_BASE = "http://$host"
        ForfaitAssignmentManager.BACKEND_BASE = "http://$host"
    }

    private fun run(command: String): Command.Result {
        val done = LinkedBlockingQueue<Command.Result>()
        CommandManager.getInstance(app).submit(command, CommandMetadata(CommandSource.SMS)) { done.add(it) }
        return done.poll(60, TimeUnit.SECONDS)!!
    }

    /** Idles the main looper (one second of its clock per step) until [check] gives non-null. */
    private fun <T : Any> await(check: () -> T?): T {
        repeat(300) {
            check()?.let { return it }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        return check() ?: error("condition not reached")
    }

    /** Text of a conf the stand-in received (a .conf under received/log) that contains [text]. */
    private fun StandIn.sentConf(text: String) = await {
        File(folder, "received/log").walk().firstOrNull { it.name.endsWith(".conf") && text in it.readText() }?.readText()
    }

    private fun StandIn.registerBox(lines: String) = File(folder, "conf").apply { mkdirs() }.resolve("$imei.conf").writeText(lines)

    private fun Dialog.views(): List<View> {
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(window!!.decorView)
    }

    /** Fills the newest dialog's text fields with [texts] and presses OK. */
    private fun answerDialog(vararg texts: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.views().filterIsInstance<EditText>().zip(texts).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun latestMessage(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text.toString()

    private fun StandIn.signedInMainScreen(user: String, password: String): MainActivity {
        File(folder, "accounts.json").writeText("""[
            {"id":1,"username":"tech","password":"pw","employee":{"typeStatus":"EMPLOYED","groupService":{"serial":"INSTALL"}}},
            {"id":2,"username":"mfa","password":"pw2","mfaCode":"123456","employee":{"typeStatus":"EMPLOYED","groupService":{"serial":"SYSADMIN"}}},
            {"id":3,"username":"gone","password":"pw3","employee":{"typeStatus":"LEFT","groupService":{"serial":"INSTALL"}}},
            {"id":4,"username":"sales","password":"pw4","employee":{"typeStatus":"EMPLOYED","groupService":{"serial":"SALES"}}}]""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.btnAdminAccess.performClick()
        answerDialog(user, password)
        return activity
    }

    @Test
    fun confCommandsChangeTheConfAndSendConfReportsTheRefusal() {
        StandIn().pointed().use { server ->
            conf.set("motion_zones", "{}")
            assertEquals(Command.Result.SUCCESS, run("set conf jpeg_quality = 70"))
            assertEquals("70", conf.get("jpeg_quality"))
            assertEquals(Command.Result.SUCCESS, run("jpeg_quality=71"))
            assertEquals("71", conf.get("jpeg_quality"))
            assertEquals(Command.Result.SUCCESS, run("set conf 2 jpeg_quality=72;zones none"))
            assertEquals("72", conf.get("jpeg_quality"))
            assertTrue(conf.get("motion_zones").isNullOrEmpty())
            assertEquals(Command.Result.FAILURE, run("set conf jpeg_quality = 500"))
            assertEquals("72", conf.get("jpeg_quality"))
            assertEquals(Command.Result.SUCCESS, run("send conf tok_1"))
            val sent = server.sentConf("tok_1")
            assertTrue(sent, "\"refusals\"" in sent && "set conf jpeg_quality" in sent && "\"jpeg_quality\":72" in sent)
        }
    }

    @Test
    fun refreshConfMergesTheServersConfRestartsTheServiceAndSendsConf() {
        StandIn().pointed().use { server ->
            server.registerBox("jpeg_quality=64\n")
            assertEquals(Command.Result.SUCCESS, run("refresh conf"))
            assertEquals("64", conf.get("jpeg_quality"))
            assertEquals(server.host, conf.get("api_host"))
            assertEquals(TallevoService.ACTION_RESTART_AFTER_CONFIG_CHANGE, shadowOf(app as android.app.Application).nextStartedService.action)
            assertTrue(server.sentConf("refresh conf").contains("\"jpeg_quality\":64"))

            server.registerBox("jpeg_quality=500\n")
            assertEquals(Command.Result.FAILURE, run("refresh conf"))
            assertEquals("64", conf.get("jpeg_quality"))
        }
    }

    @Test
    fun serviceOpensActivationWhichSucceedsOnlyOnceTheOperatorRegisteredTheBox() {
        StandIn().pointed().use { server ->
            server.registerBox("nIdDevice=42\n")
            Robolectric.buildService(TallevoService::class.java).create()
            val shadowApp = shadowOf(app as android.app.Application)
            val intent = generateSequence { shadowApp.nextStartedActivity }
                .first { it.component?.className == ActivationActivity::class.java.name }
            val activity = Robolectric.buildActivity(ActivationActivity::class.java, intent).setup().get()
            await { activity.isFinishing.takeIf { it } }
            assertEquals("42", conf.get("nIdDevice"))
            run("motion status")   // queued after the `send conf` the refresh requeued: none outlives this test
        }
    }

    @Test
    fun activationOfAnUnregisteredBoxCountsDownAndStopsAfterThreeTries() {
        StandIn().pointed().use {
            val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
            val countdown = activity.findViewById<TextView>(R.id.retryCountdown)
            val retryTexts = (1..3).map { app.getString(R.string.activation_retry, it) }
            await { countdown.takeIf { it.visibility == View.VISIBLE && it.text.toString() in retryTexts } }
            val max = app.getString(R.string.activation_max_attempts_reached)
            await { activity.findViewById<TextView>(R.id.attemptCounter).text.toString().takeIf { it == max } }
            assertEquals(3, ActivationManager(app).getAttemptCount())
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.retryButton).visibility)
            assertEquals("0", conf.get("nIdDevice"))
            activity.findViewById<View>(R.id.initializeBoxButton).performClick()
            assertEquals(InitializeBoxActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun adminSignInGrantsWithMfaAndRefusesWrongCodeDeniedOrUnreachable() {
        StandIn().pointed().use { server ->
            listOf(Triple("gone", "pw3", "(not_employed)"), Triple("sales", "pw4", "(group_not_allowed:SALES)")).forEach { (user, password, reason) ->
                val denied = server.signedInMainScreen(user, password)
                await { latestMessage().takeIf { reason in it } }
                assertEquals(View.GONE, denied.binding.boxConfigurationCard.visibility)
            }

            val wrongCode = server.signedInMainScreen("mfa", "pw2")
            await { latestMessage().takeIf { it == app.getString(R.string.admin_mfa_message) } }
            answerDialog("000000")
            await { latestMessage().takeIf { "(invalid_mfa_code)" in it } }
            assertEquals(View.GONE, wrongCode.binding.boxConfigurationCard.visibility)

            val activity = server.signedInMainScreen("mfa", "pw2")
            await { latestMessage().takeIf { it == app.getString(R.string.admin_mfa_message) } }
            answerDialog("123456")
            await { activity.binding.boxConfigurationCard.takeIf { it.visibility == View.VISIBLE } }

            AdminAuthManager.BACKEND_BASE = "http://localhost:1"
            server.signedInMainScreen("tech", "pw")
            await { latestMessage().takeIf { it.startsWith(app.getString(R.string.admin_login_offline_message)) } }
        }
    }

    @Test
    fun simPlanIsAssignedFromTheMainScreenThroughTheManualPhonePrompt() {
        StandIn().pointed().use { server ->
            val iccid = "89330000000000000001"
            shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimSerialNumber(iccid)
            // Every USSD code already failed on this SIM: the automatic phone lookup has nothing to go on.
            app.getSharedPreferences("tallevo_ussd_failed", Context.MODE_PRIVATE).edit().putBoolean(iccid, true).commit()
            val api = File(server.folder, "api").apply { mkdirs() }
            api.resolve("devices.json").writeText("""[{"id":5,"imei":"$imei"}]""")
            api.resolve("assignements.json").writeText("""[{"id":9,"device":{"id":5},"forfait":{"id":3}}]""")
            api.resolve("forfaits.json").writeText("""[{"id":3,"phoneNumber":"0033600000001"},{"id":7,"phoneNumber":"0033612345678"}]""")
            api.resolve("sms.json").writeText("""[{"id":1,"forfaitTo":{"id":7,"phoneNumber":"0033612345678"}}]""")

            val activity = server.signedInMainScreen("tech", "pw")
            await { activity.binding.boxConfigurationCard.takeIf { it.visibility == View.VISIBLE } }
            activity.binding.btnAssignForfait.performClick()
            answerDialog()
            await { latestMessage().takeIf { it == app.getString(R.string.assign_forfait_manual_message) } }
            answerDialog("0612345678")
            await { latestMessage().takeIf { it == app.getString(R.string.assign_forfait_success_replaced, 7, 5, 3) } }
            assertTrue(api.resolve("assignements.json").readText().contains("\"forfait\":{\"id\":7}"))
            assertEquals(7, ForfaitAssignmentManager.storedForfaitId(app, iccid))
        }
    }

    @Test
    fun activationOnABoxWithoutImeiKeepsTheMissingMessageAndRestartsOnceTheImeiIsSet() {
        StandIn().pointed().use {
            app.getSharedPreferences("device_provisioning", Context.MODE_PRIVATE).edit().clear().commit()
            val controller = Robolectric.buildActivity(ActivationActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()
            val status = controller.get().findViewById<TextView>(R.id.statusMessage)
            assertEquals(app.getString(R.string.activation_imei_missing), status.text.toString())

            DeviceProvisioningManager.setDeviceId(app, imei)
            controller.pause().resume()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, ActivationManager(app).getAttemptCount())
            run("motion status")   // queued after the activation's refresh: none outlives this test
        }
    }
}
