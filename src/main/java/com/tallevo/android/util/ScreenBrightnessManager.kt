package com.tallevo.android.util

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver

/**
 * Screen brightness lock (device owner only): the brightness mode is set to manual and the
 * brightness found at start is kept; a ContentObserver puts both back whenever they change.
 */
object ScreenBrightnessManager {

    private const val TAG = "ScreenBrightnessManager"

    private var observer: ContentObserver? = null

    fun start(context: Context) {
        val app = context.applicationContext
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(app.packageName) || observer != null) return
        val admin = ComponentName(app, TallevoDeviceAdminReceiver::class.java)
        val resolver = app.contentResolver
        val locked = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        val enforce = {
            val mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            val level = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, locked)
            if (mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL.toString())
            }
            if (level != locked) {
                dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS, locked.toString())
            }
        }
        enforce()
        val obs = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                try { enforce() } catch (e: Exception) { ExceptionHandler.handle(app, TAG, "enforce brightness", e) }
            }
        }
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, obs)
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, obs)
        observer = obs
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "brightness_locked", mapOf("brightness" to locked))
    }
}
