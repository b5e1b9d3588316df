/*
 * Serves the box's local JSON-over-HTTP API on NanoHTTPD. serve wraps every request, route matches
 * the path and method to one handler, and each handler turns repositories, the command journal or
 * the framing controller into a JSON or binary reply. POST to the auth path is the only route
 * reached without a token; every other request must first pass sessions.validate, and a passing
 * request is noted as link activity. Config edits and captures are not applied here but submitted
 * to the shared journal, whose entries clients read back by id. Framing capture pauses the
 * controller, polls its journal entry and resumes in a finally block, and session close defers
 * link teardown until its reply is closed.
 */
package com.tallevo.android.local

import android.content.Context
import android.util.Base64

import com.tallevo.android.motion.MotionApi
import com.tallevo.android.motion.MotionArchive
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.stats.Bx5StatsBuilder
import com.tallevo.android.stats.Bx5UiSnapshot
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.ConfDocument
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigValidator
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.DeviceHardwareInfo
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.VersionManager

import fi.iki.elonen.NanoHTTPD

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

/**
 * The box's local network API — a JSON-over-HTTP surface (NanoHTTPD).
 *
 * Route map (all JSON, bearer-token except /auth; errors: 400 bad request,
 * 401 unauthorised, 404 unknown route/file, 409 wrong box):
 *
 *  POST /api/v1/auth            {ticket} | {token} | {uid,blob} -> {token,..}
 *  GET  /api/v1/motion/...      motion API; /motion/frame is the newest motion PNG
 *  GET  /api/v1/status          BX5 tiles, mode, survey time, identity
 *  GET  /api/v1/config          {schema, values} from the conf backend
 *  PUT  /api/v1/config          {key,value} -> validated & queued as a command
 *  GET  /api/v1/tasks           task list + crontab
 *  POST /api/v1/command         {command} -> {id}
 *  GET  /api/v1/command/{id}    {result, completedTs}
 *  GET  /api/v1/commands        command journal
 *  POST /api/v1/framing/start   -> {active}
 *  GET  /api/v1/framing/frame   JPEG frame + X-Frame-Seq/X-Pitch/X-Roll/X-Rotation
 *  POST /api/v1/framing/capture capture pending, blocking (<= 45 s), result
 *  POST /api/v1/framing/stop    end framing
 *  GET  /api/v1/photos/last     newest jpg bytes (?folder=pending|keep)
 *  GET  /api/v1/photos          {pending:{count,bytes,newest,oldest},keep:..}
 *  POST /api/v1/photos/delete   {folder,box} -> deletes the CURRENT listing of
 *                               pending|keep (capped), never anything
 *                               by name; wrong box -> 409 leaves files alone
 *  GET  /api/v1/files/log       live.log tail (?tail=bytes, default 512 KiB)
 *  GET  /api/v1/files/conf      full conf JSON
 *  GET  /api/v1/files/stats     full Bx5Stats JSON
 *  GET  /api/v1/files/tasks     crontab text
 *  POST /api/v1/session/close   ends the link
 */
class LocalApiServer(
    private val context: Context,
    port: Int,
    private val sessions: LocalSessionManager,
    private val journal: LocalCommandJournal,
    private val framing: FramingController,
) : NanoHTTPD(port) {

    /**
     * Limits shared by the handlers: the capture wait cap, the log tail sizes in bytes, the
     * per-call delete cap and the folder names clients may use.
     */
    companion object {
        /** Default API port. */
        const val DEFAULT_PORT = 8888
        private const val BASE = "/api/v1"
        /**
         * Upper bound on how long framing capture blocks a request thread; at 250 ms per poll that
         * is about 180 sleeps before the 202 fallback.
         */
        private const val CAPTURE_TIMEOUT_MS = 45_000L
        /**
         * Log tail used when the tail parameter is missing or not an integer: 512 * 1024 = 524288
         * bytes.
         */
        private const val DEFAULT_LOG_TAIL = 512 * 1024
        /**
         * Per-call delete cap; a folder listing of 1000 photos takes three calls, deleting 400,
         * 400 and then 200.
         */
        private const val MAX_DELETE_BATCH = 400
        /**
         * Ceiling for a requested log tail, 4 MiB; the 4 KiB floor is applied in handleFile.
         */
        private const val MAX_LOG_TAIL = 4 * 1024 * 1024
        /**
         * Drives both the photos summary and the folder check in handlePhotoDelete, so a new entry
         * appears in both; mapOf keeps insertion order, so pending is summarised before keep.
         */
        private val FOLDERS = mapOf(
            "pending" to ImageRepository.Companion.StorageType.PENDING,
            "keep" to ImageRepository.Companion.StorageType.KEEP,
        )
    }

    /**
     * Entry point for every request: the session passes through JsonHttpBody.consume before
     * routing, and any exception thrown while routing becomes a JSON error instead of escaping
     * into NanoHTTPD.
     */
    override fun serve(session: IHTTPSession): Response = try {
        route(JsonHttpBody.consume(session))
    } catch (e: IllegalArgumentException) {
        jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", e.message ?: "invalid_request")).also {
            it.closeConnection(true)
        }
    } catch (e: Exception) {
        // Any other exception is logged under security with the URI, and the client only gets the
        // generic internal_error body, so the exception text stays in the log.
        MasterLogger.log(
            MasterLogger.Level.ERROR, MasterLogger.Component.SECURITY, "local_api",
            "request_failed", mapOf("uri" to session.uri, "error" to (e.message ?: "unknown")),
        )
        jsonResponse(Response.Status.INTERNAL_ERROR, JSONObject().put("error", "internal_error"))
    }

    private fun route(http: IHTTPSession): Response {
        // Only one trailing slash is dropped, so /api/v1/status/ and /api/v1/status reach the same
        // branch, while a path ending in two slashes keeps one.
        val path = http.uri.removeSuffix("/")

        // The credential handshake itself carries no token.
        if (path == "$BASE/auth" && http.method == Method.POST) return handleAuth(http)

        // Everything below requires a live session.
        val token = http.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        // NanoHTTPD stores header names in lowercase, hence the authorization key; the Bearer
        // prefix is stripped and the token trimmed, and a missing header gives a null token.
        // Whenever validate returns no session the request stops here with 401.
        val session = sessions.validate(token) ?: return jsonResponse(
            Response.Status.UNAUTHORIZED, JSONObject().put("error", "unauthorized"),
        )
        // Only requests that passed validation count as link activity; refused requests and auth
        // calls do not.
        LocalLinkCoordinator.noteApiActivity()

        // Motion detection has its own surface; routes it does not handle
        // fall through to the table below.
        if (path.startsWith("$BASE/motion/")) {
            // MotionApi gets the first chance at motion paths; a null answer means it declined,
            // and routing continues into the table, which is how /motion/frame can still reach
            // handleMotionFrame.
            MotionApi.handle(context, http)?.let { return it }
        }

        // Branches are tried in order and each needs both the exact path and the method; a known
        // path with the wrong method also falls through to the 404 at the end.
        return when {
            path == "$BASE/motion/frame" && http.method == Method.GET -> handleMotionFrame()

            path == "$BASE/status" && http.method == Method.GET -> handleStatus()

            path == "$BASE/config" && http.method == Method.GET -> handleConfigGet()
            // The session is passed on so the queued config command records who asked for it.
            path == "$BASE/config" && http.method == Method.PUT -> handleConfigPut(http, session)

            path == "$BASE/tasks" && http.method == Method.GET -> handleTasks()

            path == "$BASE/command" && http.method == Method.POST -> handleCommand(http, session)
            path == "$BASE/commands" && http.method == Method.GET ->
                jsonResponse(Response.Status.OK, JSONObject().put("commands", journal.toJson()))
            // The trailing slash in the prefix keeps /commands out of this branch; the id is the
            // last segment, so /command/a/b looks up b.
            path.startsWith("$BASE/command/") && http.method == Method.GET ->
                handleCommandGet(path.substringAfterLast('/'))

            path == "$BASE/framing/start" && http.method == Method.POST -> handleFramingStart()
            path == "$BASE/framing/stop" && http.method == Method.POST -> handleFramingStop()
            path == "$BASE/framing/frame" && http.method == Method.GET -> handleFramingFrame()
            // This branch blocks its request thread for up to CAPTURE_TIMEOUT_MS while the capture
            // runs.
            path == "$BASE/framing/capture" && http.method == Method.POST -> handleFramingCapture(session)

            path == "$BASE/photos/last" && http.method == Method.GET -> handleLastPhoto(http)
            path == "$BASE/photos" && http.method == Method.GET -> handlePhotos()
            path == "$BASE/photos/delete" && http.method == Method.POST -> handlePhotoDelete(http, session)

            // Any GET under /files/ lands here; the last segment picks the file, and an unknown
            // kind is answered 404 by handleFile itself.
            path.startsWith("$BASE/files/") && http.method == Method.GET ->
                handleFile(path.substringAfterLast('/'), http)

            path == "$BASE/session/close" && http.method == Method.POST -> {
                // Every session is closed, not only the caller's, before the reply is built.
                sessions.closeAll()
                // The link closes once this reply is sent: stopping the server first drops the reply.
                val closed = JSONObject().put("closed", true).toString().toByteArray()
                // The anonymous Response overrides close: super.close runs first and only then is
                // the link close requested. The body length comes from the byte array, so the
                // reply is sent with a fixed length.
                object : Response(Response.Status.OK, "application/json", closed.inputStream(), closed.size.toLong()) {
                    override fun close() = super.close().also { LocalLinkCoordinator.requestClose(context) }
                }
            }
            else -> jsonResponse(Response.Status.NOT_FOUND, JSONObject().put("error", "not_found"))
        }
    }

    // -- auth ---------------------------------------------------------------

    private fun handleAuth(http: IHTTPSession): Response {
        // readJsonBody turns any read or parse failure into null, so a missing or non-JSON body is
        // answered 400 here.
        val body = readJsonBody(http)
            ?: return jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "bad_request"))
        // Blank fields count as absent: optString gives an empty string for a missing key, and
        // takeIf here, or decodeBase64 below, turns that into null.
        val ticket = body.optString("ticket").takeIf { it.isNotBlank() }
        val account = body.optString("token").takeIf { it.isNotBlank() }
        // uid and blob are expected as Base64 without line wrapping; a malformed value becomes
        // null, so the badge branch is skipped instead of failing.
        val uid = decodeBase64(body.optString("uid"))
        val blob = decodeBase64(body.optString("blob"))

        // Credentials are tried in a fixed priority, ticket, then account token, then the badge
        // pair, and a body carrying several only ever uses the first one present. Each branch
        // yields an opened session or returns a refusal directly.
        val selSession = when {
            ticket != null -> {
                // redeemTicket yields null for a ticket it will not take, refused as
                // unknown_used_or_expired; an approved ticket opens a session under its approved
                // username and via.
                val approved = LocalLinkCoordinator.redeemTicket(ticket)
                    ?: return authRefused(Response.Status.FORBIDDEN, "ticket_rejected", "unknown_used_or_expired")
                sessions.open(approved.username, approved.via)
            }
            account != null -> {
                // Account tokens are verified by the admin-auth service.
                val outcome = runBlocking { AdminAuthManager.verifyToken(account) }
                // Only Granted opens a session, with via set to account; Denied and MfaRequired
                // answer 403, while Unreachable answers 503, so a client can tell a refusal from a
                // service it could not reach.
                when (outcome) {
                    is AdminAuthManager.Outcome.Granted -> sessions.open(outcome.username, "account")
                    is AdminAuthManager.Outcome.Denied -> return authRefused(
                        Response.Status.FORBIDDEN, "account_refused", outcome.reason,
                    )
                    is AdminAuthManager.Outcome.MfaRequired ->
                        return authRefused(Response.Status.FORBIDDEN, "account_refused", "mfa_required")
                    is AdminAuthManager.Outcome.Unreachable ->
                        return authRefused(
                            Response.Status.SERVICE_UNAVAILABLE, "account_unverifiable", outcome.detail,
                        )
                }
            }
            // Both uid and blob must decode; a body with only one of them falls through to
            // missing_credential.
            uid != null && blob != null -> {
                // openWithBadge returns a session and a reason; a null session is refused with
                // that reason, or with unknown when no reason is given.
                val (opened, reason) = sessions.openWithBadge(blob, uid)
                opened ?: return authRefused(Response.Status.FORBIDDEN, "badge_rejected", reason ?: "unknown")
            }
            else -> return jsonResponse(
                Response.Status.BAD_REQUEST, JSONObject().put("error", "missing_credential"),
            )
        }
        // Accepted logins are logged here at INFO; every refusal is logged by authRefused instead.
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, "local_api", "auth_accepted",
            mapOf("user" to selSession.username, "via" to selSession.via),
        )
        // The reply carries the new token, a fixed ttlMs of 900000, which is 15 minutes, and the
        // box identity.
        return jsonResponse(
            Response.Status.OK,
            JSONObject()
                .put("token", selSession.token)
                .put("username", selSession.username)
                .put("via", selSession.via)
                .put("ttlMs", 900_000L)
                .put("box", boxIdentity()),
        )
    }

    /**
     * Every refusal in handleAuth goes through here, so the same error and reason pair is logged
     * at WARN under security and returned to the client.
     */
    private fun authRefused(status: Response.Status, error: String, reason: String): Response {
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.SECURITY, "local_api", "auth_rejected",
            mapOf("error" to error, "reason" to reason),
        )
        return jsonResponse(status, JSONObject().put("error", error).put("reason", reason))
    }

    /**
     * Each identity field falls back to JSON null instead of failing: the version and IMEI lookups
     * are wrapped in try, and a blank firmware string counts as absent. Both the auth reply and
     * the status reply embed this object.
     */
    private fun boxIdentity(): JSONObject {
        val app = try {
            VersionManager.getInstance().loadVersionInfo(context)?.app
        } catch (e: Exception) { null }
        return JSONObject()
            .put("tNumber", NfcManager.getStoredTNumber(context) ?: JSONObject.NULL)
            .put("imei", try { DeviceHardwareInfo.getImei(context) } catch (e: Exception) { JSONObject.NULL })
            .put("appVersion", app ?: JSONObject.NULL)
            .put(
                "pwbeFirmware",
                NfcManager.getStoredPwBeFirmware(context).takeIf { it.isNotBlank() } ?: JSONObject.NULL,
            )
    }

    // -- status / config / tasks --------------------------------------------

    private fun handleStatus(): Response {
        // One snapshot is built per request, and every tile and field in the reply is read from
        // that same snapshot.
        val state = Bx5UiSnapshot.build(context)
        val tiles = JSONObject()
            .put("power", tileJson(state.power))
            .put("environment", tileJson(state.environment))
            .put("core", tileJson(state.core))
            .put("network", tileJson(state.network))
            .put("captures", tileJson(state.captures))
            .put("events", tileJson(state.events))
        // Nullable snapshot fields are written as JSON null, so these keys are present in every
        // status reply.
        return jsonResponse(
            Response.Status.OK,
            JSONObject()
                .put("mode", state.mode)
                .put("boxState", state.boxState.name)
                .put("surveyTime", state.surveyTime ?: JSONObject.NULL)
                .put("pwbeSyncOk", state.pwbeSyncOk ?: JSONObject.NULL)
                .put("tiles", tiles)
                .put("identitySummary", state.identitySummary)
                .put("identity", boxIdentity())
                .put("timestamp", System.currentTimeMillis()),
        )
    }

    /**
     * Tile states go out by enum name, so renaming an enum constant changes the value clients
     * receive.
     */
    private fun tileJson(tile: Bx5UiSnapshot.Tile) = JSONObject()
        .put("state", tile.state.name)
        .put("value", tile.value)
        .put("detail", tile.detail)

    private fun handleConfigGet(): Response {
        // A missing or unreadable schema asset is replaced by an empty object; an asset that is
        // present but not valid JSON makes JSONObject throw below, which serve answers with 500.
        val schema = try {
            context.assets.open("config_schema.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) { "{}" }
        val values = JSONObject()
        // Every property is copied as a string, so numeric settings reach the client as text.
        val all = ConfManager.getInstance(context).getAll()
        for (name in all.stringPropertyNames()) values.put(name, all.getProperty(name))
        return jsonResponse(
            Response.Status.OK,
            JSONObject().put("schema", JSONObject(schema)).put("values", values),
        )
    }

    private fun handleConfigPut(http: IHTTPSession, session: LocalSessionManager.Session): Response {
        val body = readJsonBody(http)
            ?: return jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "bad_request"))
        // A missing value becomes an empty string and is handed to the validator as such.
        val key = body.optString("key")
        val value = body.optString("value")
        if (key.isBlank()) {
            return jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "missing_key"))
        }
        // Validate the value before the change is queued; an invalid one is refused.
        ConfigValidator(context).validateSingle(key, value)?.let { problem ->
            return jsonResponse(
                Response.Status.BAD_REQUEST,
                JSONObject().put("error", "invalid_value").put("detail", problem),
            )
        }
        // The edit is not written here; it is queued as one command string, so key interval and
        // value 30 submit set conf interval=30. A null from submit is reported as unparseable.
        val entry = journal.submit("set conf $key=$value", session.username)
            ?: return jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "unparseable"))
        // 202 signals that the change was queued, not that it was applied; the command id is what
        // GET /command/{id} looks up.
        return jsonResponse(Response.Status.ACCEPTED, JSONObject().put("commandId", entry.id))
    }

    private fun handleTasks(): Response {
        val tasks = JSONArray()
        // Each task becomes one JSON object, and a missing next execution time is written as JSON
        // null.
        for (t in Bx5UiSnapshot.tasks(context)) {
            tasks.put(
                JSONObject()
                    .put("enabled", t.enabled)
                    .put("schedule", t.schedule)
                    .put("description", t.description)
                    .put("nextExecutionMs", t.nextExecutionMs ?: JSONObject.NULL)
                    .put("lastStatus", t.lastStatus)
                    .put("system", t.system),
            )
        }
        // The raw crontab goes along; an unreadable one is sent as empty text.
        val crontab = try {
            CronManager(context).getCrontab()
        } catch (e: Exception) { "" }
        return jsonResponse(
            Response.Status.OK,
            JSONObject().put("tasks", tasks).put("crontab", crontab),
        )
    }

    // -- commands ------------------------------------------------------------

    private fun handleCommand(http: IHTTPSession, session: LocalSessionManager.Session): Response {
        val body = readJsonBody(http)
            ?: return jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "bad_request"))
        // The command is trimmed before the blank check, so whitespace alone counts as missing.
        val command = body.optString("command").trim()
        if (command.isBlank()) {
            return jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "missing_command"))
        }
        // A null from submit is answered unknown_command, echoing the trimmed text back.
        val entry = journal.submit(command, session.username)
            ?: return jsonResponse(
                Response.Status.BAD_REQUEST,
                JSONObject().put("error", "unknown_command").put("command", command),
            )
        // Accepted commands are logged with user and id, linking the security log to the journal
        // entry.
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, "local_api", "command_accepted",
            mapOf("user" to session.username, "command" to command, "id" to entry.id),
        )
        return jsonResponse(
            Response.Status.ACCEPTED,
            JSONObject().put("id", entry.id).put("submittedTs", entry.submittedTs),
        )
    }

    /**
     * An entry still running has null result and completedTs, both sent as JSON null; a client
     * polls until result is no longer null.
     */
    private fun handleCommandGet(id: String): Response {
        val entry = journal.find(id)
            ?: return jsonResponse(Response.Status.NOT_FOUND, JSONObject().put("error", "not_found"))
        return jsonResponse(
            Response.Status.OK,
            JSONObject()
                .put("id", entry.id)
                .put("command", entry.command)
                .put("submittedTs", entry.submittedTs)
                .put("result", entry.result ?: JSONObject.NULL)
                .put("completedTs", entry.completedTs ?: JSONObject.NULL),
        )
    }

    // -- framing ---------------------------------------------------------------

    private fun handleFramingStart(): Response = if (framing.start()) {
        // When start reports false, the reply is 503 camera_unavailable instead of an active flag.
        jsonResponse(Response.Status.OK, JSONObject().put("active", true))
    } else {
        jsonResponse(
            Response.Status.SERVICE_UNAVAILABLE, JSONObject().put("error", "camera_unavailable"),
        )
    }

    private fun handleFramingStop(): Response {
        // stop is called whatever the current state, and the reply always reports framing
        // inactive.
        framing.stop()
        return jsonResponse(Response.Status.OK, JSONObject().put("active", false))
    }

    /**
     * The newest motion frame as bare PNG bytes; code, score and detector
     * ride in headers. 204 when there is none.
     */
    private fun handleMotionFrame(): Response {
        // The archive is opened at filesDir/motion on each call; when there is no frame the reply
        // is 204 with an empty body, not 404.
        val view = MotionArchive.at(java.io.File(context.filesDir, "motion")).latestFrame()
            ?: return newFixedLengthResponse(Response.Status.NO_CONTENT, "image/png", "")
        return newFixedLengthResponse(
            Response.Status.OK, "image/png", java.io.ByteArrayInputStream(view.png), view.png.size.toLong(),
        ).apply {
            addHeader("X-Motion-Code", view.code.toString())
            addHeader("X-Motion-Score", view.score.toString())
            addHeader("X-Motion-Detector", view.detector)
            // no-store stops HTTP caches from keeping a frame, since the same URL returns a new
            // image on each call.
            addHeader("Cache-Control", "no-store")
        }
    }

    private fun handleFramingFrame(): Response {
        // latestFrame gives the JPEG bytes and their sequence number, or null when none is
        // available, which becomes 204.
        val (jpeg, seq) = framing.latestFrame()
            ?: return newFixedLengthResponse(Response.Status.NO_CONTENT, "image/jpeg", "")
        return newFixedLengthResponse(
            Response.Status.OK, "image/jpeg", java.io.ByteArrayInputStream(jpeg), jpeg.size.toLong(),
        ).apply {
            // The sequence number lets a client spot a frame it already has; pitch, roll and
            // rotation are read from the controller after the frame was taken, so they may be
            // slightly newer than the image.
            addHeader("X-Frame-Seq", seq.toString())
            addHeader("X-Pitch", framing.pitchDeg.toString())
            addHeader("X-Roll", framing.rollDeg.toString())
            addHeader("X-Rotation", framing.displayRotationDeg.toString())
        }
    }

    private fun handleFramingCapture(session: LocalSessionManager.Session): Response {
        // Framing is paused for the capture and resumed afterwards.
        framing.pause()
        // The try opens right after pause, so every exit, including the submit_failed return and
        // an interrupted sleep, reaches resume in finally.
        try {
            // The capture is an ordinary journal command, so it also shows in the command list and
            // can be fetched by its id.
            val entry = journal.submit("capture image pending", session.username)
                ?: return jsonResponse(
                    Response.Status.INTERNAL_ERROR, JSONObject().put("error", "submit_failed"),
                )
            // The loop re-reads entry.result every 250 ms until it is set or 45 s pass, relying on
            // the journal filling in this same entry object.
            val deadline = System.currentTimeMillis() + CAPTURE_TIMEOUT_MS
            while (entry.result == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(250)
            }
            // result is read once into a local, so the null check and the reply use the same
            // value.
            val result = entry.result
            return if (result == null) {
                // Still running after the cap: the client may poll
                // GET /command/{id} for the real outcome.
                jsonResponse(
                    Response.Status.ACCEPTED,
                    JSONObject().put("id", entry.id).put("result", JSONObject.NULL),
                )
            } else {
                jsonResponse(Response.Status.OK, JSONObject().put("id", entry.id).put("result", result))
            }
        } finally {
            framing.resume()
        }
    }

    // -- photos ----------------------------------------------------------------

    private fun handleLastPhoto(http: IHTTPSession): Response {
        // Only folder=keep, in any case, selects KEEP; a missing or different value defaults to
        // PENDING instead of being refused.
        val type = if (http.parameters["folder"]?.firstOrNull().equals("keep", ignoreCase = true)) {
            ImageRepository.Companion.StorageType.KEEP
        } else {
            ImageRepository.Companion.StorageType.PENDING
        }
        val repo = ImageRepository.getInstance(context)
        // The first listed photo is served as the newest, which relies on listPhotos returning
        // newest first; handlePhotos reads newest and oldest from the same order.
        val newest = repo.listPhotos(type).firstOrNull()
            ?: return jsonResponse(Response.Status.NOT_FOUND, JSONObject().put("error", "no_photo"))
        // A photo that is listed but cannot be read gives 500 unreadable, so an empty folder (404)
        // and a broken file answer differently.
        val bytes = repo.loadImageBytes(newest.uri)
            ?: return jsonResponse(Response.Status.INTERNAL_ERROR, JSONObject().put("error", "unreadable"))
        return newFixedLengthResponse(
            Response.Status.OK, "image/jpeg", java.io.ByteArrayInputStream(bytes), bytes.size.toLong(),
        ).apply {
            // Filename and timestamp travel in headers because the body is the bare JPEG.
            addHeader("X-Filename", newest.filename)
            addHeader("X-Timestamp", newest.timestamp.toString())
        }
    }

    /**
     * Each folder reports count, total size summed from the listing, and first and last
     * timestamps; an empty folder gives count 0, bytes 0 and null timestamps.
     */
    private fun handlePhotos(): Response {
        val repo = ImageRepository.getInstance(context)
        val out = JSONObject()
        for ((folder, type) in FOLDERS) {
            val photos = repo.listPhotos(type)
            out.put(
                folder,
                JSONObject()
                    .put("count", photos.size)
                    .put("bytes", photos.sumOf { it.size })
                    .put("newest", photos.firstOrNull()?.timestamp ?: JSONObject.NULL)
                    .put("oldest", photos.lastOrNull()?.timestamp ?: JSONObject.NULL),
            )
        }
        return jsonResponse(Response.Status.OK, out)
    }

    /**
     * Deletes a folder's current listing, at most [MAX_DELETE_BATCH] photos
     * per call. The folder must name a known type and the caller must name
     * THIS box's T-number; a mismatch answers 409 without deleting anything.
     */
    private fun handlePhotoDelete(
        http: IHTTPSession,
        session: LocalSessionManager.Session,
    ): Response {
        val body = readJsonBody(http)
            ?: return jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "bad_request"))
        // The name is lowercased, so Pending and KEEP are accepted; a name not in FOLDERS is
        // refused with the lowercased name echoed back.
        val folderName = body.optString("folder").lowercase()
        val type = FOLDERS[folderName]
            ?: return jsonResponse(
                Response.Status.BAD_REQUEST,
                JSONObject().put("error", "unknown_folder").put("detail", folderName),
            )
        // Only the digits of the T-numbers are compared.
        val claimed = digits(body.optString("box"))
        // Stored T01234 and a claimed T-01234 both reduce to 01234 and match; a claim with no
        // digits at all is answered missing_box.
        if (claimed.isBlank()) {
            return jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "missing_box"))
        }
        // When the stored T-number is missing or has no digits, actual is empty and every delete
        // is refused with 409.
        val actual = digits(NfcManager.getStoredTNumber(context))
        if (actual.isBlank() || claimed != actual) {
            return jsonResponse(
                Response.Status.CONFLICT,
                JSONObject().put("error", "wrong_box"),
            ).also {
                // A refused delete is logged with the folder and user, and no file has been
                // touched at this point.
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.SECURITY, "local_api",
                    "photo_delete_wrong_box",
                    mapOf("folder" to folderName, "by" to session.username),
                )
            }
        }
        val repo = ImageRepository.getInstance(context)
        // The listing is taken once and capped at 400; photos added while the loop runs are not
        // deleted, and a larger folder needs repeated calls.
        val targets = repo.listPhotos(type).take(MAX_DELETE_BATCH)
        var deleted = 0
        // A false from deletePhoto counts as a failure, and the loop goes on with the remaining
        // targets.
        for (photo in targets) if (repo.deletePhoto(photo.uri)) deleted++
        val remaining = repo.listPhotos(type).size
        // remaining comes from a fresh listing after the loop, so it shows the folder as it is
        // now, including anything added meanwhile; the outcome is logged at WARN with user and
        // via.
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.SECURITY, "local_api", "photos_deleted",
            mapOf(
                "folder" to folderName, "asked" to targets.size.toString(),
                "deleted" to deleted.toString(), "remaining" to remaining.toString(),
                "by" to session.username, "via" to session.via,
            ),
        )
        // failed is asked minus deleted: 400 targets with 397 deleted report failed 3.
        return jsonResponse(
            Response.Status.OK,
            JSONObject()
                .put("folder", folderName)
                .put("deleted", deleted)
                .put("failed", targets.size - deleted)
                .put("remaining", remaining),
        )
    }

    /**
     * Null input, or input with no digits, gives an empty string, which both callers treat as
     * missing.
     */
    private fun digits(value: String?): String = value?.filter { it.isDigit() }.orEmpty()

    // -- file fetch --------------------------------------------------------------

    private fun handleFile(kind: String, http: IHTTPSession): Response {
        // A 14-digit timestamp built from local time that prefixes the download names of log, conf
        // and tasks; stats uses its own filename.
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val (filename, body) = when (kind) {
            "log" -> {
                // The tail is clamped to the 4 KiB to 4 MiB range: tail=100 becomes 4096,
                // tail=10000000 becomes 4194304, and a non-number falls back to 524288.
                val tail = http.parameters["tail"]?.firstOrNull()?.toIntOrNull()
                    ?.coerceIn(4 * 1024, MAX_LOG_TAIL) ?: DEFAULT_LOG_TAIL
                "${stamp}_live.log" to readTail(MasterLogger.liveLogFile(context), tail)
            }
            "conf" -> "$stamp.conf" to ConfDocument.build(context, "local read").toString()
            "stats" -> Bx5StatsBuilder.statsFilename() to Bx5StatsBuilder.buildInstant(context).toString()
            "tasks" -> "$stamp.tasks" to CronManager(context).getCrontab()
            else -> return jsonResponse(
                Response.Status.NOT_FOUND,
                JSONObject().put("error", "unknown_file").put("detail", kind),
            )
        }
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "local_api", "file_read",
            mapOf("kind" to kind, "bytes" to body.length.toString()),
        )
        // conf and stats are JSON documents; log and tasks go out as plain UTF-8 text.
        val mime = when (kind) {
            "stats", "conf" -> "application/json; charset=utf-8"
            else -> "text/plain; charset=utf-8"
        }
        // X-Filename carries the suggested name for saving the body.
        return newFixedLengthResponse(Response.Status.OK, mime, body).apply {
            addHeader("X-Filename", filename)
        }
    }

    /** Last [bytes] of [file], cut at the next full line boundary. */
    private fun readTail(file: File, bytes: Int): String {
        // A missing path or a directory yields empty text instead of an error.
        if (!file.isFile) return ""
        RandomAccessFile(file, "r").use { raf ->
            val start = (raf.length() - bytes).coerceAtLeast(0)
            raf.seek(start)
            // The buffer covers the file from start to its end, which is at most the requested
            // tail.
            val buffer = ByteArray((raf.length() - start).toInt())
            raf.readFully(buffer)
            val text = String(buffer, Charsets.UTF_8)
            // A read from mid-file usually begins inside a line, so everything up to the first
            // newline is dropped, along with a UTF-8 character split at start; text without any
            // newline is kept whole.
            return if (start == 0L) text else text.substringAfter('\n', text)
        }
    }

    // -- helpers ------------------------------------------------------------------

    private fun readJsonBody(http: IHTTPSession): JSONObject? = try {
        // Any failure reading or parsing the body becomes null, and each caller answers that with
        // 400.
        JsonHttpBody.read(http)
    } catch (e: Exception) {
        null
    }

    /**
     * Every JSON reply goes through here as a fixed-length application/json body.
     */
    private fun jsonResponse(status: Response.Status, json: JSONObject): Response =
        newFixedLengthResponse(status, "application/json", json.toString())

    private fun decodeBase64(encoded: String): ByteArray? = try {
        // Blank input returns null without decoding. Android's decode throws
        // IllegalArgumentException on bad input, and catching it here keeps that from reaching
        // serve's 400 handler; the caller gets null instead.
        if (encoded.isNotBlank()) Base64.decode(encoded, Base64.NO_WRAP) else null
    } catch (e: Exception) {
        null
    }
}
