// Stand-in for the PhotoView library's tap callback (see PhotoView.java in this folder).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /** x and y are the tap position within the displayed image, from 0 to 1. */
    void onPhotoTap(ImageView view, float x, float y);
}
