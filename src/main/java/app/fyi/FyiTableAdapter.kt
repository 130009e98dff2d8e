/*
 * Table adapter for FYI lists that fixes the row layout to impact_fyi_list_item and builds its row
 * adapter from the same list logic it is given.
 */
package app.fyi

import android.app.Activity

import atws.app.R
import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.BaseFyiTableModelAdapter
import atws.shared.ui.table.TableDataModel

class FyiTableAdapter(context: Activity, fyiLogic: BaseFyiListLogic, savedModel: TableDataModel) : BaseFyiTableModelAdapter(context, fyiLogic, R.layout.impact_fyi_list_item, FyiRowAdapter(fyiLogic
), savedModel)
