/*
 * Holds typed references to the views of the activity_nfc_manager layout, whose root is a
 * ScrollView, so callers reach each button, dropdown, text field, progress bar and status label
 * through a final field instead of repeated ID lookups. Both inflate overloads inflate that layout
 * and hand its root to bind, which is also the entry point when the view tree already exists. bind
 * resolves all 37 IDs in a fixed order and builds the object only when every one is found;
 * otherwise it throws at the first missing ID. After construction the fields never change, and
 * getRoot returns the same ScrollView that was bound.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements ViewBinding, whose only requirement is getRoot; instances come only from bind because
 * the constructor is private.
 */
public final class ActivityNfcManagerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnFetchTFromServer;

  @NonNull
  public final MaterialButton btnFlashBadge;

  @NonNull
  public final MaterialButton btnFlashBattTag;

  @NonNull
  public final MaterialButton btnFlashTag;

  @NonNull
  public final MaterialButton btnReadNfc;

  @NonNull
  public final MaterialButton btnTargetBatt;

  @NonNull
  public final MaterialButton btnTargetBox;

  @NonNull
  public final MaterialAutoCompleteTextView ddBattCapacity;

  @NonNull
  public final MaterialAutoCompleteTextView ddBattChemistry;

  @NonNull
  public final MaterialAutoCompleteTextView ddBattVoltage;

  @NonNull
  public final MaterialAutoCompleteTextView ddHousingVersion;

  @NonNull
  public final TextInputEditText etBadgePassword;

  @NonNull
  public final TextInputEditText etBadgeUsername;

  @NonNull
  public final TextInputEditText etBadgeValidity;

  @NonNull
  public final TextInputEditText etBattCapacityCustom;

  @NonNull
  public final TextInputEditText etBattChemistryCustom;

  @NonNull
  public final TextInputEditText etBattDate;

  @NonNull
  public final TextInputEditText etBattId;

  @NonNull
  public final TextInputEditText etBattVoltageCustom;

  @NonNull
  public final TextInputEditText etHousingVersionCustom;

  @NonNull
  public final TextInputEditText etImei;

  @NonNull
  public final LinearLayout layoutFlashBatt;

  @NonNull
  public final LinearLayout layoutFlashBox;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressBarBatt;

  @NonNull
  public final TextInputLayout tilBattCapacityCustom;

  @NonNull
  public final TextInputLayout tilBattChemistryCustom;

  @NonNull
  public final TextInputLayout tilBattVoltageCustom;

  @NonNull
  public final TextInputLayout tilHousingVersionCustom;

  @NonNull
  public final MaterialButtonToggleGroup toggleFlashTarget;

  @NonNull
  public final TextView tvBadgeStatus;

  @NonNull
  public final TextView tvBattFlashStatus;

  @NonNull
  public final TextView tvFetchedT;

  @NonNull
  public final TextView tvFlashStatus;

  @NonNull
  public final TextView tvNfcStatus;

  @NonNull
  public final TextView tvReadResult;

  private ActivityNfcManagerBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnFetchTFromServer, @NonNull MaterialButton btnFlashBadge,
      @NonNull MaterialButton btnFlashBattTag, @NonNull MaterialButton btnFlashTag,
      @NonNull MaterialButton btnReadNfc, @NonNull MaterialButton btnTargetBatt,
      @NonNull MaterialButton btnTargetBox, @NonNull MaterialAutoCompleteTextView ddBattCapacity,
      @NonNull MaterialAutoCompleteTextView ddBattChemistry,
      @NonNull MaterialAutoCompleteTextView ddBattVoltage,
      @NonNull MaterialAutoCompleteTextView ddHousingVersion,
      @NonNull TextInputEditText etBadgePassword, @NonNull TextInputEditText etBadgeUsername,
      @NonNull TextInputEditText etBadgeValidity, @NonNull TextInputEditText etBattCapacityCustom,
      @NonNull TextInputEditText etBattChemistryCustom, @NonNull TextInputEditText etBattDate,
      @NonNull TextInputEditText etBattId, @NonNull TextInputEditText etBattVoltageCustom,
      @NonNull TextInputEditText etHousingVersionCustom, @NonNull TextInputEditText etImei,
      @NonNull LinearLayout layoutFlashBatt, @NonNull LinearLayout layoutFlashBox,
      @NonNull ProgressBar progressBar, @NonNull ProgressBar progressBarBatt,
      @NonNull TextInputLayout tilBattCapacityCustom,
      @NonNull TextInputLayout tilBattChemistryCustom,
      @NonNull TextInputLayout tilBattVoltageCustom,
      @NonNull TextInputLayout tilHousingVersionCustom,
      @NonNull MaterialButtonToggleGroup toggleFlashTarget, @NonNull TextView tvBadgeStatus,
      @NonNull TextView tvBattFlashStatus, @NonNull TextView tvFetchedT,
      @NonNull TextView tvFlashStatus, @NonNull TextView tvNfcStatus,
      @NonNull TextView tvReadResult) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFetchTFromServer = btnFetchTFromServer;
    this.btnFlashBadge = btnFlashBadge;
    this.btnFlashBattTag = btnFlashBattTag;
    this.btnFlashTag = btnFlashTag;
    this.btnReadNfc = btnReadNfc;
    this.btnTargetBatt = btnTargetBatt;
    this.btnTargetBox = btnTargetBox;
    this.ddBattCapacity = ddBattCapacity;
    this.ddBattChemistry = ddBattChemistry;
    this.ddBattVoltage = ddBattVoltage;
    this.ddHousingVersion = ddHousingVersion;
    this.etBadgePassword = etBadgePassword;
    this.etBadgeUsername = etBadgeUsername;
    this.etBadgeValidity = etBadgeValidity;
    this.etBattCapacityCustom = etBattCapacityCustom;
    this.etBattChemistryCustom = etBattChemistryCustom;
    this.etBattDate = etBattDate;
    this.etBattId = etBattId;
    this.etBattVoltageCustom = etBattVoltageCustom;
    this.etHousingVersionCustom = etHousingVersionCustom;
    this.etImei = etImei;
    this.layoutFlashBatt = layoutFlashBatt;
    this.layoutFlashBox = layoutFlashBox;
    this.progressBar = progressBar;
    this.progressBarBatt = progressBarBatt;
    this.tilBattCapacityCustom = tilBattCapacityCustom;
    this.tilBattChemistryCustom = tilBattChemistryCustom;
    this.tilBattVoltageCustom = tilBattVoltageCustom;
    this.tilHousingVersionCustom = tilHousingVersionCustom;
    this.toggleFlashTarget = toggleFlashTarget;
    this.tvBadgeStatus = tvBadgeStatus;
    this.tvBattFlashStatus = tvBattFlashStatus;
    this.tvFetchedT = tvFetchedT;
    this.tvFlashStatus = tvFlashStatus;
    this.tvNfcStatus = tvNfcStatus;
    this.tvReadResult = tvReadResult;
  }

  /**
   * Returns the exact view handed to bind; after inflate that is the freshly inflated layout root.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and false, so the root is inflated without parent layout params and left
   * detached; the caller must place it in a window or container itself.
   */
  @NonNull
  public static ActivityNfcManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is given to LayoutInflater only so the root gets layout params suited to it; attaching
   * is done afterwards with addView, and only when attachToParent is true. parent must therefore
   * be non-null whenever attachToParent is true, since parent.addView would otherwise throw
   * NullPointerException.
   */
  @NonNull
  public static ActivityNfcManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here because LayoutInflater would otherwise return parent instead of
    // the layout's own root, and bind needs the layout root.
    View root = inflater.inflate(R.layout.activity_nfc_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * findChildViewById searches only below rootView, through each direct child's findViewById, so
   * rootView's own ID is never matched; if rootView is not a ViewGroup every lookup returns null
   * and the first one, btnBack, is reported. Each result is assigned to a typed local, so a view
   * of the wrong class under a right ID throws ClassCastException instead of being bound.
   */
  @NonNull
  public static ActivityNfcManagerBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be reported by name.
    int id;
    // The labeled block gives an early exit: a break on any null jumps past the return to the
    // error path with the failing ID still in id, and the only other way out of the block is the
    // return at its end.
    missingId: {
      // Lookups run in declaration order, so when several views are missing only the first in this
      // sequence is named; for example, with both btnBack and tvReadResult absent the message
      // names btnBack.
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFetchTFromServer;
      MaterialButton btnFetchTFromServer = ViewBindings.findChildViewById(rootView, id);
      if (btnFetchTFromServer == null) {
        break missingId;
      }

      id = R.id.btnFlashBadge;
      MaterialButton btnFlashBadge = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashBadge == null) {
        break missingId;
      }

      id = R.id.btnFlashBattTag;
      MaterialButton btnFlashBattTag = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashBattTag == null) {
        break missingId;
      }

      id = R.id.btnFlashTag;
      MaterialButton btnFlashTag = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashTag == null) {
        break missingId;
      }

      id = R.id.btnReadNfc;
      MaterialButton btnReadNfc = ViewBindings.findChildViewById(rootView, id);
      if (btnReadNfc == null) {
        break missingId;
      }

      id = R.id.btnTargetBatt;
      MaterialButton btnTargetBatt = ViewBindings.findChildViewById(rootView, id);
      if (btnTargetBatt == null) {
        break missingId;
      }

      id = R.id.btnTargetBox;
      MaterialButton btnTargetBox = ViewBindings.findChildViewById(rootView, id);
      if (btnTargetBox == null) {
        break missingId;
      }

      // From here the lookups expect MaterialAutoCompleteTextView; any other class under these
      // IDs, even a plain AutoCompleteTextView, fails the typed assignment with
      // ClassCastException.
      id = R.id.ddBattCapacity;
      MaterialAutoCompleteTextView ddBattCapacity = ViewBindings.findChildViewById(rootView, id);
      if (ddBattCapacity == null) {
        break missingId;
      }

      id = R.id.ddBattChemistry;
      MaterialAutoCompleteTextView ddBattChemistry = ViewBindings.findChildViewById(rootView, id);
      if (ddBattChemistry == null) {
        break missingId;
      }

      id = R.id.ddBattVoltage;
      MaterialAutoCompleteTextView ddBattVoltage = ViewBindings.findChildViewById(rootView, id);
      if (ddBattVoltage == null) {
        break missingId;
      }

      id = R.id.ddHousingVersion;
      MaterialAutoCompleteTextView ddHousingVersion = ViewBindings.findChildViewById(rootView, id);
      if (ddHousingVersion == null) {
        break missingId;
      }

      id = R.id.etBadgePassword;
      TextInputEditText etBadgePassword = ViewBindings.findChildViewById(rootView, id);
      if (etBadgePassword == null) {
        break missingId;
      }

      id = R.id.etBadgeUsername;
      TextInputEditText etBadgeUsername = ViewBindings.findChildViewById(rootView, id);
      if (etBadgeUsername == null) {
        break missingId;
      }

      id = R.id.etBadgeValidity;
      TextInputEditText etBadgeValidity = ViewBindings.findChildViewById(rootView, id);
      if (etBadgeValidity == null) {
        break missingId;
      }

      id = R.id.etBattCapacityCustom;
      TextInputEditText etBattCapacityCustom = ViewBindings.findChildViewById(rootView, id);
      if (etBattCapacityCustom == null) {
        break missingId;
      }

      id = R.id.etBattChemistryCustom;
      TextInputEditText etBattChemistryCustom = ViewBindings.findChildViewById(rootView, id);
      if (etBattChemistryCustom == null) {
        break missingId;
      }

      id = R.id.etBattDate;
      TextInputEditText etBattDate = ViewBindings.findChildViewById(rootView, id);
      if (etBattDate == null) {
        break missingId;
      }

      id = R.id.etBattId;
      TextInputEditText etBattId = ViewBindings.findChildViewById(rootView, id);
      if (etBattId == null) {
        break missingId;
      }

      id = R.id.etBattVoltageCustom;
      TextInputEditText etBattVoltageCustom = ViewBindings.findChildViewById(rootView, id);
      if (etBattVoltageCustom == null) {
        break missingId;
      }

      id = R.id.etHousingVersionCustom;
      TextInputEditText etHousingVersionCustom = ViewBindings.findChildViewById(rootView, id);
      if (etHousingVersionCustom == null) {
        break missingId;
      }

      id = R.id.etImei;
      TextInputEditText etImei = ViewBindings.findChildViewById(rootView, id);
      if (etImei == null) {
        break missingId;
      }

      // findViewById ignores visibility, so layoutFlashBatt and layoutFlashBox are both found and
      // bound even if the layout starts one of them hidden or gone.
      id = R.id.layoutFlashBatt;
      LinearLayout layoutFlashBatt = ViewBindings.findChildViewById(rootView, id);
      if (layoutFlashBatt == null) {
        break missingId;
      }

      id = R.id.layoutFlashBox;
      LinearLayout layoutFlashBox = ViewBindings.findChildViewById(rootView, id);
      if (layoutFlashBox == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressBarBatt;
      ProgressBar progressBarBatt = ViewBindings.findChildViewById(rootView, id);
      if (progressBarBatt == null) {
        break missingId;
      }

      // The til views get their own lookups and fields apart from the et views, so code can reach
      // each container and each text field independently.
      id = R.id.tilBattCapacityCustom;
      TextInputLayout tilBattCapacityCustom = ViewBindings.findChildViewById(rootView, id);
      if (tilBattCapacityCustom == null) {
        break missingId;
      }

      id = R.id.tilBattChemistryCustom;
      TextInputLayout tilBattChemistryCustom = ViewBindings.findChildViewById(rootView, id);
      if (tilBattChemistryCustom == null) {
        break missingId;
      }

      id = R.id.tilBattVoltageCustom;
      TextInputLayout tilBattVoltageCustom = ViewBindings.findChildViewById(rootView, id);
      if (tilBattVoltageCustom == null) {
        break missingId;
      }

      id = R.id.tilHousingVersionCustom;
      TextInputLayout tilHousingVersionCustom = ViewBindings.findChildViewById(rootView, id);
      if (tilHousingVersionCustom == null) {
        break missingId;
      }

      // toggleFlashTarget and the btnTarget buttons are looked up independently; because each
      // search covers the whole subtree, the buttons are found whether or not they sit inside the
      // toggle group.
      id = R.id.toggleFlashTarget;
      MaterialButtonToggleGroup toggleFlashTarget = ViewBindings.findChildViewById(rootView, id);
      if (toggleFlashTarget == null) {
        break missingId;
      }

      id = R.id.tvBadgeStatus;
      TextView tvBadgeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBadgeStatus == null) {
        break missingId;
      }

      id = R.id.tvBattFlashStatus;
      TextView tvBattFlashStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBattFlashStatus == null) {
        break missingId;
      }

      id = R.id.tvFetchedT;
      TextView tvFetchedT = ViewBindings.findChildViewById(rootView, id);
      if (tvFetchedT == null) {
        break missingId;
      }

      id = R.id.tvFlashStatus;
      TextView tvFlashStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashStatus == null) {
        break missingId;
      }

      id = R.id.tvNfcStatus;
      TextView tvNfcStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNfcStatus == null) {
        break missingId;
      }

      // Last of the 37 lookups; passing it means every constructor argument is available.
      id = R.id.tvReadResult;
      TextView tvReadResult = ViewBindings.findChildViewById(rootView, id);
      if (tvReadResult == null) {
        break missingId;
      }

      // Reached only when all 37 lookups returned non-null. The ScrollView cast runs only here, so
      // a root of another type passes every lookup and then throws ClassCastException rather than
      // the missing-view exception.
      return new ActivityNfcManagerBinding((ScrollView) rootView, btnBack, btnFetchTFromServer,
          btnFlashBadge, btnFlashBattTag, btnFlashTag, btnReadNfc, btnTargetBatt, btnTargetBox,
          ddBattCapacity, ddBattChemistry, ddBattVoltage, ddHousingVersion, etBadgePassword,
          etBadgeUsername, etBadgeValidity, etBattCapacityCustom, etBattChemistryCustom, etBattDate,
          etBattId, etBattVoltageCustom, etHousingVersionCustom, etImei, layoutFlashBatt,
          layoutFlashBox, progressBar, progressBarBatt, tilBattCapacityCustom,
          tilBattChemistryCustom, tilBattVoltageCustom, tilHousingVersionCustom,
          toggleFlashTarget, tvBadgeStatus, tvBattFlashStatus, tvFetchedT, tvFlashStatus,
          tvNfcStatus, tvReadResult);
    }
    // Turns the numeric ID into its resource name, such as "com.tallevo.android:id/btnBack", so the
    // message points at the layout entry and not at a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Runs only after a break, so the views already found are dropped and no binding is returned;
    // callers get an unchecked NullPointerException whose message ends with the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
