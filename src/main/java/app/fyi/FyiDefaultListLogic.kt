/*
 * Supplies FyiTableAdapter as the adapter for FYI lists, built from the activity, this logic and
 * the given table model; all other behaviour is inherited from BaseFyiListLogic.
 */
package app.fyi

import android.app.Activity

import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.BaseFyiTableModelAdapter
import atws.shared.fyi.FyiListTableModel
import atws.shared.fyi.FyiScreen

class FyiDefaultListLogic(provider: FyiScreen) : BaseFyiListLogic(provider) {
    override fun createAdapter(activity: Activity, tableModel: FyiListTableModel): BaseFyiTableModelAdapter {
        return FyiTableAdapter(activity, this, tableModel)
    }
}
