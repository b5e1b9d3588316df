package com.tallevo.android.capture

import com.tallevo.android.runMainLooperUntil
import com.tallevo.android.uploadOnlineTo
import com.tallevo.android.bindCommandAndConfSingletons
import com.tallevo.stubs.phone.MediaStoreStandIn
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.tallevo.android.R
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.CaptureGrammar.PostAction
import com.tallevo.android.command.impl.CaptureGrammar.SizeOption
import com.tallevo.android.core.StandIn
import com.tallevo.android.data.UploadState
import com.tallevo.android.local.FramingController
import com.tallevo.android.local.LocalApiServer
import com.tallevo.android.local.LocalCommandJournal
import com.tallevo.android.local.LocalSessionManager
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.repository.ImageRepository.Companion.StorageType
import com.tallevo.android.repository.VideoRepository
import com.tallevo.android.service.PhotoPipeline
import com.tallevo.android.ui.FullscreenPhotoActivity
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.ui.PhotoGalleryActivity
import com.tallevo.android.ui.PhotoGalleryViewModel
import com.tallevo.android.ui.VideoPlayerActivity
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.StatisticsTracker
import com.tallevo.android.util.UploadStatusTracker
import com.tallevo.android.worker.PendingDrainWorker
import com.tallevo.android.worker.PhotoUploadWorker
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** After the JPEG: processing, EXIF, stamps, spool recovery, upload retries and Pending, the gallery screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TallevoApplication::class)
class PhotoJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val repo get() = ImageRepository.getInstance(app)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        bindCommandAndConfSingletons()
        StatisticsTracker.init(app)
    }

    @After
    fun stopWork() {
        // An upload still queued would delete its MediaStore row, by id, in the next test's store.
        runCatching { WorkManager.getInstance(app).cancelAllWork().result.get() }
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun photo(name: String, post: PostAction, source: CommandSource = CommandSource.SMS, at: Long = System.currentTimeMillis()) =
        PhotoPipeline.Photo(jpeg(), name, at, post, SizeOption.Exact(64, 48), null, "BACK", source, "capture image", null, 1, 1)

    private fun waitFor(what: String, done: () -> Boolean) = runMainLooperUntil(45, what, done)

    private fun names(type: StorageType) = repo.listPhotos(type).map { it.filename }

    @Test
    fun unblurrablePhotoIsKeptRotatedWithItsExifAndStampsTheLastCapture() = runBlocking {
        ConfManager.getInstance(app).set("image_rotation", "90")
        // Face blurring asked: the whole photo is inspected; without a recognition it can't be blurred,
        // so it is kept instead of sent.
        ConfManager.getInstance(app).set("smart_blur_faces", "enabled")
        assertTrue(PhotoPipeline.deliver(app, photo("TALLEVO_R.jpg", PostAction.Send, CommandSource.CRON)).delivered)
        assertEquals(listOf("TALLEVO_R.jpg"), names(StorageType.KEEP))
        val bytes = repo.loadImageBytes(repo.listPhotos(StorageType.KEEP)[0].uri)!!
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(48 to 64, bitmap.width to bitmap.height)
        assertEquals("BACK", ExifInterface(ByteArrayInputStream(bytes)).getAttribute(ExifInterface.TAG_LENS_MODEL))
        assertTrue(app.getSharedPreferences("CaptureCommand", 0).getLong("last_capture_cron_timestamp", 0L) > 0L)
    }

    @Test
    fun resumeDropsStaleSpoolEntriesAndDeliversTheRest() {
        val dir = PhotoPipeline.spoolDirectory(app)
        File(dir, "TALLEVO_X.jpg.tmp").writeText("half written")
        File(dir, "TALLEVO_Y.jpg.json").writeText("{}")
        PhotoPipeline.spool(app, photo("TALLEVO_OLD.jpg", PostAction.Keep))
            .setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        PhotoPipeline.spool(app, photo("TALLEVO_NEW.jpg", PostAction.Pending))
        PhotoPipeline.resume(app)
        waitFor("spool emptied") { dir.listFiles()!!.isEmpty() }
        assertEquals(listOf("TALLEVO_NEW.jpg"), names(StorageType.PENDING))
        assertEquals(emptyList<String>(), names(StorageType.KEEP))
    }

    private fun uploadRun(attempt: Int, file: File) = PhotoUploadWorker(app, WorkerParameters(
        UUID.randomUUID(),
        Data.Builder().putString("image_path", file.path).putString("filename", file.name).putString("query_params", "imei=1&photo_ndtDevice=20260105104700").build(),
        emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0, Executors.newSingleThreadExecutor(),
        WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), WorkerFactory.getDefaultWorkerFactory(),
        { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() },
    ))

    @Test
    fun failedUploadRetriesThenParksThePhotoInPending() = runBlocking {
        ConfManager.getInstance(app).set("upload_host", "localhost:1")
        val temp = File(app.cacheDir, "TALLEVO_U.jpg").apply { writeBytes(jpeg()) }
        assertTrue(uploadRun(0, temp).doWork() is ListenableWorker.Result.Retry)
        assertTrue(temp.exists())
        val last = uploadRun(2, temp).doWork()
        assertTrue(last is ListenableWorker.Result.Failure && last.outputData.getBoolean("moved_to_pending", false))
        assertEquals(listOf("TALLEVO_U.jpg"), names(StorageType.PENDING))
        // Parked under its capture time, which its re-send is named after.
        assertEquals(SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse("20260105104700")!!.time, repo.listPhotos(StorageType.PENDING)[0].timestamp)
        assertFalse(temp.exists())
    }

    @Test
    fun sendPendingAndTheDrainResendPendingPhotosAndRemoveThemOnceSent() {
        StandIn().use { server ->
            uploadOnlineTo(app, server.host)
            UploadStatusTracker.cleanup(maxAgeMs = -1)   // backlog uploads other tests queued would hold the drain back
            // Taken a minute apart, parked in the same second: each is sent under its own capture time.
            val taken = listOf(1_767_606_420_000L, 1_767_606_480_000L)
            runBlocking { taken.forEachIndexed { i, at -> PhotoPipeline.deliver(app, photo("TALLEVO_P${i + 1}.jpg", PostAction.Pending, at = at)) } }

            var result: Command.Result? = null
            CommandManager.getInstance(app).submit("send pending 1", CommandMetadata(CommandSource.SMS)) { result = it }
            waitFor("oldest pending photo sent") { names(StorageType.PENDING) == listOf("TALLEVO_P2.jpg") }
            assertEquals(Command.Result.SUCCESS, result)

            WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<PendingDrainWorker>().build())
            waitFor("pending drained") { names(StorageType.PENDING).isEmpty() }
            val received = File(server.folder, "received/photos").walk().filter { it.isFile && !it.name.endsWith(".query") }
            assertEquals(taken.map { SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date(it)) + ".jpg" }, received.map { it.name }.sorted().toList())
            // The gallery finds each photo's upload by its filename.
            assertEquals(UploadState.SUCCESS, runBlocking { PhotoGalleryViewModel(app).getUploadStatus("TALLEVO_P1.jpg").state })
        }
    }

    @Test
    fun theDrainSendsTheOtherPendingPhotosWhenOneCantBeOpened() {
        StandIn().use { server ->
            uploadOnlineTo(app, server.host)
            UploadStatusTracker.cleanup(maxAgeMs = -1)
            repo.saveImage(jpeg(), "TALLEVO_OK.jpg", StorageType.PENDING, 1_767_606_420_000L)
            // A newer Pending row whose file is gone: listed first, and opening it throws.
            app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "TALLEVO_GONE.jpg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/${ImageRepository.ROOT_FOLDER}/pending/")
                put(MediaStore.Images.Media.DATE_TAKEN, 1_767_606_480_000L)
                put(MediaStore.Images.Media.IS_PENDING, 0)
            })
            assertEquals(listOf("TALLEVO_GONE.jpg", "TALLEVO_OK.jpg"), names(StorageType.PENDING))
            WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<PendingDrainWorker>().build())
            waitFor("the photo that opens is sent") { names(StorageType.PENDING) == listOf("TALLEVO_GONE.jpg") }
        }
    }

    @Test
    fun galleryOpensFromTheMainScreenWithItsTabsViewerPlayerAndDelete() {
        runCatching { WorkManager.initialize(app, androidx.work.Configuration.Builder().build()) }
        repo.saveImage(jpeg(), "TALLEVO_K1.jpg", StorageType.KEEP)
        Thread.sleep(5)
        repo.saveImage(jpeg(), "TALLEVO_K2.jpg", StorageType.KEEP)
        repo.saveImage(jpeg(), "TALLEVO_P1.jpg", StorageType.PENDING)
        VideoRepository.getInstance(app).let { it.publish(it.create("TALLEVO_V.mp4")!!) }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.btnOpenPhotosFolder.performClick()
        val gallery = Robolectric.buildActivity(PhotoGalleryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val grid = checkNotNull(gallery.findViewById<RecyclerView>(R.id.photoRecyclerView))
        waitFor("keep tab lists two photos") { grid.adapter?.itemCount == 2 }
        assertEquals("Photos (2)", gallery.title.toString())
        // Each tab, found by its label, lists its own folder.
        val tabs = gallery.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        fun tab(label: Int) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text == gallery.getString(label) }
        assertTrue(tab(R.string.gallery_keep).isSelected)
        tab(R.string.gallery_pending).select()
        waitFor("pending tab lists the pending photo") { grid.adapter?.itemCount == 1 }
        tab(R.string.gallery_keep).select()
        waitFor("keep tab lists two photos again") { grid.adapter?.itemCount == 2 }

        fun item(position: Int): android.view.View {
            @Suppress("UNCHECKED_CAST")
            val adapter = grid.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            return adapter.createViewHolder(grid, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
        fun tap(position: Int): Intent = item(position).let { it.performClick(); shadowOf(gallery).nextStartedActivity }

        // Full-screen viewer on the second photo: counter, then delete it.
        val viewer = Robolectric.buildActivity(FullscreenPhotoActivity::class.java, tap(1)).setup().get()
        assertEquals("2 / 2", viewer.findViewById<TextView>(R.id.photoCounterText).text.toString())
        viewer.findViewById<android.view.View>(R.id.deleteButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("TALLEVO_K2.jpg"), names(StorageType.KEEP))
        // A long press offers share and delete; share hands the photo to a chooser.
        item(0).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val chooser = shadowOf(gallery).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/jpeg", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)

        // The video tab of the main screen's other button plays its video.
        main.binding.btnOpenVideosFolder.performClick()
        assertEquals("VIDEO", shadowOf(main).nextStartedActivity.getStringExtra(PhotoGalleryActivity.EXTRA_GALLERY_TYPE))
        tab(R.string.gallery_video).select()
        waitFor("video tab lists the video") { grid.adapter?.itemCount == 1 }
        val play = tap(0)
        assertEquals(VideoPlayerActivity::class.java.name, play.component?.className)
        assertEquals("TALLEVO_V.mp4", Robolectric.buildActivity(VideoPlayerActivity::class.java, play).setup().get().title.toString())
    }

    @Test
    fun localApiPhotoRoutesReadTheSameStore() {
        assertTrue(runBlocking { PhotoPipeline.deliver(app, photo("TALLEVO_L.jpg", PostAction.Keep)) }.delivered)
        repo.saveImage(jpeg(), "TALLEVO_Q.jpg", StorageType.PENDING)
        app.getSharedPreferences("tallevo_nfc", 0).edit().putString("nfc_t_number", "T0042").commit()
        val sessions = LocalSessionManager()
        val token = sessions.open("tech1", "account").token
        val api = LocalApiServer(app, 0, sessions, LocalCommandJournal(app), FramingController(app)).apply { start() }
        try {
            fun call(path: String, body: String? = null) = (URL("http://127.0.0.1:${api.listeningPort}/api/v1$path").openConnection() as HttpURLConnection).apply {
                setRequestProperty("Authorization", "Bearer $token")
                if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toByteArray()) } }
            }
            val summary = JSONObject(call("/photos").inputStream.reader().readText())
            assertEquals(1, summary.getJSONObject("keep").getInt("count"))
            assertEquals(1, summary.getJSONObject("pending").getInt("count"))
            val last = call("/photos/last?folder=keep")
            assertEquals("TALLEVO_L.jpg", last.getHeaderField("X-Filename"))
            assertTrue(last.inputStream.readBytes().contentEquals(repo.loadImageBytes(repo.listPhotos(StorageType.KEEP)[0].uri)))
            assertEquals(409, call("/photos/delete", "{\"folder\":\"pending\",\"box\":\"T0043\"}").responseCode)
            assertEquals(200, call("/photos/delete", "{\"folder\":\"pending\",\"box\":\"T0042\"}").responseCode)
            assertEquals(emptyList<String>(), names(StorageType.PENDING))
            assertEquals(listOf("TALLEVO_L.jpg"), names(StorageType.KEEP))
        } finally {
            api.stop()
        }
    }
}
