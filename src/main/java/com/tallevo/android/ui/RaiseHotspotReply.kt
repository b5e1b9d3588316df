package com.tallevo.android.ui

import com.tallevo.android.local.LinkHotspot
import com.tallevo.android.local.LocalLinkCoordinator

/**
 * Turns the hotspot result into a [LocalLinkCoordinator.LinkOffer] for [reply]:
 * the hotspot credentials on success, otherwise the error reason.
 */
fun MainActivity.raiseHotspotReply(
    reply: (LocalLinkCoordinator.LinkOffer) -> Unit,
): (LinkHotspot.Credentials?, String?) -> Unit = { creds, error ->
    if (creds == null) {
        // Null credentials always mean failure; a null error still gives the reason
        // "hotspot_failed".
        reply(
            LocalLinkCoordinator.LinkOffer(
                false,
                reason = error ?: "hotspot_failed",
            ),
        )
    } else {
        // Any error string is ignored when credentials are present.
        reply(
            LocalLinkCoordinator.LinkOffer(
                true,
                creds.ssid,
                creds.passphrase,
                creds.host,
            ),
        )
    }
}
