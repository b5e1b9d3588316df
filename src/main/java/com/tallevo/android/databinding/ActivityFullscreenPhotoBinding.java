package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.tallevo.android.R;

/** View binding of R.layout.activity_fullscreen_photo (the full-screen photo viewer). */
public final class ActivityFullscreenPhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final LinearLayout controlsOverlay;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final TextView photoCounterText;

  @NonNull
  public final ViewPager2 photoViewPager;

  private ActivityFullscreenPhotoBinding(@NonNull FrameLayout rootView, @NonNull ImageButton closeButton,
      @NonNull LinearLayout controlsOverlay, @NonNull ImageButton deleteButton,
      @NonNull TextView photoCounterText, @NonNull ViewPager2 photoViewPager) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.controlsOverlay = controlsOverlay;
    this.deleteButton = deleteButton;
    this.photoCounterText = photoCounterText;
    this.photoViewPager = photoViewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_fullscreen_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenPhotoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }
      id = R.id.controlsOverlay;
      LinearLayout controlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (controlsOverlay == null) {
        break missingId;
      }
      id = R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }
      id = R.id.photoCounterText;
      TextView photoCounterText = ViewBindings.findChildViewById(rootView, id);
      if (photoCounterText == null) {
        break missingId;
      }
      id = R.id.photoViewPager;
      ViewPager2 photoViewPager = ViewBindings.findChildViewById(rootView, id);
      if (photoViewPager == null) {
        break missingId;
      }
      return new ActivityFullscreenPhotoBinding((FrameLayout) rootView, closeButton, controlsOverlay,
          deleteButton, photoCounterText, photoViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
