/*
 * Plays one video, passed as a URI string extra, in a VideoView with standard media controls.
 * onPause captures the playback position, onSaveInstanceState stores it under the key position,
 * and onCreate reads it back. The prepared listener then seeks to it before starting, so playback
 * resumes where it stopped. Any playback error is logged, shown as a toast and closes the
 * activity.
 */
package com.tallevo.android.ui

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.tallevo.android.R
import com.tallevo.android.util.MasterLogger

class VideoPlayerActivity : AppCompatActivity() {

    private lateinit var videoView: VideoView
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.gallery_video)

        // Without a URI extra there is nothing to play, so the activity finishes and returns
        // before any view is built.
        val videoUri = intent.getStringExtra(EXTRA_VIDEO_URI)?.let { Uri.parse(it) } ?: run {
            finish()
            return
        }

        videoView = VideoView(this)
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(videoView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
        setContentView(container)

        position = savedInstanceState?.getInt("position") ?: 0

        val controller = MediaController(this).apply { setAnchorView(videoView) }
        videoView.setMediaController(controller)
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // over the toast.
        videoView.setOnErrorListener { _, what, extra ->
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.UI,
                "video_player",
                "video_playback_error",
                mapOf("uri" to videoUri.toString(), "what" to what, "extra" to extra)
            )
            Toast.makeText(this, R.string.video_playback_error, Toast.LENGTH_SHORT).show()
            finish()
            true
        }
        // The seek waits for preparation because the position can only be applied once the media
        // is loaded; a position of 0 starts from the beginning.
        videoView.setOnPreparedListener {
            videoView.seekTo(position)
            videoView.start()
        }
        videoView.setVideoURI(videoUri)
    }

    override fun onPause() {
        super.onPause()
        position = videoView.currentPosition
        videoView.pause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("position", position)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val EXTRA_VIDEO_URI = "extra_video_uri"
        const val EXTRA_TITLE = "extra_title"
    }
}
