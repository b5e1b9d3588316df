/*
 * Binds the item_photo layout to final fields. The layout is a FrameLayout root holding two image
 * views, a LinearLayout and a text view. inflate builds the tree and passes its root to bind. bind
 * finds the four children in order and throws, naming the first one that is missing.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tallevo.android.R;

public final class ItemPhotoBinding implements ViewBinding {
    public final ImageView photoImageView;
    /**
     * Reached only through getRoot. bind casts the root to FrameLayout, so any other root type
     * fails with ClassCastException.
     */
    private final FrameLayout rootView;
    public final LinearLayout statusBadge;
    public final ImageView statusIcon;
    public final TextView statusText;

    private ItemPhotoBinding(FrameLayout rootView, ImageView photoImageView, LinearLayout statusBadge, ImageView statusIcon, TextView statusText) {
        this.rootView = rootView;
        this.photoImageView = photoImageView;
        this.statusBadge = statusBadge;
        this.statusIcon = statusIcon;
        this.statusText = statusText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ItemPhotoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching and adds the root to parent afterwards. parent must be non-null
     * when attachToParent is true, and the return value is always the layout root.
     */
    public static ItemPhotoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_photo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemPhotoBinding bind(View rootView) {
        // id tracks the current lookup. If only statusText is missing, the first three lookups
        // succeed, id ends as R.id.statusText, and the message names it.
        int id = R.id.photoImageView;
        ImageView photoImageView = (ImageView) ViewBindings.findChildViewById(rootView, R.id.photoImageView);
        if (photoImageView != null) {
            id = R.id.statusBadge;
            LinearLayout statusBadge = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.statusBadge);
            if (statusBadge != null) {
                id = R.id.statusIcon;
                ImageView statusIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.statusIcon);
                if (statusIcon != null) {
                    id = R.id.statusText;
                    TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, R.id.statusText);
                    if (statusText != null) {
                        return new ItemPhotoBinding((FrameLayout) rootView, photoImageView, statusBadge, statusIcon, statusText);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Reached only when a lookup returned null. The message carries the package-qualified
        // resource name of the first missing ID.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
