/*
 * Serves the local motion endpoints: handle trims the URI to a route, picks a branch by method and
 * route, reads JSON bodies through body(), and answers through ok() or error(), with bad input
 * turned into 400 responses. Settings and zone writes go to ConfManager first and then queue a
 * SendConfCommand. Schedule writes replace only motion lines through a compare-and-set on the
 * crontab. Test and reference-photo requests dispatch a MotionTestCommand and block until it
 * completes or times out.
 */
package com.tallevo.android.motion

import android.content.Context

import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.SendConfCommand
import com.tallevo.android.util.CameraLens
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ConfigValidator
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.CrontabValidator

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response

import java.io.File
import java.io.IOException
import java.time.ZoneId
import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Local motion API under `/api/v1/motion/`.
 */
object MotionApi {

    /**
     * Returns null for routes outside this API so the caller can try other handlers; any other
     * method on a known route gets 405.
     */
    @Throws(NanoHTTPD.ResponseException::class, IOException::class, InterruptedException::class)
    fun handle(c: Context, http: NanoHTTPD.IHTTPSession): Response? {
        // The suffix is stripped before the prefix, so "/api/v1/motion/status/" becomes "status".
        val route = http.uri.removeSuffix("/").removePrefix("/api/v1/motion/")
        // Checked before the fixed route set because the photo id is a dynamic path segment.
        if (route.startsWith("reference-photo/") && http.method == NanoHTTPD.Method.GET) {
            val id = route.removePrefix("reference-photo/")
            // Missing metadata counts as expired even if the PNG file still exists, and a missing
            // file counts as expired too.
            if (MotionReferencePhoto.metadata(c, id) == null) return error(Response.Status.NOT_FOUND, "reference_photo_expired")
            val file = File(MotionReferencePhoto.directory(c), "$id.png")
            if (!file.exists()) return error(Response.Status.NOT_FOUND, "reference_photo_expired")
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/png", file.inputStream(), file.length()).apply {
                addHeader("Cache-Control", "no-store")
            }
        }
        // "reference-photo" without an id only works with POST; GET on it falls through to 405.
        if (route !in setOf("status", "arm", "disarm", "test", "config", "schedule", "zones", "capabilities", "reference-photo")) return null
        return try {
            when (http.method to route) {
                NanoHTTPD.Method.GET to "capabilities" -> ok(JSONObject()
                    .put("polygons", true)
                    .put("triggerProof", true)
                    .put("continuous", true)
                    .put("instantNominalHz", 10)
                    .put("minimumPeriodSeconds", 10))
                NanoHTTPD.Method.POST to "reference-photo" -> referencePhoto(c)
                NanoHTTPD.Method.GET to "status" -> ok(MotionController.status(c))
                NanoHTTPD.Method.POST to "arm" -> {
                    // Arming initializes the controller first; disarming does not.
                    MotionController.initialize(c)
                    MotionController.arm(c, true)
                    ok(MotionController.status(c))
                }
                NanoHTTPD.Method.POST to "disarm" -> {
                    MotionController.arm(c, false)
                    ok(MotionController.status(c))
                }
                NanoHTTPD.Method.POST to "test" -> test(c)
                NanoHTTPD.Method.PUT to "config" -> {
                    val forms = body(http).getJSONObject("values")
                    val values = buildMap { forms.keys().forEach { put(it, forms.getString(it)) } }
                    // Rejects an empty map and any key that neither starts with "motion_" nor
                    // equals "mission"; require throws IllegalArgumentException, which the catch
                    // below turns into a 400 carrying this message.
                    require(values.isNotEmpty() && values.keys.all { it.startsWith("motion_") || it == "mission" }) {
                        "Expected motion settings or mission"
                    }
                    val validator = ConfigValidator(c)
                    // Every value is validated before anything is stored, so one bad key, reported
                    // as "key: error", leaves all settings unchanged.
                    values.forEach { (key, value) ->
                        validator.validateSingle(key, value)?.let { error -> throw IllegalArgumentException("$key: $error") }
                    }
                    ConfManager.getInstance(c).setAll(values)
                    val metadata = CommandMetadata(CommandSource.SYSTEM)
                    CommandManager.getInstance(c).enqueueCommand(
                        SendConfCommand(c, metadata, "local link settings"), metadata
                    )
                    ok(JSONObject().put("applied", true).put("status", MotionController.status(c)))
                }
                NanoHTTPD.Method.GET to "schedule" -> ok(schedule(c))
                NanoHTTPD.Method.PUT to "schedule" -> {
                    val prefs = ConfManager.getInstance(c)
                    // Motion windows are only accepted while task_scheduler is not "disabled".
                    require(prefs.get("task_scheduler") != "disabled") {
                        "Enable task_scheduler before configuring motion windows"
                    }
                    val request = body(http)
                    val array = request.getJSONArray("lines")
                    val lines = (0 until array.length()).map { array.getString(it).trim() }
                    // At most 100 lines, each with exactly seven whitespace-separated fields,
                    // where the sixth is "motion" and the seventh "on" or "off", e.g. "0 8 * * 1-5
                    // motion on". Unlike isMotionLine, this check is case-sensitive.
                    require(lines.size <= 100 && lines.all {
                        val fields = it.split(Regex("\\s+"))
                        fields.size == 7 && fields[5] == "motion" && fields[6] in setOf("on", "off")
                    }) { "Expected cron motion on/off lines" }
                    // The joined lines must also pass full crontab validation; its error summary
                    // becomes the 400 message.
                    CrontabValidator.validate(lines.joinToString("\n")).let { require(it.isValid) { it.errorSummary } }
                    val manager = CronManager(c)
                    val expectedCrontab = request.getString("expectedCrontab")
                    // Non-motion lines are kept from the crontab the client last read, and the new
                    // motion lines are appended after them.
                    val preserved = expectedCrontab.lines()
                        .filterNot(::isMotionLine)
                    // Fails if the stored crontab no longer equals expectedCrontab, so the client
                    // must reload the schedule before retrying.
                    if (!manager.compareAndSetCrontab(expectedCrontab, (preserved + lines).joinToString("\n"), "motion schedule")) {
                        return error(Response.Status.CONFLICT, "schedule_changed_reload")
                    }
                    // Restarts the scheduler so the new crontab takes effect.
                    CronScheduler.getInstance(c).forceRestart()
                    ok(schedule(c))
                }
                NanoHTTPD.Method.GET to "zones" -> {
                    val config = MotionConfig.read(c)
                    // A blank zones setting is reported as JSON null instead of a parsed document.
                    ok(JSONObject().put("mask", config.zoneMask).put("columns", 4).put("rows", 3)
                        .put("document", if (config.zones.isBlank()) JSONObject.NULL else JSONObject(config.zones)))
                }
                NanoHTTPD.Method.PUT to "zones" -> {
                    val request = body(http)
                    // Locks on this object so the revision check, the increment and the write for
                    // one zone update cannot interleave with another.
                    synchronized(this) {
                        if (request.has("document")) {
                            val source = request.getJSONObject("document")
                            val current = MotionRegions.parse(MotionConfig.read(c).zones)
                            // A stored document that is absent or unparseable counts as revision
                            // 0. For example, with stored revision 3 the client must send 3, and
                            // the saved document gets 4.
                            if (request.getInt("expectedRevision") != (current?.revision ?: 0)) {
                                return error(Response.Status.CONFLICT, "zones_changed_reload")
                            }
                            // The server sets the revision itself, overriding whatever the client
                            // sent.
                            source.put("revision", (current?.revision ?: 0) + 1)
                            val document = MotionRegions.parse(source.toString())!!
                            val configNow = MotionConfig.read(c)
                            // The zones must have been drawn for the current camera and image
                            // rotation.
                            require(
                                CameraLens.same(c, document.camera, configNow.cameraToken) &&
                                    document.rotation == ConfigHelper.getImageRotation(c)
                            ) { "Camera or rotation changed; redraw the zones" }
                            // When the drawing was based on a reference photo, that photo's
                            // camera, rotation and geometry must still match. An expired photo
                            // yields 409 straight from the synchronized block.
                            if (source.has("photoId")) {
                                val reference = MotionReferencePhoto.metadata(c, source.getString("photoId"))
                                    ?: return@synchronized error(Response.Status.CONFLICT, "reference_photo_expired")
                                require(
                                    CameraLens.same(c, document.camera, reference.getString("camera")) &&
                                        document.rotation == reference.getInt("rotation") &&
                                        document.geometry == reference.getString("geometry")
                                ) { "Photo geometry or camera changed; take a new reference" }
                            }
                            // A polygon document is stored together with a mask of 4095.
                            ConfManager.getInstance(c).setAll(mapOf(
                                "motion_zones" to document.json,
                                "motion_zone_mask" to "4095"
                            ))
                            val metadata = CommandMetadata(CommandSource.SYSTEM)
                            CommandManager.getInstance(c).enqueueCommand(SendConfCommand(c, metadata, "local link zones"), metadata)
                            ok(JSONObject().put("document", JSONObject(document.json)).put("applied", true))
                        } else {
                            val mask = request.getInt("mask")
                            // The mask must lie in 0..4095, the range of 12 bits.
                            require(mask in 0..4095) { "Failed requirement." }
                            // Mask mode clears any polygon document.
                            ConfManager.getInstance(c).setAll(mapOf("motion_zone_mask" to mask.toString(), "motion_zones" to ""))
                            ok(JSONObject().put("mask", mask))
                        }
                    }
                }
                else -> error(Response.Status.METHOD_NOT_ALLOWED, "method_not_allowed")
            }
        } catch (e: IllegalArgumentException) {
            // Catches require failures and argument errors from validation, so they become 400
            // responses carrying their message.
            error(Response.Status.BAD_REQUEST, e.message ?: "invalid_request")
        } catch (e: JSONException) {
            error(Response.Status.BAD_REQUEST, e.message ?: "invalid_json")
        }
    }

    /**
     * runBlocking holds the HTTP thread for the whole request, up to about 13 seconds.
     */
    private fun referencePhoto(c: Context) = runBlocking {
        // Hold the camera for the whole request; released in finally.
        val owner = Any()
        // The fresh owner token makes sure only this request's claim is released later.
        MotionController.resourceBusy(c, owner)
        try {
            // Polls every 50 ms for up to 3 s until no test command is pending, and gives up with
            // camera_busy otherwise.
            if (withTimeoutOrNull(3000) {
                    while (MotionTestCommand.isPending()) delay(50)
                    true
                } != true) {
                return@runBlocking error(Response.Status.CONFLICT, "camera_busy")
            }
            val command = MotionTestCommand(MotionConfig.read(c), referencePhoto = true)
            val result = CompletableDeferred<Command.Result>()
            // The completion callback is attached before dispatch so a fast completion is not
            // missed.
            command.onComplete = { result.complete(it) }
            command.dispatch(c, CommandMetadata(CommandSource.LOCAL))
            val outcome = withTimeoutOrNull(10_000) { result.await() }
            // On timeout the command is cancelled, and the null outcome falls to the error branch
            // below.
            if (outcome == null) command.cancel()
            // On failure the command's "reason" is reported if present, else
            // "reference_photo_failed".
            if (outcome == Command.Result.SUCCESS) ok(command.resultJson ?: JSONObject())
            else error(Response.Status.CONFLICT, command.resultData.get("reason")?.toString() ?: "reference_photo_failed")
        } finally {
            // Runs on every exit path, including the early camera_busy return.
            MotionController.resourceReleased(c, owner)
        }
    }

    /**
     * Unlike referencePhoto, this neither claims the camera resource nor waits for a pending test.
     */
    private fun test(c: Context) = runBlocking {
        val result = CompletableDeferred<Command.Result>()
        val command = MotionTestCommand(MotionConfig.read(c))
        command.onComplete = { result.complete(it) }
        command.dispatch(c, CommandMetadata(CommandSource.LOCAL))
        val outcome = withTimeoutOrNull(10_000) { result.await() }
        if (outcome == null) {
            command.cancel()
            error(Response.Status.REQUEST_TIMEOUT, "test_timeout")
        } else {
            // Uses resultData as the body when the command produced no resultJson.
            val body = command.resultJson ?: JSONObject(command.resultData)
            // capturesTriggered is always reported as 0.
            body.put("result", outcome.name).put("capturesTriggered", 0)
            // A completed but unsuccessful test yields 409 with the same body.
            val status = if (outcome == Command.Result.SUCCESS) Response.Status.OK else Response.Status.CONFLICT
            NanoHTTPD.newFixedLengthResponse(status, "application/json", body.toString())
        }
    }

    private fun isMotionLine(line: String): Boolean {
        val fields = line.trim().split(Regex("\\s+"))
        // Case-insensitive, so "Motion ON" counts as a motion line here even though the PUT check
        // would reject it.
        return fields.size == 7 && fields[5].equals("motion", true) && fields[6].lowercase(Locale.ROOT) in setOf("on", "off")
    }

    private fun schedule(c: Context): JSONObject {
        // The full crontab is returned so the client can send it back as expectedCrontab.
        val crontab = CronManager(c).getCrontab()
        val lines = crontab.lines().filter(::isMotionLine)
        return JSONObject().put("crontab", crontab).put("lines", JSONArray(lines))
            .put("timezone", ZoneId.systemDefault().id)
            .put("schedulerEnabled", ConfManager.getInstance(c).get("task_scheduler") != "disabled")
    }

    private fun body(http: NanoHTTPD.IHTTPSession): JSONObject {
        val files = mutableMapOf<String, String>()
        http.parseBody(files)
        // A missing postData entry parses as an empty object, so required fields then throw
        // JSONException and produce a 400.
        return JSONObject(files["postData"] ?: "{}")
    }

    /**
     * Successful JSON replies are marked no-store.
     */
    private fun ok(body: JSONObject) = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", body.toString()).apply {
        addHeader("Cache-Control", "no-store")
    }

    /**
     * Error bodies have the form {"error": code}.
     */
    private fun error(status: Response.Status, code: String) =
        NanoHTTPD.newFixedLengthResponse(status, "application/json", JSONObject().put("error", code).toString())
}
