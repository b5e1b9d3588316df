package com.tallevo.android.capture

import com.tallevo.stubs.phone.MediaStoreStandIn

import android.content.Context
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.repository.ImageRepository.Companion.StorageType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Photos kept on the phone: Pictures/TALLEVO/keep and pending, newest first. */
@RunWith(RobolectricTestRunner::class)
class ImageRepositoryTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        context = RuntimeEnvironment.getApplication()
    }

    @Test
    fun keepAndPendingAreSeparateFoldersNewestFirst() {
        val repo = ImageRepository.getInstance(context)
        val jpeg = byteArrayOf(1, 2, 3, 4)
        val kept = repo.saveImage(jpeg, "TALLEVO_1.jpg", StorageType.KEEP)
        Thread.sleep(5)
        repo.saveImage(byteArrayOf(9), "TALLEVO_2.jpg", StorageType.KEEP)
        repo.saveImage(byteArrayOf(7), "TALLEVO_3.jpg", StorageType.PENDING)
        assertTrue(kept.success)

        val keep = repo.listPhotos(StorageType.KEEP)
        assertEquals(listOf("TALLEVO_2.jpg", "TALLEVO_1.jpg"), keep.map { it.filename })
        assertEquals(listOf("TALLEVO_3.jpg"), repo.listPhotos(StorageType.PENDING).map { it.filename })
        assertArrayEquals(jpeg, repo.loadImageBytes(kept.uri!!))
        assertEquals(4L, keep.last().size)

        assertTrue(repo.deletePhoto(kept.uri!!))
        assertEquals(listOf("TALLEVO_2.jpg"), repo.listPhotos(StorageType.KEEP).map { it.filename })
    }
}
