/*
 * Table adapter for the FYI list that binds rows with the fyiRow layout and FyiRowHolderFactory
 * holders.
 */
package atws.shared.fyi

import android.app.Activity
import atws.shared.ui.table.TableDataModel
import resources.LayoutIds

class FyiTableAdapter(context: Activity, fyiLogic: BaseFyiListLogic, savedModel: TableDataModel)
    : BaseFyiTableModelAdapter(context, fyiLogic, LayoutIds.fyiRow, FyiRowHolderFactory(fyiLogic), savedModel)
