/*
 * Binds the item_schedule_task layout, a LinearLayout root with one plain view and three text
 * views, to final fields. inflate builds the tree and passes its root to bind. bind looks up
 * taskDot, taskNext, taskWhat and taskWhen in that order and throws, naming the first one missing.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tallevo.android.R;

public final class ItemScheduleTaskBinding implements ViewBinding {
    /**
     * Typed as plain View, so bind applies no cast to it and the element with this ID may be any
     * view type. The other three children must be TextViews.
     */
    public final View taskDot;
    public final TextView taskNext;
    public final TextView taskWhat;
    public final TextView taskWhen;
    /**
     * Reached only through getRoot. Its type comes from the LinearLayout cast in bind.
     */
    private final LinearLayout rootView;

    private ItemScheduleTaskBinding(LinearLayout rootView, View taskDot, TextView taskNext, TextView taskWhat, TextView taskWhen) {
        this.rootView = rootView;
        this.taskDot = taskDot;
        this.taskNext = taskNext;
        this.taskWhat = taskWhat;
        this.taskWhen = taskWhen;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemScheduleTaskBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false and then adds the root to parent itself. parent must be
     * non-null when attachToParent is true.
     */
    public static ItemScheduleTaskBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_schedule_task, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemScheduleTaskBinding bind(View rootView) {
        // Lookups stop at the first null. If taskDot is present but taskNext is absent, id stays
        // R.id.taskNext, and taskWhat and taskWhen are never looked up.
        int id = R.id.taskDot;
        View taskDot = ViewBindings.findChildViewById(rootView, R.id.taskDot);
        if (taskDot != null) {
            id = R.id.taskNext;
            TextView taskNext = (TextView) ViewBindings.findChildViewById(rootView, R.id.taskNext);
            if (taskNext != null) {
                id = R.id.taskWhat;
                TextView taskWhat = (TextView) ViewBindings.findChildViewById(rootView, R.id.taskWhat);
                if (taskWhat != null) {
                    id = R.id.taskWhen;
                    TextView taskWhen = (TextView) ViewBindings.findChildViewById(rootView, R.id.taskWhen);
                    if (taskWhen != null) {
                        return new ItemScheduleTaskBinding((LinearLayout) rootView, taskDot, taskNext, taskWhat, taskWhen);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message is the fixed prefix followed by the package-qualified name of id, thrown as
        // a NullPointerException.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
