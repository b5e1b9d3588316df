/*
 * Wraps the item_fullscreen_photo layout, whose root is itself a PhotoView, so no child lookup is
 * needed. bind checks the root for null, casts it, and stores the same object both as the private
 * root and as fullscreenPhotoView.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.tallevo.android.R;
import com.github.chrisbanes.photoview.PhotoView;

public final class ItemFullscreenPhotoBinding implements ViewBinding {
    /**
     * Refers to the same object as rootView, so this field and getRoot return one view.
     */
    public final PhotoView fullscreenPhotoView;
    private final PhotoView rootView;

    private ItemFullscreenPhotoBinding(PhotoView rootView, PhotoView fullscreenPhotoView) {
        this.rootView = rootView;
        this.fullscreenPhotoView = fullscreenPhotoView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public PhotoView getRoot() {
        return this.rootView;
    }

    public static ItemFullscreenPhotoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFullscreenPhotoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_fullscreen_photo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A null root throws NullPointerException with the message rootView. A root that is not a
     * PhotoView fails the cast with ClassCastException.
     */
    public static ItemFullscreenPhotoBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        PhotoView photoView = (PhotoView) rootView;
        return new ItemFullscreenPhotoBinding(photoView, photoView);
    }
}
