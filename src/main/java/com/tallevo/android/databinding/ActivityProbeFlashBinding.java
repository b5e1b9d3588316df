/*
 * Holds direct references to the views of the activity_probe_flash layout so that callers read
 * fields instead of calling findViewById. The layout has a ScrollView root holding four buttons, a
 * checkbox, a dropdown, three text fields, a LinearLayout, a progress bar and six text views. An
 * instance comes only from inflate or bind. inflate builds the tree and passes its root to bind.
 * bind looks up all seventeen children in a fixed order and builds the object only when every one
 * is present. Otherwise it throws, naming the first ID that is missing.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tallevo.android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

public final class ActivityProbeFlashBinding implements ViewBinding {
    /**
     * Each public view field is set once by the constructor and is never null after construction,
     * because bind throws instead of passing a missing view.
     */
    public final MaterialButton btnDetectProbe;
    public final MaterialButton btnDownload;
    public final MaterialButton btnFlash;
    public final MaterialButton btnProvision;
    public final CheckBox cbForceIdentity;
    public final MaterialAutoCompleteTextView ddHwVersion;
    public final EditText etHwVersionCustom;
    public final EditText etSerial;
    public final EditText etVersion;
    public final LinearLayout identityForm;
    public final ProgressBar progressFlash;
    /**
     * Private, so the root is reached only through getRoot. Its type matches the ScrollView cast
     * that bind applies to the root.
     */
    private final ScrollView rootView;
    public final TextView tvFirmwareStatus;
    public final TextView tvFlashResult;
    public final TextView tvIdentityStatus;
    public final TextView tvLog;
    public final TextView tvProbeStatus;
    public final TextView tvProgress;

    /**
     * Private so that instances come only from bind, which has already checked every argument for
     * null.
     */
    private ActivityProbeFlashBinding(ScrollView rootView, MaterialButton btnDetectProbe, MaterialButton btnDownload, MaterialButton btnFlash, MaterialButton btnProvision, CheckBox cbForceIdentity, MaterialAutoCompleteTextView ddHwVersion, EditText etHwVersionCustom, EditText etSerial, EditText etVersion, LinearLayout identityForm, ProgressBar progressFlash, TextView tvFirmwareStatus, TextView tvFlashResult, TextView tvIdentityStatus, TextView tvLog, TextView tvProbeStatus, TextView tvProgress) {
        this.rootView = rootView;
        this.btnDetectProbe = btnDetectProbe;
        this.btnDownload = btnDownload;
        this.btnFlash = btnFlash;
        this.btnProvision = btnProvision;
        this.cbForceIdentity = cbForceIdentity;
        this.ddHwVersion = ddHwVersion;
        this.etHwVersionCustom = etHwVersionCustom;
        this.etSerial = etSerial;
        this.etVersion = etVersion;
        this.identityForm = identityForm;
        this.progressFlash = progressFlash;
        this.tvFirmwareStatus = tvFirmwareStatus;
        this.tvFlashResult = tvFlashResult;
        this.tvIdentityStatus = tvIdentityStatus;
        this.tvLog = tvLog;
        this.tvProbeStatus = tvProbeStatus;
        this.tvProgress = tvProgress;
    }

    /**
     * Narrows the ViewBinding return type to ScrollView, so a caller gets the concrete root type
     * without casting.
     */
    @Override // androidx.viewbinding.ViewBinding
    public ScrollView getRoot() {
        return this.rootView;
    }

    /**
     * Uses a null parent and no attaching. With no parent, the layout_ attributes of the root
     * cannot be turned into LayoutParams.
     */
    public static ActivityProbeFlashBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToRoot false, so the value handed to bind is the layout root and
     * not the parent. When attachToParent is true, the root is added to parent afterwards, so
     * parent must then be non-null. parent is still passed to inflate so the root's layout_
     * attributes become LayoutParams of the parent's type.
     */
    public static ActivityProbeFlashBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_probe_flash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on a tree that is already inflated. Each view found must match its field's type, or
     * its cast throws ClassCastException.
     */
    public static ActivityProbeFlashBinding bind(View rootView) {
        // id is set to each ID just before that ID is looked up. When the chain stops, id
        // therefore holds the ID whose lookup returned null.
        int id = R.id.btnDetectProbe;
        // Each lookup is nested so that it runs only if all earlier ones succeeded. For example,
        // if the four buttons are found but cbForceIdentity is absent, control leaves the nest
        // with id equal to R.id.cbForceIdentity, and ddHwVersion and the later lookups never run.
        MaterialButton btnDetectProbe = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnDetectProbe);
        if (btnDetectProbe != null) {
            id = R.id.btnDownload;
            MaterialButton btnDownload = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnDownload);
            if (btnDownload != null) {
                id = R.id.btnFlash;
                MaterialButton btnFlash = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnFlash);
                if (btnFlash != null) {
                    id = R.id.btnProvision;
                    MaterialButton btnProvision = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnProvision);
                    if (btnProvision != null) {
                        id = R.id.cbForceIdentity;
                        CheckBox cbForceIdentity = (CheckBox) ViewBindings.findChildViewById(rootView, R.id.cbForceIdentity);
                        if (cbForceIdentity != null) {
                            id = R.id.ddHwVersion;
                            MaterialAutoCompleteTextView ddHwVersion = (MaterialAutoCompleteTextView) ViewBindings.findChildViewById(rootView, R.id.ddHwVersion);
                            if (ddHwVersion != null) {
                                id = R.id.etHwVersionCustom;
                                EditText etHwVersionCustom = (EditText) ViewBindings.findChildViewById(rootView, R.id.etHwVersionCustom);
                                if (etHwVersionCustom != null) {
                                    id = R.id.etSerial;
                                    EditText etSerial = (EditText) ViewBindings.findChildViewById(rootView, R.id.etSerial);
                                    if (etSerial != null) {
                                        id = R.id.etVersion;
                                        EditText etVersion = (EditText) ViewBindings.findChildViewById(rootView, R.id.etVersion);
                                        if (etVersion != null) {
                                            id = R.id.identityForm;
                                            LinearLayout identityForm = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.identityForm);
                                            if (identityForm != null) {
                                                id = R.id.progressFlash;
                                                ProgressBar progressFlash = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.progressFlash);
                                                if (progressFlash != null) {
                                                    id = R.id.tvFirmwareStatus;
                                                    TextView tvFirmwareStatus = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvFirmwareStatus);
                                                    if (tvFirmwareStatus != null) {
                                                        id = R.id.tvFlashResult;
                                                        TextView tvFlashResult = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvFlashResult);
                                                        if (tvFlashResult != null) {
                                                            id = R.id.tvIdentityStatus;
                                                            TextView tvIdentityStatus = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvIdentityStatus);
                                                            if (tvIdentityStatus != null) {
                                                                id = R.id.tvLog;
                                                                TextView tvLog = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvLog);
                                                                if (tvLog != null) {
                                                                    id = R.id.tvProbeStatus;
                                                                    TextView tvProbeStatus = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvProbeStatus);
                                                                    if (tvProbeStatus != null) {
                                                                        id = R.id.tvProgress;
                                                                        TextView tvProgress = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvProgress);
                                                                        if (tvProgress != null) {
                                                                            // Reached only after all seventeen lookups succeed.
                                                                            // The root cast can still throw ClassCastException
                                                                            // if the root is not a ScrollView, even when every
                                                                            // child was found.
                                                                            return new ActivityProbeFlashBinding((ScrollView) rootView, btnDetectProbe, btnDownload, btnFlash, btnProvision, cbForceIdentity, ddHwVersion, etHwVersionCustom, etSerial, etVersion, identityForm, progressFlash, tvFirmwareStatus, tvFlashResult, tvIdentityStatus, tvLog, tvProbeStatus, tvProgress);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName gives the full form, such as
        // com.tallevo.android:id/tvLog, so the message shows package and entry name.
        String missingId = rootView.getResources().getResourceName(id);
        // In the cbForceIdentity case, the message is the fixed prefix followed by the
        // package-qualified name ending in id/cbForceIdentity, raised as a NullPointerException.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
