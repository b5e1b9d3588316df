package com.tallevo.android.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.tallevo.android.R
import com.tallevo.android.databinding.ActivityFullscreenPhotoBinding
import com.tallevo.android.util.hideSystemBarsForFullscreen

import java.io.File

/**
 * Fullscreen Photo Viewer Activity
 * 
 * Displays photos in fullscreen with swipe navigation.
 * Features:
 * - Immersive fullscreen mode (hides system UI)
 * - Swipe left/right to navigate between photos
 * - Delete functionality
 * - Photo counter (current/total)
 */
class FullscreenPhotoActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityFullscreenPhotoBinding
    /**
     * Assigned only after the intent list passes the null/empty check; onCreate returns before any
     * use otherwise.
     */
    private lateinit var photoUris: List<String>
    private var currentPosition: Int = 0
    private var controlsVisible: Boolean = true
    
    companion object {
        const val EXTRA_PHOTO_URIS = "extra_photo_uris"
        const val EXTRA_INITIAL_POSITION = "extra_initial_position"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Hide ActionBar for true fullscreen
        supportActionBar?.hide()
        
        binding = ActivityFullscreenPhotoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Setup immersive fullscreen mode
        setupImmersiveMode()
        
        // Get photo URIs and initial position from intent
        val uriList = intent.getStringArrayListExtra(EXTRA_PHOTO_URIS)
        // Missing extra defaults to the first photo.
        currentPosition = intent.getIntExtra(EXTRA_INITIAL_POSITION, 0)
        
        // A null or empty list closes the viewer before the pager or controls are set up.
        if (uriList.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.error_loading_photos), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        photoUris = uriList
        
        setupViewPager()
        setupControls()
    }
    
    /**
     * Setup fullscreen immersive mode
     * Hides status bar and navigation bar for edge-to-edge viewing
     */
    private fun setupImmersiveMode() {
        hideSystemBarsForFullscreen()
    }
    
    /**
     * Setup ViewPager2 with photo adapter
     */
    private fun setupViewPager() {
        val adapter = FullscreenPhotoAdapter(this, photoUris) {
            // Toggle controls visibility when photo is tapped
            toggleControls()
        }
        
        binding.photoViewPager.adapter = adapter
        // false jumps straight to the page without a scroll animation.
        binding.photoViewPager.setCurrentItem(currentPosition, false)
        
        // Update counter when page changes
        binding.photoViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Tracks the visible page so delete and the counter act on the photo on screen.
                currentPosition = position
                updatePhotoCounter()
            }
        })
        
        // Set initial counter
        updatePhotoCounter()
    }
    
    /**
     * Setup button listeners
     */
    private fun setupControls() {
        // Close button
        binding.closeButton.setOnClickListener {
            finish()
        }
        
        // Delete button
        binding.deleteButton.setOnClickListener {
            deleteCurrentPhoto()
        }
    }
    
    /**
     * Update photo counter display
     */
    private fun updatePhotoCounter() {
        // Displayed 1-based: position 0 of 5 photos reads as 1 of 5.
        val counterText = getString(
            R.string.photo_counter_format,
            currentPosition + 1,
            photoUris.size
        )
        binding.photoCounterText.text = counterText
    }
    
    /**
     * Toggle visibility of control overlay
     */
    private fun toggleControls() {
        controlsVisible = !controlsVisible
        binding.controlsOverlay.visibility = if (controlsVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
    
    /**
     * Show delete confirmation dialog and delete current photo
     */
    private fun deleteCurrentPhoto() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_photo_title)
            .setMessage(R.string.delete_photo_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                performDelete()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    
    /**
     * Perform the actual photo deletion
     */
    private fun performDelete() {
        val photoUri = photoUris[currentPosition]
        
        try {
            val deleted = if (photoUri.startsWith("content://")) {
                // For content URIs, delete through the content resolver
                val uri = Uri.parse(photoUri)
                // delete() returns the number of rows removed, so 0 means nothing was deleted.
                contentResolver.delete(uri, null, null) > 0
            } else {
                // For file paths, delete the file
                val file = File(photoUri)
                file.delete()
            }
            
            if (deleted) {
                Toast.makeText(this, getString(R.string.photo_deleted_success), Toast.LENGTH_SHORT).show()
                
                // If this was the last photo, close the activity
                if (photoUris.size == 1) {
                    finish()
                    return
                }
                
                // Remove photo from list and update ViewPager
                val newList = photoUris.toMutableList()
                newList.removeAt(currentPosition)
                photoUris = newList
                
                // Update adapter
                val adapter = FullscreenPhotoAdapter(this, photoUris) {
                    toggleControls()
                }
                binding.photoViewPager.adapter = adapter
                
                // Adjust current position if needed
                if (currentPosition >= photoUris.size) {
                    currentPosition = photoUris.size - 1
                }
                binding.photoViewPager.setCurrentItem(currentPosition, false)
                updatePhotoCounter()
                
            } else {
                Toast.makeText(this, getString(R.string.error_deleting_photo), Toast.LENGTH_SHORT).show()
            }
            
        } catch (e: Exception) {
            // Any exception, such as a refused resolver delete, is reported the same as a failed
            // delete and the list is left unchanged.
            Toast.makeText(this, getString(R.string.error_deleting_photo), Toast.LENGTH_SHORT).show()
        }
    }
    
    override fun onDestroy() {
        // Detaching the adapter cancels its pending photo loads.
        binding.photoViewPager.adapter = null
        super.onDestroy()
    }

    /**
     * Handle system UI changes (like navigation bar coming back)
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after the delete dialog, hides the system bars again.
        if (hasFocus) {
            setupImmersiveMode()
        }
    }
}
