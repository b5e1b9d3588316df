package com.tallevo.android.local

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.ui.raiseHotspotReply
import com.tallevo.android.util.MasterLogger
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Centre of the local link: once a technician's credential is verified (BleLinkPeripheral),
 * [requestOpen] makes the box reachable (the LAN it is on, or a local-only hotspot raised through
 * [MainActivity.raiseHotspotReply]), starts [LocalApiServer] and replies with a [LinkOffer] that
 * carries a single-use ticket for `POST /api/v1/auth`. [requestClose], or [IDLE_CLOSE_MS] without
 * API activity, closes everything.
 */
object LocalLinkCoordinator {
    private const val TAG = "LocalLinkCoordinator"
    const val TICKET_TTL_MS = 2 * 60 * 1000L
    const val IDLE_CLOSE_MS = 15 * 60 * 1000L
    private const val IDLE_CHECK_MS = 60 * 1000L

    /** What the phone gets back over BLE: where to reach the API and the ticket to open it with. */
    data class LinkOffer(
        val ok: Boolean,
        val ssid: String? = null,
        val passphrase: String? = null,
        val host: String? = null,
        val reason: String? = null,
        val port: Int? = null,
        val ticket: String? = null,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("ok", ok)
            ssid?.let { put("ssid", it) }
            passphrase?.let { put("passphrase", it) }
            host?.let { put("host", it) }
            port?.let { put("port", it) }
            ticket?.let { put("ticket", it) }
            reason?.let { put("reason", it) }
        }
    }

    /** A redeemed ticket: who was approved, and through which credential. */
    data class Approved(val username: String, val via: String)

    private class Ticket(val approved: Approved, val expiresAt: Long)

    private val tickets = ConcurrentHashMap<String, Ticket>()
    private val random = SecureRandom()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile private var server: LocalApiServer? = null
    @Volatile private var sessions: LocalSessionManager? = null
    @Volatile private var journal: LocalCommandJournal? = null
    @Volatile private var framing: FramingController? = null
    @Volatile private var hotspot: LinkHotspot? = null
    @Volatile private var lastActivityMs = 0L
    @Volatile private var mainActivity: WeakReference<MainActivity>? = null
    @Volatile private var appContext: Context? = null

    /** The main screen raises the hotspot (kiosk owner of the Wi-Fi UI); it attaches itself here. */
    fun attach(activity: MainActivity) {
        mainActivity = WeakReference(activity)
    }

    fun detach(activity: MainActivity) {
        if (mainActivity?.get() === activity) mainActivity = null
    }

    fun requestOpen(
        context: Context,
        username: String,
        via: String,
        forceHotspot: Boolean,
        reply: (LinkOffer) -> Unit,
    ) {
        val app = context.applicationContext
        val port = try {
            ensureServer(app)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SECURITY, TAG, "api_start_failed",
                mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            reply(LinkOffer(false, reason = "api_unavailable"))
            return
        }
        val ticket = mintTicket(Approved(username, via))
        noteApiActivity()
        val withAccess: (LinkOffer) -> Unit = { offer ->
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, TAG, "link_offer",
                mapOf("user" to username, "via" to via, "ok" to offer.ok.toString(), "reason" to (offer.reason ?: "")))
            reply(if (offer.ok) offer.copy(port = port, ticket = ticket) else offer)
        }
        val lanHost = if (forceHotspot) null else reachableHost(app)
        if (lanHost != null) {
            withAccess(LinkOffer(true, host = lanHost))
            return
        }
        val activity = mainActivity?.get()
        if (activity == null) {
            withAccess(LinkOffer(false, reason = "hotspot_unavailable"))
            return
        }
        val spot = hotspot ?: LinkHotspot(app).also { hotspot = it }
        mainHandler.post { spot.start(activity.raiseHotspotReply(withAccess)) }
    }

    /** Single use: a ticket is gone once redeemed, and refused after [TICKET_TTL_MS]. */
    fun redeemTicket(ticket: String): Approved? {
        val t = tickets.remove(ticket) ?: return null
        return if (System.currentTimeMillis() > t.expiresAt) null else t.approved
    }

    fun noteApiActivity() {
        lastActivityMs = System.currentTimeMillis()
    }

    fun requestClose(context: Context) {
        val s = server
        server = null
        try { s?.stop() } catch (_: Exception) { }
        try { framing?.stop() } catch (_: Exception) { }
        sessions?.closeAll()
        journal?.close()
        sessions = null
        journal = null
        framing = null
        tickets.clear()
        hotspot?.let { h -> mainHandler.post { h.stop() } }
        hotspot = null
        mainHandler.removeCallbacks(idleCheck)
        if (s != null) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, TAG, "link_closed",
                mapOf("package" to context.packageName))
        }
    }

    private fun mintTicket(approved: Approved): String {
        val now = System.currentTimeMillis()
        tickets.entries.removeIf { it.value.expiresAt < now }
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        val ticket = bytes.joinToString("") { "%02x".format(it) }
        tickets[ticket] = Ticket(approved, now + TICKET_TTL_MS)
        return ticket
    }

    @Synchronized
    private fun ensureServer(app: Context): Int {
        server?.let { return it.listeningPort }
        val s = LocalSessionManager()
        val j = LocalCommandJournal(app)
        val f = FramingController(app)
        val api = try {
            LocalApiServer(app, LocalApiServer.DEFAULT_PORT, s, j, f).also { it.start() }
        } catch (e: Exception) {
            j.close()
            throw e
        }
        appContext = app
        sessions = s
        journal = j
        framing = f
        server = api
        mainHandler.removeCallbacks(idleCheck)
        mainHandler.postDelayed(idleCheck, IDLE_CHECK_MS)
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, TAG, "api_started",
            mapOf("port" to api.listeningPort.toString()))
        return api.listeningPort
    }

    private val idleCheck: Runnable = object : Runnable {
        override fun run() {
            if (server == null) return
            if (System.currentTimeMillis() - lastActivityMs > IDLE_CLOSE_MS) {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, TAG, "link_idle_close", emptyMap())
                requestClose(appContext ?: return)
            } else {
                mainHandler.postDelayed(this, IDLE_CHECK_MS)
            }
        }
    }

    /** The box's address on a Wi-Fi or Ethernet LAN it already is on, or null. */
    private fun reachableHost(context: Context): String? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val caps = network?.let { cm.getNetworkCapabilities(it) }
        if (caps == null || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) null
        else cm.getLinkProperties(network)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    } catch (_: Exception) { null }
}
