package com.tallevo.android.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.tabs.TabLayout
import com.tallevo.android.R
import com.tallevo.android.data.GalleryType
import com.tallevo.android.data.PhotoUploadStatus
import com.tallevo.android.databinding.ActivityPhotoGalleryBinding

/**
 * The photo gallery: Keep, Pending and Video tabs over [PhotoGalleryViewModel], a grid of
 * [PhotoAdapter] thumbnails with the upload state of each pending photo. A tap opens the photo
 * in [FullscreenPhotoActivity] or the video in [VideoPlayerActivity]; a long press offers share
 * and delete.
 */
class PhotoGalleryActivity : AppCompatActivity() {

    companion object {
        /** [GalleryType] name of the tab to open on (KEEP by default). */
        const val EXTRA_GALLERY_TYPE = "extra_gallery_type"
        private const val COLUMNS = 3
    }

    private lateinit var binding: ActivityPhotoGalleryBinding
    private lateinit var viewModel: PhotoGalleryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this)[PhotoGalleryViewModel::class.java]

        binding.photoRecyclerView.layoutManager = GridLayoutManager(this, COLUMNS)

        val initial = intent.getStringExtra(EXTRA_GALLERY_TYPE)
            ?.let { runCatching { GalleryType.valueOf(it) }.getOrNull() } ?: GalleryType.KEEP
        binding.tabLayout.getTabAt(initial.ordinal)?.select()
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewModel.switchGallery(GalleryType.values()[tab.position.coerceIn(0, 2)])
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        viewModel.isLoading.observe(this) { loading ->
            binding.loadingIndicator.visibility = if (loading == true) View.VISIBLE else View.GONE
        }
        viewModel.photos.observe(this) { photos -> show(photos.orEmpty()) }
        viewModel.switchGallery(initial)
    }

    override fun onResume() {
        super.onResume()
        // A photo deleted in the full-screen viewer disappears from the grid.
        viewModel.loadPhotos()
    }

    override fun onDestroy() {
        // Detaching the adapter cancels its pending thumbnail loads.
        binding.photoRecyclerView.adapter = null
        super.onDestroy()
    }

    private fun show(photos: List<PhotoUploadStatus>) {
        val type = viewModel.currentGalleryType.value ?: GalleryType.KEEP
        title = "${getString(R.string.photo_gallery_title)} (${photos.size})"
        binding.photoRecyclerView.adapter = PhotoAdapter(
            photos, type, contentResolver,
            onPhotoClick = { photo, position -> open(type, photos, photo, position) },
            onPhotoLongClick = { photo -> offer(type, photo) },
        )
        if (photos.isEmpty() && viewModel.isLoading.value != true) {
            Toast.makeText(
                this,
                if (type == GalleryType.VIDEO) R.string.no_videos_found else R.string.no_photos_found,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun open(type: GalleryType, photos: List<PhotoUploadStatus>, photo: PhotoUploadStatus, position: Int) {
        if (type == GalleryType.VIDEO) {
            startActivity(
                Intent(this, VideoPlayerActivity::class.java)
                    .putExtra(VideoPlayerActivity.EXTRA_VIDEO_URI, photo.uri.toString())
                    .putExtra(VideoPlayerActivity.EXTRA_TITLE, photo.filename)
            )
        } else {
            startActivity(
                Intent(this, FullscreenPhotoActivity::class.java)
                    .putStringArrayListExtra(
                        FullscreenPhotoActivity.EXTRA_PHOTO_URIS, ArrayList(photos.map { it.uri.toString() }),
                    )
                    .putExtra(FullscreenPhotoActivity.EXTRA_INITIAL_POSITION, position)
            )
        }
    }

    /** Share or delete one item. */
    private fun offer(type: GalleryType, photo: PhotoUploadStatus) {
        val video = type == GalleryType.VIDEO
        AlertDialog.Builder(this)
            .setTitle(photo.filename)
            .setItems(arrayOf(getString(R.string.share_photo), getString(R.string.delete_photo))) { _, which ->
                if (which == 0) share(photo, video) else confirmDelete(photo, video)
            }
            .show()
    }

    private fun share(photo: PhotoUploadStatus, video: Boolean) {
        try {
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType(if (video) "video/mp4" else "image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, photo.uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    getString(R.string.share_photo),
                )
            )
        } catch (e: Exception) {
            Toast.makeText(this, R.string.error_sharing_photo, Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmDelete(photo: PhotoUploadStatus, video: Boolean) {
        AlertDialog.Builder(this)
            .setTitle(if (video) R.string.delete_video_title else R.string.delete_photo_title)
            .setMessage(if (video) R.string.delete_video_message else R.string.delete_photo_message)
            .setPositiveButton(R.string.delete_photo) { _, _ -> viewModel.deletePhoto(photo) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
