/*
 * Binds the activity_provisioning_qr layout to final fields. The layout is a ScrollView root
 * holding a retry button, an image view, a progress bar and two text views. inflate builds the
 * tree and passes it to bind. bind looks up the five children in order and either builds the
 * object or throws, naming the first ID that is missing.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tallevo.android.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityProvisioningQrBinding implements ViewBinding {
    public final MaterialButton btnQrRetry;
    public final ImageView qrImage;
    public final ProgressBar qrProgress;
    /**
     * Exposed only through getRoot. bind casts the root to ScrollView, so a different root type
     * fails with ClassCastException.
     */
    private final ScrollView rootView;
    public final TextView qrStatus;
    public final TextView qrWifiNote;

    private ActivityProvisioningQrBinding(ScrollView rootView, MaterialButton btnQrRetry, ImageView qrImage, ProgressBar qrProgress, TextView qrStatus, TextView qrWifiNote) {
        this.rootView = rootView;
        this.btnQrRetry = btnQrRetry;
        this.qrImage = qrImage;
        this.qrProgress = qrProgress;
        this.qrStatus = qrStatus;
        this.qrWifiNote = qrWifiNote;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ScrollView getRoot() {
        return this.rootView;
    }

    public static ActivityProvisioningQrBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching and adds the root to parent itself, so bind always receives the
     * layout root. parent must be non-null when attachToParent is true.
     */
    public static ActivityProvisioningQrBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_provisioning_qr, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityProvisioningQrBinding bind(View rootView) {
        // id moves forward before each lookup. If qrImage is missing, id stays R.id.qrImage, the
        // message names it, and qrProgress and the views after it are never looked up.
        int id = R.id.btnQrRetry;
        MaterialButton btnQrRetry = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnQrRetry);
        if (btnQrRetry != null) {
            id = R.id.qrImage;
            ImageView qrImage = (ImageView) ViewBindings.findChildViewById(rootView, R.id.qrImage);
            if (qrImage != null) {
                id = R.id.qrProgress;
                ProgressBar qrProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.qrProgress);
                if (qrProgress != null) {
                    id = R.id.qrStatus;
                    TextView qrStatus = (TextView) ViewBindings.findChildViewById(rootView, R.id.qrStatus);
                    if (qrStatus != null) {
                        id = R.id.qrWifiNote;
                        TextView qrWifiNote = (TextView) ViewBindings.findChildViewById(rootView, R.id.qrWifiNote);
                        if (qrWifiNote != null) {
                            return new ActivityProvisioningQrBinding((ScrollView) rootView, btnQrRetry, qrImage, qrProgress, qrStatus, qrWifiNote);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Reached only when one of the five lookups returned null. The message ends with the
        // package-qualified resource name for id.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
