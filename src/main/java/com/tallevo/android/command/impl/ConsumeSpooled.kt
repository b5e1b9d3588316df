package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.service.PhotoPipeline
import java.io.File
import kotlinx.coroutines.channels.Channel

/** Drains the spool queue through the shared photo pipeline, recording
 *  each outcome. */
internal suspend fun consumeSpooled(
    context: Context,
    spooled: Channel<File>,
    outcomes: MutableList<PhotoPipeline.Outcome>,
) = PhotoPipeline.consume(context, spooled) { outcomes += it }
