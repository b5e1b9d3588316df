package com.tallevo.android.util

import android.util.Base64
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * AdminAuthManager — online authentication + authorisation for the hidden admin panel.
 *
 * Validates a backend login, then enforces TWO layers on the user's employee record:
 *
 *   1. Group allow-list  — employee.groupService.serial must be one of ALLOWED_GROUPS
 *      (INSTALL / MANUFACTURING / PRODUCTION / HARDWARE / FIRMWARE / SYSADMIN).
 *   2. Active employment — employee.typeStatus must be EMPLOYED (ACTIVE_EMPLOYMENT).
 *
 * The employee record is read from /api/secure/users/{id}, with the user id taken
 * from the JWT payload.
 *
 * ─── OFFLINE BEHAVIOUR ───────────────────────────────────────────────────────
 * If the backend cannot be reached, this returns [Outcome.Unreachable]. Admin access
 * is never granted offline.
 *
 * Endpoints:
 *   POST {BACKEND_BASE}/api/secure/login       body {"username","password"}
 *   POST {BACKEND_BASE}/api/auth/verify        body {"code","verification_token"}
 *   GET  {BACKEND_BASE}/api/secure/users/{id}  Authorization: Bearer {token}
 */
object AdminAuthManager {

    private const val TAG = "admin_auth"

    /** Backend base URL used by every request (settable: tests point it at the stand-in). */
    @Volatile internal var BACKEND_BASE = "https://backend.vendor.example"

    // Employment status required for admin access.
    private const val ACTIVE_EMPLOYMENT = "EMPLOYED"

    // Employment groups allowed into the admin panel.
    private val ALLOWED_GROUPS = setOf("INSTALL", "MANUFACTURING", "PRODUCTION", "HARDWARE", "FIRMWARE", "SYSADMIN")

    private const val VERIFY_CALL_TIMEOUT_S = 8L
    private const val VERIFY_RETRY_DELAY_MS = 1_500L

    /** Result of authenticating + validating. */
    sealed class Outcome {
        /** Admin verified. */
        data class Granted(val username: String, val group: String, val token: String) : Outcome()
        /** Backend wants a one-time MFA code to finish login. */
        data class MfaRequired(val verificationToken: String) : Outcome()
        /** Authenticated but not authorised (bad credentials, not employed, group not allowed, refused token). */
        data class Denied(val reason: String) : Outcome()
        /** Could not reach the backend or read its reply (offline/5xx/malformed) — deny. */
        data class Unreachable(val detail: String) : Outcome()
    }

    // connect/read timeouts; [verifyClient] adds a per-call `callTimeout` on top
    // so the re-verify can't block forever offline.
    private val client by lazy {
        // This client has no callTimeout, so login and MFA calls are bounded only by the 15 s
        // connect and 30 s read timeouts.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // Same client with an overall call timeout, used by verifyToken.
    private val verifyClient by lazy {
        // newBuilder shares the connection pool and dispatcher with client. callTimeout bounds the
        // whole call, including connect, write and read, at VERIFY_CALL_TIMEOUT_S.
        client.newBuilder()
            .callTimeout(VERIFY_CALL_TIMEOUT_S, TimeUnit.SECONDS)
            .build()
    }

    private val JSON_MEDIA = "application/json".toMediaTypeOrNull()

    // ════════════════════════════════════════════════════════════════════════
    // PUBLIC API
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Authenticate with a backend username + password. Returns [Outcome.MfaRequired]
     * if the backend needs a one-time code, [Outcome.Granted] if the account is an
     * admin, [Outcome.Denied] if it isn't, or [Outcome.Unreachable] if offline.
     */
    suspend fun authenticate(username: String, password: String): Outcome =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
            val req = Request.Builder()
                .url("$BACKEND_BASE/api/secure/login")
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .header("Accept", "application/json")
                .build()
            try {
                client.newCall(req).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    when {
                        // 401/403 are checked before the 5xx and generic branches so bad
                        // credentials read as Denied, not Unreachable.
                        r.code == 401 || r.code == 403 -> Outcome.Denied("invalid_credentials")
                        // Server errors count as reachability failures rather than denials.
                        r.code >= 500 -> Outcome.Unreachable("http_${r.code}")
                        !r.isSuccessful -> Outcome.Denied("http_${r.code}")
                        else -> {
                            val root = try { JSONObject(text) }
                                       catch (e: Exception) { return@use Outcome.Unreachable("malformed_response") }
                            val mfa = root.optString("verification_token")
                            // A verification token takes precedence over any token in the same
                            // reply, so MFA must complete before a grant.
                            if (mfa.isNotBlank()) return@use Outcome.MfaRequired(mfa)
                            val token = root.optString("token")
                            // A 2xx with neither token is treated as an unreadable reply.
                            if (token.isBlank()) return@use Outcome.Unreachable("no_token_in_response")
                            evaluateToken(token)
                        }
                    }
                }
            } catch (e: IOException) {
                Outcome.Unreachable(e.javaClass.simpleName)
            }
        }

    /** Complete an MFA login with the one-time code + the verification token. */
    suspend fun verifyMfaCode(code: String, verificationToken: String): Outcome =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("code", code)
                .put("verification_token", verificationToken)
            val req = Request.Builder()
                .url("$BACKEND_BASE/api/auth/verify")
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .header("Accept", "application/json")
                .build()
            try {
                client.newCall(req).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    when {
                        // Only 401 maps to a bad code here. A 403 falls through to the generic
                        // Denied("http_403").
                        r.code == 401 -> Outcome.Denied("invalid_mfa_code")
                        r.code >= 500 -> Outcome.Unreachable("http_${r.code}")
                        !r.isSuccessful -> Outcome.Denied("http_${r.code}")
                        else -> {
                            val root = try { JSONObject(text) }
                                       catch (e: Exception) { return@use Outcome.Unreachable("malformed_response") }
                            val token = root.optString("token")
                            // A 2xx without a token after MFA is a denial.
                            if (token.isBlank()) Outcome.Denied("no_token_after_mfa")
                            else evaluateToken(token)
                        }
                    }
                }
            } catch (e: IOException) {
                Outcome.Unreachable(e.javaClass.simpleName)
            }
        }

    /**
     * Re-verify a held token online. Confirms via the backend that USER + ROLE still hold.
     *
     * A token whose payload can't be decoded or carries no positive `id` is denied
     * without a network call.
     *
     * BOUNDED OFFLINE GRACE: a single transient network failure must not end a
     * legitimately-authenticated admin's session, but the grace must terminate. So this
     * retries ONCE after [VERIFY_RETRY_DELAY_MS] on [Outcome.Unreachable] and returns the
     * second result as is. Server-reachable outcomes (denial, success) return immediately.
     */
    suspend fun verifyToken(token: String): Outcome = withContext(Dispatchers.IO) {
        val payload = decodeJwtPayload(token)
        // Rejected before any request. A payload with no positive id would make evaluateToken
        // return Unreachable, which the retry below treats as transient, so such tokens are kept
        // out of the grace path.
        if (payload == null || payload.optInt("id", 0) <= 0) {
            return@withContext Outcome.Denied("malformed_token")
        }
        val first = evaluateToken(token, verifyClient)
        // Only Unreachable earns a retry. Denied and Granted come from the server and are final.
        if (first !is Outcome.Unreachable) return@withContext first
        delay(VERIFY_RETRY_DELAY_MS)
        // The second result stands even if it is Unreachable again. The worst case is 8 s + 1.5 s
        // + 8 s = 17.5 s, because callTimeout caps each whole call.
        evaluateToken(token, verifyClient)
    }

    /**
     * Decide Granted / Denied / Unreachable from a held access [token]. Never throws
     * (so a malformed token surfaces as [Outcome.Unreachable], not a crash).
     *
     *   1. LOCAL `exp` check — no network.
     *   2. GET /api/secure/users/{id} with the token as Bearer →
     *      a 401/403 here means the token was refused ⇒ [Outcome.Denied].
     *   3. The employee record must show an ACTIVE employment (typeStatus == EMPLOYED)
     *      and a groupService in ALLOWED_GROUPS.
     *
     * NOT TAMPER-PROOF: the JWT payload is read without signature checking, purely for
     * `exp`, `username` and the `id` request parameter. A failure to server-confirm
     * (step 2) is [Outcome.Unreachable], NEVER [Outcome.Granted].
     */
    private fun evaluateToken(
        token: String,
        http: OkHttpClient = client,
    ): Outcome {
        val payload = decodeJwtPayload(token)
            ?: return Outcome.Unreachable("undecodable_token")

        // 1. Local expiry check.
        val exp = payload.optLong("exp", 0L)
        // exp is in seconds and is compared in milliseconds, so exp 1_700_000_000 becomes
        // 1_700_000_000_000 ms. A missing or zero exp skips this check, and the server lookup
        // decides instead.
        if (exp > 0L && exp * 1000L <= System.currentTimeMillis()) {
            return Outcome.Denied("token_expired")
        }

        // Taken from the unsigned payload and only used to label Granted. It plays no part in the
        // decision.
        val username = payload.optString("username").ifBlank { "unknown" }

        // The user id addresses the employee record lookup.
        val userId = payload.optInt("id", 0)
        // Reached on the login and MFA paths, where verifyToken's id guard has not run.
        if (userId <= 0) return Outcome.Unreachable("no_user_id_in_token")

        // 2. Read the employee record via an authenticated `/users/{id}` GET.
        //    A 401/403 means the token was refused ⇒ Denied (fail closed).
        when (val lookup = fetchUser(http, token, userId)) {
            is UserLookup.Refused -> return Outcome.Denied("token_refused_http_${lookup.code}")
            is UserLookup.Failed -> return Outcome.Unreachable(lookup.detail)
            is UserLookup.Found -> {
                // A user record with no employee object is a server-confirmed denial, not
                // Unreachable.
                val employee = lookup.user.optJSONObject("employee")
                    ?: return Outcome.Denied("not_an_employee")
                // Employment must be ACTIVE.
                if (employee.optString("typeStatus") != ACTIVE_EMPLOYMENT) {
                    return Outcome.Denied("not_employed")
                }
                // Whichever group the employment claims must sit in the allow-list.
                val group = employee.optJSONObject("groupService")
                    ?.optString("serial").orEmpty()
                // A missing group becomes "", which is never in ALLOWED_GROUPS, so it is denied
                // and reported as "none".
                if (group in ALLOWED_GROUPS) return Outcome.Granted(username, group, token)
                return Outcome.Denied("group_not_allowed:${group.ifBlank { "none" }}")
            }
        }
    }

    /** Outcome of looking up the employee record. */
    private sealed class UserLookup {
        data class Found(val user: JSONObject) : UserLookup()
        /** HTTP 401/403 — the JWT was rejected. */
        data class Refused(val code: Int) : UserLookup()
        /** Transport error, other HTTP error or empty body — can't tell. */
        data class Failed(val detail: String) : UserLookup()
    }

    /**
     * Authenticated GET of `/api/secure/users/{id}` → the employee record.
     * 401/403 ⇒ [UserLookup.Refused]; 2xx with a body ⇒ [UserLookup.Found];
     * anything else / transport ⇒ [UserLookup.Failed].
     */
    private fun fetchUser(
        http: OkHttpClient,
        token: String,
        userId: Int,
    ): UserLookup {
        val req = Request.Builder()
            .url("$BACKEND_BASE/api/secure/users/$userId")
            .get()
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        return try {
            // Parsing happens inside use, so the response is closed even when JSONObject throws.
            http.newCall(req).execute().use { r ->
                when {
                    r.code == 401 || r.code == 403 -> UserLookup.Refused(r.code)
                    !r.isSuccessful -> UserLookup.Failed("user_lookup_http_${r.code}")
                    else -> r.body?.string()?.let { UserLookup.Found(JSONObject(it)) }
                        ?: UserLookup.Failed("user_lookup_empty")
                }
            }
        } catch (e: Exception) {
            // Catches Exception rather than only IOException, so a JSONException from a malformed
            // 2xx body becomes Failed. This is what lets evaluateToken keep its never-throws rule.
            UserLookup.Failed("user_lookup_${e.javaClass.simpleName}")
        }
    }

    /**
     * Decode the JWT PAYLOAD (middle base64url segment) of an already-issued access
     * token. Used ONLY for the pre-network local `exp` check, the `username` and the
     * `id` request parameter. Returns null if it can't be decoded.
     */
    private fun decodeJwtPayload(token: String): JSONObject? = try {
        val parts = token.split('.')
        val segment = parts.getOrNull(1)
        // Returns null for a token with no '.' or an empty middle segment.
        if (segment.isNullOrBlank()) null
        else {
            // JWT segments are base64url ('-' and '_') and carry no '=' padding.
            val bytes = Base64.decode(segment, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            JSONObject(String(bytes, Charsets.UTF_8))
        }
    } catch (e: Exception) {
        null
    }

}
