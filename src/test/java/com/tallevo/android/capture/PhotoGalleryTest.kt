package com.tallevo.android.capture

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.tallevo.android.R
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.repository.ImageRepository.Companion.StorageType
import com.tallevo.android.ui.PhotoGalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The gallery screen lists the photos of the chosen folder. */
@RunWith(RobolectricTestRunner::class)
class PhotoGalleryTest {

    @Test
    fun pendingTabShowsThePendingPhotos() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        val repo = ImageRepository.getInstance(RuntimeEnvironment.getApplication())
        repo.saveImage(byteArrayOf(1), "TALLEVO_P1.jpg", StorageType.PENDING)
        repo.saveImage(byteArrayOf(2), "TALLEVO_P2.jpg", StorageType.PENDING)
        repo.saveImage(byteArrayOf(3), "TALLEVO_K1.jpg", StorageType.KEEP)

        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity::class.java)
            .putExtra(PhotoGalleryActivity.EXTRA_GALLERY_TYPE, "PENDING")
        val activity = Robolectric.buildActivity(PhotoGalleryActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.photoRecyclerView)
        val deadline = System.currentTimeMillis() + 5_000
        while ((grid.adapter?.itemCount ?: 0) != 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(2, grid.adapter?.itemCount)
    }
}
