package com.dalratix.idplus.scanner.license

import android.view.View
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.showDialog

internal class CancelClickListener(private val activity: LicenseScannerActivity): View.OnClickListener {
    override fun onClick(v:View){
        // With the help sheet collapsed, the click asks to confirm cancelling. With it expanded,
        // it collapses help when config enables it, and otherwise the click does nothing.
        if (!activity.helpSheetExpanded) {
            showDialog(
                    activity,
                    activity.getString(R.string.alert_doc_cancel_title),
                    activity.getString(R.string.alert_doc_cancel_message),
                    activity.getString(R.string.alert_doc_positive_button),
                    activity.getString(R.string.alert_doc_negative_button)
            )
        } else {
            // check enable help value
            val enableHelp = SDKAppDataPublic.config?.config?.document?.enable_help
            // enable Help
            if (enableHelp == true) {
                activity.showHelpCollapsed()
            }
        }
    }
}
