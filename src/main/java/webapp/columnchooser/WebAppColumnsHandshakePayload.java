/*
 * Builds the column part of the handshake sent to the column chooser page. It adds a CLM object
 * holding the table page type, the sec type and pnl-percent support, plus an SLC array of column
 * ids. The ids cover the layout's pinned columns first, then its selected ones. Columns are mapped
 * to ids through the shared web app column descriptors, and any that cannot be mapped are logged
 * and left out.
 */
package webapp.columnchooser;

import atws.shared.columnchooser.ColumnChooserUtils;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.TableColumn;

import column.WebAppColumnsDescriptorWrapper;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

import melneno.WebAppDescriptorsMetaData;
import melneno.CustomDataFiller;

public class WebAppColumnsHandshakePayload extends CustomDataFiller {
    public final String columnsKey;
    public final String layoutName;
    public final String secType;

    public WebAppColumnsHandshakePayload(String columnsKey, String layoutName, String secType) {
        super("1", null);

        this.columnsKey = columnsKey;
        this.layoutName = layoutName;
        this.secType = secType;
    }

    @Override
    public void putExtrasToPayload(JSONObject jsonPayload) throws JSONException {
        JSONObject clmJson = new JSONObject();
        // CLM is attached before it is filled; org.json keeps the object reference, so later puts
        // still appear in the payload.
        jsonPayload.put("CLM", clmJson);

        // TBL is added only when layoutName maps to a non-empty page type.
        String pageType = ColumnChooserUtils.getTablePageTypes().get(layoutName);
        if (StringUtils.isNotEmpty(pageType)) {
            clmJson.put("TBL", pageType);
        }

        if (StringUtils.isNotEmpty(secType)) {
            clmJson.put("secType", secType);
        }
        clmJson.put("supports_pnl_pct", true);

        ColumnLayout layout = TableLayoutRegistry.getInstance().getOrCreateLayout(layoutName, columnsKey);
        List<TableColumn> pinned = layout.getPinnedColumns();
        List<TableColumn> allColumns = new ArrayList<>();
        // Pinned columns go first, so the page sees them ahead of the selected ones.
        if (!Logger2.isEmpty(pinned)) {
            allColumns.addAll(pinned);
        }

        allColumns.addAll(layout.getSelectedColumns());

        JSONArray js = new JSONArray();
        clmJson.put("SLC", js);
        WebAppColumnsDescriptorWrapper allWebAppColumns = WebAppColumnsDescriptorWrapper.getInstance();

        // Example: pinned [A] and selected [B, C], with no descriptor for C, give SLC [id of A, id
        // of B].
        for (TableColumn column : allColumns) {
            String columnLabel = column.getColumnLabel();
            if (StringUtils.isNotEmpty(columnLabel)) {
                WebAppColumnsDescriptorWrapper.ColumnDescriptor _columnDescriptor = (WebAppColumnsDescriptorWrapper.ColumnDescriptor) allWebAppColumns.getColumns().get(columnLabel);
                if (_columnDescriptor != null) {
                    js.put(_columnDescriptor.getId());
                } else {
                    Logger2.warning(String.format("WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to add selected column \"%s\" since no mapping to ID in \"%s\"", columnLabel, WebAppDescriptorsMetaData.COLUMNS.encryptUserFileName()));
                }
            } else {
                Logger2.warning(String.format("WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to provide legacy column \"%s\"(%s) into Web App since not found in \"%s\"",
                        columnLabel, column.getClass().getName(), WebAppDescriptorsMetaData.COLUMNS.encryptUserFileName()));
            }
        }
    }
}
