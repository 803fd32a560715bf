/*
 * Gives typed access to the six views of scan_toolbar, whose root is a ConstraintLayout. bind is
 * the only way to build an instance: it looks up each child in a fixed order, and either returns a
 * binding with every field set or throws NullPointerException naming the first ID it could not
 * find. The fields are public and final, so callers read the views directly and cannot replace
 * them.
 */
package com.dalratix.idplus.sdk.release.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalratix.idplus.sdk.release.R;
import com.dalratix.idplus.view.FlashToggleButton;

/**
 * Binds scan_toolbar, the top bar every scanner includes (with the id toolbar).
 */
public final class ScanToolbarBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView backButton;

    @NonNull
    public final FlashToggleButton flashIcon;

    @NonNull
    public final ImageView helpIcon;

    @NonNull
    public final View noBarcodeButtonRed;

    @NonNull
    public final TextView scanDocumentText;

    @NonNull
    public final View topbannerNobarcode;

    private ScanToolbarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backButton,
            @NonNull FlashToggleButton flashIcon, @NonNull ImageView helpIcon,
            @NonNull View noBarcodeButtonRed, @NonNull TextView scanDocumentText,
            @NonNull View topbannerNobarcode) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.flashIcon = flashIcon;
        this.helpIcon = helpIcon;
        this.noBarcodeButtonRed = noBarcodeButtonRed;
        this.scanDocumentText = scanDocumentText;
        this.topbannerNobarcode = topbannerNobarcode;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScanToolbarBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labelled block to the throw below, with id still
        // holding the ID just tried; only a complete set reaches the return.
        missingId: {
            id = R.id.back_button;
            ImageView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            id = R.id.flash_icon;
            FlashToggleButton flashIcon = ViewBindings.findChildViewById(rootView, id);
            if (flashIcon == null) {
                break missingId;
            }
            id = R.id.help_icon;
            ImageView helpIcon = ViewBindings.findChildViewById(rootView, id);
            if (helpIcon == null) {
                break missingId;
            }
            id = R.id.no_barcode_button_red;
            View noBarcodeButtonRed = ViewBindings.findChildViewById(rootView, id);
            if (noBarcodeButtonRed == null) {
                break missingId;
            }
            id = R.id.scan_document_text;
            TextView scanDocumentText = ViewBindings.findChildViewById(rootView, id);
            if (scanDocumentText == null) {
                break missingId;
            }
            id = R.id.topbanner_nobarcode;
            View topbannerNobarcode = ViewBindings.findChildViewById(rootView, id);
            if (topbannerNobarcode == null) {
                break missingId;
            }
            // bind requires a ConstraintLayout root: the unchecked cast throws ClassCastException
            // for any other view type, even when all six children are found.
            return new ScanToolbarBinding((ConstraintLayout) rootView, backButton, flashIcon,
                    helpIcon, noBarcodeButtonRed, scanDocumentText, topbannerNobarcode);
        }
        // Reached only through a break; the message names the failing ID in getResourceName's
        // package:type/name form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
