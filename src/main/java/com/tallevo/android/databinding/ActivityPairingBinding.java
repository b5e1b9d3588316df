/*
 * Holds typed references to the ten views of the activity_pairing layout, whose root is a
 * ScrollView: four buttons, two LinearLayout sections, a progress bar and three text labels.
 * inflate builds the tree from that layout and passes it to bind, which resolves every ID in a
 * fixed order and constructs the object only when all ten are present, otherwise throwing for the
 * first missing one.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tallevo.android.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityPairingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnPairExisting;

  @NonNull
  public final MaterialButton btnProvisionVirgin;

  @NonNull
  public final MaterialButton btnRebootBox;

  @NonNull
  public final LinearLayout layoutModeSelect;

  @NonNull
  public final LinearLayout layoutProgress;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvKnownDevice;

  @NonNull
  public final TextView tvStepMessage;

  @NonNull
  public final TextView tvStepTitle;

  /**
   * Private, so bind is the only creator, and it passes only non-null views found under the same
   * root.
   */
  private ActivityPairingBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnPairExisting, @NonNull MaterialButton btnProvisionVirgin,
      @NonNull MaterialButton btnRebootBox, @NonNull LinearLayout layoutModeSelect,
      @NonNull LinearLayout layoutProgress, @NonNull ProgressBar progressBar,
      @NonNull TextView tvKnownDevice, @NonNull TextView tvStepMessage,
      @NonNull TextView tvStepTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnPairExisting = btnPairExisting;
    this.btnProvisionVirgin = btnProvisionVirgin;
    this.btnRebootBox = btnRebootBox;
    this.layoutModeSelect = layoutModeSelect;
    this.layoutProgress = layoutProgress;
    this.progressBar = progressBar;
    this.tvKnownDevice = tvKnownDevice;
    this.tvStepMessage = tvStepMessage;
    this.tvStepTitle = tvStepTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent the root gets no parent layout params and stays detached until the caller adds
   * it somewhere.
   */
  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false and added by hand afterwards, so the
   * returned root is the ScrollView rather than parent; parent must be non-null whenever
   * attachToParent is true.
   */
  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches below rootView only; a rootView with no children makes the first lookup, btnCancel,
   * fail and be the one reported.
   */
  @NonNull
  public static ActivityPairingBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be reported by name.
    int id;
    // A null result breaks out of the block with id still naming that view, skipping the return so
    // control reaches the exception.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnPairExisting;
      MaterialButton btnPairExisting = ViewBindings.findChildViewById(rootView, id);
      if (btnPairExisting == null) {
        break missingId;
      }

      id = R.id.btnProvisionVirgin;
      MaterialButton btnProvisionVirgin = ViewBindings.findChildViewById(rootView, id);
      if (btnProvisionVirgin == null) {
        break missingId;
      }

      id = R.id.btnRebootBox;
      MaterialButton btnRebootBox = ViewBindings.findChildViewById(rootView, id);
      if (btnRebootBox == null) {
        break missingId;
      }

      // layoutModeSelect and layoutProgress are both bound regardless of their initial visibility,
      // since the search does not skip hidden views.
      id = R.id.layoutModeSelect;
      LinearLayout layoutModeSelect = ViewBindings.findChildViewById(rootView, id);
      if (layoutModeSelect == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      LinearLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvKnownDevice;
      TextView tvKnownDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvKnownDevice == null) {
        break missingId;
      }

      id = R.id.tvStepMessage;
      TextView tvStepMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvStepMessage == null) {
        break missingId;
      }

      id = R.id.tvStepTitle;
      TextView tvStepTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStepTitle == null) {
        break missingId;
      }

      // The ScrollView cast happens only after all ten views are found, so a root of another type
      // raises ClassCastException here instead of the missing-view message.
      return new ActivityPairingBinding((ScrollView) rootView, btnCancel, btnPairExisting,
          btnProvisionVirgin, btnRebootBox, layoutModeSelect, layoutProgress, progressBar,
          tvKnownDevice, tvStepMessage, tvStepTitle);
    }
    // getResourceName needs the ID to exist in the app's resources, which holds here because every
    // id assigned above comes from R.id.
    String missingId = rootView.getResources().getResourceName(id);
    // The only way out of bind besides the return; views found before the failing lookup are
    // discarded.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
