/*
 * Shows each photo URI as a zoomable PhotoView page. Each page shows a placeholder first, then the
 * full-resolution bitmap, which is decoded on the IO dispatcher and set on the main thread. Each
 * holder keeps its own load Job, cancelled when the holder is rebound or recycled, so a slow
 * decode cannot land on a view that now shows another photo. Detaching from the RecyclerView
 * cancels all loads in the shared scope.
 */
package com.tallevo.android.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevo.android.R
import com.tallevo.android.util.BitmapUtils
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adapter for displaying photos in fullscreen gallery view
 * Uses PhotoView for zoom/pan gestures
 */
class FullscreenPhotoAdapter(
    private val context: Context,
    private val photoUris: List<String>,
    private val onPhotoTap: () -> Unit
) : RecyclerView.Adapter<FullscreenPhotoAdapter.PhotoViewHolder>() {

    /**
     * With SupervisorJob, one failed load does not cancel the scope or the other pages' loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fullscreen_photo, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val uri = photoUris[position]

        // Load full resolution image in background
        holder.photoView.setImageResource(R.drawable.ic_app_icon) // Placeholder

        // A recycled holder may still be loading an earlier URI, and that bitmap could otherwise
        // arrive after this one's.
        holder.loadJob?.cancel()
        holder.loadJob = scope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    // Load full resolution image
                    BitmapUtils.loadFullResolutionImage(context, uri)
                }
                // This runs back on Main. If the job was cancelled during the decode, withContext
                // throws instead of returning, so a stale bitmap is not set.
                holder.photoView.setImageBitmap(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Forward taps to the caller
        holder.photoView.setOnPhotoTapListener { _, _, _ ->
            onPhotoTap()
        }
    }

    override fun getItemCount() = photoUris.size

    override fun onViewRecycled(holder: PhotoViewHolder) {
        super.onViewRecycled(holder)
        holder.loadJob?.cancel()
        holder.loadJob = null
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // cancelChildren, rather than cancel, leaves the scope usable if the adapter is attached
        // again.
        scope.coroutineContext.cancelChildren()
    }

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoView: PhotoView = itemView.findViewById(R.id.fullscreenPhotoView)

        var loadJob: Job? = null
    }
}
