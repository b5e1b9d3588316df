package com.tallevo.android.data

/**
 * Gallery screen type.
 */
enum class GalleryType { KEEP, PENDING, VIDEO }
