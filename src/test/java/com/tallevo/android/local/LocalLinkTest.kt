package com.tallevo.android.local

import android.app.Application
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import com.tallevo.android.command.CommandManager
import com.tallevo.android.core.StandIn
import com.tallevo.android.nfc.BadgeCredential
import com.tallevo.android.service.TallevoService
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.MasterLogger
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Issue 14: BLE authentication, the link coordinator, every local API route, the link-check service. */
@RunWith(RobolectricTestRunner::class)
class LocalLinkTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
    private val uid = byteArrayOf(1, 2, 3, 4)
    private val sealed = BadgeCredential.seal(BadgeCredential.Payload("tech2", "pw", "TECH2-0304", 0L), uid)

    @Before
    fun bindToThisTestsApplication() {
        ConfManager.resetInstance()
        listOf(CommandManager::class.java, BleLinkPeripheral::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun closeTheLink() {
        LocalLinkCoordinator.requestClose(app)
        ConfManager.resetInstance()
    }

    /** The box is on a Wi-Fi LAN at 192.168.1.20. */
    private fun onLan() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        val address = ReflectionHelpers.callConstructor(LinkAddress::class.java, ClassParameter.from(String::class.java, "192.168.1.20/24"))
        val lp = LinkProperties()
        ReflectionHelpers.callInstanceMethod<Any>(lp, "addLinkAddress", ClassParameter.from(LinkAddress::class.java, address))
        shadowOf(cm).setLinkProperties(network, lp)
    }

    private fun <T : Any> await(check: () -> T?): T {
        repeat(300) {
            check()?.let { return it }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return check() ?: error("condition not reached")
    }

    private fun open(forceHotspot: Boolean = false): LocalLinkCoordinator.LinkOffer {
        val offers = LinkedBlockingQueue<LocalLinkCoordinator.LinkOffer>()
        LocalLinkCoordinator.requestOpen(app, "tech", "account", forceHotspot) { offers.add(it) }
        return await { offers.poll() }
    }

    private fun call(method: String, path: String, token: String? = null, body: String? = null): Triple<Int, String, String?> {
        val request = Request.Builder().url("http://localhost:${LocalApiServer.DEFAULT_PORT}/api/v1$path")
            .method(method, (body ?: "{}".takeIf { method != "GET" })?.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("Authorization", "Bearer $it") }
        // Sent from another thread while this one keeps the main looper turning, as the running program does.
        val reply = LinkedBlockingQueue<Result<Triple<Int, String, String?>>>()
        thread { reply.add(runCatching { client.newCall(request.build()).execute().use { Triple(it.code, it.body!!.string(), it.header("X-Filename")) } }) }
        return await { reply.poll() }.getOrThrow()
    }

    /** Signs "tech" in on the stand-in's sign-in service and returns the account token. */
    private fun StandIn.accountToken(): String {
        File(folder, "accounts.json").writeText(
            """[{"id":1,"username":"tech","password":"pw","employee":{"typeStatus":"EMPLOYED","groupService":{"serial":"INSTALL"}}}]""")
        AdminAuthManager.BACKEND_BASE = "http://$host"
        return (runBlocking { AdminAuthManager.authenticate("tech", "pw") } as AdminAuthManager.Outcome.Granted).token
    }

    private fun result(token: String, id: String): String =
        await { JSONObject(call("GET", "/command/$id", token).second).optString("result").takeIf { it != "null" && it.isNotEmpty() } }

    @Test
    fun coordinatorOffersTheLanOrTheMainScreensHotspotWithASingleUseTicketAndClosesWhenIdle() {
        onLan()
        val offer = open()
        assertEquals(Triple(true, "192.168.1.20", LocalApiServer.DEFAULT_PORT), Triple(offer.ok, offer.host, offer.port))
        assertEquals(offer.ticket, offer.toJson().getString("ticket"))
        assertEquals(LocalLinkCoordinator.Approved("tech", "account"), LocalLinkCoordinator.redeemTicket(offer.ticket!!))
        assertNull(LocalLinkCoordinator.redeemTicket(offer.ticket!!))

        // Forced hotspot: the main screen attached itself and raises it (no Wi-Fi radio here answers).
        Robolectric.buildActivity(MainActivity::class.java).setup()
        LocalLinkCoordinator.requestOpen(app, "tech", "account", true) { }
        assertNotNull(LocalLinkCoordinator::class.java.getDeclaredField("hotspot").apply { isAccessible = true }.get(LocalLinkCoordinator))

        // Idle for longer than IDLE_CLOSE_MS: the next idle check closes the API.
        LocalLinkCoordinator::class.java.getDeclaredField("lastActivityMs").apply { isAccessible = true }.setLong(LocalLinkCoordinator, 0L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(runCatching { call("GET", "/status") }.exceptionOrNull() is IOException)
    }

    @Test
    fun everyRouteAnswersAsTheRouteTableSays() {
        onLan()
        StandIn().use { server ->
            val offer = open()

            // Auth: unauthorised, bad, refused, then ticket, account token and badge.
            assertEquals(401, call("GET", "/status").first)
            assertEquals(400, call("POST", "/auth", body = "not json").first)
            assertEquals(400 to "missing_credential", call("POST", "/auth").let { it.first to JSONObject(it.second).getString("error") })
            assertEquals(403, call("POST", "/auth", body = """{"ticket":"nope"}""").first)
            val token = JSONObject(call("POST", "/auth", body = """{"ticket":"${offer.ticket}"}""").second).getString("token")
            val jwt = server.accountToken()
            assertEquals("account", JSONObject(call("POST", "/auth", body = """{"token":"$jwt"}""").second).getString("via"))
            val b64 = Base64.getEncoder()
            val badge = call("POST", "/auth", body = """{"uid":"${b64.encodeToString(uid)}","blob":"${b64.encodeToString(sealed)}"}""")
            assertEquals("badge:TECH2-0304", JSONObject(badge.second).getString("via"))

            // Status, config, tasks.
            assertTrue(JSONObject(call("GET", "/status", token).second).has("tiles"))
            val config = JSONObject(call("GET", "/config", token).second)
            assertTrue(config.getJSONObject("schema").length() > 0 && config.getJSONObject("values").has("jpeg_quality"))
            assertEquals(400, call("PUT", "/config", token, """{"key":"jpeg_quality","value":"500"}""").first)
            val put = call("PUT", "/config", token, """{"key":"jpeg_quality","value":"66"}""")
            assertEquals(202, put.first)
            assertEquals("SUCCESS", result(token, JSONObject(put.second).getString("commandId")))
            assertEquals("66", ConfManager.getInstance(app).get("jpeg_quality"))
            assertTrue(JSONObject(call("GET", "/tasks", token).second).has("crontab"))

            // Commands: run one and read its result; unknown command and id.
            val posted = call("POST", "/command", token, """{"command":"reset depth"}""")
            assertEquals(202, posted.first)
            val id = JSONObject(posted.second).getString("id")
            assertEquals("SUCCESS", result(token, id))
            assertTrue(call("GET", "/commands", token).second.contains(id))
            assertEquals(400, call("POST", "/command", token, """{"command":""}""").first)
            assertEquals(404, call("GET", "/command/nope", token).first)

            // Framing, motion, photos.
            val framing = call("POST", "/framing/start", token).first
            assertTrue(framing == 200 || framing == 503)
            assertEquals(204, call("GET", "/framing/frame", token).first)
            assertEquals(200, call("POST", "/framing/stop", token).first)
            assertTrue(JSONObject(call("POST", "/framing/capture", token).second).has("id"))
            assertEquals(200, call("GET", "/motion/status", token).first)
            assertEquals(204, call("GET", "/motion/frame", token).first)
            assertTrue(JSONObject(call("GET", "/photos", token).second).has("keep"))
            assertEquals(404, call("GET", "/photos/last?folder=keep", token).first)
            assertEquals(409, call("POST", "/photos/delete", token, """{"folder":"keep","box":"T-0001"}""").first)
            assertEquals(400, call("POST", "/photos/delete", token, """{"folder":"elsewhere","box":"T-0001"}""").first)

            // Files, unknown route, session close.
            for (kind in listOf("log", "conf", "stats", "tasks")) assertNotNull(kind, call("GET", "/files/$kind", token).third)
            assertEquals(404, call("GET", "/files/secrets", token).first)
            assertEquals(404, call("GET", "/nothing", token).first)
            assertEquals(200, call("POST", "/session/close", token).first)
            await { runCatching { call("GET", "/status", token) }.exceptionOrNull() as? IOException }
        }
    }

    @Test
    fun bleLinkStartedByTheServiceReassemblesABadgeAndOffersTheLink() {
        onLan()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        adapter.enable()
        val service = Robolectric.buildService(TallevoService::class.java).create()
        val peripheral = BleLinkPeripheral.getInstance(app)
        val gatt = BleLinkPeripheral::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(peripheral) as BluetoothGattServer
        val auth = gatt.getService(BleLinkPeripheral.SERVICE_UUID).getCharacteristic(BleLinkPeripheral.AUTH_UUID)
        val link = gatt.getService(BleLinkPeripheral.SERVICE_UUID).getCharacteristic(BleLinkPeripheral.LINK_UUID)
        val shadowGatt = shadowOf(gatt)

        fun read(address: String): JSONObject {
            shadowOf(Looper.getMainLooper()).idle()
            shadowGatt.gattServerCallback.onCharacteristicReadRequest(adapter.getRemoteDevice(address), 3, 0, link)
            return JSONObject(String(shadowGatt.responses.last()))
        }

        fun present(address: String, message: ByteArray): JSONObject {
            val device = adapter.getRemoteDevice(address)
            val half = message.size / 2
            shadowGatt.notifyOnCharacteristicWriteRequest(device, 1, auth, false, true, 0, byteArrayOf(3, 0, 2) + message.copyOfRange(0, half))
            shadowGatt.notifyOnCharacteristicWriteRequest(device, 2, auth, false, true, 0, byteArrayOf(3, 1, 2) + message.copyOfRange(half, message.size))
            return read(address)
        }

        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)

        val offer = present("00:11:22:33:44:55", byteArrayOf(0, 2, uid.size.toByte()) + uid + sealed)
        assertEquals(true to "192.168.1.20", offer.getBoolean("ok") to offer.getString("host"))
        assertNotNull(LocalLinkCoordinator.redeemTicket(offer.getString("ticket")))
        // A badge sealed for another tag is refused with its reason.
        val otherTag = byteArrayOf(9, 9, 9, 9)
        assertEquals("not_authenticated", present("00:11:22:33:44:66", byteArrayOf(0, 2, 4) + otherTag + sealed).getString("reason"))
        assertTrue(MasterLogger.liveLogFile(app).readText().contains("badge_not_authentic"))
        // An account token is checked by the sign-in service.
        StandIn().use { server ->
            val jwt = server.accountToken()
            present("00:11:22:33:44:77", byteArrayOf(0, 1) + jwt.toByteArray())
            val account = await { read("00:11:22:33:44:77").takeIf { it.optBoolean("ok") } }
            assertNotNull(LocalLinkCoordinator.redeemTicket(account.getString("ticket")))
        }

        service.destroy()
        assertNull(BleLinkPeripheral::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(peripheral))
    }

    @Test
    fun linkCheckServiceHoldsTheForegroundWhileTheCheckRuns() {
        val checking = CountDownLatch(1)
        val check = thread { runBlocking { LinkCheckService.holding(app) { checking.await(30, TimeUnit.SECONDS) } } }
        val intent = await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == LinkCheckService::class.java.name } }
        val controller = Robolectric.buildService(LinkCheckService::class.java, intent).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        checking.countDown()
        check.join(30_000)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
