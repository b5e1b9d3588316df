/*
 * Binding for the activity_kiosk layout, which exposes only its FrameLayout root and no child
 * views. inflate inflates the layout, optionally attaches it to a parent, and passes the root to
 * bind, which checks it and wraps it.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tallevo.android.R;

public final class ActivityKioskBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActivityKioskBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_kiosk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKioskBinding bind(@NonNull View rootView) {
    // The check is needed because casting null does not throw; without it, a null root would
    // produce a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout's root is not a FrameLayout.
    return new ActivityKioskBinding((FrameLayout) rootView);
  }
}
