/*
 * Builds a dialog from an inflated layout with two buttons that both dismiss it; the impact button
 * also asks the hosting Context to show its impact tooltip.
 */
package atws.shared.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import atws.shared.app.ActivityAwareDialog

import resources.LayoutIds
import resources.ViewIds

class ImpactTooltipDialog(context: Context) : ActivityAwareDialog(context) {

    init {
        val view = LayoutInflater.from(context).inflate(LayoutIds.impactTooltipDialog, null)
        setView(view)
        view.findViewById<View>(ViewIds.impactTooltipButton).setOnClickListener { view ->
            onImpactButtonClick(
                this,
                context,
                view
            )
        }
        view.findViewById<View>(ViewIds.dismissButton).setOnClickListener { view ->
            onCloseButtonClick(
                this,
                view
            )
        }
    }

    companion object {
        fun onImpactButtonClick(dialog: ImpactTooltipDialog, context: Context, view: View) {
            dialog.dismiss()
            // The call happens only when the Context implements ImpactTooltipListener; otherwise
            // the button just closes the dialog, which is dismissed before the callback runs.
            if (context is BaseTooltipWindow.ImpactTooltipListener) {
                (context as BaseTooltipWindow.ImpactTooltipListener).showImpactTooltip()
            }
        }

        fun onCloseButtonClick(dialog: ImpactTooltipDialog, view: View?) {
            dialog.dismiss()
        }
    }
}
