/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served on Maven Central):
 * only the members the app calls. See PhotoView.java.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** Called on a single tap on the photo, with the tap position as a fraction (0..1) of the photo. */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
