package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.tallevo.android.R;

/**
 * Binding for activity_activation (ActivationActivity): device id, status, progress, attempt
 * counter, retry countdown and the retry / initialize-box buttons.
 */
public final class ActivityActivationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activationTitle;

  @NonNull
  public final TextView attemptCounter;

  @NonNull
  public final TextView deviceIdText;

  @NonNull
  public final MaterialButton initializeBoxButton;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final TextView retryCountdown;

  @NonNull
  public final TextView statusMessage;

  private ActivityActivationBinding(@NonNull LinearLayout rootView, @NonNull TextView activationTitle,
      @NonNull TextView attemptCounter, @NonNull TextView deviceIdText,
      @NonNull MaterialButton initializeBoxButton, @NonNull ImageView logoImage,
      @NonNull ProgressBar progressBar, @NonNull MaterialButton retryButton,
      @NonNull TextView retryCountdown, @NonNull TextView statusMessage) {
    this.rootView = rootView;
    this.activationTitle = activationTitle;
    this.attemptCounter = attemptCounter;
    this.deviceIdText = deviceIdText;
    this.initializeBoxButton = initializeBoxButton;
    this.logoImage = logoImage;
    this.progressBar = progressBar;
    this.retryButton = retryButton;
    this.retryCountdown = retryCountdown;
    this.statusMessage = statusMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.activationTitle;
      TextView activationTitle = rootView.findViewById(id);
      if (activationTitle == null) break missingId;
      id = R.id.attemptCounter;
      TextView attemptCounter = rootView.findViewById(id);
      if (attemptCounter == null) break missingId;
      id = R.id.deviceIdText;
      TextView deviceIdText = rootView.findViewById(id);
      if (deviceIdText == null) break missingId;
      id = R.id.initializeBoxButton;
      MaterialButton initializeBoxButton = rootView.findViewById(id);
      if (initializeBoxButton == null) break missingId;
      id = R.id.logoImage;
      ImageView logoImage = rootView.findViewById(id);
      if (logoImage == null) break missingId;
      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) break missingId;
      id = R.id.retryButton;
      MaterialButton retryButton = rootView.findViewById(id);
      if (retryButton == null) break missingId;
      id = R.id.retryCountdown;
      TextView retryCountdown = rootView.findViewById(id);
      if (retryCountdown == null) break missingId;
      id = R.id.statusMessage;
      TextView statusMessage = rootView.findViewById(id);
      if (statusMessage == null) break missingId;
      return new ActivityActivationBinding((LinearLayout) rootView, activationTitle, attemptCounter,
          deviceIdText, initializeBoxButton, logoImage, progressBar, retryButton, retryCountdown,
          statusMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
