/*
 * With the help sheet collapsed, a click on the back-side scanner's cancel control opens a dialog
 * asking to confirm cancelling; with the sheet expanded, the click may collapse help instead.
 */
package com.dalratix.idplus.scanner.license

import android.view.View
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.showDialog

class BackCancelClickListener(private val activity: LicenseBackScannerActivity): View.OnClickListener{

    override fun onClick(v:View){
        if (!activity.helpSheetExpanded) {
            showDialog(
                    activity,
                    activity.getString(R.string.alert_doc_cancel_title),
                    activity.getString(R.string.alert_doc_cancel_message),
                    activity.getString(R.string.alert_doc_positive_button),
                    activity.getString(R.string.alert_doc_negative_button)
            )
        } else if(SDKAppDataPublic.config?.config?.document?.enable_help == true) {
            // Reached only when the sheet is expanded and enable_help is exactly true; a null
            // anywhere in the config chain leaves the sheet open and the click does nothing.
            activity.showHelpCollapsed()
        }

    }

}
