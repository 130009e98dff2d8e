/*
 * Drives the web page where the user chooses table columns for one layout. setColumnsKeyAndLayout
 * and setSecType supply the values that createHandshakePayload copies into the handshake. Messages
 * from the page come back through preProcessCustomSentData. There a selection is turned into table
 * columns, stored, applied to the layout registry and saved with the active watchlist sync config,
 * and then the chooser activity is closed. Host messages pass through preProcessReceivedData,
 * which forwards only the payload of BT messages.
 */
package webapp.columnchooser;

import android.widget.Toast;

import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppFlags;
import atws.shared.columnchooser.ColumnChooserUtils;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;

import app.resources2.ResourceStrings;

import app.watchlist.sync.WatchlistSyncHelper;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;
import utils.MacAddressProvider;

import melneno.CustomDataFiller;
import melneno.WebDrivenCommand;

public class WebAppColumnsChooserSubscription extends WebDrivenSubscription {

    /**
     * Key passed with layoutName to the layout registry to find or create the layout.
     */
    public String columnsKey;

    public String layoutName;
    public String secType;

    public WebAppColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void applyExtraFields(JSONObject jsonObject, JSONObject loggerObj) throws JSONException {
        // Once the parent has filled its fields, the logger config is sent only if extended
        // logging is on and the string from getLocale starts with one of two fixed prefixes.
        super.applyExtraFields(jsonObject, loggerObj);
        String deviceId = MacAddressProvider.getInstance().getLocale();
        if(AppFlags.isExtendedLoggingEnabled() && (deviceId.startsWith("SM-G960") || deviceId.startsWith("SM-G965"))) {
            sendLoggerConfig();
        }
    }

    public void setColumnsKeyAndLayout(String columnsKey, String layoutName) {
        this.columnsKey =columnsKey;
        this.layoutName = layoutName;
    }

    /**
     * Each label in the array becomes a column of the named layout type, and only columns with a
     * descriptor are kept. A bad entry is logged and skipped so the rest are still saved. Example:
     * ["A","X"], where X has no descriptor, saves only A.
     */
    public void saveSelectedColumns(String columnsKey, String layoutId, JSONArray selctedColumnsJSON) {
        List<TableColumn> selectedTableColumns = new ArrayList<>();
        for (int i = 0; i < selctedColumnsJSON.length(); i++) {
            try {
                String columnLabel = selctedColumnsJSON.getString(i);
                WebAppColumn column = new WebAppColumn(columnLabel, LayoutType.fromName(layoutId));
                if (column.getDescriptor() != null) {
                    selectedTableColumns.add(column);
                } else {
                    logger().err(String.format(".saveSelectedColumns: failed to save \"%s\" since already gone from column descriptor.", columnLabel));
                }
            } catch (Exception e) {
                logger().err(e);
            }
        }
        logger().log(String.format(".saveSelectedColumns: \"%s->%s\"-> %s", columnsKey, layoutId, selectedTableColumns), true);

        // The kept columns are stored first, then set on the layout in the registry, then the
        // watchlist sync config is saved; an empty list goes through the same steps.
        ColumnChooserUtils.storeColumns(selectedTableColumns, layoutId, loggerName()  + ".saveSelectedColumns");

        TableLayoutRegistry layoutManager = TableLayoutRegistry.getInstance();
        layoutManager.getOrCreateLayout(layoutId, columnsKey).setSelectedColumns(selectedTableColumns);

        WatchlistSyncHelper.getActiveConfig().save();
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    /**
     * Builds {action: logger, data: {logLevel: S9}} and sends it to the page; nothing is sent when
     * there is no host.
     */
    public final void sendLoggerConfig() throws JSONException {

        JSONObject json = new JSONObject();
        JSONObject dataJson = new JSONObject();

        json.put("action", "logger");
        dataJson.put("logLevel", "S9");

        json.put("data", dataJson);
        WebDrivenHost _webDrivenHost = getWebDrivenHost();
        if(_webDrivenHost != null) {
            _webDrivenHost.sendToWebApp(json.toString());
        }
    }

    @Override
    public String getHtmlPage() {
        return "columns.html";
    }

    @Override
    public CustomDataFiller createHandshakePayload() {
        // Uses the current key, layout and sec type, so the setters must have run for the page to
        // receive them.
        WebAppColumnsHandshakePayload customDataFiller = new WebAppColumnsHandshakePayload(columnsKey, layoutName, secType);

        if (Logger2.extLogEnabled()) {
            logger().log(".handshakePayload: " + customDataFiller.toString());
        }
        return customDataFiller;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.COLUMN;
    }

    @Override
    public String loggerName() {
        return "WebAppColumnsChooserSubscription";
    }

    @Override
    public String preProcessCustomSentData(JSONObject json, String objectName) throws JSONException {
        if (Logger2.extLogEnabled()) {
            logger().log(String.format(".preProcessCustomSentData: %s ", json), true);
        }
        // For a selection, the data object holds the selected_columns array; for logEntry, it
        // holds message.
        JSONObject selection = json.optJSONObject("data");

        if (StringUtils.equals(objectName, "selection")) {
            WebAppColumnsChooserActivity chooserActivity = (WebAppColumnsChooserActivity) activity();

            JSONArray selectedColumns = selection != null ? selection.optJSONArray("selected_columns") : null;
            // An empty or missing selection is saved only for the MARKET_DATA_PANEL layout; for
            // any other layout it gets an error log and a toast.
            if ((selectedColumns != null && selectedColumns.length() > 0) ||
                    "MARKET_DATA_PANEL".equals(layoutName)) {
                // A missing selection is saved as an empty one
                saveSelectedColumns(columnsKey, layoutName, selectedColumns != null ? selectedColumns : new JSONArray());
            } else {
                logger().err(String.format(".saveSelectedColumns failed: empty structure \"%s->%s\"-> %s", columnsKey, layoutName, json));
                if (chooserActivity != null) {
                    Toast.makeText(chooserActivity, ResourceStrings.getString(R.string.FAILED_TO_SAVE_COLUMNS), Toast.LENGTH_LONG).show();
                }
            }

            // The chooser closes whether or not the save happened.
            if (chooserActivity != null) {
                closeActivity(chooserActivity);
            }
        } else if (StringUtils.equals(objectName, "beep")) {
            // ignore
        } else if (StringUtils.equals(objectName, "logEntry")) {
            String logString = selection.getString("message");
            logger().log(".preProcessCustomSentData " + logString, true);
        } else if (!StringUtils.isEmpty(objectName)) {
            logger().err(String.format(".preProcessCustomSentData: ignoring \"%s\"", json));
        }

        // Every branch returns null.
        return null;
    }

    @Override
    public String preProcessReceivedData(JSONObject jsonObject) {
        try {
            // Both P and T are required; if either is missing, a JSONException is logged and null
            // is returned.
            JSONObject payload = jsonObject.getJSONObject("P");
            String type = jsonObject.getString("T");

            if (Logger2.extLogEnabled()) {
                logger().log(String.format(".preProcessReceivedData: %s)", jsonObject));
            }

            // Only BT payloads are passed on, as a string. HS and any other type give null, and
            // other types also log an error.
            if (Logger2.isEqual(type, "BT")) {
                // BT payload is passed on
            } else if (StringUtils.equals(type, "HS")) {
                payload = null;
            } else {
                logger().err(String.format(".preProcessReceivedData: unexpected message type=\"%s\", %s", type, jsonObject));
                payload = null;
            }

            return payload != null ? payload.toString() : null;
        } catch (JSONException e) {
            logger().log(e.getMessage(), true);
            return null;
        }
    }
}
