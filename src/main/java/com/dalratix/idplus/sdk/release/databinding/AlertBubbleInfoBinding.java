/*
 * Gives typed access to the two views of alert_bubble_info. inflate attaches the layout's views to
 * the parent and binds that parent, so the parent becomes the root; bind works on any view it is
 * given. Lookups run in a fixed order and stop at the first missing view with a
 * NullPointerException naming its ID.
 */
package com.dalratix.idplus.sdk.release.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalratix.idplus.sdk.release.R;

/**
 * Binds alert_bubble_info, a merge layout: its views are added to the given parent.
 */
public final class AlertBubbleInfoBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final View genericBubble;

    @NonNull
    public final TextView genericBubbleText;

    private AlertBubbleInfoBinding(@NonNull View rootView, @NonNull View genericBubble,
            @NonNull TextView genericBubbleText) {
        this.rootView = rootView;
        this.genericBubble = genericBubble;
        this.genericBubbleText = genericBubbleText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static AlertBubbleInfoBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // The inflated result is not used: the views now sit in parent, so parent is the view
        // searched.
        inflater.inflate(R.layout.alert_bubble_info, parent);
        return bind(parent);
    }

    @NonNull
    public static AlertBubbleInfoBinding bind(@NonNull View rootView) {
        // id is set before each lookup so that, on failure, it still holds the ID that was not
        // found.
        int id = R.id.generic_bubble;
        View genericBubble = ViewBindings.findChildViewById(rootView, id);
        if (genericBubble != null) {
            id = R.id.generic_bubble_text;
            TextView genericBubbleText = ViewBindings.findChildViewById(rootView, id);
            if (genericBubbleText != null) {
                return new AlertBubbleInfoBinding(rootView, genericBubble, genericBubbleText);
            }
        }
        // getResourceName gives the package:type/name form of that ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
