/*
 * Declares the views of the activity_photo_gallery layout that a data binding exposes: a loading
 * indicator, a RecyclerView for photos, a TabLayout and three TabItem entries. The class is
 * abstract; every static inflate and bind method ends in ViewDataBinding, which creates the
 * instance for that layout ID, and the overloads without a component argument fill in
 * DataBindingUtil.getDefaultComponent().
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevo.android.R;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

public abstract class ActivityPhotoGalleryBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final RecyclerView photoRecyclerView;

  @NonNull
  public final TabItem tabKeep;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TabItem tabPending;

  @NonNull
  public final TabItem tabVideo;

  /**
   * Forwards the component, root view and _localFieldCount to ViewDataBinding and stores the six
   * views as given, without null checks.
   */
  protected ActivityPhotoGalleryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar loadingIndicator, RecyclerView photoRecyclerView, TabItem tabKeep,
      TabLayout tabLayout, TabItem tabPending, TabItem tabVideo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingIndicator = loadingIndicator;
    this.photoRecyclerView = photoRecyclerView;
    this.tabKeep = tabKeep;
    this.tabLayout = tabLayout;
    this.tabPending = tabPending;
    this.tabVideo = tabVideo;
  }

  @NonNull
  public static ActivityPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot is forwarded as is, rather than handled with a separate addView as in the
    // view-binding classes.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   *
   * Use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
   */
  @Deprecated
  @NonNull
  public static ActivityPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPhotoGalleryBinding>inflateInternal(inflater, R.layout.activity_photo_gallery, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Routes through the deprecated overload with the default component, which inflates with no
    // parent and attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   *
   * Use {@link #inflate(LayoutInflater)} instead.
   */
  @Deprecated
  @NonNull
  public static ActivityPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPhotoGalleryBinding>inflateInternal(inflater, R.layout.activity_photo_gallery, null, false, component);
  }

  @NonNull
  public static ActivityPhotoGalleryBinding bind(@NonNull View view) {
    // Binds an already inflated view using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   *
   * Use {@link #bind(View)} instead.
   */
  @Deprecated
  @NonNull
  public static ActivityPhotoGalleryBinding bind(@NonNull View view,
      @Nullable Object component) {
    // ViewDataBinding.bind is typed to the base class, so the result is cast; the layout ID tells
    // it which layout the view is expected to come from.
    return (ActivityPhotoGalleryBinding)bind(component, view, R.layout.activity_photo_gallery);
  }
}
