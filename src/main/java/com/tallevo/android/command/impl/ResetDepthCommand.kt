/*
 * Clears the stored scene depth state by calling SceneDepthStore.forget with the source label
 * "command". It returns SUCCESS if that call returns, and FAILURE if it throws, after passing the
 * exception to ExceptionHandler.
 */
package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.smart.SceneDepthStore
import com.tallevo.android.util.ExceptionHandler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Forgets the stored scene depth state via [SceneDepthStore].
 */
class ResetDepthCommand(
    private val context: Context
) : Command {

    private val cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
    }

    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        return try {
            SceneDepthStore.forget(context, "command")
            Command.Result.SUCCESS
        } catch (e: Exception) {
            // The tag is written inline here because this class has no TAG constant.
            ExceptionHandler.handle(context, "ResetDepthCommand", "reset depth", e)
            Command.Result.FAILURE
        }
    }
}
