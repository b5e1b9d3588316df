/*
 * Binds the activity_core5_install layout's views to typed fields, so callers reach the three
 * buttons, the version input, the progress bar and the four status texts without their own
 * lookups. Both inflate overloads build the view tree and pass its root to bind. Bind looks up
 * each child by ID and either builds the binding or throws, naming the first ID it could not find.
 * getRoot returns the ScrollView root, ready to use as an activity's content view.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tallevo.android.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityCore5InstallBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnDetectTarget;

  @NonNull
  public final MaterialButton btnDownload;

  @NonNull
  public final MaterialButton btnInstall;

  @NonNull
  public final EditText etVersion;

  @NonNull
  public final ProgressBar progressInstall;

  @NonNull
  public final TextView tvApkStatus;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvTargetStatus;

  /**
   * Private, so the only instances come from bind, after all nine child lookups have returned
   * non-null views.
   */
  private ActivityCore5InstallBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnDetectTarget, @NonNull MaterialButton btnDownload,
      @NonNull MaterialButton btnInstall, @NonNull EditText etVersion,
      @NonNull ProgressBar progressInstall, @NonNull TextView tvApkStatus,
      @NonNull TextView tvLog, @NonNull TextView tvProgress, @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.btnDetectTarget = btnDetectTarget;
    this.btnDownload = btnDownload;
    this.btnInstall = btnInstall;
    this.etVersion = etVersion;
    this.progressInstall = progressInstall;
    this.tvApkStatus = tvApkStatus;
    this.tvLog = tvLog;
    this.tvProgress = tvProgress;
    this.tvTargetStatus = tvTargetStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCore5InstallBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCore5InstallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, then adds the view by hand. Inflating with attach set to
    // true would return the parent, but bind needs the layout's own root.
    View root = inflater.inflate(R.layout.activity_core5_install, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent set to true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCore5InstallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block while id still holds the failing ID. For
    // example, if tvLog is absent, id equals R.id.tvLog, and the six views already found are
    // dropped.
    missingId: {
      id = R.id.btnDetectTarget;
      MaterialButton btnDetectTarget = ViewBindings.findChildViewById(rootView, id);
      if (btnDetectTarget == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnInstall;
      MaterialButton btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.etVersion;
      EditText etVersion = ViewBindings.findChildViewById(rootView, id);
      if (etVersion == null) {
        break missingId;
      }

      id = R.id.progressInstall;
      ProgressBar progressInstall = ViewBindings.findChildViewById(rootView, id);
      if (progressInstall == null) {
        break missingId;
      }

      id = R.id.tvApkStatus;
      TextView tvApkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvApkStatus == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvTargetStatus;
      TextView tvTargetStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetStatus == null) {
        break missingId;
      }

      // The cast relies on the layout's root being a ScrollView; any other root type throws
      // ClassCastException.
      return new ActivityCore5InstallBinding((ScrollView) rootView, btnDetectTarget, btnDownload,
          btnInstall, etVersion, progressInstall, tvApkStatus, tvLog, tvProgress, tvTargetStatus);
    }
    // Turns the numeric ID into its full resource name, so the exception message shows a readable
    // view name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
