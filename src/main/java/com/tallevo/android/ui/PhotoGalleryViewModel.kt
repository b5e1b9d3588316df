/*
 * Keeps the gallery screen's media list and loading flag, and rebuilds the list whenever the
 * selected gallery type changes or a photo is deleted. Each load cancels the one before it. It
 * then reads videos from the video repository, or photos from the image repository's pending or
 * keep storage, on the IO dispatcher and maps each item to a PhotoUploadStatus. Pending photos get
 * their state from WorkManager work tagged "photo_upload". Every other item is marked SUCCESS.
 */
package com.tallevo.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tallevo.android.data.GalleryType
import com.tallevo.android.data.PhotoUploadStatus
import com.tallevo.android.data.UploadState
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.repository.ImageRepository.Companion.StorageType
import com.tallevo.android.repository.VideoRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoGalleryViewModel(application: Application) : AndroidViewModel(application) {
    
    internal val imageRepository = ImageRepository.getInstance(application)
    private val workManager = WorkManager.getInstance(application)
    
    private val _photos = MutableLiveData<List<PhotoUploadStatus>>()
    val photos: LiveData<List<PhotoUploadStatus>> = _photos
    
    internal val _currentGalleryType = MutableLiveData(GalleryType.KEEP)
    val currentGalleryType: LiveData<GalleryType> = _currentGalleryType
    
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading
    
    /**
     * Holds the latest load so the next one can cancel it. Otherwise a slower earlier load could
     * overwrite the list of a newly chosen gallery.
     */
    private var loadJob: Job? = null
    
    /**
     * The first load uses the default KEEP gallery.
     */
    init {
        loadPhotos()
    }
    
    fun switchGallery(type: GalleryType) {
        // Choosing the gallery already shown does nothing, so there is no redundant reload.
        if (_currentGalleryType.value != type) {
            _currentGalleryType.value = type
            loadPhotos()
        }
    }
    
    fun loadPhotos() {
        // Cancel first, so only one load at a time can write to _photos.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            
            if (_currentGalleryType.value == GalleryType.VIDEO) {
                _photos.value = withContext(Dispatchers.IO) {
                    VideoRepository.getInstance(getApplication()).list().map { 
                        PhotoUploadStatus(
                            uri = it.uri,
                            filename = it.filename,
                            timestamp = it.timestamp,
                            status = UploadState.SUCCESS,
                            durationMs = it.durationMs
                        )
                    }
                }
            } else {
                // VIDEO is already handled above, so only PENDING maps to pending storage; KEEP
                // and any other value read keep storage.
                val storageType = when (_currentGalleryType.value) {
                    GalleryType.PENDING -> StorageType.PENDING
                    else -> StorageType.KEEP
                }
                _photos.value = withContext(Dispatchers.IO) {
                    val photoInfos = imageRepository.listPhotos(storageType)
                    // Each pending photo makes its own getUploadStatus call, and each call reads
                    // the whole list of tagged work.
                    if (_currentGalleryType.value == GalleryType.PENDING) {
                        photoInfos.map { photoInfo ->
                            val status = getUploadStatus(photoInfo.filename)
                            PhotoUploadStatus(
                                uri = photoInfo.uri,
                                filename = photoInfo.filename,
                                timestamp = photoInfo.timestamp,
                                status = status.state,
                                retryCount = status.retryCount,
                                workId = status.workId,
                                errorMessage = status.errorMessage
                            )
                        }
                    } else {
                        photoInfos.map { photoInfo ->
                            PhotoUploadStatus(
                                uri = photoInfo.uri,
                                filename = photoInfo.filename,
                                timestamp = photoInfo.timestamp,
                                status = UploadState.SUCCESS
                            )
                        }
                    }
                }
            }
            
            // Reached only if this job was not cancelled. A load that replaces it sets and clears
            // the flag itself.
            _isLoading.value = false
        }
    }
    
    /**
     * Blocks on WorkManager's future inside the IO context. It maps the first work whose tags
     * include the filename to a display state, and if several match, list order decides which one
     * is used.
     */
    internal suspend fun getUploadStatus(filename: String): UploadStatusInfo = withContext(Dispatchers.IO) {
        try {
            // First work that is tagged with the filename
            val workInfos = workManager.getWorkInfosByTag("photo_upload").get()
            val workInfo = workInfos.firstOrNull { info ->
                info.tags.contains(filename)
            }
            
            when {
                // A photo with no matching work is shown as pending with zero retries.
                workInfo == null -> UploadStatusInfo(
                    state = UploadState.PENDING,
                    retryCount = 0
                )
                workInfo.state == WorkInfo.State.RUNNING -> UploadStatusInfo(
                    state = UploadState.UPLOADING,
                    retryCount = workInfo.runAttemptCount,
                    workId = workInfo.id.toString()
                )
                workInfo.state == WorkInfo.State.SUCCEEDED -> UploadStatusInfo(
                    state = UploadState.SUCCESS,
                    retryCount = workInfo.runAttemptCount,
                    workId = workInfo.id.toString()
                )
                // This must come before the plain FAILED branch. A run count of 10 gives
                // FAILED_FINAL, while 9 falls through to FAILED.
                workInfo.state == WorkInfo.State.FAILED && workInfo.runAttemptCount >= 10 -> UploadStatusInfo(
                    state = UploadState.FAILED_FINAL,
                    retryCount = workInfo.runAttemptCount,
                    workId = workInfo.id.toString(),
                    errorMessage = "Max retries reached"
                )
                workInfo.state == WorkInfo.State.FAILED -> UploadStatusInfo(
                    state = UploadState.FAILED,
                    retryCount = workInfo.runAttemptCount,
                    workId = workInfo.id.toString(),
                    errorMessage = "Upload failed"
                )
                else -> UploadStatusInfo(
                    state = UploadState.PENDING,
                    retryCount = 0,
                    workId = workInfo.id.toString()
                )
            }
        } catch (e: Exception) {
            // Any error in the lookup looks the same as having no work: pending, zero retries and
            // no workId.
            UploadStatusInfo(UploadState.PENDING, 0)
        }
    }
    
    /**
     * Deletes on IO, then reloads on the scope's own dispatcher so the list drops the removed
     * photo.
     */
    fun deletePhoto(photo: PhotoUploadStatus) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                imageRepository.deletePhoto(photo.uri)
            }
            loadPhotos()
        }
    }
    
    /**
     * Carries the looked-up upload state, run count, work id and message into each pending
     * PhotoUploadStatus.
     */
    internal data class UploadStatusInfo(
        val state: UploadState,
        val retryCount: Int,
        val workId: String? = null,
        val errorMessage: String? = null
    )
}
