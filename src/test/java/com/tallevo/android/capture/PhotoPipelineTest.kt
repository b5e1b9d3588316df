package com.tallevo.android.capture

import com.tallevo.stubs.phone.MediaStoreStandIn
import com.tallevo.android.uploadOnlineTo
import com.tallevo.android.runMainLooperUntil
import android.content.Context
import android.graphics.Bitmap
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.CaptureGrammar
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.repository.ImageRepository.Companion.StorageType
import com.tallevo.android.service.PhotoPipeline
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.StatisticsTracker
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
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

/** A captured JPEG handed to the pipeline ends in Keep, in Pending, or uploaded to the server. */
@RunWith(RobolectricTestRunner::class)
class PhotoPipelineTest {

    private lateinit var context: Context
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        context = RuntimeEnvironment.getApplication()
        // The worker counts its uploads; the application would have opened the counters.
        StatisticsTracker.init(context)
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun jpeg(): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    private fun photo(name: String, post: CaptureGrammar.PostAction, index: Int = 1, total: Int = 1) = PhotoPipeline.Photo(
        jpeg(), name, System.currentTimeMillis(), post, CaptureGrammar.SizeOption.Exact(64, 48),
        null, "BACK", CommandSource.SMS, "capture image", null, index, total,
    )

    @Test
    fun keepPhotoLandsInTheKeepFolder() = runBlocking {
        val outcome = PhotoPipeline.deliver(context, photo("TALLEVO_20260101_120000.jpg", CaptureGrammar.PostAction.Keep))
        assertTrue(outcome.error, outcome.delivered)
        assertEquals(
            listOf("TALLEVO_20260101_120000.jpg"),
            ImageRepository.getInstance(context).listPhotos(StorageType.KEEP).map { it.filename },
        )
    }

    @Test
    fun spooledBurstIsDeliveredToPendingAndTheSpoolEmptied() = runBlocking {
        val files = Channel<java.io.File>(Channel.UNLIMITED)
        for (i in 1..2) files.send(PhotoPipeline.spool(context, photo("TALLEVO_B_$i.jpg", CaptureGrammar.PostAction.Pending, i, 2)))
        files.close()
        val outcomes = mutableListOf<PhotoPipeline.Outcome>()
        PhotoPipeline.consume(context, files) { outcomes += it }
        assertEquals(listOf(true, true), outcomes.map { it.delivered })
        assertEquals(2, ImageRepository.getInstance(context).listPhotos(StorageType.PENDING).size)
        assertEquals(0, PhotoPipeline.spoolDirectory(context).listFiles()!!.size)
    }

    /** A loopback upload server that answers OK and records each request as [record] gives it; uploads go to it. */
    private fun uploadServer(record: (HttpExchange) -> String): List<String> {
        val received = CopyOnWriteArrayList<String>()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { server = it }
        http.createContext("/") { ex ->
            received += record(ex)
            val reply = "<?xml version=\"1.0\" ?> <DV ret=\"OK\" protocol=\"1.0\" sDv_Message=\"stored\" ></DV>".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        http.executor = Executors.newSingleThreadExecutor()
        http.start()
        uploadOnlineTo(context, "localhost:${http.address.port}")
        return received
    }

    @Test
    fun sentPhotoIsUploadedToTheServer() = runBlocking {
        val received = uploadServer { ex -> "${ex.requestURI} ${ex.requestBody.readBytes().size}" }

        val outcome = PhotoPipeline.deliver(context, photo("TALLEVO_S.jpg", CaptureGrammar.PostAction.Send))
        assertTrue(outcome.error, outcome.delivered)
        val work = WorkManager.getInstance(context)
        val deadline = System.currentTimeMillis() + 20_000
        var info: WorkInfo? = null
        while (System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            info = work.getWorkInfosByTag("photo_upload").get().firstOrNull()
            if (info?.state?.isFinished == true) break
            Thread.sleep(100)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info?.state)
        assertEquals(1, received.size)
        assertTrue(received[0], received[0].contains("sFileName") || received[0].startsWith("/"))
    }

    /** Rule: the upload URL built in one piece, without a path, names the page encoded once. */
    @Test
    @Suppress("DEPRECATION")
    fun uploadUrlWithoutAPathNamesThePageEncodedOnce() {
        val url = ServerUrlBuilder.buildUploadUrl(context, "20261217120000")
        assertTrue(url, url.contains("pgl=Remote%2FNewPhoto&"))
    }

    @Test
    fun sentPhotoCarriesItsCaptureTimeInLatinDigitsUnderAnArabicLocale() = runBlocking {
        val received = uploadServer { ex -> ex.requestURI.rawQuery.orEmpty() }
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale("ar"))
            assertTrue(PhotoPipeline.deliver(context, photo("TALLEVO_A.jpg", CaptureGrammar.PostAction.Send)).delivered)
        } finally {
            Locale.setDefault(before)
        }
        runMainLooperUntil(20, "upload received") { received.isNotEmpty() }
        assertTrue(received[0], Regex("(^|&)photo_ndtDevice=[0-9]{14}(&|$)").containsMatchIn(received[0]))
    }
}
