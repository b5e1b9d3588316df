/*
 * Binds a list of media items to grid cells, loading each cell's image off the main thread and
 * drawing a badge whose content depends on the gallery type. onBindViewHolder sets a placeholder,
 * cancels the holder's earlier load and launches a new one on a shared main-thread scope. The
 * decode runs on the IO dispatcher, and the bitmap is then set back on the main thread.
 * onViewRecycled stops a holder's load, and onDetachedFromRecyclerView stops every load in the
 * scope. Clicks are handed to the caller's callbacks.
 */
package com.tallevo.android.ui

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevo.android.R
import com.tallevo.android.data.GalleryType
import com.tallevo.android.data.PhotoUploadStatus
import com.tallevo.android.data.UploadState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ============================================
// PhotoAdapter
// ============================================
class PhotoAdapter(
    private val photos: List<PhotoUploadStatus>,
    val galleryType: GalleryType,
    val contentResolver: ContentResolver,
    private val onPhotoClick: (PhotoUploadStatus, Int) -> Unit,
    private val onPhotoLongClick: (PhotoUploadStatus) -> Unit = {}
) : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {

    // SupervisorJob keeps one failed or cancelled load from cancelling the other cells' loads, and
    // the Main dispatcher lets each job touch views directly after its IO step.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoImageView: ImageView =
            itemView.findViewById(R.id.photoImageView)
        val statusBadge: LinearLayout =
            itemView.findViewById(R.id.statusBadge)
        val statusIcon: ImageView =
            itemView.findViewById(R.id.statusIcon)
        val statusText: TextView =
            itemView.findViewById(R.id.statusText)
        // The load currently started for this holder; it is replaced on every bind and cleared on
        // recycle.
        var loadJob: Job? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photo, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photo = photos[position]

        // Show a placeholder, then load the image asynchronously
        holder.photoImageView.setImageResource(R.drawable.ic_app_icon)

        // A reused holder may still have a load running for its previous item, so that load is
        // cancelled before the new one starts; otherwise both could race to set the image.
        holder.loadJob?.cancel()
        holder.loadJob = scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                if (galleryType == GalleryType.VIDEO) {
                    // Videos: let the ContentResolver build a thumbnail
                    try {
                        // A 360x240 thumbnail is requested; any exception yields null, which
                        // leaves the placeholder in place.
                        contentResolver.loadThumbnail(photo.uri, Size(360, 240), null)
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    // For photos: decode at a fixed sample size to reduce memory usage
                    try {
                        // If the resolver returns no stream, the block returns null and the
                        // placeholder stays.
                        val inputStream = contentResolver.openInputStream(photo.uri)
                            ?: return@withContext null

                        inputStream.use { stream ->
                            val options = BitmapFactory.Options().apply {
                                // Each side is divided by 4, so a 4000x3000 photo decodes to
                                // 1000x750.
                                inSampleSize = 4  // Load at 1/4 resolution (saves 16x memory)
                            }
                            BitmapFactory.decodeStream(stream, null, options)
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
            }

            // A null bitmap from either branch keeps the placeholder.
            bitmap?.let {
                holder.photoImageView.setImageBitmap(it)
            }
        }

        // Upload status badge for the pending gallery, duration badge for videos
        when (galleryType) {
            GalleryType.PENDING -> {
                holder.statusBadge.visibility = View.VISIBLE
                // Visibility is reset on every bind because a recycled holder may still be GONE
                // from an earlier item; updateStatusBadge may then hide it again.
                updateStatusBadge(holder, photo)
            }
            GalleryType.VIDEO -> {
                // Show duration badge instead of upload status
                holder.statusBadge.visibility = View.VISIBLE
                holder.statusIcon.setImageResource(R.drawable.ic_play_circle)
                // For durationMs 125500, totalSec is 125 and the text is "2:05"; a null duration
                // shows "0:00". Minutes are not split into hours, so 3725 s shows "62:05".
                val totalSec = (photo.durationMs ?: 0L) / 1000
                holder.statusText.text = String.format("%d:%02d", totalSec / 60, totalSec % 60)
            }
            else -> holder.statusBadge.visibility = View.GONE
        }

        // Click handler
        holder.itemView.setOnClickListener {
            // The position is captured at bind time, and the click reports that index.
            onPhotoClick(photo, position)
        }

        // Long-click handler
        holder.itemView.setOnLongClickListener {
            onPhotoLongClick(photo)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    private fun updateStatusBadge(holder: PhotoViewHolder, photo: PhotoUploadStatus) {
        when (photo.status) {
            UploadState.PENDING -> {
                holder.statusIcon.setImageResource(R.drawable.ic_pending)
                holder.statusText.text = "Pending"
            }
            UploadState.UPLOADING -> {
                holder.statusIcon.setImageResource(R.drawable.ic_upload)
                holder.statusText.text = "Uploading"
            }
            UploadState.FAILED -> {
                holder.statusIcon.setImageResource(R.drawable.ic_retry)
                // For example, a retryCount of 2 shows "Retry 2".
                holder.statusText.text = "Retry ${photo.retryCount}"
            }
            UploadState.FAILED_FINAL -> {
                holder.statusIcon.setImageResource(R.drawable.ic_error)
                holder.statusText.text = "Failed"
            }
            UploadState.SUCCESS -> {
                // Hide the badge for successful photos
                holder.statusBadge.visibility = View.GONE
            }
            else -> {}
        }
    }

    override fun onViewRecycled(holder: PhotoViewHolder) {
        super.onViewRecycled(holder)
        holder.loadJob?.cancel()
        holder.loadJob = null
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Only the children are cancelled, so the scope stays usable and can launch loads again if
        // the adapter is reattached.
        scope.coroutineContext.cancelChildren()
    }

    // The list is fixed at construction, so the count is its size.
    override fun getItemCount(): Int = photos.size
}
