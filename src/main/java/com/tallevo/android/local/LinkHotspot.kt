package com.tallevo.android.local

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.tallevo.android.util.MasterLogger
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Cria a LAN local do Terminal LINK — um hotspot SÓ-LOCAL via
 * [android.net.wifi.WifiManager.startLocalOnlyHotspot].
 *
 * Toda falha é registrada no logger e devolvida ao chamador — nunca derruba o app.
 */
class LinkHotspot(private val context: Context) {

    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** SSID / senha / IP local da LAN criada. host nulo = IP não resolvido. */
    data class Credentials(val ssid: String, val passphrase: String, val host: String?)

    val isActive: Boolean get() = reservation != null

    /** Cria o AP local-only. onResult recebe (credenciais, erro ou null). */
    fun start(onResult: (Credentials?, String?) -> Unit) {
        if (reservation != null) {
            onResult(credentialsOf(reservation!!), null) // já em pé — devolve
            return
        }
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            wm.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                    reservation = res
                    // O IP que os clientes usam é resolvido depois de os
                    // endereços aparecerem nas interfaces (apInterfaceAddress).
                    resolveHost(0) { host ->
                        val c = credentialsOf(res)?.copy(host = host)
                        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY,
                            operation = "link_hotspot", message = "started",
                            metadata = mapOf("ssid" to (c?.ssid ?: "?"),
                                "host" to (host ?: "?")))
                        onResult(c, if (c == null) "no_credentials" else null)
                    }
                }
                override fun onStopped() {
                    reservation = null
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY,
                        operation = "link_hotspot", message = "stopped", metadata = emptyMap())
                }
                override fun onFailed(reason: Int) {
                    reservation = null
                    MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SECURITY,
                        operation = "link_hotspot", message = "failed",
                        metadata = mapOf("reason" to reason.toString()))
                    onResult(null, "hotspot_failed_$reason")
                }
            }, mainHandler)
        } catch (e: SecurityException) {
            // Operação não permitida: registra e devolve o erro.
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SECURITY,
                operation = "link_hotspot", message = "security_exception",
                metadata = mapOf("detail" to (e.message ?: "")))
            onResult(null, "hotspot_not_permitted")
        } catch (e: Exception) {
            onResult(null, "hotspot_error")
        }
    }

    fun stop() {
        try { reservation?.close() } catch (_: Exception) {}
        reservation = null
    }

    // ── internos ────────────────────────────────────────────────────────────

    private fun credentialsOf(res: WifiManager.LocalOnlyHotspotReservation): Credentials? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cfg = res.softApConfiguration
                val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    cfg.wifiSsid?.toString()?.trim('"') else cfg.ssid
                @Suppress("DEPRECATION")
                val pass = cfg.passphrase
                if (ssid.isNullOrBlank() || pass.isNullOrBlank()) null
                else Credentials(ssid, pass, null)
            } else {
                @Suppress("DEPRECATION")
                val cfg = res.wifiConfiguration ?: return null
                val pass = cfg.preSharedKey ?: return null
                Credentials(cfg.SSID.trim('"'), pass, null)
            }
        } catch (_: Exception) { null }
    }

    /** Gateway (IP deste aparelho na LAN do AP) = o primeiro IPv4 site-local
     *  das interfaces ativas. Nulo se ainda não subiu. */
    private fun apInterfaceAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            // Interfaces do AP (ap, swlan) primeiro, depois wlan, demais por último.
            .sortedBy { when { it.name.startsWith("ap") -> 0; it.name.startsWith("swlan") -> 0
                         it.name.startsWith("wlan") -> 1; else -> 2 } }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    } catch (_: Exception) { null }

    /** Os IPs podem ainda não estar nas interfaces logo após o callback —
     *  tenta até HOST_RETRIES vezes, a cada HOST_RETRY_MS, antes de desistir
     *  (host pode ficar nulo sem manchar a credencial). */
    private fun resolveHost(attempt: Int, done: (String?) -> Unit) {
        val ip = apInterfaceAddress()
        if (ip != null || attempt >= HOST_RETRIES) done(ip)
        else mainHandler.postDelayed({ resolveHost(attempt + 1, done) }, HOST_RETRY_MS)
    }

    companion object {
        private const val HOST_RETRIES = 10
        private const val HOST_RETRY_MS = 300L
    }
}
