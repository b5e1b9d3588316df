/*
 * Holds typed references to every ID-carrying view of the activity_initialize_box layout, whose
 * root is a ScrollView. Callers get an instance from inflate, which inflates the layout and passes
 * its root to bind, or from bind on a tree that is already inflated. bind looks up each view by ID
 * and builds the binding only once every lookup has succeeded. All fields are final and set once
 * in the private constructor, so one instance always hands out the same view objects.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements ViewBinding so callers can reach the root through getRoot. Each public field below
 * holds the descendant view whose ID has the same name, and it is non-null whenever an instance
 * exists.
 */
public final class ActivityInitializeBoxBinding implements ViewBinding {
  /**
   * This is the same View object passed to bind, cast to ScrollView; it is kept private and
   * exposed only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAbort;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnLinkExisting;

  @NonNull
  public final MaterialButton btnLinkVirgin;

  @NonNull
  public final MaterialButton btnStep1Manual;

  @NonNull
  public final MaterialButton btnStep1Validate;

  @NonNull
  public final MaterialButton btnStep2Manual;

  @NonNull
  public final MaterialButton btnStep2Validate;

  /**
   * The three step cards are stored like the other views; this class never changes their state or
   * visibility.
   */
  @NonNull
  public final MaterialCardView cardStep1;

  @NonNull
  public final MaterialCardView cardStep2;

  @NonNull
  public final MaterialCardView cardStep3;

  /**
   * These dropdown fields are MaterialAutoCompleteTextView instances. Their option lists are not
   * set here, so an adapter must be attached elsewhere before the lists show anything.
   */
  @NonNull
  public final MaterialAutoCompleteTextView ddInitBattCapacity;

  @NonNull
  public final MaterialAutoCompleteTextView ddInitBattChemistry;

  @NonNull
  public final MaterialAutoCompleteTextView ddInitBattVoltage;

  @NonNull
  public final MaterialAutoCompleteTextView ddInitHousing;

  @NonNull
  public final TextInputEditText etInitBattCapacityCustom;

  @NonNull
  public final TextInputEditText etInitBattChemistryCustom;

  @NonNull
  public final TextInputEditText etInitBattDate;

  @NonNull
  public final TextInputEditText etInitBattId;

  @NonNull
  public final TextInputEditText etInitBattVoltageCustom;

  @NonNull
  public final TextInputEditText etInitHousingCustom;

  @NonNull
  public final TextInputEditText etInitImei;

  @NonNull
  public final TextInputEditText etInitTNumber;

  @NonNull
  public final LinearLayout layoutStep1Manual;

  @NonNull
  public final LinearLayout layoutStep2Manual;

  @NonNull
  public final ProgressBar progressLink;

  /**
   * These TextInputLayout wrappers are bound separately from the TextInputEditText fields above;
   * each is a distinct view with its own ID.
   */
  @NonNull
  public final TextInputLayout tilInitBattCapacityCustom;

  @NonNull
  public final TextInputLayout tilInitBattChemistryCustom;

  @NonNull
  public final TextInputLayout tilInitBattVoltageCustom;

  @NonNull
  public final TextInputLayout tilInitHousingCustom;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvLinkMessage;

  @NonNull
  public final TextView tvStep1Hint;

  @NonNull
  public final TextView tvStep1Result;

  @NonNull
  public final TextView tvStep1Title;

  @NonNull
  public final TextView tvStep2Hint;

  @NonNull
  public final TextView tvStep2Result;

  @NonNull
  public final TextView tvStep2Title;

  @NonNull
  public final TextView tvStep3Hint;

  @NonNull
  public final TextView tvStep3Identity;

  @NonNull
  public final TextView tvStep3Title;

  /**
   * Private, so bind is the only way to create an instance, and it passes only views it has
   * already checked for null. Many parameters share a type, so swapping two arguments in bind's
   * call would still compile but attach the wrong view to a field; the argument order there must
   * match this parameter list exactly.
   */
  private ActivityInitializeBoxBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAbort, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnLinkExisting, @NonNull MaterialButton btnLinkVirgin,
      @NonNull MaterialButton btnStep1Manual, @NonNull MaterialButton btnStep1Validate,
      @NonNull MaterialButton btnStep2Manual, @NonNull MaterialButton btnStep2Validate,
      @NonNull MaterialCardView cardStep1, @NonNull MaterialCardView cardStep2,
      @NonNull MaterialCardView cardStep3, @NonNull MaterialAutoCompleteTextView ddInitBattCapacity,
      @NonNull MaterialAutoCompleteTextView ddInitBattChemistry,
      @NonNull MaterialAutoCompleteTextView ddInitBattVoltage,
      @NonNull MaterialAutoCompleteTextView ddInitHousing,
      @NonNull TextInputEditText etInitBattCapacityCustom,
      @NonNull TextInputEditText etInitBattChemistryCustom,
      @NonNull TextInputEditText etInitBattDate, @NonNull TextInputEditText etInitBattId,
      @NonNull TextInputEditText etInitBattVoltageCustom,
      @NonNull TextInputEditText etInitHousingCustom, @NonNull TextInputEditText etInitImei,
      @NonNull TextInputEditText etInitTNumber, @NonNull LinearLayout layoutStep1Manual,
      @NonNull LinearLayout layoutStep2Manual, @NonNull ProgressBar progressLink,
      @NonNull TextInputLayout tilInitBattCapacityCustom,
      @NonNull TextInputLayout tilInitBattChemistryCustom,
      @NonNull TextInputLayout tilInitBattVoltageCustom,
      @NonNull TextInputLayout tilInitHousingCustom, @NonNull TextView tvIntro,
      @NonNull TextView tvLinkMessage, @NonNull TextView tvStep1Hint,
      @NonNull TextView tvStep1Result, @NonNull TextView tvStep1Title,
      @NonNull TextView tvStep2Hint, @NonNull TextView tvStep2Result,
      @NonNull TextView tvStep2Title, @NonNull TextView tvStep3Hint,
      @NonNull TextView tvStep3Identity, @NonNull TextView tvStep3Title) {
    this.rootView = rootView;
    this.btnAbort = btnAbort;
    this.btnCancel = btnCancel;
    this.btnLinkExisting = btnLinkExisting;
    this.btnLinkVirgin = btnLinkVirgin;
    this.btnStep1Manual = btnStep1Manual;
    this.btnStep1Validate = btnStep1Validate;
    this.btnStep2Manual = btnStep2Manual;
    this.btnStep2Validate = btnStep2Validate;
    this.cardStep1 = cardStep1;
    this.cardStep2 = cardStep2;
    this.cardStep3 = cardStep3;
    this.ddInitBattCapacity = ddInitBattCapacity;
    this.ddInitBattChemistry = ddInitBattChemistry;
    this.ddInitBattVoltage = ddInitBattVoltage;
    this.ddInitHousing = ddInitHousing;
    this.etInitBattCapacityCustom = etInitBattCapacityCustom;
    this.etInitBattChemistryCustom = etInitBattChemistryCustom;
    this.etInitBattDate = etInitBattDate;
    this.etInitBattId = etInitBattId;
    this.etInitBattVoltageCustom = etInitBattVoltageCustom;
    this.etInitHousingCustom = etInitHousingCustom;
    this.etInitImei = etInitImei;
    this.etInitTNumber = etInitTNumber;
    this.layoutStep1Manual = layoutStep1Manual;
    this.layoutStep2Manual = layoutStep2Manual;
    this.progressLink = progressLink;
    this.tilInitBattCapacityCustom = tilInitBattCapacityCustom;
    this.tilInitBattChemistryCustom = tilInitBattChemistryCustom;
    this.tilInitBattVoltageCustom = tilInitBattVoltageCustom;
    this.tilInitHousingCustom = tilInitHousingCustom;
    this.tvIntro = tvIntro;
    this.tvLinkMessage = tvLinkMessage;
    this.tvStep1Hint = tvStep1Hint;
    this.tvStep1Result = tvStep1Result;
    this.tvStep1Title = tvStep1Title;
    this.tvStep2Hint = tvStep2Hint;
    this.tvStep2Result = tvStep2Result;
    this.tvStep2Title = tvStep2Title;
    this.tvStep3Hint = tvStep3Hint;
    this.tvStep3Identity = tvStep3Identity;
    this.tvStep3Title = tvStep3Title;
  }

  /**
   * Returns the stored root itself rather than a copy, so changes made through it show up in the
   * live hierarchy.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment, so the root is inflated without a parent's layout
   * parameters and is left unattached.
   */
  @NonNull
  public static ActivityInitializeBoxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters unless attachToParent is true; in that case parent
   * must be non-null, because addView is called on it directly.
   */
  @NonNull
  public static ActivityInitializeBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so that the inflater returns the layout's own root, not the
    // parent; bind needs that root for the ScrollView cast and the ID lookups.
    View root = inflater.inflate(R.layout.activity_initialize_box, parent, false);
    if (attachToParent) {
      // Attaching happens after inflation and before bind. The result is the same tree that
      // inflating with attachToRoot set to true would give, while root still refers to the
      // layout's top view.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up 41 views in a fixed order and stops at the first one not found. Lookup and type
   * conversion happen per view, and the ScrollView cast of rootView is done only after all lookups
   * succeed.
   */
  @NonNull
  public static ActivityInitializeBoxBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup most recently tried, so after a break it names the view
    // that was missing and the error message can report it.
    int id;
    // A break anywhere in this labeled block skips the return and lands on the error path below.
    // Normal completion of the block never happens, because the block ends in a return.
    missingId: {
      id = R.id.btnAbort;
      // ViewBindings.findChildViewById searches the children of rootView by ID and returns null
      // when nothing matches. The generic return type casts the result to MaterialButton, so a
      // view with this ID but of another class would fail with ClassCastException rather than
      // break.
      MaterialButton btnAbort = ViewBindings.findChildViewById(rootView, id);
      if (btnAbort == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnLinkExisting;
      MaterialButton btnLinkExisting = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkExisting == null) {
        break missingId;
      }

      id = R.id.btnLinkVirgin;
      MaterialButton btnLinkVirgin = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkVirgin == null) {
        break missingId;
      }

      id = R.id.btnStep1Manual;
      MaterialButton btnStep1Manual = ViewBindings.findChildViewById(rootView, id);
      if (btnStep1Manual == null) {
        break missingId;
      }

      id = R.id.btnStep1Validate;
      MaterialButton btnStep1Validate = ViewBindings.findChildViewById(rootView, id);
      if (btnStep1Validate == null) {
        break missingId;
      }

      id = R.id.btnStep2Manual;
      MaterialButton btnStep2Manual = ViewBindings.findChildViewById(rootView, id);
      if (btnStep2Manual == null) {
        break missingId;
      }

      id = R.id.btnStep2Validate;
      MaterialButton btnStep2Validate = ViewBindings.findChildViewById(rootView, id);
      if (btnStep2Validate == null) {
        break missingId;
      }

      // Lookups run in the same order as the fields. If both cardStep2 and tvIntro were missing,
      // the break here would leave id equal to R.id.cardStep2, and only that name would be
      // reported.
      id = R.id.cardStep1;
      MaterialCardView cardStep1 = ViewBindings.findChildViewById(rootView, id);
      if (cardStep1 == null) {
        break missingId;
      }

      id = R.id.cardStep2;
      MaterialCardView cardStep2 = ViewBindings.findChildViewById(rootView, id);
      if (cardStep2 == null) {
        break missingId;
      }

      id = R.id.cardStep3;
      MaterialCardView cardStep3 = ViewBindings.findChildViewById(rootView, id);
      if (cardStep3 == null) {
        break missingId;
      }

      // A view found under this ID must be a MaterialAutoCompleteTextView or one of its
      // subclasses, otherwise the implicit cast fails at this assignment.
      id = R.id.ddInitBattCapacity;
      MaterialAutoCompleteTextView ddInitBattCapacity = ViewBindings.findChildViewById(rootView, id);
      if (ddInitBattCapacity == null) {
        break missingId;
      }

      id = R.id.ddInitBattChemistry;
      MaterialAutoCompleteTextView ddInitBattChemistry = ViewBindings.findChildViewById(rootView, id);
      if (ddInitBattChemistry == null) {
        break missingId;
      }

      id = R.id.ddInitBattVoltage;
      MaterialAutoCompleteTextView ddInitBattVoltage = ViewBindings.findChildViewById(rootView, id);
      if (ddInitBattVoltage == null) {
        break missingId;
      }

      id = R.id.ddInitHousing;
      MaterialAutoCompleteTextView ddInitHousing = ViewBindings.findChildViewById(rootView, id);
      if (ddInitHousing == null) {
        break missingId;
      }

      // The TextInputEditText lookups only check for presence; none of the text they hold is read
      // or validated in this class.
      id = R.id.etInitBattCapacityCustom;
      TextInputEditText etInitBattCapacityCustom = ViewBindings.findChildViewById(rootView, id);
      if (etInitBattCapacityCustom == null) {
        break missingId;
      }

      id = R.id.etInitBattChemistryCustom;
      TextInputEditText etInitBattChemistryCustom = ViewBindings.findChildViewById(rootView, id);
      if (etInitBattChemistryCustom == null) {
        break missingId;
      }

      id = R.id.etInitBattDate;
      TextInputEditText etInitBattDate = ViewBindings.findChildViewById(rootView, id);
      if (etInitBattDate == null) {
        break missingId;
      }

      id = R.id.etInitBattId;
      TextInputEditText etInitBattId = ViewBindings.findChildViewById(rootView, id);
      if (etInitBattId == null) {
        break missingId;
      }

      id = R.id.etInitBattVoltageCustom;
      TextInputEditText etInitBattVoltageCustom = ViewBindings.findChildViewById(rootView, id);
      if (etInitBattVoltageCustom == null) {
        break missingId;
      }

      id = R.id.etInitHousingCustom;
      TextInputEditText etInitHousingCustom = ViewBindings.findChildViewById(rootView, id);
      if (etInitHousingCustom == null) {
        break missingId;
      }

      id = R.id.etInitImei;
      TextInputEditText etInitImei = ViewBindings.findChildViewById(rootView, id);
      if (etInitImei == null) {
        break missingId;
      }

      id = R.id.etInitTNumber;
      TextInputEditText etInitTNumber = ViewBindings.findChildViewById(rootView, id);
      if (etInitTNumber == null) {
        break missingId;
      }

      // The two LinearLayout containers are bound like any other view; their children are reached
      // through the other fields, not through these.
      id = R.id.layoutStep1Manual;
      LinearLayout layoutStep1Manual = ViewBindings.findChildViewById(rootView, id);
      if (layoutStep1Manual == null) {
        break missingId;
      }

      id = R.id.layoutStep2Manual;
      LinearLayout layoutStep2Manual = ViewBindings.findChildViewById(rootView, id);
      if (layoutStep2Manual == null) {
        break missingId;
      }

      // A single ProgressBar is bound; whether it is shown or hidden is left to the caller.
      id = R.id.progressLink;
      ProgressBar progressLink = ViewBindings.findChildViewById(rootView, id);
      if (progressLink == null) {
        break missingId;
      }

      // Each TextInputLayout lookup is independent of the matching TextInputEditText lookup above,
      // so either one can be the first missing view.
      id = R.id.tilInitBattCapacityCustom;
      TextInputLayout tilInitBattCapacityCustom = ViewBindings.findChildViewById(rootView, id);
      if (tilInitBattCapacityCustom == null) {
        break missingId;
      }

      id = R.id.tilInitBattChemistryCustom;
      TextInputLayout tilInitBattChemistryCustom = ViewBindings.findChildViewById(rootView, id);
      if (tilInitBattChemistryCustom == null) {
        break missingId;
      }

      id = R.id.tilInitBattVoltageCustom;
      TextInputLayout tilInitBattVoltageCustom = ViewBindings.findChildViewById(rootView, id);
      if (tilInitBattVoltageCustom == null) {
        break missingId;
      }

      id = R.id.tilInitHousingCustom;
      TextInputLayout tilInitHousingCustom = ViewBindings.findChildViewById(rootView, id);
      if (tilInitHousingCustom == null) {
        break missingId;
      }

      // The eleven TextView lookups follow; reaching this point means all 25 views above were
      // found.
      id = R.id.tvIntro;
      TextView tvIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvIntro == null) {
        break missingId;
      }

      id = R.id.tvLinkMessage;
      TextView tvLinkMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkMessage == null) {
        break missingId;
      }

      id = R.id.tvStep1Hint;
      TextView tvStep1Hint = ViewBindings.findChildViewById(rootView, id);
      if (tvStep1Hint == null) {
        break missingId;
      }

      id = R.id.tvStep1Result;
      TextView tvStep1Result = ViewBindings.findChildViewById(rootView, id);
      if (tvStep1Result == null) {
        break missingId;
      }

      id = R.id.tvStep1Title;
      TextView tvStep1Title = ViewBindings.findChildViewById(rootView, id);
      if (tvStep1Title == null) {
        break missingId;
      }

      id = R.id.tvStep2Hint;
      TextView tvStep2Hint = ViewBindings.findChildViewById(rootView, id);
      if (tvStep2Hint == null) {
        break missingId;
      }

      id = R.id.tvStep2Result;
      TextView tvStep2Result = ViewBindings.findChildViewById(rootView, id);
      if (tvStep2Result == null) {
        break missingId;
      }

      id = R.id.tvStep2Title;
      TextView tvStep2Title = ViewBindings.findChildViewById(rootView, id);
      if (tvStep2Title == null) {
        break missingId;
      }

      id = R.id.tvStep3Hint;
      TextView tvStep3Hint = ViewBindings.findChildViewById(rootView, id);
      if (tvStep3Hint == null) {
        break missingId;
      }

      id = R.id.tvStep3Identity;
      TextView tvStep3Identity = ViewBindings.findChildViewById(rootView, id);
      if (tvStep3Identity == null) {
        break missingId;
      }

      // This is the last required lookup; if it succeeds, every one of the 41 views is present.
      id = R.id.tvStep3Title;
      TextView tvStep3Title = ViewBindings.findChildViewById(rootView, id);
      if (tvStep3Title == null) {
        break missingId;
      }

      // This is reached only when no break occurred. The cast throws ClassCastException if the
      // root of the inflated tree is not a ScrollView, even though every child lookup succeeded.
      return new ActivityInitializeBoxBinding((ScrollView) rootView, btnAbort, btnCancel,
          btnLinkExisting, btnLinkVirgin, btnStep1Manual, btnStep1Validate, btnStep2Manual,
          btnStep2Validate, cardStep1, cardStep2, cardStep3, ddInitBattCapacity,
          ddInitBattChemistry, ddInitBattVoltage, ddInitHousing, etInitBattCapacityCustom,
          etInitBattChemistryCustom, etInitBattDate, etInitBattId, etInitBattVoltageCustom,
          etInitHousingCustom, etInitImei, etInitTNumber, layoutStep1Manual, layoutStep2Manual,
          progressLink, tilInitBattCapacityCustom, tilInitBattChemistryCustom,
          tilInitBattVoltageCustom, tilInitHousingCustom, tvIntro, tvLinkMessage, tvStep1Hint,
          tvStep1Result, tvStep1Title, tvStep2Hint, tvStep2Result, tvStep2Title, tvStep3Hint,
          tvStep3Identity, tvStep3Title);
    }
    // This runs only after a break. getResourceName turns the numeric ID into its
    // package:type/entry name, and it throws Resources.NotFoundException if the ID is unknown to
    // these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked and nothing here catches it, so a layout that lacks any required
    // view fails immediately at bind rather than later through a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
