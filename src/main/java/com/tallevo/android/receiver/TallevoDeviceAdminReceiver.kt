package com.tallevo.android.receiver

import android.app.admin.DeviceAdminReceiver

/**
 * The app's device-admin component: as device owner it runs the kiosk, installs updates and
 * sets the device policies (declared in the manifest with res/xml/device_admin_policies).
 */
class TallevoDeviceAdminReceiver : DeviceAdminReceiver()
