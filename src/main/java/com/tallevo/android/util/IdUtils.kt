package com.tallevo.android.util

import android.content.Context
import android.provider.Settings

import com.tallevo.android.provisioning.DeviceProvisioningManager

object IdUtils {

    /**
     * Trả về device ID từ DeviceProvisioningManager (có fallback).
     *
     * Phương thức này là cách duy nhất được khuyên dùng.
     */
    fun getDeviceId(context: Context): String {
        return DeviceProvisioningManager.getDeviceIdOrFallback(context)
    }

    /**
     * Lấy trực tiếp ANDROID_ID từ hệ thống, hoặc "not_found" nếu không có.
     */
    @Deprecated(
        message = "Use getDeviceId(context)",
        replaceWith = ReplaceWith("getDeviceId(context)")
    )
    fun getLegacyAndroidId(context: Context): String {
        // Settings.Secure.getString may return null; the literal "not_found" is returned instead,
        // so the result is never null.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "not_found"
    }
}
