/*
 * Binds the collapsed header of a help view, an arrow icon and a header text, to typed final
 * fields. inflate builds the layout and hands its root to bind. bind uses that root as the
 * container and looks up the two children by id. It throws with the resource name of the first one
 * it cannot find.
 */
package com.dalratix.idplus.sdk.release.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalratix.idplus.sdk.release.R;

public final class ViewLicenseHelpBackCollapsedBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * Refers to the same ConstraintLayout as rootView; bind fills both fields from the root.
     */
    @NonNull
    public final ConstraintLayout helpViewRoot;

    @NonNull
    public final ImageView ivArrowIcon;

    @NonNull
    public final TextView tvHeader;

    public ViewLicenseHelpBackCollapsedBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout helpViewRoot, @NonNull ImageView ivArrowIcon,
            @NonNull TextView tvHeader) {
        this.rootView = rootView;
        this.helpViewRoot = helpViewRoot;
        this.ivArrowIcon = ivArrowIcon;
        this.tvHeader = tvHeader;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewLicenseHelpBackCollapsedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewLicenseHelpBackCollapsedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attach is forced to false so that the inflater returns this layout's root; attaching
        // happens below only when requested, and then parent must be non-null.
        View root = inflater.inflate(R.layout.view_license_help_back_collapsed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewLicenseHelpBackCollapsedBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The root is taken by cast because the child search never examines rootView itself;
            // any root type other than ConstraintLayout throws ClassCastException here.
            ConstraintLayout helpViewRoot = (ConstraintLayout) rootView;

            // The arrow icon is checked first, so if both children are absent the exception names
            // iv_arrow_icon.
            id = R.id.iv_arrow_icon;
            ImageView ivArrowIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivArrowIcon == null) {
                break missingId;
            }

            id = R.id.tv_header;
            TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
            if (tvHeader == null) {
                break missingId;
            }

            return new ViewLicenseHelpBackCollapsedBinding((ConstraintLayout) rootView,
                    helpViewRoot, ivArrowIcon, tvHeader);
        }
        // The id left over from the failed lookup is turned into its package:type/name form for
        // the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
