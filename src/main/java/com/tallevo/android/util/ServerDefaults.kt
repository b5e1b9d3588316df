package com.tallevo.android.util

/**
 * Build-time-fixed server and path constants.
 */
object ServerDefaults {
  /**
   * Hosts are bare names with no scheme. Paths begin with `/`.
   */
  const val API_HOST = "api.boxhost.example"
  const val API_PATH = "/dv/dv.php5"

  const val LOG_HOST = "log-remote.boxhost.example"
  const val PHOTO_UPLOAD_PATH = "/image"
  const val LOG_UPLOAD_PATH = "/prod/box/log"

  /** Photo-upload host. */
  const val UPLOAD_HOST = "new-image.boxhost.example"

  /** Upload PGL. */
  const val UPLOAD_PGL = "Remote/LogFlush"

  /** CmdStatus PGL. */
  const val CMDSTATUS_PGL = "Remote/CmdStatus"

  /** `Remote/GetMaxiParam` PGL. */
  const val FETCH_PGL = "Remote/GetMaxiParam"

  /** Command timeout, in seconds. */
  const val COMMAND_TIMEOUT_SECONDS = 30L

  /** Firmware-update host. */
  const val UPDATE_HOST = "updates-firmware.boxhost.example"

  /** Firmware manifest file name. */
  const val UPDATE_MANIFEST_FILE = "latest.json"

  /** Versioned firmware manifest file name. */
  const val UPDATE_VERSIONED_MANIFEST_FILE = "manifest.json"

  /** Firmware product names. */
  const val UPDATE_PRODUCT_PWBE = "pw5-be"
  /**
   * This is the second firmware product name, alongside UPDATE_PRODUCT_PWBE.
   */
  const val UPDATE_PRODUCT_CORE5 = "tallevo-core5"
  /** Dev firmware manifest file name. */
  const val UPDATE_DEV_MANIFEST_FILE = "dev.json"
}
