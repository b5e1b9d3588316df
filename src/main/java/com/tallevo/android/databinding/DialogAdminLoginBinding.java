/*
 * Binds the dialog_admin_login layout, a LinearLayout root with two TextInputEditText fields, to
 * final fields. inflate passes the new tree to bind. bind checks the password field and then the
 * username field, and throws naming the first one absent.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tallevo.android.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogAdminLoginBinding implements ViewBinding {
    public final TextInputEditText adminLoginPassword;
    public final TextInputEditText adminLoginUsername;
    /**
     * Reached only through getRoot. Its type comes from the LinearLayout cast that bind applies to
     * the root.
     */
    private final LinearLayout rootView;

    private DialogAdminLoginBinding(LinearLayout rootView, TextInputEditText adminLoginPassword, TextInputEditText adminLoginUsername) {
        this.rootView = rootView;
        this.adminLoginPassword = adminLoginPassword;
        this.adminLoginUsername = adminLoginUsername;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogAdminLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false and then adds the root to parent itself, so parent must be
     * non-null when attachToParent is true.
     */
    public static DialogAdminLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_admin_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The password field is checked before the username field, so if both are missing the message
     * names adminLoginPassword. Each view found must be a TextInputEditText, or the cast throws
     * ClassCastException.
     */
    public static DialogAdminLoginBinding bind(View rootView) {
        int id = R.id.adminLoginPassword;
        TextInputEditText adminLoginPassword = (TextInputEditText) ViewBindings.findChildViewById(rootView, R.id.adminLoginPassword);
        if (adminLoginPassword != null) {
            id = R.id.adminLoginUsername;
            TextInputEditText adminLoginUsername = (TextInputEditText) ViewBindings.findChildViewById(rootView, R.id.adminLoginUsername);
            if (adminLoginUsername != null) {
                return new DialogAdminLoginBinding((LinearLayout) rootView, adminLoginPassword, adminLoginUsername);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
