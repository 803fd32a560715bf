/*
 * Binds the custom dialog layout's title, message and two buttons to typed final fields. inflate
 * builds the layout and passes its root to bind, which takes the root itself as the dialog
 * container and finds each child by id. It throws with the resource name of the first child that
 * is absent.
 */
package com.dalratix.idplus.sdk.release.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalratix.idplus.sdk.release.R;

public final class CustomDialogBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * Same object as rootView, because bind uses the root itself here; both fields refer to one
     * ConstraintLayout.
     */
    @NonNull
    public final ConstraintLayout customDialog;

    @NonNull
    public final TextView message;

    @NonNull
    public final Button negativeButton;

    @NonNull
    public final Button positiveButton;

    @NonNull
    public final TextView title;

    public CustomDialogBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout customDialog, @NonNull TextView message,
            @NonNull Button negativeButton, @NonNull Button positiveButton,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.customDialog = customDialog;
        this.message = message;
        this.negativeButton = negativeButton;
        this.positiveButton = positiveButton;
        this.title = title;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attach is always false so that the inflater returns the layout root; the root is added
        // by hand below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.custom_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomDialogBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Taken by cast rather than by search, since findChildViewById only looks beneath
            // rootView; a root of another type throws ClassCastException before any lookup runs.
            ConstraintLayout customDialog = (ConstraintLayout) rootView;

            // Lookups run in field order; when several are absent, the exception names the first
            // one, for example message before title.
            id = R.id.message;
            TextView message = ViewBindings.findChildViewById(rootView, id);
            if (message == null) {
                break missingId;
            }

            id = R.id.negativeButton;
            Button negativeButton = ViewBindings.findChildViewById(rootView, id);
            if (negativeButton == null) {
                break missingId;
            }

            id = R.id.positiveButton;
            Button positiveButton = ViewBindings.findChildViewById(rootView, id);
            if (positiveButton == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Casts rootView again to fill the rootView field, so it and customDialog hold the
            // same reference.
            return new CustomDialogBinding((ConstraintLayout) rootView, customDialog, message,
                    negativeButton, positiveButton, title);
        }
        // Reached only after a break, with id holding the lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
