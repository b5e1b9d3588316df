package com.tallevo.android.util

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * ForfaitAssignmentManager — re-assigns a box's backend assignement to the
 * forfait (dataplan) of its SIM.
 *
 * Flow used by [assign]:
 * 1. Resolve the target forfait id: manual id, else manual phone number,
 *    else the SIM's msisdn. Phone numbers are compared on their last 9
 *    digits, first through a server-side filter on `/api/secure/sms`, then
 *    through a paged client-side sweep of `/api/secure/forfaits`.
 * 2. GET `/api/secure/devices?imei=<imei>` ⇒ backend `deviceId`.
 * 3. GET `/api/secure/assignements?device=<deviceId>`, take the first row
 *    ⇒ `assignementId` + current forfait id.
 * 4. If the current forfait id already equals the target ⇒ no-op.
 * 5. PUT `/api/secure/assignements/<assignementId>` with body
 *    `{ "forfait": "/api/secure/forfaits/<forfaitId>", "force": false }`.
 */
object ForfaitAssignmentManager {

    /** Backend base URL (settable: tests point it at the stand-in). */
    @Volatile internal var BACKEND_BASE = "https://api.example"
    private const val TAG = "forfait_assign"

    /**
     * Rows requested per page of the client-side forfait sweep.
     */
    private const val FORFAIT_PAGE_SIZE = 1000
    private const val MAX_FORFAIT_PAGES = 20

    private const val PREF_FILE = "tallevo_forfait"
    private const val KEY_ICCID = "iccid"
    private const val KEY_FORFAIT_ID = "forfaitId"

    /**
     * Built on first use, then shared by every request from this object.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val JSON_MEDIA = "application/json".toMediaType()

    /** Backend rejected the stored session (401) or forbids the call (403). */
    private class AuthException(val http: Int) : Exception("HTTP $http") {
        // Only 401 and 403 are ever thrown, so every other code here means 403.
        val userMessage: String = when (http) {
            401 -> "Backend session expired. Close admin mode and sign in again."
            else -> "This account may not change assignments on the backend."
        }
    }

    /** Outcome of one [assign] call — returned to the caller, never throws. */
    sealed class Outcome {
        /**
         * The box is assigned to [forfaitId]. [previousForfaitId] is null
         * when the assignement row had no forfait bound. [alreadyAssigned]
         * is true when the previous forfaitId already matched [forfaitId] —
         * the PUT is skipped but the manager still surfaces the same forfait
         * id so the caller's UI displays "already on this forfait".
         */
        data class Success(
            val deviceId: Int,
            val forfaitId: Int,
            val previousForfaitId: Int?,
            val alreadyAssigned: Boolean,
        ) : Outcome()

        /**
         * Lookup or PUT failed in a way a Toast can carry — surface the
         * [step] so a faulty diagnostic doesn't read just "failed".
         */
        data class Failure(val step: String, val message: String) : Outcome()

        /**
         * Automatic resolution found no forfait for the SIM [iccid]. The
         * admin must pick the correct forfait manually; the caller prompts
         * and retries with [assign]'s `manualForfaitId`.
         */
        data class NeedManualForfait(val iccid: String) : Outcome()
    }

    /**
     * Re-assign [imei]'s device assignement to the resolved forfait.
     *
     * Resolution ladder:
     * - [manualForfaitId] set (admin picked a forfait from the fleet browser)
     *   → use it, no lookup ;
     * - else [manualPhone] set (admin retyped the dataplan phone number)
     *   → phone-based lookup ;
     * - else → phone-based lookup on [msisdn] when known. When that misses,
     *   we surface [Outcome.NeedManualForfait] so the activity opens a
     *   picker dialog and retries with [manualForfaitId].
     */
    suspend fun assign(
        token: String,
        iccid: String,
        imei: String,
        msisdn: String? = null,
        manualForfaitId: Int? = null,
        manualPhone: String? = null,
    ): Outcome = withContext(Dispatchers.IO) {
        // AuthException is caught before the generic Exception. Swapping the two catches would
        // report auth refusals as "network".
        try {
            // 1. Ladder: manual forfait id (fleet browser) > manual phone
            //    (retype) > msisdn (auto).
            val forfaitId = when {
                manualForfaitId != null -> manualForfaitId
                // A manual phone that misses returns Failure, not NeedManualForfait. Only the
                // automatic msisdn path sends the caller to the picker.
                manualPhone != null ->
                    resolveForfaitByPhone(token, manualPhone)
                        ?: return@withContext Outcome.Failure(
                            "phone lookup", "No forfait matches phone number $manualPhone"
                        )
                else -> {
                    // A null msisdn, or one under 9 digits, skips straight to NeedManualForfait
                    // without any request.
                    val byPhone = if (msisdn != null) {
                        resolveForfaitByPhone(token, msisdn)
                    } else {
                        null
                    }
                    if (byPhone != null) {
                        byPhone
                    } else {
                        // Ladder reached the end without a hit — hand the
                        // ICCID back to the activity which will open the
                        // manual picker. The box stays untouched until the
                        // admin selects a forfait.
                        log(
                            "auto_resolution_miss",
                            mapOf("iccid" to iccid, "msisdn" to msisdn.toString()),
                        )
                        // Returned before any device lookup or PUT, so the backend is never
                        // contacted for a write.
                        return@withContext Outcome.NeedManualForfait(iccid)
                    }
                }
            }

            // 2. Backend device by IMEI, then its assignement row.
            val deviceId = resolveDeviceId(token, imei)
                ?: return@withContext Outcome.Failure(
                    "device lookup", "No backend device matches IMEI $imei"
                )
            val current = resolveAssignement(token, deviceId)
                ?: return@withContext Outcome.Failure(
                    "assignement lookup", "No assignement record for box T-$deviceId"
                )

            // 3. Idempotence + assign.
            if (current.currentForfaitId == forfaitId) {
                log(
                    "already_assigned",
                    mapOf("device" to deviceId.toString(), "forfait" to forfaitId.toString()),
                )
                // previousForfaitId equals forfaitId here because the two already matched.
                return@withContext Outcome.Success(
                    deviceId = deviceId,
                    forfaitId = forfaitId,
                    previousForfaitId = forfaitId,
                    alreadyAssigned = true,
                )
            }
            // PUT body's `forfait` field is the server-issued IRI string; we
            // pass the resolved integer id and let putForfait rebuild.
            val putFailure = putForfait(token, current.id, forfaitId)
            if (putFailure != null) {
                Outcome.Failure("assignment", putFailure)
            } else {
                log(
                    "assigned",
                    mapOf(
                        "device" to deviceId.toString(),
                        "forfait" to forfaitId.toString(),
                        "previous" to current.currentForfaitId.toString(),
                        "iccid" to iccid,
                    ),
                )
                // previousForfaitId is null when the row had no forfait bound.
                Outcome.Success(
                    deviceId = deviceId,
                    forfaitId = forfaitId,
                    previousForfaitId = current.currentForfaitId,
                    alreadyAssigned = false,
                )
            }
        } catch (auth: AuthException) {
            // A stale or under-privileged session gets its own message
            // instead of the generic "network" one.
            Outcome.Failure("authorisation", auth.userMessage)
        } catch (e: Exception) {
            // e.message.toString() logs the text "null" when there is no message.
            log("error", mapOf("error" to e.message.toString()))
            Outcome.Failure("network", e.message ?: "Unexpected error")
        }
    }

    /**
     * Phone comparison key: the last 9 digits, whatever prefix form the
     * number is written in. When the value doesn't yield 9 digits,
     * returns null so the caller skips the lookup.
     */
    private fun phoneKey(raw: String?): String? {
        val digits = raw?.filter { it.isDigit() } ?: return null
        // Keys on the last 9 digits so prefix forms compare equal: "06 12 34 56 78" and "+33 6 12
        // 34 56 78" both give "612345678". Fewer than 9 digits gives null, never a shorter key.
        return digits.takeLast(9).takeIf { digits.length >= 9 }
    }

    /**
     * Normalise a typed phone number to the `0033…` digit form used for the
     * server-side `phoneNumber` filter. Returns null when the typed value is
     * too short to carry a unique dataplan match.
     */
    private fun toDbPhoneFormat(raw: String): String? {
        val digits = raw.filter { it.isDigit() }
        if (digits.length < 9) return null
        return when {
            // Order matters: "0033" must be tested before "0", or "0033612345678" would become
            // "0033033612345678". "33612345678", "0612345678" and "612345678" all map to
            // "0033612345678".
            digits.startsWith("0033") -> digits
            digits.startsWith("33") -> "00$digits"
            digits.startsWith("0") -> "0033" + digits.drop(1)
            else -> "0033$digits"
        }
    }

    /**
     * Resolve the forfait id from a phone number. Tries a server-side
     * `forfaitTo.phoneNumber=` filter on the `sms` collection with the
     * normalised form first, then falls back to a client-side sweep of the
     * forfaits (at most [MAX_FORFAIT_PAGES] pages of [FORFAIT_PAGE_SIZE]
     * rows). The sweep only returns an id when exactly one forfait matches.
     */
    internal fun resolveForfaitByPhone(token: String, rawPhone: String): Int? {
        val key = phoneKey(rawPhone) ?: return null
        val dbForm = toDbPhoneFormat(rawPhone)
        // Server-side pre-filter: only the first row is checked.
        if (dbForm != null) {
            val server = getArray(token, "/api/secure/sms?page=1&limit=1&forfaitTo.phoneNumber=$dbForm")
            val to = server?.optJSONObject(0)?.optJSONObject("forfaitTo")
            // The server filter's first row is re-checked on the 9-digit key, against either
            // number, before its id is trusted.
            if (to != null && (phoneKey(to.optString("phoneNumber")) == key ||
                    phoneKey(to.optString("phoneNumberRoaming")) == key)) {
                val idNum = to.optInt("id")
                // optInt yields 0 when "id" is missing or not numeric, so only positive ids count
                // as a hit.
                if (idNum > 0) {
                    log("phone_resolved_via_sms", mapOf("forfait" to idNum.toString()))
                    return idNum
                }
            }
        }
        // Client-side sweep. Collect every match into a set — the resolver
        // picks the unique one or null when the key collides on two
        // dataplans.
        val matches = mutableSetOf<Int>()
        // At most 20 pages of 1000 rows, 20,000 forfaits in all. Rows past that are never
        // examined.
        for (page in 1..MAX_FORFAIT_PAGES) {
            val arr = getArray(token, "/api/secure/forfaits?page=$page&limit=$FORFAIT_PAGE_SIZE")
                ?: break
            for (i in 0 until arr.length()) {
                val fo = arr.optJSONObject(i) ?: continue
                if (phoneKey(fo.optString("phoneNumber")) != key &&
                    phoneKey(fo.optString("phoneNumberRoaming")) != key) continue
                val idNum = fo.optInt("id")
                if (idNum > 0) matches += idNum
            }
            // A short page is the last one. A final page of exactly 1000 rows costs one more
            // request that comes back empty.
            if (arr.length() < FORFAIT_PAGE_SIZE) break
        }
        log("phone_scan_done", mapOf("matches" to matches.size.toString()))
        // Null for no match and for two or more distinct ids. The set keeps one id seen on several
        // pages from counting as a collision.
        return matches.singleOrNull()
    }

    /**
     * Resolve the backend device id from the IMEI through the `imei` filter.
     * Null unless exactly one row comes back and its `imei` matches.
     */
    internal fun resolveDeviceId(token: String, imei: String): Int? {
        // limit=2, not 1, so a second device with the same IMEI shows up and the lookup returns
        // null instead of picking one.
        val arr = getArray(token, "/api/secure/devices?page=1&limit=2&imei=$imei")
            ?: return null
        // Anything but exactly one row is ambiguous.
        if (arr.length() != 1) return null
        val row = arr.optJSONObject(0) ?: return null
        // The filter's match is re-checked for exact equality on the returned row.
        if (row.optString("imei") != imei) return null
        val idNum = row.optInt("id")
        return if (idNum > 0) idNum else null
    }

    /**
     * Fields the box-move flow needs off its current assignement row.
     * `currentForfaitId` is null when `forfait` is missing or null (the box
     * exists but no dataplan bound yet).
     */
    private data class AssignementRow(val id: Int, val currentForfaitId: Int?)

    private fun resolveAssignement(token: String, deviceId: Int): AssignementRow? {
        // Only the first row is used, and it must belong to [deviceId].
        val arr = getArray(token, "/api/secure/assignements?page=1&limit=2&device=$deviceId&order%5Bid%5D=asc")
            ?: return null
        val row = arr.optJSONObject(0) ?: return null
        val rowDevice = row.optJSONObject("device")
        /**
         * A row whose device id differs from the one requested is rejected rather than reassigned.
         */
        if (rowDevice == null || rowDevice.optInt("id") != deviceId) return null
        val id = row.optInt("id")
        if (id <= 0) return null
        val rowForfait = row.optJSONObject("forfait")
        /**
         * Null when "forfait" is absent, JSON null, not an object, or carries no positive id. A
         * null never equals the target, so the PUT goes ahead.
         */
        val currentForfaitId = rowForfait?.let {
            val fid = it.optInt("id")
            if (fid > 0) fid else null
        }
        return AssignementRow(id, currentForfaitId)
    }

    /**
     * PUT `/api/secure/assignements/{id}` with the canonical assignment body.
     * Returns null on 2xx, an error message on anything else — body fields
     * the backend needs (`force: false`, `forfait: IRI`) all set explicitly.
     */
    private fun putForfait(token: String, assignementId: Int, forfaitId: Int): String? {
        val body = JSONObject()
            .put("forfait", "/api/secure/forfaits/$forfaitId")
            .put("force", false)
        val req = Request.Builder()
            .url("$BACKEND_BASE/api/secure/assignements/$assignementId")
            .put(body.toString().toRequestBody(JSON_MEDIA))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        // The body is read before the status checks so denied and failed responses can be logged.
        // use closes the response even when AuthException is thrown.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // A rejected session is surfaced so the caller reports an
            // authorisation failure.
            if (resp.code == 401 || resp.code == 403) {
                log("put_denied", mapOf("http" to resp.code.toString(), "body" to raw.take(300)))
                throw AuthException(resp.code)
            }
            if (resp.isSuccessful) return null
            // Prefer the backend's own error text when the body carries one.
            log("put_failed", mapOf("http" to resp.code.toString(), "body" to raw.take(300)))
            // Falls back to "HTTP <code>" when the body is not a JSON object or none of the known
            // fields is non-blank.
            return serverMessage(raw) ?: "HTTP ${resp.code}"
        }
    }

    /**
     * GET helper. Returns the parsed top-level JSON array on 2xx, null on
     * any other non-2xx or an unparsable body. Throws [AuthException] on
     * 401 / 403.
     */
    private fun getArray(token: String, path: String): JSONArray? {
        val req = Request.Builder()
            .url("$BACKEND_BASE$path")
            .get()
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(req).execute().use { resp ->
            // Surface auth refusals to the caller instead of returning null —
            // a null is indistinguishable from "no such box".
            if (resp.code == 401 || resp.code == 403) {
                // Only the path before '?' is logged, which keeps the IMEI and phone filters out
                // of the log.
                log("get_denied", mapOf("path" to path.substringBefore('?'), "http" to resp.code.toString()))
                throw AuthException(resp.code)
            }
            if (!resp.isSuccessful) {
                log("get_failed", mapOf("path" to path.substringBefore('?'), "http" to resp.code.toString()))
                return null
            }
            return try {
                // A missing body returns null from the function. A body that is not a top-level
                // array (a JSON object, say) throws inside JSONArray and becomes null.
                JSONArray(resp.body?.string() ?: return null)
            } catch (_: Exception) { null }
        }
    }

    /** Persist the (iccid, forfaitId) pair we just enforced. */
    fun recordAssignment(context: Context, iccid: String, forfaitId: Int) {
        // apply() writes in the background. A read right afterwards in the same process already
        // sees the new pair.
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_ICCID, iccid)
            .putInt(KEY_FORFAIT_ID, forfaitId)
            .apply()
    }

    /** Returns the forfaitId we last assigned for [currentIccid], or null
     * when none is recorded or the recorded ICCID doesn't match the
     * current one. */
    fun storedForfaitId(context: Context, currentIccid: String?): Int? {
        val p = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        val storedIccid = p.getString(KEY_ICCID, null) ?: return null
        // A null current ICCID never matches a stored one.
        if (currentIccid == null || storedIccid != currentIccid) return null
        // 0 is the default for a missing key and is treated as "none recorded", like any
        // non-positive id.
        val id = p.getInt(KEY_FORFAIT_ID, 0)
        return id.takeIf { it > 0 }
    }

    private fun serverMessage(body: String): String? = try {
        val o = JSONObject(body)
        // The first non-blank field wins, in the order listed. optString gives "" for absent keys,
        // which firstOrNull skips.
        sequenceOf("detail", "hydra:description", "message")
            .map { o.optString(it) }
            .firstOrNull { it.isNotBlank() }
    } catch (_: Exception) { null }

    private fun log(event: String, data: Map<String, String> = emptyMap()) {
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.NETWORK, TAG, event, data)
    }
}
